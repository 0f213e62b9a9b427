/*
 * Hosts a conversation screen. It builds a ConversationFragment from the launching intent's extras
 * and may switch the active SDK profile first, and it shows a call bar above the content while the
 * call manager reports a call. onCreate registers the activity with the call manager singleton and
 * onDestroy unregisters it; between those points the manager's statusChange and updateCallTime
 * callbacks reach it, and each moves onto the UI thread before touching views. updateCallStateView
 * fills or hides the bar on every resume, and again 500 ms after a call ends, the callee is busy
 * or telephony fails. A new intent finishes this instance and starts a fresh one with the same
 * extras.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.model.Call;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.fragments.ConversationFragment;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZKTelephonyHelper;
import com.zalteria.sdk.android.ZalteriaSDK;

public class ConversationActivity extends BaseActivity implements ZalteriaCallManager.CallStatusListener {

    private static final String TAG = ConversationActivity.class.getSimpleName();

    /**
     * Fragment shown in content_frame. updateFragment sets it, replaces it with the restored
     * instance after recreation, and onActivityResult forwards results to it.
     */
    private ConversationFragment mConversationFragment;
    private ZalteriaTextView mTitleTV;
    /**
     * Call bar text that setCallStatus fills with the elapsed time, with a prefix while the call
     * is on hold.
     */
    private ZalteriaTextView calTime;
    private ZalteriaTextView callContactName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.activity_simple_default_screen_with_padding);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar() is non-null here only because setSupportActionBar was just given
        // the toolbar, so these two calls must keep this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mTitleTV = (ZalteriaTextView) findViewById(R.id.title);
        mTitleTV.setVisibility(View.VISIBLE);
        calTime = findViewById(R.id.cal_time);
        callContactName = findViewById(R.id.cal_contact_name);
        // The action bar title is left empty so only the custom title view shows text, which
        // setTile fills.
        getSupportActionBar().setTitle("");
        updateFragment(getIntent());
        updateBackArrowColor();
        // This registration must stay paired with the unregister call in onDestroy, so the call
        // manager holds this activity only while it exists.
        ZalteriaCallManager.getInstance().registerCallStateListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZalteriaCallManager.getInstance().unRegisterCallStateListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // updateFragment returns on a null intent before creating the fragment, so the field can
        // still be null here.
        if (mConversationFragment != null) {
            mConversationFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Creates the fragment from the intent extras and switches profiles for message intents. On
     * tablets it also opens a main menu screen for message intents, and finally it attaches the
     * fragment unless the system restored one. A null intent finishes the activity with nothing
     * attached.
     */
    private void updateFragment(Intent intent) {
        if (intent == null) {
            finish();
            return;
        }
        mConversationFragment = new ConversationFragment();
        mConversationFragment.setArguments(intent.getExtras());
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A missing is_for_message extra reads as false, so such intents skip both the profile
        // switch and the tablet redirect.
        boolean isForMessage = intent.getBooleanExtra("is_for_message", false);
        // Switching the accounts if required
        if (isForMessage) {
            String profileId = intent.getStringExtra("BR_PROFILE_ID");
            ZVLog.d(TAG,"profileId : " + profileId);
            ZKProfile currentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
            ZKProfile profile;
            // When BR_PROFILE_ID is missing or empty it falls back to the SIM profile, and
            // profileId takes that profile's id so the comparison below still has a value.
            if (!TextUtils.isEmpty(profileId)) {
                profile = ZalteriaSDK.getProfileManager().getProfileForProfileId(profileId);
            } else {
                profile = ZalteriaSDK.getProfileManager().getSimProfile();
                profileId = profile.getProfileId();
            }
            // The switch happens only when the ids differ ignoring case; for example "ABC" against
            // an active "abc" changes nothing. A null id leaves the active profile as it is.
            if (profileId != null && !profileId.equalsIgnoreCase(currentProfile.getProfileId())) {
                ZalteriaSDK.getProfileManager().setCurrentProfile(profile);
            }
        }

        // On tablets, open the matching main menu screen instead
        if (ZalteriaUIUtil.isTablet(this) && isForMessage && intent.getExtras() != null) {
            Intent mainActivityIntent = null;
            Bundle extras = intent.getExtras();
            if (extras.containsKey("is_for_im")) {
                 mainActivityIntent = MainMenuItemsActivity.getMainMenuItemIntent(this, DefaultScreenResolver.ID_MESSAGE_FRAGMENT);
            } else if (extras.containsKey("is_for_sms")) {
                mainActivityIntent = MainMenuItemsActivity.getMainMenuItemIntent(this, DefaultScreenResolver.ID_PROFILE_SMS);
            } else if (extras.containsKey("is_for_voice_mail")) {
                mainActivityIntent = MainMenuItemsActivity.getMainMenuItemIntent(this, DefaultScreenResolver.ID_PROFILE_VOICE_MAIL);
            }

            if(mainActivityIntent!=null){
                startActivity(mainActivityIntent);
                // Finishing after the start takes this screen off the back stack, so Back from the
                // main menu screen does not return here.
                finish();
            }

        }

        // A recreated activity keeps the fragment the system restored instead of adding another.
        Fragment restored = fragmentManager.findFragmentById(R.id.content_frame);
        if (restored instanceof ConversationFragment) {
            mConversationFragment = (ConversationFragment) restored;
            return;
        }
        // commit() schedules the add instead of running it at once, so the fragment is not yet
        // attached when updateFragment returns.
        fragmentManager.beginTransaction().add(R.id.content_frame,mConversationFragment).commit();
    }

    /**
     * Instead of reusing this instance, finishes it and starts a new ConversationActivity with
     * every extra of the new intent, so onCreate and updateFragment rebuild the screen from the
     * new data. The new intent must carry extras, since getExtras() is used without a null check.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        ZVLog.d(TAG,"onNewIntent : ");
        finish();
        Intent intent = new Intent(ConversationActivity.this, ConversationActivity.class);
        boolean  isFromNotification = newIntent.getExtras().getBoolean("IS_FROM_NOTIFICATION", false);
        intent.putExtras(newIntent.getExtras());
        startActivity(intent);

    }

    private static void refreshCallStateView(ConversationActivity conversationActivityRef)
    {
        // Refreshes the call top bar; posted with a delay after a call ends or fails
        conversationActivityRef.updateCallStateView();
    }


    /**
     * When the call manager has a current call, it shows the bar with the contact name, a tap
     * target and the in-call status bar colour. Otherwise it clears the name, drops the listener,
     * hides the bar and restores the brand status bar colour.
     */
    private void updateCallStateView()
    {
        Call currentCall = ZalteriaCallManager.getInstance().getCurrentCall();
        LinearLayout statusLayout = findViewById(R.id.call_top_bar_view);
        if(currentCall != null)
        {
            // The cast truncates the float from convertDpToPixel to a whole pixel count.
            statusLayout.setMinimumHeight((int) Utility.convertDpToPixel(32));
            statusLayout.setVisibility(View.VISIBLE);
            final ZalteriaCallManager callManager = ZalteriaCallManager.getInstance();
            // When the number matches no contact and the lookup gives null or empty, the raw
            // number is shown instead.
            String contactName = Utility.getContactNameUsingNumber(callManager.getCurrentCall().mobileNumber,this);
            if(TextUtils.isEmpty(contactName))
            {
                contactName = callManager.getCurrentCall().mobileNumber;
            }
            // A final copy of the name lets the anonymous click listener capture it.
            final String finalName = contactName;
            statusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent callingIntent = new Intent(ConversationActivity.this, CallInScreenActivity.class);
                    callingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // SINGLE_TOP reuses the in-call screen if it is already on top of its task
                    // instead of stacking another copy.
                    callingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    callingIntent.putExtra("isFromBackScreen", true);
                    // isInCall is checked again at tap time, so a tap while the bar is still
                    // visible but no call is active does nothing. The number and direction are
                    // read at tap time, while the name is the one captured when the bar was last
                    // updated.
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
            // Removing the listener drops the closure that captured the previous call's name and
            // manager.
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
        // Local hold is checked first, so when both holds are set the local-hold text wins. For
        // example, "01:23" on local hold becomes the on-hold string, a space, the dot symbol, a
        // space, then "01:23".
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
        // runOnUiThread posts the work to the UI thread, or runs it at once when already there,
        // because the call manager may call in from another thread.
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
        // Only CallEnded, UserIsBusy and TelephonyError change the screen, by scheduling a bar
        // refresh. InCall reads the media state, StartCalling only logs, and any other event type
        // matches no case.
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
                // Without a Looper argument the Handler binds to the current thread's looper.
                // Since statusChange delivers events here on the UI thread, the refresh also runs
                // there, 500 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConversationActivity.refreshCallStateView(ConversationActivity.this);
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

    /**
     * Sets the custom toolbar title view, because the action bar title is kept empty.
     */
    public void setTile(String title) {
        mTitleTV.setText(title);
    }

    // Method to receive secondary call.
    @Override
    public void receivedSecondaryCall(String number) {

    }
}
