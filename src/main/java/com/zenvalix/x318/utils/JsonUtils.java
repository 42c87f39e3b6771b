package com.zenvalix.x318.utils;

import com.google.gson.Gson;

/**
 * JSON via Gson. Parsing is lenient (as Gson's fromJson(String) is by default), so text such as a
 * map's toString() ("{type=1, data=x}") is read too.
 */
public final class JsonUtils {

    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Returns null for null, empty or unreadable input.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            LogUtils.logError("JsonUtils", e);
            return null;
        }
    }
}
