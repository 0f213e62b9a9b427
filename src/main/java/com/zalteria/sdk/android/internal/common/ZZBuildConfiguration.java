/*
 * Holds compile-time boolean switches for debug mode, SDK logging, file logging, HTTP content
 * logging and SIP logging, all set to false. ZKLog reads the two SDK logging switches.
 */
package com.zalteria.sdk.android.internal.common;

/**
 * This class maintains public build configuration values
 */
public class ZZBuildConfiguration {

    // GENERAL CONFIGURATIONS

    public static final boolean IS_DEBUG_MODE = false;

    // LOGGING

    public static final boolean ENABLE_SDK_LOGGING = false;

    public static final boolean ENABLE_SDK_LOG_TO_FILE = false;

    public static final boolean ENABLE_HTTP_CONTENT_LOGGING = false;

    public static final boolean ENABLE_SIP_LOGGING = false;

    public static final boolean ENABLE_SIP_LOG_TO_FILE = false;

}
