// Stand-in for the Weex SDK's WXSDKEngine: initialisation with the app's adapters and the
// registry of module and component names (looked up by the bridge and by tests). No JavaScript
// engine is started.
package com.taobao.weex;

import android.app.Application;
import android.text.TextUtils;

import com.taobao.weex.appfram.navigator.IActivityNavBarSetter;
import com.taobao.weex.common.Destroyable;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.module.WXGlobalEventModule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WXSDKEngine {
    private static final Map<String, Class<? extends WXModule>> sModules = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> sGlobalModules = new ConcurrentHashMap<>();
    private static final Map<String, Class<? extends WXComponent>> sComponents = new ConcurrentHashMap<>();
    private static IActivityNavBarSetter sActivityNavBarSetter;

    static {
        // built-in module of the engine
        sModules.put("globalEvent", WXGlobalEventModule.class);
        sGlobalModules.put("globalEvent", false);
    }

    public static void initialize(Application application, InitConfig config) {
        WXEnvironment.sApplication = application;
        WXSDKManager.getInstance().setInitConfig(config);
    }

    /**
     * Unlike Weex, this stub ignores appendTree; in Weex, true registers the component so that its
     * subtree is appended as a whole.
     */
    public static boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass) throws WXException {
        return registerModule(moduleName, moduleClass, false);
    }

    /**
     * @param global true: one module object for the whole process; false: one per instance.
     */
    public static boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass, boolean global) throws WXException {
        if (TextUtils.isEmpty(moduleName) || moduleClass == null) {
            throw new WXException("Invalid module registration: " + moduleName);
        }
        sModules.put(moduleName, moduleClass);
        sGlobalModules.put(moduleName, global);
        return true;
    }

    public static boolean registerComponent(String type, Class<? extends WXComponent> clazz) throws WXException {
        return registerComponent(type, clazz, true);
    }

    public static boolean registerComponent(String type, Class<? extends WXComponent> clazz, boolean appendTree) throws WXException {
        if (TextUtils.isEmpty(type) || clazz == null) {
            throw new WXException("Invalid component registration: " + type);
        }
        sComponents.put(type, clazz);
        return true;
    }

    /**
     * The module class registered under the name, or null.
     */
    public static Class<? extends WXModule> getModuleClass(String moduleName) {
        return sModules.get(moduleName);
    }

    public static boolean isGlobalModule(String moduleName) {
        Boolean global = sGlobalModules.get(moduleName);
        return global != null && global;
    }

    /**
     * The component class registered under the type, or null.
     */
    public static Class<? extends WXComponent> getComponentClass(String type) {
        return sComponents.get(type);
    }

    /**
     * Always null in this stub, which has no setter; in Weex, setActivityNavBarSetter installs the
     * app's hook that push and pop consult.
     */
    public static IActivityNavBarSetter getActivityNavBarSetter() {
        return sActivityNavBarSetter;
    }

    /**
     * A module that is released (destroy()) when its instance is destroyed.
     */
    public static abstract class DestroyableModule extends WXModule implements Destroyable {
    }
}
