/*
 * A thin static logging facade: every method forwards its tag, message and optional Throwable
 * unchanged to the matching IALog method of the SDK, with no filtering of its own.
 */
package com.belbelio.android.util;

import android.util.Log;

import com.zalteria.sdk.android.internal.innerapi.IALog;

public class ZVLog {
    public static final boolean LOG = true;
    private static final String TAG = ZVLog.class.getSimpleName();
    private static final boolean LOGGING_ENABLED = true;
    private static final boolean PUBLIC_RELEASE_MODE = ZVBuildConfiguration.PUBLIC_RELEASE_MODE;

    static {
        // Runs once, when the class is first initialized, and writes straight to android.util.Log
        // instead of going through IALog.
        Log.i(TAG, "Initializing local Log wrapper.");
    }

    public static void d(String tag, String string) {
        IALog.d(tag, string);
    }

    public static void e(String tag, String string) {
        IALog.e(tag, string);
    }

    public static void i(String tag, String string) {
        IALog.i(tag, string);
    }

    public static void v(String tag, String string) {
        IALog.v(tag, string);
    }

    public static void w(String tag, String string) {
        IALog.w(tag, string);
    }

    /**
     * These overloads pass the Throwable through to the IALog overload of the same level.
     */
    public static void d(String tag, String message, Throwable cause) {
        IALog.d(tag, message, cause);
    }

    public static void e(String tag, String message, Throwable cause) {
        IALog.e(tag, message, cause);
    }

    public static void w(String tag, String message, Throwable cause) {
        IALog.w(tag, message, cause);
    }
}
