/*
 * Drives a SurfaceView's camera through a two-state machine. The surface callbacks and
 * enableView/disableView set mEnabled and mSurfaceExist while holding mSyncObject, then
 * checkCurrentState moves between STOPPED and STARTED. Entering STARTED calls the subclass's
 * connectCamera with the view size, and leaving it calls disconnectCamera, so subclasses supply
 * only those two hooks. calculateCameraFrameSize is a helper that subclasses use to pick a preview
 * size within the view size and the optional maximum bounds.
 */
package org.zenrorel.livenessdetection.ui;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.zenrorel.livenessdetection.constant.ActionType;

/**
 * 相机视图桥梁：处理相机的初始化、连接、断开和场景调用
 */
public abstract class CameraBridgeView extends SurfaceView implements SurfaceHolder.Callback {
    private static final int STOPPED = 0;
    private static final int STARTED = 1;
    /**
     * Changed only inside checkCurrentState, and every caller of that method holds mSyncObject.
     */
    private int mState = STOPPED;
    private boolean mSurfaceExist;
    private final Object mSyncObject = new Object();
    private SurfaceHolder holder;
    private Timer timer;
    private TimerTask timerTask;
    private static final String TAG = "CameraBridge";
    /**
     * Marks mMaxWidth and mMaxHeight as uncapped, so calculateCameraFrameSize bounds sizes by the
     * surface size alone.
     */
    private static final int MAX_UNSPECIFIED = -1;
    protected int mFrameWidth;
    protected int mFrameHeight;
    protected int mMaxHeight;
    protected int mMaxWidth;
    private static String mVideoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/aa/";//视频路径
    private static final String VIDEO_FULL_NAME = "full.avi";
    private static final String VIDEO_PARTIAL_NAME = "partial.avi";
    private static final String PICTURE_NAME = "face.jpg";
    /**
     * Static, so one listener is shared by every instance; setListener on any view replaces it for
     * all, and the subclass's static handlers read it from here.
     */
    protected static OnDetectListener mListener;
    protected boolean mEnabled;
    private int StrokeWidth = 5;
    private Rect rect = new Rect(0, 0, 0, 0);

