// Stand-in for the Weex SDK's navigator module: push opens the url as a new Weex page, pop and
// close finish the page's activity, open pushes web urls and hands other schemes to the system.
// Callbacks answer "WX_SUCCESS" or "WX_FAILED".
package com.taobao.weex.appfram.navigator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.adapter.URIAdapter;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.utils.WXLogUtils;

public class WXNavigatorModule extends WXModule {
    public static final String MSG_SUCCESS = "WX_SUCCESS";
    public static final String MSG_FAILED = "WX_FAILED";
    private static final String WEEX_CATEGORY = "com.taobao.android.intent.category.WEEX";
    private static final String URL = "url";

    /**
     * param: JSON {url}; opens the url in a new page (ACTION_VIEW, Weex category).
     */
    @JSMethod(uiThread = true)
    public void push(String param, JSCallback callback) {
        // Unlike pop, this does not ask the nav bar setter first, and a scheme-less url keeps no
        // scheme; Weex's push offers the call to the setter and defaults the scheme to http.
        try {
            String url = TextUtils.isEmpty(param) ? null : JSON.parseObject(param).getString(URL);
            if (TextUtils.isEmpty(url)) {
                answer(callback, MSG_FAILED);
                return;
            }
            Uri uri = mWXSDKInstance.rewriteUri(Uri.parse(url), URIAdapter.LINK);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(WEEX_CATEGORY);
            mWXSDKInstance.getContext().startActivity(intent);
            answer(callback, MSG_SUCCESS);
        } catch (Exception e) {
            WXLogUtils.eTag("Navigator", e);
            answer(callback, MSG_FAILED);
        }
    }

    /**
     * Finishes the page's activity.
     */
    @JSMethod(uiThread = true)
    public void pop(String param, JSCallback callback) {
        IActivityNavBarSetter setter = WXSDKEngine.getActivityNavBarSetter();
        if (setter != null && setter.pop(param)) {
            answer(callback, MSG_SUCCESS);
            return;
        }
        if (mWXSDKInstance.getContext() instanceof Activity) {
            ((Activity) mWXSDKInstance.getContext()).finish();
            answer(callback, MSG_SUCCESS);
        } else {
            answer(callback, MSG_FAILED);
        }
    }

    /**
     * options: {url}. Web urls (http, https or none) are pushed; other schemes are opened with
     * ACTION_VIEW.
     */
    @JSMethod(uiThread = true)
    public void open(JSONObject options, JSCallback success, JSCallback failure) {
        String url = options == null ? null : options.getString(URL);
        if (TextUtils.isEmpty(url)) {
            answer(failure, MSG_FAILED);
            return;
        }
        String scheme = Uri.parse(url).getScheme();
        if (TextUtils.isEmpty(scheme) || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            push(options.toJSONString(), success);
            return;
        }
        try {
            mWXSDKInstance.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            answer(success, MSG_SUCCESS);
        } catch (Exception e) {
            WXLogUtils.eTag("Navigator", e);
            answer(failure, MSG_FAILED);
        }
    }

    /**
     * Finishes the page's activity.
     */
    @JSMethod(uiThread = true)
    public void close(JSONObject options, JSCallback success, JSCallback failure) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            ((Activity) mWXSDKInstance.getContext()).finish();
            answer(success, MSG_SUCCESS);
        } else {
            answer(failure, MSG_FAILED);
        }
    }

    private static void answer(JSCallback callback, String msg) {
        if (callback != null) {
            callback.invoke(msg);
        }
    }
}
