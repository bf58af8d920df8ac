/*
 * Scans codes from the camera preview and returns the first decoded text under the "codedContent"
 * extra. The surface callbacks open and release the camera, and frames are requested one at a time
 * through a one-shot preview callback. onPreviewFrame hands each frame to a background
 * HandlerThread, where decode rotates it, crops the centre square and runs the zxing reader, and
 * the outcome comes back on the UI thread. A failed frame re-arms the callback, so only one frame
 * is in flight at a time; success plays an optional beep and finishes.
 */
package com.jj.weexhost.zxing.android;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.jj.weexhost.R;
import com.jj.weexhost.zxing.bean.ZxingConfig;
import com.jj.weexhost.zxing.decode.DecodeImgCallback;

import java.io.IOException;

/**
 * 扫码界面：相机预览帧在后台线程用zxing解析，
 * 解析成功后以 "codedContent" 返回扫码内容
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback, DecodeImgCallback {

    private ZxingConfig config;
    private Camera camera;
    private Camera.Size previewSize;
    private View frameView;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    /**
     * Used only on the decode thread and reset after every frame.
     */
    private final MultiFormatReader multiFormatReader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // config decides whether success beeps; the title comes from the "title" extra.
        config = (ZxingConfig) getIntent().getSerializableExtra("zxingConfig");
        ((TextView) findViewById(R.id.capture_title)).setText(getIntent().getStringExtra("title"));
        frameView = findViewById(R.id.capture_frame);

        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        // The handler posts onto the decode thread's looper, keeping zxing work off the UI thread.
        decodeHandler = new Handler(decodeThread.getLooper());
        ((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit drops decodes still queued; one already running may still post its outcome to the
        // UI thread.
        decodeThread.quit();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() with no id opens the first back-facing camera; on any failure whatever
            // was opened is released and the screen closes.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            if (camera != null) {
                camera.release();
                camera = null;
            }
            finish();
            return;
        }
        //竖屏显示
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        // Continuous focus is set only where supported; otherwise the default mode stays.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // previewSize tells decode how the raw frame bytes are laid out.
        previewSize = parameters.getPreviewSize();
        camera.startPreview();
        // One-shot: a single frame is delivered, and the next is requested only by
        // onImageDecodeFailed.
        camera.setOneShotPreviewCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        //扫描框：预览中间的正方形，与decode中截取的区域对应
        int side = Math.min(width, height) * 5 / 8;
        ViewGroup.LayoutParams params = frameView.getLayoutParams();
        params.width = side;
        params.height = side;
        frameView.setLayoutParams(params);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The callback is cleared before release so no frame is delivered for a released
            // camera.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The size is read on the UI thread and passed along with the frame, so the decode thread
        // never reads previewSize.
        final int width = previewSize.width;
        final int height = previewSize.height;
        decodeHandler.post(() -> decode(data, width, height));
    }

    /**
     * 后台线程解析一帧预览(NV21)，结果回到主线程
     */
    private void decode(byte[] data, int width, int height) {
        //预览帧是横向的，亮度平面顺时针旋转90度后与屏幕方向一致
        byte[] rotated = new byte[width * height];
        // Only the first width*height bytes of NV21, the luminance plane, are copied; pixel (x, y)
        // moves to row x, column height-1-y. Example with width 4 and height 2: (0,0) goes to
        // index 1 and (3,1) to index 6.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        int w = height;
        int h = width;
        // Same 5/8 square as surfaceChanged, measured on the rotated frame: a 1280x720 preview
        // becomes 720x1280, giving side 450 and a crop starting at (135, 415).
        int side = Math.min(w, h) * 5 / 8;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, w, h, (w - side) / 2, (h - side) / 2, side, side, false);
        Result result = null;
        try {
            result = multiFormatReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            //本帧没有可识别的码
        } finally {
            // reset runs after success and failure alike, so nothing from this frame carries into
            // the next decode.
            multiFormatReader.reset();
        }
        final Result found = result;
        // The outcome is handled on the UI thread, where the camera and the activity result are
        // touched.
        runOnUiThread(() -> {
            if (found != null) {
                onImageDecodeSuccess(found);
            } else {
                onImageDecodeFailed();
            }
        });
    }

    @Override
    public void onImageDecodeSuccess(Result result) {
        if (config.isPlayBeep()) {
            // The player releases itself when the sound completes, so no reference is kept.
            MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.qr);
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
        Intent intent = new Intent();
        intent.putExtra("codedContent", result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onImageDecodeFailed() {
        //继续解析下一帧
        if (camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }
}
