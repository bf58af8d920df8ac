// Stand-in for the Weex SDK's storage module: the app registers no storage adapter with the engine,
// so it answers "no_handler".
package com.taobao.weex.appfram.storage;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class WXStorageModule extends WXModule {

    /**
     * Only getItem exists here; Weex's module also offers setItem, removeItem, length and
     * getAllKeys.
     */
    @JSMethod(uiThread = false)
    public void getItem(String key, final JSCallback callback) {
        StorageResultHandler.handleNoHandlerError(callback);
    }
}
