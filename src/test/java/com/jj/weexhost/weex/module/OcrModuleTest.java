/*
 * Runs the ID-card capture screen end to end: open boots the app with a stored login, the ocr
 * module's openOcr starts OcrActivity, and the test plays the camera with QR pictures. The JSON in
 * each QR code comes back from the local backend as the recognised fields that fill the form.
 * Tapping next checks both photos, the required fields and the ID number, shows the first problem
 * as a toast, and only when all pass answers the page with the card map. Further tests cover a
 * picture without a code, a reply whose check code does not match its data, and a session the
 * server does not know.
 */
package com.jj.weexhost.weex.module;

import static com.jj.weexhost.AppTestSupport.server;
import static com.jj.weexhost.AppTestSupport.waitFor;
import static com.jj.weexhost.weex.Pages.call;
import static com.jj.weexhost.weex.module.ModulePage.open;
import static com.jj.weexhost.weex.module.ModulePage.qrPicture;
import static com.jj.weexhost.weex.module.ModulePage.takePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jj.weexhost.AppTestSupport.Answers;
import com.jj.weexhost.R;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.https.OkReq;
import com.jj.weexhost.ocr.OcrActivity;
import com.jj.weexhost.tool.UtilEncode;
import com.jj.weexhost.weex.WxPageActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/** The ID-card screen, its photos recognised by the server, its checks and the result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrModuleTest {
    /**
     * Front-side fields as recognised; sex "1" shows as 男 on the screen.
     */
    private static final String FRONT = "{\"person_name\":\"张三\",\"sex\":\"1\",\"ethnicity_code\":\"汉\","
            + "\"household_address\":\"北京市朝阳区幸福路1号\",\"person_id_number\":\"11010519491231002X\"}";
    /**
     * Dates come with dashes here, but the page receives them without, such as 20350301.
     */
    private static final String BACK = "{\"authority\":\"北京市公安局朝阳分局\","
            + "\"valid_start\":\"2015-03-01\",\"valid_end\":\"2035-03-01\"}";

    /**
     * The screen under test, set by openOcr and read by every helper.
     */
    private OcrActivity ocr;

    private OcrActivity openOcr(Answers answers) throws Exception {
        WxPageActivity page = open();
        call(page, "ocr", "openOcr", answers);
        ocr = Robolectric.buildActivity(OcrActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        return ocr;
    }

    private String text(int id) {
        return ((TextView) ocr.findViewById(id)).getText().toString();
    }

    /**
     * Tapping the photo view starts the capture; upload and recognition run asynchronously, so the
     * test waits for the expected toast.
     */
    private void photo(int view, String code, String toast) throws Exception {
        ShadowToast.reset();
        ocr.findViewById(view).performClick();
        takePicture(ocr, qrPicture(code));
        waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps next and returns the toast it shows. */
    private String next() {
        // Validation answers synchronously, so the toast is read straight after the click; null
        // means no toast, which is how a passing next is detected.
        ShadowToast.reset();
        ocr.findViewById(R.id.next).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Each list field opens a dialog; clicking a position picks that entry.
     */
    private void pickItem(int id, int position) {
        ocr.findViewById(id).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, position, position);
    }

    @Test
    public void recognisedPhotosAndPickedFieldsGoToThePage() throws Exception {
        Answers answers = new Answers();
        openOcr(answers);
        photo(R.id.img_front, FRONT, "识别成功");
        assertEquals("张三 男 汉 北京市朝阳区幸福路1号", text(R.id.person_name) + " " + text(R.id.sex) + " "
                + text(R.id.ethnicity) + " " + text(R.id.address));
        photo(R.id.img_back, BACK, "识别成功");
        assertEquals("北京市公安局朝阳分局 2015-03-01 2035-03-01", text(R.id.authority) + " "
                + text(R.id.start_time) + " " + text(R.id.end_time));

        ((TextView) ocr.findViewById(R.id.person_id_number)).setText("11010519490231002X");
        // The birth-date part, 19490231, names 31 February, so the date check refuses it.
        assertEquals("身份证出生日期无效", next());
        ((TextView) ocr.findViewById(R.id.person_id_number)).setText("110105194912310021");
        // The valid date now reaches the last character, the check code, where 1 does not match
        // the other digits.
        assertEquals("身份证校验码错误，不是合法的身份证号码", next());
        ((TextView) ocr.findViewById(R.id.person_id_number)).setText("11010519491231002X");
        ((TextView) ocr.findViewById(R.id.person_name)).setText("");
        // With the ID number valid again, an empty name is the next thing refused.
        assertEquals("请填写名称", next());
        ((TextView) ocr.findViewById(R.id.person_name)).setText("李四");
        pickItem(R.id.sex, 0);
        // Position 3 is sent as ethnicity_code "04", and sex position 0 as sex "0".
        pickItem(R.id.ethnicity, 3);
        ocr.findViewById(R.id.start_time).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are 0-based here, so (2016, 0, 15) becomes valid_start 20160115.
        date.updateDate(2016, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dialog's pending work on the main looper, so the picked date reaches the form.
        ShadowLooper.idleMainLooper();
        // Nothing reaches the page until next passes.
        assertTrue(answers.got.isEmpty());

        assertEquals(null, next());
        // A TreeMap sorts the keys, so the string compared below has a fixed order.
        Map<?, ?> card = new TreeMap<>((Map<?, ?>) answers.got.get(0));
        // The photo fields hold attach ids; the server recorded the front upload with type "5" and
        // the back with "6". They are removed before comparing the rest.
        assertEquals("5", server().getUpload((String) card.remove("idcard_front_pic")).fields.get("type"));
        assertEquals("6", server().getUpload((String) card.remove("idcard_back_pic")).fields.get("type"));
        // The edited name, the picked sex, ethnicity and start date replace what was recognised;
        // the recognised authority, address and end date stay.
        assertEquals("{authority=北京市公安局朝阳分局, ethnicity_code=04, household_address=北京市朝阳区幸福路1号, "
                + "person_id_number=11010519491231002X, person_name=李四, sex=0, valid_end=20350301, "
                + "valid_start=20160115}", card.toString());
    }

    @Test
    public void aPictureWithoutTheCardIsUploadedButNotRecognised() throws Exception {
        openOcr(new Answers());
        // Before any photo, the first missing thing reported is the front photo.
        assertEquals("请上传身份证正面", next());
        // A blank picture still uploads, but no field is filled.
        photo(R.id.img_front, null, "图片已上传，但未识别");
        assertEquals("", text(R.id.person_name));
        // next now moves on to the back photo, so an uploaded but unrecognised front photo counts
        // as present.
        assertEquals("请上传身份证反面", next());
    }

    @Test
    public void aShellWhoseCheckCodeDoesNotMatchItsDataIsRefused() throws Exception {
        openOcr(new Answers());
        // _sc is the check code of "{}" while data carries the front JSON as a string, so the code
        // and the data disagree.
        byte[] shell = ("{\"_ec\":\"0\",\"_sc\":\"" + UtilEncode.getCheckCode("{}") + "\",\"data\":"
                + JSON.toJSONString(FRONT) + "}").getBytes(StandardCharsets.UTF_8);
        // A throwaway server on a free loopback port answers every request with that shell.
        HttpServer tampered = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tampered.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, shell.length);
            exchange.getResponseBody().write(shell);
            exchange.close();
        });
        tampered.start();
        try {
            // Calls OkReq directly with upload type "5", bypassing the camera step.
            new OkReq(ocr).post("{}", "http://127.0.0.1:" + tampered.getAddress().getPort() + "/attach/upload.do", "5");
            waitFor("the refusal", () -> "请求校验不通过".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            tampered.stop(0);
        }
        // The refused reply must leave the form untouched.
        assertEquals("", text(R.id.person_name));
    }

    @Test
    public void anUnknownSessionIsToldToLogInAgain() throws Exception {
        openOcr(new Answers());
        // Set after login, so the backend does not know this session.
        Constant._skvalue = "expired";
        photo(R.id.img_front, FRONT, "未获取到登录信息，请重新登陆");
        // The refused upload does not count as a front photo.
        assertEquals("请上传身份证正面", next());
    }
}
