/*
 * Thin wrapper over android.util.Log with debug, error, warning, info and verbose methods taking a
 * tag and a message, some also a Throwable. Every method first checks the constant
 * LOGGING_ENABLED, so while it is false no call reaches Log.
 */
package com.zalteria.sdk.android.internal.innerapi;

import android.util.Log;

public class IALog {

    /**
     * Setting this to true routes every method to Log at once; there is no per-level switch.
     */
    private static final boolean LOGGING_ENABLED = false;

    public static void d(String tag, String message) {
        if(LOGGING_ENABLED)
        Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable tr) {
        if(LOGGING_ENABLED)
        Log.d(tag, message, tr);
    }

    public static void e(String tag, String message) {
        if(LOGGING_ENABLED)
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable tr) {
        if(LOGGING_ENABLED)
        Log.e(tag, message, tr);
    }

    public static void w(String tag, String message) {
        if(LOGGING_ENABLED)
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable tr) {
        if(LOGGING_ENABLED)
        Log.w(tag, message, tr);
    }

    public static void i(String tag, String message) {
        if(LOGGING_ENABLED)
        Log.i(tag, message);
    }

    public static void v(String tag, String message) {
        if(LOGGING_ENABLED)
        Log.v(tag, message);
    }

}
