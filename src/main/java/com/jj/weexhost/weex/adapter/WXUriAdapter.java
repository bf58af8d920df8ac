/*
 * Turns links from weex pages into full Uris for the engine, choosing between the server base and
 * the current bundle's address.
 */
package com.jj.weexhost.weex.adapter;

import android.net.Uri;
import android.text.TextUtils;

import com.jj.weexhost.constant.Constant;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.adapter.URIAdapter;

import java.net.URI;

/**
 * weex 页面中的相对地址转换: 以"/"开头的地址拼接服务地址(Constant.HOST_URL),
 * 其余相对地址按当前页面(bundle)地址解析, 绝对地址不变
 */
public class WXUriAdapter implements URIAdapter {

    @Override
    public Uri rewrite(WXSDKInstance instance, String type, Uri uri) {
        String link = uri.toString();
        if (uri.isAbsolute() || TextUtils.isEmpty(link)) {
            return uri;
        }
        if (link.startsWith("/")) {
            return Uri.parse(Constant.HOST_URL + link);
        }
        String base = instance == null ? null : instance.getBundleUrl();
        if (TextUtils.isEmpty(base)) {
            // Without a bundle url, the host root is used as the base, so a relative link behaves
            // as if it started with "/".
            base = Constant.HOST_URL + "/";
        }
        return Uri.parse(URI.create(base).resolve(link).toString());
    }
}
