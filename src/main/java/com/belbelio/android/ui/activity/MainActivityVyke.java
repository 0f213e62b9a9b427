/*
 * The home screen activity: it sets up the toolbar and the home fragment, sends notification and
 * launch intents on to the right screen, and shows a bar above the toolbar while a call is active.
 * It also finishes in-app purchases. It connects a Play Billing client, sends each owned purchase
 * to the server for verification, consumes it when the server returns 0, then broadcasts a payment
 * message that PaymentMessageListener shows as a toast. Consumed new-profile and renew-profile
 * purchases only add one to the "EXPORT_OPTION_TYPE" preference counter. The profile-sync
 * listeners later take one from that counter and broadcast the success message. Receivers, the
 * billing connection and the call-state listener are set up in onCreate and released in onDestroy.
 */
package com.belbelio.android.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.fennevan.permission.MPermission;
import com.fennevan.permission.MPermissionListener;
import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.controller.Session;
import com.belbelio.android.db.PurchaseDAO;
import com.belbelio.android.db.PurchaseItem;
import com.belbelio.android.db.PurchaseScreenType;
import com.belbelio.android.model.Call;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.adapter.InviteFriendsContactAdapter;
import com.belbelio.android.ui.fragments.FreeCallFailDialogFragment;
import com.belbelio.android.ui.fragments.NewHomeScreenFragment;
import com.belbelio.android.ui.fragments.UserBusyDialogFragment;
import com.belbelio.android.util.ConfigurationUtils;
import com.belbelio.android.util.CurrencyUtils;
import com.belbelio.android.util.PaymentMessageType;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.StringUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.VersionManager;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZKTelephonyHelper;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage;
import com.zalteria.sdk.android.internal.profile.ProfileSyncListener;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

/**
 * This activity will be used to be main screen
 *
 */
public class MainActivityVyke extends BaseActivity implements FreeCallFailDialogFragment.ZalteriaDialogCancelListener, ZalteriaCallManager.CallStatusListener {

    private static final String TAG = MainActivityVyke.class.getSimpleName();
    /**
     * Every debug log in this class is wrapped in a check on this flag, so while it is true all of
     * those logs run.
     */
    private final static boolean DBG = true;

    /**
     * Its height is set in onCreate and again each time updateCallStateView runs, so the toolbar
     * grows and shrinks with the call bar.
     */
    private Toolbar mToolbar;

    /**
     * This activity registers itself with this manager in onCreate and unregisters in onDestroy,
     * so statusChange and updateCallTime only arrive while it exists.
     */
    private ZalteriaCallManager mZalteriaCallManager;
    /**
     * Created and added only on a fresh start; after recreation it is looked up from the fragment
     * manager instead.
     */
    private NewHomeScreenFragment homeScreenFragment;
    com.belbelio.android.util.VersionManager versionManager = new com.belbelio.android.util.VersionManager();
    private PaymentMessageListener paymentMessageListener;
    /**
     * Passed to the billing client builder, so purchases made while the client is connected come
     * back through its onPurchasesUpdated.
     */
    private PurchasesUpdatedListenerHelper purchasesUpdatedListenerHelper; // google play billing
    /**
     * Built in handleGooglePlayPendingPurchase during onCreate; handleLastPurchase,
     * consumePurchase and onDestroy all use it after that.
     */
    private BillingClient billingClient = null; // google play billing
    /**
     * Set to true when billing setup returns OK, and back to false when the service disconnects.
     */
    private boolean isBillingConnected = false; // google play billing
    private UserUnAuthorizedListener userUnAuthorizedListener;
    /**
     * calTime shows the call timer or hold text through setCallStatus; callContactName shows the
     * caller's name or number in the call bar.
     */
    private ZalteriaTextView calTime, callContactName;
    /**
     * Public and static, so any class can switch it; while it is false, updatePurchase ignores
     * every purchase handed to it.
     */
    public static boolean canHandlePurchase = true; // google play billing
    /**
     * Its click opens the network switch screen, and onResume picks its icon from the
     * "network_mode" preference.
     */
    private ImageView mGsmImageView;

