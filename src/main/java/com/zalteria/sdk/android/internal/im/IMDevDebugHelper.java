package com.zalteria.sdk.android.internal.im;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZKMessage;

public class IMDevDebugHelper {
    private static final String TAG = "IMDevDebugHelper";

    private static final boolean DBG = false;

    private static final String DIVIDER = ",,";


    /**
     *   If include dev debugging control symbol.
     */
    public static boolean isContainDevSymbol(String data){
        // Null or empty data never carries the symbol.
        if(TextUtils.isEmpty(data)){
            return false;
        }
        // True when the two-comma divider appears anywhere in the data.
        int index = data.indexOf(DIVIDER);
        return index != -1;
    }

    /**
     * Should perform data and others dev control stuff here.
     * @return boolean need abort message sending operation.
     */
    public static boolean performDevControllingToMessage(ZKMessage.ZKMessageBuilder builder){
        // Always false, so no message sending is aborted here.
        return false;
    }
}
