// Stand-in for the Weex SDK's storage module: reads through the storage adapter the engine was
// initialised with (InitConfig.Builder.setStorageAdapter); answers "no_handler" without one.
package com.taobao.weex.appfram.storage;

import com.taobao.weex.WXSDKManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.Map;

public class WXStorageModule extends WXModule {

    /**
     * Answers the callback with the adapter's result map.
     */
    @JSMethod(uiThread = false)
    public void getItem(String key, final JSCallback callback) {
        IWXStorageAdapter adapter = WXSDKManager.getInstance().getIWXStorageAdapter();
        if (adapter == null) {
            StorageResultHandler.handleNoHandlerError(callback);
            return;
        }
        adapter.getItem(key, new IWXStorageAdapter.OnResultReceivedListener() {
            @Override
            public void onReceived(Map<String, Object> data) {
                if (callback != null) {
                    callback.invoke(data);
                }
            }
        });
    }
}
