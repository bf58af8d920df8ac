/*
 * Drives the picker module through ModulePage: open calls a picker method and returns its Answers
 * before any choice is made, the test acts on the latest dialog, idles the main looper so the
 * callback runs, and then compares the answer with a map built by result. A choice answers result
 * "success" with data, while a cancel answers "cancel" with no data key. The date and time tests
 * trace the conversion between Java's zero-based months and the zero-padded strings the page gets.
 */
package com.jj.weexhost.weex.module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.jj.weexhost.AppTestSupport.Answers;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The picker module: pick from items, pickDate and pickTime answer the choice; cancel answers cancelled. */
@RunWith(RobolectricTestRunner.class)
public class JJWXPickersModuleTest {
    @Rule
    public final ModulePage page = new ModulePage();

    private Answers open(String method, JSONObject options) {
        Answers answer = new Answers();
        page.call("picker", method, options, answer);
        return answer;
    }

    /**
     * A null data leaves the key out, matching the cancel answer, which carries no data entry at
     * all.
     */
    private static Map<String, Object> result(String result, Object data) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", result);
        if (data != null) {
            map.put("data", data);
        }
        return map;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickAnswersTheItemChosenOrCancel() throws Exception {
        JSONObject options = new JSONObject();
        options.put("items", Arrays.asList("男", "女", "未知"));
        // index 1 preselects the second item, which the list reports as checked.
        options.put("index", 1);
        Answers chosen = open("pick", options);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, list.getCheckedItemPosition());
        // Clicking the third row answers its position, 2, not its label.
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();
        assertEquals(result("success", 2), chosen.await(1));

        Answers cancelled = open("pick", options);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // got is compared as a whole list, so a cancel must produce exactly one answer.
        assertEquals(Arrays.asList(result("cancel", null)), cancelled.got);
    }

    @Test
    public void pickDateAndPickTimeAnswerTheChoiceOrCancel() throws Exception {
        JSONObject options = new JSONObject();
        options.put("value", "2020-02-29");
        Answers date = open("pickDate", options);
        DatePickerDialog dateDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dateDialog.getDatePicker();
        // "2020-02-29" appears as month 1 because DatePicker months are zero-based.
        assertEquals(Arrays.asList(2020, 1, 29), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        // Month 6 zero-based is July, so the answer is "2020-07-08", with month and day
        // zero-padded.
        dateDialog.updateDate(2020, 6, 8);
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(result("success", "2020-07-08"), date.await(1));

        Answers time = open("pickTime", new JSONObject());
        TimePickerDialog timeDialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 9:05 is answered as "09:05", with both fields padded to two digits.
        timeDialog.updateTime(9, 5);
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(result("success", "09:05"), time.await(1));

        Answers cancelled = open("pickTime", new JSONObject());
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button on the time dialog answers cancel with no data.
        idle();
        assertEquals(Arrays.asList(result("cancel", null)), cancelled.got);
    }
}
