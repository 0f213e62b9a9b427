/*
 * Turns incoming push payloads, either an extras Bundle or an FCM data map, into a
 * GcmPushEventModel and dispatches them by push type once a user is logged in. Call and IM pushes
 * take a wake lock, force a login, and schedule a disconnect when the app is in the background.
 * Customized messages are dropped when the same text arrives again within 20 s. The rest are
 * queued and merged: each arrival restarts a 2 s timer, and when it fires, everything queued goes
 * out as one in-app broadcast. The duplicate check keeps static fields, while the queue and timer
 * belong to the lazily created singleton.
 */
package com.zalteria.sdk.android.internal.main.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.InAppBroadcastHelper;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.WatchDogUtility;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.c2dm.GcmPushEventModel;
import com.zalteria.sdk.android.internal.main.contacts.ContactsSyncManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GCMPushMessageHandler {
    private static final String TAG = "[SDK] -" + GCMPushMessageHandler.class.getSimpleName();
    private static final boolean DBG = false;
    /**
     * Time and text of the last customized message that got through. They are static and volatile
     * so every thread sees the latest pair.
     */
    private static volatile long mTsOfLastCustomizedMessage = 0;
    private static volatile String mLastCustomizedMessage = "";
    /**
     * 20 * 1000 = 20,000 ms duplicate window.
     */
    private static final long SUPPRESSION_PERIOD_OF_CUSTOMIZED_MSG_MILLSEC = 20 * 1000;
    /**
     * The pending debounce timer; it is replaced each time a customized message is queued.
     */
    private Timer typingTimer;
    /**
     * Customized messages waiting for the timer. Every read and write locks on this list.
     */
    private ArrayList<TempStorage> storages = new ArrayList<>();

    private static GCMPushMessageHandler mInstance = null;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static GCMPushMessageHandler getInstance() {
        if (mInstance == null) {
            mInstance = new GCMPushMessageHandler();
        }
        return mInstance;
    }

    /**
     * Returns null for null extras. Otherwise it returns a new model with only the keys that are
     * present copied in.
     */
    public static GcmPushEventModel getPushModelFromIntent(Bundle extras) {
        GcmPushEventModel pushModel = null;
        String originatingNumber = null;
        String terminatingNumber = null;
        String pushType = null;
        String messageType = null;
        String callerName = null;
        String networkCode = null;
        String networkId = null;

        if (extras != null) {
            pushModel = new GcmPushEventModel();
            originatingNumber = extras.getString("originatingNumber");
            terminatingNumber = extras.getString("terminatingNumber");
            pushType = extras.getString("pushType");
            messageType = extras.getString("messageType");
            callerName = extras.getString("callerName");
            networkCode = extras.getString("networkCode");
            networkId = extras.getString("networkId");
        }
        // When extras is null every string is still null, so none of these branches touch the null
        // model.
        if (pushType != null) {
            pushModel.setPushType(pushType);
        }
        if (originatingNumber != null) {
            pushModel.setOriginatingNumber(originatingNumber);
        }
        if (terminatingNumber != null) {
            pushModel.setTerminatingNumber(terminatingNumber);
        }
        if (messageType != null) {
            pushModel.setMessageType(messageType);
        }
        if (callerName != null) {
            pushModel.setCallerName(callerName);
        }
        if (networkCode != null) {
            pushModel.setNetworkCode(networkCode);
        }
        if (networkId != null) {
            pushModel.setNetworkId(networkId);
        }
        return pushModel;
    }

    /**
     * Map counterpart of getPushModelFromIntent with the same keys and null rules.
     */
    public static GcmPushEventModel getPushModelFromMap(Map<String, String> data) {

        GcmPushEventModel pushModel = null;
        String originatingNumber = null;
        String terminatingNumber = null;
        String pushType = null;
        String messageType = null;
        String callerName = null;
        String networkCode = null;
        String networkId = null;

        if (data != null) {
            pushModel = new GcmPushEventModel();
            originatingNumber = data.get("originatingNumber");
            terminatingNumber = data.get("terminatingNumber");
            pushType = data.get("pushType");
            messageType = data.get("messageType");
            callerName = data.get("callerName");
            networkCode = data.get("networkCode");
            networkId = data.get("networkId");
        }
        if (pushType != null) {
            pushModel.setPushType(pushType);
        }
        if (originatingNumber != null) {
            pushModel.setOriginatingNumber(originatingNumber);
        }
        if (terminatingNumber != null) {
            pushModel.setTerminatingNumber(terminatingNumber);
        }
        if (messageType != null) {
            pushModel.setMessageType(messageType);
        }
        if (callerName != null) {
            pushModel.setCallerName(callerName);
        }
        if (networkCode != null) {
            pushModel.setNetworkCode(networkCode);
        }
        if (networkId != null) {
            pushModel.setNetworkId(networkId);
        }
        return pushModel;

    }

    /**
     * Order matters. Parse first, then check the login, then let an "mp_message" entry take
     * priority over push-type dispatch. Any exception ends handling quietly.
     */
    private void handleMessage(Context context, Bundle extras) {
        try {
            GcmPushEventModel pushModel = getPushModelFromIntent(extras);
            if (pushModel == null)
                return;

            if ("zkTtEt".equals(pushModel.getPushType())) {
                extras.getString("message");
            }

            if (!SettingsManager.getInstance().hasUserLoggedIn()) {
                return;
            }

            // A payload that carries "mp_message" is handled only as a customized message, and
            // with no terminating number.
            String customMsg = extras.getString("mp_message");
            if (!TextUtils.isEmpty(customMsg)) {
                onReceiveCustomizedPushMessage(customMsg,null);
                return;
            }

            handlePushEventModel(context, pushModel);

        } catch (Exception e) {
        }
    }

    /**
     * Only three push types do anything: REGULAR with message type PUSH_CALL, IM_MSG and
     * CUSTOM_MSG. Other types and exceptions are ignored.
     */
    private void handlePushEventModel(Context context, GcmPushEventModel pushModel) {
        if(pushModel == null){
            return;
        }
        try {
            String pushType = pushModel.getPushType();
            if ("REGULAR".equals(pushType)) {
                String messageType = pushModel.getMessageType();
                if ("PUSH_CALL".equals(messageType)) {
                    openWakeLock(context);
                    ZKAccountManagerImpl.getInstance().forceLoginAndStartIMAndSIP(3);
                    if(!InnerZalteriaSDK.isAppInForeground()){
                        // 15 * 1000 = 15,000 ms, scheduled only while the app is in the
                        // background.
                        WatchDogUtility.startAlarmToDisconnectXMPP(context, 15 * 1000);
                    }
                    InnerZalteriaSDK.cancelKillBackgroundServiceTimer();
                }
            } else if ("IM_MSG".equals(pushType)) {
                InnerZalteriaSDK.cancelKillBackgroundServiceTimer();
                onReceiveIMPushMessage(context, pushModel);
            } else if ("CUSTOM_MSG".equals(pushType)) {
                // For CUSTOM_MSG the message text travels in the messageType field.
                String customMsg = pushModel.getMessageType();
                onReceiveCustomizedPushMessage(customMsg,pushModel.getTerminatingNumber());
            }
        } catch (Exception e) {
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        if (error != null) {
            if (error.equals("SERVICE_NOT_AVAILABLE")) {
            } else if (error.equals("ACCOUNT_MISSING")) {
            } else if (error.equals("AUTHENTICATION_FAILED")) {
            } else if (error.equals("TOO_MANY_REGISTRATIONS")) {
            } else if (error.equals("INVALID_SENDER")) {
            } else if (error.equals("PHONE_REGISTRATION_ERROR")) {
            }
        } else {
            intent.getStringExtra("unregistered");
        }
    }

    /**
     * True only when the terminating number equals the stored username. A null terminating number
     * throws, is caught, and gives false.
     */
    private boolean isValidC2DM(Context context, GcmPushEventModel pushModel) {
        try {
            String accountId = SettingsManager.getInstance().getUsername();
            if (pushModel.getTerminatingNumber().equals(accountId)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Drops empty text, suppresses duplicates, optionally notifies contacts sync, then queues the
     * message for the debounced broadcast.
     */
    private void onReceiveCustomizedPushMessage(String customMsg, String terminalNumber) {

        if (customMsg == null || customMsg.length() == 0) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // ignore the same message received again within the suppression period
        if (Math.abs(currentTime - mTsOfLastCustomizedMessage) < SUPPRESSION_PERIOD_OF_CUSTOMIZED_MSG_MILLSEC
                && customMsg.equals(mLastCustomizedMessage)) {
            return;
        }
        // Updated only for messages that pass, so the window counts from the last delivered
        // message, not the last dropped one.
        mTsOfLastCustomizedMessage = currentTime;
        mLastCustomizedMessage = customMsg;
        // Contacts sync is told only about messages without a terminating number, as on the
        // "mp_message" path.
        if (TextUtils.isEmpty(terminalNumber)) {
            ContactsSyncManager.getInstance().onGotCustomizedPushMessage();
        }

        sendCustomPushOnDelay(customMsg, terminalNumber);
    }

    /**
     * Same wake, login and background disconnect steps as a PUSH_CALL, but it passes 1 to the
     * forced login instead of 3.
     */
    private void onReceiveIMPushMessage(Context context, GcmPushEventModel pushModel) {
        openWakeLock(context);
        ZKAccountManagerImpl.getInstance().forceLoginAndStartIMAndSIP(1);
        boolean isAppInForeground = InnerZalteriaSDK.isAppInForeground();
        if (!isAppInForeground) {
            WatchDogUtility.startAlarmToDisconnectXMPP(context, 15 * 1000);
        }
    }

    /**
     * The lock is not reference counted and is taken with a 10,000 ms timeout, so it ends by
     * itself with no release call. On API 23 to 25 while the device is in Doze, it also sets an
     * RTC_WAKEUP alarm to PushCallBroadcastReceiver. That alarm fires between 300 ms and 3,300 ms
     * from now. Failures are swallowed.
     */
    private void openWakeLock(Context context) {
        try {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "zalteria:apps:lock");
            wl.setReferenceCounted(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (pm.isDeviceIdleMode()) {
                    Intent pushCallIntent = new Intent(context, PushCallBroadcastReceiver.class);
                    pushCallIntent.setPackage(context.getPackageName());
                    PendingIntent pushCallPendingIntent = PendingIntent.getBroadcast(
                            context, 0,
                            pushCallIntent, PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager am = (AlarmManager) context
                            .getSystemService(Context.ALARM_SERVICE);
                    // Cancelling first keeps at most one such alarm pending for this
                    // PendingIntent.
                    am.cancel(pushCallPendingIntent);
                    am.setWindow(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 300,
                            3000, pushCallPendingIntent);
                }
            }
            if (!wl.isHeld()) {
                wl.acquire(10 * 1000);
            }
        } catch (Exception e) {
        }
    }

    /**
     * One queued customized message and its terminating number.
     */
    class TempStorage {
        String message;
        String terminatingNumber;
    }

    /**
     * Debounce step: the message is queued, any earlier timer is cancelled, and a new 2,000 ms
     * timer is started. Say messages arrive at 0 s, 1 s and 2.5 s. The timer fires at 4.5 s and
     * sends one broadcast covering all three.
     */
    private void sendCustomPushOnDelay(final String message,final String terminatingNumber) {
        TempStorage tempStorage = new TempStorage();
        tempStorage.message = message;
        tempStorage.terminatingNumber = terminatingNumber;
        synchronized (storages) {
            storages.add(tempStorage);
        }
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
        final Timer timer = new Timer();
        typingTimer = timer;
        TimerTask timerTasktyping = new TimerTask() {
            @Override
            public void run() {
                // Ends this one-shot timer's thread once its task runs.
                timer.cancel();
                synchronized (storages) {
                if (storages != null && storages.size() > 0) {
                    String mes = "";
                    // With three queued messages the text is "3 new messages". With one, it is
                    // that message itself.
                    if (storages.size() > 1) {
                        mes = storages.size() + " new messages";
                    } else {
                        mes = storages.get(0).message;
                    }
                    // The first queued number plus a count of the others, e.g. number + " and 2"
                    // for three messages.
                    String terminalNumber = storages.get(0).terminatingNumber
                    + (storages.size() > 1 ? " and " + (storages.size() - 1) : "");
                    Intent mIntent = new Intent();
                    mIntent.setAction("com.zalteria.sdk.android.action.BROADCAST");
                    mIntent.putExtra("broadcastType", (Parcelable) ZKBroadcast.ZKBroadcastType.CustomizedPushMessage);
                    mIntent.putExtra("customizedMsg", mes);
                    // The same value goes under two keys, so receivers reading either name get it.
                    mIntent.putExtra("param_customized_message_terminal_numner", terminalNumber);
                    mIntent.putExtra("param_customized_message_terminal_number", terminalNumber);
                    InAppBroadcastHelper.sendInAppBroadcast(ZalteriaSDK.getApplicationContext(),mIntent);
                    // Cleared inside the lock, so a message queued during the broadcast waits and
                    // lands in the next batch.
                    storages.clear();
                }
                }
            }
        };
        typingTimer.schedule(timerTasktyping, 2000);
    }

    /**
     * Bundle entry point; all handling goes through handleMessage.
     */
    public void onReceive(Context context, Bundle bundle, String strType) {
        handleMessage(context, bundle);
    }

    /**
     * FCM entry point. It runs the same steps as handleMessage on the data map, but the steps
     * before handlePushEventModel sit outside any try block.
     */
    public void onReceive(Context context, RemoteMessage remoteMessage) {
        ZKLog.d(TAG, "onReceive remoteMessage");
        if (remoteMessage == null) {
            return;
        }
        Map<String, String> data = remoteMessage.getData();
        if (data == null) {
            return;
        }

        GcmPushEventModel pushModel = getPushModelFromMap(data);
        if (pushModel == null)
            return;

        if ("zkTtEt".equals(pushModel.getPushType())) {
            data.get("message");
        }

        if (!SettingsManager.getInstance().hasUserLoggedIn()) {
            return;
        }

        String customMsg = data.get("mp_message");
        if (!TextUtils.isEmpty(customMsg)) {
            onReceiveCustomizedPushMessage(customMsg,null);
            return;
        }

        handlePushEventModel(context, pushModel);
    }
}