    /**
     * Routes a launch or notification intent by its extras. An incoming call wins first, then a
     * message or missed call, then rewards. A null intent does nothing.
     */
    private void checkForIntents(Intent intent) {
        if (intent != null) { //Intent for message notifications
            Bundle bundle = intent.getExtras();
            // The rewards flag is read from the intent first and, if false, from the bundle, so
            // either place can request the rewards dialog.
            boolean isForRewards = intent.getBooleanExtra("is_for_rewards", false);
            if (bundle != null) {
                boolean isIncomingCall = bundle.getBoolean("isCallIncoming", false);
                boolean isForMessage = bundle.getBoolean("is_for_message", false);
                boolean isForMissedCall = bundle.getBoolean("intent_is_missed_call", false);

                if (!isForRewards) {
                    isForRewards = bundle.getBoolean("is_for_rewards", false);
                }
                if (isIncomingCall) {
                    Intent in = new Intent(this, CallInScreenActivity.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    in.putExtras(bundle);
                    // Request code 104 pairs with onActivityResult, which shows the busy dialog
                    // when the call screen returns RESULT_OK with a phone number.
                    startActivityForResult(in, 104);
                } else if (isForMessage || isForMissedCall) {
                    String profileId = bundle.getString("BR_PROFILE_ID");
                    // A notification may target a profile other than the active one. Its profile
                    // id is used when present, and the SIM profile otherwise.
                    ZKProfile currentProfile = ZalteriaSDK.getProfileManager().getActiveProfile(), requiredProfile;
                    ZVLog.d(TAG, "profileId ,  " + profileId);
                    if (!TextUtils.isEmpty(profileId)) {
                        requiredProfile = ZalteriaSDK.getProfileManager().getProfileForProfileId(profileId);
                    } else {
                        requiredProfile = ZalteriaSDK.getProfileManager().getSimProfile();
                        profileId = requiredProfile != null ? requiredProfile.getProfileId() : null;
                    }
                    // If either the active profile or the target profile cannot be found, no
                    // screen is opened.
                    if (currentProfile == null || requiredProfile == null) {
                        return;
                    }
                    // Ids are compared case-insensitively, and the active profile is changed only
                    // when it differs, so a notification for the current profile does not reset
                    // it.
                    if (!profileId.equalsIgnoreCase(currentProfile.getProfileId())) {
                        ZalteriaSDK.getProfileManager().setCurrentProfile(requiredProfile);
                    }
                    Intent aIntent;
                    // For messages, SMS is chosen over voicemail, and anything else opens the
                    // general message list. Missed calls open the recents screen.
                    if (isForMessage) {
                        boolean isForIM = bundle.getBoolean("is_for_im", false);
                        boolean isForSMS = bundle.getBoolean("is_for_sms", false);
                        boolean isForVoiceMail = bundle.getBoolean("is_for_voice_mail", false);
                        if (isForSMS) {
                            aIntent = MainMenuItemsActivity.getMainMenuItemIntent(this, DefaultScreenResolver.ID_PROFILE_SMS);
                        } else if (isForVoiceMail) {
                            aIntent = MainMenuItemsActivity.getMainMenuItemIntent(this, DefaultScreenResolver.ID_PROFILE_VOICE_MAIL);
                        } else {
                            aIntent = MainMenuItemsActivity.getMainMenuItemIntent(this, DefaultScreenResolver.ID_MESSAGE_FRAGMENT);
                        }
                    } else {
                        aIntent = MainMenuItemsActivity.getMainMenuItemIntent(this, DefaultScreenResolver.ID_RECENT_FRAGMENT);
                    }
                    startActivity(aIntent);
                } else if (isForRewards) {
                    startActivity(new Intent(this, RewardsDialogActivity.class));
                    // Opening rewards during a call finishes this activity, so it is not left on
                    // the back stack behind the dialog.
                    if (ZalteriaCallManager.getInstance().isInCall()) {
                        finish();
                    }
                }
            } else {
                if (isForRewards) {
                    startActivity(new Intent(this, RewardsDialogActivity.class));
                }
            }
        }
    }

    /**
     * Checks whether the purchased product is one of the top up packages and verifies it as a top up
     */
    private void checkForTop(Purchase purchase) {
        // The device's default currency is passed through CurrencyUtils, which may substitute a
        // supported default, before the top-up packages are requested.
        String currencyCode = CurrencyUtils.getDefaultCurrencyIfProvidedNotSupported(Utility.getDefaultCurrencyCode());
        InnerAPI.getAccountManager().getTopUpPackagesFromNetwork(currencyCode, new IAAccountManager.GetTopUpPackagesCallback() {
            @Override
            public void onSuccess(List<TopUpPackage> packages) {
                // Results are checked on the UI thread because verifyTopUpFromServer, and the
                // consume step it leads to, post their own UI-thread work from there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (packages.size() > 0) {
                            for (int i = 0; i < packages.size(); i++) {
                                // Only the purchase's first product id is compared,
                                // case-insensitively, with each package name; the first match
                                // triggers a single verification and stops the loop.
                                if (purchase.getProducts().get(0).equalsIgnoreCase(packages.get(i).getPackageName())) {
                                    verifyTopUpFromServer(purchase, PurchaseScreenType.TOP_UP);
                                    return;
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
            }
        });
    }

    /**
     * Needs API 33, which is why onCreate checks SDK_INT before calling it. All three listener
     * callbacks are empty, so no result of the request is acted on here.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private void checkNotificationPermission() {
        MPermission.askPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new MPermissionListener() {
                    @Override
                    public void denied(@NotNull List<String> permissions) {}

                    @Override
                    public void granted() {}

                    @Override
                    public void neverAskAgain(@NotNull List<String> permissions) {}
                });
    }

    /**
     * Returns a RippleDrawable with the required ripple colour and the required background
     */
    public static RippleDrawable getBackgroundDrawable(int pressedColour, Drawable backgroundDrawable) {
        // The ripple colour comes from a one-entry state list, the given drawable is the content,
        // and passing no mask lets the ripple fill the content's bounds.
        ColorStateList pressedState = getPressedState(pressedColour);

        return new RippleDrawable(pressedState, backgroundDrawable, null);
    }

    /**
     * Returns a cursor over every phone row in the contacts provider, sorted by display name with
     * localized collation. It returns null when the app lacks contact permission. The caller owns
     * the cursor and must close it; the click handler in onCreate runs this on a worker thread.
     */
    public static Cursor getCursorForAllNumbers() {
        Context context = ZalteriaSDK.getApplicationContext();
        boolean permission = PermissionHelper.hasContactWRPermission(context);
        if (!permission) {
            return null;
        }
        return context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,  null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    /**
     * A single empty state set matches every view state, so the given colour is used in all
     * states, including pressed.
     */
    public static ColorStateList getPressedState(int pressedColour) {
        int[][] states = new int[][]{
                new int[]{}
        };
        int[] colors = new int[]{
                pressedColour
        };
        return new ColorStateList(states, colors);
    }

    /**
     * The listener is attached before build() because the builder needs it. enablePendingPurchases
     * lets pending purchases be reported. When setup finishes with OK, purchases still owned from
     * earlier sessions are handled right away.
     */
    private void handleGooglePlayPendingPurchase() { // google play billing
        purchasesUpdatedListenerHelper = new PurchasesUpdatedListenerHelper();

        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListenerHelper)
                .enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(DBG)
                    Timber.d("onBillingSetupFinished() called with: billingResult = [" + billingResult + "]");
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    isBillingConnected = true;
                    // Runs only after a successful setup, so the query in handleLastPurchase goes
                    // to a connected client.
                    handleLastPurchase();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isBillingConnected = false;
                if(DBG)
                Timber.d("onBillingServiceDisconnected() called");
            }
        });
    }

