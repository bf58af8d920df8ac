// Stand-in for the Weex SDK's JSCallback: a page callback handed to a module method.
package com.taobao.weex.bridge;

public interface JSCallback {
    /**
     * Answers the page once; the callback is released afterwards.
     */
    void invoke(Object data);

    /**
     * Answers the page and keeps the callback for further answers.
     */
    void invokeAndKeepAlive(Object data);
}
