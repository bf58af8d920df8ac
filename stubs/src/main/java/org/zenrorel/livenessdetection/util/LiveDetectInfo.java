// Stand-in for the liveness vendor's LiveDetectInfo: the outcome of LivenessDetector.isDo.
package org.zenrorel.livenessdetection.util;

public class LiveDetectInfo {

    /**
     * Whether the recording shows the motion of a live person.
     */
    public boolean isLive;

    /**
     * Face box and landmarks in the face picture (x, y, height, width, then five points as x, y
     * pairs), or empty when no face was located. This stand-in locates no faces, so it is always
     * empty.
     */
    public int[] sites;

    public LiveDetectInfo(boolean isLive, int[] sites) {
        this.isLive = isLive;
        this.sites = sites;
    }
}
