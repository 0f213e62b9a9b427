package com.belbelio.android.util.cache;

import android.os.Build;

/**
 * Platform version checks for the image cache code and its callers.
 */
public class Utils {

    private Utils() {
    }

    /**
     * True on Android 4.1 (Jelly Bean, API 16) and later.
     */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