    public CameraBridgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        mMaxWidth = MAX_UNSPECIFIED;
        mMaxHeight = MAX_UNSPECIFIED;
    }


    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }

    }

    /**
     * 检测监听：面部活体检测监听
     */
    public interface OnDetectListener {
        void onRecordBegin(ActionType actionType);

        void onRecordEnd(ActionType actionType, String filePath);

        void onDetectBegin(ActionType actionType);

        void onDetectEnd(ActionType actionType, String filePath, String facePicPath, boolean isSuccess);

        void onError(int errorCode);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only records the holder; the camera does not start until surfaceChanged sets
        // mSurfaceExist.
        this.holder = holder;

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (mSyncObject) {
            if (!mSurfaceExist) {
                mSurfaceExist = true;
                checkCurrentState();
            } else {
                /** 通知视图有相机改变*/
                mSurfaceExist = false;

                // When the camera is running, this check disconnects it and the next one
                // reconnects it, so connectCamera sees the new getWidth/getHeight.
                checkCurrentState();
                mSurfaceExist = true;

                checkCurrentState();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (mSyncObject) {
            mSurfaceExist = false;
            checkCurrentState();
        }
    }

    public void setListener(OnDetectListener listener) {
        mListener = listener;
    }

    /**
     * @Description 相机视图桥梁初始化相机视图细节：基于当前状态启用
     */
    public void enableView() {
        synchronized (mSyncObject) {
            mEnabled = true;
            checkCurrentState();
        }
    }


    /**
     * @Description 相机视图桥梁禁用相机视图
     */
    public void disableView() {
        synchronized (mSyncObject) {
            mEnabled = false;
            checkCurrentState();
        }
    }

    /**
     * @Description 相机视图桥梁检查当前状态
     */
    private void checkCurrentState() {
        int targetState;
        // All three conditions are needed to start. Visibility is read only when a check runs, so
        // a visibility change alone has no effect until another callback or enable call.
        if (mEnabled && mSurfaceExist && getVisibility() == VISIBLE) {
            targetState = STARTED;
        } else {
            targetState = STOPPED;
        }
        // A call that lands in the same state does nothing, so repeated enableView calls never
        // reconnect. On a change the old state is exited before the new one is entered, so a
        // disconnect always comes before a reconnect.
        if (targetState != mState) {
            processExitState(mState);
            mState = targetState;
            processEnterState(mState);
        }
    }

    /**
     * @Description 相机视图桥梁处理入口状态
     */
    private void processEnterState(int state) {
        // Only STARTED has entry work; reaching STOPPED is handled entirely by the exit of
        // STARTED.
        switch (state) {
            case STARTED:
                onEnterStartedState();
                break;
        }
    }


    /**
     * @Description 相机视图桥梁处理出口状态：断开相机
     */
    private void processExitState(int state) {
        switch (state) {
            case STARTED:
                onExitStartedState();
                break;
        }
    }

    /**
     * @Description 相机视图桥梁调用入口开始状态：连接相机
     */
    private void onEnterStartedState() {
        // Passes the view's current size, which becomes the bound for choosing a preview size.
        connectCamera(getWidth(), getHeight());
    }

    /**
     * @Description 相机视图桥梁调用出口开始状态：断开相机
     */
    private void onExitStartedState() {
        disconnectCamera();
    }

    /**
     * @Description 相机视图桥梁连接相机：允许视图桥梁使用Camera对象-子类实现
     */
    protected abstract boolean connectCamera(int width, int height);

    /**
     * @Description 相机视图桥梁断开相机：释放Camera对象-子类实现
     */
    protected abstract void disconnectCamera();

    /* Calculates appropriate frame size based on current frame size(根据当前帧尺寸计算适当的帧尺寸) and
    the specified maximums：将用于相机帧的尺寸计算器

     @param supportedSizes调整的候选尺寸
     @param width surface的宽度
     @param height surface的高度
     @return 合适的帧大小
     */
    protected Camera.Size calculateCameraFrameSize(List<Camera.Size> supportedSizes, int width, int height) {
        int calculatedWidth = 0;
        int calculatedHeight = 0;

        // The cap applies only when it is set and smaller than the surface. For example, mMaxWidth
        // 640 with width 1080 gives 640, while MAX_UNSPECIFIED gives 1080.
        int maxAllowedWidth = (mMaxWidth != MAX_UNSPECIFIED && mMaxWidth < width) ? mMaxWidth : width;
        int maxAllowedHeight = (mMaxHeight != MAX_UNSPECIFIED && mMaxHeight < height) ? mMaxHeight : height;
        Camera.Size returnSize = null;
        // The target is view width over height, compared below with each size's height over width.
        double desireRatio = width / (double) height;
        // Take the largest size within the allowed bounds with the smallest ratio difference so far
        double minDiff = Double.MAX_VALUE;
        double ratio;
        for (Camera.Size supportedSize : supportedSizes) {
            int supportedWidth = supportedSize.width;
            int supportedHeight = supportedSize.height;
            // A size's height is checked against the allowed width, and its width against the
            // allowed height. Of the sizes that pass, one replaces the current pick only if it is
            // at least as large in both dimensions and its ratio difference is no worse. Ties go
            // to the later entry, so the result depends on list order. Example: a 720x1280 view
            // gives desireRatio 0.5625, and 1280x720 passes with ratio 0.5625 and a difference of
            // 0.
            if (supportedHeight <= maxAllowedWidth && supportedWidth <= maxAllowedHeight) {
                if (supportedWidth >= calculatedWidth && supportedHeight >= calculatedHeight) {
                    ratio = supportedHeight / (double) supportedWidth;
                    if (Math.abs(ratio - desireRatio) <= minDiff) {
                        returnSize = supportedSize;
                        calculatedWidth = supportedWidth;
                        calculatedHeight = supportedHeight;
                        minDiff = Math.abs(ratio - desireRatio);
                    }
                }
            }
        }
        // Null when the list is empty or no size fits the bounds.
        return returnSize;
    }
}
