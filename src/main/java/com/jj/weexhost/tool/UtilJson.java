/*
 * Serializes objects to JSON through one shared, reusable Gson instance.
 */
package com.jj.weexhost.tool;

import com.google.gson.Gson;

/**
 * @类说明  JSON 工具类
 */
public class UtilJson {

    private static final Gson gson = new Gson();

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }
}
