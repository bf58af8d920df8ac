/*
 * Forwards info-level messages to android.util.Log under the given tag.
 */
package com.jj.weexhost.tool;

import android.util.Log;

/**
 * @类说明  日志工具类
 */
public class MLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
