// Stand-in for the Weex SDK's WXImageQuality: requested image quality of an image load.
package com.taobao.weex.dom;

public enum WXImageQuality {
    ORIGINAL, LOW, NORMAL, HIGH, AUTO
}
