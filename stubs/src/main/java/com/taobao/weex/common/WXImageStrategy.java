// Stand-in for the Weex SDK's WXImageStrategy: options of an image load (none are used here).
package com.taobao.weex.common;

public class WXImageStrategy {
}
