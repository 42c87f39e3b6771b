/*
 * Writes info, debug and error logcat lines, using the fixed tag whenever the caller's tag is null
 * or empty.
 */
package com.zenvalix.x318.utils;

import android.util.Log;

/**
 * Logcat output with the app's tag when the caller gives none.
 */
public final class LogUtils {

    private static final String TAG = "x318";

    private LogUtils() {
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        // String.valueOf logs a null message as the text "null" instead of passing null on.
        Log.i(tagOf(tag), String.valueOf(msg));
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tagOf(tag), String.valueOf(msg));
    }

    public static void logError(String tag, Throwable throwable) {
        // A null throwable, or one without a message, logs the text "null"; the stack trace
        // follows when a throwable is given.
        Log.e(tagOf(tag), String.valueOf(throwable == null ? null : throwable.getMessage()), throwable);
    }

    private static String tagOf(String tag) {
        return tag == null || tag.length() == 0 ? TAG : tag;
    }
}
