package com.jj.weexhost.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.jj.weexhost.application.MyApplication;

/**
 * @类说明  获取sp实例
 */
public class SPUtils {

    public static SharedPreferences getSharedPreferences(String spFileName) {
        return MyApplication.application.getSharedPreferences(spFileName, Context.MODE_PRIVATE);
    }

    /**
     * Stores the value by its runtime type. Any other type is saved as toString(), so it reads
     * back only with a String default. A null value throws NullPointerException.
     */
    public static void put(String spFileName, String key, Object value) {
        SharedPreferences sp = getSharedPreferences(spFileName);
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value.toString());
        }

        // apply() writes in the background and reports no failure.
        editor.apply();
    }

    public static void remove(String spFileName, String key) {
        SharedPreferences sp = getSharedPreferences(spFileName);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key).apply();
    }

    /**
     * 得到保存数据的方法，我们根据默认值得到保存的数据的具体类型，然后调用相对于的方法获取值
     */
    public static <T> T get(String spFileName, String key, T defaultValue) {
        SharedPreferences sp = getSharedPreferences(spFileName);

        if (defaultValue instanceof String) {
            return (T) sp.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(sp.getInt(key, (Integer) defaultValue));
        } else if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(sp.getBoolean(key, (Boolean) defaultValue));
        } else if (defaultValue instanceof Float) {
            return (T) Float.valueOf(sp.getFloat(key, (Float) defaultValue));
        } else if (defaultValue instanceof Long) {
            return (T) Long.valueOf(sp.getLong(key, (Long) defaultValue));
        }

        return defaultValue;
    }

    public static void putString(String spFileName, String key, String value) {
        SharedPreferences sp = getSharedPreferences(spFileName);
        sp.edit().putString(key, value).apply();
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getString(String spFileName, String key) {
        SharedPreferences sp = getSharedPreferences(spFileName);
        return sp.getString(key, null);
    }
}
