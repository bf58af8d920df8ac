// Stand-in for the Weex SDK's WXSDKInstance: one page. renderByUrl downloads the bundle through the
// registered HTTP adapter and hands it to render, which shows the bundle's text in a plain view (no
// JavaScript is run) and reports to the render listener. Keeps the page's globalEvent callbacks
// and forwards the container activity's events to the page's modules.
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.adapter.URIAdapter;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.common.WXErrorCode;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class WXSDKInstance {
    private static final AtomicInteger sInstanceId = new AtomicInteger(0);

    private final String mInstanceId;
    private final Context mContext;
    private IWXRenderListener mRenderListener;
    private String mBundleUrl;
    private View mRootView;
    private int mWidth = -1;
    private int mHeight = -1;
    private boolean mDestroyed;
    private final Map<String, List<JSCallback>> mGlobalEvents = new HashMap<>();

    public WXSDKInstance(Context context) {
        mContext = context;
        mInstanceId = String.valueOf(sInstanceId.incrementAndGet());
        WXSDKManager.getInstance().addInstance(this);
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public Context getContext() {
        return mContext;
    }

    public String getBundleUrl() {
        return mBundleUrl;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        mRenderListener = listener;
    }

    /**
     * Downloads the bundle at url with the registered HTTP adapter; an HTTP 200 answer is rendered
     * on the main thread, anything else is reported as
     * WX_DEGRAD_ERR_NETWORK_BUNDLE_DOWNLOAD_FAILED.
     */
    public void renderByUrl(final String pageName, final String url, final Map<String, Object> options, final String jsonInitData, final WXRenderStrategy flag) {
        mBundleUrl = url;
        WXRequest request = new WXRequest();
        // Every url, file urls included, goes to the HTTP adapter here; Weex instead reads a file
        // url's bundle from the app's assets and renders it without a download.
        request.url = rewriteUri(Uri.parse(url), URIAdapter.BUNDLE).toString();
        request.method = "GET";
        request.instanceId = mInstanceId;
        IWXHttpAdapter adapter = WXSDKManager.getInstance().getIWXHttpAdapter();
        adapter.sendRequest(request, new IWXHttpAdapter.OnHttpListener() {
            @Override
            public void onHttpStart() {
            }

            @Override
            public void onHttpFinish(final WXResponse response) {
                WXSDKManager.getInstance().postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDestroyed) return;
                        if ("200".equals(response.statusCode) && response.originalData != null) {
                            String template;
                            try {
                                template = new String(response.originalData, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                template = new String(response.originalData);
                            }
                            render(pageName, template, options, jsonInitData, flag);
                        } else if (mRenderListener != null) {
                            String msg = response.errorMsg != null ? response.errorMsg : "statusCode " + response.statusCode;
                            mRenderListener.onException(WXSDKInstance.this,
                                    WXErrorCode.WX_DEGRAD_ERR_NETWORK_BUNDLE_DOWNLOAD_FAILED.getErrorCode(), msg);
                        }
                    }
                }, 0);
            }
        });
    }

    /**
     * Shows the bundle's text (and the page's init data) in a plain view and reports it to the
     * render listener.
     */
    public void render(String pageName, String template, Map<String, Object> options, String jsonInitData, WXRenderStrategy flag) {
        if (mDestroyed) return;
        if (options != null && options.get("bundleUrl") != null) {
            mBundleUrl = options.get("bundleUrl").toString();
        } else if (mBundleUrl == null) {
            mBundleUrl = pageName;
        }
        FrameLayout root = new FrameLayout(mContext);
        TextView text = new TextView(mContext);
        text.setText(jsonInitData == null ? template : jsonInitData + "\n\n" + template);
        root.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mRootView = root;
        if (mWidth < 0 || mHeight < 0) {
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            mWidth = metrics.widthPixels;
            mHeight = metrics.heightPixels;
        }
        if (mRenderListener != null) {
            mRenderListener.onViewCreated(this, root);
            mRenderListener.onRenderSuccess(this, mWidth, mHeight);
        }
    }

    /**
     * Rewrites the uri through the registered URI adapter; without one, a relative uri is resolved
     * against the bundle url.
     */
    public Uri rewriteUri(Uri uri, String type) {
        URIAdapter adapter = WXSDKManager.getInstance().getURIAdapter();
        if (adapter != null) {
            return adapter.rewrite(this, type, uri);
        }
        if (mBundleUrl == null || uri.isAbsolute()) {
            return uri;
        }
        try {
            return Uri.parse(new URI(mBundleUrl).resolve(uri.toString()).toString());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return uri;
        }
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        if (mRootView != null && mRootView.getLayoutParams() != null) {
            mRootView.getLayoutParams().width = width;
            mRootView.getLayoutParams().height = height;
            mRootView.requestLayout();
        }
    }

    /**
     * Registered by the globalEvent module for the page.
     */
    public void addEventListener(String eventName, JSCallback callback) {
        List<JSCallback> callbacks = mGlobalEvents.get(eventName);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            mGlobalEvents.put(eventName, callbacks);
        }
        callbacks.add(callback);
    }

    public void removeEventListener(String eventName) {
        mGlobalEvents.remove(eventName);
    }

    /**
     * Calls (kept alive) every callback the page registered for the event.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        List<JSCallback> callbacks = mGlobalEvents.get(eventName);
        if (callbacks == null) return;
        for (JSCallback callback : new ArrayList<>(callbacks)) {
            callback.invokeAndKeepAlive(params);
        }
    }

    public void onActivityCreate() {
        for (WXModule module : modules()) module.onActivityCreate();
    }

    public void onActivityStart() {
        for (WXModule module : modules()) module.onActivityStart();
    }

    public void onActivityResume() {
        for (WXModule module : modules()) module.onActivityResume();
    }

    public void onActivityPause() {
        for (WXModule module : modules()) module.onActivityPause();
    }

    public void onActivityStop() {
        for (WXModule module : modules()) module.onActivityStop();
    }

    /**
     * Forwards the event to the modules, then destroys the instance.
     */
    public void onActivityDestroy() {
        for (WXModule module : modules()) module.onActivityDestroy();
        destroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXModule module : modules()) module.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (WXModule module : modules()) module.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Releases the page's modules, callbacks, listener and view (taken out of its container); later
     * download answers are dropped.
     */
    public void destroy() {
        if (mDestroyed) return;
        mDestroyed = true;
        if (mRootView != null && mRootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
        WXBridgeManager.getInstance().destroyInstance(mInstanceId);
        WXSDKManager.getInstance().removeInstance(this);
        mGlobalEvents.clear();
        mRenderListener = null;
    }

    private List<WXModule> modules() {
        return WXBridgeManager.getInstance().getInstanceModules(mInstanceId);
    }
}
