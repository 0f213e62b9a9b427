/*
 * Handles a broadcast tied to a timer registered for this class. Each delivery stops that timer,
 * then starts the background purchase verification, which returns at once and does its work on its
 * own thread.
 */
package com.belbelio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belbelio.android.util.TimerUtil;

public class InAppBillingSync extends BroadcastReceiver {

    private void stopTimer(Context context) {
        TimerUtil.stopTimer(context, InAppBillingSync.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        stopTimer(context);
        VocaPurchaseHelper.fireVerifyingConsumedProducts();
    }
}
