/*
 * Drives the modal module through ModulePage. toast is checked through ShadowToast; for alert,
 * confirm and prompt, press opens the dialog, checks the message shown, optionally types into the
 * prompt's input, clicks a button and idles the main looper so the click handling runs before the
 * single answer is awaited. A dialog answers the pressed button's title ("OK" when alert has no
 * title option), and a prompt answers a map of result and the input's text.
 */
package com.jj.weexhost.weex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jj.weexhost.AppTestSupport.Answers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The modal module: toast, and alert, confirm and prompt answering the button pressed. */
@RunWith(RobolectricTestRunner.class)
public class JJModalModuleTest {
    @Rule
    public final ModulePage page = new ModulePage();

    /** Shows the dialog the method opens, presses the button, and returns the page's answer. */
    private Object press(String method, JSONObject options, int button, String typed) throws InterruptedException {
        Answers answer = new Answers();
        page.call("modal", method, options, answer);
        // call opens the dialog synchronously, so the latest dialog is the one this method opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(options.getString("message"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        if (typed != null) {
            // The prompt's input is the first child of the appcompat custom panel, and its
            // starting text must equal the default option.
            ViewGroup custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
            EditText input = (EditText) custom.getChildAt(0);
            assertEquals(options.getString("default"), input.getText().toString());
            input.setText(typed);
        }
        dialog.getButton(button).performClick();
        // Idling runs the posted click handling and dismissal before the dialog state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Waits for exactly one answer from the callback.
        return answer.await(1);
    }

    @Test
    public void toastShowsItsText() {
        page.call("modal", "toast", JSON.parseObject("{message: '已保存'}"));
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // With no duration the toast is LENGTH_SHORT; duration 4 gives LENGTH_LONG.
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        page.call("modal", "toast", JSON.parseObject("{message: '请稍候', duration: 4}"));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void dialogsAnswerTheButtonPressed() throws Exception {
        assertEquals("OK", press("alert", JSON.parseObject("{message: '提交成功'}"), DialogInterface.BUTTON_POSITIVE, null));
        JSONObject confirm = JSON.parseObject("{message: '确定删除？', okTitle: '删除', cancelTitle: '保留'}");
        // confirm answers the title of the button pressed, taken from okTitle or cancelTitle.
        assertEquals("删除", press("confirm", confirm, DialogInterface.BUTTON_POSITIVE, null));
        assertEquals("保留", press("confirm", confirm, DialogInterface.BUTTON_NEGATIVE, null));

        JSONObject prompt = JSON.parseObject("{message: '请输入姓名', default: '张三'}");
        Map<String, Object> typed = new HashMap<>();
        typed.put("result", "OK");
        typed.put("data", "李四");
        // The positive button answers result "OK" with the typed text.
        assertEquals(typed, press("prompt", prompt, DialogInterface.BUTTON_POSITIVE, "李四"));
        typed.put("result", "Cancel");
        typed.put("data", "张三");
        // The negative button answers result "Cancel" together with whatever the input holds.
        assertEquals(typed, press("prompt", prompt, DialogInterface.BUTTON_NEGATIVE, "张三"));
    }
}
