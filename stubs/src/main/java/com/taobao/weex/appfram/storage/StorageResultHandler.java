// Stand-in for the Weex SDK's StorageResultHandler: the result maps storage calls answer pages
// with ({result: "success"|"failed", data: ...}).
package com.taobao.weex.appfram.storage;

import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.Map;

public class StorageResultHandler {
    private static final String RESULT = "result";
    private static final String DATA = "data";
    private static final String SUCCESS = "success";
    private static final String FAILED = "failed";
    private static final String UNDEFINED = "undefined";
    private static final String INVALID_PARAM = "invalid_param";
    private static final String NO_HANDLER = "no_handler";

    private static Map<String, Object> result(boolean ok, Object data) {
        Map<String, Object> map = new HashMap<>(4);
        map.put(RESULT, ok ? SUCCESS : FAILED);
        map.put(DATA, data);
        return map;
    }

    public static Map<String, Object> getItemResult(String result) {
        return result == null ? result(false, UNDEFINED) : result(true, result);
    }

    public static Map<String, Object> setItemResult(boolean result) {
        return result(result, UNDEFINED);
    }

    public static Map<String, Object> removeItemResult(boolean result) {
        return result(result, UNDEFINED);
    }

    public static void handleInvalidParam(JSCallback callback) {
        if (callback != null) {
            callback.invoke(result(false, INVALID_PARAM));
        }
    }

    public static void handleNoHandlerError(JSCallback callback) {
        if (callback != null) {
            callback.invoke(result(false, NO_HANDLER));
        }
    }
}
