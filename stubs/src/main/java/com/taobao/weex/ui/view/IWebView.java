// Stand-in for the Weex SDK's IWebView: the web view a web component shows.
package com.taobao.weex.ui.view;

import android.view.View;

public interface IWebView {
    /**
     * The view put into the component's host.
     */
    View getView();

    void loadUrl(String url);
}
