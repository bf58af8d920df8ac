/*
 * Replaces the WebView of the Weex web component with a JJWXWebView that can also send a
 * form-style POST. The WebView is created with an origin taken from the page's bundle URL. After
 * the host view is built, initJJWebView is called on it. When src is set, the URL is rewritten for
 * type web and loaded by GET, or by POST when the component has a postData attribute.
 */
package com.jj.weexhost.weex.component.web;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.dom.WXAttr;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.component.WXWeb;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 对weex的WXWeb修改
 * 支持post封装的JJWXWebView重写
 */
public class JJWXWeb extends WXWeb {

    public JJWXWeb(WXSDKInstance instance, WXVContainer parent, boolean isLazy, BasicComponentData basicComponentData) {
        super(instance, parent, isLazy, basicComponentData);
    }

    @Override
    protected void createWebView() {
        String origin = null;
        try{
            String bundleUrl = WXSDKManager.getInstance().getSDKInstance(getInstanceId()).getBundleUrl();

            Uri uri = Uri.parse(bundleUrl);

            String scheme = uri.getScheme();
            String authority = uri.getAuthority();
            if(!TextUtils.isEmpty(scheme)&&!TextUtils.isEmpty(authority)){
                origin = scheme + "://" + authority;
            }
        }catch (Exception e){}

        mWebView = new JJWXWebView(getContext(),origin);
    }

    @Override
    @WXComponentProp(name = "src")
    public void setUrl(String url) {

        // Without a host view there is no WebView to load into, so the src is ignored.
        if (TextUtils.isEmpty(url) || getHostView() == null) {
            return;
        }
        if (!TextUtils.isEmpty(url)) {
            try{
                loadUrl(getInstance().rewriteUri(Uri.parse(url), "web").toString());
            }catch (Exception e){
               e.printStackTrace();
            }
        }
    }

    /*
     * 加载url，处理参数data(form表单提交)
     */
    private void loadUrl(String u) throws UnsupportedEncodingException {
        BasicComponentData basicComponentData = getBasicComponentData();
        WXAttr attrs = basicComponentData.getAttrs();
        // Any non-null postData switches to POST, and its toString() text is sent as the single
        // field named data.
        Object data = attrs.get("postData");
        if(data!=null){
            Map<String,String> postParam = new HashMap<String,String>();
            postParam.put("data",data.toString());
            ((JJWXWebView)mWebView).postUrl(u,postParam);
        }else{
            mWebView.loadUrl(u);
        }
    }

    @NonNull
    @Override
    protected View initComponentHostView(@NonNull Context context) {
        // initJJWebView runs only after the parent has set up the host view; the cast assumes
        // mWebView is the JJWXWebView made in createWebView.
        View view = super.initComponentHostView(context);
        ((JJWXWebView)mWebView).initJJWebView();
        return view;
    }
}
