// Stand-in for the Weex SDK's IWXHttpAdapter: the HTTP transport the engine downloads bundles with.
package com.taobao.weex.adapter;

import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;

public interface IWXHttpAdapter {

    void sendRequest(WXRequest request, OnHttpListener listener);

    /**
     * Only start and finish here; Weex's listener also gets headers and progress.
     */
    interface OnHttpListener {
        void onHttpStart();

        void onHttpFinish(WXResponse response);
    }
}
