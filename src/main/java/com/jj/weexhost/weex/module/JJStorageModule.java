/*
 * Exposes synchronous key-value storage to Weex JavaScript, split into a system table and a user
 * table. Each public JS method passes a fixed isSys flag to a private helper. The helper maps true
 * to TB_SYS_PARAM and false to TB_US_PARAM, calls SPUtils on the calling thread, and reports
 * through the optional callback using StorageResultHandler result maps. setSk instead overwrites
 * the process-wide Constant._skvalue, which OkJsModule.download appends to .do URLs.
 */
package com.jj.weexhost.weex.module;

import android.support.annotation.Nullable;

import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.tool.SPUtils;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.appfram.storage.StorageResultHandler;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class JJStorageModule extends WXModule {
    //region 保存
    private void setItem(boolean isSys, String key, String value, @Nullable JSCallback callback) {
        // A null value is rejected before any write; the key is not checked here, so an empty or
        // null key reaches SPUtils unchanged.
        if (value == null) {
            StorageResultHandler.handleInvalidParam(callback);
        } else {
            String table_name;
            if (isSys) {
                table_name = "TB_SYS_PARAM";
            } else {
                table_name = "TB_US_PARAM";
            }
            SPUtils.putString(table_name, key, value);
            // The result is reported as true whenever putString returns without throwing; the
            // callback is optional, so scripts can write without waiting for an answer.
            if (callback != null) {
                callback.invoke(StorageResultHandler.setItemResult(true));
            }
        }
    }

    private void getItem(boolean isSys, String key, @Nullable JSCallback callback) {
        String table_name;
        if (isSys) {
            table_name = "TB_SYS_PARAM";
        } else {
            table_name = "TB_US_PARAM";
        }
        // The value read from the chosen table goes to getItemResult as it is, so a missing key
        // reaches the script as whatever SPUtils.getString returns for it.
        String result = SPUtils.getString(table_name, key);
        if (callback != null) {
            callback.invoke(StorageResultHandler.getItemResult(result));
        }
    }

    private void removeItem(boolean isSys, String key, @Nullable JSCallback callback) {
        String table_name;
        if (isSys) {
            table_name = "TB_SYS_PARAM";
        } else {
            table_name = "TB_US_PARAM";
        }
        // Removal also reports true whenever SPUtils.remove returns, whether or not the key
        // existed.
        SPUtils.remove(table_name,key);
        if (callback != null) {
            callback.invoke(StorageResultHandler.removeItemResult(true));
        }
    }
    //endregion 保存

    @JSMethod(uiThread = false)
    public void setSk(String key,String value,@Nullable final JSCallback callback) {
        // Only the value is kept; the key plays no part and no callback is invoked.
        Constant._skvalue = value;
    }

    @JSMethod(uiThread = false)
    public void setSysItem(String key, String value, @Nullable final JSCallback callback) {
        setItem(true, key,value,callback);
    }

    @JSMethod(uiThread = false)
    public void getSysItem(String key, @Nullable final JSCallback callback) {
        getItem(true, key,callback);
    }

    @JSMethod(uiThread = false)
    public void removeSysItem(String key, @Nullable final JSCallback callback) {
        removeItem(true, key,callback);
    }

    @JSMethod(uiThread = false)
    public void setUserItem(String key, String value, @Nullable final JSCallback callback) {
        setItem(false, key,value,callback);
    }

    @JSMethod(uiThread = false)
    public void getUserItem(String key, @Nullable final JSCallback callback) {
        getItem(false, key,callback);
    }

    @JSMethod(uiThread = false)
    public void removeUserItem(String key, @Nullable final JSCallback callback) {
        removeItem(false, key,callback);
    }
}
