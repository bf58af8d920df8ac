/*
 * Serializable settings passed in the "zxingConfig" intent extra; CaptureActivity reads isPlayBeep
 * to choose the success sound, and both flags default to true.
 */
package com.jj.weexhost.zxing.bean;

import java.io.Serializable;

/**
 * 扫码界面配置，作为 "zxingConfig" extra 传给 CaptureActivity
 */
public class ZxingConfig implements Serializable {

    /**
     * 扫码成功时是否播放提示音
     */
    private boolean isPlayBeep = true;
    /**
     * 是否全屏扫描；否则只解析预览中间的扫描框
     */
    private boolean isFullScreenScan = true;

    public boolean isPlayBeep() {
        return isPlayBeep;
    }

    public void setPlayBeep(boolean playBeep) {
        isPlayBeep = playBeep;
    }

    public void setFullScreenScan(boolean fullScreenScan) {
        isFullScreenScan = fullScreenScan;
    }
}
