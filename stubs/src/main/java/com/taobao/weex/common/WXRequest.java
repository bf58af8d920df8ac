// Stand-in for the Weex SDK's WXRequest: an HTTP request handed to IWXHttpAdapter.
package com.taobao.weex.common;

import java.util.Map;

public class WXRequest {
    /**
     * Request headers.
     */
    public Map<String, String> paramMap;
    public String url;
    /**
     * GET when null.
     */
    public String method;
    public String body;
    public int timeoutMs = 3000;
    public String instanceId;
}
