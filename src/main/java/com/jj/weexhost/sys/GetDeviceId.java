/*
 * Returns an id for the device. It uses the system ANDROID_ID when one is present. Otherwise it
 * uses a random UUID that is created on first use and kept in the private device_info preferences,
 * so the fallback stays the same across calls and restarts.
 */
package com.jj.weexhost.sys;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 获取设备唯一标识
 */
public class GetDeviceId {

    private static final String SP_NAME = "device_info";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * ANDROID_ID when the system has one. Otherwise a random UUID, made once and kept in
     * SharedPreferences so later calls return the same id.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        id = sp.getString(KEY_DEVICE_ID, null);
        // A new UUID is made only when none is stored. apply() updates the in-memory preferences
        // at once and writes the file in the background.
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
