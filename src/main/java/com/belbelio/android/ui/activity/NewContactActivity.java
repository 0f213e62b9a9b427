/*
 * Shows the new-contact form under a toolbar and keeps a tappable bar at the top in step with the
 * call manager's current call. onResume and the delayed refresh after a call ends both go through
 * updateCallStateView. That method either shows the bar, with the contact name or raw number, a
 * tap handler and the call status-bar colour, or hides the bar and restores the brand colour. The
 * call-manager callbacks updateCallTime and statusChange pass their work to the UI thread through
 * runOnUiThread before touching views. Permission results are passed on to the hosted fragment,
 * which is found by its tag.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.model.Call;
import com.belbelio.android.ui.fragments.BaseFragment;
import com.belbelio.android.ui.fragments.NewContactFragment;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZKTelephonyHelper;

/**
 * Hosts NewContactFragment and shows a tappable bar for the ongoing call. It registers with
 * ZalteriaCallManager in onCreate and unregisters in onDestroy, so it gets call events for its whole
 * lifetime.
 */
public class NewContactActivity extends BaseActivity implements ZalteriaCallManager.CallStatusListener {

    Toolbar toolbar = null;
    private ZalteriaTextView calTime;
    private ZalteriaTextView callContactName;
    private static final String TAG = "NewContactActivity";
    private static final boolean DBG = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);

        setContentView(R.layout.activity_simple_default_screen);

        // Phones are locked to portrait, while tablets keep the system's choice of orientation.
        if (!ZalteriaUIUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // These two views are written by setCallStatus and updateCallStateView, so they must be
        // bound before the call listener is registered at the end of onCreate.
        calTime = (ZalteriaTextView) findViewById(R.id.cal_time);
        callContactName = (ZalteriaTextView)findViewById(R.id.cal_contact_name);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ZalteriaTextView title = (ZalteriaTextView) findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(Utility.getStringResource(R.string.CONTACTDETAILS_new_contact));

        // The action bar's own title is blanked so the text appears only in the custom title view.
        getSupportActionBar().setTitle("");
        updateBackArrowColor();
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it, and adding it again would stack a second copy. The "FRAGMENT_TAG" tag is
        // what onRequestPermissionsResult uses to find it.
        if (savedInstanceState == null) {
            NewContactFragment fragment = new NewContactFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_frame, fragment, "FRAGMENT_TAG")
                    .commit();

        }
        // Checks contacts-read access with request code 20 and ignores the returned boolean; any
        // permission result arrives in onRequestPermissionsResult and is passed on to the
        // fragment.
        PermissionUtil.hasContactsReadPermission(this, 20);
        ZalteriaCallManager.getInstance().registerCallStateListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the manager stops calling into this destroyed
        // activity.
        ZalteriaCallManager.getInstance().unRegisterCallStateListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The lookup returns null if the fragment is not attached; a fragment that is not a
        // BaseFragment gets nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
        if (fragment != null && fragment instanceof BaseFragment) {
            ((BaseFragment)fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener refreshes the bar only after ending events, so a call that started while
        // this screen was hidden shows up only through this refresh.
        updateCallStateView();
    }

    private void updateCallStateView() {
        Call currentCall = ZalteriaCallManager.getInstance().getCurrentCall();
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        toolbar.getLayoutParams();
        LinearLayout callTopBar = (LinearLayout) findViewById(R.id.call_top_bar_view);
        // A non-null current call shows the bar, and null hides it; each branch sets visibility,
        // click handler, name text and status-bar colour together, so the bar never keeps stale
        // state.
        if (currentCall != null) {
            callTopBar.setMinimumHeight((int) Utility.convertDpToPixel(32.0F));
            callTopBar.setVisibility(View.VISIBLE);
            final ZalteriaCallManager callManager = ZalteriaCallManager.getInstance();
            // An empty or null name lookup falls back to the raw number, so an unknown caller is
            // shown by their number.
            String contactNameTemp = Utility.getContactNameUsingNumber(callManager.getCurrentCall().mobileNumber, this);
            if (TextUtils.isEmpty(contactNameTemp)) {
                contactNameTemp = callManager.getCurrentCall().mobileNumber;
            }
            // A final copy is needed so the anonymous click listener can capture the name.
            final String contactName = contactNameTemp;
            callTopBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(NewContactActivity.this, CallInScreenActivity.class);
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    callIntent.putExtra("isFromBackScreen", true);
                    // The manager is checked again at tap time; if the call is no longer active,
                    // the tap does nothing. SINGLE_TOP lets an existing in-call screen on top
                    // receive the intent instead of a new one being stacked.
                    if (callManager.isInCall()) {
                        callIntent.putExtra("mPhoneNumber", callManager.getCurrentCall().mobileNumber);
                        callIntent.putExtra("mContactName", contactName);
                        callIntent.putExtra("isCallIncoming", callManager.getCurrentCall().isIncoming);
                        startActivity(callIntent);
                    }
                }
            });
            Drawable background = MainActivityVyke.getBackgroundDrawable(Intent.FLAG_ACTIVITY_NEW_TASK, new ColorDrawable(ContextCompat.getColor(this, R.color.answer_btn_color)));
            callTopBar.setBackground(background);
            setStatusBarColor(getResources().getColor(R.color.call_top_item_color));
            callContactName.setText(contactName);
        } else {
            // Dropping the listener keeps the hidden bar from holding a handler for the ended
            // call.
            callTopBar.setOnClickListener(null);
            callContactName.setText("");
            callTopBar.setVisibility(View.GONE);
            setStatusBarColor(getResources().getColor(R.color.brand_base_dark_color));
        }
    }

    @Override
    protected void setCallStatus(String time) {
        if (ZalteriaCallManager.getInstance().isCallLocalHold()) {
            calTime.setText(Utility.getStringResource(R.string.CALL_on_hold) + " " + Utility.getStringResource(R.string.CALL_dot_symbol) + " " + time);
        } else if (ZalteriaCallManager.getInstance().isCallRemoteHold()) {
            calTime.setText(Utility.getStringResource(R.string.CALL_have_put_you_on_hold) + " " + Utility.getStringResource(R.string.CALL_dot_symbol) + " " + time);
        } else {
            calTime.setText(time);
        }
    }

    @Override
    public void handleTelephonyEvent(Intent intent) {
        ZKTelephony.TelephonyEventType eventType = ZKTelephonyHelper.getEventType(intent);

        switch (eventType) {
            case InCall:
                ZKTelephony.MediaState mediaState = ZKTelephonyHelper.getMediaState(intent);
                mediaState.ordinal();
                break;

            case UserIsBusy:
            case TelephonyError:
            case CallEnded: {
                // The Handler binds to the calling thread's looper, which is the UI thread because
                // statusChange posts here; after 500 ms the bar rereads the current call and hides
                // or updates itself.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshCallState(NewContactActivity.this);
                    }
                }, 500);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void updateCallTime(final String time) {
        // runOnUiThread runs at once when already on the UI thread and otherwise posts to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NewContactActivity.this.setCallStatus(time);
            }
        });
    }

    @Override
    public void statusChange(final Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NewContactActivity.this.handleTelephonyEvent(intent);
            }
        });
    }

    @Override
    public void receivedSecondaryCall(String number) {

    }

    /**
     * A static helper that takes the activity explicitly; the delayed runnable uses it to refresh
     * the bar.
     */
    static void refreshCallState(final NewContactActivity activity) {
        activity.updateCallStateView();
    }
}
