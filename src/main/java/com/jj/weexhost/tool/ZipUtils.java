/*
 * Makes sure a file exists on disk by creating any missing parent folders and then an empty file.
 */
package com.jj.weexhost.tool;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * @类说明  文件工具类
 */
public class ZipUtils {

    /**
     * Makes the parent folders and an empty file if it is not there yet. A failure is only logged,
     * so callers check file.exists() afterwards.
     */
    public static void createFile(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // An existing file is left untouched, so its contents are kept.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e("ZipUtils", "创建文件失败：" + file.getPath(), e);
            }
        }
    }
}
