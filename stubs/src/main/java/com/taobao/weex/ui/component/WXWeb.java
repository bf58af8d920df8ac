// Stand-in for the Weex SDK's web component: createWebView makes mWebView (subclasses supply
// it), whose view is the host; the src property loads a url.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.view.IWebView;

public abstract class WXWeb extends WXComponent<View> {
    protected IWebView mWebView;

    public WXWeb(WXSDKInstance instance, WXVContainer parent, boolean isLazy, BasicComponentData basicComponentData) {
        super(instance, parent, isLazy, basicComponentData);
    }

    protected abstract void createWebView();

    @Override
    protected View initComponentHostView(Context context) {
        createWebView();
        return mWebView.getView();
    }

    @WXComponentProp(name = "src")
    public void setUrl(String url) {
        if (TextUtils.isEmpty(url) || getHostView() == null) {
            return;
        }
        mWebView.loadUrl(url);
    }
}
