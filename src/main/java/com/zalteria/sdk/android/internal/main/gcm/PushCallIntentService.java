/*
 * An IntentService that, for each intent, takes its own 5 s partial wake lock. It then posts a
 * task to the main thread that runs 1 s later. onHandleIntent returns right away, and the posted
 * task completes the wakeful intent through WakefulBroadcastReceiver. Any lock failure is caught,
 * and the completion still gets scheduled.
 */
package com.zalteria.sdk.android.internal.main.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class PushCallIntentService extends IntentService {
    private static final String TAG = "[SDK] -" + PushCallIntentService.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * IntentService uses this name for its worker thread.
     */
    public PushCallIntentService() {
        super("PushCallIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lock");
            wl.setReferenceCounted(false);
            if (!wl.isHeld()) {
                // The 5,000 ms timeout ends the lock even if the posted task never runs.
                wl.acquire(5 * 1000);
            }
        } catch (Exception e) {
        }
        // A final copy so the anonymous Runnable can capture the lock, which may be null if setup
        // failed.
        final PowerManager.WakeLock heldLock = wl;
        // Posted to the main looper, not the worker thread, which the service may stop once
        // onHandleIntent returns.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The wakeful intent is completed 1 s later, and this service's own lock is released
        // with it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
                if (heldLock != null && heldLock.isHeld()) {
                    heldLock.release();
                }
            }
        }, 1 * 1000);

    }
}
