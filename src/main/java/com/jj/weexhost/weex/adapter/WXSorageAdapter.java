/*
 * Turns off Weex's built-in storage: every storage call ignores its key and value and at once
 * reports failure to its listener, with a message pointing scripts to jjstorage.
 */
package com.jj.weexhost.weex.adapter;

import com.taobao.weex.appfram.storage.IWXStorageAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * weex 中使用的storage 需要重写实现接口 IWXStorageAdapter
 */
public class WXSorageAdapter implements IWXStorageAdapter {
    //weex.storage 方法全部屏蔽，使用jjStorage 实现
    private static void handleResult(OnResultReceivedListener onResultReceivedListener) {
        // With no listener there is nobody to notify, so the call does nothing.
        if (onResultReceivedListener == null) {
            return;
        }
        // The reply always has result set to "failed" plus a data message, so callers can check
        // result without reading the text.
        final Map<String, Object> retVal = new HashMap<>(4);
        retVal.put("result", "failed");
        retVal.put("data", "禁用weex.storage，请用jjstorage替代！");
        onResultReceivedListener.onReceived(retVal);
    }

    @Override
    public void setItem(String key, String value, OnResultReceivedListener listener) {
        handleResult(listener);
    }

    @Override
    public void getItem(String key, OnResultReceivedListener listener) {
        handleResult(listener);
    }

    @Override
    public void removeItem(String key, OnResultReceivedListener listener) {
        handleResult(listener);
    }

    @Override
    public void length(OnResultReceivedListener listener) {
        handleResult(listener);
    }

    @Override
    public void getAllKeys(OnResultReceivedListener listener) {
        handleResult(listener);
    }

    @Override
    public void setItemPersistent(String key, String value, OnResultReceivedListener listener) {
        handleResult(listener);
    }

    /**
     * Nothing is ever stored, so there is nothing to release.
     */
    @Override
    public void close() {

    }
}
