/*
 * Broadcast receiver that logs every intent it gets and, for media-button broadcasts, also logs
 * the key code and key action of the attached key event; it takes no other action. A media-button
 * intent without a key event stops after one extra log line.
 */
package com.belbelio.android.ui.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.zalteria.sdk.android.internal.common.ZKLog;

public class ZKMediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ZKLog.d("MMMM", "ZKMediaButtonReceiver action "+ intent.getAction());
        ZKLog.d("MMMM", "ZKMediaButtonReceiver intent "+ intent);
        if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent ev = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(ev == null) {
                ZKLog.d("MMMM", "ZKMediaButtonReceiver ev is null");
                return;
            }
            ZKLog.d("MMMM", "ZKMediaButtonReceiver ev.getKeyCode() : "+ev.getKeyCode());
            ZKLog.d("MMMM", "ZKMediaButtonReceiver ev.getKeyCode() : "+ev.getAction());
        }
    }
}
