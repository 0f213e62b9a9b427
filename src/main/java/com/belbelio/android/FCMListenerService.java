/*
 * Receives Firebase Cloud Messaging callbacks: each incoming push message is handed straight to
 * the SDK's push receiver singleton, and each new registration token is logged and stored in
 * preferences under the "fcm_token" key.
 */
package com.belbelio.android;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.zalteria.sdk.android.ZKRemotePushReceiver;

public class FCMListenerService extends FirebaseMessagingService {
    private static final String TAG = "FCMListenerService";
    @Override
    public void onMessageReceived(RemoteMessage message) {
        ZVLog.d(TAG, "onMessageReceived");
        ZKRemotePushReceiver.getInstance().onReceive(this, message);
    }

    @Override
    public void onNewToken(String token) {
        ZVLog.d(TAG, "New FCM Token : " + token);
        ZalteriaPreferenceUtil.getInstance().setStringValue("fcm_token", token);
    }
}
