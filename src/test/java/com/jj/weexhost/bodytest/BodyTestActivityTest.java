/*
 * Drives the liveness screen end to end under Robolectric. A Weex page calls
 * bodyTest.openBodyTest, and the intent it starts is replayed with a fake front camera. check taps
 * start, waits through the countdown and feeds synthetic NV21 frames. Answers collects what the
 * page callback receives, so the tests compare verifi_status, verifi_type, the video path and the
 * head image with the frames sent. The first test runs a moving check and then a still one; the
 * second opens a screen with no page behind it and checks that its result reaches no callback
 * while the recording still lands in the earlier folder.
 */
package com.jj.weexhost.bodytest;

import static com.jj.weexhost.AppTestSupport.waitFor;
import static com.jj.weexhost.weex.Pages.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jj.weexhost.AppTestSupport.Answers;
import com.jj.weexhost.R;
import com.jj.weexhost.tool.AppFileUtils;
import com.jj.weexhost.weex.WxPageActivity;
import com.jj.weexhost.weex.module.ModulePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.zenrorel.livenessdetection.ui.CameraView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** bodyTest.openBodyTest, the liveness check screen, with frames the test makes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BodyTestActivityTest.PlatformToast.class)
public class BodyTestActivityTest {
    /**
     * Prompts in the order of their verifi_type codes, so a prompt's index plus 1 is the expected
     * type: "请点头" maps to 2.
     */
    private static final List<String> ACTIONS = Arrays.asList("请张嘴", "请点头", "请摇头", "请眨眼");
    private final Answers answers = new Answers();
    private ActivityController<BodyTestActivity> opened;

