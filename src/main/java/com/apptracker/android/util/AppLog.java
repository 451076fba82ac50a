/*
 * Thin layer over android.util.Log: each method passes its tag and message through at the matching
 * level. ue logs at error level with an empty tag, and printStackTrace logs an exception's full
 * stack trace as one error message.
 */
package com.apptracker.android.util;

import android.util.Log;

public class AppLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Logs an error meant for the app's developer
     */
    public static void ue(String message) {
        Log.e("", message);
    }

    public static void printStackTrace(String tag, Exception e) {
        Log.e(tag, Log.getStackTraceString(e));
    }
}
