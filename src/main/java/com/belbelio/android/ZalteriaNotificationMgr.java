/*
 * Builds, posts and clears the app's system notifications for calls, chat, SMS and voicemail
 * messages, missed calls and free-text pushes, and can briefly wake the screen when they arrive.
 * init creates a single instance from the Application, and getInstance hands it out but throws
 * until init has run. Each show method checks that notifications are enabled and ensures its
 * channel exists on Android O and later. It then fills the shared mBuilder field afresh, wraps a
 * target activity or receiver in a PendingIntent, and posts under a fixed id, tagged with a
 * profile id for per-profile kinds. The matching cancel methods remove those same id and tag pairs
 * and refresh the launcher badge through BadgeUtils.
 */
package com.belbelio.android;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.belbelio.android.receiver.CallCallReceiverReceiver;
import com.belbelio.android.receiver.WakeLockBroadcastReceiver;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.fragments.ConversationFragment;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.belbelio.android.util.BadgeUtils;
import com.belbelio.android.util.StringUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.jaltebex.VykeApplication;
import com.zalteria.sdk.android.ZKBadgeInfoOfIM;
import com.zalteria.sdk.android.ZKCallLog;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class ZalteriaNotificationMgr {
    private static final String TAG = ZalteriaNotificationMgr.class.getSimpleName();
    /**
     * Fixed notification ids, one per kind, so posting a kind again replaces its previous
     * notification. SMS, voicemail and missed-call ids are combined with a profile id tag. The
     * system keys a notification by tag and id together, so each profile's notification stands
     * beside the others instead of replacing them.
     */
    private static final int SMS_NOTIFY_ID = 31;
    private static final int VOICE_MAIL_NOTIFY_ID = 34;
    private static final int MESSAGE_NOTIFY_ID = 35;
    private static final int MONO_ANSWER_CALL_ID = 36;
    private static final int REWARDS_ID = 33;
    private static final int MISSED_CALL_ID = 32;
    private static final int MONO_CALL_ID = 30;
    public static final String INTENT_IS_MISSED_CALL = "intent_is_missed_call";
    /**
     * Preference keys that the cancel methods set to true when the notification of that kind is
     * cleared.
     */
    private static final String PREF_KEY_NEW_IM = "pref_key_new_im";
    private static final String PREF_KEY_NEW_MSG = "pref_key_new_msg";
    private static final String PREF_KEY_NEW_VM = "pref_key_new_vm";
    private static final String MESSAGE_PUSH_NOTIFY_TAG = "message_push_notify_tag";
    /**
     * Tag for free-text push notifications; each one is posted with its own running index taken
     * from the "gcm_push_count" preference, so several can show at once.
     */
    private static final String CUSTOM_MESSAGE_PUSH_NOTIFY_TAG = "custom_msg_push_notify_tag";

    private final NotificationManager mNotificationManager;
    private final Context mContext;
    /**
     * Overwritten by every show method before use, so its contents only ever describe the most
     * recently built notification.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * Set once by init and null until then.
     */
    private static ZalteriaNotificationMgr mNotificationMgr;

    /**
     * Private so instances come only from init; the context is the Application given there, so it
     * lives as long as the process rather than any one screen.
     */
    private ZalteriaNotificationMgr(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Throws a RuntimeException instead of returning null when init has not been called yet, so
     * callers fail at the first access.
     */
    public static ZalteriaNotificationMgr getInstance() {
        if (null == mNotificationMgr) {
            throw new RuntimeException("Must run init(Application application) before an instance can be obtained");
        }
        return mNotificationMgr;
    }

    /**
     * Creates the instance on the first call only; later calls keep the existing one and ignore
     * their argument.
     */
    public static void init(Application application) {
        if (null == mNotificationMgr) {
            mNotificationMgr = new ZalteriaNotificationMgr(application);
        }
    }

    /**
     * Turns the screen on briefly when it is off, so an arriving notification is visible; returns
     * at once when the screen is already on. Any exception from the power or alarm services is
     * swallowed, so a failure here never stops the notification that follows.
     */
    @SuppressLint("Wakelock")
    public static void openScreen() {
        ZVLog.d(TAG, "openScreen");
        try {
            PowerManager pm = (PowerManager) VykeApplication.getApplication().getSystemService(Context.POWER_SERVICE);
            @SuppressWarnings("deprecation")


            boolean isScreenOn = pm.isScreenOn();
            if (isScreenOn) {
                return;
            }


            // On Android M and later the wake-up is delegated to WakeLockBroadcastReceiver through
            // an RTC_WAKEUP alarm. The window starts 300 ms from now and is 3000 ms long, so the
            // broadcast arrives between 300 ms and 3300 ms later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(VykeApplication.getApplication(), WakeLockBroadcastReceiver.class);
                intent.setPackage(VykeApplication.getApplication().getPackageName());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(VykeApplication.getApplication(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

                AlarmManager alarmManager = (AlarmManager) VykeApplication.getApplication().getSystemService(Context.ALARM_SERVICE);
                // Cancelling the same PendingIntent first drops any wake alarm still pending from
                // an earlier call, so rapid notifications leave at most one scheduled.
                alarmManager.cancel(pendingIntent);
                // adding 300mills time.
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 300, 3000L, pendingIntent);
            } else {
                // Below M the screen is lit directly: ACQUIRE_CAUSES_WAKEUP switches it on, and
                // ON_AFTER_RELEASE keeps it on a little longer once the lock is released.
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "vyke:IM:lock");
                wakeLock.setReferenceCounted(false);
                boolean isHeld = wakeLock.isHeld();

                if (!isHeld) {
                    // Acquired with a 3000 ms timeout on a lock that is not reference-counted, so
                    // it releases itself without a matching release call.
                    wakeLock.acquire(3000);
                    ZVLog.i(TAG, "Wake Lock acquired.");
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Called after each message notification is posted, to wake the screen through openScreen.
     */
    private void updateAndOpenScreen(String pref_key) {
        openScreen();
    }

    /**
     * Removes only the heads-up incoming-call notification and leaves the ongoing call-status one.
     */
    public void cancelAnswerCallNotification() {
        mNotificationManager.cancel(MONO_ANSWER_CALL_ID);
    }

    /**
     * Removes both the ongoing call-status notification and the heads-up answer notification,
     * which covers either stage of a call.
     */
    public void cancelCallNotification() {
        mNotificationManager.cancel(MONO_CALL_ID);
        mNotificationManager.cancel(MONO_ANSWER_CALL_ID);
    }

    /**
     * Clears the untagged chat notification and every numbered custom push, then resets the
     * counter. Trace: after three custom pushes the counter is 2, so ids 0, 1 and 2 under the
     * custom tag are cancelled. The counter then returns to -1, and the next push uses id 0 again.
     * With the default of -1 the loop runs zero times.
     */
    public void cancelMessageNotification() {
        mNotificationManager.cancel(MESSAGE_NOTIFY_ID);
        ZalteriaPreferenceUtil.getInstance().setBooleanValue(PREF_KEY_NEW_IM, true);

        int gcm_push_count = ZalteriaPreferenceUtil.getInstance().getIntValue("gcm_push_count", -1);
        for (int i = 0; i <= gcm_push_count; i++) {
            mNotificationManager.cancel(CUSTOM_MESSAGE_PUSH_NOTIFY_TAG, i);
        }

        ZalteriaPreferenceUtil.getInstance().setIntValue("gcm_push_count", -1);

        // Refreshes the badge after clearing, so its count follows the notifications just removed.
        BadgeUtils.updateBadge(VykeApplication.getApplication());
    }

    /**
     * Cancels only the missed-call notification posted without a tag; the per-profile ones posted
     * by showMissedCallNotification are matched by the overload that takes a profile id.
     */
    public void cancelMissedCallNotification() {
        BadgeUtils.updateBadge(VykeApplication.getApplication());
        mNotificationManager.cancel(MISSED_CALL_ID);
    }

    /**
     * Cancels the missed-call notification for one profile, matched by its profile id tag.
     */
    public void cancelMissedCallNotification(String profileId) {
        BadgeUtils.updateBadge(VykeApplication.getApplication());
        mNotificationManager.cancel(profileId, MISSED_CALL_ID);
    }

    /**
     * Clears one profile's voicemail or SMS notification, sets the matching new-message preference
     * to true and refreshes the badge.
     */
    public void cancelProfileMsgNotification(String profileId, boolean isVoiceMail) {
        if (isVoiceMail) {
            ZalteriaPreferenceUtil.getInstance().setBooleanValue(PREF_KEY_NEW_VM, true);
            mNotificationManager.cancel(profileId, VOICE_MAIL_NOTIFY_ID);
        } else {
            ZalteriaPreferenceUtil.getInstance().setBooleanValue(PREF_KEY_NEW_MSG, true);
            mNotificationManager.cancel(profileId, SMS_NOTIFY_ID);
        }

        BadgeUtils.updateBadge(VykeApplication.getApplication());
    }

    public void cancelRewardNotification() {
        mNotificationManager.cancel(REWARDS_ID);
    }

    /**
     * Returns true before Android N, where areNotificationsEnabled does not exist, so posting is
     * attempted there; from N on it reflects the user's per-app setting. Every show method returns
     * early when this is false.
     */
    public boolean isNotificationPermissionEnable() {

        boolean isNotificationPermissionEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            isNotificationPermissionEnabled = mNotificationMgr.mNotificationManager.areNotificationsEnabled();
        }

        return isNotificationPermissionEnabled;
    }

    /**
     * Posts the high-priority incoming-call notification. A custom heads-up view carries answer
     * and decline buttons, and a full-screen intent opens CallInScreenActivity. The caller details
     * and isIncoming travel in the intent bundle.
     */
    public void showCallHeadUpNotification(String name, String mobileNumber, String profileId, final boolean isIncoming) {

        if (!isNotificationPermissionEnable()) {
            return;
        }

        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);

        String notification_channel_id = Utility.getAppName() + "-Call";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is ensured on each post because, from Android O on, the builder below
            // refers to it by id; earlier versions ignore the id.
            ZalteriaNotificationMgrV26.createChannel(mNotificationManager, notification_channel_id);
        }

        String callText = Utility.getStringResource(R.string.CALL_is_calling_status);

        // The generic "is calling" text is replaced by a line naming the profile only when a
        // profile id is given and the current call has a profile with a non-empty name.
        if (!TextUtils.isEmpty(profileId)) {
            if (ZalteriaCallManager.getInstance().getCurrentCall() != null
                    && ZalteriaCallManager.getInstance().getCurrentCall().profile != null) {
                String profileName = ZalteriaCallManager.getInstance().getCurrentCall().profile.getProfileName();
                if (!TextUtils.isEmpty(profileName)) {
                    callText = Utility.getStringResource(R.string.CALL_is_calling_your) + "\n '" + profileName + "' profile...";
                }
            }
        }
        // Falls back to the number so the title is not left empty when no contact name is known.
        name = TextUtils.isEmpty(name) ? mobileNumber : name;

        RemoteViews collapsedView = new RemoteViews(mContext.getPackageName(),
                R.layout.answer_call_notification_screen);

        collapsedView.setTextViewText(R.id.content_title,
                name);
        collapsedView.setTextViewText(R.id.content_text,
                callText);

        // Ongoing and not auto-cancelled, so the user cannot swipe it away and tapping it does not
        // remove it; cancelAnswerCallNotification or cancelCallNotification has to clear it.
        mBuilder = new NotificationCompat.Builder(mContext, notification_channel_id)
                .setLargeIcon(icon)
                .setContentTitle(name)
                .setContentText(callText)
                .setAutoCancel(false).setOngoing(true)
                .setCustomHeadsUpContentView(collapsedView)
                .setDefaults(Notification.DEFAULT_ALL);

        mBuilder.setSmallIcon(R.drawable.icon_freephone_white);

        Intent resultIntent = new Intent(mContext, CallInScreenActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The answer and full-screen intents target the same activity with the same bundle; only
        // the isFromAnswerNotification extra tells them apart.
        Intent answerIntent = new Intent(mContext, CallInScreenActivity.class);
        answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        answerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        resultIntent.putExtras(InCallFragment.getIncomingCallBundle(mobileNumber, name, profileId, isIncoming));
        answerIntent.putExtras(InCallFragment.getIncomingCallBundle(mobileNumber, name, profileId, isIncoming));
        answerIntent.putExtra("isFromAnswerNotification", true);

        Intent declineIntent = new Intent(mContext, CallCallReceiverReceiver.class);

        // FLAG_IMMUTABLE exists only from Android M, so older versions fall back to update-current
        // for the full-screen intent and one-shot for the buttons.
        int fullScreenFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        int buttonFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT;

        // A random request code makes each PendingIntent distinct, so the system's matching of
        // equal intents does not hand back one carrying extras from an earlier call. Collisions
        // are possible but unlikely among 1,000,000 values.
        PendingIntent answerPendingIntent = PendingIntent.getActivity(mContext, new Random().nextInt(1000000), answerIntent, buttonFlags);
        PendingIntent declinePendingIntent = PendingIntent.getBroadcast(mContext, new Random().nextInt(1000000), declineIntent, buttonFlags);

        PendingIntent fullScreenIntent = null;
        fullScreenIntent = PendingIntent.getActivity(mContext, new Random().nextInt(1000000),
                resultIntent, fullScreenFlags);

        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setCategory(Notification.CATEGORY_CALL);

        // The buttons are wired on the custom view rather than added as builder actions, so they
        // appear only where that heads-up layout is shown.
        collapsedView.setOnClickPendingIntent(R.id.decline_btn, declinePendingIntent);
        collapsedView.setOnClickPendingIntent(R.id.answer_btn, answerPendingIntent);

        // Passing true asks the system to treat the notification as urgent, as it does for an
        // incoming call.
        mBuilder.setFullScreenIntent(fullScreenIntent, true);

        mNotificationManager.notify(MONO_ANSWER_CALL_ID, mBuilder.build());
    }


    /**
     * Posts the ongoing, silent call-status notification, which shows a running chronometer once
     * the call is connected.
     */
    public void showCallNotification(String title, String message, long callStartTimeInSeconds, String profileName) {

        if (!isNotificationPermissionEnable()) {
            return;
        }

        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notification_big_icon);

        String notification_channel_id = Utility.getAppName() + "-Call1";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ZalteriaNotificationMgrV26.createChannel(mNotificationManager, notification_channel_id);
        }

        // setSilent keeps DEFAULT_ALL from sounding or vibrating. This matters because each post
        // under the same id replaces the last one.
        mBuilder = new NotificationCompat.Builder(mContext, notification_channel_id)
                .setLargeIcon(icon).setDefaults(Notification.DEFAULT_ALL)
                .setSilent(true)
                .setTicker(null)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(false).setOngoing(true);

        mBuilder.setSmallIcon(R.drawable.icon_freephone_white);

        // The chronometer branch is taken only when a start time is given and the call manager
        // reports an active call. setWhen back-dates the base: for a call started 90 seconds ago,
        // when is now minus 90,000 ms and the chronometer reads 1:30. A negative start time, or no
        // active call, shows the calling text with no timer.
        if (callStartTimeInSeconds >= 0 && ZalteriaCallManager.getInstance().isInCall()) {
            // Call is connected
            String inCallMsg;
            if (TextUtils.isEmpty(profileName)) {
                inCallMsg = Utility.getStringResource(R.string.APP_in_call);
            } else {
                inCallMsg = Utility.getStringResource(R.string.APP_in_call) + " - '" + profileName + "'";
            }
            mBuilder.setUsesChronometer(true).setWhen(System.currentTimeMillis() - callStartTimeInSeconds * 1000).setContentText(inCallMsg);
        } else {
            mBuilder.setUsesChronometer(false).setContentText(Utility.getStringResource(R.string.CALL_is_calling_status));
        }


        ZalteriaCallManager zalteriaCallManager = ZalteriaCallManager.getInstance();

        Intent resultIntent = new Intent(mContext, CallInScreenActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // isFromBackScreen marks a return to a call already under way. The number, contact name
        // and direction are added only while a call is active, because getCurrentCall is read only
        // in that case.
        resultIntent.putExtra("isFromBackScreen", true);

        if (zalteriaCallManager.isInCall()) {
            resultIntent.putExtra("mPhoneNumber", zalteriaCallManager.getCurrentCall().mobileNumber);
            resultIntent.putExtra("mContactName", Utility.getContactNameUsingNumber(zalteriaCallManager.getCurrentCall().mobileNumber, mContext));
            resultIntent.putExtra("isCallIncoming", zalteriaCallManager.getCurrentCall().isIncoming);
        }

        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, new Random().nextInt(1000000),
                resultIntent, pendingIntentFlags);

        mBuilder.setContentIntent(resultPendingIntent);

        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Posted under the same id every time, so each call replaces the previous status
        // notification.
        mNotificationManager.notify(MONO_CALL_ID, mBuilder.build());

    }

    /**
     * Posts a free-text push as its own notification, waking the screen first; empty text or
     * disabled notifications post nothing.
     */
    public void showCustomMessageNotification(String message) {

        if (!isNotificationPermissionEnable()) {
            return;
        }

        if (TextUtils.isEmpty(message)) {
            return;
        }

        openScreen();
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);

        String notification_channel_id = Utility.getAppName() + "-Chats";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ZalteriaNotificationMgrV26.createChannel(mNotificationManager, notification_channel_id);
        }

        mBuilder = new NotificationCompat.Builder(mContext, notification_channel_id)
                .setLargeIcon(icon)
                .setSound(Uri.parse("android.resource://"
                        + VykeApplication.getApplication().getPackageName() + "/" + R.raw.appshine), AudioManager.STREAM_NOTIFICATION)
                .setContentTitle(Utility.getStringResource(R.string.APP_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);

        mBuilder.setSmallIcon(R.drawable.ic_home_sms);

        Intent resultIntent = new Intent(mContext, MainActivityVyke.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        // Request code 0 with no extras suffices here because every tap leads to the same main
        // screen.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0,
                resultIntent, pendingIntentFlags);
        // The number shown on the notification is the SDK's combined chat and IM badge total, not
        // a count of pushes.
        int unseenMessageCount = ZalteriaSDK.getIMManager().getChatAndIMBadgeCount();

        mBuilder.setNumber(unseenMessageCount);

        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setTicker(message);

        // Trace: the counter starts at -1, so the first push gets id 0, the next id 1, and so on.
        // Each value is stored back, so cancelMessageNotification knows how many ids to remove.
        int gcm_push_count = ZalteriaPreferenceUtil.getInstance().getIntValue("gcm_push_count", -1);
        gcm_push_count += 1;
        mNotificationManager.notify(CUSTOM_MESSAGE_PUSH_NOTIFY_TAG, gcm_push_count, mBuilder.build());
        ZalteriaPreferenceUtil.getInstance().setIntValue("gcm_push_count", gcm_push_count);
    }

    /**
     * Posts or refreshes the notification for one conversation kind: IM goes under a single
     * untagged id, while SMS and voicemail are posted per profile under the profile id tag. The
     * badge is updated before the early exits, so it stays current even when no notification is
     * shown.
     */
    public void showIMAndSMSNotification(ZKBadgeInfoOfIM badgeInfoOfIM, String profileId, final ZKChat.ZKChatType chatType) {

        ZVLog.d("ZKNotification", "showIMAndSMSNotification badgeInfoOfIM:" + badgeInfoOfIM + " profile:" + profileId);

        if (!isNotificationPermissionEnable()) {
            return;
        }

        ZVLog.d("ZKNotification", "updateBadge");
        int unseenMessageCount = ZalteriaSDK.getIMManager().getChatAndIMBadgeCount();
        BadgeUtils.updateBadge(VykeApplication.getApplication(), unseenMessageCount);
        Application application = VykeApplication.getApplication();
        Resources res = application.getResources();
        // No badge info or a zero count means nothing is unread, so nothing is posted and any
        // earlier notification is left in place.
        if (badgeInfoOfIM == null || badgeInfoOfIM.getBadgeCount() == 0) {
            return;
        }
        Intent resultIntent = null;
        // A non-negative chat id opens that conversation directly; otherwise a tap opens the main
        // screen.
        if (badgeInfoOfIM.getChatId() >= 0) {
            resultIntent = new Intent(mContext, ConversationActivity.class);
            resultIntent.putExtras(ConversationFragment.getBundle(badgeInfoOfIM.getChatId(), false));
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            resultIntent = new Intent(mContext, MainActivityVyke.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        resultIntent.putExtra("IS_FROM_NOTIFICATION", true);
        // Default summary text for IM; the SMS and voicemail branches replace it with their own
        // plural strings.
        String message = res.getQuantityString(R.plurals.APP_unread_messages, badgeInfoOfIM.getBadgeCount(), badgeInfoOfIM.getBadgeCount());

        // Cancelling before re-posting produces a fresh notification instead of an update, so the
        // onlyAlertOnce setting below does not silence it.
        if (chatType == ZKChat.ZKChatType.IM) {
            resultIntent.putExtra("is_for_im", true);
            mNotificationManager.cancel(MESSAGE_NOTIFY_ID);
        } else if (chatType == ZKChat.ZKChatType.SMS) {
            message = res.getQuantityString(R.plurals.APP_unread_sms, badgeInfoOfIM.getBadgeCount(), badgeInfoOfIM.getBadgeCount());
            resultIntent.putExtra("is_for_sms", true);
            resultIntent.putExtra("INTENT_DATA_IS_FOR_SMS", true);
            mNotificationManager.cancel(profileId, SMS_NOTIFY_ID);
        } else if (chatType == ZKChat.ZKChatType.VoiceMail) {
            message = res.getQuantityString(R.plurals.APP_unread_vm, badgeInfoOfIM.getBadgeCount(), badgeInfoOfIM.getBadgeCount());
            resultIntent.putExtra("is_for_voice_mail", true);
            resultIntent.putExtra("INTENT_DATA_IS_FOR_VOICE_MAIL", true);
            mNotificationManager.cancel(profileId, VOICE_MAIL_NOTIFY_ID);
        }

        // IM chats use the SIM profile and other kinds use the profile named by profileId. If no
        // profile is found, the title gets no suffix and sound stays on.
        ZKProfile zkProfile = null;
        if (chatType == ZKChat.ZKChatType.IM) {
            zkProfile = ZalteriaSDK.getProfileManager().getSimProfile();
        } else {
            zkProfile = ZalteriaSDK.getProfileManager().getProfileForProfileId(profileId);
        }
        String profileName = "";
        boolean isSoundEnabled = true;

        if (zkProfile != null) {
            profileName = zkProfile.getProfileName();
            // Sound is kept only when the profile's availability is On.
            isSoundEnabled = zkProfile.getAvailabilityStatus() == ZKProfile.Availability.On;
        }
        String profileMessage = "";
        if (!TextUtils.isEmpty(profileName)) {
            if (chatType == ZKChat.ZKChatType.IM) {
                profileMessage = " - " + String.format(Utility.getStringResource(R.string.NOTIFICATION_chat_to), profileName);
            } else if (chatType == ZKChat.ZKChatType.SMS) {
                profileMessage = " - " + String.format(Utility.getStringResource(R.string.NOTIFICATION_sms_to), profileName);
            } else if (chatType == ZKChat.ZKChatType.VoiceMail) {
                profileMessage = " - " + profileName;
            }
        }

        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
        String notification_channel_id = Utility.getAppName() + "-Chats";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ZalteriaNotificationMgrV26.createChannel(mNotificationManager, notification_channel_id);
        }

        mBuilder = new NotificationCompat.Builder(mContext, notification_channel_id)
                .setLargeIcon(icon)
                .setContentTitle(Utility.getStringResource(R.string.APP_name) + profileMessage);

        if (chatType == ZKChat.ZKChatType.IM) {
            mBuilder.setSmallIcon(R.drawable.ic_home_chat);
        } else if (chatType == ZKChat.ZKChatType.SMS) {
            mBuilder.setSmallIcon(R.drawable.ic_home_sms);
        } else if (chatType == ZKChat.ZKChatType.VoiceMail) {
            mBuilder.setSmallIcon(R.drawable.icons_standard_voicemail);
        }

        // Sound comes from the app's raw resource; on Android O and later the channel's own
        // settings govern sound instead.
        if (isSoundEnabled) {
            mBuilder.setSound(Uri.parse("android.resource://"
                    + VykeApplication.getApplication().getPackageName() + "/" + R.raw.appshine), AudioManager.STREAM_NOTIFICATION)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true);

        }

        mBuilder.setNumber(unseenMessageCount);

        mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        // A single message gets an expanded single-text style, built from the same line used for
        // the ticker and content text.
        if (badgeInfoOfIM.getLastFewMessages().size() == 1) {
            SpannableStringBuilder multiLineNotificationBuilder = new SpannableStringBuilder();

            ZKMessage zkMessage = badgeInfoOfIM.getLastFewMessages().get(0);
            ZVLog.d(TAG, "message : " + zkMessage + " chatType - " + chatType);

            String customMessage = getNotifyMessageText(zkMessage, chatType);
            ZVLog.d(TAG, "customMessage : " + customMessage);
            multiLineNotificationBuilder.append(customMessage);
            multiLineNotificationBuilder.append('\n');

            mBuilder.setTicker(customMessage);
            mBuilder.setContentText(customMessage);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(multiLineNotificationBuilder));

        } else {
            mBuilder.setTicker(message);
            mBuilder.setContentText(message);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            ZVLog.d(TAG, "Last few message : " + badgeInfoOfIM.getLastFewMessages().size() + " Message content " + message + " chat type" + chatType);
            for (int i = 0; i < badgeInfoOfIM.getLastFewMessages().size(); i++) {
                ZKMessage zkMessage = badgeInfoOfIM.getLastFewMessages().get(i);
                if (zkMessage != null) {
                    inboxStyle.addLine(getNotifyMessageText(zkMessage, chatType));
                } else {
                    ZVLog.d(TAG, "Message is null : ");
                }
            }
            // Adds a closing line for messages not listed. Trace: a badge count of 7 with 3 recent
            // messages gives three message lines plus a line for 4 more; with 3 of 3 no extra line
            // is added.
            int moreCount = badgeInfoOfIM.getBadgeCount() - badgeInfoOfIM.getLastFewMessages().size();
            if (moreCount > 0) {
                message = "";
                if (chatType == ZKChat.ZKChatType.IM) {
                    message = res.getQuantityString(R.plurals.APP_more_messages, moreCount, moreCount);
                } else if (chatType == ZKChat.ZKChatType.SMS) {
                    message = res.getQuantityString(R.plurals.APP_more_sms, moreCount, moreCount);
                } else if (chatType == ZKChat.ZKChatType.VoiceMail) {
                    message = res.getQuantityString(R.plurals.APP_more_voice_mail, moreCount, moreCount);
                }
                inboxStyle.addLine(message);

            }

            mBuilder.setStyle(inboxStyle);
        }
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        ZVLog.d(TAG, "profile : " + profileId);
        // Extras read by the opened activity to choose the message view and profile.
        resultIntent.putExtra("is_for_message", true);
        resultIntent.putExtra("BR_PROFILE_ID", profileId);
        if (chatType == ZKChat.ZKChatType.VoiceMail) {
            resultIntent.putExtra("INTENT_DATA_IS_FOR_VOICE_MAIL", true);
        }

        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, new Random().nextInt(1000000),
                resultIntent, pendingIntentFlags);
        mBuilder.setContentIntent(resultPendingIntent);
        // Only IM, SMS and voicemail post; for any other chat type the builder is filled but
        // nothing is shown and the screen is not woken.
        if (chatType == ZKChat.ZKChatType.IM) {
            mNotificationManager.notify(MESSAGE_NOTIFY_ID, mBuilder.build());
            updateAndOpenScreen(PREF_KEY_NEW_IM);
        } else if (chatType == ZKChat.ZKChatType.SMS) {
            mNotificationManager.notify(profileId, SMS_NOTIFY_ID, mBuilder.build());
            updateAndOpenScreen(PREF_KEY_NEW_MSG);
        } else if (chatType == ZKChat.ZKChatType.VoiceMail) {
            mNotificationManager.notify(profileId, VOICE_MAIL_NOTIFY_ID, mBuilder.build());
            updateAndOpenScreen(PREF_KEY_NEW_VM);

        }

    }

    /**
     * Builds one notification line for a message. The sender is shown by display name, or by
     * number when the name is empty. Trace: "+12345" strips to "12345", whose length is 5, so
     * "12345" is shown. A longer all-digit number such as "+123456789" keeps its plus sign. A
     * number with non-digits is shown without the plus.
     */
    private String getNotifyMessageText(ZKMessage message, final ZKChat.ZKChatType chatType) {


        String customMessage = "";
        String senderName = message.getSender().getDisplayName();
        if (TextUtils.isEmpty(senderName)) {
            senderName = message.getSender().getMobileNumber();
            String tempNumber = message.getSender().getMobileNumber().replace("+", "");
            if (tempNumber.length() <= 5 || !TextUtils.isDigitsOnly(tempNumber)) {
                senderName = tempNumber;
            }
        }
        // For IM, a message with a positive validity becomes a generic secret-message line without
        // sender or body. Plain text gives "sender: body", and known attachments give a "sent you"
        // line. Any other attachment type leaves an empty string.
        if (chatType == ZKChat.ZKChatType.IM) {
            if (message.getValidFor() > 0) {
                customMessage = Utility.getStringResource(R.string.COMMON_secret_message);
            } else if (message.getAttachmentType() == ZKMessage.ZKAttachmentType.NONE) {
                customMessage = senderName + ": " + message.getBody();
            } else if (message.getAttachmentType() == ZKMessage.ZKAttachmentType.IMAGE) {
                customMessage = StringUtil.formatString(R.string.COMMON_sent_you_image, senderName);
            } else if (message.getAttachmentType() == ZKMessage.ZKAttachmentType.AUDIO) {
                customMessage = StringUtil.formatString(R.string.COMMON_sent_you_audio, senderName);
            } else if (message.getAttachmentType() == ZKMessage.ZKAttachmentType.VIDEO) {
                customMessage = StringUtil.formatString(R.string.COMMON_sent_you_video, senderName);
            } else if (message.getAttachmentType() == ZKMessage.ZKAttachmentType.CONTACT) {
                customMessage = StringUtil.formatString(R.string.COMMON_sent_you_vcard, senderName);
            } else if (message.getAttachmentType() == ZKMessage.ZKAttachmentType.LOCATION) {
                customMessage = StringUtil.formatString(R.string.COMMON_sent_you_location, senderName);
            }

        } else if (chatType == ZKChat.ZKChatType.SMS) {
            // SMS lines always include the body; voicemail lines show a fixed label in place of a
            // body.
            customMessage = senderName + ": " + message.getBody();
        } else if (chatType == ZKChat.ZKChatType.VoiceMail) {
            customMessage = senderName + ": " + Utility.getStringResource(R.string.MENU_VoiceMail_text);
        }

        return customMessage;
    }


    /**
     * IM shortcut with a null profile id, so the SIM profile supplies the title suffix and the
     * notification is posted untagged.
     */
    public void showIMNotification(ZKBadgeInfoOfIM badgeInfoOfIM) {
        showIMAndSMSNotification(badgeInfoOfIM, null, ZKChat.ZKChatType.IM);
    }

    /**
     * Posts or clears the missed-call notification for one profile, tagged with its profile id. A
     * null or empty list clears it rather than posting.
     */
    public void showMissedCallNotification(ZKProfile profile, ArrayList<ZKCallLog> unReadCallList) {

        if (!isNotificationPermissionEnable()) {
            return;
        }

        if (profile == null) return;

        if (unReadCallList == null || unReadCallList.size() == 0) {
            cancelMissedCallNotification(profile.getProfileId());
            return;
        }

        Application application = VykeApplication.getApplication();
        Resources res = application.getResources();
        String notificationMsg = res.getQuantityString(R.plurals.APP_missed_calls, unReadCallList.size(), unReadCallList.size());
        String profileName = profile.getProfileName();
        String profileMessage = "";
        if (!TextUtils.isEmpty(profileName)) {
            profileMessage = String.format(Utility.getStringResource(R.string.NOTIFICATION_to_your_profile), profileName);
        }
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);

        String notification_channel_id = Utility.getAppName() + "-MissedCalls";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ZalteriaNotificationMgrV26.createChannel(mNotificationManager, notification_channel_id);
        }

        mBuilder = new NotificationCompat.Builder(mContext, notification_channel_id)
                .setLargeIcon(icon)
                .setContentTitle(Utility.getStringResource(R.string.APP_name) + " - " + Utility.getStringResource(R.string.APP_missed_call))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true);

        mBuilder.setSmallIcon(R.drawable.icon_freephone_white);

        // Single caller: the line is the display name, the unseen count in brackets when above
        // one, then the profile suffix. A caller with 3 unseen calls gives "Name (3) " followed by
        // the profile text. If that caller has no unseen calls, the method returns without
        // posting.
        if (unReadCallList.size() == 1) {
            SpannableStringBuilder multiLineNotificationBuilder = new SpannableStringBuilder();
            ZKCallLog zkCallLog = unReadCallList.get(0);
            int unSeen = zkCallLog.getNumberOfUnSeenLog();
            if (unSeen == 0) return;
            String customMessage = zkCallLog.getDisplayName() + (unSeen > 1 ? " (" + unSeen + ") " : " ") + profileMessage;
            multiLineNotificationBuilder.append(customMessage);
            multiLineNotificationBuilder.append('\n');

            mBuilder.setTicker(customMessage);
            mBuilder.setContentText(customMessage);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(multiLineNotificationBuilder));

        } else {
            mBuilder.setTicker(notificationMsg);
            mBuilder.setContentText(notificationMsg);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            // The inbox lists at most five callers, skipping null entries and callers with no
            // unseen calls. Trace: 7 entries show the first 5 plus a line for 2 more, and only
            // that last line carries the profile suffix.
            int length = unReadCallList.size() < 5 ? unReadCallList.size() : 5;
            for (int i = 0; i < length; i++) {
                ZKCallLog zkCallLog = unReadCallList.get(i);
                if (zkCallLog != null) {
                    int unSeen = zkCallLog.getNumberOfUnSeenLog();
                    if (unSeen > 0) {
                        String customMessage = zkCallLog.getDisplayName() + (unSeen > 1 ? " (" + unSeen + ") " : " ");
                        inboxStyle.addLine(customMessage);
                    }
                }
            }
            int moreCount = unReadCallList.size() - length;
            if (moreCount > 0) {
                notificationMsg = res.getQuantityString(R.plurals.APP_more_missed_call, moreCount, moreCount);
                inboxStyle.addLine(notificationMsg + profileMessage);
            }

            mBuilder.setStyle(inboxStyle);
        }
        // The number shown is the SDK's chat and IM badge count, not the missed-call count.
        int unseenMessageCount = ZalteriaSDK.getIMManager().getChatAndIMBadgeCount();

        mBuilder.setNumber(unseenMessageCount);

        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        Intent resultIntent = new Intent(mContext, MainActivityVyke.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.putExtra(INTENT_IS_MISSED_CALL, true);
        resultIntent.putExtra("BR_PROFILE_ID", profile.getProfileId());

        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, new Random().nextInt(1000000),
                resultIntent, pendingIntentFlags);
        mBuilder.setContentIntent(resultPendingIntent);
        // Tagged with the profile id, so each profile keeps its own missed-call notification and
        // cancelMissedCallNotification(profileId) can remove it.
        mNotificationManager.notify(profile.getProfileId(), MISSED_CALL_ID, mBuilder.build());
    }
}
