/*
 * The login code and the check code go through the same private md5 helper, so equal input gives
 * equal output.
 */
package com.jj.weexhost.tool;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @类说明  与服务端约定的编码：encrypt 为 UTF-8 字节的 Base64(NO_WRAP)，getSuperCodeEx 与 getCheckCode 为
 * UTF-8 字节的小写十六进制 MD5
 */
public class UtilEncode {

    public static String encrypt(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * 外部启动时由用户标识生成的登录口令
     */
    public static String getSuperCodeEx(String user) {
        return md5(user);
    }

    /**
     * 参数校验码, null 数据返回 ""
     */
    public static String getCheckCode(String data) {
        // Null returns an empty string before hashing, while an empty string is still hashed
        // normally.
        if (data == null) {
            return "";
        }
        return md5(data);
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255, so each byte prints as two hex
                // digits; for example, -1 becomes ff. The 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on every Java platform, so this unchecked rethrow is not
            // expected to run.
            throw new RuntimeException(e);
        }
    }
}
