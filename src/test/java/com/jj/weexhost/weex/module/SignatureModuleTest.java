package com.jj.weexhost.weex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jj.weexhost.AppTestSupport.Answers;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.jj.weexhost.R;
import com.jj.weexhost.weex.module.sinature.SignatureActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Map;

/** The signature module and its pad screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SignatureModuleTest {
    @Rule
    public final ModulePage page = new ModulePage();
    private final Answers answers = new Answers();

    /** A finger down at the first point, moving through the others, up at the last; 20 ms a point. */
    private static void stroke(View pad, float... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, xy[i], xy[i + 1], 0);
            pad.dispatchTouchEvent(event);
            event.recycle();
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        }
    }

    /** Whether a stroke passes within 2 pixels of (x, y). */
    private static boolean dark(Bitmap picture, int x, int y) {
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                if (Color.red(picture.getPixel(x + dx, y + dy)) < 128) return true;
            }
        }
        return false;
    }

    @Test
    public void signatureAnswersThePathOfTheSavedStrokes() throws Exception {
        page.call("signature", "signature", answers);
        SignatureActivity screen = page.startedScreen(SignatureActivity.class);
        View pad = ((FrameLayout) screen.findViewById(R.id.signature_pad)).getChildAt(0);

        stroke(pad, 100, 300, 200, 300, 300, 300, 400, 300);
        screen.findViewById(R.id.signature_clear).performClick();
        stroke(pad, 100, 100, 200, 140, 300, 100, 400, 60, 500, 100);
        screen.findViewById(R.id.signature_save).performClick();
        assertTrue(screen.isFinishing());

        Map<String, Object> answer = page.answerFrom(screen, answers);
        assertEquals("签名成功", answer.get("msg"));
        Bitmap picture = ModulePage.picture((String) answer.get("data"));
        assertEquals(pad.getWidth(), picture.getWidth());
        assertTrue(dark(picture, 100, 100));
        assertTrue(dark(picture, 300, 100));
        assertTrue(dark(picture, 500, 100));
        assertTrue(!dark(picture, 250, 300) && !dark(picture, 300, 160));
    }

    @Test
    public void backAnswersCancelled() throws Exception {
        page.call("signature", "signature", answers);
        SignatureActivity screen = page.startedScreen(SignatureActivity.class);
        screen.onBackPressed();
        assertEquals(false, page.answerFrom(screen, answers).get("isOk"));
        assertEquals("取消签名", ((Map<?, ?>) answers.await(1)).get("msg"));
    }
}
