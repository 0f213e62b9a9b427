/*
 * Prefixes a plus to all-digit numbers longer than five characters: "123456" becomes "+123456",
 * while "12345" is returned as is. Numbers already starting with + or holding non-digits come back
 * unchanged, and null or empty input gives "".
 */
package com.zalteria.sdk.android.internal.common.util;

import android.text.TextUtils;

public class TelephonyUtil {
    public static String convertToLeadingPlusNumber(String number) {
        if (number == null || number.length() == 0){
            return "";
        }
        if (number.startsWith("+")) {
            return number;
        } else if (!TextUtils.isDigitsOnly(number)) {
            return number;
        } else {
            if (number.length() <= 5) {
                return number;
            }
            return "+" + number;
        }
    }
}
