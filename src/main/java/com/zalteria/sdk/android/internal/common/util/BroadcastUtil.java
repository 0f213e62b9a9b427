package com.zalteria.sdk.android.internal.common.util;

import android.content.Intent;
import android.os.Parcelable;

import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.InAppBroadcastHelper;

/**
 * Sends SDK broadcasts that carry only a type and one text payload.
 */
public class BroadcastUtil {

    /**
     * Sends ZKBroadcast.ACTION_ZALTERIA_SDK_BROADCAST to the receivers of this application. The
     * type goes under "broadcastType", where ZKBroadcast.getTypeFromBroadcast reads it, and the
     * payload under ZKBroadcast.PARAM_CUSTOM_SYSTEM_MESSAGE (for ContactJoined it is the contact's
     * number).
     */
    public static void sendBroadcast(ZKBroadcast.ZKBroadcastType broadcastType, String payload) {
        Intent intent = new Intent();
        intent.setAction(ZKBroadcast.ACTION_ZALTERIA_SDK_BROADCAST);
        intent.putExtra("broadcastType", (Parcelable) broadcastType);
        intent.putExtra(ZKBroadcast.PARAM_CUSTOM_SYSTEM_MESSAGE, payload);
        InAppBroadcastHelper.sendInAppBroadcast(ZalteriaSDK.getApplicationContext(), intent);
    }
}
