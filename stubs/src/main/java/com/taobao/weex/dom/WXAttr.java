// Stand-in for the Weex SDK's WXAttr: a component's attributes as set by the page.
package com.taobao.weex.dom;

import java.util.HashMap;

public class WXAttr extends HashMap<String, Object> {
}
