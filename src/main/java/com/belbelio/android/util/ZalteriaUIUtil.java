/*
 * Static UI helpers used across screens. They decide when a home-screen banner appears, using
 * visit counters kept in preferences, and can swap in a rating prompt that hides itself after a
 * delay. They check whether an SMS is affordable, first from cached bundles and balance and then
 * through an asynchronous price query. They launch the invite, compose, conversation, rating,
 * payment and support-mail flows, and convert display units. The only shared in-memory state is
 * the single static timer behind the banner auto-hide; every other piece of state lives in
 * preference counters and flags, each read and incremented on every check.
 */
package com.belbelio.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.R;
import com.belbelio.android.controller.InvitationAndRewardsController;
import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.CreateNewMsgActivity;
import com.belbelio.android.ui.activity.InviteFriendActivity;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.RatingDialogActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.fragments.ConversationFragment;
import com.belbelio.android.ui.fragments.CreateNewSmsBaseFragment;
import com.belbelio.android.ui.fragments.InviteFriendsDialogFragment;
import com.belbelio.android.ui.fragments.RatingDialogFragment;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKIdentifier;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.innerapi.IAContactsManager;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;
import com.zalteria.sdk.android.internal.innerapi.vyke.CreditBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds only static members; callers use the class directly and never keep an instance.
 */
public class ZalteriaUIUtil {
    public static final String INTENT_CONTACT_VIEW_COUNT = "intent_contact_view_count";
    private static final String TAG = ZalteriaUIUtil.class.getSimpleName();
    /**
     * Preference keys for per-location counters and flags; each counter starts at 1 when absent
     * and is incremented every time getCountAndUpdate reads it.
     */
    private static final String PREF_INVITE_FRIENDS_HOME = "invite_friends_home_count";
    private static final String PREF_NO_OF_TIME_SHOWN_INVITE_IN_HOME = "pref_no_of_time_shown_invite_in_home";
    private static final String PREF_NO_OF_TIME_SHOWN_INVITE_IN_CONTACT = "pref_no_of_time_shown_invite_in_contact";
    private static final String PREF_INVITE_FRIENDS_CONTACTS = "invite_friends_contacts_count";
    private static final String PREF_INVITE_FRIENDS_CALL_SCREEN = "invite_friends_call_screen_count";
    private static final String PREF_IS_RATING_INTERACTED = "pref_is_rating_interacted";

    /**
     * One timer shared by every banner; sendDelayUpdate replaces it and cancelBannerViewTimer
     * clears it, so at most one delayed hide is pending at a time.
     */
    private static Timer mWaitingTimer;

