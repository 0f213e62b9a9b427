package com.belbelio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.ZalteriaNotificationMgr;

/**
 * The Decline button of the incoming-call heads-up notification: declines the ringing call and
 * takes the notification away.
 */
public class CallCallReceiverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ZalteriaCallManager.getInstance().declineCall();
        ZalteriaNotificationMgr.getInstance().cancelCallNotification();
    }
}
