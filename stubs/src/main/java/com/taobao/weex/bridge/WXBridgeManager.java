// Stand-in for the Weex SDK's WXBridgeManager: makes module calls the way the JS bridge does. One
// module object per (instance, module name), one per process for a global module; the @JSMethod
// method of that name is called with the page's arguments converted to its parameter types.
package com.taobao.weex.bridge;

import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.Destroyable;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.utils.WXLogUtils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WXBridgeManager {
    private static final WXBridgeManager sInstance = new WXBridgeManager();

    private final Map<String, Map<String, WXModule>> mInstanceModules = new ConcurrentHashMap<>();
    private final Map<String, WXModule> mGlobalModules = new ConcurrentHashMap<>();

    private WXBridgeManager() {
    }

    public static WXBridgeManager getInstance() {
        return sInstance;
    }

    /**
     * Calls method of the module registered as module for the instance. A method marked
     * uiThread = true runs on the main thread (at once when called there, else posted, returning
     * null); otherwise on the calling thread.
     *
     * @return the method's result, or null.
     */
    public Object callModuleMethod(String instanceId, String module, String method, JSONArray args) {
        Class<? extends WXModule> moduleClass = WXSDKEngine.getModuleClass(module);
        if (moduleClass == null) {
            WXLogUtils.e("WXBridgeManager", "module not registered: " + module);
            return null;
        }
        final WXModule wxModule = findModule(instanceId, module, moduleClass);
        wxModule.mWXSDKInstance = WXSDKManager.getInstance().getSDKInstance(instanceId);
        final Method target = findMethod(moduleClass, method, args == null ? 0 : args.size());
        if (target == null) {
            WXLogUtils.e("WXBridgeManager", "no @JSMethod " + method + " in module " + module);
            return null;
        }
        final Object[] params = convertArgs(target, args);
        if (target.getAnnotation(JSMethod.class).uiThread() && Looper.myLooper() != Looper.getMainLooper()) {
            WXSDKManager.getInstance().postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invoke(target, wxModule, params);
                }
            }, 0);
            return null;
        }
        return invoke(target, wxModule, params);
    }

    private synchronized WXModule findModule(String instanceId, String module, Class<? extends WXModule> moduleClass) {
        Map<String, WXModule> modules;
        if (WXSDKEngine.isGlobalModule(module)) {
            modules = mGlobalModules;
        } else {
            modules = mInstanceModules.get(instanceId);
            if (modules == null) {
                modules = new ConcurrentHashMap<>();
                mInstanceModules.put(instanceId, modules);
            }
        }
        WXModule wxModule = modules.get(module);
        if (wxModule == null || wxModule.getClass() != moduleClass) {
            try {
                wxModule = moduleClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("cannot create module " + module, e);
            }
            modules.put(module, wxModule);
        }
        return wxModule;
    }

    /**
     * Of overloaded methods, the one taking as many parameters as the page gave arguments.
     */
    private static Method findMethod(Class<?> moduleClass, String name, int argCount) {
        Method found = null;
        for (Method m : moduleClass.getMethods()) {
            if (m.getName().equals(name) && m.getAnnotation(JSMethod.class) != null
                    && (found == null || m.getParameterTypes().length == argCount)) {
                found = m;
            }
        }
        return found;
    }

    private static Object[] convertArgs(Method method, JSONArray args) {
        Class<?>[] types = method.getParameterTypes();
        Type[] genericTypes = method.getGenericParameterTypes();
        Object[] params = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args != null && i < args.size() ? args.get(i) : null;
            if (arg == null) {
                params[i] = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
            } else if (JSCallback.class.isAssignableFrom(types[i])) {
                params[i] = arg instanceof JSCallback ? arg : null;
            } else if (types[i].isInstance(arg)) {
                params[i] = arg;
            } else {
                params[i] = TypeUtils.cast(arg, genericTypes[i], ParserConfig.getGlobalInstance());
            }
        }
        return params;
    }

    private static Object invoke(Method method, WXModule module, Object[] params) {
        try {
            return method.invoke(module, params);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }

    /**
     * The module objects made for the instance (not the global ones).
     */
    public List<WXModule> getInstanceModules(String instanceId) {
        Map<String, WXModule> modules = mInstanceModules.get(instanceId);
        return modules == null ? new ArrayList<WXModule>() : new ArrayList<>(modules.values());
    }

    /**
     * Drops the instance's module objects, calling destroy() on the Destroyable ones.
     */
    public void destroyInstance(String instanceId) {
        Map<String, WXModule> modules = mInstanceModules.remove(instanceId);
        if (modules == null) return;
        for (WXModule module : modules.values()) {
            if (module instanceof Destroyable) {
                ((Destroyable) module).destroy();
            }
        }
    }
}
