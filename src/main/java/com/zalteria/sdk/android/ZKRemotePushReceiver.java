package com.zalteria.sdk.android;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zalteria.sdk.android.internal.main.gcm.GCMPushMessageHandler;

/**
 * Lazily created singleton that forwards pushes to GCMPushMessageHandler.
 */
public class ZKRemotePushReceiver {
    private static ZKRemotePushReceiver mInstance = null;

    private ZKRemotePushReceiver() {
    }

    public static ZKRemotePushReceiver getInstance() {
        if (mInstance == null) {
            mInstance = new ZKRemotePushReceiver();
        }
        return mInstance;
    }

    /**
     * @param context The application context
     * @param from    The sender id
     * @param extras  The content of the push notification
     */
    public void onReceive(Context context, String from, Bundle extras) {
        // The handler takes extras before the sender id, the reverse of this method's parameter
        // order.
        GCMPushMessageHandler.getInstance().onReceive(context, extras, from);
    }

    //Firebase push message
    public void onReceive(Context context, RemoteMessage message) {
        GCMPushMessageHandler.getInstance().onReceive(context, message);
    }
}
