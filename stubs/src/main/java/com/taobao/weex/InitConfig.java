// Stand-in for the Weex SDK's InitConfig: the adapters handed to WXSDKEngine.initialize.
package com.taobao.weex;

import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.adapter.URIAdapter;
import com.taobao.weex.appfram.websocket.IWebSocketAdapterFactory;

public class InitConfig {
    private IWXImgLoaderAdapter imgAdapter;
    private IWXHttpAdapter httpAdapter;
    private URIAdapter uriAdapter;
    private IWebSocketAdapterFactory webSocketAdapterFactory;

    private InitConfig() {
    }

    public IWXImgLoaderAdapter getImgAdapter() {
        return imgAdapter;
    }

    public IWXHttpAdapter getHttpAdapter() {
        return httpAdapter;
    }

    public URIAdapter getURIAdapter() {
        return uriAdapter;
    }

    public IWebSocketAdapterFactory getWebSocketAdapterFactory() {
        return webSocketAdapterFactory;
    }

    public static class Builder {
        private final InitConfig config = new InitConfig();

        public Builder setImgAdapter(IWXImgLoaderAdapter imgAdapter) {
            config.imgAdapter = imgAdapter;
            return this;
        }

        public Builder setHttpAdapter(IWXHttpAdapter httpAdapter) {
            config.httpAdapter = httpAdapter;
            return this;
        }

        public Builder setURIAdapter(URIAdapter uriAdapter) {
            config.uriAdapter = uriAdapter;
            return this;
        }

        public Builder setWebSocketAdapterFactory(IWebSocketAdapterFactory webSocketAdapterFactory) {
            config.webSocketAdapterFactory = webSocketAdapterFactory;
            return this;
        }

        /**
         * Every call returns this one shared object, so setters called after build also change
         * configs already built, unlike Weex, whose build makes a fresh InitConfig each time.
         */
        public InitConfig build() {
            return config;
        }
    }
}