    /**
     * Queries owned in-app purchases and handles them on the UI thread. Only non-null purchases
     * with at least one product and in the PURCHASED state reach updatePurchase; pending ones are
     * skipped and will show up again on a later query.
     */
    private void handleLastPurchase() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(DBG) Timber.d("handleUnConsumedPurchase:getResponseCode %s", billingResult.getResponseCode());
                                if(DBG) Timber.d("handleUnConsumedPurchase:getPurchasesList size %s",  purchases.size());
                                // An empty list does nothing; the response code is only logged,
                                // not checked, before the list is walked.
                                if(purchases.size() >0){
                                    for(int i=0;i<purchases.size();i++){
                                        Purchase purchase = purchases.get(i);
                                        if(purchase != null){
                                            if(DBG)
                                                Timber.d("getUnConsumedPurchase:purchase %s state is %s", purchase.toString(), purchase.getPurchaseState());
                                            if(purchase.getProducts().size() >0 && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                                                updatePurchase(purchase);
                                            }
                                        }
                                    }

                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Handle profile updates
     */
    private void handleProfileUpdateListener() {
        // Each new-profile event uses up one count of the shared "EXPORT_OPTION_TYPE" counter,
        // which consumePurchase raises. For example, a count of 2 broadcasts VN_Success and stores
        // 1; a count of 0 sends nothing.
        ProfileSyncListener.getInstance().registerOnNewProfileAddedListener(() -> {
            ZalteriaPreferenceUtil instance = ZalteriaPreferenceUtil.getInstance();
            int exportOptionType = instance.getIntValue("EXPORT_OPTION_TYPE", 0);
            if (exportOptionType > 0) {
                Intent intent = new Intent(("ZALTERIA_PAYMENT_MESSAGE_INTENT"));
                intent.putExtra("PAYMENT_MESSAGE_ID", PaymentMessageType.VN_Success.ordinal());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                exportOptionType--;
                // The stored value is clamped at 0, so it can never go negative.
                ZalteriaPreferenceUtil.getInstance().setIntValue("EXPORT_OPTION_TYPE", exportOptionType < 0 ? 0 : exportOptionType);
            }
        });

        // Works like the new-profile listener but broadcasts VN_Renew_Success. Both listeners draw
        // on the same counter, so either event uses a count, whichever purchase type raised it.
        ProfileSyncListener.getInstance().registerOnProfileExpireTimeUpdateListener(() -> {
            ZalteriaPreferenceUtil instance = ZalteriaPreferenceUtil.getInstance();
            int exportOptionType = instance.getIntValue("EXPORT_OPTION_TYPE", 0);
            if(DBG)
            Timber.d("IAP_VN_RENEW_SUCCESS_NOTIFY  count %s", exportOptionType);
            if (exportOptionType > 0) {
                Intent intent = new Intent(("ZALTERIA_PAYMENT_MESSAGE_INTENT"));
                intent.putExtra("PAYMENT_MESSAGE_ID", PaymentMessageType.VN_Renew_Success.ordinal());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                exportOptionType--;
                ZalteriaPreferenceUtil.getInstance().setIntValue("EXPORT_OPTION_TYPE", exportOptionType < 0 ? 0 : exportOptionType);
            }
        });
    }

    /**
     * Moves the files from the legacy folder to the scoped storage folder, once
     */
    private void moveFiles() {
        // The flag is set only after the whole copy ends without an IOException, so a failed move
        // is tried again on the next onResume.
        if (ZalteriaPreferenceUtil.getInstance().getBooleanValue("FILE_MOVED_FOR_SCOPE_STORAGE", false)) {
//            do nothing
        } else {
            String oldFolderString = Utility.getStringResource(R.string.APP_name);
            // The new scoped-storage folder and the legacy folder are both built from the app-name
            // string resource, passed twice to ConfigurationUtils.
            String constructFolderString = ConfigurationUtils.constructFolderString(oldFolderString, Utility.getStringResource(R.string.APP_name));
            String legacyFolder = ConfigurationUtils.constructLegacyFolderString(oldFolderString, Utility.getStringResource(R.string.APP_name));
            try {
                // Moves the whole legacy tree into the new folder through the recursive helper.
                copyDirectoryOneLocationToAnotherLocation(new File(legacyFolder), new File(constructFolderString));
                ZalteriaPreferenceUtil.getInstance().setBooleanValue("FILE_MOVED_FOR_SCOPE_STORAGE", true);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Shows or hides the call bar and sizes the toolbar to the action bar height plus the bar. For
     * example, if the action bar resolves to 168 px and convertDpToPixel(32) returns 96, the
     * toolbar becomes 264 px during a call and 168 px without one.
     */
    private void updateCallStateView() {
    Call call = ZalteriaCallManager.getInstance().getCurrentCall();
    TypedValue typedValue = new TypedValue();
    int actionBarHeight = 0;
    int callTopItemHeight = 0;
    // Calculate ActionBar height
    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
        actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
    }
    ViewGroup.LayoutParams layoutParams = mToolbar.getLayoutParams();
    LinearLayout callTopBarLayout = (LinearLayout) findViewById(R.id.call_top_bar_view);
    if (call != null) {
        callTopItemHeight = (int) Utility.convertDpToPixel(32);
        callTopBarLayout.setMinimumHeight(callTopItemHeight);
        callTopBarLayout.setVisibility(View.VISIBLE);
        final ZalteriaCallManager callManager = ZalteriaCallManager.getInstance();

        // The saved contact name for the call's number is looked up, and the raw number is shown
        // when no name is found.
        String name = Utility.getContactNameUsingNumber(callManager.getCurrentCall().mobileNumber, this);
        if (TextUtils.isEmpty(name)) {
            name = callManager.getCurrentCall().mobileNumber;
        }
        final String finalName = name;
        // The click checks isInCall again because the call may end after the bar was drawn. In
        // that case the tap does nothing.
        callTopBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inCallIntent = new Intent(MainActivityVyke.this, CallInScreenActivity.class);
                inCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                inCallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                inCallIntent.putExtra("isFromBackScreen", true);
                if (callManager.isInCall()) {
                    inCallIntent.putExtra("mPhoneNumber", callManager.getCurrentCall().mobileNumber);
                    inCallIntent.putExtra("mContactName", finalName);
                    inCallIntent.putExtra("isCallIncoming", callManager.getCurrentCall().isIncoming);
                    startActivity(inCallIntent);
                }
            }
        });
        // The background is a ripple in the given pressed colour drawn over a solid fill of the
        // answer button colour.
        callTopBarLayout.setBackground(MainActivityVyke.getBackgroundDrawable(268435456, new ColorDrawable(ContextCompat.getColor(this, R.color.answer_btn_color))));

        // The status bar colour changes with the bar: call colour while the bar shows, the brand
        // dark colour otherwise.
        setStatusBarColor(getResources().getColor(R.color.call_top_item_color));
        callContactName.setText(name);
    } else {
        // With no call, the click listener and name are cleared and the bar is removed from
        // layout, so callTopItemHeight stays 0.
        callTopBarLayout.setOnClickListener(null);
        callContactName.setText("");
        callTopBarLayout.setVisibility(View.GONE);
        setStatusBarColor(getResources().getColor(R.color.brand_base_dark_color));
    }
    layoutParams.height = actionBarHeight + callTopItemHeight;
    mToolbar.setLayoutParams(layoutParams);
    // The toolbar is set as the action bar again after its layout params change.
    setSupportActionBar(mToolbar);
}

