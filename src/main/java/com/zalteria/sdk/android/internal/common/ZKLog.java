/*
 * Defines tag prefixes for each log source and a static logging facade with info, debug, warn,
 * error and verbose calls, plus Throwable overloads for debug, error and warn. The build switches
 * are copied from ZZBuildConfiguration once, when the class loads. Every method body shown is
 * empty, so each call returns without producing output.
 */
package com.zalteria.sdk.android.internal.common;

import android.util.Log;

public class ZKLog {

    /**
     * Copied from a compile-time constant, so changing the switch needs a rebuild.
     */
    private static final boolean LOGGING_ENABLED = ZZBuildConfiguration.ENABLE_SDK_LOGGING;

    private static final boolean FILE_LOGGING_ENABLED = ZZBuildConfiguration.ENABLE_SDK_LOG_TO_FILE;

    public static final String LOG_SDK = "[SDK] -";
    public static final String LOG_APP = "[APP] -";
    public static final String LOG_SDK_IM = "[SDK_IM] -";
    public static final String LOG_IMC_IM = "[IMC_IM] -";
    public static final String LOG_IMC = "[IMC] -";
    public static final String LOG_SIP = "[SIP] -";
    public static final String LOG_XMPP = "[XMPP] -";
    public static final String LOG_PROFILE = "[PROFILE] -";
    public static final String LOG_CALL = "[CALL] -";

    private static boolean isFileLogEnable = false;

    /**
     * Starts at Log.ERROR, and setLoggingLevel leaves it unchanged.
     */
    private static int LOGGING_LEVEL = Log.ERROR;

    public static void setLoggingLevel(int level) {
    }

    public static void i(String tag, String msg) {
    }

    public static void d(String tag, String msg) {
    }

    public static void w(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void v(String tag, String msg) {
    }

    public static void d(String tag, String msg, Throwable throwable) {
    }

    public static void e(String tag, String msg, Throwable throwable) {
    }

    public static void w(String tag, String msg, Throwable throwable) {
    }

    /**
     * Nothing here can set the flag to true, so this returns false unless some other code has
     * already set the field to true.
     */
    private static boolean hasFileLoggingEnable() {
        if(!isFileLogEnable){
            isFileLogEnable = false;
        }
        return isFileLogEnable;
    }
}
