/*
 * Shares one Gson instance for turning objects into JSON and JSON into an object or a typed list;
 * parse errors are logged through SobLog and returned as null.
 */
package com.pellanex.sdk.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson helpers. Text that does not parse gives null.
 */
public final class JsonUtils {

    /**
     * Gson is thread-safe, so this single instance serves every caller.
     */
    private static final Gson GSON = new Gson();

    public static String objectToString(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T stringToObject(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            SobLog.e("JsonUtils", "stringToObject error: " + e.getMessage());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> stringToList(String json, Class<T> clazz) {
        try {
            // getParameterized builds List<clazz> at runtime so Gson creates clazz elements rather
            // than maps; the cast is unchecked because a Type carries no compile-time generics.
            return (List<T>) GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
        } catch (JsonParseException e) {
            SobLog.e("JsonUtils", "stringToList error: " + e.getMessage());
            return null;
        }
    }
}
