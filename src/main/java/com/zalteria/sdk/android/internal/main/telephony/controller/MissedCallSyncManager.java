package com.zalteria.sdk.android.internal.main.telephony.controller;

import android.content.Intent;
import android.os.Parcelable;

import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZKCallLog;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.InAppBroadcastHelper;

/**
 * Tells the application about missed calls once they are in the call log.
 */
public class MissedCallSyncManager {

    private static volatile MissedCallSyncManager sInstance;

    private MissedCallSyncManager() {
    }

    public static MissedCallSyncManager getInstance() {
        if (sInstance == null) {
            synchronized (MissedCallSyncManager.class) {
                if (sInstance == null) {
                    sInstance = new MissedCallSyncManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Sends the MissedCall SDK broadcast with the caller's number, the call log type, the
     * destination type (its numeric value) and the call log id, which
     * ZKCallHistoryManager.getCallLogByIntent reads back. A callLogId of -1 means no log entry was
     * written.
     */
    public void sendMissedCallBroadcast(String phoneNumber, ZKTelephony.CallDestinationType destinationType,
                                        long callLogId) {
        Intent intent = new Intent();
        intent.setAction(ZKBroadcast.ACTION_ZALTERIA_SDK_BROADCAST);
        intent.putExtra("broadcastType", (Parcelable) ZKBroadcast.ZKBroadcastType.MissedCall);
        intent.putExtra(ZKBroadcast.PARAM_PHONE_NUMBER, phoneNumber);
        intent.putExtra(ZKBroadcast.PARAM_CALL_LOG_TYPE, ZKCallLog.CallLogType.MISSED.getValue());
        if (destinationType != null) {
            intent.putExtra(ZKBroadcast.PARAM_CALL_DESTINATION_TYPE, destinationType.getValue());
        }
        intent.putExtra(ZKBroadcast.PARAM_CALL_LOG_INDEX, callLogId);
        InAppBroadcastHelper.sendInAppBroadcast(ZalteriaSDK.getApplicationContext(), intent);
    }
}
