/*
 * Provides string emptiness checks in two strengths, and each negated form delegates to its base
 * check.
 */
package com.jj.weexhost.tool;

/**
 * @类说明  公共判空工具类
 */
public class UtilPub {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * True for null or a string of only whitespace, so "  " counts as empty here.
     */
    public static boolean isEmptyStr(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotEmptyStr(String str) {
        return !isEmptyStr(str);
    }

    /**
     * 为空时返回默认值
     */
    public static String checkEmpty(String str, String defaultValue) {
        // This uses the strict isEmpty, so a whitespace-only string is returned as is rather than
        // replaced by the default.
        return isEmpty(str) ? defaultValue : str;
    }
}
