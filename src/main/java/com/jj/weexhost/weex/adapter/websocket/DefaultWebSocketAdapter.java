/*
 * Opens one OkHttp WebSocket per connect call and forwards its open, message, close and failure
 * events to the listener supplied by weex. send and close act on the socket from the latest
 * connect, and destroy cancels it.
 */
package com.jj.weexhost.weex.adapter.websocket;

import android.text.TextUtils;

import com.taobao.weex.appfram.websocket.IWebSocketAdapter;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * WEEX WebSocket 实现: 基于 OkHttp 的 WebSocket, 事件回调给 weex 的 EventListener
 */
public class DefaultWebSocketAdapter implements IWebSocketAdapter {

    /**
     * Each connect replaces both fields, which the callbacks and the later send, close and destroy
     * calls then read.
     */
    private WebSocket webSocket;
    private EventListener eventListener;

    @Override
    public void connect(String url, String protocol, EventListener listener) {
        this.eventListener = listener;
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder().url(url);
        if (!TextUtils.isEmpty(protocol)) {
            // The requested subprotocol is sent in the Sec-WebSocket-Protocol header only when one
            // is given.
            builder.addHeader(HEADER_SEC_WEBSOCKET_PROTOCOL, protocol);
        }
        webSocket = client.newWebSocket(builder.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                eventListener.onOpen();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                eventListener.onMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames are decoded as UTF-8 and passed on as text, because the listener
                // accepts only strings.
                eventListener.onMessage(bytes.utf8());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the peer's close with the same code and reason completes the closing
                // handshake, after which OkHttp calls onClosed.
                webSocket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // The last argument is always true here, because a failed connection reports
                // through onError instead.
                eventListener.onClose(code, reason, true);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                eventListener.onError(t.getMessage());
            }
        });
    }

    @Override
    public void send(String data) {
        webSocket.send(data);
    }

    @Override
    public void close(int code, String reason) {
        if (webSocket != null) {
            webSocket.close(code, reason);
        }
    }

    @Override
    public void destroy() {
        if (webSocket != null) {
            // cancel drops the connection at once without a close handshake. Clearing the field
            // makes later close and destroy calls do nothing.
            webSocket.cancel();
            webSocket = null;
        }
    }
}
