// Stand-in for the Weex SDK's WXRenderStrategy: how a bundle is rendered.
package com.taobao.weex.common;

public enum WXRenderStrategy {
    APPEND_ASYNC("APPEND_ASYNC"),
    APPEND_ONCE("APPEND_ONCE");

    private final String flag;

    WXRenderStrategy(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }
}
