package com.belbelio.android.util;

import android.text.TextUtils;

public class StringUtil {
    /**
     * Generate an abbreviation from the first letters of the first and last space-separated words of the given string.
     *
     * @param str input string
     * @return abbreviation of given string
     */
    public static String generateAbbreviation(String str) {
        // "John Ronald Smith" gives "JS" and "ada" gives "A". Null, empty or all-space input gives
        // "?".
        if (TextUtils.isEmpty(str)) {
            return "?";
        }
        String delims = " ";
        String[] displayNames = str.split(delims);
        if (displayNames == null || displayNames.length == 0) {
            return "?";
        }
        String firstName = null;
        String lastName = null;
        for (String name : displayNames) {
            // Splitting on a single space leaves empty tokens wherever spaces repeat. These are
            // skipped.
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            if (firstName == null) {
                firstName = name.substring(0, 1);
            } else {
                // This is overwritten on each later word, so it ends as the initial of the last
                // word.
                lastName = name.substring(0, 1);
            }
        }
        if (firstName == null) {
            return "?";
        }
        if (lastName == null) {
            return firstName.toUpperCase();
        } else {
            return new String(firstName + lastName).toUpperCase();
        }
    }


    /**
     * make first letter capital of given @string
     *
     * @param str
     * @return
     */
    public static String capitalize(final String str) {
        if (str == null || str.length() == 0) {
            return "";
        } else {
            // Only the first char changes. The rest of the string is kept as is.
            final char first = str.charAt(0);
            if (Character.isUpperCase(first)) {
                return str;
            } else {
                return Character.toUpperCase(first) + str.substring(1);
            }
        }
    }

    /**
     * Takes resource int and formats into string using arg
     * @param stringId
     * @param arg
     * @return
     */
    public static String formatInt(int stringId, int arg){
        // String.format uses the default locale, so digits follow the device settings.
        return String.format(Utility.getStringResource(stringId), arg);
    }

    public static String formatString(int stringId, String arg){
        return String.format(Utility.getStringResource(stringId), arg);
    }
}
