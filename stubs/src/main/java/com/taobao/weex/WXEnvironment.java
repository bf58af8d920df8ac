// Stand-in for the Weex SDK's WXEnvironment: process-wide engine settings.
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {
    public static Application sApplication;
    private static boolean sApkDebugable;

    public static void setApkDebugable(boolean debugable) {
        sApkDebugable = debugable;
    }

    public static boolean isApkDebugable() {
        return sApkDebugable;
    }
}
