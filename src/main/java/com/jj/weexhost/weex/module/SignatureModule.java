/*
 * Lets Weex JS capture a signature by starting SignatureActivity and returns a map with isOk, msg
 * and data to the stored callback. init stores the callback and caches the hosting activity, and
 * then onActivityResult answers when request code 4579 comes back. Only the latest callback is
 * kept.
 */
package com.jj.weexhost.weex.module;

import android.app.Activity;
import android.content.Intent;

import com.jj.weexhost.weex.module.sinature.SignatureActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

public class SignatureModule extends WXModule {
    /**
     * Request code that marks a returning activity result as this module's signature.
     */
    private final int RESULT_TAKE_SIGNATURE = 4579;
    JSCallback mCallBack;
    Activity thisActivity;

    void callBackJS(boolean isOk, String msg, String result) {
        Map<String, Object> map = new HashMap<>();
        map.put("isOk", isOk);
        map.put("msg", msg);
        map.put("data", result);
        mCallBack.invoke(map);
    }

    /**
     * A null callback makes signature() return without starting anything.
     */
    boolean init(JSCallback jsCallback) {
        if (jsCallback == null)
            return false;
        if (thisActivity == null) {
            thisActivity = (Activity) mWXSDKInstance.getContext();
        }
        mCallBack = jsCallback;
        return true;
    }

    @JSMethod
    public void signature(JSCallback jsCallback) {
        if (!init(jsCallback))
            return;
        Intent intent = new Intent(thisActivity, SignatureActivity.class);
        thisActivity.startActivityForResult(intent, RESULT_TAKE_SIGNATURE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any other request code is reported as a signature failure to the stored callback, if any.
        if (requestCode == RESULT_TAKE_SIGNATURE) {
            // A result code other than RESULT_OK is reported as a cancelled signature.
            if (resultCode == Activity.RESULT_OK) {
                // The signature data is read from the "result" extra.
                if (intent != null)
                    callBackJS(true, "签名成功", intent.getStringExtra("result"));
                else
                    callBackJS(false, "签名失败", null);
            } else {
                callBackJS(false, "取消签名", null);
            }
        } else if (mCallBack != null) {
            callBackJS(false, "签名失败", null);
        }
    }
}
