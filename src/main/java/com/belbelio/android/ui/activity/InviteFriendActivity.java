/*
 * Hosts the invite-friend fragment and, while a call is in progress, shows a tappable call bar
 * above it. The fragment reports the chosen numbers through onSelected. When the request with
 * INTENT_REQUEST_CODE_SMS returns, those numbers are sent as invitations if invitation rewards are
 * available, and the screen closes. The activity registers with the call manager in onCreate and
 * unregisters in onDestroy. Manager callbacks are moved onto the UI thread first, and the call bar
 * is rebuilt in onResume and again 500 ms after a call-ending event.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.controller.InvitationAndRewardsController;
import com.belbelio.android.model.Call;
import com.belbelio.android.ui.fragments.InviteFriendFragment;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZKTelephonyHelper;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;

public class InviteFriendActivity extends BaseActivity implements InviteFriendFragment.OnInviteFrindItemSelected, ZalteriaCallManager.CallStatusListener {
    /**
     * Request code matched in onActivityResult; the result code is not checked there, so the
     * invitation step runs and the activity finishes whatever the other screen returned.
     */
    public static final int INTENT_REQUEST_CODE_SMS = 11999;
    private ZalteriaTextView callContactName;
    /**
     * Null until the fragment first calls onSelected; each call replaces the list rather than
     * adding to it.
     */
    private ArrayList<String> mSelectedNumber = null;
    Toolbar toolbar = null;
    /**
     * Call-timer text view, written only by setCallStatus.
     */
    private ZalteriaTextView calTime;


    /**
     * Shows the call bar and the call status-bar colour when the call manager has a current call,
     * otherwise hides the bar and restores the brand status-bar colour; called from onResume and
     * from the delayed refresh after a call ends.
     */
    private void updateCallStateView() {
        Call call = ZalteriaCallManager.getInstance().getCurrentCall();

        final TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        toolbar.getLayoutParams();

        LinearLayout callTopBarLinearLayout = (LinearLayout) findViewById(R.id.call_top_bar_view);
        if (call != null) {
            callTopBarLinearLayout.setMinimumHeight((int) Utility.convertDpToPixel(32));
            callTopBarLinearLayout.setVisibility(View.VISIBLE);
            final ZalteriaCallManager callManager = ZalteriaCallManager.getInstance();
            // Looks the number up in contacts; if nothing is found the bar shows the raw number,
            // e.g. an unsaved caller shows as digits.
            String contactName = Utility.getContactNameUsingNumber(callManager.getCurrentCall().mobileNumber, InviteFriendActivity.this);
            if(TextUtils.isEmpty(contactName)){
                contactName = callManager.getCurrentCall().mobileNumber;
            }
            // Final copy so the click listener below can capture the resolved name.
            final String finalName = contactName;
            // isInCall is checked again at tap time because the call may end after the bar was
            // drawn; a tap on a finished call does nothing.
            callTopBarLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(InviteFriendActivity.this, CallInScreenActivity.class);
                    // NEW_TASK plus SINGLE_TOP reuse an in-call screen already at the top instead
                    // of stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("isFromBackScreen", true);
                    if (callManager.isInCall()) {
                        intent.putExtra("mPhoneNumber", callManager.getCurrentCall().mobileNumber);
                        intent.putExtra("mContactName", finalName);
                        intent.putExtra("isCallIncoming", callManager.getCurrentCall().isIncoming);
                        InviteFriendActivity.this.startActivity(intent);
                    }
                }
            });

            callTopBarLinearLayout.setBackground(MainActivityVyke.getBackgroundDrawable(0x10000000, new ColorDrawable(ContextCompat.getColor(this, R.color.answer_btn_color))));
            setStatusBarColor(getResources().getColor(R.color.call_top_item_color));
            callContactName.setText(contactName);
        } else {
            // The listener is dropped so no closure over the previous call's name stays attached
            // to the hidden bar.
            callTopBarLinearLayout.setOnClickListener(null);
            callContactName.setText("");
            callTopBarLinearLayout.setVisibility(View.GONE);
            setStatusBarColor(getResources().getColor(R.color.brand_base_dark_color));
        }

    }


    /**
     * Static entry point that lets the delayed Runnable run the private update on the given
     * instance.
     */
    static void refreshCallState(InviteFriendActivity activity) {
        activity.updateCallStateView();
    }


    @Override
    public void handleTelephonyEvent(Intent intent) {
        ZKTelephony.TelephonyEventType type = ZKTelephonyHelper.getEventType(intent);

        switch (type) {
            case CallEnded:
            case UserIsBusy:
            case TelephonyError:
                // Reached through statusChange this runs on the UI thread, so the Handler posts
                // back to the main looper.
                Handler h = new Handler();
                // Refresh the call bar shortly after the call is over.
                h.postDelayed(new Runnable() {
                    public void run() {
                        refreshCallState(InviteFriendActivity.this);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case INTENT_REQUEST_CODE_SMS: {
                // Invitations go out only for a non-empty selection and only while
                // hasInvitationRewards is true; in every other case nothing is sent.
                if (mSelectedNumber != null && mSelectedNumber.size() > 0) {
                    if (InvitationAndRewardsController.hasInvitationRewards())
                        InnerAPI.getAccountManager().sendInvitationToPhoneNumbers(mSelectedNumber);
                }
                // Finishes even when nothing was selected or sent.
                finish();
                break;

            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.activity_simple_default_screen);
        // Phones are locked to portrait; tablets keep the default orientation.
        if (!ZalteriaUIUtil.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Added only on first creation; after recreation the FragmentManager restores the
        // fragment, and adding it again would create a duplicate.
        if (savedInstance == null) {
            Fragment inviteFriendFragment = new InviteFriendFragment();
            // The launching intent's extras are passed on unchanged as the fragment's arguments.
            inviteFriendFragment.setArguments(getIntent().getExtras());
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(R.id.content_frame, inviteFriendFragment)
                    .commit();
        }
        // These lookups must finish before onResume runs updateCallStateView, which uses toolbar
        // and callContactName.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        calTime = (ZalteriaTextView) findViewById(R.id.cal_time);
        callContactName = (ZalteriaTextView) findViewById(R.id.cal_contact_name);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ZalteriaTextView tv = (ZalteriaTextView) findViewById(R.id.title);
        tv.setVisibility(View.VISIBLE);
        tv.setText(Utility.getStringResource(R.string.INVITEDIALOG_title));
        // The action-bar title is blanked because the title view above shows the heading.
        getSupportActionBar().setTitle("");
        updateBackArrowColor();
        // Paired with the unregister in onDestroy; until then the manager may call updateCallTime
        // and statusChange, which switch to the UI thread before touching views.
        ZalteriaCallManager.getInstance().registerCallStateListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZalteriaCallManager.getInstance().unRegisterCallStateListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow closes the screen; true is returned for every item, so none are passed
            // on to super.
            case android.R.id.home:
                this.finish();
                break;

        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateCallStateView();
    }

    @Override
    public void onSelected(ArrayList<String> strings) {
        // Stores the list reference as given; onActivityResult reads it later.
        mSelectedNumber = strings;
    }

    @Override
    public void updateCallTime(final String time) {
        // Views may be changed only on the UI thread, so the timer text is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCallStatus(time);
            }
        });
    }

    @Override
    public void statusChange(final Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleTelephonyEvent(intent);
            }
        });
    }

    @Override
    public void receivedSecondaryCall(String name) {

    }

    @Override
    protected void setCallStatus(String status) {
        if (ZalteriaCallManager.getInstance().isCallLocalHold()) {
            calTime.setText(Utility.getStringResource(R.string.CALL_on_hold) + " " + Utility.getStringResource(R.string.CALL_dot_symbol) + " " + status);
        } else if (ZalteriaCallManager.getInstance().isCallRemoteHold()) {
            calTime.setText(Utility.getStringResource(R.string.CALL_have_put_you_on_hold) + " " + Utility.getStringResource(R.string.CALL_dot_symbol) + " " + status);

        } else {
            calTime.setText(status);
        }
    }

}
