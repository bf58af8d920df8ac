// Stand-in for the Weex SDK's WXSDKManager: holds the adapters the engine was initialised with and
// the live WXSDKInstances by id.
package com.taobao.weex;

import android.os.Handler;
import android.os.Looper;

import com.taobao.weex.adapter.DefaultWXHttpAdapter;
import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.adapter.URIAdapter;
import com.taobao.weex.appfram.websocket.IWebSocketAdapter;
import com.taobao.weex.appfram.websocket.IWebSocketAdapterFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WXSDKManager {
    private static final WXSDKManager sManager = new WXSDKManager();

    private final Map<String, WXSDKInstance> mInstances = new ConcurrentHashMap<>();
    private IWXHttpAdapter mIWXHttpAdapter;
    private IWXImgLoaderAdapter mIWXImgLoaderAdapter;
    private URIAdapter mURIAdapter;
    private IWebSocketAdapterFactory mIWebSocketAdapterFactory;

    private WXSDKManager() {
    }

    public static WXSDKManager getInstance() {
        return sManager;
    }

    void setInitConfig(InitConfig config) {
        mIWXHttpAdapter = config.getHttpAdapter();
        mIWXImgLoaderAdapter = config.getImgAdapter();
        mURIAdapter = config.getURIAdapter();
        mIWebSocketAdapterFactory = config.getWebSocketAdapterFactory();
    }

    /**
     * The registered HTTP adapter, or a DefaultWXHttpAdapter when none was given.
     */
    public IWXHttpAdapter getIWXHttpAdapter() {
        if (mIWXHttpAdapter == null) {
            mIWXHttpAdapter = new DefaultWXHttpAdapter();
        }
        return mIWXHttpAdapter;
    }

    public IWXImgLoaderAdapter getIWXImgLoaderAdapter() {
        return mIWXImgLoaderAdapter;
    }

    /**
     * The registered URI adapter, or null.
     */
    public URIAdapter getURIAdapter() {
        // Weex's manager makes a DefaultUriAdapter when none was given, so its getter never
        // returns null; this stub returns null, and rewriteUri then resolves relative urls itself.
        return mURIAdapter;
    }

    /**
     * A new web socket adapter from the registered factory, or null when there is no factory.
     */
    public IWebSocketAdapter getIWXWebSocketAdapter() {
        return mIWebSocketAdapterFactory == null ? null : mIWebSocketAdapterFactory.createWebSocketAdapter();
    }

    public WXSDKInstance getSDKInstance(String instanceId) {
        return instanceId == null ? null : mInstances.get(instanceId);
    }

    void addInstance(WXSDKInstance instance) {
        mInstances.put(instance.getInstanceId(), instance);
    }

    void removeInstance(WXSDKInstance instance) {
        mInstances.remove(instance.getInstanceId());
    }

    /**
     * Runs the task on the main thread after the delay (ms).
     */
    public void postOnUiThread(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
