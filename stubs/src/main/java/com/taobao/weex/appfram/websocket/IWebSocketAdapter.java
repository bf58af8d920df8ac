// Stand-in for the Weex SDK's IWebSocketAdapter: one web socket connection used by the webSocket module.
package com.taobao.weex.appfram.websocket;

public interface IWebSocketAdapter {
    String HEADER_SEC_WEBSOCKET_PROTOCOL = "Sec-WebSocket-Protocol";

    void connect(String url, String protocol, EventListener listener);

    void send(String data);

    void close(int code, String reason);

    void destroy();

    interface EventListener {
        void onOpen();

        void onMessage(String data);

        void onClose(int code, String reason, boolean wasClean);

        void onError(String msg);
    }
}
