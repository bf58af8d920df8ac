/*
 * Callback pair reporting either a decoded ZXing Result or a failed image decode.
 */
package com.jj.weexhost.zxing.decode;

import com.google.zxing.Result;

/**
 * 描述：解析图片的回调
 */
public interface DecodeImgCallback {
    public void onImageDecodeSuccess(Result result);
    public void onImageDecodeFailed();
}
