/*
 * Holds status codes in int and string form; the 6666 and 6667 fields lack final, so any code can
 * reassign them.
 */
package com.zalteria.sdk.android.internal.common.webapi;

public class FEReturnCode {

    public static final String S0000 = "0000";
    public static final int CODE_0000 = 0;

    public static int HTTP_CONNECTION_ERROR_CODE = 6666;
    public static String S_HTTP_CONNECTION_ERROR_CODE = "6666";

    public static int ANDROID_2_3_3_SSL_EXCEPTION = 6667;
    public static String S_ANDROID_2_3_3_SSL_EXCEPTION = "6667";

}
