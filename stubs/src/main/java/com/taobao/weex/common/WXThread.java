// Stand-in for the Weex SDK's WXThread: thread helpers.
package com.taobao.weex.common;

import com.taobao.weex.utils.WXLogUtils;

public class WXThread {

    /**
     * Wraps a task so that an exception it throws is logged instead of ending its thread.
     */
    public static Runnable secure(final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable e) {
                    WXLogUtils.e("WXThread", e);
                }
            }
        };
    }
}
