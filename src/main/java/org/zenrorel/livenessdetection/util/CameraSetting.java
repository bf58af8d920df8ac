/*
 * Static camera helpers that both locate a camera through findCamera, which scans camera ids in
 * order and returns the first whose facing matches, or -1. getCameraInstance opens that id.
 * setCameraDisplayOrientation combines that camera's sensor orientation with the current display
 * rotation into the preview angle.
 */
package org.zenrorel.livenessdetection.util;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * 相机设置：按朝向打开相机，计算预览的显示方向
 * <p>
 * Both methods take a facing (Camera.CameraInfo.CAMERA_FACING_FRONT or _BACK) and use the first
 * camera with that facing.
 */
public class CameraSetting {

    /**
     * @Description 打开第一个朝向为facing的相机，没有或打开失败时返回null
     */
    public static Camera getCameraInstance(int facing) {
        // -1 means no camera has this facing, so null is returned without opening anything.
        int cameraId = findCamera(facing);
        if (cameraId < 0) {
            return null;
        }
        try {
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            // The camera is in use or not available.
            return null;
        }
    }

    /**
     * @Description 计算相机预览的显示方向（角度），由调用者传给Camera.setDisplayOrientation
     * <p>
     * The front camera's preview is mirrored, so its angle is turned back the other way.
     */
    public static int setCameraDisplayOrientation(Activity activity, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(findCamera(facing), info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front sensor at 270 with display rotation 0 gives 360-270 = 90; at
            // rotation 90 the sum is 360, which becomes 0, and the outer % 360 turns the resulting
            // 360 into 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Example: a back sensor at 90 on an upright display gives 90; adding 360 keeps the result
        // non-negative when degrees exceeds the orientation.
        return (info.orientation - degrees + 360) % 360;
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The same CameraInfo is refilled for each id.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }
}
