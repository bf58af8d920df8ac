/*
 * Opens OcrActivity from the Weex page's context after storing the script callback in the static
 * ocrCallback, so the callback stays reachable while the activity runs. Each call replaces the
 * stored callback.
 */
package com.jj.weexhost.weex.module;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.jj.weexhost.ocr.OcrActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class OcrModule extends WXModule {

    public static @Nullable
    JSCallback ocrCallback;



    @JSMethod
    public void openOcr(JSCallback jsCallback) {
        Context context = mWXSDKInstance.getContext();
        ocrCallback=jsCallback;
        context.startActivity(new Intent(context, OcrActivity.class));
    }
}
