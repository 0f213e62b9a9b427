/*
 * Logs every intent it receives, both its action and the whole intent. For media-button intents it
 * pulls out the key event, stops early if there is none, and otherwise logs its key code and key
 * action; it takes no other action.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.zalteria.sdk.android.internal.common.ZKLog;

public class VoIPMediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ZKLog.d("MMMM", "VoIPMediaButtonReceiver action L " + intent.getAction());
        ZKLog.d("MMMM", "VoIPMediaButtonReceiver action L " + intent);

        // Any other action gets only the two log lines above.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent ev = intent.getParcelableExtra(
                    Intent.EXTRA_KEY_EVENT);
            if (ev == null) {
                ZKLog.d("MMMM", "VoIPMediaButtonReceiver ev is null");
                return;
            }
            ZKLog.d("MMMM", "VoIPMediaButtonReceiver ev.getKeyCode() : " + ev.getKeyCode());
            ZKLog.d("MMMM", "VoIPMediaButtonReceiver ev.getKeyCode() : " + ev.getAction());
        }

    }
}
