// Stand-in for the liveness vendor's LivenessDetectionHelper: init() loads the native library
// "livenessdetection" (stubs/native/livenessdetection.c), which holds CameraView.write1.
package org.zenrorel.livenessdetection.util;

public class LivenessDetectionHelper {

    public static void init() {
        System.loadLibrary("livenessdetection");
    }
}
