/*
 * On any broadcast it receives, it shuts down the IM service if that service reports itself
 * started, then stops telephony, so both parts of the SDK wind down together.
 */
package com.zalteria.sdk.android.internal.service.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKTelephonyImpl;

public class StopXMPPBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = StopXMPPBroadcastReceiver.class.getSimpleName();

    public StopXMPPBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + ZKIMManagerImpl.getInstance().isServiceStarted());
        // Only the IM stop is guarded by the started check; the telephony stop below runs whatever
        // the IM state is.
        if (ZKIMManagerImpl.getInstance().isServiceStarted()) {
            ZKIMManagerImpl.getInstance().stopIMService();
        }

        ZKTelephonyImpl.getInstance().stop(context);
    }
}
