package com.zalteria.sdk.android.internal.common.util;

/**
 * Number base conversion for ids built from numbers.
 */
public class BaseConv {

    /**
     * Writes the value in base 36 with the digits 0-9 and a-z, for example 1295 gives "zz". A
     * negative value keeps its minus sign.
     */
    public static String formatBase36(long value) {
        return Long.toString(value, 36);
    }
}
