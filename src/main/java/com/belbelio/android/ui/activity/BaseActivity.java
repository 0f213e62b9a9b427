/*
 * Themes the activity, tracks app-wide theme and force-logout broadcasts, and keeps a call header
 * bar and status bar in step with the current call. Each onCreate variant sets the theme before
 * super.onCreate and then registers two LocalBroadcastManager receivers, which onDestroy
 * unregisters. Call events and call-time ticks arrive through statusChange and updateCallTime,
 * which hop onto the UI thread before handleTelephonyEvent or setCallStatus touch views. The
 * header methods need setUpCallTopView to have run after setContentView; until then they return
 * without doing anything. onResume either redirects to the call screen for an unanswered incoming
 * call or refreshes the header.
 */
package com.belbelio.android.ui.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.model.Call;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaFont;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZKTelephonyHelper;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ZKLog;

/**
 * 
 * BaseActivity may be used as the base class for all the activity to provide
 * default functionality. It listens to all types of telephony events and
 * updates UI accordingly.
 * 
 */
public abstract class BaseActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, ZalteriaCallManager.CallStatusListener {
    private static final String TAG = BaseActivity.class.getSimpleName();

    private static final boolean DBG = true;

    /**
     * Contact read and write permissions, requested together by subclasses that need contact
     * access.
     */
    protected static String[] PERMISSIONS_CONTACT = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };

    /**
     * Request codes for permission requests; subclasses match them in onRequestPermissionsResult,
     * so the two must stay distinct.
     */
    protected static final int REQUEST_CAMERA = 0;
    protected static final int REQUEST_CONTACTS = 1;

    /**
     * True only after onResume runs to its end and until onPause; stays false if onResume returns
     * early to open the call screen.
     */
    private boolean canShowSnackBar = false;

    /**
     * Both stay null until setUpCallTopView finds them, and the call-header methods return early
     * while they are null.
     */
    protected ZalteriaTextView calTime;
    protected ZalteriaTextView callContactName;
    public static final String FRAGMENT_TAG = "FRAGMENT_TAG";
    // keeps track of current theme being set for this activity
    private int mCurrentTheme = -1;

    /**
     * Created in initOnCreate and set back to null in onDestroy after it is unregistered.
     */
    private UserUnAuthorizedListener forceLogoutListener;

    /**
     * Decides whether a theme broadcast also repaints the action bar background; setBaseActionBar
     * sets it back to true.
     */
    protected boolean needToUpdateActionBar = true;

    /**
     * Set by the onCreate variants; picks the overlay theme lookup on a theme broadcast and stops
     * setBaseActionBar applying the default background.
     */
    private boolean mIsOverlayTheme = false;

    static
    {
        // Runs once when the class loads, before any subclass inflates a layout, so AppCompat can
        // load vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    private View rootView = null;

    /**
     * Returned by isTablet and isDualPane; this class never assigns them, so they stay false
     * unless a subclass does.
     */
    protected boolean mIsTablet = false;
    protected boolean mIsDualPane = false;

    /**
     * Assigned in setUpCallTopView, which also installs it as the support action bar.
     */
    protected Toolbar toolbar = null;
    /**
     * Broadcast receiver to receive theme change notifications from other
     * application components.
     */
    private BroadcastReceiver mThemeChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only broadcasts that carry "zalteria_theme_id" are handled; any other intent on this
            // action changes nothing.
            if ((intent != null) && intent.hasExtra("zalteria_theme_id")) {
                // Storing the id makes isThemUpdated report true from now on, which changes how
                // setBaseActionBar behaves.
                BaseActivity.this.mCurrentTheme = intent.getIntExtra(
                        "zalteria_theme_id", -1);
                if (BaseActivity.this.mIsOverlayTheme) {
                    BaseActivity.this.setTheme(ThemeUtil.getCurrentOverLayTheme(mCurrentTheme));
                } else {
                    BaseActivity.this.setTheme(ThemeUtil.getCurrentTheme(mCurrentTheme));
                }
                Drawable drawable = getResources()
                        .getDrawable(R.drawable.zalteria_action_bar_bg);
                // The background is applied only while needToUpdateActionBar is set and the
                // resource resolved to a drawable.
                if (needToUpdateActionBar && drawable != null) {
                    BaseActivity.this.getSupportActionBar().setBackgroundDrawable(
                            drawable);
                }
            }
        }
    };

    /**
     * Span that draws the whole action bar title in the app's italic font.
     */
    public class ActionBarTypefaceSpan extends MetricAffectingSpan {
        public ActionBarTypefaceSpan() {

        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            // Both methods set the same typeface, so the text is measured with the same font it is
            // drawn with; ORing the subpixel flag keeps the paint's other flags.
            textPaint.setTypeface(ZalteriaFont.getItalicFont());
            textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateMeasureState(TextPaint textPaint) {
            textPaint.setTypeface(ZalteriaFont.getItalicFont());
            textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    // Ensures registration of theme change notification broadcast listener
    private void initOnCreate() {
        // Both receivers use LocalBroadcastManager, so only in-process broadcasts sent through it
        // reach them; every onCreate path runs this once, and onDestroy unregisters both.
        LocalBroadcastManager.getInstance(this).registerReceiver(mThemeChangeListener,
                new IntentFilter("zalteria_theme_intent"));

        // Built with forced set to true, so every force-logout broadcast ends in the logout dialog
        // once the SDK logout succeeds.
        forceLogoutListener = new UserUnAuthorizedListener(true);
        // Register for force logout
        LocalBroadcastManager.getInstance(this).registerReceiver(forceLogoutListener,
                new IntentFilter("com.belbelio.user.force_logout"));
    }

    /**
     * It triggers force logout dialog
     */
    private void showLogoutDialog() {

        // The positive button leads to openRegistration, which also finishes the rest of the task.
        DialogUtil.showAlert(BaseActivity.this,
                Utility.getStringResource(R.string.HOME_force_logout),
                new ZalteriaDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick() {
                        // Open Registration activity
                        openRegistration();
                    }
                });
    }

    /**
     * Runs on the UI thread, because statusChange posts it there.
     */
    public void handleTelephonyEvent(Intent intent) {
        ZKTelephony.TelephonyEventType eventType = ZKTelephonyHelper.getEventType(intent);
        switch (eventType) {
            case CallEnded: {
                // Update the call header
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateCallStateView();
                    }
                }, 500);
                break;
            }
            case TelephonyError: {
                // Update the call header
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateCallStateView();
                    }
                }, 500);
                break;
            }
            case InCall: {
                ZKTelephony.MediaState mediaState = ZKTelephonyHelper.getMediaState(intent);
                switch (mediaState) {
                    default: {
                        break;
                    }
                }
                break;
            }

            case UserIsBusy: {
                // Update the call header
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateCallStateView();
                    }
                }, 500);
                break;
            }
            // Any other event type leaves the header untouched.
            default: {
                break;
            }
        }
    }

    /**
     * Shows the call bar with the contact name when the call manager has a current call, and
     * otherwise hides it and restores the brand status bar colour.
     */
    private void updateCallStateView() {
        if ((callContactName == null) || (toolbar == null)) {
            return;
        }
        final ZalteriaCallManager callManager = ZalteriaCallManager.getInstance();
        final Call call = callManager.getCurrentCall();
        toolbar.getLayoutParams();
        final LinearLayout layout = (LinearLayout) findViewById(R.id.call_top_bar_view);
        if (call != null) {
            layout.setMinimumHeight((int) Utility.convertDpToPixel(32));
            layout.setVisibility(View.VISIBLE);
            // Prefer the contact name, fall back to the number
            String name = Utility.getContactNameUsingNumber(call.mobileNumber,this);
            // Falls back to the raw number when no contact matches it, so the bar never shows an
            // empty name during a call.
            if(TextUtils.isEmpty(name)){
                name = call.mobileNumber;
            }
            // The click listener below can capture only an effectively final local, so the chosen
            // name is copied here.
            final String finalName = name;

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BaseActivity.this, CallInScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // SINGLE_TOP reuses the call screen if it is already on top of the task
                    // instead of stacking a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("isFromBackScreen", true);
                    // isInCall is checked when the bar is tapped, but the number, name and
                    // direction sent are those captured when the bar was last bound.
                    if (callManager.isInCall()) {
                        intent.putExtra("mPhoneNumber", call.mobileNumber);
                        intent.putExtra("mContactName", finalName);
                        intent.putExtra("isCallIncoming", call.isIncoming);
                        startActivity(intent);
                    }
                }
            });
            layout.setBackground(MainActivityVyke.getBackgroundDrawable(268435456, new ColorDrawable(ContextCompat.getColor(this, R.color.answer_btn_color))));

            // The status bar takes the call colour while the bar is visible and goes back to
            // brand_base_dark_color when it is hidden.
            setStatusBarColor(getResources().getColor(R.color.call_top_item_color));
            callContactName.setText(name);
        } else {
            // Dropping the listener stops a tap on the hidden bar from reopening the call screen
            // with a call that has ended.
            layout.setOnClickListener(null);
            callContactName.setText("");
            layout.setVisibility(View.GONE);
            setStatusBarColor(getResources().getColor(R.color.brand_base_dark_color));
        }
    }

    public boolean isDualPane() {
        return mIsDualPane;
    }

    public boolean isTablet() {
        return mIsTablet;
    }

    /**
     * Check to see if the theme needs update.
     * 
     * @return true if current theme has been changed, false otherwise.
     */
    public boolean isThemUpdated() {
        // -1 is the starting value, so this turns true only after a theme broadcast; a broadcast
        // that carries -1 itself leaves it false.
        return mCurrentTheme != -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate so the window is built with it; unlike the
        // three-argument onCreate, this one does not register a call-state listener.
        setTheme(ThemeUtil.getCurrentTheme());
        mIsOverlayTheme = false;

        super.onCreate(savedInstanceState);
        // Initialize the theme specific variables default manner.
        initOnCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers and the call-state listener are removed whichever onCreate variant ran.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mThemeChangeListener);
        ZalteriaCallManager.getInstance().unRegisterCallStateListener(this);

        // Unregister for force logout
        LocalBroadcastManager.getInstance(this).unregisterReceiver(forceLogoutListener);
        forceLogoutListener = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        canShowSnackBar = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Call call = ZalteriaCallManager.getInstance().getCurrentCall();
        // An incoming call with a profile whose call screen is not showing yet sends the user
        // there at once; the early return skips the header refresh and leaves canShowSnackBar
        // false.
        if (call != null) {
            if (!ZalteriaCallManager.getInstance().isScreenLaunched() && call.isIncoming && call.profile != null) {
                Intent callIntent = new Intent(this, CallInScreenActivity.class);
                String mobileNumber = call.mobileNumber;
                String contactName = Utility.getContactNameUsingNumber(mobileNumber, this);
                Bundle bundle = InCallFragment.getIncomingCallBundle(mobileNumber, contactName,
                        call.profile.getProfileNumber(),call.isPSTNCall);
                callIntent.putExtras(bundle);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(callIntent);
                return;
            } else {
                ZVLog.d(TAG, "call screen is alread launched");
            }
        } else {
            ZVLog.d(TAG, "Call is null");
        }
        canShowSnackBar = true;
        // Refreshes the header on every normal resume, which picks up calls that began or ended
        // while the activity was paused.
        updateCallStateView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void openRegistration() {
        Intent intent = new Intent(BaseActivity.this, RegistrationActivity.class);
        startActivity(intent);
        // finishAffinity closes this activity and the ones below it in the task that share its
        // affinity, so Back cannot return to signed-in screens.
        finishAffinity();
    }

    /**
     * It gives option to update action bar background if action bar has been
     * set.
     */
    public void setBaseActionBar() {
        this.needToUpdateActionBar = true;
        // After a theme broadcast the background is applied if it resolves; without one, only
        // non-overlay themes get it, and overlay themes keep what the theme supplies.
        if (isThemUpdated()) {
            Drawable drawable = getResources()
                    .getDrawable(R.drawable.zalteria_action_bar_bg);
            if (drawable != null) {
                BaseActivity.this.getSupportActionBar().setBackgroundDrawable(drawable);
            }
        }
        else if (!mIsOverlayTheme) {
            Drawable drawable = getResources()
                    .getDrawable(R.drawable.zalteria_action_bar_bg);
            BaseActivity.this.getSupportActionBar().setBackgroundDrawable(drawable);
        }
    }

    protected void setCallStatus(String string) {
        if (calTime == null) {
            return;
        }
        // Local hold is checked first and so wins over remote hold; for example, a time of 00:42
        // on local hold shows the CALL_on_hold text, a space, the dot symbol, a space, then 00:42.
        if (ZalteriaCallManager.getInstance().isCallLocalHold()) {
            calTime.setText(Utility.getStringResource(R.string.CALL_on_hold) + " "
                    + Utility.getStringResource(R.string.CALL_dot_symbol) + " " + string);
        } else if (ZalteriaCallManager.getInstance().isCallRemoteHold()) {
            calTime.setText(Utility.getStringResource(R.string.CALL_have_put_you_on_hold) + " "
                    + Utility.getStringResource(R.string.CALL_dot_symbol) + " " + string);
        } else {
            calTime.setText(string);
        }

    }

    /**
     * To Add custom title in all the base Activities
     * 
     * @param title
     */
    public void setCustomTitle(String title) {
        // Delegates without upper-casing, so title_caps alone never changes the case here.
        setCustomTitle(title,false);
    }

    /**
     * Sets the action bar title in the action bar font. The title is upper
     * cased when title_caps is enabled and isNeedPositionalFormatting is true.
     * 
     * @param title
     * @param isNeedPositionalFormatting
     */
    public void setCustomTitle(String title,boolean isNeedPositionalFormatting) {
        if (getSupportActionBar() == null) {
            return;
        }
        // Upper-casing needs all four: resources available, title_caps true, a non-empty title and
        // the flag passed in; toUpperCase uses the default locale.
        if (Utility.getResource()!= null && Utility.getResource().getBoolean(R.bool.title_caps) && !TextUtils.isEmpty(title)) {
        	if(isNeedPositionalFormatting) {
                title = title.toUpperCase();
            }
        }
        // A null title leaves the current action bar title in place.
        if (title != null) {
            SpannableString styledTitle = new SpannableString(title);
            // The span covers the whole title, and EXCLUSIVE_EXCLUSIVE keeps it from spreading to
            // text inserted at either end.
            styledTitle.setSpan(new ActionBarTypefaceSpan(), 0, styledTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(styledTitle);
        }
    }

    /**
     * To update back arrow color
     */
    public void updateBackArrowColor() {

        // Loading Drawable Resource
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);

        // Setting Filter Color
        upArrow.setColorFilter(Utility.getColorResource(R.color.menu_icon_color),
                PorterDuff.Mode.SRC_ATOP);

        // Setting Drawable
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }

    /**
     * To update back arrow color
     */
    public void updateBackArrowColor(@ColorRes int nColorCode) {

        // Loading Drawable Resource
        Drawable upArrow = ContextCompat.getDrawable(this,R.drawable.abc_ic_ab_back_material);

        // Setting Filter Color
        upArrow.setColorFilter((ContextCompat.getColor(this, nColorCode)), PorterDuff.Mode.SRC_ATOP);

        // Setting Drawable
        if (getSupportActionBar() != null) {
            // Skipped when there is no action bar, for example before setUpCallTopView has
            // installed the toolbar.
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
    }

    /**
     * To set the root view
     * 
     * @param root
     */
    public void setRootView(View root) {
        this.rootView = root;
    }

    /**
     * Change the color of the status bar.
     * 
     * @param color
     *            - status bar color must be color int, please use
     *            ContextCompat to get the right color
     * 
     */
    protected void setStatusBarColor(@ColorInt int color) {
        Window window = this.getWindow();
        if (window != null) {
            // The window must draw the system bar backgrounds itself for setStatusBarColor to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Call this after setContentView with a layout that has these ids; afterwards
     * getSupportActionBar returns the toolbar and the call-header methods stop returning early.
     */
    protected void setUpCallTopView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        calTime = (ZalteriaTextView) findViewById(R.id.cal_time);

        callContactName = (ZalteriaTextView) findViewById(R.id.cal_contact_name);
    }

    /**
     * Logs the user out. On success either shows the force logout dialog or
     * opens the registration screen.
     *
     * @param isForForceLogout
     */
    public void showLogout(final boolean isForForceLogout) {
        ProgressBarUtil.showProgressDialog(this);
        // The SDK callback can arrive off the UI thread, so both outcomes post back to it; both
        // dismiss the progress dialog, and on error the user stays signed in where they are.
        ZalteriaSDK.getAccountManager().logout(new ZKCallbacks.ZKCommonCallback() {

            @Override
            public void onSuccess() {
                BaseActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ProgressBarUtil.dismissProgressDialog();
                        // A forced logout asks the user to confirm first; a voluntary one goes
                        // straight to registration.
                        if (isForForceLogout) {
                            showLogoutDialog();
                        }
                        else{
                            openRegistration();
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, final String msg) {
                ZKLog.e("Main Activity", "Error code : " + errorCode + "message : " + msg);
                BaseActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ProgressBarUtil.dismissProgressDialog();
                    }
                });

            }
        });
    }

    @Override
    public void statusChange(final Intent intent) {
        // The call manager may call this from another thread, so the event is handled on the UI
        // thread, where the views and handleTelephonyEvent's Handler live.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseActivity.this.handleTelephonyEvent(intent);
            }
        });
    }

    /**
     * Every broadcast on the force-logout action starts an SDK logout, whatever extras it carries.
     */
    class UserUnAuthorizedListener extends BroadcastReceiver {
        private boolean isForForceLogout;

        public UserUnAuthorizedListener(boolean forced) {
            isForForceLogout = forced;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            showLogout(isForForceLogout);
        }
    }

    @Override
    public void updateCallTime(final String time) {
        // Posted to the UI thread because setCallStatus writes to a view.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseActivity.this.setCallStatus(time);
            }
        });
    }

    @Override
    public void receivedSecondaryCall(String mobile) {
    }

    /**
     * With isOverlayTheme set, themeId is ignored and the current overlay theme is used. Only this
     * variant registers the call-state listener, so only activities created through it receive
     * statusChange and updateCallTime.
     */
    public void onCreate(Bundle savedInstanceState,int themeId,boolean isOverlayTheme){
        if (isOverlayTheme) {
            setTheme(ThemeUtil.getCurrentOverLayTheme());
            mIsOverlayTheme = true;
        } else {
            mIsOverlayTheme = false;
            setTheme(themeId);
        }
        super.onCreate(savedInstanceState);
        // Initialize the theme specific variables default manner.
        initOnCreate();
        ZalteriaCallManager.getInstance().registerCallStateListener(this);
    }
}
