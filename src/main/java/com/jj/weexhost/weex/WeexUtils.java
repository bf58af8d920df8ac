/*
 * Reads a value from Weex's storage module synchronously, returning the stored string or null.
 */
package com.jj.weexhost.weex;

import com.taobao.weex.appfram.storage.WXStorageModule;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class WeexUtils {

    /**
     * Blocks the calling thread on a latch until getItem answers through invoke; returns the
     * "data" entry only when the reply's "result" is "success", and null otherwise or if the wait
     * is interrupted.
     */
    public static String getStorageItem(String key) {
        final List<Object> listRet = new ArrayList<>(1);
        final CountDownLatch answered = new CountDownLatch(1);
        new WXStorageModule().getItem(key, new JSCallback() {
            @Override
            public void invoke(Object data) {
                listRet.add(data);
                answered.countDown();
            }

            @Override
            public void invokeAndKeepAlive(Object data) {

            }
        });

        try {
            answered.await();
        } catch (InterruptedException e) {
            return null;
        }
        if (!listRet.isEmpty()) {
            Map<?, ?> ret = (Map<?, ?>) listRet.get(0);
            if ("success".equals(ret.get("result"))) return (String) ret.get("data");
        }

        return null;
    }
}
