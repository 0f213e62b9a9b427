/*
 * Hosts a ConversationInfoFragment built from the launching intent's extras under a fixed title,
 * with a call bar above it that reflects the call manager's current call. The activity registers
 * with the call manager singleton in onCreate and unregisters in onDestroy, and its callbacks move
 * to the UI thread before touching views. The bar is refreshed on every resume and 500 ms after a
 * call ends, the callee is busy or telephony fails. A permission result for request code 509 hands
 * over to the call screen.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.model.Call;
import com.belbelio.android.ui.fragments.ConversationInfoFragment;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZKTelephonyHelper;

public class ConversationInfoActivity extends BaseActivity implements ZalteriaCallManager.CallStatusListener {
    private static final String TAG = ConversationInfoActivity.class.getSimpleName();
    private ZalteriaTextView calTime;
    private ZalteriaTextView callContactName;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.activity_simple_default_screen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar() is non-null only after setSupportActionBar above, so this order
        // must be kept.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setUpCallTopView();
        ZalteriaTextView titleTV = (ZalteriaTextView) findViewById(R.id.title);
        titleTV.setVisibility(View.VISIBLE);
        titleTV.setText(Utility.getStringResource(R.string.CONVERSATIONINFO_title));
        calTime = findViewById(R.id.cal_time);
        callContactName = findViewById(R.id.cal_contact_name);
        getSupportActionBar().setTitle("");
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the old one and a second add would stack two in content_frame.
        if (savedInstanceState == null) {
            Fragment conversationInfoFragment = new ConversationInfoFragment();
            conversationInfoFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,conversationInfoFragment).commit();
        }
        updateBackArrowColor();
        // This registration must stay paired with the unregister call in onDestroy.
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
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return true;
    }

    private static void refreshCallStateView(ConversationInfoActivity conversationInfoActivityRef)
    {
        // Refreshes the call top bar; posted with a delay after a call ends or fails
        conversationInfoActivityRef.updateCallStateView();
    }


    /**
     * Shows the bar with the contact name (or the raw number when the lookup is empty), a tap
     * target and the in-call status bar colour while a current call exists. Otherwise it clears
     * and hides the bar and restores the brand colour.
     */
    private void updateCallStateView()
    {
        Call currentCall = ZalteriaCallManager.getInstance().getCurrentCall();
        LinearLayout statusLayout = findViewById(R.id.call_top_bar_view);
        if(currentCall != null)
        {
            statusLayout.setMinimumHeight((int) Utility.convertDpToPixel(32));
            statusLayout.setVisibility(View.VISIBLE);
            final ZalteriaCallManager callManager = ZalteriaCallManager.getInstance();
            String contactName = Utility.getContactNameUsingNumber(callManager.getCurrentCall().mobileNumber,this);
            if(TextUtils.isEmpty(contactName))
            {
                contactName = callManager.getCurrentCall().mobileNumber;
            }
            final String finalName = contactName;
            statusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent callingIntent = new Intent(ConversationInfoActivity.this, CallInScreenActivity.class);
                    callingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    callingIntent.putExtra("isFromBackScreen", true);
                    // The tap opens the in-call screen only if isInCall still holds at tap time;
                    // otherwise it does nothing.
                    if(callManager.isInCall()) {
                        callingIntent.putExtra("mPhoneNumber", callManager.getCurrentCall().mobileNumber);
                        callingIntent.putExtra("mContactName", finalName);
                        callingIntent.putExtra("isCallIncoming", callManager.getCurrentCall().isIncoming);
                        startActivity(callingIntent);
                    }
                }
            });

            statusLayout.setBackground(MainActivityVyke.getBackgroundDrawable(268435456, new ColorDrawable(ContextCompat.getColor(this,R.color.answer_btn_color))));
            setStatusBarColor(getResources().getColor(R.color.call_top_item_color));
            callContactName.setText(contactName);
        }
        else
        {
            statusLayout.setOnClickListener(null);
            callContactName.setText("");
            statusLayout.setVisibility(View.GONE);
            setStatusBarColor(getResources().getColor(R.color.brand_base_dark_color));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateCallStateView();
    }

    @Override
    protected void setCallStatus(String status) {
        // Local hold takes priority over remote hold. Either one prefixes the time with its
        // message and the dot symbol, and with no hold the time is shown as given.
        if (ZalteriaCallManager.getInstance().isCallLocalHold()) {
            status = Utility.getStringResource(R.string.CALL_on_hold) + " " + Utility.getStringResource(R.string.CALL_dot_symbol) + " " + status;
            calTime.setText(status);
        }
        else if(ZalteriaCallManager.getInstance().isCallRemoteHold())
        {
            status = Utility.getStringResource(R.string.CALL_have_put_you_on_hold) + " " + Utility.getStringResource(R.string.CALL_dot_symbol) + " " + status;
            calTime.setText(status);
        }
        else {
            calTime.setText(status);
        }
    }

    @Override
    public void statusChange(final Intent intent) {
        // The call manager may call from another thread, so handling is moved onto the UI thread
        // first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleTelephonyEvent(intent);
            }
        });
    }

    @Override
    public void updateCallTime(final String time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCallStatus(time);
            }
        });
    }

    @Override
    public void handleTelephonyEvent(Intent intent) {
        ZKTelephony.TelephonyEventType eventType = ZKTelephonyHelper.getEventType(intent);
        ZVLog.d(TAG, "Call handling : " + eventType);
        // InCall only reads the media state and StartCalling only logs. The three end or failure
        // events schedule a bar refresh, and other event types match no case.
        switch (eventType) {
            case InCall: {
                ZKTelephony.MediaState mediaState = ZKTelephonyHelper.getMediaState(intent);
                // Media state changes need no handling on this screen
                mediaState.ordinal();
            }
            break;
            case CallEnded:
            case UserIsBusy:
            case TelephonyError:
            {
                // The Handler takes the looper of the current thread, which is the UI thread when
                // reached through statusChange.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConversationInfoActivity.refreshCallStateView(ConversationInfoActivity.this);
                    }
                }, 500);
            }
                break;
            case StartCalling: {
                ZVLog.d(TAG, "StartCalling : ");
            }
            break;
        }
    }

    // Method to receive secondary call.
    @Override
    public void receivedSecondaryCall(String number) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 509 is acted on, and moveCallScreen runs whatever the grant results
        // are. Other codes get only the superclass handling.
        if (requestCode == 509) {
            Utility.moveCallScreen(this);
        }
    }
}
