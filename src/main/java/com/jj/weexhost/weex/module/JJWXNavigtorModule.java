/*
 * Weex navigator module that opens pages either as new activities or inside an existing page
 * queue, and can re-push earlier requests. push and refresh both go through _push, which first
 * lets the activity nav-bar setter handle the JSON param. Otherwise _push parses url, inStack and
 * data from the param and rewrites the url through the instance. It then either starts an activity
 * with an intent or calls WXPageQueue.loadUrl. _push records the last param, callback and instance
 * in static fields, which recoverStackTop reuses outside any JS call. The remaining methods
 * forward stack-trimming and anchor commands to WXPageQueue.
 */
package com.jj.weexhost.weex.module;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jj.weexhost.weex.WXPageQueue;
import com.jj.weexhost.weex.WxPageActivity;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.appfram.navigator.WXNavigatorModule;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.WXLogUtils;

public class JJWXNavigtorModule extends WXNavigatorModule {
    /**
     * 需要清除指令
     */
    public static final String NEED_CLEAR = "NEED_CLEAR";
    /**
     * 请求参数Key
     */
    public static final String PARAMS = "data";
    private static final String INSTANCE_ID = "instanceId";
    /**
     * 跳转路径Key
     */
    private static final String URL = "url";
    /**
     * 是否新页面key
     */
    private static final String NEW_PAGE = "inStack";
    private static final String TAG = "Navigator";
    /**
     * 自定义种类信息
     */
    public static final String WEEX_CATEGORY = "com.jujia.android.intent.category.WEEX";

    // 最近一次push的实例、参数与回调，用于recoverStackTop
    public static WXSDKInstance CURRENT_INSTANCE;
    public static String CURRENT_PARAM;
    public static JSCallback CURRENT_CALLBACK;

    @JSMethod(uiThread = true)
    @Override
    public void open(JSONObject options, JSCallback success, JSCallback failure) {
        super.open(options, success, failure);
    }

    @JSMethod(uiThread = true)
    @Override
    public void close(JSONObject options, JSCallback success, JSCallback failure) {
        super.close(options, success, failure);
    }

    private void _push(String param, JSCallback callback, boolean isRefresh) {
        // The static fields are set before any check, so even an empty or failing param becomes
        // the one that recoverStackTop will replay.
        CURRENT_PARAM = param;
        CURRENT_CALLBACK = callback;
        CURRENT_INSTANCE = mWXSDKInstance;
        if (!TextUtils.isEmpty(param)) {
            // When the nav-bar setter accepts the param, success is reported and nothing below
            // runs.
            if (WXSDKEngine.getActivityNavBarSetter() != null) {
                if (WXSDKEngine.getActivityNavBarSetter().push(param))
                {
                    if (callback != null) {
                        callback.invoke("WX_SUCCESS");
                    }
                    return;
                }
            }
            try {
                JSONObject jsonObject = JSON.parseObject(param);
                String url = jsonObject.getString(URL);
                // getBoolean returns null when inStack is absent; the null check below treats that
                // like false, so the page goes to WXPageQueue instead of a new activity.
                Boolean needPush=jsonObject.getBoolean(NEW_PAGE);
                String transData=jsonObject.getString(PARAMS);//传递数据
                if (!TextUtils.isEmpty(url)) {
                    // rewriteUri with the link type is applied before the scheme check; a URL
                    // still lacking a scheme afterwards, such as //host/page.js, gets http.
                    Uri rawUri = mWXSDKInstance.rewriteUri(Uri.parse(url),"link");
                    String scheme=rawUri.getScheme();
                    Uri.Builder builder = rawUri.buildUpon();
                    if(TextUtils.isEmpty(scheme)){
                        builder.scheme("http");
                    }

                    if(needPush!=null&&needPush) {
                        // If the manifest lookup throws NameNotFoundException, the action stays
                        // empty and the intent is still started with the WEEX category and the
                        // data URI. A missing metaData bundle throws outside this inner try and
                        // ends in the outer catch with WX_FAILED.
                        String weexAction="";
                        try {
                            //获取info
                            Context context=mWXSDKInstance.getContext();
                            ApplicationInfo appInfo = context.getPackageManager()
                                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                            weexAction=appInfo.metaData.getString("weexAction");
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(weexAction, builder.build());
                        intent.addCategory(WEEX_CATEGORY);
                        intent.putExtra(INSTANCE_ID, mWXSDKInstance.getInstanceId());
                        intent.putExtra(PARAMS,transData);
                        // NEED_CLEAR carries isRefresh, which is true only when the call comes
                        // from refresh.
                        intent.putExtra(NEED_CLEAR,isRefresh);
                        mWXSDKInstance.getContext().startActivity(intent);
                    }else{
                        WXPageQueue.getInstance().loadUrl(builder.build().toString(),transData);
                    }

                    if (null != callback) {
                        callback.invoke("WX_SUCCESS");
                    }
                }
            } catch (Exception e) {
                // Parse errors, URI rewrite errors and activity start failures all end here and
                // report WX_FAILED.
                WXLogUtils.eTag(TAG, e);
                if (callback != null) {
                    callback.invoke("WX_FAILED");
                }
            }
        } else {
            if (callback != null) {
                callback.invoke("WX_FAILED");
            }
        }
    }

    @JSMethod(uiThread = true)
    @Override
    public void pop(String param, JSCallback callback) {
        super.pop(param, callback);
    }

    /**
     * 用最近一次push的参数重新push，栈为空时返回false。
     */
    public static boolean recoverStackTop() {
        // Returns false when the queue is empty. Otherwise it replays the last push through a new
        // module object carrying the saved instance, with isRefresh false, so the result goes to
        // the saved callback.
        if (WXPageQueue.getInstance().getStackSize() < 1)
        {
            return false;
        }
        JJWXNavigtorModule navigtor = new JJWXNavigtorModule();
        navigtor.mWXSDKInstance = CURRENT_INSTANCE;
        navigtor.push(CURRENT_PARAM, CURRENT_CALLBACK);
        return true;
    }

    /**
     * 获取Stack栈顶的元素，并以刷新方式重新启动它。
     */
    @JSMethod(uiThread = true)
    public void refresh() {
        // peek gives the top page. Its stored param and callback are pushed again with isRefresh
        // true, so a started intent carries NEED_CLEAR true.
        WxPageActivity page = WXPageQueue.getInstance().peek();
        WXPageQueue.PageMeta pageMeta = WXPageQueue.getInstance().getPageMeta(page);
        _push(pageMeta.getParam(), pageMeta.getCallback(), true);
    }

    @JSMethod(uiThread = true)
    @Override
    public void push(final String param, final JSCallback callback) {
        _push(param, callback, false);
    }

    /**
     * 保留0~param.Int栈的实例，其余全删除
     */
    @JSMethod(uiThread = false)
    public void clearBefore(String param,final JSCallback callback) {
        // param must be a decimal integer string, for example "2" gives step 2; anything else
        // makes Integer.parseInt throw NumberFormatException before the queue is touched.
        int step = Integer.parseInt(param);
        WXPageQueue.getInstance().clearBefore(step);
    }

    @JSMethod(uiThread = true)
    public void fixAnchor() {
        WXPageQueue.getInstance().fixAnchor();
    }

    @JSMethod(uiThread = true)
    public void scrollBack() {
        WXPageQueue.getInstance().scrollBack();
    }

    @JSMethod(uiThread = false)
    public void clearToAnchor() {
        WXPageQueue.getInstance().clearToAnchor();
    }
}
