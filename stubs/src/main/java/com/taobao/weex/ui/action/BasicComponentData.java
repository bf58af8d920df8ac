// Stand-in for the Weex SDK's BasicComponentData: a component's attributes.
package com.taobao.weex.ui.action;

import com.taobao.weex.dom.WXAttr;

import java.util.Map;

public class BasicComponentData {
    private final WXAttr mAttributes = new WXAttr();

    public BasicComponentData(String ref, String componentType, String parentRef) {
    }

    public WXAttr getAttrs() {
        return mAttributes;
    }

    public void addAttr(Map<String, Object> attrs) {
        if (attrs != null) {
            mAttributes.putAll(attrs);
        }
    }
}
