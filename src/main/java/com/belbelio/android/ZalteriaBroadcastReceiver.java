/*
 * Dispatches SDK broadcasts to per-type handlers. The SDK decodes the broadcast type from the
 * intent, and each handler turns the intent's extras into a notification, an incoming-call screen,
 * a preference flag or an app-local broadcast to the UI. Badge changes for SMS, voice mail and IM
 * become notifications only when the decoded badge info carries recent messages. The call and
 * contact-join handlers are static, so they run without a receiver instance. Most UI output goes
 * through the notification manager singleton.
 */
package com.belbelio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.belbelio.android.util.BadgeUtils;
import com.belbelio.android.util.LocalizationHelper;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.jaltebex.VykeApplication;
import com.zalteria.sdk.android.ZKBadgeInfo;
import com.zalteria.sdk.android.ZKBadgeInfoOfIM;
import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZKCallLog;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @class ZalteriaBroadcastReceiver
 * @detail handle incoming Broadcasts
 */
public class ZalteriaBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ZalteriaBroadcastReceiver";
    /**
     * Constant flag; because it is true, the missed-call handler always logs on entry.
     */
    private static final boolean DBG = true;

    /**
     * Public extra-key strings; none of them is read or written in this class.
     */
    public static final String IS_FROM_NOTIFICATION = "IS_FROM_NOTIFICATION";
    public static final String BR_PROFILE_ID = "BR_PROFILE_ID";

    public static final String IS_FOR_IM = "is_for_im";
    public static final String IS_FOR_SMS = "is_for_sms";
    public static final String IS_FOR_VOICE_MAIL = "is_for_voice_mail";
    public static final String IS_FOR_MESSAGE = "is_for_message";
    public static final String IS_FOR_REWARDS = "is_for_rewards";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The type comes from the SDK's decoding of the intent. Types without a case fall to
        // default and are ignored.
        ZKBroadcast.ZKBroadcastType broadcastType = ZKBroadcast.getTypeFromBroadcast(intent);
        ZVLog.d(TAG, "Receive broadcast: " + broadcastType);
        switch (broadcastType) {
            case IncomingCall:
                handleIncomingCall(context, intent);
                break;

            case CustomizedPushMessage:
                handleCustomizedPushMessage(context, intent);
                break;

            case SMSBadgesChanged:
                handleSMSBadgesInfo(context, intent);
                break;

            case VoiceMailBadgesChanged:
                handleVMBadgesInfo(context, intent);
                break;

            case IMBadgesChanged:
                handleIMBadgesInfo(context, intent);
                break;

            case MissedCall:
                handleMissedCall();
                break;

            case AwardDetailUpdated:
                handleAwardDetailUpdated(context, intent);
                break;

            case BalanceUpdated:
                // Only triggers a fresh fetch of the user's credit; nothing in the intent is used.
                Utility.getUserCreditInfo();
                break;

            case ContactJoined:
                handleContactJoined(context, intent);
                break;
            case UserUnAuthorized:
                ZVLog.d("Broadcast Receiver","UserUnAuthorized in UI");
                // Authorization events are re-sent as app-local broadcasts on the application
                // context. Only receivers registered with the local broadcast manager in this
                // process see them.
                Intent localIntent = new Intent("com.belbelio.user.unauthorized");
                LocalBroadcastManager.getInstance(VykeApplication.getApplication()).sendBroadcast(localIntent);
                break;
            case ForceLogout:
                ZVLog.d("Broadcast Receiver","ForceLogout in UI");
                Intent forcelogoutintent = new Intent("com.belbelio.user.force_logout");
                LocalBroadcastManager.getInstance(VykeApplication.getApplication()).sendBroadcast(forcelogoutintent);
            // ForceLogout has no break and runs on into default, which only breaks, so nothing
            // extra happens.
            default:
                break;
        }
    }

     /**
      * Only records in preferences that rewards need refreshing. The return values of the two
      * helper calls are discarded.
      */
     private void handleAwardDetailUpdated(Context context, Intent intent) {
        ZalteriaPreferenceUtil.getInstance().setBooleanValue("need_to_update_reward", true);
        LocalizationHelper.getISO639LanguageCode();
        Utility.getDefaultCurrencyCode();
    }

    private void handleContactJoined(Context context, Intent intent) {
        // The system message text is passed on and used as the phone number to match against
        // contacts.
        String systemMessage = intent.getStringExtra("param_custom_system_message");
        onNewContactJoined(context, systemMessage);
    }

    private void handleCustomizedPushMessage(Context context, Intent intent) {
        String customMessage = intent.getStringExtra("customizedMsg");
        // An empty or absent message is dropped without a notification.
        if (!TextUtils.isEmpty(customMessage)) {
            ZVLog.d(TAG, "Receive Custom Message: " + customMessage);
            ZalteriaNotificationMgr.getInstance().showCustomMessageNotification(customMessage);
        }
    }

    private void handleIMBadgesInfo(Context context, Intent intent) {
        ZKBadgeInfoOfIM badgeInfoOfIM = ZalteriaSDK.getIMManager().readBadgeInfoFromIntent(intent, 6);
        // A null badge result, or one without recent messages, produces no notification.
        if (badgeInfoOfIM != null && badgeInfoOfIM.getLastFewMessages() != null) {
            ZalteriaNotificationMgr.getInstance().showIMNotification(badgeInfoOfIM);
        }
    }

    private void handleSMSBadgesInfo(Context context, Intent intent) {
        ZKChat.ZKChatType chatType = ZKChat.ZKChatType.SMS;
        // SMS and voice-mail badges share this path and differ only in the chat type used to read
        // and show them.
        ZKBadgeInfo badgeInfoOfSMS = ZalteriaSDK.getProfileManager().readBadgeInfoFromIntent(intent, chatType, 6);
        if (badgeInfoOfSMS != null && badgeInfoOfSMS.getLastFewMessages() != null) {
            ZalteriaNotificationMgr.getInstance().showIMAndSMSNotification(badgeInfoOfSMS, badgeInfoOfSMS.getProfileId(), chatType);
        }
    }

    private void handleVMBadgesInfo(Context context, Intent intent) {
        ZKChat.ZKChatType chatType = ZKChat.ZKChatType.VoiceMail;
        ZKBadgeInfo badgeInfoOfVM = ZalteriaSDK.getProfileManager().readBadgeInfoFromIntent(intent, chatType, 6);
        if (badgeInfoOfVM != null && badgeInfoOfVM.getLastFewMessages() != null) {
            ZalteriaNotificationMgr.getInstance().showIMAndSMSNotification(badgeInfoOfVM, badgeInfoOfVM.getProfileId(), chatType);
        }
    }

    /**
     * Shows a join notification for the first matching contact that has a non-empty display name.
     * With no match, or no named match, nothing is shown, because displayName ends null or empty.
     * Example: matches named "" and "Ana" give "Ana", and the format string is filled with the
     * display name and then the app name.
     */
    public static void onNewContactJoined(Context context, String alertMsg) {
        if (!TextUtils.isEmpty(alertMsg)) {
            ZVLog.d(TAG, "Contact Joined " + alertMsg);
            String displayName = null;
            List<ZKContact> contacts = ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumber(alertMsg);
            if (contacts != null && contacts.size() > 0) {
                for (ZKContact zkContact : contacts) {
                    displayName = zkContact.getDisplayName();
                    if (TextUtils.isEmpty(displayName)) {
                        continue;
                    }
                    ZVLog.d(TAG, "Contact Joined Display Name : " + displayName);
                    break;
                }

                // Both the app name and a display name must be non-empty before formatting, so an
                // empty app-name resource also suppresses the notification.
                String APP_name = context.getResources().getString(R.string.APP_name);
                if (!TextUtils.isEmpty(APP_name) && !TextUtils.isEmpty(displayName)) {
                    String alert = String.format(Utility.getStringResource(R.string.COMMON_User_joined_to_app), displayName, APP_name);
                    ZalteriaNotificationMgr.getInstance().showCustomMessageNotification(alert);
                }
            }
        }
    }

    /**
     * Shows incoming-call UI only when the call manager accepts the call. When startIncomingCall
     * returns false, nothing is shown.
     */
    protected static void handleIncomingCall(Context context, Intent intent) {
        ZVLog.d(TAG, "handleIncomingCall");

        ZalteriaCallManager zalteriaCallManager = ZalteriaCallManager.getInstance();
        String incomingNumber = intent.getStringExtra("phoneNumber");
        String incomingProfileVN = intent.getStringExtra("profile_phoneNumber");
        // An absent extra defaults to false, which treats the call as not a PSTN call.
        boolean isPSTNCall = intent.getBooleanExtra("is_pstn_call", false);
        int current_build_code = Build.VERSION.SDK_INT;

        ZVLog.d(TAG, "incomingProfileVN: " + incomingProfileVN + " Build.VERSION.SDK_INT " + current_build_code);
        if (zalteriaCallManager.startIncomingCall(incomingNumber, incomingProfileVN, isPSTNCall)) {

            String contactName = Utility.getContactNameUsingNumber(incomingNumber, context);
            // Android 10 restricts starting activities from the background, so a heads-up
            // notification is used instead and the activity path is skipped.
            if (current_build_code >= Build.VERSION_CODES.Q && !ZalteriaSDK.isAppInForeground()) {
                // Android 10 and above, app in background
                ZVLog.d(TAG, "Show Head-up Notification: ");
                ZalteriaNotificationMgr zalteriaNotification = ZalteriaNotificationMgr.getInstance();
                zalteriaNotification.showCallHeadUpNotification(contactName, incomingNumber, incomingProfileVN, isPSTNCall);
                return;
            }

            Bundle bundle = InCallFragment.getIncomingCallBundle(incomingNumber, Utility.getContactNameUsingNumber(incomingNumber, context), incomingProfileVN, isPSTNCall);
            Intent incomingCallActivity = new Intent(context, CallInScreenActivity.class);
            incomingCallActivity.putExtras(bundle);
            // NEW_TASK is required to start an activity from a receiver's non-activity context.
            // SINGLE_TOP reuses the call screen if it is already on top instead of stacking a
            // second one.
            incomingCallActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            incomingCallActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(incomingCallActivity);
        }
    }

    /**
     * Groups all unseen missed calls by profile and shows one missed-call notification per profile
     * that still resolves. Example: logs for profiles 1, 2, 1 give {1: [first, third], 2:
     * [second]} and two notifications. Nothing is shown when there are no logs or no active
     * profile.
     */
    public static void handleMissedCall() {
        if (DBG) {
            ZVLog.d(TAG, "Zalteria - Missed call");
        }

        ArrayList<ZKCallLog> callLogs = ZalteriaSDK.getCallHistoryManager().getAllUnseenMissedCallLogs();
        if (callLogs == null || callLogs.size() == 0) {
            return;
        }

        HashMap<Long, ArrayList<ZKCallLog>> callLogsMap = new HashMap<Long, ArrayList<ZKCallLog>>();

        for (int i = 0; i < callLogs.size(); i++) {
            ZKCallLog missedCall = callLogs.get(i);
            ArrayList<ZKCallLog> callLogArrayList = callLogsMap.get(missedCall.getProfileId());
            if (callLogArrayList == null) {
                callLogArrayList = new ArrayList<>();
            }
            callLogArrayList.add(missedCall);
            // Putting the list back after every add changes nothing for existing lists and is
            // needed for newly created ones.
            callLogsMap.put(missedCall.getProfileId(), callLogArrayList);
        }

        // HashMap iteration order is unspecified, so the order of the per-profile notifications is
        // not defined.
        Iterator<Map.Entry<Long, ArrayList<ZKCallLog>>> iterator = callLogsMap.entrySet().iterator();

        ZKProfile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        if (activeProfile == null) {
            return;
        }

        ZalteriaNotificationMgr zalteriaNotification = ZalteriaNotificationMgr.getInstance();
        // openScreen runs once before any notification, and it runs even if no profile resolves
        // below.
        zalteriaNotification.openScreen();

        while (iterator.hasNext()) {
            Map.Entry<Long, ArrayList<ZKCallLog>> pair = iterator.next();
            long profileId = pair.getKey();
            ArrayList<ZKCallLog> value = pair.getValue();

            ZKProfile zkProfile = ZalteriaSDK.getProfileManager().getProfileForProfilePkId(profileId);
            // Profiles that no longer resolve are skipped without a notification.
            if (zkProfile == null || value == null) {
                continue;
            }

            // The app icon badge is refreshed only for the active profile, using the SDK's
            // combined chat and IM count.
            if (activeProfile.getId() == profileId) {
                int totalMCBadgeCount = ZalteriaSDK.getIMManager().getChatAndIMBadgeCount();
                BadgeUtils.updateBadge(VykeApplication.getApplication(), totalMCBadgeCount);
            }

            zalteriaNotification.showMissedCallNotification(zkProfile, value);
        }
    }

}
