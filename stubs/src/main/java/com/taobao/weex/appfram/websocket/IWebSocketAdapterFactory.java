// Stand-in for the Weex SDK's IWebSocketAdapterFactory: makes a web socket adapter per connection.
package com.taobao.weex.appfram.websocket;

public interface IWebSocketAdapterFactory {
    IWebSocketAdapter createWebSocketAdapter();
}
