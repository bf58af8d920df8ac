// Stand-in for the Weex SDK's globalEvent module: pages register callbacks for events the native
// side fires with WXSDKInstance.fireGlobalEventCallback.
package com.taobao.weex.ui.module;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class WXGlobalEventModule extends WXModule {

    @JSMethod
    public void addEventListener(String eventName, JSCallback callback) {
        mWXSDKInstance.addEventListener(eventName, callback);
    }

    @JSMethod
    public void removeEventListener(String eventName) {
        mWXSDKInstance.removeEventListener(eventName);
    }
}
