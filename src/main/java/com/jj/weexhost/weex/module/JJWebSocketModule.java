/*
 * Gives weex JS one WebSocket per module instance. WebSocket() fetches the engine's adapter and
 * connects it with a shared listener, which routes each event to whichever JS callback is
 * registered at that moment. send and close go through the same adapter, and destroy closes and
 * releases it when the page goes away.
 */
package com.jj.weexhost.weex.module;

import com.taobao.weex.WXSDKManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.appfram.websocket.IWebSocketAdapter;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.Destroyable;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

/**
 * webSocket插件：WebSocket(url, protocol)建立连接，send、close，
 * onopen、onmessage、onclose、onerror注册回调，连接由引擎的WebSocket适配器完成
 */
public class JJWebSocketModule extends WXModule implements Destroyable {

    /**
     * Standard close codes: 1000 for a normal close and 1001 when the endpoint is going away.
     */
    private static final int CLOSE_NORMAL = 1000;
    private static final int CLOSE_GOING_AWAY = 1001;

    private IWebSocketAdapter webSocketAdapter;
    private JSCallback onOpen;
    private JSCallback onMessage;
    private JSCallback onClose;
    private JSCallback onError;

    /**
     * One listener serves the whole module and reads the callback fields when an event fires.
     * Callbacks registered after connecting still receive later events, but events that arrive
     * before registration are dropped.
     */
    private final IWebSocketAdapter.EventListener eventListener = new IWebSocketAdapter.EventListener() {
        @Override
        public void onOpen() {
            if (onOpen != null) {
                onOpen.invoke(new HashMap<String, Object>());
            }
        }

        @Override
        public void onMessage(String data) {
            if (onMessage != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("data", data);
                // invokeAndKeepAlive keeps the callback usable for further messages, whereas
                // onOpen and onClose use invoke because each fires once per connection.
                onMessage.invokeAndKeepAlive(map);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean wasClean) {
            if (onClose != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("code", code);
                map.put("reason", reason);
                map.put("wasClean", wasClean);
                onClose.invoke(map);
            }
        }

        @Override
        public void onError(String msg) {
            if (onError != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("data", msg);
                onError.invokeAndKeepAlive(map);
            }
        }
    };

    /**
     * 建立连接
     */
    @JSMethod(uiThread = false)
    public void WebSocket(String url, String protocol) {
        webSocketAdapter = WXSDKManager.getInstance().getIWXWebSocketAdapter();
        webSocketAdapter.connect(url, protocol, eventListener);
    }

    @JSMethod(uiThread = false)
    public void send(String data) {
        if (webSocketAdapter != null) {
            webSocketAdapter.send(data);
        }
    }

    /**
     * @param code   关闭码，默认1000
     * @param reason 关闭原因
     */
    @JSMethod(uiThread = false)
    public void close(Integer code, String reason) {
        if (webSocketAdapter != null) {
            // A code missing from JS becomes 1000.
            webSocketAdapter.close(code == null ? CLOSE_NORMAL : code, reason);
        }
    }

    @JSMethod(uiThread = false)
    public void onopen(JSCallback callback) {
        onOpen = callback;
    }

    @JSMethod(uiThread = false)
    public void onmessage(JSCallback callback) {
        onMessage = callback;
    }

    @JSMethod(uiThread = false)
    public void onclose(JSCallback callback) {
        onClose = callback;
    }

    @JSMethod(uiThread = false)
    public void onerror(JSCallback callback) {
        onError = callback;
    }

    /**
     * 页面销毁时断开连接
     */
    @Override
    public void destroy() {
        if (webSocketAdapter != null) {
            // Closing with 1001 before destroying ends the connection even if the page never
            // called close. Nulling the field afterwards makes later send and close calls do
            // nothing.
            webSocketAdapter.close(CLOSE_GOING_AWAY, "GOING_AWAY");
            webSocketAdapter.destroy();
            webSocketAdapter = null;
        }
    }
}
