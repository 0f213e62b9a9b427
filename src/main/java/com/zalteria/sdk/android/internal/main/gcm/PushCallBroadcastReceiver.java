package com.zalteria.sdk.android.internal.main.gcm;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Woken by the alarm GCMPushMessageHandler sets when a call push arrives while the device dozes.
 * It starts PushCallIntentService under a wake lock; the service completes the wakeful intent,
 * which releases that lock.
 */
public class PushCallBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, PushCallIntentService.class);
        startWakefulService(context, serviceIntent);
    }
}
