// Stand-in for the Weex SDK's WXLogUtils: engine logging through android.util.Log; debug lines
// only when WXEnvironment.setApkDebugable(true).
package com.taobao.weex.utils;

import android.util.Log;

import com.taobao.weex.WXEnvironment;

public class WXLogUtils {
    public static void d(String tag, String msg) {
        if (WXEnvironment.isApkDebugable()) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, Throwable e) {
        Log.e(tag, "", e);
    }

    public static void eTag(String tag, Throwable e) {
        Log.e(tag, "", e);
    }
}
