/*
 * Reads the display's pixel width and height from the app resources and returns them in a new map.
 */
package com.jj.weexhost.tool;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * @类说明  设备信息工具类
 */
public class DeviceUtils {

    /**
     * 屏幕宽高(像素), key 为 "width" 和 "height"
     */
    public static Map<String, Integer> getScreenWH(Context context) {
        // Both values are in pixels for the current orientation, not in dp.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("width", dm.widthPixels);
        map.put("height", dm.heightPixels);
        return map;
    }
}
