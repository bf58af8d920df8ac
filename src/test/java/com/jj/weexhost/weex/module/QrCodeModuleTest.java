package com.jj.weexhost.weex.module;

import static com.jj.weexhost.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jj.weexhost.AppTestSupport.Answers;
import com.jj.weexhost.R;
import com.jj.weexhost.zxing.android.CaptureActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The qrcode module, its scan screen on the camera's preview, and the QR picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeModuleTest {
    @Rule
    public final ModulePage page = new ModulePage();
    private final Answers answers = new Answers();
    private final List<MediaPlayer> beeps = new ArrayList<>();

    /** Opens getQrcode's scan screen; the system creates its preview surface and the camera opens. */
    private CaptureActivity scan(String title, boolean beep) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(player));
        page.call("qrcode", "getQrcode", title, answers, beep);
        CaptureActivity scan = page.startedScreen(CaptureActivity.class);
        SurfaceView preview = scan.findViewById(R.id.capture_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return scan;
    }

    /** Hands the camera's one-shot preview callback an NV21 frame: white, the QR code of text in its middle. */
    private static void preview(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            int left = (size.width - 200) / 2;
            int top = (size.height - 200) / 2;
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 200; x++) {
                    if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        camera.setOneShotPreviewCallback(null);
    }

    private static boolean waitsForAFrame(Camera camera) {
        return ReflectionHelpers.getField(shadowOf(camera), "previewCallback") != null;
    }

    @Test
    public void getQrcodeAnswersTheFirstCodeTheCameraSees() throws Exception {
        CaptureActivity scan = scan("", true);
        assertEquals("扫一扫", ((TextView) scan.findViewById(R.id.capture_title)).getText().toString());
        Camera camera = ReflectionHelpers.getField(scan, "camera");

        preview(camera, null);
        waitFor("the next frame asked for", () -> waitsForAFrame(camera));
        assertFalse(scan.isFinishing());
        preview(camera, "ORDER-20261215-007");
        waitFor("the scan screen to close", scan::isFinishing);

        assertEquals(1, beeps.size());
        assertEquals(R.raw.qr, shadowOf(beeps.get(0)).getSourceResId());
        assertTrue(beeps.get(0).isPlaying());
        Map<String, Object> answer = page.answerFrom(scan, answers);
        assertEquals(true, answer.get("isOk"));
        assertEquals("ORDER-20261215-007", answer.get("data"));
    }

    @Test
    public void scanResultBranches() throws Exception {
        CaptureActivity scan = scan("付款码", false);
        assertEquals("付款码", ((TextView) scan.findViewById(R.id.capture_title)).getText().toString());
        preview(ReflectionHelpers.getField(scan, "camera"), "no beep");
        waitFor("the scan screen to close", scan::isFinishing);
        assertTrue(beeps.isEmpty());
        assertEquals("no beep", page.answerFrom(scan, answers).get("data"));
        answers.got.clear();

        scan = scan("", false);
        scan.onBackPressed();
        assertEquals("取消扫码", page.answerFrom(scan, answers).get("msg"));

        answers.got.clear();
        shadowOf(page.activity).callOnActivityResult(4575, Activity.RESULT_OK, null);
        assertEquals(false, ((Map<?, ?>) answers.await(1)).get("isOk"));
        assertEquals("扫码失败", ((Map<?, ?>) answers.await(1)).get("msg"));
    }

    @Test
    public void buildQrcodeAnswersAPictureThatReadsBackAsTheText() throws Exception {
        page.call("qrcode", "buildQrcode", "https://example.test/订单/42", answers);
        String path = (String) ((Map<?, ?>) answers.await(1)).get("data");
        assertEquals(true, ((Map<?, ?>) answers.await(1)).get("isOk"));
        assertTrue(new File(path).isFile());
        Bitmap picture = ModulePage.picture(path);
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels);
        assertEquals("https://example.test/订单/42",
                new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());

        page.call("qrcode", "buildQrcode", "", answers);
        assertEquals(false, ((Map<?, ?>) answers.await(2)).get("isOk"));
        assertEquals("生成二维码失败", ((Map<?, ?>) answers.await(2)).get("msg"));
    }
}
