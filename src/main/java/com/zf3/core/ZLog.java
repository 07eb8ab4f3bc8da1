/*
 * Static wrappers that hand each message, under the tag the caller gives, to the matching
 * android.util.Log level. Only logMessage uses the class's own tag.
 */
package com.zf3.core;

import android.util.Log;

/**
 * The framework's logger: every level goes to android.util.Log under the caller's tag.
 */
public class ZLog {
    private static final String TAG = "ZLog";

    public static void debug(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so Log never receives a null
        // message from any of these methods.
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warning(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void warning(String tag, String message, Throwable e) {
        Log.w(tag, String.valueOf(message), e);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void exception(String tag, String message, Throwable e) {
        Log.e(tag, String.valueOf(message), e);
    }

    public static void logMessage(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
