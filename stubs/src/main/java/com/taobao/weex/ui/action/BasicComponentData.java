// Stand-in for the Weex SDK's BasicComponentData: a component's ref, type and attributes.
package com.taobao.weex.ui.action;

import com.taobao.weex.dom.WXAttr;

import java.util.Map;

public class BasicComponentData {
    private final String mRef;
    private final String mComponentType;
    private final String mParentRef;
    private final WXAttr mAttributes = new WXAttr();

    public BasicComponentData(String ref, String componentType, String parentRef) {
        mRef = ref;
        mComponentType = componentType;
        mParentRef = parentRef;
    }

    public String getRef() {
        return mRef;
    }

    public String getComponentType() {
        return mComponentType;
    }

    public String getParentRef() {
        return mParentRef;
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
