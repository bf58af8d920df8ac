/*
 * Asynchronous variant of the system/user key-value storage bridge for Weex, backed by ParamUtils
 * instead of SPUtils. Every set, get and remove goes through handle, which rejects an empty key at
 * once and then queues a worker on a lazily created single-thread executor. The worker fills a
 * result map that is passed to the callback afterwards. Because the executor has one thread,
 * requests from one module instance run one at a time in submission order. destroy shuts the
 * executor down when the Weex engine destroys the module.
 */
package com.jj.weexhost.weex.module;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.sys.ParamUtils;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.appfram.storage.StorageResultHandler;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXThread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JJStorageModuleOld extends WXSDKEngine.DestroyableModule
{

    /**
     * The Executor service.
     */
    private ExecutorService mExecutorService;
    /**
     * The executor is created on first use rather than in a constructor, so a module that never
     * stores anything starts no thread. A null runnable is dropped only after that creation.
     * Runnables are wrapped by WXThread.secure before being queued.
     */
    private void execute(@Nullable Runnable runnable) {
        if (mExecutorService == null){
            mExecutorService = Executors.newSingleThreadExecutor();
        }
        if (runnable != null) {
            mExecutorService.execute(WXThread.secure(runnable));
        }
    }

    //region 保存相关

    private void handle(final String key, @Nullable final JSCallback callback, final IHandleReqWorker worker) {
        // TextUtils.isEmpty covers both null and empty keys; this answer is sent synchronously on
        // the caller's thread, before anything is queued.
        if (TextUtils.isEmpty(key)) {
            StorageResultHandler.handleInvalidParam(callback);
            return;
        }
        this.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh map is built for each request. The worker copies a StorageResultHandler
                // result into it, and the callback receives it on the executor thread, not the
                // caller's.
                Map<String, Object> data = new HashMap<String, Object>();
                worker.worke(data);
                if (callback != null) {
                    callback.invoke(data);
                }
            }
        });
    }

    private void setItem(final boolean isSys, final String key, final String value, @Nullable JSCallback callback) {
        // A null value is rejected synchronously, before handle checks the key, so a call with
        // both a null value and an empty key gets a single invalid-param answer.
        if (value == null) {
            StorageResultHandler.handleInvalidParam(callback);
        } else {
            handle(key, callback, new IHandleReqWorker() {
                @Override
                public void worke(Map<String, Object> data) {
                    boolean result = true;
                    // Any exception from ParamUtils becomes a false result instead of escaping the
                    // executor thread.
                    try {
                        ParamUtils.getInstance().setItem(isSys, key, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                    }
                    data.putAll(StorageResultHandler.setItemResult(result));
                }
            });
        }
    }

    private void getItem(final boolean isSys, final String key, @Nullable JSCallback callback) {
        handle(key, callback, new IHandleReqWorker() {
            @Override
            public void worke(Map<String, Object> data) {
                // The result stays null when the read throws, so a failed read is reported through
                // getItemResult(null), the same as a stored value that is null.
                String result = null;
                try {
                    result = ParamUtils.getInstance().getItem(isSys, key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                data.putAll(StorageResultHandler.getItemResult(result));
            }
        });
    }

    private void removeItem(final boolean isSys, final String key, @Nullable JSCallback callback) {
        handle(key, callback, new IHandleReqWorker() {
            @Override
            public void worke(Map<String, Object> data) {
                boolean result = true;
                try {
                    ParamUtils.getInstance().removeItem(isSys, key);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
                data.putAll(StorageResultHandler.removeItemResult(result));
            }
        });
    }
    //endregion

    @JSMethod(uiThread = false)
    public void setSk(String key,String value,@Nullable final JSCallback callback) {
        // Same as in JJStorageModule: only the value is stored, in the shared Constant._skvalue,
        // and no callback is invoked.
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

    @Override
    public void destroy() {
        // shutdown lets requests already queued finish; the field keeps the shut-down executor
        // afterwards.
        if (mExecutorService != null) mExecutorService.shutdown();
    }

    /**
     * This is the callback type for the work done on the executor thread: it receives the empty
     * result map and fills it with a StorageResultHandler result.
     */
    interface IHandleReqWorker {
        void worke(Map<String, Object> data);
    }
}