    /**
     * Recursively moves a file or directory tree into targetLocation, returning quietly if the
     * source does not exist. Directories are walked child by child. The first child failure is
     * kept and thrown once all children have been tried, and each plain file is moved with
     * FileUtils.moveFile.
     */
    public void copyDirectoryOneLocationToAnotherLocation(File sourceLocation
            , File targetLocation) throws IOException {
        if (!sourceLocation.exists()) {
            return;
        }
        try {
            if (sourceLocation.isDirectory()) {
                if (!targetLocation.exists()) {
                    // mkdir creates only the last level, so the target's parent must already exist
                    // for the children to land.
                    targetLocation.mkdir();
                }

                String[] children = sourceLocation.list();
                IOException failure = null;
                for (int i = 0; i < children.length; i++) {
                    File child = new File(sourceLocation, children[i]);
                    File targetChild = new File(targetLocation, children[i]);
                    // A file that fails is passed on only after the others were moved.
                    try {
                        copyDirectoryOneLocationToAnotherLocation(child, targetChild);
                    } catch (IOException e) {
                        // Only the first failure is kept; later ones are dropped once one is
                        // recorded.
                        if (failure == null) {
                            failure = e;
                        }
                    }
                }
                if (failure != null) {
                    throw failure;
                }
            } else {
                FileUtils.moveFile(sourceLocation, targetLocation);//No i18n
            }
        } catch (Exception e) {
            // Exceptions are printed and passed to the caller as an IOException.
            e.printStackTrace();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    /**
     * Listener for handling all Telephony events
     *
     * @param intent
     */
    @Override
    public void handleTelephonyEvent(Intent intent) {
        // The SDK helper takes the event type from the broadcast intent. statusChange calls this
        // on the UI thread, so the Handler below is bound to the main looper.
        ZKTelephony.TelephonyEventType eventType = ZKTelephonyHelper.getEventType(intent);
        ZVLog.d(TAG, "Call handling : " + eventType);
        // handle Event here
        switch (eventType) {
            // A busy user, an error and a call end all refresh the screen 500 ms later, after the
            // call manager has had time to clear the current call, which removes the bar.
            case UserIsBusy:
            case TelephonyError:
            case CallEnded:
                // update ui to reflect call ended
               new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateCallStateView(); // refresh screen to remove call top bar
                    }
                }, 500L);
                break;

            case InCall:
                //handle call in progress
                ZKTelephony.MediaState mediaState = ZKTelephonyHelper.getMediaState(intent);
                switch (mediaState) {
                    case ACTIVE:
                        // Once media is active, the volume keys control the voice-call stream
                        // while this activity is in front.
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        break;
                    default:
                        break;
                }
                break;
            case StartCalling:
                ZVLog.d(TAG, "StartCalling : ");
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Matches the request code used when forwarding an incoming call in checkForIntents.
        if (requestCode == 104) {
            if (resultCode == Activity.RESULT_OK) {
                showUserBusyDialog(data.getStringExtra("PARAM_PHONE_NUMBER"));
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class overload takes a theme overlay and a flag; the layout is inflated after
        // it and before any findViewById call.
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.main_menu_screen_vyke);
        // Marks the app as running in the shared Session.
        Session.getInstance().isAppRunning = true;
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mZalteriaCallManager = ZalteriaCallManager.getInstance();
        // When the resource flag is set, the toolbar starts at 75% of the action bar height; for
        // example, 168 px becomes 126 px after the int cast.
        if(getResources().getBoolean(R.bool.HOMESCREEN_Resize_the_view)){
            int actionBarHeight = 0;
            TypedValue typedValue = new TypedValue();
            // Calculate ActionBar height
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            }
            ViewGroup.LayoutParams layoutParams = mToolbar.getLayoutParams();
            layoutParams.height = (int) (actionBarHeight * 0.75);
            mToolbar.setLayoutParams(layoutParams);
        }

        calTime = findViewById(R.id.cal_time);
        callContactName = findViewById(R.id.cal_contact_name);
        mGsmImageView = findViewById(R.id.gsm_image_view);
        mGsmImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toSwitch = new Intent(MainActivityVyke.this, NetworkSwitchActivity.class);
                // mIsTablet is read when the icon is clicked, after the tablet check further down
                // in onCreate has set it.
                toSwitch.putExtra("is_tablet", mIsTablet);
                startActivity(toSwitch);
            }
        });

        // The network switch icon stays wired up but hidden when the build does not support
        // network switching.
        if(!getResources().getBoolean(R.bool.SUPPORT_network_switch)){
            mGsmImageView.setVisibility(View.GONE);
        }

        setSupportActionBar(mToolbar);
        // The launch intent is routed here; intents delivered later to the running activity go
        // through onNewIntent.
        checkForIntents(getIntent());

        // Tablets keep free rotation; phones are locked to portrait.
        if (ZalteriaUIUtil.isTablet(this)) {
            //allow rotation for tablet
            mIsTablet = true;
        } else {
            //disable rotation for phones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // After recreation the fragment manager has already restored the fragment, so adding a new
        // one would stack two home fragments in content_frame.
        if (savedInstanceState == null) {
            homeScreenFragment = new NewHomeScreenFragment();
            // The launch extras are handed to the home fragment as its arguments.
            homeScreenFragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, homeScreenFragment).commit();
        } else {
            homeScreenFragment = (NewHomeScreenFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        }

        ImageView mInfoImageView = (ImageView) findViewById(R.id.home_icon);
        Drawable drawable = ThemeUtil.convertThemeDrawable(R.drawable.ic_home_info_icon,
                Utility.getColorResource(R.color.menu_icon_color));
        mInfoImageView.setImageDrawable(drawable);

        mInfoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivityVyke.this, MainMenuItemsActivity.class);
                // Same id and title that onOptionsItemSelected uses for the home item, so both
                // open the same information screen.
                intent.putExtra("id", 29);
                intent.putExtra("title_name",
                        Utility.getStringResource(R.string.COMMON_information));
                startActivity(intent);

                // Each click also starts two worker threads, one for the top-countries query and
                // one for tagging contacts as landlines, so the provider and network calls stay
                // off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        InnerAPI.getContactsManager().queryTopCountries();
                    }
                }).start();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Cursor phones = getCursorForAllNumbers();
                        if (phones == null) {
                            return;
                        }

                        // Collects the contact ids already handled, so only the first phone row of
                        // each contact is classified.
                        Set<Long> contactIds = new HashSet<>(phones.getCount());
                        phones.moveToFirst();

                        try {
                            for (int i = 0; i < phones.getCount(); i++) {
                                phones.moveToPosition(i);
                                // Column indexes are looked up per row; a row where either column
                                // is missing is skipped.
                                int idIndex = phones.getColumnIndex("contact_id");
                                int contactNumberIndex = phones.getColumnIndex("data4");
                                if(idIndex < 0 || contactNumberIndex < 0){
                                    continue;
                                }
                                Long contactId = phones.getLong(idIndex);
                                if (contactIds.contains(contactId)) {// filter out duplicate numbers belonging to the same contact.
                                    phones.moveToNext();
                                    continue;
                                }
                                contactIds.add(contactId);
                                String phoneNumber = phones.getString(contactNumberIndex);
                                // A contact is marked as a landline when its number's type is
                                // anything other than MOBILE.
                                InviteFriendsContactAdapter.setLandLine(contactId,
                                        InnerAPI.getContactsManager().getPhoneNumberType(phoneNumber) != ZKTelephony.ZKPhoneNumberType.MOBILE);
                            }
                        } catch (Exception e) {
                            // Any exception ends the loop early and is logged; the cursor is still
                            // closed on the next line because the catch does not return.
                            ZVLog.e(TAG, "Issue while fetching contacts:  ", e);
                        }

                        phones.close();
                    }
                }).start();
            }
        });

        // Asks the SDK manager to refresh the call-through number each time the activity is
        // created.
        InnerAPI.getVykeManager().updateCallThroughNumber();


        // The flag is set whether or not the permission screen opened, so this first-run check
        // happens once while the preferences are kept.
        if (!ZalteriaPreferenceUtil.getInstance().getBooleanValue("has_asked_permission", false)) {
            if (Utility.getResource().getBoolean(R.bool.SUPPORT_CONNECT_AND_SHARE_SCREEN)) {
                // got to phase 1 permission screen
                List<String> permissions = PermissionUtil.askInitScreenPermissions(this);
                // The permission screen is shown only when the helper returns permissions still to
                // ask for; the "main" extra tells it which screen launched it.
                if (!permissions.isEmpty()) {
                    Intent intent = new Intent(MainActivityVyke.this, InitPermissionActivity.class);
                    intent.putExtra("main", true);
                    startActivity(intent);
                }

            }
            ZalteriaPreferenceUtil.getInstance().setBooleanValue("has_asked_permission", true);
        }

        // Connects billing and handles leftover purchases, then registers the profile-sync
        // listeners that read the counter consumePurchase raises.
        handleGooglePlayPendingPurchase(); // google play billing
        handleProfileUpdateListener();

        paymentMessageListener = new PaymentMessageListener();
        // Both the profile-sync listeners and consumePurchase send to this action, and this
        // receiver turns their messages into toasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(paymentMessageListener, new IntentFilter("ZALTERIA_PAYMENT_MESSAGE_INTENT"));

        userUnAuthorizedListener = new UserUnAuthorizedListener(false);
        // Registered for the unauthorized-user action and unregistered in onDestroy together with
        // the payment receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(userUnAuthorizedListener, new IntentFilter("com.belbelio.user.unauthorized"));

        // The notification permission is requested at runtime only on API 33 and above.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkNotificationPermission();
        }

        // Pairs with the unregister call in onDestroy; from here on, statusChange and
        // updateCallTime reach this activity.
        mZalteriaCallManager.registerCallStateListener(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters both local receivers, ends the billing connection, drops the listener
        // references and removes the call-state listener, undoing what onCreate set up.
        ZVLog.d(TAG, "onDestory()");
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(paymentMessageListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userUnAuthorizedListener);
        billingClient.endConnection(); // google play billing
        purchasesUpdatedListenerHelper = null;
        paymentMessageListener = null;
        userUnAuthorizedListener = null;
        mZalteriaCallManager.unRegisterCallStateListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the running activity is routed the same way as the launch
        // intent.
        checkForIntents(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item acts; returning true marks every item as handled.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Intent intent = new Intent(this, MainMenuItemsActivity.class);
            intent.putExtra("id", 29);
            intent.putExtra("title_name",
                    Utility.getStringResource(R.string.COMMON_information));
            startActivity(intent);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After 501 is granted, contacts are force-synced and the contacts screen opens; 508 is
        // ignored, and 509 moves to the call screen whatever the grant result.
        if (requestCode == 501) {
            if (PermissionUtil.hasContactsReadPermission(this)) {
                ZalteriaSDK.getContactsManager().forceSyncContact();
                startActivity(MainMenuItemsActivity.getMainMenuItemIntent(this, DefaultScreenResolver.ID_CONTACTS_FRAGMENT,
                        Utility.getStringResource(R.string.MENU_contacts)));
            }
        } else if (requestCode == 508) {

        } else if (requestCode == 509) {
            Utility.moveCallScreen(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A mode of 1 picks the g_s_m icon, 2 the callback icon, and any other value, including
        // the default 0, the globe.
        int mode = ZalteriaPreferenceUtil.getInstance().getIntValue("network_mode", 0);

        int resId;

        if (mode == 1){
            resId = R.drawable.g_s_m;

        } else if (mode == 2) {
            resId = R.drawable.ic_callback_white;
        } else {
            resId = R.drawable.globe;
        }

        Drawable drawable = ThemeUtil.convertThemeDrawable(resId,
                Utility.getColorResource(R.color.menu_icon_color));
        mGsmImageView.setImageDrawable(drawable);

        // On every resume: retry the file move if not done yet, redraw the call bar, then run the
        // version check.
        moveFiles();
        updateCallStateView();
        // The version outcomes: a deprecated or new version shows the upgrade dialog, passing
        // false or true as its second argument, and its positive button opens the store listing.
        // Skip and failure do nothing, and an unsupported version replaces this screen.
        versionManager.handleVersionCheck(this, new com.belbelio.android.util.VersionManager.VersionStateListener() {
            @Override
            public void onDeprecated() {
                // force update version
                versionManager.showUpgradeDialog(MainActivityVyke.this, false, new ZalteriaDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick() {
                        Utility.openAppInGooglePlay(MainActivityVyke.this);
                    }
                }, null, null);
            }

            @Override
            public void onSkip() {

            }

            @Override
            public void onNewVersionAvailable() {
                versionManager.showUpgradeDialog(MainActivityVyke.this, true, new ZalteriaDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick() {
                        Utility.openAppInGooglePlay(MainActivityVyke.this);
                    }
                }, null, null);
            }

            @Override
            public void onFailed() {
            }

            @Override
            public void unSupported() {
                Intent intent = new Intent(MainActivityVyke.this, AppVersionNotSupportActivity.class);
                startActivity(intent);
                // Finishing here removes this screen from the back stack, so leaving the
                // unsupported-version screen does not come back to it.
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onFinishDialog() {

    }

    @Override
    public void receivedSecondaryCall(String number) {

    }

    @Override
    protected void setCallStatus(String callStatus) {
        // Local hold is checked before remote hold. The text is the hold label, the dot symbol and
        // the timer joined by spaces, and only the timer is shown when neither hold applies.
        if (ZalteriaCallManager.getInstance().isCallLocalHold()) {
            calTime.setText(Utility.getStringResource(R.string.CALL_on_hold) + " " + Utility.getStringResource(R.string.CALL_dot_symbol) + " " + callStatus);
        } else if (ZalteriaCallManager.getInstance().isCallRemoteHold()) {
            calTime.setText(Utility.getStringResource(R.string.CALL_have_put_you_on_hold) + " " + Utility.getStringResource(R.string.CALL_dot_symbol) + " " + callStatus);
        } else {
            calTime.setText(callStatus);
        }
    }

    public void showUserBusyDialog(String phoneNumber) {
        // The phone number goes in through the fragment's bundle, and the dialog is shown under
        // the tag "userBusyDialogFragment".
        UserBusyDialogFragment fragment = new UserBusyDialogFragment();
        fragment.setArguments(UserBusyDialogFragment.getBundle(phoneNumber));
        fragment.show(getSupportFragmentManager(), "userBusyDialogFragment");
    }

    @Override
    public void statusChange(final Intent intent) {
        // The event is handled on the UI thread, where the view updates and the delayed Handler in
        // handleTelephonyEvent need to run.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleTelephonyEvent(intent);
            }
        });
    }

    @Override
    public void updateCallTime(final String time) {
        // The timer text is set on the UI thread because setCallStatus writes to a view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCallStatus(time);
            }
        });
    }

    /**
     * Turns the "PAYMENT_MESSAGE_ID" extra into a toast. A missing extra or -1 shows nothing, and
     * any type not in the switch shows an empty message.
     */
    class PaymentMessageListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(DBG)
            Timber.d("PaymentMessageListener hasExtra with PAYMENT_MESSAGE_ID %s", intent.hasExtra("PAYMENT_MESSAGE_ID"));
            if (intent.hasExtra("PAYMENT_MESSAGE_ID")) {
                int messageType = intent.getIntExtra("PAYMENT_MESSAGE_ID", -1);
                if(DBG)
                Timber.d("PaymentMessageListener messageType %s", messageType);
                if (messageType == -1) {
                    return;
                }
                String message = "";
                // Senders put PaymentMessageType.ordinal() in the extra, so they and this receiver
                // must use the same enum order, and the value must be a valid index.
                PaymentMessageType paymentMessageType = PaymentMessageType.values()[messageType];
                if(DBG)
                    Timber.d("PaymentMessageListener paymentMessageType %s", paymentMessageType);
                switch (paymentMessageType) {
                    case VN_Pending:
                        message = StringUtil.formatString(R.string.VN_PURCHASE_payment_pending, Utility.getStringResource(R.string.APP_name));
                        break;
                    case VN_Success:
                        message = StringUtil.formatString(R.string.VN_PURCHASE_payment_success, Utility.getStringResource(R.string.APP_name));
                        break;
                    case Topup_Pending:
                        message = StringUtil.formatString(R.string.CREDIT_TOPUP_payment_pending, Utility.getStringResource(R.string.APP_name));
                        break;
                    case Topup_Success:
                        message = StringUtil.formatString(R.string.CREDIT_TOPUP_payment_success, Utility.getStringResource(R.string.APP_name));
                        break;
                    case VN_Renew_Pending:
                        message = StringUtil.formatString(R.string.VN_RENEW_payment_pending, Utility.getStringResource(R.string.APP_name));
                        break;
                    case VN_Renew_Success:
                        message = StringUtil.formatString(R.string.VN_RENEW_payment_success, Utility.getStringResource(R.string.APP_name));
                        break;
                }
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * google play billing
     */
    public class PurchasesUpdatedListenerHelper implements PurchasesUpdatedListener {
        /**
         * Purchases are handled only when the response is OK and the list is not null;
         * updatePurchase checks the state again before acting.
         */
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            if(DBG)
           Timber.d("onPurchasesUpdated %s",billingResult.getResponseCode());
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if(DBG)
                    Timber.d("onPurchasesUpdated purchase %s",purchase);
                    if(purchase.getPurchaseState() == 1){
                    updatePurchase(purchase);
                    }
                }
            }
        }
    }

    /**
     * google play billing
     */
    private void updatePurchase(Purchase purchase) {
        // A purchase goes on only if it has a product, is PURCHASED, handling is allowed, and a
        // stored unconsumed record exists for its token. A token with no stored record is ignored.
        // Top-ups take the short verification; other screen types send the stored profile details.
        if(DBG)
        Timber.d("updatePurchase %s canHandlePurchase %s", purchase, canHandlePurchase);
        if(purchase != null && purchase.getProducts().size() >0 && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && canHandlePurchase) {
            PurchaseDAO purchaseDAO = PurchaseDAO.getInstance();
            PurchaseItem purchaseItem = purchaseDAO.getUnconsumedPurchaseItem(purchase.getPurchaseToken());
            if(purchaseItem == null){
                return;
            }
            if(DBG)
                Timber.d("updatePurchase purchaseItem %s", purchaseItem.getPurchaseScreenType());
            if(purchaseItem.getPurchaseScreenType() == PurchaseScreenType.TOP_UP){
                verifyTopUpFromServer(purchase, PurchaseScreenType.TOP_UP);
            }else {
                verifyFromServer(purchase, purchaseItem, purchaseItem.getPurchaseScreenType());
            }
        }
    }

    /**
     * google play billing
     */
    private void verifyFromServer(Purchase purchase, PurchaseItem purchaseItem, final PurchaseScreenType purchaseScreenType) {
        // The server gets the first product id, the token and the package, plus the profile name,
        // country, city, duration and number saved when the purchase began. Only a result of 0
        // leads to consumption; otherwise the record and the purchase stay, so handleLastPurchase
        // offers them again at the next connection.
        if(DBG)
            Timber.d("purchase Original json" + "%s", purchase.getOriginalJson());
        InnerAPI.getVykeManager().verifyGooglePurchase(purchase.getProducts().get(0), purchase.getPurchaseToken(),
                purchase.getPackageName(), purchaseItem.getProfileName(),
                purchaseItem.getCountryCode(), purchaseItem.getCityId(), purchaseItem.getDurationId(), purchaseItem.getProfileNumber(), new ZKCallbacks.ZKIntegerCallback() {
                    @Override
                    public void onSuccess(int result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result == 0) {
                                    consumePurchase(purchase, purchaseScreenType);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                });
    }

    /**
     * this is for topUp
     */
    private void verifyTopUpFromServer(Purchase purchase, PurchaseScreenType purchaseScreenType){
        // The top-up check sends only product, token and package. A result of 0 consumes the
        // purchase; any other result or an error leaves it owned.
        InnerAPI.getVykeManager().verifyGooglePurchase(purchase.getProducts().get(0), purchase.getPurchaseToken(), purchase.getPackageName(), new ZKCallbacks.ZKIntegerCallback() {
            @Override
            public void onSuccess(int result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (DBG)
                            Timber.d("verifyFromServer result code : %s", result);
                        if (result == 0) {
                            consumePurchase(purchase, purchaseScreenType);
                        }
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(DBG)
                            Timber.d("Verify server failed with code "+code+" message "+message);
                    }
                });
            }
        });
    }

    /**
     * google play billing
     */
    void consumePurchase(final Purchase purchase, final PurchaseScreenType type) {
        // Consumes by purchase token. On OK, it deletes the stored record so updatePurchase will
        // not handle the token again, then reacts by type. For example, a NEW_PROFILE consume
        // raises the counter from 0 to 1, and the next new-profile sync event broadcasts
        // VN_Success and sets it back to 0.
        if(DBG)
            Timber.d("consumePurchase() called with: purchase = [" + purchase + "]");
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // A non-OK result does nothing, so the stored record stays for a later attempt.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Handle the success of the consume operation.
                    PurchaseDAO purchaseDAO = PurchaseDAO.getInstance();
                    purchaseDAO.deleteConsumedProductInformation(purchase.getPurchaseToken(), purchase.getProducts().get(0));
                    Intent intent = null;
                    intent = new Intent(("ZALTERIA_PAYMENT_MESSAGE_INTENT"));
                    if (type == PurchaseScreenType.TOP_UP) {
                        // A top-up refreshes the user's credit info and broadcasts Topup_Success
                        // at once; the profile types wait for the sync listeners instead.
                        Utility.getUserCreditInfo();
                        intent.putExtra("PAYMENT_MESSAGE_ID", PaymentMessageType.Topup_Success.ordinal());
                        LocalBroadcastManager.getInstance(MainActivityVyke.this).sendBroadcast(intent);
                    } else if(type == PurchaseScreenType.RENEW_PROFILE){
                        int exportOptionType = ZalteriaPreferenceUtil.getInstance().getIntValue("EXPORT_OPTION_TYPE", 0);
                        ZalteriaPreferenceUtil.getInstance().setIntValue("EXPORT_OPTION_TYPE", exportOptionType + 1);
                    }else if(type == PurchaseScreenType.NEW_PROFILE){
                        int exportOptionType = ZalteriaPreferenceUtil.getInstance().getIntValue("EXPORT_OPTION_TYPE", 0);
                        ZalteriaPreferenceUtil.getInstance().setIntValue("EXPORT_OPTION_TYPE", exportOptionType + 1);
                    }
                    if(DBG)
                    Timber.d("onConsumeResponse() called with: billingResult = [" + billingResult + "], purchaseToken = [" + purchaseToken + "]");
                }
            }
        };
        // The consume request runs asynchronously, and the listener above handles its result.
        billingClient.consumeAsync(consumeParams, listener);
    }
}
