package com.zalteria.sdk.android.internal.common.util;

/**
 * String checks that do not need the Android framework.
 */
public class StringUtils {

    /**
     * @return true for null or ""
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
