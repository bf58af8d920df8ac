/*
 * Shows native Android choice, date and time dialogs for Weex page calls and answers each one
 * through the page's JSCallback with a map built by result(). Each @JSMethod runs on the UI thread
 * and reads its defaults from the options map. setTime turns optional text values into a Calendar,
 * and a value that is missing or does not parse leaves the current date or time in place. Each
 * outcome is one answer: "success" with the chosen value, or "cancel" with no data key.
 */
package com.jj.weexhost.weex.module.picker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * picker插件：pick(单选)、pickDate(yyyy-MM-dd)、pickTime(HH:mm)，参数与回调同Weex的picker模块，
 * 回调 {result: success|cancel, data: 选中值}
 */
public class JJWXPickersModule extends WXModule {

    private static final String RESULT = "result";
    private static final String DATA = "data";
    private static final String SUCCESS = "success";
    private static final String CANCEL = "cancel";

    /**
     * @param options {index: 默认选中序号, items: 选项}
     */
    @JSMethod(uiThread = true)
    public void pick(Map<String, Object> options, final JSCallback callback) {
        // items must be present; each entry is shown through String.valueOf, so numbers and other
        // objects appear as their text form.
        List<?> items = (List<?>) options.get("items");
        Object index = options.get("index");
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = String.valueOf(items.get(i));
        }
        // The row checked at first is index, or 0 when index is absent; its Number is truncated to
        // int, so 1.0 sent from JavaScript selects the second row.
        new AlertDialog.Builder(mWXSDKInstance.getContext())
                .setSingleChoiceItems(texts, index == null ? 0 : ((Number) index).intValue(), (dialog, which) -> {
                    dialog.dismiss();
                    // which is the zero-based row tapped, so the page receives the position in
                    // items, not the item's text.
                    callback.invoke(result(SUCCESS, which));
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.invoke(result(CANCEL, null)))
                .setOnCancelListener(dialog -> callback.invoke(result(CANCEL, null)))
                .show();
    }

    /**
     * @param options {value: 默认日期, max: 最大日期, min: 最小日期}，格式yyyy-MM-dd
     */
    @JSMethod(uiThread = true)
    public void pickDate(Map<String, Object> options, final JSCallback callback) {
        // Locale.US keeps the digits independent of the device locale; the same format parses
        // value, max and min.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        setTime(calendar, format, options.get("value"));
        // DatePicker months are zero-based, hence month + 1: month 2 and day 5 are sent as
        // "-03-05" after the zero-padded four-digit year.
        DatePickerDialog dialog = new DatePickerDialog(mWXSDKInstance.getContext(),
                (view, year, month, dayOfMonth) -> callback.invoke(result(SUCCESS,
                        String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth))),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        DatePicker picker = dialog.getDatePicker();
        // One Calendar serves both bounds, and each bound is applied only when setTime reports
        // success, so a bad or missing bound leaves the picker open on that side.
        Calendar limit = Calendar.getInstance();
        if (setTime(limit, format, options.get("max"))) {
            picker.setMaxDate(limit.getTimeInMillis());
        }
        if (setTime(limit, format, options.get("min"))) {
            picker.setMinDate(limit.getTimeInMillis());
        }
        // Confirming goes to the date listener above; cancelling the dialog, for example with
        // back, answers "cancel" here.
        dialog.setOnCancelListener(d -> callback.invoke(result(CANCEL, null)));
        dialog.show();
    }

    /**
     * @param options {value: 默认时间}，格式HH:mm
     */
    @JSMethod(uiThread = true)
    public void pickTime(Map<String, Object> options, final JSCallback callback) {
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are read from the parsed time; the dialog uses 24-hour mode to
        // match "%02d:%02d", so 9:05 is sent as "09:05".
        setTime(calendar, new SimpleDateFormat("HH:mm", Locale.US), options.get("value"));
        TimePickerDialog dialog = new TimePickerDialog(mWXSDKInstance.getContext(),
                (view, hourOfDay, minute) -> callback.invoke(result(SUCCESS,
                        String.format(Locale.US, "%02d:%02d", hourOfDay, minute))),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        dialog.setOnCancelListener(d -> callback.invoke(result(CANCEL, null)));
        dialog.show();
    }

    /**
     * 按format解析value设到calendar上，value为空或格式不对时不改，返回是否设置了
     */
    private boolean setTime(Calendar calendar, SimpleDateFormat format, Object value) {
        if (value == null) {
            return false;
        }
        try {
            // Any non-null value is parsed by its toString; a ParseException keeps the calendar as
            // it was and returns false so callers skip that value.
            calendar.setTime(format.parse(value.toString()));
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private Map<String, Object> result(String result, Object data) {
        // The data key is added only for non-null data, so cancel answers carry just {result:
        // "cancel"}, while picking the first row still sends data 0.
        Map<String, Object> map = new HashMap<>();
        map.put(RESULT, result);
        if (data != null) {
            map.put(DATA, data);
        }
        return map;
    }
}
