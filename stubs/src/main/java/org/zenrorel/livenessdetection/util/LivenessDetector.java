// Stand-in for the liveness vendor's LivenessDetector (its face-detection engine, not rebuilt):
// isDo reads the partial video that CameraView.write1 recorded (the AVI layout
// stubs/native/livenessdetection.c writes) and decides from plain motion, not from a face model:
// - the first frame is saved as face.jpg next to the video (an old face.jpg is removed first);
// - the recording is live when it has at least two frames and some later frame differs from the
//   first one in at least 0.5% of its pixels, a pixel counting when its brightness changed by
//   more than 32 of 255. A still scene or a missing or unreadable video is not live.
// No face is located, so sites is always empty.
package org.zenrorel.livenessdetection.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.zenrorel.livenessdetection.constant.ActionType;

public class LivenessDetector {

    private static final String PICTURE_NAME = "face.jpg";
    // Offsets in the video file (see livenessdetection.c).
    private static final int FRAME_COUNT = 48;
    private static final int WIDTH = 64;
    private static final int HEIGHT = 68;
    private static final int FIRST_FRAME = 224 + 8;
    private static final int PIXEL_CHANGE = 32;
    private static final double CHANGED_SHARE = 0.005;

    /**
     * The context is not needed by this stand-in.
     */
    public LivenessDetector(Context context) {
    }

    /**
     * The action is not told apart: every action is a motion of the face.
     */
    public LiveDetectInfo isDo(ActionType actionType, String videoPath) {
        File picture = new File(new File(videoPath).getParentFile(), PICTURE_NAME);
        picture.delete();
        boolean live = false;
        try (RandomAccessFile video = new RandomAccessFile(videoPath, "r")) {
            int count = readInt(video, FRAME_COUNT);
            int width = readInt(video, WIDTH);
            int height = readInt(video, HEIGHT);
            int pixels = width * height;
            int frameSize = pixels * 3 / 2;
            if (count > 0) {
                byte[] first = readFrame(video, 0, frameSize);
                savePicture(first, width, height, picture);
                for (int i = 1; i < count && !live; i++) {
                    byte[] frame = readFrame(video, i, frameSize);
                    int changed = 0;
                    for (int p = 0; p < pixels; p++) {
                        if (Math.abs((first[p] & 0xFF) - (frame[p] & 0xFF)) > PIXEL_CHANGE) {
                            changed++;
                        }
                    }
                    live = changed >= pixels * CHANGED_SHARE;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new LiveDetectInfo(live, new int[0]);
    }

    private static int readInt(RandomAccessFile file, long offset) throws IOException {
        file.seek(offset);
        return Integer.reverseBytes(file.readInt());
    }

    private static byte[] readFrame(RandomAccessFile file, int index, int frameSize) throws IOException {
        byte[] frame = new byte[frameSize];
        file.seek(FIRST_FRAME + (long) index * (8 + frameSize));
        file.readFully(frame);
        return frame;
    }

    /**
     * Writes an I420 frame (Y, U and V planes) as a JPEG picture.
     */
    private static void savePicture(byte[] frame, int width, int height, File file) throws IOException {
        int pixels = width * height;
        int[] colors = new int[pixels];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (y / 2) * (width / 2) + x / 2;
                int lum = frame[y * width + x] & 0xFF;
                int u = (frame[pixels + c] & 0xFF) - 128;
                int v = (frame[pixels + pixels / 4 + c] & 0xFF) - 128;
                int r = clamp(lum + 1.402 * v);
                int g = clamp(lum - 0.344 * u - 0.714 * v);
                int b = clamp(lum + 1.772 * u);
                colors[y * width + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        bitmap.recycle();
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
