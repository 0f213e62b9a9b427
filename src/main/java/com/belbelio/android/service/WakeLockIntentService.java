/*
 * For each intent delivered through WakefulBroadcastReceiver, runs on the IntentService worker
 * thread and briefly holds a screen-dim wake lock of its own. It then hands back the receiver's
 * wake lock. The service's lock is taken before the receiver's lock is released, so the device
 * stays awake across the hand-over.
 */
package com.belbelio.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.belbelio.android.util.ZVLog;

public class WakeLockIntentService extends IntentService {

    private static final String TAG = "WakeLockIntentService";

    public WakeLockIntentService() {
        super("WakeLockIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        try {
            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "lock");
            // Not reference counted, so a single release drops the lock however many times it was
            // acquired.
            wakeLock.setReferenceCounted(false);

            if (wakeLock.isHeld()) {
                wakeLock.release();
                ZVLog.i(TAG, "Wake Lock isHeld.");
            }
            if (!wakeLock.isHeld()) {
                // Timed acquire: the system drops the lock by itself after 5000 ms, so no release
                // call is needed.
                wakeLock.acquire(5000);
                ZVLog.i(TAG, "Wake Lock acquired.");
            }
        } catch (Exception e) {
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread about 300 ms later and releases the lock the receiver
                // took in startWakefulService. It is still posted when the block above threw,
                // because that exception is swallowed.
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            }
        }, 300);
    }
}
