package com.belbelio.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.BuildConfig;
import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jaltebex.VykeApplication;
import com.melbezo.logger.UtilsKt;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKIdentifier;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.ZKContactGroup;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Helpers shared by the app's screens: resources and units, keyboard, credit and currency, the
 * outgoing-call entry, chats, and the address book.
 */
public class Utility {

    private static final String TAG = Utility.class.getSimpleName();

    /**
     * Request code of the call permission request. The activities that host call buttons pass
     * its result on to moveCallScreen.
     */
    private static final int REQUEST_CODE_CALL_PERMISSIONS = 509;

    private static final String PREF_DEFAULT_CURRENCY_CODE = "default_currency_code";
    private static final String ACTION_UPDATE_CREDIT_INFO = "com.belbelio.update_credit_info";

    /**
     * Network modes stored under "network_mode" by the network switch screen.
     */
    private static final int NETWORK_MODE_LOCAL_ACCESS = 1;
    private static final int NETWORK_MODE_CALLBACK = 2;

    /**
     * Tells a caller of moveToCallScreen whether the call was placed.
     */
    public interface OnCallScreenListener {
        void onCallScreen(boolean success);
    }

    /**
     * The call waiting for the call permissions, placed by moveCallScreen.
     */
    private static String sPendingCallNumber;
    private static String sPendingCallName;
    private static boolean sPendingCallIsPSTN;
    private static OnCallScreenListener sPendingCallListener;

    // ---------------------------------------------------------------------------------------
    // Resources and units
    // ---------------------------------------------------------------------------------------

    public static Resources getResource() {
        return VykeApplication.getApplication().getResources();
    }

    public static String getStringResource(int resId) {
        return getResource().getString(resId);
    }

    public static int getColorResource(int resId) {
        return ContextCompat.getColor(VykeApplication.getApplication(), resId);
    }

    /**
     * A null view is ignored.
     */
    public static void setBackground(View view, Drawable background) {
        if (view != null) {
            view.setBackground(background);
        }
    }

