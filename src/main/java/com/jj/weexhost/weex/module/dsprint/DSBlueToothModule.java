/*
 * Exposes a print method to Weex JavaScript: it stores the JS callback in a static field and
 * starts DSBlueToothActivity with the IMAGE_DATA string from the options. The activity invokes
 * that callback with null after a successful print or a test print. The constants name the intent
 * extra and the response headers that the activity reads.
 */
package com.jj.weexhost.weex.module.dsprint;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

/**
 * 达星打印机
 */
public class DSBlueToothModule extends WXModule {

    // 请求码
    private final int RESULT_TAKE_PRINT = 1314;

    // 回调
    public static JSCallback callback;

    /**
     * 传递的打印图片的数据
     */
    public static final String IMAGE_DATA = "IMAGE_DATA";

    /**
     * 返回的打印图片的参数
     */
    public static final String PRINT_INFO = "PRINT_INFO";

    /**
     * 返回的打印图片的参数
     */
    public static final String PRINT_SIZE = "PRINT_SIZE";

    /**
     * 调用打印功能
     */
    @JSMethod
    public void print(JSONObject options, JSCallback callback) {
        // 上下文对象
        Activity context = (Activity) mWXSDKInstance.getContext();
        // 跳转的目标
        Intent intent = new Intent(context, DSBlueToothActivity.class);
        // 请求的字符串数据(用来生成图片)
        intent.putExtra(IMAGE_DATA, options.getString(IMAGE_DATA));
        // 回调
        DSBlueToothModule.callback = callback;
        // 打印
        context.startActivityForResult(intent, RESULT_TAKE_PRINT);
    }

    /**
     * Left empty because completion reaches JavaScript through the static callback, not through
     * the activity result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
