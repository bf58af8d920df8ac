/*
 * A WebView for the weex web component that can also load a page by posting form-encoded
 * parameters. Its JavaScript, DOM storage and in-view navigation settings apply only once
 * initJJWebView has run.
 */
package com.jj.weexhost.weex.component.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taobao.weex.ui.view.IWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * weex web组件使用的WebView: 支持以表单(POST)方式提交参数打开页面
 */
public class JJWXWebView extends WebView implements IWebView {

    /**
     * @param origin 承载本组件的weex页面的源(scheme://authority), 与weex web组件的构造参数一致, 此处不使用
     */
    public JJWXWebView(Context context, String origin) {
        // The origin argument is accepted to match the component's constructor but is not stored.
        super(context);
    }

    /**
     * 开启js与本地存储, 页面内跳转在本WebView中打开
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initJJWebView() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient makes link clicks load inside this view rather than being handed
        // to another app.
        setWebViewClient(new WebViewClient());
    }

    /**
     * 以表单(application/x-www-form-urlencoded)POST方式打开url
     */
    public void postUrl(String url, Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) sb.append("&");
            // URLEncoder uses form encoding, so {name: "a b&c"} becomes name=a+b%26c. The pairs
            // follow the map's iteration order.
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        // Passes the UTF-8 bytes to WebView's own postUrl(String, byte[]) as the POST body.
        postUrl(url, sb.toString().getBytes("UTF-8"));
    }

    @Override
    public View getView() {
        return this;
    }
}
