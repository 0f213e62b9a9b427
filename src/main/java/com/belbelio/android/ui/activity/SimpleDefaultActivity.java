/*
 * Hosts a single fragment chosen by an integer screen id from the launching intent, shows a title
 * derived from that id and its extras, and overlays a bar for an ongoing call. getIntent builds
 * the launching intent. onCreate reads the id, computes the title with getTitleFromFragmentId and
 * logs it, then asks the session's screen resolver for the fragment and adds it on first creation.
 * It also registers with the call manager, and onDestroy removes that registration. Call callbacks
 * are posted to the UI thread, where end-type events refresh the call bar after 500 ms and
 * setCallStatus rewrites the time text; onResume also refreshes the bar.
 */
package com.belbelio.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.controller.Session;
import com.belbelio.android.model.Call;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.IScreenResolver;
import com.belbelio.android.ui.fragments.FaqFragment;
import com.belbelio.android.util.StatisticsAgent;
import com.belbelio.android.util.StringUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZKTelephonyHelper;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.innerapi.model.PaymentMethod;

import java.util.Locale;

public class SimpleDefaultActivity extends BaseActivity implements
        ZalteriaCallManager.CallStatusListener {
    /**
     * Extra key that carries the screen id; onCreate reads it with a default of 0 when it is
     * absent.
     */
    public static final String BUNDLE_SCREEN_ID = "id";
    private static final String TAG = SimpleDefaultActivity.class.getSimpleName();

    /**
     * Taken from the Session singleton in onCreate and used to turn the screen id into the
     * fragment that is shown.
     */
    private IScreenResolver mDefaultScreenResolver;
    /**
     * Set in onCreate and installed as the support action bar; updateCallStateView reads it, so
     * that method relies on onCreate having run first.
     */
    Toolbar toolbar = null;
    /**
     * Filled by setCallStatus with the running call status, prefixed with a hold notice when the
     * call is held.
     */
    private ZalteriaTextView calTime;
    /**
     * Shows the contact name of the current call, or its raw number when no contact matches.
     */
    private ZalteriaTextView callContactName;

    /**
     * The id given here is passed both to getTitleFromFragmentId and to the screen resolver, and
     * all extras set by the caller after this reach the fragment as arguments.
     */
    public static Intent getIntent(Activity activity, int fragmentId) {

        Intent intent = new Intent(activity, SimpleDefaultActivity.class);
        intent.putExtra(BUNDLE_SCREEN_ID, fragmentId);
        return intent;
    }

    /**
     * Starts from an empty string, so ids without a case, missing extras and unmatched extra
     * values all return "", and onCreate then hides the title view; several cases read further
     * extras from this activity's own intent.
     */
    private String getTitleFromFragmentId(int fragmentId) {
        String title = "";
        switch (fragmentId) {
            case DefaultScreenResolver.ID_CREDIT_BUNDLE_PURCHASE:
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    // bundle_type selects the text: 0 minutes, 1 SMS, 2 data, any other value the
                    // combined-bundles text, each formatted with the country named by the "area"
                    // ISO code; for example "FR" gives France's name in the device's default
                    // locale.
                    int areaBundleType = bundle.getInt("bundle_type", 0);
                    String areaIsoCode = bundle.getString("area");

                    Locale loc = new Locale("", areaIsoCode);

                    if (areaBundleType == 0) {
                        title = StringUtil.formatString(R.string.BUNDLES_Area_minutes, (loc.getDisplayCountry()) );
                    } else if (areaBundleType == 1) {
                        title = StringUtil.formatString(R.string.COMMON_SMS_remaining, (loc.getDisplayCountry()));
                    } else if (areaBundleType == 2) {
                        title = StringUtil.formatString(R.string.COMMON_Data_remaining, (loc.getDisplayCountry()));
                    } else {
                        title = StringUtil.formatString(R.string.BUNDLES_No_of_combined_bundles, (loc.getDisplayCountry()));
                    }
                }

                break;
            case DefaultScreenResolver.ID_CREDIT_BUNDLE_COUNTRY:
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // This case reads the key "bundleType": 0 gives the minutes title, 1 the SMS
                    // title, and any other value, 2 included, the data title.
                    int bundleType = extras.getInt("bundleType", 0);

                    if (bundleType == 0) {
                        title = Utility.getStringResource(R.string.BUNDLES_Minutes_bundles_title);
                    } else if (bundleType == 1) {
                        title = Utility.getStringResource(R.string.BUNDLES_SMS_bundles_title);
                    } else {
                        title = Utility.getStringResource(R.string.BUNDLES_Data_bundles_title);
                    }

                }
                break;
            case DefaultScreenResolver.ID_CREDIT_PAYMENT_TYPE:
                title = Utility.getStringResource(R.string.CREDITS_Top_up_text);
                break;
            case DefaultScreenResolver.ID_CREDITS_FRAGMENT:
                // Set before the extras are checked, so a missing extras bundle still leaves the
                // generic top-up title.
                title = Utility.getStringResource(R.string.CREDITS_Top_up_text);

                Bundle b = getIntent().getExtras();

                if (b != null) {
                    // The payment method travels as a Serializable under "bundle_payment_type";
                    // its id is matched case-insensitively against four codes, and any other id
                    // falls back to the method's own description text.
                    PaymentMethod paymentMethod = (PaymentMethod) b.getSerializable("bundle_payment_type");
                    title = Utility.getStringResource(R.string.CREDITS_Top_up_text);

                    ZKLog.d("MMMM", "paymentMethod.getId() " +  paymentMethod.getId());
                    if (paymentMethod.getId().equalsIgnoreCase("CC")) {
                        title = Utility.getStringResource(R.string.CREDIT_Title);
                    } else if (paymentMethod.getId().equalsIgnoreCase("PP")) {
                        title = Utility.getStringResource(R.string.CREDITS_Top_up_paypal_text);
                    } else if(paymentMethod.getId().equalsIgnoreCase("ZEYI")){
                        title = Utility.getStringResource(R.string.CREDITS_DETAIL_app_wallet);
                    } else if(paymentMethod.getId().equalsIgnoreCase("IA")){
                        title = Utility.getStringResource(R.string.CREDITS_Top_up_google_inapp_purcahse);
                    } else {
                        title = paymentMethod.getDescription();
                    }
                }
                break;
            case DefaultScreenResolver.ID_CREDIT_TRANS_CONTACT_SELECTION:
                title = Utility.getStringResource(R.string.CREDITS_Transfer_text);
                break;
            case DefaultScreenResolver.ID_IMPORT_EXPORT_SCREEN:
                title = Utility.getStringResource(R.string.BACKUP_imports_export_title);
                break;
            case DefaultScreenResolver.ID_NEW_CREDITS:
                title = Utility.getStringResource(R.string.CREDIT_Title);
                break;
            case DefaultScreenResolver.ID_CREDIT_TRANSFER:
                title = Utility.getStringResource(R.string.CREDITS_Transfer_text);
                break;
            case DefaultScreenResolver.ID_GLOBAL_RATES_FRAGMENT:
                title = Utility.getStringResource(R.string.MENU_rates);
                break;
            case DefaultScreenResolver.ID_PROFILE_RENAME:
                title = Utility.getStringResource(R.string.SETTINGS_Rename);
                break;
            case DefaultScreenResolver.ID_BLOCKED_CONTACT_LIST_SCREEN:
                title = Utility.getStringResource(R.string.BLOCK_list_Title);
                break;
            // Both renew ids share one title.
            case DefaultScreenResolver.ID_PROFILE_RENEW:
            case DefaultScreenResolver.ID_PROFILE_RENEW_ITEM:
                title  = Utility.getStringResource(R.string.RENEW_PROFILE_title);
                break;
            case DefaultScreenResolver.ID_PROFILE_AVAILABILITY:
                title = Utility.getStringResource(R.string.SETTINGS_Availability);
                break;
            case DefaultScreenResolver.ID_PROFILE_SETTING_VOICE_MAIL:
                title = Utility.getStringResource(R.string.MENU_VoiceMail_text);
                break;
            case DefaultScreenResolver.ID_SUPPORT_FAQ:
                Bundle eb = getIntent().getExtras();

                if (eb != null) {
                    // A missing "screen" extra counts as Main; an ordinal other than Main or
                    // HowItWorks leaves the title empty.
                    int screen = eb.getInt("screen", FaqFragment.FAQScreen.Main.ordinal());

                    if (screen == FaqFragment.FAQScreen.Main.ordinal()) {
                        title = Utility.getStringResource(R.string.SUPPORT_FAQ);
                    } else if (screen == FaqFragment.FAQScreen.HowItWorks.ordinal()) {
                        title = Utility.getStringResource(R.string.FAQ_how_it_works);
                    }
                }

                break;
            case DefaultScreenResolver.ID_PROFILE_SETTING_SET_VOICE_MAIL:
                title = Utility.getStringResource(R.string.COMMON_Greetings);
                break;
            case DefaultScreenResolver.ID_SUPPORT_SCREEN:
                title = Utility.getStringResource(R.string.SUPPORT_title);
                break;
            case DefaultScreenResolver.ID_CREDIT_BUNDLE_TRANSFER_MAIN:
                title = Utility.getStringResource(R.string.BUNDLES_Bundles_text);
                break;

            // Any other id keeps the empty title.
            default:
        }
        return title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Calls the BaseActivity overload that takes a theme style and a flag, before the layout
        // is inflated.
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.activity_simple_default_screen);

        // Setting the activity to portrait in phone
        if (!ZalteriaUIUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar here, so the getSupportActionBar calls below act on
        // this toolbar.
        setSupportActionBar(toolbar);

        calTime = (ZalteriaTextView) findViewById(R.id.cal_time);
        callContactName = (ZalteriaTextView) findViewById(R.id.cal_contact_name);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A missing extra yields 0, which is used as is for both the title and the fragment
        // lookup.
        int fragmentId = intent.getIntExtra(BUNDLE_SCREEN_ID, 0);
        String title = getTitleFromFragmentId(fragmentId);
        // The statistics screen log uses the computed title, which may be empty.
        StatisticsAgent.sendScreenLog( title,TAG);

        ZalteriaTextView titleTextView = (ZalteriaTextView) findViewById(R.id.title);

        if (TextUtils.isEmpty(title)) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        }

        // The action bar's own title is cleared because the title is shown in the layout's
        // separate title view.
        getSupportActionBar().setTitle("");
        mDefaultScreenResolver = Session.getInstance().getScreenResolver();

        // Only on first creation; after a recreation the fragment manager restores the earlier
        // fragment, and adding another would put a second one into content_frame.
        if (savedInstanceState == null) {
            Fragment fragment = mDefaultScreenResolver.getFragment(fragmentId);
            // All launching extras become the fragment's arguments, so screen-specific extras such
            // as bundle_type reach the fragment as well.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }
        updateBackArrowColor();

        // Stays registered for the activity's whole life; onDestroy removes this same instance.
        ZalteriaCallManager.getInstance().registerCallStateListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZalteriaCallManager.getInstance().unRegisterCallStateListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow closes the screen; the method returns true for every item, so other items
        // are reported as handled without any action.
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the call bar each time the screen returns to the foreground, since a call may
        // have started or ended while it was away.
        updateCallStateView();
    }

    /**
     * Static entry point used by the delayed runnable in handleTelephonyEvent.
     */
    static void updateCallStateViewOf(SimpleDefaultActivity activity) {
        activity.updateCallStateView();
    }

    /**
     * With a current call, shows the top bar at least 32 dp tall, labels it with the contact name
     * or number, makes a tap open the in-call screen and switches the status bar to the call
     * color; without one, it undoes all of these.
     */
    private void updateCallStateView() {

        Call c = ZalteriaCallManager.getInstance().getCurrentCall();
        TypedValue tv = new TypedValue();
        int toolbarHeight = 0;

        // Resolves the theme's actionBarSize to pixels; toolbarHeight stays 0 when the theme does
        // not define it.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            toolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();

        LinearLayout callTopLayout = (LinearLayout) findViewById(R.id.call_top_bar_view);

        if (c != null) {
            callTopLayout.setMinimumHeight((int) Utility.convertDpToPixel(32f));
            callTopLayout.setVisibility(View.VISIBLE);
            final ZalteriaCallManager callManager = ZalteriaCallManager.getInstance();
            String name = Utility.getContactNameUsingNumber(callManager.getCurrentCall().mobileNumber, this);

            if (TextUtils.isEmpty(name)) {
                name = callManager.getCurrentCall().mobileNumber;
            }

            // Copied into a final local so the anonymous click listener can capture it.
            final String finalName = name;
            callTopLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(SimpleDefaultActivity.this, CallInScreenActivity.class);
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    callIntent.putExtra("isFromBackScreen", true);
                    // Checked again at tap time because the call may have ended since the bar was
                    // drawn; when no call is active the tap does nothing.
                    if (callManager.isInCall()) {
                        callIntent.putExtra("mPhoneNumber", callManager.getCurrentCall().mobileNumber);
                        callIntent.putExtra("mContactName", finalName);
                        callIntent.putExtra("isCallIncoming", callManager.getCurrentCall().isIncoming);
                        startActivity(callIntent);
                    }
                }
            });
            callTopLayout.setBackground(MainActivityVyke.getBackgroundDrawable(Intent.FLAG_ACTIVITY_NEW_TASK,
                    new ColorDrawable((ContextCompat.getColor(this, R.color.answer_btn_color)))));

            setStatusBarColor(getResources().getColor(R.color.call_top_item_color));
            callContactName.setText(name);
        } else {
            // The listener is removed together with the bar so that a hidden bar keeps no path to
            // the call screen.
            callTopLayout.setOnClickListener(null);
            callContactName.setText("");
            callTopLayout.setVisibility(View.GONE);
            setStatusBarColor(getResources().getColor(R.color.brand_base_dark_color));
        }
    }

    @Override
    protected void setCallStatus(String callStatus) {

        // Local hold is tested first, so when both holds are reported the local text wins; for
        // example, status "00:42" on local hold becomes the on-hold text, a space, the dot symbol,
        // a space and "00:42".
        if (ZalteriaCallManager.getInstance().isCallLocalHold()) {
            calTime.setText(Utility.getStringResource(R.string.CALL_on_hold) + " " + Utility.getStringResource(R.string.CALL_dot_symbol) + " " + callStatus);
        } else if (ZalteriaCallManager.getInstance().isCallRemoteHold()) {
            calTime.setText(Utility.getStringResource(R.string.CALL_have_put_you_on_hold) + " " + Utility.getStringResource(R.string.CALL_dot_symbol) + " " + callStatus);
        } else {
            calTime.setText((callStatus));
        }
    }

    @Override
    public void handleTelephonyEvent(Intent intent) {

        // The event type is read from the broadcast intent through the SDK helper.
        ZKTelephony.TelephonyEventType eventType = ZKTelephonyHelper.getEventType(intent);
        ZVLog.d(TAG, "Call handling : " + eventType);

        switch (eventType) {
            case StartCalling:
                ZVLog.d(TAG, "StartCalling : ");
                break;
            // Busy, ended and error all refresh the call bar 500 ms later; new Handler() with no
            // arguments binds to the current thread's Looper, which exists here because
            // statusChange runs this method on the UI thread.
            case UserIsBusy:
            case CallEnded:
            case TelephonyError:
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        updateCallStateViewOf(SimpleDefaultActivity.this);
                    }
                }, 500);

                break;
            case InCall:
                ZKTelephony.MediaState mediaState = ZKTelephonyHelper.getMediaState(intent);
                mediaState.ordinal();
                break;
            default:
                break;
        }
    }

    @Override
    public void statusChange(final Intent intent) {

        // Moved onto the UI thread because handleTelephonyEvent touches views and creates a
        // Handler.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleTelephonyEvent(intent);
            }
        });
    }

    @Override
    public void updateCallTime(final String callText) {

        // The call time text is applied on the UI thread because setCallStatus updates a view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCallStatus(callText);
            }
        });
    }

    @Override
    public void receivedSecondaryCall(String callInfoText) {

    }

}
