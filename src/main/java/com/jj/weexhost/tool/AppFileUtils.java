package com.jj.weexhost.tool;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Helper for cache directories and files.
 *
 */
public class AppFileUtils {

  public AppFileUtils() {
  }

  /**
   * An empty or null subDir returns the internal cache dir itself. Otherwise it returns the child
   * dir, or null if that dir can't be made.
   */
  @Nullable
  public static File getCacheDir(Context context, @Nullable String subDir) {
    if (TextUtils.isEmpty(subDir)) {
      return context.getCacheDir();
    } else {//获取指定缓存文件夹
      return subDir(context.getCacheDir(), subDir);
    }
  }

  @Nullable
  public static File getExternalCacheDir(Context context, @Nullable String subDir) {
    if (isExternalStorageEnable()) {
      File rst = context.getExternalCacheDir();
      if (TextUtils.isEmpty(subDir)) {
        return rst;
      } else {
        // When the platform cache dir is null or missing, the path is built by hand under external
        // storage instead.
        if ((rst != null) && rst.exists()) {
          return subDir(rst, subDir);
        } else {//获取sdcard 指定未见夹
          return customizeAppCacheDir(subDir, context);
        }
      }
    } else {
      return null;
    }
  }

  @Nullable
  public static File[] getExternalCacheDirs(Context context) {
    if (isExternalStorageEnable()) {
      return context.getExternalCacheDirs();
    } else {
      return null;
    }
  }

  // returns the child directory, replacing a plain file of the same name; null on failure
  @Nullable
  private static File subDir(File parent, String fileName) {
    File rst = new File(parent, fileName);
    if (rst.exists()) {
      // A plain file in the way is deleted so the directory can take its name.
      if (!rst.isDirectory()) {
        if (!rst.delete()) {
          rst = null;
        } else {
          if (!rst.mkdirs()) {
            rst = null;
          }
        }
      }
    } else {
      if (!rst.mkdirs()) {
        rst = null;
      }
    }
    return rst;
  }

  /**
   * Always returns a new empty file, deleting any existing one first. Returns null if the delete,
   * the create or an IOException fails it.
   */
  public static File createNewFile(File cacheDir, String filename) {
    File rst = new File(cacheDir, filename);
    try {
      if (rst.exists()) {
        if (!rst.delete()) {
          return null;
        }
      }
      return (rst.createNewFile() ? rst : null);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  //判断外部存储是否可用
  public static boolean isExternalStorageEnable() {
    return
            Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    &&
                    Environment.getExternalStorageDirectory() != null;
  }

  //获取自己应用的sdcard指定文件夹
  public static File customizeAppCacheDir(String subDir, Context ctx) {
    // <external storage>/Android/data/<package>/cache/<subDir>
    File rst = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(),
            "Android/data/" + ctx.getPackageName() + File.separator + "cache" + File.separator + subDir);
    // Returns null only when the path is missing and mkdirs fails. If a plain file already sits at
    // the path, it is returned as it is.
    if (!rst.exists()) {
      if (!rst.mkdirs()) {
        rst = null;
      }
    }
    return rst;
  }
}
