package com.jj.weexhost.weex;

import com.taobao.weex.appfram.storage.WXStorageModule;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;

public class WeexUtils {

    public static String getStorageItem(String key) {
        final List<Object> listRet = new ArrayList<>(1);
        new WXStorageModule().getItem(key, new JSCallback() {
            @Override
            public void invoke(Object data) {
                listRet.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {

            }
        });

        if (!listRet.isEmpty()) return (String) listRet.get(0);

        return null;
    }
}
