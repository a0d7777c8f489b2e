/*
 * Wraps one shared Gson instance to convert between objects and JSON text. Parse failures are
 * logged and turned into null for single objects or an empty list for lists, so callers check the
 * result instead of catching exceptions.
 */
package com.core.util;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON工具（Gson），解析失败时返回null或空列表
 */
public class CoreJsonUtil {
    private static final Gson gson = new Gson();

    public static String toString(Object object) {
        return gson.toJson(object);
    }

    public static <T> T toObject(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            LogUtils.e(e);
            return null;
        }
    }

    /**
     * 返回可修改的列表，json为空或解析失败时为空列表
     */
    public static <T> List<T> toList(String json, Class<T> clazz) {
        List<T> list = null;
        if (json != null && !json.isEmpty()) {
            try {
                // TypeToken builds the ArrayList-of-clazz type at runtime because T is erased, so
                // the elements are built as clazz.
                list = gson.fromJson(json, TypeToken.getParameterized(ArrayList.class, clazz).getType());
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }
        // Gson also returns null for input that is just the JSON literal null, and that case is
        // mapped to an empty list too.
        return list == null ? new ArrayList<>() : list;
    }

    public static JsonObject toJson(String json) {
        return toObject(json, JsonObject.class);
    }
}
