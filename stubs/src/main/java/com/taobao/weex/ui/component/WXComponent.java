// Stand-in for the Weex SDK's WXComponent: base of native components. createView makes the host
// view (initComponentHostView, then onHostViewInitialized); updateAttrs stores attributes and
// applies each as a property (setProperty, else the @WXComponentProp setter of that name), as the
// renderer would.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private final WXVContainer mParent;
    private final BasicComponentData mBasicComponentData;
    private T mHost;
    private final List<OnClickListener> mClickListeners = new ArrayList<>();

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        this(instance, parent, false, basicComponentData);
    }

    public WXComponent(WXSDKInstance instance, WXVContainer parent, boolean isLazy, BasicComponentData basicComponentData) {
        mInstance = instance;
        mParent = parent;
        mBasicComponentData = basicComponentData;
    }

    protected abstract T initComponentHostView(Context context);

    protected void onHostViewInitialized(T host) {
    }

    /**
     * Makes the host view once.
     */
    public void createView() {
        if (mHost != null) return;
        mHost = initComponentHostView(getContext());
        onHostViewInitialized(mHost);
    }

    /**
     * Stores the attributes and applies each as a property.
     */
    public void updateAttrs(Map<String, Object> attrs) {
        mBasicComponentData.addAttr(attrs);
        for (Map.Entry<String, Object> entry : attrs.entrySet()) {
            if (!setProperty(entry.getKey(), entry.getValue())) {
                invokePropSetter(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * @return true when the property was handled here.
     */
    protected boolean setProperty(String key, Object param) {
        return false;
    }

    private void invokePropSetter(String name, Object value) {
        for (Method m : getClass().getMethods()) {
            WXComponentProp prop = m.getAnnotation(WXComponentProp.class);
            if (prop != null && prop.name().equals(name) && m.getParameterTypes().length == 1) {
                Object arg = TypeUtils.cast(value, m.getGenericParameterTypes()[0], ParserConfig.getGlobalInstance());
                try {
                    m.invoke(this, arg);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
    }

    public void addClickListener(OnClickListener listener) {
        mClickListeners.add(listener);
        if (mHost != null) {
            mHost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (OnClickListener l : new ArrayList<>(mClickListeners)) {
                        l.onHostViewClick();
                    }
                }
            });
        }
    }

    public T getHostView() {
        return mHost;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    public WXSDKInstance getInstance() {
        return mInstance;
    }

    public String getInstanceId() {
        return mInstance.getInstanceId();
    }

    public WXVContainer getParent() {
        return mParent;
    }

    public BasicComponentData getBasicComponentData() {
        return mBasicComponentData;
    }

    public interface OnClickListener {
        void onHostViewClick();
    }
}
