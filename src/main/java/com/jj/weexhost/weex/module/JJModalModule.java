/*
 * Shows toasts and dialogs for weex pages. Each method parses its JSON options with a null
 * fallback, reads button titles with defaults, builds a non-cancelable dialog and reports the
 * pressed button back through the JS callback, plus the typed text for prompt. All methods run on
 * the UI thread because they create views.
 */
package com.jj.weexhost.weex.module;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

/**
 * modal插件：toast、alert、confirm、prompt，参数与回调同Weex的modal模块
 */
public class JJModalModule extends WXModule {

    private static final String MESSAGE = "message";
    private static final String DURATION = "duration";
    private static final String OK_TITLE = "okTitle";
    private static final String CANCEL_TITLE = "cancelTitle";
    private static final String DEFAULT = "default";
    private static final String RESULT = "result";
    private static final String DATA = "data";
    private static final String OK = "OK";
    private static final String CANCEL = "Cancel";

    /**
     * @param param {message, duration(秒，大于3为长提示)}
     */
    @JSMethod(uiThread = true)
    public void toast(String param) {
        JSONObject options = parse(param);
        String message = options.getString(MESSAGE);
        // Duration is in seconds but only chooses between the two toast lengths. A value of 4 or
        // more gives LENGTH_LONG, while 3, 0 or a missing value gives LENGTH_SHORT.
        Integer duration = options.getInteger(DURATION);
        Toast.makeText(mWXSDKInstance.getContext(), message == null ? "" : message,
                duration != null && duration > 3 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * @param param    {message, okTitle}
     * @param callback 回调按钮文字
     */
    @JSMethod(uiThread = true)
    public void alert(String param, final JSCallback callback) {
        JSONObject options = parse(param);
        // A missing okTitle falls back to "OK", and that same text is what the callback receives.
        final String okTitle = title(options, OK_TITLE, OK);
        builder(options)
                .setPositiveButton(okTitle, (dialog, which) -> invoke(callback, okTitle))
                .show();
    }

    /**
     * @param param    {message, okTitle, cancelTitle}
     * @param callback 回调所点按钮的文字
     */
    @JSMethod(uiThread = true)
    public void confirm(String param, final JSCallback callback) {
        JSONObject options = parse(param);
        final String okTitle = title(options, OK_TITLE, OK);
        // Each button reports its own title, so JS tells the choices apart by comparing with the
        // titles it passed, or with the defaults OK and Cancel.
        final String cancelTitle = title(options, CANCEL_TITLE, CANCEL);
        builder(options)
                .setPositiveButton(okTitle, (dialog, which) -> invoke(callback, okTitle))
                .setNegativeButton(cancelTitle, (dialog, which) -> invoke(callback, cancelTitle))
                .show();
    }

    /**
     * @param param    {message, default, okTitle, cancelTitle}
     * @param callback 回调 {result: 所点按钮的文字, data: 输入内容}
     */
    @JSMethod(uiThread = true)
    public void prompt(String param, final JSCallback callback) {
        JSONObject options = parse(param);
        final String okTitle = title(options, OK_TITLE, OK);
        final String cancelTitle = title(options, CANCEL_TITLE, CANCEL);
        final EditText editText = new EditText(mWXSDKInstance.getContext());
        // The default text pre-fills the input, and without it the field starts empty.
        editText.setText(options.getString(DEFAULT));
        // The input is read when a button is clicked, so data holds whatever was typed by then,
        // whichever button was pressed.
        builder(options)
                .setView(editText)
                .setPositiveButton(okTitle, (dialog, which) -> invokePrompt(callback, okTitle, editText))
                .setNegativeButton(cancelTitle, (dialog, which) -> invokePrompt(callback, cancelTitle, editText))
                .show();
    }

    private JSONObject parse(String param) {
        // A null param or a JSON null parses to null, so an empty object is used instead. Every
        // option lookup then yields its default.
        JSONObject options = JSON.parseObject(param);
        return options == null ? new JSONObject() : options;
    }

    private String title(JSONObject options, String key, String defaultTitle) {
        // Only a missing key falls back to the default, so an empty title string is kept as given.
        String title = options.getString(key);
        return title == null ? defaultTitle : title;
    }

    /**
     * 不可取消的对话框，必须点按钮关闭，保证回调一次
     */
    private AlertDialog.Builder builder(JSONObject options) {
        Context context = mWXSDKInstance.getContext();
        return new AlertDialog.Builder(context)
                .setMessage(options.getString(MESSAGE))
                .setCancelable(false);
    }

    private void invoke(JSCallback callback, String title) {
        if (callback != null) {
            // invoke delivers the value once. The dialog cannot be cancelled and closes on a
            // click, so each dialog calls back at most once.
            callback.invoke(title);
        }
    }

    private void invokePrompt(JSCallback callback, String title, EditText editText) {
        if (callback != null) {
            Map<String, Object> map = new HashMap<>();
            map.put(RESULT, title);
            map.put(DATA, editText.getText().toString());
            callback.invoke(map);
        }
    }
}
