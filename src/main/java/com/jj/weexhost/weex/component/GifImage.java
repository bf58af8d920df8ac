/*
 * A Weex component that shows its src property in a native ImageView, loading it through Glide.
 * The view and its Context are captured when Weex builds the host view. setSrc uses both, so it
 * works only after initComponentHostView has run.
 */
package com.jj.weexhost.weex.component;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

public class GifImage extends WXComponent<ImageView> {
    ImageView gifview;
    Context context;
    public GifImage(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected ImageView initComponentHostView(Context context) {
        gifview = new ImageView(context);
        this.context = context;
        return gifview;
    }

    @WXComponentProp(name = "src")
    public void setSrc(String src){
        try {
            Uri uri = Uri.parse(src);
            // Any parse or load exception is printed and swallowed, so a bad src does not stop
            // rendering.
            Glide.with(context).load(uri).into(gifview);
        }catch (Exception e){e.printStackTrace();}
    }


}
