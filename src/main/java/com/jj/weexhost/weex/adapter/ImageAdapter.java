/*
 * Loads images for weex image components by passing the url and target view to the shared
 * ImageLoader singleton. The quality and strategy arguments are ignored.
 */
package com.jj.weexhost.weex.adapter;

import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

/**
 * weex 图片加载: 通过 Universal Image Loader(MyApplication 中初始化)显示图片
 */
public class ImageAdapter implements IWXImgLoaderAdapter {

    @Override
    public void setImage(String url, ImageView view, WXImageQuality quality, WXImageStrategy strategy) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            // Clearing the drawable stops a reused view from still showing its previous image when
            // the new url is empty.
            view.setImageDrawable(null);
            return;
        }
        ImageLoader.getInstance().displayImage(url, view);
    }
}