    public static void addInviteView(final LinearLayout mInviteBanner,
                                     final Fragment fragment) {
        // Nothing is touched when either argument is null, so an existing banner keeps its old
        // content in that case.
        if (mInviteBanner == null || fragment == null)
            return;
        // The banner is cleared before any early return below, so a disabled share option or a
        // missing profile leaves it empty rather than stale.
        mInviteBanner.removeAllViews();
        Context context = fragment.getActivity();
        if (!context.getResources().getBoolean(R.bool.SHARE_MY_NUMBER_option_enable))
            return;
        LayoutInflater mInflater = LayoutInflater.from(mInviteBanner.getContext());
        View inviteView = mInflater.inflate(R.layout.invite_friends_banner,
                null);
        TextView text;
        ImageView inviteImage = (inviteView.findViewById(R.id.invite_friend_image));
        text = (ZalteriaTextView) inviteView.findViewById(R.id.tv_invite_text);
        Drawable drawable;
        inviteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive after the fragment has detached, so the activity is re-read
                // and checked at click time rather than captured when the view is built.
                if (fragment != null && fragment.getActivity() != null) {
                    openInvieFriendDialog(fragment.getActivity());
                }
            }
        });
        // With invitation rewards, the rewards title and icon are shown; otherwise the text
        // depends on the active profile type, and with no active profile the banner is left empty.
        if (InvitationAndRewardsController.hasInvitationRewards()) {
            text.setText(Utility
                    .getStringResource(R.string.INVITATION_BAR_title));
            drawable = ThemeUtil.convertThemeDrawable(R.drawable.ic_contacts_friends);
        } else {
            ZKProfile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
            if (activeProfile == null)
                return;
            if (activeProfile.isSimProfile()) {
                text.setText(String.format(Utility.getStringResource(R.string.COMMON_Invite_contacts_to_Vyke_android),Utility.getAppName()));
            } else {
                text.setText(Utility
                        .getStringResource(R.string.COMMON_ShareMy_Number));
            }
            drawable = ThemeUtil.convertThemeDrawable(R.drawable.ic_invite_friends,
                    Utility.getColorResource(R.color.contact_invite_friend_icon_color));
        }
        // mutate() gives this view its own drawable state, so the tint applied by the theme
        // conversion does not change other users of the same resource.
        inviteImage.setImageDrawable(drawable.mutate());
        mInviteBanner.addView(inviteView);
    }

    /**
     * Replaces the banner content with a two-button rating prompt; only updateInviteBanner calls
     * it, and it is paired there with sendDelayUpdate so the prompt disappears on its own.
     */
    private static void addRatingBar(final LinearLayout mInviteBanner) {
        if (mInviteBanner == null)
            return;
        mInviteBanner.removeAllViews();
        final Context context = mInviteBanner.getContext();
        LayoutInflater mInflater = LayoutInflater.from(context);
        View inviteView = mInflater.inflate(R.layout.rating_view1, null);
        TextView mTextView = (ZalteriaTextView) inviteView.findViewById(R.id.tv_rating);
        Button mNotReallyBtn = (ZalteriaButton) inviteView.findViewById(R.id.rating_not_really);
        Button mYesBtn = (ZalteriaButton) inviteView.findViewById(R.id.rating_yes);

        mTextView.setText(String.format(Utility.getStringResource(R.string.RATING_BANNER_title), Utility.getAppName()));

        // The Yes button gets a generated coloured background, while the other button keeps the
        // style from the layout.
        Utility.setBackground(mYesBtn, new ZalteriaColorButton(mInviteBanner.getContext()).getDrawable());

        mNotReallyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRatingChoice(context, false);
            }
        });

        mYesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRatingChoice(context, true);
            }
        });
        mInviteBanner.addView(inviteView);
    }

    /**
     * Both rating buttons route through here, with isGood set to true for Yes and false for Not
     * really, before the rating screen opens.
     */
    static void handleRatingChoice(Context context, boolean isGood) {
        openRatingView(context, isGood);
    }

    /**
     * Chosen numbers from the multi-number picker go through here to sendInvitationMsg.
     */
    static void inviteNumber(final Activity activity, String number) {
        sendInvitationMsg(activity, number);
    }

    /**
     * Reports through status whether an SMS to these participants can be paid for. Only the first
     * participant's number picks the country and the price, while the price is multiplied by the
     * participant count. Some paths call status synchronously and others call it later from the
     * price query callback.
     */
    public static void canSendSms(final List<ZKParticipant> participants, final Activity activity, final ZKCallbacks.ZKGenericCallback<Boolean> status) {
        boolean canSend = false;
        // An empty or null list reports false at once, with no dialog.
        if (participants == null || participants.size() == 0) {
            status.onSuccess(canSend);
            return;
        }
        ZKParticipant participant = participants.get(0);
        final String countryFromPhoneNumber = ZKPhoneNumberUtil.getCountryFromPhoneNumber(participant.getMobileNumber(), true);
        ZVLog.d(TAG, "isSmsBundleAvailable Moibile number " + participant.getMobileNumber() + " country code " + countryFromPhoneNumber);
        final BalanceInfo info = Session.getInstance().balanceInfo;
        if (info != null) {
            List<CreditBundle> list = info.getBundleList();
            for (CreditBundle bundle : list) {
                ZVLog.d(TAG, "isSmsBundleAvailable " + bundle.getSms() + " area " + bundle.getAreas() + " expire " + bundle.getExpiry());
                // Any bundle with SMS left whose areas include the recipient's country wins at
                // once, before the balance is considered; e.g. a bundle with 10 SMS covering the
                // country returns true even with a zero balance.
                if (bundle.getSms() > 0 && bundle.getAreas().contains(countryFromPhoneNumber)) {
                    ZVLog.d(TAG, "isSmsBundleAvailable");
                    status.onSuccess(true);
                    return;
                }
            }
            final float balanceValue = info.getBalanceValue();
            // A positive balance needs the per-SMS price for the number, so the answer waits for
            // the asynchronous query below.
            if (balanceValue > 0) {
                final String currencyCode = CurrencyUtils.getDefaultCurrencyIfProvidedNotSupported(Utility.getDefaultCurrencyCode());
                InnerAPI.getVykeManager().queryCallPriceForPhoneNumber(participant.getMobileNumber(), currencyCode,
                        new IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback() {
                            @Override
                            public void onSuccess(HashMap<String, Double> map, String smsDiscount, boolean fromPartnerNumber, ZKTelephony.ZKPhoneNumberType numberType, String countryCode, String currency, int numCode, String regionName) {
                                try {
                                    if ( map != null) {
                                        // The price map is read under the key "SMS"; a missing
                                        // entry or a null map counts as not sendable.
                                        final Double smsCost = map.get("SMS");
                                        if (smsCost == null) {
                                            status.onSuccess( false);
                                        } else {
                                            ZVLog.d(TAG, "SMS cost is  " + smsCost+" and balanceValue is "+balanceValue);
                                            boolean canSend = false;
                                            // E.g. a price of 0.05 for three participants needs
                                            // 0.15, so a balance of 0.20 allows sending and 0.10
                                            // does not.
                                            if ((smsCost * participants.size()) <= balanceValue) {
                                                canSend = true;
                                            }
                                            ZVLog.d(TAG, "canSendSMS  " + canSend);
                                            // The insufficient-balance dialog is posted through
                                            // runOnUiThread so it is built on the UI thread,
                                            // whatever thread the price callback arrives on.
                                            if (!canSend && activity != null) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DialogUtil.showAlert(activity, Utility.getStringResource(R.string.SMS_Insufficient_blance_msg),
                                                                Utility.getStringResource(R.string.COMMON_Buy),
                                                                new ZalteriaDialog.OnPositiveButtonClickListener() {
                                                                    @Override
                                                                    public void onClick() {
                                                                        if (activity != null) {
                                                                            activity.runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // Buy opens the credit payment screen and finishes
                                                                                    // the calling activity, so the user does not come
                                                                                    // back to the unsent message.
                                                                                    final Intent intent = SimpleDefaultActivity.getIntent(activity, DefaultScreenResolver.ID_CREDIT_PAYMENT_TYPE);
                                                                                    activity.startActivity(intent);
                                                                                    activity.finish();
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                }, Utility.getStringResource(R.string.COMMON_cancel), null);
                                                    }
                                                });
                                            }
                                            // status gets the result right after the dialog is
                                            // posted, so the caller sees false before the user has
                                            // chosen Buy or Cancel.
                                            status.onSuccess(canSend);
                                        }

                                    } else {
                                        status.onSuccess(false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                // A failed price query is reported as not sendable and shows no
                                // dialog.
                                status.onSuccess(false);
                            }
                        });
            } else {
                // A zero or negative balance with no covering bundle shows the same buy dialog
                // without asking for a price.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.showAlert(activity, Utility.getStringResource(R.string.SMS_Insufficient_blance_msg),
                                    Utility.getStringResource(R.string.COMMON_Buy),
                                    new ZalteriaDialog.OnPositiveButtonClickListener() {
                                        @Override
                                        public void onClick() {
                                            if (activity != null) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        final Intent intent = SimpleDefaultActivity.getIntent(activity, DefaultScreenResolver.ID_CREDIT_PAYMENT_TYPE);
                                                        activity.startActivity(intent);
                                                        activity.finish();
                                                    }
                                                });
                                            }
                                        }
                                    }, Utility.getStringResource(R.string.COMMON_cancel), null);
                        }
                    });
                }
                status.onSuccess(canSend);
            }
        } else {
            // With no cached balance at all, false is reported without a dialog.
            ZVLog.d(TAG, "balanceInfo is null");
            status.onSuccess(canSend);
        }
}

    /**
     * Each call advances the call-screen counter. The invite shows on the 1st, 5th and 10th calls
     * and on every multiple of 15 (15, 30, 45, …).
     */
    public static boolean canShowInviteAfterCall() {
        boolean show = false;
        int inviteFriendsViewCount = getCountAndUpdate(PREF_INVITE_FRIENDS_CALL_SCREEN);
        if (inviteFriendsViewCount == 1 || inviteFriendsViewCount == 5 || inviteFriendsViewCount == 10 || inviteFriendsViewCount % 15 == 0) {
            show = true;
        }
        return show;
    }

    /**
     * Advances the given counter and decides visibility from it. Before anyone has been invited it
     * shows on every multiple of 5 (5, 10, 15, 20…). After an invite it shows on 5, 10 and 15, and
     * then only on odd multiples of 5 (25, 35, 45…), because (iteration + 5) % 10 == 0 holds
     * exactly when iteration ends in 5.
     */
    private static boolean canShowInviteBanner(String which) {
        int iteration = getCountAndUpdate(which);
        boolean result = false;
        boolean isInvited = ZalteriaPreferenceUtil.getInstance().getBooleanValue("is_somebody_invited", false);
        if (!isInvited) {
            // User has not invited anyone yet
            if (iteration % 5 == 0) {
                result = true;
            }
        } else {
            // After inviting someone
            if (iteration == 5 || iteration == 10 || iteration == 15 || (iteration + 5) % 10 == 0)
                result = true;
        }
        return result;
    }

    /**
     * Stops a pending banner hide; the field is nulled so the next sendDelayUpdate starts from a
     * fresh timer.
     */
    public static void cancelBannerViewTimer() {
        if (mWaitingTimer != null) {
            mWaitingTimer.cancel();
            mWaitingTimer = null;
        }
    }

    /**
     * Returns the stored value and then writes value + 1, so the first call for a key returns 1
     * and leaves 2 stored. Every caller therefore advances its counter just by checking it.
     */
    private static int getCountAndUpdate(String which) {
        int countShown = ZalteriaPreferenceUtil.getInstance().getIntValue(which, 1);
        ZalteriaPreferenceUtil.getInstance().setIntValue(which,
                (countShown + 1));
        return countShown;
    }

    public static Drawable getDrawableUsingId(int value, int dimensionWidth, int dimensionHeight) {
        Resources resources = Utility.getResource();
        // A drawable loaded from resources has empty bounds, so explicit bounds are set for code
        // that draws it at a given size.
        Drawable drawable = resources.getDrawable(value);
        drawable.setBounds(0, 0, dimensionWidth, dimensionHeight);
        return drawable;
    }

    /**
     * Once setRatingInteracted has stored true, updateInviteBanner never shows the rating prompt
     * again.
     */
    private static boolean isRatingViewInteracted() {
        return ZalteriaPreferenceUtil.getInstance().getBooleanValue(
                PREF_IS_RATING_INTERACTED, false);
    }

    public static boolean isReadOnlyChat(ZKChat chat) {
        // A null chat counts as writable. A chat is read-only if it is ReadOnly, Left or Inactive,
        // or if it is a vendor chat.
        return chat != null && (chat.getChatState() == ZKChat.ZKChatState.ReadOnly || chat.getChatState() == ZKChat.ZKChatState.Left || chat.getChatState() == ZKChat.ZKChatState.Inactive || chat.isVendorChat());
    }

    public static boolean isTablet(Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // Uses the smallest screen width, so the answer does not change with rotation; 600dp and
        // above counts as a tablet.
        return config.smallestScreenWidthDp >= 600;
    }

    public static void openCreateSMSView(Activity activity, boolean isSendSMS) {
        // Without contacts read permission nothing opens; 501 is the request code passed along
        // with the permission check.
        if (!PermissionUtil.hasContactsReadPermission(activity, 501))
            return;

        ZKProfile currentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        boolean isPSTNSupported = Utility.getResource().getBoolean(R.bool.SIM_PROFILE__pstn__enable);
        // A SIM profile on a build with PSTN disabled cannot compose here, so an alert explains
        // why. The message depends on whether the user also has a non-SIM profile, and the app
        // name is filled into either text.
        if (currentProfile != null && currentProfile.isSimProfile() && !isPSTNSupported) {
            String app_name = Utility.getStringResource(R.string.APP_name);
            String msg = Utility.getStringResource(R.string.SIM_PROFILE__pstn__not_supported_and_user_dont_have_vn);
            List<ZKProfile> nonSimProfiles = ZalteriaSDK.getProfileManager().getAllNonSimProfile();
            if (nonSimProfiles != null && nonSimProfiles.size() > 0) {
                msg = Utility.getStringResource(R.string.SIM_PROFILE__pstn__not_supported_and_user_has_vn);
            }
            DialogUtil.showAlert(activity, Utility.getStringResource(R.string.APP_name), String.format(msg, app_name), Utility.getStringResource(R.string.COMMON_ok), null, null, null);
        } else {
            // On a dual-pane main menu, a plain compose request (not a send-SMS request) opens
            // contact selection in the side pane instead of a new activity.
            if (activity instanceof MainMenuItemsActivity && ((MainMenuItemsActivity) activity).isDualPane() && !isSendSMS) {
                ((MainMenuItemsActivity) activity).showSmsContactSelectionInDualPane(isSendSMS);
            } else {
                final Intent intent = new Intent(activity, CreateNewMsgActivity.class);
                if (isSendSMS) {
                    // The bundle flag passed to CreateNewMsgActivity is the same value as
                    // isSendSMS.
                    intent.putExtras(CreateNewSmsBaseFragment.getCreateNewSMSBundle(true));
                } else {
                    intent.putExtras(CreateNewSmsBaseFragment.getCreateNewSMSBundle(false));
                }
                activity.startActivity(intent);
            }
        }
    }
    
    /**
     * With rewards enabled, the invite dialog fragment is shown only when the controller allows
     * it; otherwise nothing happens. The cast needs the activity to be a BaseActivity.
     */
    public static void openInvieFriendDialog(Activity activity) {
        if (InvitationAndRewardsController.hasInvitationRewards()) {
            if (InvitationAndRewardsController.canShowInviteDialog()) {
                FragmentManager fm = ((BaseActivity) activity).getSupportFragmentManager();
                InviteFriendsDialogFragment inviteFriendsDialogFragment = new InviteFriendsDialogFragment();
                inviteFriendsDialogFragment.show(fm, "invite_friends");
            }
        } else {
            ZKProfile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
            // SIM profiles open the invite activity marked as not coming from the home screen;
            // every other case, including no active profile, falls back to composing an SMS.
            if (activeProfile != null && activeProfile.isSimProfile()) {
                Intent intent = new Intent(activity, InviteFriendActivity.class);
                intent.putExtra("is_from_home", false);
                activity.startActivity(intent);
            } else {
                openCreateSMSView(activity, true);
            }
        }
    }

    private static void openRatingView(Context context, boolean isGood) {
        // A null context is ignored, so a banner click after teardown does nothing.
        if (context == null){
            return;
        }
        Intent intent = new Intent(context,RatingDialogActivity.class);
        intent.putExtras(RatingDialogFragment.getBundle(isGood));
        context.startActivity(intent);
    }

    public static float pixelsToSp(float pixel) {
        // Uses the system-wide display metrics, not the activity's resources; with scaledDensity
        // 2.0, 30 pixels become 15 sp.
        float scaledDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;
        return pixel / scaledDensity;
    }

    /**
     * Buy opens the credits screen through the main menu. With needToFinish, the activity is
     * closed after either button, so the user never returns to the screen that ran out of credit.
     */
    public static void purchaseConfirmationDialog(int messageResId, final Activity activity,  final boolean needToFinish) {
        DialogUtil.showAlert(activity, Utility.getStringResource(messageResId), Utility.getStringResource(R.string.COMMON_Buy), new ZalteriaDialog.OnPositiveButtonClickListener() {
            @Override
            public void onClick() {
                final Intent intent = MainMenuItemsActivity.getMainMenuItemIntent(activity, DefaultScreenResolver.ID_CREDIT_PAYMENT_TYPE, Utility.getStringResource(R.string.CREDITS_title));
                activity.startActivity(intent);
                if(needToFinish)
                    activity.finish();
            }
        }, Utility.getStringResource(R.string.COMMON_cancel), new ZalteriaDialog.OnNegativeButtonClickListener() {
            @Override
            public void onClick() {
                if (needToFinish) {
                    activity.finish();
                }
            }
        });
    }

    public static void purchaseConfirmationDialogWithOk(int messageResId, final Activity activity, final boolean needToFinish){
        // Single-button variant: OK only closes the activity when needToFinish is true.
        DialogUtil.showAlert(activity, Utility.getStringResource(messageResId), new ZalteriaDialog.OnPositiveButtonClickListener() {
            @Override
            public void onClick() {
                if (needToFinish){
                    activity.finish();
                }
            }
        });
    }

    /**
     * Schedules the banner to become GONE after 9 seconds. Any earlier pending hide is cancelled
     * first, so a new prompt restarts the countdown.
     */
    private static void sendDelayUpdate(final LinearLayout mInviteBanner,
                                        final Fragment fragment) {
        cancelBannerViewTimer();
        mWaitingTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (mInviteBanner != null) {
                    // The task runs on the timer's own thread, so it must reach the UI thread
                    // through the activity and skips the hide when the fragment has detached.
                    if (fragment.getActivity() == null)
                        return;
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mInviteBanner.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        mWaitingTimer.schedule(task, 9 * 1000);
    }

    private static void sendInvitationMsg(Activity activity, String number) {
        List<String> sendTo = new ArrayList<>();
        // The number is reduced to bare format first; an empty result sends nothing and shows no
        // toast.
        String formattedNumber = InnerAPI.getContactsManager().toBareFormat(number);
        if (TextUtils.isEmpty(formattedNumber))
            return;
        sendTo.add(formattedNumber);
        if (sendTo.isEmpty()) {
            return;
        }
        // The invite is sent as a one-element list through the account manager, and a fixed
        // English toast confirms it.
        InnerAPI.getAccountManager().invite(sendTo);
        Toast.makeText(activity, "Invitation Sent",
                Toast.LENGTH_SHORT).show();
    }

    public static void sendSupportMail(Activity activity) {
        String msg = Utility.getStringResource(R.string.SUPPORT_email_support);
        String subject = Utility.getAppName() + " " + Utility.getStringResource(R.string.MENU_support);
        String[] to = new String[1];
        to[0] = Utility.getStringResource(R.string.SUPPORT_EMAIL_email);
        // The argument order must match the placeholders in the body resource: device name, OS
        // version, build code, version name and registered number.
        String body = String.format(
                Utility.getStringResource(R.string.SUPPORT_MAIL_body_content),
                "Android " + AndroidUtils.getDeviceName(), //Device
                AndroidUtils.getOsVersion(), //OS Version
                AndroidUtils.getAppVersionCode(), //Build Version
                AndroidUtils.getAppVersionName(), //App Version
                ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber() //Phone Number
        );
        Utility.sendMail(to, subject, body, activity);
    }

    public static void setImageDimension(ZalteriaRoundImageView imageView, Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Phones size by screen width. Tablets use the shorter side, so the avatar stays the same
        // in landscape.
        int side = metrics.widthPixels;

        Context context = activity.getApplicationContext();
        if (isTablet(context)) {
            side = Math.min(metrics.widthPixels, metrics.heightPixels);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        // Square side is 17% of that length; e.g. 1080 px gives (int) 183.6 = 183 px. The existing
        // params must be RelativeLayout params or the cast fails.
        params.width = ((int) (side * 0.17));
        params.height = params.width;
        imageView.setLayoutParams(params);
    }

    public static void setRatingInteracted() {
        ZalteriaPreferenceUtil.getInstance().setBooleanValue(
                PREF_IS_RATING_INTERACTED, true);
    }

    public static void setTopBottonButtonPadding(View view) {
        // The converted value of 33 is truncated to int and set as top and bottom padding; left
        // and right padding are overwritten with 0.
        int padding = (int) Utility.convertPixelsToDp(33);
        view.setPadding(0, padding, 0, padding);
    }

    public static void showCreditBalanceBar(View view) {

        // A missing cached balance triggers a fetch, and the field is read again afterwards. If it
        // is still null, the text view is left unchanged.
        if (Session.getInstance().balanceInfo == null) {
            ZVLog.d(TAG, "showCreditBalanceBar Balance Null try to fetch from server");
            Utility.getUserCreditInfo();
        }
        BalanceInfo balanceInfo = Session.getInstance().balanceInfo;
        if (balanceInfo == null) {
            return;
        }

        ZalteriaTextView mResult = (ZalteriaTextView) view
                .findViewById(R.id.tvAvailableAmount);
        // In limited/unlimited purchase mode the bar shows whether any bundle exists instead of an
        // amount; a null or empty bundle list counts as none.
        if (Utility.getResource().getBoolean(R.bool.SUPPORT_LIMITED_UNLIMITED_PURCHASE)) {
            if (balanceInfo.getBundleList() != null && balanceInfo.getBundleList().size() != 0) {
                mResult.setText(Utility
                        .getStringResource(R.string.BUNDLES_Purchased_unlimited));
            } else {
                mResult.setText(Utility
                        .getStringResource(R.string.EMPTY_Bundle_purchase_required));
            }
        } else {
            mResult.setText(balanceInfo.getFormattedBalance());
        }
    }

    private static void showDialogForChooseNo(final Activity activity,
                                              List<String> list) {
        // Dialog with no title that lists candidate numbers; it closes on back or on an outside
        // touch, and its cancel and dismiss listeners do nothing.
        final Dialog dialog = new Dialog(activity);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(
                R.layout.multi_number_contact_selection_list_row, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ;
            }

        });
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ;
            }
        });
        final ListView listView = dialog.findViewById(R.id.dialoglist);
        // Row resource 0 is passed because the adapter's getView inflates its own row layout.
        final DialogListAdapter adapter = new DialogListAdapter(activity, 0, list);
        listView.setAdapter(adapter);
        dialog.show();
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Tapping a row invites that number and closes the dialog, so at most one number
                // is invited per dialog.
                inviteNumber(activity, adapter.getItem(position));
                dialog.dismiss();
            }
        });
    }

    /**
     * returns smaller screen width in dp
     */
    public static int smallerScreenWidthDp(Context context) {
        // Same configuration value that isTablet compares against 600, returned raw for callers
        // with their own thresholds.
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        return config.smallestScreenWidthDp;
    }

    public static void sortAccordingToCount(ArrayList<IAContactsManager.TopCountry> list) {
        // Sorts in place, largest contactCount first; a null element compares equal to anything,
        // so it stays where the sort leaves it.
        Collections.sort(list, new TopCountryComparator());
    }

    public static float spToPixel(float sp) {
        float scaledDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;
        return sp * scaledDensity;
    }

    public static void startConversationActivity(Context context, long chatId,
                                                 boolean goToIntermediateScreen, boolean buyCredits, boolean showChatInfo) {
        // Shortcut with no referral code; it passes null to the same bundle builder as the
        // overload that takes one.
        final Intent intent = new Intent(context,ConversationActivity.class);
        intent.putExtras(ConversationFragment.getChatBundle(chatId, goToIntermediateScreen, buyCredits, showChatInfo,null));
        context.startActivity(intent);
    }

    public static void updateAvailability(ZKProfile profile, ImageView availability) {
        // Off and Do Not Disturb each show their own icon; any other status hides the view and
        // clears its image, so no earlier icon stays attached.
        if (profile.getAvailabilityStatus() == ZKProfile.Availability.Off) {
            availability.setVisibility(View.VISIBLE);
            availability.setImageResource(R.drawable.icons_large_power_off);
        } else if (profile.getAvailabilityStatus() == ZKProfile.Availability.DoNotDisturb) {
            availability.setVisibility(View.VISIBLE);
            availability.setImageResource(R.drawable.ic_action_profile_dnt);
        } else {
            availability.setVisibility(View.GONE);
            availability.setImageBitmap(null);
        }
    }

    /**
     * Decides the home banner state on each call. It always hides first, then advances the home
     * counter through canShowInviteBanner. When that allows it, the banner is made visible; the
     * rating prompt replaces the content only on the conditions below, and otherwise the current
     * content is left alone.
     */
    public static void updateInviteBanner(LinearLayout mInviteBanner,
                                          Fragment fragment) {
        if (mInviteBanner == null || fragment == null)
            return;
        mInviteBanner.setVisibility(View.GONE);
        boolean canShowView = false;
        String which = null;
        if (canShowInviteBanner(PREF_INVITE_FRIENDS_HOME)) {
            which = PREF_NO_OF_TIME_SHOWN_INVITE_IN_HOME;
            canShowView = true;
        }
        if (canShowView) {
            mInviteBanner.setVisibility(View.VISIBLE);
            if (!isRatingViewInteracted()) {
                // The shown counter advances only while the rating prompt is still unanswered.
                // Starting at 1, the 4th, 8th, 12th… visible banners switch to the rating prompt,
                // which then hides itself after 9 seconds.
                int numberOfTimeShown = getCountAndUpdate(which);
                if (numberOfTimeShown % 4 == 0) {
                    addRatingBar(mInviteBanner);
                    sendDelayUpdate(mInviteBanner, fragment);
                    return;
                }
            }
        } else {
            mInviteBanner.setVisibility(View.GONE);
        }
    }
    
    /**
     * Uses the insufficient-balance message and never finishes the activity.
     */
    public static void purchaseConfirmationDialogWithOk(final Activity activity) {
        purchaseConfirmationDialogWithOk(R.string.CREATE_PROFILE_InsufficientBalance, activity, false);
    }
    
    /**
     * Buy/Cancel variant with the insufficient-balance message; the activity stays open after
     * either button.
     */
    public static void purchaseConfirmationDialog(final Activity activity) {
        purchaseConfirmationDialog(R.string.CREATE_PROFILE_InsufficientBalance, activity, false);
    }

    public static void startConversationActivity(Context context, long chatId,
                                                 boolean goToIntermediateScreen, boolean buyCredits, boolean showChatInfo,String referralCode) {
        // Same as the shorter overload but forwards the referral code into the chat bundle.
        final Intent intent = new Intent(context,ConversationActivity.class);
        intent.putExtras(ConversationFragment.getChatBundle(chatId, goToIntermediateScreen, buyCredits, showChatInfo,referralCode));
        context.startActivity(intent);
    }

    /**
     * Only identifiers that are not Zalteria ones are offered for invitation. One number is invited
     * directly, several open a chooser, and none does nothing.
     */
    public static void openInvieFriendDialog(Activity activity,boolean showSharingOption, ZKContact contact) {
        if (InvitationAndRewardsController.hasInvitationRewards()) {
            if (InvitationAndRewardsController.canShowInviteDialog()) {
                FragmentManager fm = ((BaseActivity) activity).getSupportFragmentManager();
                InviteFriendsDialogFragment inviteFriendsDialogFragment = new InviteFriendsDialogFragment();
                inviteFriendsDialogFragment.show(fm, "invite_friends");
            }
        } else {
            ZKProfile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
            // Only identifiers that fail isZalteria() are collected; a null or empty identifier
            // list leaves allNumbers empty.
            List<String> allNumbers = new ArrayList<>();
            List<ZKIdentifier> identifiers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(contact);
            if (identifiers != null && identifiers.size() > 0) {
                for (int index = 0; index < identifiers.size(); index++) {
                    ZKIdentifier identifier = identifiers.get(index);
                    if (!identifier.isZalteria()) {
                        allNumbers.add(identifier.getValue());
                    }
                }
            }
            // The collected numbers are used only for SIM profiles; other profiles, or no active
            // profile, go to SMS compose without them.
            if (activeProfile != null && activeProfile.isSimProfile()) {
                if (allNumbers.size() == 1) {
                    String number = allNumbers.get(0);
                    sendInvitationMsg(activity,number);
                } else if (allNumbers.size() > 1){
                    showDialogForChooseNo(activity, allNumbers);
                }
            } else {
                openCreateSMSView(activity, true);
            }
        }
    }

    /**
     * Adapter for the number picker; each row shows one number string, and the selection marker is
     * always hidden.
     */
    private static class DialogListAdapter extends ArrayAdapter<String> {

        DialogListAdapter(Context context, int row,
                                 List<String> list) {
            super(context, row, list);
        }

        static class ViewHolder {
            TextView name;
            ImageView selectedItem;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Recycled rows reuse the holder stored in the tag, so findViewById runs only when a
            // row is first inflated.
            if (view == null) {
                LayoutInflater mInflater = LayoutInflater
                        .from(getContext());
                view = mInflater.inflate(R.layout.number_selection_row, null);
                holder = new ViewHolder();
                holder.name = view.findViewById(R.id.profile_name);
                holder.selectedItem = view.findViewById(R.id.selected_item);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.selectedItem.setVisibility(View.GONE);
            holder.name.setText(getItem(position));
            return view;
        }
    }

    private static class TopCountryComparator implements
            Comparator<IAContactsManager.TopCountry> {
        @Override
        public int compare(IAContactsManager.TopCountry lhs,
                           IAContactsManager.TopCountry rhs) {
            if (lhs == null || rhs == null)
                return 0;
            // Subtracting left from right gives descending order; e.g. counts 12 and 30 return 18,
            // so 30 sorts first.
            return rhs.contactCount - lhs.contactCount;
        }
    }
}
