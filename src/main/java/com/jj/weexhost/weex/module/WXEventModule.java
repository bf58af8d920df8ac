/*
 * Declares an empty, deprecated Weex module with no JS methods.
 */
package com.jj.weexhost.weex.module;

import com.taobao.weex.common.WXModule;

@Deprecated
public class WXEventModule extends WXModule {
}