    public static float convertDpToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResource().getDisplayMetrics());
    }

    public static float convertSpToPixel(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResource().getDisplayMetrics());
    }

    public static float convertPixelsToDp(float px) {
        return px / getResource().getDisplayMetrics().density;
    }

    public static float getDeviceWidthInDp() {
        DisplayMetrics metrics = getResource().getDisplayMetrics();
        return metrics.widthPixels / metrics.density;
    }

    /**
     * The app's display name.
     */
    public static String getAppName() {
        return getStringResource(R.string.APP_name);
    }

    /**
     * True for the "vykeapp" build flavour; other flavours use the alternative look of some
     * widgets.
     */
    public static boolean isVykeApp() {
        return "vykeapp".equals(BuildConfig.FLAVOR);
    }

    /**
     * The flag drawable named flag_ and the lower-case ISO country code, for example "flag_se" for
     * Sweden. Unknown or empty codes give R.drawable.unknown.
     */
    public static int getFlagResource(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return R.drawable.unknown;
        }
        int resId = getResource().getIdentifier("flag_" + countryCode.toLowerCase(Locale.ROOT), "drawable",
                VykeApplication.getApplication().getPackageName());
        return resId != 0 ? resId : R.drawable.unknown;
    }

    /**
     * The icon of a phone number type; null and UNKNOWN give R.drawable.unknown.
     */
    public static int getMobileNumberTypeResourse(ZKTelephony.ZKPhoneNumberType phoneType) {
        if (phoneType == ZKTelephony.ZKPhoneNumberType.MOBILE) {
            return R.drawable.icon_mobile;
        } else if (phoneType == ZKTelephony.ZKPhoneNumberType.LANDLINE) {
            return R.drawable.ic_contact_icon_mobile;
        }
        return R.drawable.unknown;
    }

    /**
     * The drawable tinted with the theme's base colour.
     */
    public static Drawable getColorImage(int drawableId, Activity activity) {
        return getColorImage(drawableId, activity, ThemeUtil.getThemeBaseColor());
    }

    /**
     * The drawable tinted with the given colour. The drawable is mutated, so other users of the
     * same resource keep their colour.
     */
    public static Drawable getColorImage(int drawableId, Activity activity, int color) {
        Drawable drawable = ContextCompat.getDrawable(activity, drawableId).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * "MOBILE" and "mobile" both give "Mobile".
     */
    public static String capitalizeFirstChar(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault())
                + text.substring(1).toLowerCase(Locale.getDefault());
    }

    /**
     * Rounds a rate to the digits of a calling fee, half up. For example 0.12345 gives 0.123.
     */
    public static double formatNumber(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(PriceUtils.FRACTION_DIGITS_IN_CALLING_FEE,
                RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Rounds to the given number of decimals, half up. For example (5.06, 1) gives 5.1.
     */
    public static float formatNumberWitDecimalCount(double value, int decimalCount) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return (float) value;
        }
        return BigDecimal.valueOf(value).setScale(Math.max(decimalCount, 0), RoundingMode.HALF_UP).floatValue();
    }

    // ---------------------------------------------------------------------------------------
    // Keyboard, views, notifications
    // ---------------------------------------------------------------------------------------

    /**
     * Hides the soft keyboard shown for the view, or for the focused view when none is given.
     */
    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        View target = view != null ? view : activity.getCurrentFocus();
        if (target == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Shows the view and slides it down into place from above its own height.
     */
    public static void slideToBottom(View view) {
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(500);
        view.startAnimation(animation);
    }

    /**
     * Detaches the drawables of a view tree so its bitmaps can be freed when the screen goes.
     */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            if (imageView.getDrawable() != null) {
                imageView.getDrawable().setCallback(null);
            }
            imageView.setImageDrawable(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }

    /**
     * A Crouton message at the top of the activity, shown on the UI thread.
     */
    public static void showInAppNotification(final Activity activity, final int messageResId, final Style style) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Crouton.makeText(activity, messageResId, style).show();
            }
        });
    }

    /**
     * This app's page in the Play Store app. Nothing happens on a device without it.
     */
    public static void openAppInGooglePlay(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ZVLog.e(TAG, "openAppInGooglePlay: no store app");
        }
    }

    /**
     * The system settings page of this app, where permissions can be granted.
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * True when an app can send e-mail.
     */
    public static boolean isMailConfigured(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        return intent.resolveActivity(activity.getPackageManager()) != null;
    }

    /**
     * Opens a mail app with the recipients, subject and body filled in.
     */
    public static void sendMail(String[] to, String subject, String body, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    // ---------------------------------------------------------------------------------------
    // Credit and currency
    // ---------------------------------------------------------------------------------------

    /**
     * Refreshes the balance. The last balance the SDK cached is put into the Session at once if
     * the Session has none; the fresh one follows from the server. On success the Session holds
     * the new balance, is marked unchanged, and "com.belbelio.update_credit_info" is broadcast
     * locally so the screens showing credit redraw.
     */
    public static void getUserCreditInfo() {
        final IAVykeModuleManager vykeManager = InnerAPI.getVykeManager();
        if (Session.getInstance().balanceInfo == null) {
            BalanceInfo cached = vykeManager.getCachedBalance();
            if (cached != null) {
                storeBalance(cached);
            }
        }
        vykeManager.getBalance(new IAVykeModuleManager.GetCreditCallback() {
            @Override
            public void onResult(int errorCode, BalanceInfo balance) {
                if (errorCode != 200 || balance == null) {
                    ZVLog.d(TAG, "getUserCreditInfo failed: " + errorCode);
                    return;
                }
                storeBalance(balance);
                Session.getInstance().setUserCreditChanged(false);
                LocalBroadcastManager.getInstance(VykeApplication.getApplication())
                        .sendBroadcast(new Intent(ACTION_UPDATE_CREDIT_INFO));
            }
        });
    }

    private static void storeBalance(BalanceInfo balance) {
        Session session = Session.getInstance();
        session.balanceInfo = balance;
        session.userCreditBalance = balance.getBalanceValue();
        session.userCreditCurrencyCode = balance.getCurrencyCode();
        session.mVykeBalanceformatted = balance.getFormattedBalance();
        session.mVykeBalanceTariff = balance.getTariffName();
    }

    /**
     * Puts the low-credit banner texts into the Session: the balance in its currency as
     * finalValue, and the top-up prompt as message.
     */
    public static void getMessageForCreditBanner(float balance, String currencyCode) {
        Session session = Session.getInstance();
        session.finalValue = PriceUtils.getLocalizedValue(balance, PriceUtils.FRACTION_DIGITS_IN_PRICE_VALUE,
                true, false, currencyCode, false);
        session.message = getStringResource(R.string.CREDITS_Top_up_text);
    }

    /**
     * The user's currency: the one Google Play reported (stored by GetPlayCurrencyCodeUtil, whose
     * read is requested here and throttled there), else the currency of the device locale, else
     * the app's fallback currency.
     */
    public static String getDefaultCurrencyCode() {
        GetPlayCurrencyCodeUtil.updateCurrency(VykeApplication.getApplication());
        String currencyCode = ZalteriaPreferenceUtil.getInstance().getStringValue(PREF_DEFAULT_CURRENCY_CODE, null);
        if (!TextUtils.isEmpty(currencyCode)) {
            return currencyCode;
        }
        try {
            Currency currency = Currency.getInstance(Locale.getDefault());
            if (currency != null) {
                return currency.getCurrencyCode();
            }
        } catch (IllegalArgumentException e) {
            // The locale has no country, so no currency.
        }
        return CurrencyUtils.getDefaultCurrencyIfProvidedNotSupported(null);
    }

    public static void setDefaultCurrencyCode(String currencyCode) {
        ZalteriaPreferenceUtil.getInstance().setStringValue(PREF_DEFAULT_CURRENCY_CODE, currencyCode);
    }

    // ---------------------------------------------------------------------------------------
    // Calls
    // ---------------------------------------------------------------------------------------

    /**
     * Libphonenumber check in the user's region (a number with a leading "+" or "00" may be of
     * any region). Numbers of country codes the configuration exempts from validation pass too.
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        String region = SettingsManager.getInstance().getIsoCode();
        if (TextUtils.isEmpty(region)) {
            region = ZKPhoneNumberUtil.DEFAULT_REGION_CODE;
        }
        String number = phoneNumber.startsWith("00") ? "+" + phoneNumber.substring(2) : phoneNumber;
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parsed = util.parse(number, region.toUpperCase(Locale.ROOT));
            return util.isValidNumber(parsed)
                    || ZKConfigHelper.getInstance().getIgnoreCountryCodeForVerification().contains(parsed.getCountryCode());
        } catch (NumberParseException e) {
            return false;
        }
    }

    /**
     * The outgoing-call entry. A free (app-to-app) call, or a paid call in the VoIP network mode,
     * is placed through ZalteriaCallManager and the call screen opens. A paid call in the local
     * access mode is set up with the server and dialled as a GSM call to the call-through number;
     * in the callback mode the server is asked to call the user back. Missing permissions are
     * asked for first with request code 509; the host activity then calls moveCallScreen, which
     * places the waiting call. The listener, when given, hears whether the call was placed.
     */
    public static void moveToCallScreen(Activity activity, String phoneNumber, String contactName,
                                        boolean isPSTN, OnCallScreenListener listener) {
        if (activity == null || TextUtils.isEmpty(phoneNumber)) {
            notifyCallScreen(listener, false);
            return;
        }
        List<String> missing = getMissingCallPermissions(activity, isPSTN);
        if (!missing.isEmpty()) {
            sPendingCallNumber = phoneNumber;
            sPendingCallName = contactName;
            sPendingCallIsPSTN = isPSTN;
            sPendingCallListener = listener;
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE_CALL_PERMISSIONS);
            return;
        }
        startCall(activity, phoneNumber, contactName, isPSTN, listener);
    }

    /**
     * Places the call that waited for the permission answer. Without the permissions the call is
     * dropped and its listener hears false.
     */
    public static void moveCallScreen(Activity activity) {
        if (sPendingCallNumber == null) {
            return;
        }
        String phoneNumber = sPendingCallNumber;
        String contactName = sPendingCallName;
        boolean isPSTN = sPendingCallIsPSTN;
        OnCallScreenListener listener = sPendingCallListener;
        sPendingCallNumber = null;
        sPendingCallName = null;
        sPendingCallListener = null;

        if (!getMissingCallPermissions(activity, isPSTN).isEmpty()) {
            notifyCallScreen(listener, false);
            return;
        }
        startCall(activity, phoneNumber, contactName, isPSTN, listener);
    }

    private static int getNetworkMode() {
        return ZalteriaPreferenceUtil.getInstance().getIntValue("network_mode", 0);
    }

    /**
     * A VoIP call needs the call permissions, a local access call the permission to dial, a
     * callback call none.
     */
    private static List<String> getMissingCallPermissions(Activity activity, boolean isPSTN) {
        int networkMode = isPSTN ? getNetworkMode() : 0;
        if (networkMode == NETWORK_MODE_CALLBACK) {
            return new ArrayList<>();
        }
        if (networkMode == NETWORK_MODE_LOCAL_ACCESS) {
            List<String> missing = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.CALL_PHONE);
            }
            return missing;
        }
        return PermissionUtil.getCallPermissions(activity);
    }

    private static void startCall(final Activity activity, final String phoneNumber, String contactName,
                                  boolean isPSTN, final OnCallScreenListener listener) {
        int networkMode = isPSTN ? getNetworkMode() : 0;
        if (networkMode == NETWORK_MODE_LOCAL_ACCESS || networkMode == NETWORK_MODE_CALLBACK) {
            startNetworkModeCall(activity, phoneNumber, networkMode, listener);
            return;
        }

        ZalteriaCallManager callManager = ZalteriaCallManager.getInstance();
        callManager.makeCall(phoneNumber, isPSTN);
        // makeCall sets the current call only when it dials, so no call means nothing was placed.
        if (!callManager.isInCall()) {
            notifyCallScreen(listener, false);
            return;
        }
        // The extras of an outgoing call screen, as InCallFragment reads them.
        Intent intent = new Intent(activity, CallInScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(InCallFragment.ARG_MOBILE_NUMBER, phoneNumber);
        intent.putExtra(InCallFragment.ARG_CONTACT_NAME, TextUtils.isEmpty(contactName) ? phoneNumber : contactName);
        intent.putExtra(InCallFragment.ARG_PROFILE_ID, callManager.getCurrentCall().profile.getProfileNumber());
        intent.putExtra(InCallFragment.ARG_IS_PSTN_CALL, isPSTN);
        activity.startActivity(intent);
        notifyCallScreen(listener, true);
    }

    /**
     * Local access: once the server has the destination, the call-through number is dialled as
     * a GSM call. Callback: the server calls the user back. The active profile's number is the
     * one the call is made from.
     */
    private static void startNetworkModeCall(final Activity activity, String phoneNumber, final int networkMode,
                                             final OnCallScreenListener listener) {
        ZKProfile profile = ZalteriaSDK.getProfileManager().getActiveProfile();
        if (profile == null) {
            notifyCallScreen(listener, false);
            return;
        }
        ZKCallbacks.ZKCommonCallback callback = new ZKCallbacks.ZKCommonCallback() {
            @Override
            public void onSuccess() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (networkMode == NETWORK_MODE_LOCAL_ACCESS) {
                            String accessNumber = InnerAPI.getVykeManager().getCallThroughNumber();
                            if (TextUtils.isEmpty(accessNumber)) {
                                showInAppNotification(activity, R.string.COMMON_Error_occured, Style.ALERT);
                                notifyCallScreen(listener, false);
                                return;
                            }
                            activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", accessNumber, null)));
                        }
                        notifyCallScreen(listener, true);
                    }
                });
            }

            @Override
            public void onError(int code, String reason) {
                ZVLog.d(TAG, "network mode " + networkMode + " call failed: " + code + " " + reason);
                showInAppNotification(activity, R.string.COMMON_Error_occured, Style.ALERT);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyCallScreen(listener, false);
                    }
                });
            }
        };
        if (networkMode == NETWORK_MODE_LOCAL_ACCESS) {
            InnerAPI.getVykeManager().setUpLocalAccessCallWithDestination(phoneNumber, profile.getProfileNumber(), callback);
        } else {
            InnerAPI.getVykeManager().setUpCallbackCallWithDestination(phoneNumber, profile.getProfileNumber(), callback);
        }
    }

    private static void notifyCallScreen(OnCallScreenListener listener, boolean success) {
        if (listener != null) {
            listener.onCallScreen(success);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Chats and messages
    // ---------------------------------------------------------------------------------------

    private static ArrayList<ZKParticipant> toParticipants(long contactId, String name, String phoneNumber) {
        ZKParticipant participant = new ZKParticipant();
        participant.setContactId(contactId);
        participant.setDisplayName(name);
        participant.setMobileNumber(phoneNumber);
        ArrayList<ZKParticipant> participants = new ArrayList<>();
        participants.add(participant);
        return participants;
    }

    /**
     * Creates (or finds) the SMS chat with one number, sent from the given profile. Returns the
     * chat id, or a negative value on failure (see checkErrorForChatId).
     */
    public static long createChatForSMS(long contactId, String name, String phoneNumber, String profileId) {
        return ZalteriaSDK.getProfileManager().composeSMSChatWithParticipants(
                toParticipants(contactId, name, phoneNumber), profileId);
    }

    /**
     * True, after telling the user, when the chat id is an error: -4 for an invalid number, any
     * other negative value for a chat that could not be created.
     */
    public static boolean checkErrorForChatId(long chatId, Activity activity) {
        if (chatId >= 0) {
            return false;
        }
        int messageResId = chatId == -4 ? R.string.CALLING_Invalid_phone_number_msg
                : R.string.ALERT_couldnt_create_conversation;
        showInAppNotification(activity, messageResId, Style.ALERT);
        return true;
    }

    /**
     * Opens the free (app-to-app) chat with the number, creating it when needed.
     */
    public static void moveToMsgScreen(Activity activity, long contactId, String name, String phoneNumber) {
        long chatId = ChatUtil.createChat(toParticipants(contactId, name, phoneNumber), activity, false);
        if (chatId >= 0) {
            ChatUtil.openConversationPage(activity, chatId, false);
        }
    }

    /**
     * Sends a text to the number, as a free message or as an SMS from the active profile.
     */
    public static void sendMessage(Activity activity, long contactId, String name, String phoneNumber,
                                   String message, boolean isFreeMessage) {
        long chatId;
        ZKProfile profile = ZalteriaSDK.getProfileManager().getActiveProfile();
        if (isFreeMessage) {
            chatId = ZalteriaSDK.getIMManager().composeChatWithParticipants(toParticipants(contactId, name, phoneNumber));
        } else {
            if (profile == null) {
                showInAppNotification(activity, R.string.ALERT_couldnt_create_conversation, Style.ALERT);
                return;
            }
            chatId = createChatForSMS(contactId, name, phoneNumber, profile.getProfileId());
        }
        if (checkErrorForChatId(chatId, activity)) {
            return;
        }
        MessageUtils messageUtils = new MessageUtils(chatId);
        messageUtils.setBody(message);
        messageUtils.setValidFor(-1);
        if (!isFreeMessage) {
            messageUtils.setChatType(ZKChat.ZKChatType.SMS);
            messageUtils.setSenderAlias(profile.getProfileNumber());
        }
        messageUtils.sendMessage();
    }

    /**
     * A one-to-one chat is named after the other person (name, else number); a group chat by its
     * own name, else by its members' names.
     */
    public static String getChatName(ZKChat chat) {
        if (chat == null) {
            return "";
        }
        List<ZKParticipant> participants = chat.getParticipants();
        if (!chat.isGroupChat() && participants != null && !participants.isEmpty()) {
            ZKParticipant participant = participants.get(0);
            return !TextUtils.isEmpty(participant.getDisplayName()) ? participant.getDisplayName()
                    : participant.getMobileNumber();
        }
        if (!TextUtils.isEmpty(chat.chatName())) {
            return chat.chatName();
        }
        StringBuilder builder = new StringBuilder();
        if (participants != null) {
            for (ZKParticipant participant : participants) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(!TextUtils.isEmpty(participant.getDisplayName()) ? participant.getDisplayName()
                        : participant.getMobileNumber());
            }
        }
        return builder.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Contacts and contact lists
    // ---------------------------------------------------------------------------------------

    /**
     * The address book name of the number, or null without a match or without contacts access.
     */
    public static String getContactNameUsingNumber(String phoneNumber, Context context) {
        if (TextUtils.isEmpty(phoneNumber) || context == null
                || !PermissionUtil.hasContactsReadPermission(context)) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The first SDK contact with this number, or null.
     */
    public static ZKContact getContactUsingNumber(String phoneNumber) {
        List<ZKContact> contacts = ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumber(phoneNumber);
        return contacts == null || contacts.isEmpty() ? null : contacts.get(0);
    }

    /**
     * The contact's thumbnail as the SDK stores it, or null.
     */
    public static Bitmap getThumbnailUsingContact(ZKContact contact) {
        String path = ZalteriaSDK.getContactsManager().getContactThumbnail(contact);
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The address book photo (the large one when asked and present), or null.
     */
    public static InputStream getImageFromContactBookAsStream(long contactId, boolean preferHighres) {
        Context context = VykeApplication.getApplication();
        if (!PermissionUtil.hasContactsReadPermission(context)) {
            return null;
        }
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, preferHighres);
    }

    public static String getFirstName(long contactId) {
        return readStructuredName(contactId, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
    }

    public static String getFamilyName(long contactId) {
        return readStructuredName(contactId, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
    }

    /**
     * One column of the contact's structured name; "" when there is none.
     */
    private static String readStructuredName(long contactId, String column) {
        Context context = VykeApplication.getApplication();
        if (!PermissionUtil.hasContactsReadPermission(context)) {
            return "";
        }
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{column},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
                null);
        if (cursor == null) {
            return "";
        }
        try {
            String value = cursor.moveToFirst() ? cursor.getString(0) : null;
            return value == null ? "" : value;
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds a device-local contact with a name, a mobile number and, when given, a photo.
     */
    public static boolean saveContact(ContentResolver resolver, String firstName, String lastName,
                                      String phoneNumber, byte[] photo) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                .build());
        if (!TextUtils.isEmpty(phoneNumber)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }
        if (photo != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo)
                    .build());
        }
        return applyContactOperations(resolver, ops);
    }

    /**
     * Writes the edited names, the changed numbers (an emptied number is removed) and, when
     * given, the new photo (replacing the present one when photoPresent).
     */
    public static boolean editContact(ContentResolver resolver, long contactId, String firstName, String familyName,
                                      ArrayList<ZKIdentifier> changedIdentifiers, byte[] photo, boolean photoPresent) {
        long rawContactId = getRawContactId(resolver, contactId);
        if (rawContactId < 0) {
            return false;
        }
        String rawSelection = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        String[] nameArgs = {String.valueOf(rawContactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        if (hasData(resolver, rawSelection, nameArgs)) {
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(rawSelection, nameArgs)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, null)
                    .build());
        } else {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName)
                    .build());
        }

        if (changedIdentifiers != null) {
            for (ZKIdentifier identifier : changedIdentifiers) {
                // The identifier id is the phone row's id in the contacts provider.
                Uri phoneUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, identifier.getIdentifierId());
                if (TextUtils.isEmpty(identifier.getValue())) {
                    ops.add(ContentProviderOperation.newDelete(phoneUri).build());
                } else {
                    ops.add(ContentProviderOperation.newUpdate(phoneUri)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, identifier.getValue())
                            .build());
                }
            }
        }

        if (photo != null) {
            String[] photoArgs = {String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
            if (photoPresent && hasData(resolver, rawSelection, photoArgs)) {
                ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(rawSelection, photoArgs)
                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo)
                        .build());
            } else {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo)
                        .build());
            }
        }
        return applyContactOperations(resolver, ops);
    }

    /**
     * Removes the contact with all its raw contacts.
     */
    public static boolean deleteContact(ContentResolver resolver, long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return resolver.delete(contactUri, null, null) > 0;
    }

    private static long getRawContactId(ContentResolver resolver, long contactId) {
        Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);
        if (cursor == null) {
            return -1;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    private static boolean hasData(ContentResolver resolver, String selection, String[] selectionArgs) {
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID},
                selection, selectionArgs, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    private static boolean applyContactOperations(ContentResolver resolver, ArrayList<ContentProviderOperation> ops) {
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (RemoteException | OperationApplicationException | RuntimeException e) {
            ZVLog.e(TAG, "contacts update failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The display name of a contact list.
     */
    public static String getContactGroupName(ZKContactGroup contactGroup) {
        if (contactGroup == null || contactGroup.getGroupName() == null) {
            return "";
        }
        return contactGroup.getGroupName();
    }

    /**
     * Creates a contact list and returns its id.
     */
    public static long createContactGroup(String name) {
        return InnerAPI.getContactsManager().createContactList(name);
    }

    /**
     * Creates the named contact list unless one with that name exists; returns its id.
     */
    public static long createContactList(String name) {
        ArrayList<ZKContactGroup> lists = InnerAPI.getContactsManager().getAllContactLists();
        if (lists != null) {
            for (ZKContactGroup list : lists) {
                if (name.equals(list.getGroupName())) {
                    return list.getGroupId();
                }
            }
        }
        return InnerAPI.getContactsManager().createContactList(name);
    }

    // ---------------------------------------------------------------------------------------
    // Profiles
    // ---------------------------------------------------------------------------------------

    /**
     * True when any profile already has this name, ignoring case.
     */
    public static boolean isDuplicateProfileName(String profileName) {
        return isDuplicateProfileName(null, profileName);
    }

    /**
     * As above, not counting the profile being renamed.
     */
    public static boolean isDuplicateProfileName(ZKProfile renamedProfile, String profileName) {
        ArrayList<ZKProfile> profiles = ZalteriaSDK.getProfileManager().getAllProfile();
        if (profiles == null || profileName == null) {
            return false;
        }
        for (ZKProfile profile : profiles) {
            if (renamedProfile != null && profile.getId() == renamedProfile.getId()) {
                continue;
            }
            if (profileName.equalsIgnoreCase(profile.getProfileName())) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Images and files
    // ---------------------------------------------------------------------------------------

    /**
     * The gallery's small thumbnail file of an image, or null.
     */
    @SuppressWarnings("deprecation")
    public static String getImageMediaThumbnailsPathByID(Context context, int imageId) {
        Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), imageId,
                MediaStore.Images.Thumbnails.MINI_KIND, new String[]{MediaStore.Images.Thumbnails.DATA});
        return readFirstString(cursor);
    }

    /**
     * The gallery's small thumbnail file of a video, or null.
     */
    @SuppressWarnings("deprecation")
    public static String getVideoMediaThumbnailsPathByID(Context context, int videoId) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Thumbnails.DATA},
                MediaStore.Video.Thumbnails.VIDEO_ID + " = ? AND " + MediaStore.Video.Thumbnails.KIND + " = ?",
                new String[]{String.valueOf(videoId), String.valueOf(MediaStore.Video.Thumbnails.MINI_KIND)}, null);
        return readFirstString(cursor);
    }

    private static String readFirstString(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Decodes the image, scaled down by powers of two to about the screen size. Null when the
     * file is not an image.
     */
    public static Bitmap getBitmap(Activity activity, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSide) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Saves the bitmap as a JPEG in the app's private files and returns its path, or null.
     */
    public static String saveImageToInternalStorage(Activity activity, Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            return null;
        }
        File file = new File(activity.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            ZVLog.e(TAG, "saveImageToInternalStorage failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Moves the app's log files from its private log folder into the given folder, where the log
     * screen lists and shares them.
     */
    public static void moveAllLogFileToExternalStorage(Context context, String folderPath) {
        File source = UtilsKt.getRootLogFile(context);
        if (source == null || TextUtils.isEmpty(folderPath)) {
            return;
        }
        File[] logFiles = source.listFiles();
        if (logFiles == null || logFiles.length == 0) {
            return;
        }
        File target = new File(folderPath);
        if (target.equals(source) || (!target.exists() && !target.mkdirs())) {
            return;
        }
        for (File logFile : logFiles) {
            if (!logFile.isFile()) {
                continue;
            }
            File destination = new File(target, logFile.getName());
            if (!logFile.renameTo(destination) && MediaFile.copyFile(logFile, destination)) {
                logFile.delete();
            }
        }
    }
}
