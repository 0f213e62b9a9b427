package com.belbelio.android.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.belbelio.android.service.WakeLockIntentService;
import com.belbelio.android.util.ZVLog;

public class WakeLockBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "WakeLockBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        ZVLog.d(TAG, "onReceive");
        ComponentName comp = new ComponentName(context.getPackageName(), WakeLockIntentService.class.getName());
        // Make sure we use an explicitly targeted intent so Android knows which component should receive the intent.
        try {
            // startWakefulService keeps a wake lock until WakeLockIntentService calls
            // completeWakefulIntent. If the service cannot be started, the IllegalStateException
            // is swallowed.
            startWakefulService(context, (intent.setComponent(comp)));
        } catch (IllegalStateException e) {
        }
    }
}