    /**
     * Answers stores plain Objects; the screen's answers are read back as string maps.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> answer(int index) {
        return (Map<String, String>) answers.got.get(index);
    }

    /** Robolectric's toast has no view and refuses null text; the platform's (target SDK 28) has both. */
    @Implements(Toast.class)
    public static class PlatformToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // The shadow's own makeText gets the text as a string, "null" for null, while the
            // view's TextView keeps the original text.
            Toast toast = ShadowToast.makeText(context, String.valueOf(text), duration);
            LinearLayout layout = new LinearLayout(context);
            TextView message = new TextView(context);
            message.setText(text);
            layout.addView(message);
            toast.setView(layout);
            return toast;
        }
    }

    /** The app as it starts, up to the page container; the page calls bodyTest.openBodyTest. */
    private BodyTestActivity openFromPage() throws Exception {
        WxPageActivity page = ModulePage.open();
        call(page, "bodyTest", "openBodyTest", "U0001", "张三", answers);
        // The page's call starts an activity; its intent must carry the page's uid as person_uid
        // and is reused to build the screen.
        Intent body = shadowOf(page).getNextStartedActivity();
        assertEquals("U0001", body.getStringExtra("person_uid"));
        return withCamera(body);
    }

    /** Opens the screen with a front camera whose surface appears. */
    private BodyTestActivity withCamera(Intent intent) {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // The shadow camera list gets one front camera at id 0 with sensor orientation 270, so a
        // lookup by front facing finds it.
        ShadowCamera.addCameraInfo(0, front);
        // setup runs the activity through create and resume; the surface change is then emitted by
        // hand at the view's size.
        opened = Robolectric.buildActivity(BodyTestActivity.class, intent).setup();
        BodyTestActivity screen = opened.get();
        CameraView view = screen.findViewById(R.id.cameraview);
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        return screen;
    }

    /**
     * Taps start, lets the countdown run and hands the camera's preview callback the code's 60
     * frames: a bright square on grey that moves by 4 pixels a frame, or stands still.
     *
     * @return the action asked for
     */
    private static String check(BodyTestActivity screen, boolean moving) throws Exception {
        screen.findViewById(R.id.btn_startCheck).performClick();
        // The start tap shows the prompt as a toast and disables the button until detection ends.
        String asked = ShadowToast.getTextOfLatestToast();
        assertTrue(asked, ACTIONS.contains(asked));
        assertFalse(screen.findViewById(R.id.btn_startCheck).isEnabled());
        // Virtual time: after 1 s the countdown shows "1", and 1.1 s later recording starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("1", ((TextView) screen.findViewById(R.id.text)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("开始录制", ShadowToast.getTextOfLatestToast());
        // The camera is read from the view's private mCamera field to reach its preview callback.
        Camera camera = ReflectionHelpers.getField(screen.findViewById(R.id.cameraview), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 60; i++) {
            // An NV21 frame holds width*height luminance bytes plus half as many chroma bytes; 128
            // fills it with uniform grey.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, (byte) 128);
            // The square moves 4 pixels per frame and wraps before its 40-pixel width passes the
            // right edge; frame 10 starts at column 40 when the width exceeds 80.
            int left = moving ? i * 4 % (size.width - 40) : 0;
            for (int y = 40; y < 80; y++) {
                // Rows 40 to 79 of the luminance plane get value 230 over 40 columns, a 40x40
                // bright square.
                Arrays.fill(frame, y * size.width + left, y * size.width + left + 40, (byte) 230);
            }
            shadowOf(camera).invokePreviewCallback(frame);
        }
        // The button is enabled again when detection ends; waitFor keeps the main looper running
        // meanwhile.
        waitFor("the end of detection", () -> screen.findViewById(R.id.btn_startCheck).isEnabled());
        return asked;
    }

    @Test
    public void openBodyTestRecordsDetectsAndAnswersThePage() throws Exception {
        BodyTestActivity screen = openFromPage();
        // The help button shows a dialog with the usage text before any check.
        screen.findViewById(R.id.helper).performClick();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals("请点击开始检测按钮，根据提示进行操作", ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        help.dismiss();

        String asked = check(screen, true);
        assertEquals(1, answers.got.size());
        Map<String, String> success = answer(0);
        // Moving frames are expected to pass with status "2"; the still run below expects "1".
        assertEquals("2", success.get("verifi_status"));
        assertEquals(String.valueOf(ACTIONS.indexOf(asked) + 1), success.get("verifi_type"));
        File video = new File(success.get("verifi_video"));
        // the cache folder the screen names is refused, so the recording stays in the default one
        assertEquals("aa", video.getParentFile().getName());
        assertNotEquals(AppFileUtils.getCacheDir(screen, "body_test"), video.getParentFile());
        // The head image is saved as face.jpg beside the video and must not be empty.
        assertEquals(new File(video.getParentFile(), "face.jpg").getPath(), success.get("user_head_url"));
        assertTrue(new File(success.get("user_head_url")).length() > 0);
        assertTrue(screen.isFinishing());
        Camera camera = ReflectionHelpers.getField(screen.findViewById(R.id.cameraview), "mCamera");
        // Taking the lifecycle through to destroy must release the camera the view held.
        opened.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());

        // A second page call opens a fresh screen; Answers keeps the first answer, so the new one
        // is at index 1.
        screen = openFromPage();
        asked = check(screen, false);
        assertEquals(2, answers.got.size());
        assertEquals("1", answer(1).get("verifi_status"));
        assertEquals(String.valueOf(ACTIONS.indexOf(asked) + 1), answer(1).get("verifi_type"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aLaterResultFindsNoCallbackAndARefusedVideoPathKeepsTheFolder() throws Exception {
        check(openFromPage(), true);
        assertEquals(1, answers.got.size());
        File folder = new File(answer(0).get("verifi_video")).getParentFile();

        // Opened with an empty intent, so this screen has no page callback to answer.
        BodyTestActivity again = withCamera(new Intent());
        File refused = new File(folder, "body.test");
        // setVideoPath returns true for the body.test path but creates no file there.
        assertTrue(((CameraView) again.findViewById(R.id.cameraview)).setVideoPath(refused));
        assertFalse(refused.exists());
        File video = new File(folder, "full.avi");
        // full.avi from the first run is deleted, so finding it again with content shows the
        // second recording went to the same folder.
        assertTrue(video.delete());
        check(again, false);
        assertTrue(video.length() > 0);
        // The second result reaches no callback, leaving one answer, and the screen stays open.
        assertEquals(1, answers.got.size());
        assertFalse(again.isFinishing());
    }
}
