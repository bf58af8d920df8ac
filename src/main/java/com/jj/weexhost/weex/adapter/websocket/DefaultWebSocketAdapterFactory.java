/*
 * Gives Weex its WebSocket adapters, returning a new DefaultWebSocketAdapter on each call.
 */
package com.jj.weexhost.weex.adapter.websocket;

import com.taobao.weex.appfram.websocket.IWebSocketAdapter;
import com.taobao.weex.appfram.websocket.IWebSocketAdapterFactory;

/**
 * WEEX 框架 WebSocket需要重新实现默认定义的接口
 */
public class DefaultWebSocketAdapterFactory implements IWebSocketAdapterFactory {

    @Override
    public IWebSocketAdapter createWebSocketAdapter() {
        return new DefaultWebSocketAdapter();
    }
}
