/*
 * Front-camera preview that records a fixed number of frames for a liveness action and then runs
 * detection on them. startDetect arms static flags and a handler on the writefull HandlerThread;
 * onPreviewFrame forwards frames there, and native write1 appends each one to the full video and
 * marks some for the partial video. After fp frames, RecordHandler reports onRecordEnd and tells
 * DetectHandler to run LivenessDetector on a worker thread. DetectHandler then reports the result
 * and draws it onto the face picture. The static flags gate every step and are cleared by
 * releaseCamera or at the end of detection.
 */
package org.zenrorel.livenessdetection.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.zenrorel.livenessdetection.constant.ActionType;
import org.zenrorel.livenessdetection.util.CameraSetting;
import org.zenrorel.livenessdetection.util.LiveDetectInfo;
import org.zenrorel.livenessdetection.util.LivenessDetector;

/**
 * 相机视图
 */
public class CameraView extends CameraBridgeView implements Camera.PreviewCallback {


    protected Camera mCamera;
    private static final String TAG = "MyCameraView";
    private int fp = 60;
    private ArrayList<Integer> arrayList = new ArrayList<Integer>();
    private static final String VIDEO_FULL_NAME = "full.avi";
    private static final String VIDEO_PARTIAL_NAME = "partial.avi";
    private static final String PICTURE_NAME = "face.jpg";
    /**
     * Static, like the other session fields, so all instances share one recording session; true
     * only while frames are being written.
     */
    private static volatile boolean mStateRecord = false;//录制状态
    /**
     * Stays true from startDetect until detection finishes, which blocks a second startDetect
     * during the detection phase.
     */
    private static volatile boolean mStateRecordOrDetection = false;//录制或检测状态
    /**
     * Counts the frames written in the current recording; read and updated on the writefull
     * thread.
     */
    private static volatile int frameIndex;//视频帧编号
    private static int orientation;
    private static final int MSG_WHAT_STARTRECORD = 0;
    private static final int MSG_WHAT_ENDRECORD = 1;
    private static final int MSG_WHAT_STARTDETECT = 2;
    private static final int MSG_WHAT_ENDDETECT = 3;
    private static Context mContexts;
    private static ActionType actionType;
    private static String mVideoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/aa/";//视频路径
    private static Handler handlerRecord, handlerDetect;
    private static int[] sites;
    private static Timer timer;
    private static TimerTask timerTask;
    private static String pathFull;//为录制的视频路径
    private static ImageView imageView;
    private boolean flag;
    private Handler handlerFull;
    private HandlerThread threadWriteFull;
    private HandlerThread threadWritePartial;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @Description 相机视图初始化相机
     */
    private boolean initializeCamera(int width, int height) {
        // Returns false and calls mListener.onError with 0 when no camera instance is returned,
        // with 2 when the camera lists no preview sizes, and with 1 when any step throws.
        boolean isSuccess = true;
        synchronized (this) {
            int mCameraID = Camera.CameraInfo.CAMERA_FACING_FRONT;
            mCamera = CameraSetting.getCameraInstance(mCameraID);
            if (mCamera != null) {
                try {
                    Camera.Parameters params = mCamera.getParameters();
                    List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();//相机
                    if (supportedSizes != null) {
                        // If no size fits, frameSize is null and reading its width throws, which
                        // the catch reports as error 1.
                        Camera.Size frameSize = calculateCameraFrameSize(supportedSizes, width, height);
                        params.setPreviewFormat(ImageFormat.NV21);
                        params.setPreviewSize(frameSize.width, frameSize.height);
                        // Kept in fields because write1 receives them with every frame.
                        mFrameWidth = frameSize.width;
                        mFrameHeight = frameSize.height;
                        // The recording hint is set from API 14 on, except when Build.MODEL equals
                        // the one excluded model string.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                            if (!Build.MODEL.equals("GT-I9100"))
                                params.setRecordingHint(true);
                        // Prefers continuous-video focus, falls back to auto focus, and otherwise
                        // keeps the camera's default mode.
                        List<String> FocusModes = params.getSupportedFocusModes();
                        if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        } else if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        }
                        // The range is in thousandths of a frame per second, so both bounds at
                        // 30000 fix the preview at 30 fps. At that rate the default fp of 60
                        // frames takes about two seconds.
                        params.setPreviewFpsRange(30 * 1000, 30 * 1000);
                        mCamera.setParameters(params);

                        // Requires the view's context to be an Activity; otherwise the cast throws
                        // and error 1 is reported. The angle is kept in the static orientation
                        // field for write1.
                        orientation = CameraSetting.setCameraDisplayOrientation((Activity) getContext(), mCameraID);
                        mCamera.setDisplayOrientation(orientation);
                        mCamera.setPreviewCallback(this);
                        mCamera.setPreviewDisplay(getHolder());
                        mCamera.startPreview();
                    } else {
                        isSuccess = false;
                        mListener.onError(2);
                    }
                } catch (Exception e) {
                    isSuccess = false;
                    mListener.onError(1);
                }
            } else {
                isSuccess = false;
                mListener.onError(0);
            }
            return isSuccess;
        }
    }

    public void setImg(ImageView imageView) {
        CameraView.imageView = imageView;
    }

    protected void releaseCamera() {
        if (mCamera != null) {
            // The preview is stopped and the callback cleared before release, so onPreviewFrame
            // stops receiving frames.
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
        }//释放相机

        mCamera = null;//相机置为空

        // Clearing both flags turns any queued frame message into a no-op and lets startDetect run
        // again after a reconnect.
        mStateRecord = false;//录制状态
        mStateRecordOrDetection = false;//录制或检测状态

        // quit discards the looper's pending messages, so frames not yet written are dropped.
        if (threadWriteFull.isAlive())
            threadWriteFull.quit();
        if (threadWritePartial.isAlive())
            threadWritePartial.quit();
        threadWriteFull = null;
        threadWritePartial = null;
    }//释放相机


    @Override
    protected boolean connectCamera(int width, int height) {
        // Re-applies the current static path so that its directory is created; the result is
        // ignored.
        setVideoPath(mVideoPath);

        // The writer threads start before the camera opens because startDetect builds handlerFull
        // on threadWriteFull's looper. They start even if initializeCamera then fails.
        threadWriteFull = new HandlerThread("writefull");
        threadWriteFull.start();
        threadWritePartial = new HandlerThread("writepartial");
        threadWritePartial.start();

        return initializeCamera(width, height);
    }

    @Override
    protected void disconnectCamera() {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] frame, Camera camera) {
        // Frames are queued only while recording, and the buffer is passed as the message object;
        // handlerFull does not check the message code.
        if (mStateRecord) {
            handlerFull.obtainMessage(MSG_WHAT_ENDRECORD, frame).sendToTarget();
        }
    }

    public native void write1(byte[] frame,
                              String fullPath,
                              String partialPath,
                              int width,
                              int height,
                              int fp,
                              boolean ifPartial,
                              int orientation);

    //开始检测
    public synchronized boolean startDetect(final ActionType actionType) {
        // Returns false while a recording or detection is in progress or while no listener is set,
        // so the shared static state is set up once per session.
        if (!mStateRecord && !mStateRecordOrDetection && mListener != null) {
            pathFull = mVideoPath + VIDEO_FULL_NAME;
            CameraView.actionType = actionType;
            frameIndex = 0;
            mStateRecord = true;
            mStateRecordOrDetection = true;
            mContexts = getContext();

            mListener.onRecordBegin(actionType);

            // Built on the writefull looper, so frame writes and frameIndex updates run on that
            // thread in arrival order.
            handlerFull = new Handler(threadWriteFull.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Checked again here because releaseCamera may clear the flag while frames are
                    // still queued.
                    if (mStateRecord) {
                        final byte[] frame = (byte[]) msg.obj;
                        boolean ifPartial = false;
                        // Only the first 60 frames can be partial. Blink marks every 4th frame (0,
                        // 4, …, 56, giving 15 frames) and other actions mark every 6th (0, 6, …,
                        // 54, giving 10 frames).
                        if (frameIndex < 60) {
                            if (actionType.get() == ActionType.TYPE_BLINK.get()) {
                                if (frameIndex % 4 == 0)
                                    ifPartial = true;
                            } else if (frameIndex % 6 == 0) {
                                ifPartial = true;
                            }
                        }
                        // mFrameHeight goes in write1's width slot and mFrameWidth in its height
                        // slot.
                        write1(frame, pathFull, mVideoPath + VIDEO_PARTIAL_NAME, mFrameHeight, mFrameWidth, fp, ifPartial, orientation);

                        frameIndex++;


                        // With fp 60, the write at frameIndex 59 brings the count to 60 and ends
                        // recording. Clearing mStateRecord first means later frames are ignored
                        // before the record handler reports.
                        if (frameIndex == fp) {
                            mStateRecord = false;
                            frameIndex = 0;

                            handlerRecord.sendEmptyMessage(MSG_WHAT_ENDRECORD);
                        }
                    }
                }
            };


            // Both handlers bind to the looper of the thread that calls startDetect, so
            // onRecordEnd and onDetectEnd run on that thread.
            handlerRecord = new RecordHandler();
            handlerDetect = new DetectHandler(getContext());

            return true;
        }
        return false;
    }


    /**
     * @Description 相机视图设置视频路径
     */
    public boolean setVideoPath(String videoPath) {
        // Accepts only absolute paths made of word-character segments and adds a trailing slash:
        // "/sdcard/aa" becomes "/sdcard/aa/". A path such as "/my-dir" fails the match and leaves
        // the previous path, whose directory is still created.
        if (videoPath.matches("(/\\w+)+/?")) {
            if (videoPath.endsWith("/"))
                mVideoPath = videoPath;
            else
                mVideoPath = videoPath + "/";
        }
        File dir = new File(mVideoPath);
        // True when the directory already exists or mkdirs creates it.
        return dir.exists() || dir.mkdirs();
    }

    /**
     * @Description 相机视图设置视频路径
     */

    public boolean setVideoPath(File videoPath) {
        return setVideoPath(videoPath.getAbsolutePath());
    }

    public void setFp(int fp) {
        // Accepts 61 to 180; anything else, such as 60 or 200, sets 60.
        if (fp > 60 && fp <= 180)
            this.fp = fp;
        else
            this.fp = 60;
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        FileOutputStream fileOutputStream = null;
        try {
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            // PNG ignores the quality value; any failure is only printed.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static class DetectHandler extends Handler {
        /**
         * Held weakly so that a pending message does not keep the context alive.
         */
        private WeakReference<Context> mContext;

        DetectHandler(Context context) {
            this.mContext = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_WHAT_STARTDETECT) {
                // Detection runs on a new thread so that isDo does not block this handler's
                // looper.
                final LivenessDetector livenessDetector = new LivenessDetector(mContext.get());
                mListener.onDetectBegin(actionType);
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        LiveDetectInfo livenessReturn = livenessDetector.isDo(actionType, mVideoPath + VIDEO_PARTIAL_NAME);

                        // 先保存检测结果，再通知主线程
                        sites = livenessReturn.sites;
                        Message resultMsg = handlerDetect.obtainMessage();
                        // arg1 carries the verdict, 1 for live and 0 otherwise, and is read back
                        // as msg.arg1 == 1.
                        resultMsg.arg1 = livenessReturn.isLive ? 1 : 0;
                        resultMsg.what = MSG_WHAT_ENDDETECT;
                        resultMsg.sendToTarget();
                    }
                }).start();
            } else if (msg.what == MSG_WHAT_ENDDETECT) {
                System.out.println("FacePath" + mVideoPath + PICTURE_NAME);
                // The listener is told before the picture is annotated, so at that moment the file
                // still holds the unmarked image.
                mListener.onDetectEnd(actionType, pathFull, mVideoPath + PICTURE_NAME, msg.arg1 == 1);
                File file = new File(mVideoPath + PICTURE_NAME);
                if (file.exists()) {

                    Bitmap bitmap = BitmapFactory.decodeFile(mVideoPath + PICTURE_NAME);
                    // A bitmap from decodeFile is immutable, so the Canvas needs a mutable
                    // ARGB_8888 copy.
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setColor(Color.RED);
                    paint.setStrokeWidth(5);
                    paint.setStyle(Paint.Style.STROKE);
                    //画框

                    if (sites.length != 0) {
                        // The box starts at (sites[0], sites[1]), with sites[3] added to x and
                        // sites[2] added to y.
                        canvas.drawRect(sites[0], sites[1], sites[0] + sites[3], sites[1] + sites[2], paint);


                        //画点
                        paint.setColor(Color.GREEN);
                        // Even indexes 4 to 12 draw five points from sites[4] to sites[13], so sites
                        // needs at least 14 entries.
                        for (int i = 4; i < 13; i++) {
                            if (i % 2 == 0) {
                                canvas.drawPoint(sites[i], sites[i + 1], paint);
                                System.out.println("FacePoint: " + sites[i] + ", " + sites[i + 1]);
                            }
                        }
                    }
                    // The annotated image is shown, and written back over the face picture, only
                    // when an ImageView was set through setImg.
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                        saveBitmap(bitmap, mVideoPath + PICTURE_NAME);

                    }
                }
                // Both flags are cleared whether or not the picture exists, which ends the session
                // so startDetect is accepted again.
                mStateRecord = false;
                mStateRecordOrDetection = false;
            }
        }
    }

    private static class RecordHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_WHAT_ENDRECORD) {
                // Runs after the writer thread has cleared mStateRecord; it reports the full video
                // and then starts detection through handlerDetect.
                mListener.onRecordEnd(actionType, pathFull);
                handlerDetect.sendEmptyMessage(MSG_WHAT_STARTDETECT);
            }
        }
    }
}
