// Stand-in for the Weex SDK's WXResponse: the answer IWXHttpAdapter reports in onHttpFinish.
package com.taobao.weex.common;

public class WXResponse {
    /**
     * HTTP status as text, "-1" when no answer came.
     */
    public String statusCode;
    public byte[] originalData;
    public String errorCode;
    public String errorMsg;
}
