// Stand-in for the Weex SDK's URIAdapter: rewrites a URI a page uses (link, image, bundle, ...).
package com.taobao.weex.adapter;

import android.net.Uri;

import com.taobao.weex.WXSDKInstance;

public interface URIAdapter {
    String LINK = "link";
    String IMAGE = "image";
    String WEB = "web";
    String BUNDLE = "bundle";
    String REQUEST = "request";
    String VIDEO = "video";
    String FONT = "font";
    String OTHERS = "others";

    Uri rewrite(WXSDKInstance instance, String type, Uri uri);
}
