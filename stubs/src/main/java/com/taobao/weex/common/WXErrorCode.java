// Stand-in for the Weex SDK's WXErrorCode: error codes reported to IWXRenderListener.onException.
package com.taobao.weex.common;

public enum WXErrorCode {
    WX_DEGRAD_ERR_NETWORK_BUNDLE_DOWNLOAD_FAILED("-1002");

    private final String errorCode;

    WXErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
