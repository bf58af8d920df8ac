/*
 * Lets Weex JS scan a QR code through CaptureActivity or generate a QR image file, and returns a
 * map with isOk, msg and data to a JS callback. Each JS method first calls init, which stores the
 * callback and the hosting activity. Building replies at once, while scanning finishes later in
 * onActivityResult, matched by request code 4575. Only the latest callback is kept, so overlapping
 * calls answer only the last one.
 */
package com.jj.weexhost.weex.module;

import android.app.Activity;
import android.content.Intent;

import com.jj.weexhost.tool.QrCodeUtils;
import com.jj.weexhost.tool.UtilPub;
import com.jj.weexhost.zxing.android.CaptureActivity;
import com.jj.weexhost.zxing.bean.ZxingConfig;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

public class QrCodeModule extends WXModule {
    /**
     * Request code that marks a returning activity result as this module's scan.
     */
    private final int RESULT_TAKE_QRCODE = 4575;
    JSCallback mCallBack;
    Activity thisActivity;

    void callBackJS(boolean isOk, String msg, String result) {
        Map<String, Object> map = new HashMap<>();
        map.put("isOk", isOk);
        map.put("msg", msg);
        map.put("data", result);
        // invoke fires the callback once, unlike the keep-alive form.
        mCallBack.invoke(map);
    }

    /**
     * A null callback makes the caller return without doing anything; the activity is cast from
     * the instance context once and then cached.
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
    public void getQrcode(String title, JSCallback jsCallback, boolean isBeep) {
        if (!init(jsCallback))
            return;
        Intent intent = new Intent(thisActivity, CaptureActivity.class);
        intent.putExtra("title", UtilPub.checkEmpty(title, "扫一扫"));
        ZxingConfig config = new ZxingConfig();
        config.setPlayBeep(isBeep);//是否播放扫描声音
        config.setFullScreenScan(false);//是否全屏扫描
        intent.putExtra("zxingConfig", config);
        // The scan result comes back through onActivityResult with RESULT_TAKE_QRCODE.
        thisActivity.startActivityForResult(intent, RESULT_TAKE_QRCODE);
    }

    @JSMethod
    public void buildQrcode(String data, JSCallback jsCallback) {
        if (!init(jsCallback))
            return;
        String file = QrCodeUtils.createQRImage(thisActivity, data, null);
        // An empty file path from the generator counts as a failure.
        if (UtilPub.isEmptyStr(file))
            callBackJS(false, "生成二维码失败", "");
        else
            callBackJS(true, "", file);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any other request code still reports a scan failure to the stored callback, if any.
        if (requestCode == RESULT_TAKE_QRCODE) {
            // Any result code other than RESULT_OK is reported to JS as a cancelled scan.
            if (resultCode == Activity.RESULT_OK) {
                // The scanned text is read from the "codedContent" extra; an OK result with no
                // intent is reported as a failure.
                if (intent != null)
                    callBackJS(true, "扫码成功", intent.getStringExtra("codedContent"));
                else
                    callBackJS(false, "扫码失败", null);
            } else {
                callBackJS(false, "取消扫码", null);
            }
        } else if (mCallBack != null) {
            callBackJS(false, "扫码失败", null);
        }
    }
}
