/*
 * Launches OpenCamareActivity to take a photo and keeps the script callback in a static field for
 * the camera side to answer. The callback is set before the launch. Only the latest callback is
 * kept, so a later call replaces an earlier one.
 */
package com.jj.weexhost.weex.module;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.jj.weexhost.camare.OpenCamareActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

/**
 * 调用相机实现
 */

public class CameraModule extends WXModule {

    @Nullable
    public static JSCallback takePhotoCallback ;

    @JSMethod
    public void takePhoto( JSCallback callback ){
        Context mContext = mWXSDKInstance.getContext();
        CameraModule.takePhotoCallback = callback;
        Intent intent = new Intent(mContext, OpenCamareActivity.class);
        mContext.startActivity(intent);

    }



}
