package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.model.Call;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.view.CallViewController;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaDialog;
import com.zalteria.sdk.android.ZKSupportAudioState;

/**
 * The in-call screen (screen id 12) of CallInScreenActivity: its views are driven by
 * CallViewController, and the controller's requests go to ZalteriaCallManager. Telephony events
 * and the running call time arrive through ZalteriaCallManager's call status listener.
 */
public class InCallFragment extends BaseFragment implements CallViewController.OnCallStateChange,
        ZalteriaCallManager.CallStatusListener {

    /**
     * CallInScreenActivity opens FreeCallFailDialogActivity when a free call fails before it
     * connects.
     */
    public interface OnCallFailedStatus {
        void showFreeCalledFailed(String name, String phone);
    }

    /** The keys under which the screens that reopen a running call put its number, name and direction. */
    public static final String ARG_MOBILE_NUMBER = "mPhoneNumber";
    public static final String ARG_CONTACT_NAME = "mContactName";
    public static final String ARG_IS_INCOMING = "isCallIncoming";
    public static final String ARG_PROFILE_ID = "mProfileId";
    public static final String ARG_IS_PSTN_CALL = "isPSTNCall";

    private CallViewController mController;
    private String mMobileNumber;
    private String mContactName;
    private String mProfileId;
    private boolean mIsPSTNCall;
    private boolean mIsIncoming;

    /**
     * The extras of the call screen for a ringing incoming call; an outgoing call's extras carry
     * the same keys without ARG_IS_INCOMING.
     */
    public static Bundle getIncomingCallBundle(String mobileNumber, String contactName, String profileId, boolean isPSTNCall) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MOBILE_NUMBER, mobileNumber);
        bundle.putString(ARG_CONTACT_NAME, contactName);
        bundle.putString(ARG_PROFILE_ID, profileId);
        bundle.putBoolean(ARG_IS_PSTN_CALL, isPSTNCall);
        bundle.putBoolean(ARG_IS_INCOMING, true);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mMobileNumber = args.getString(ARG_MOBILE_NUMBER);
            mContactName = args.getString(ARG_CONTACT_NAME);
            mProfileId = args.getString(ARG_PROFILE_ID);
            mIsPSTNCall = args.getBoolean(ARG_IS_PSTN_CALL, false);
            mIsIncoming = args.getBoolean(ARG_IS_INCOMING, false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_in_call, container, false);
        mController = new CallViewController(view, this);
        mController.setContactDetails(mMobileNumber, mContactName);

        ZalteriaCallManager callManager = ZalteriaCallManager.getInstance();
        if (callManager.isCallConnected()) {
            // Back on the screen of a call that is already up (the call bar): its controls act on it.
            mController.setCallConnected();
            mController.setModeInCall();
            mController.enableKeypad(true);
        } else if (mIsIncoming) {
            mController.setModeIncomingCallView();
        } else {
            mController.setModeOutgoingCallView(!mIsPSTNCall);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ZalteriaCallManager.getInstance().registerCallStateListener(this);
    }

    @Override
    public void onStop() {
        ZalteriaCallManager.getInstance().unRegisterCallStateListener(this);
        super.onStop();
    }

    /** Ends the current call from the screen's toolbar. */
    @Override
    public void endCall() {
        ZalteriaCallManager.getInstance().endCall();
        if (!ZalteriaCallManager.getInstance().isInCall()) {
            mActivity.finish();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ZalteriaCallManager.CallStatusListener
    // ---------------------------------------------------------------------------------------------

    @Override
    public void statusChange(final Intent intent) {
        mActivity.runOnUiThread(() -> {
            if (mController != null && isAdded()) {
                mController.handleTelephonyEvent(intent);
            }
        });
    }

    @Override
    public void updateCallTime(final String time) {
        mActivity.runOnUiThread(() -> {
            if (mController != null && isAdded()) {
                mController.updateCallTime(time);
            }
        });
    }

    @Override
    public void receivedSecondaryCall(String phoneNumber) {
        // One call at a time: a second call is left to the SDK, which answers it busy.
    }

    // ---------------------------------------------------------------------------------------------
    // CallViewController.OnCallStateChange
    // ---------------------------------------------------------------------------------------------

    @Override
    public void doActionOnBusyCall(CallViewController.CallBusyAction action) {
        // Every reply is written in the conversation with the caller; SEND_AUDIO opens it at the
        // voice recorder.
        Utility.moveToMsgScreen(mActivity, -1, mContactName, mMobileNumber);
        mActivity.finish();
    }

    @Override
    public void callConnected() {
        mController.enableKeypad(true);
    }

    @Override
    public boolean answerCall() {
        if (!ZalteriaCallManager.getInstance().isInCall()) {
            return false;
        }
        ZalteriaCallManager.getInstance().answerCall();
        return true;
    }

    /**
     * The screen finishes first: the new call screen is started with FLAG_ACTIVITY_SINGLE_TOP, which
     * would otherwise hand it to this screen as a new intent, and this screen would then close.
     */
    @Override
    public void redial() {
        mActivity.finish();
        Utility.moveToCallScreen(mActivity, mMobileNumber, mContactName, mIsPSTNCall, null);
    }

    @Override
    public void declineCall() {
        ZalteriaCallManager.getInstance().declineCall();
        mActivity.finish();
    }

    /**
     * The call ended or failed. A free call that never connected offers the other ways to reach
     * the contact; otherwise the screen closes.
     */
    @Override
    public void callEnded() {
        if (!mIsIncoming && !mIsPSTNCall && mController.isCallEndedBeforeConnected()
                && mActivity instanceof OnCallFailedStatus) {
            ((OnCallFailedStatus) mActivity).showFreeCalledFailed(mContactName, mMobileNumber);
        }
        mActivity.finish();
    }

    @Override
    public void keyPadPressed(char pressedDigit) {
        ZalteriaCallManager.getInstance().keyPadPressed(pressedDigit);
    }

    @Override
    public void muteCall(boolean isMuted) {
        ZalteriaCallManager.getInstance().muteCall(isMuted);
    }

    @Override
    public void holdCall(boolean isHold) {
        ZalteriaCallManager.getInstance().holdCall(isHold);
    }

    @Override
    public void setSpeakerEnabled(boolean isEnabled) {
        ZalteriaCallManager.getInstance().updateCallState(isEnabled ? SelectedAudioState.Speaker : SelectedAudioState.Phone);
    }

    /** With a Bluetooth headset the route is picked in AudioSelectionDialogFragment. */
    @Override
    public void openSpeakerView(ZKSupportAudioState currentAudioState) {
        AudioSelectionDialogFragment dialog = new AudioSelectionDialogFragment();
        Bundle args = new Bundle();
        SelectedAudioState selected = currentAudioState == ZKSupportAudioState.SPEAKER ? SelectedAudioState.Speaker
                : currentAudioState == ZKSupportAudioState.PHONE ? SelectedAudioState.Phone : SelectedAudioState.BT;
        args.putInt("item", selected.ordinal());
        dialog.setArguments(args);
        dialog.setActionListener(state -> {
            ZalteriaCallManager.getInstance().updateCallState(state);
            return kotlin.Unit.INSTANCE;
        });
        dialog.show(getChildFragmentManager(), "audioSelection");
    }

    /**
     * The callee is busy, declined or did not answer: the screen stays and says so, with redial
     * and end (CallInScreenActivity's back icon then ends through endCall). The number is the
     * screen's result, for a home screen that opened it (request 104) to offer the contact's
     * other numbers (UserBusyDialogFragment).
     */
    @Override
    public void userBusy(Intent intent) {
        mController.setModeRedial(false, intent.getBooleanExtra("isUserDecline", false));
        Intent data = new Intent();
        data.putExtra("PARAM_PHONE_NUMBER", mMobileNumber);
        mActivity.setResult(Activity.RESULT_OK, data);
    }

    @Override
    public boolean isVirtualNumberCall() {
        Call call = ZalteriaCallManager.getInstance().getCurrentCall();
        return call != null && call.profile != null && !call.profile.isSimProfile();
    }

    @Override
    public String getProfileName() {
        return isVirtualNumberCall() ? ZalteriaCallManager.getInstance().getCurrentCall().profile.getProfileName() : null;
    }

    @Override
    public void recordCall(boolean isStart) {
        // Calls are not recorded (CallViewController.isCallRecording is false).
    }

    /** The balance does not cover the call: Buy opens the payment types (screen 43). */
    @Override
    public void paymentRequired() {
        DialogUtil.showAlert(mActivity, Utility.getStringResource(R.string.BUNDLES_Insufficient_balance_msg),
                Utility.getStringResource(R.string.COMMON_Buy), new ZalteriaDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick() {
                        mActivity.startActivity(SimpleDefaultActivity.getIntent(mActivity, DefaultScreenResolver.ID_CREDIT_PAYMENT_TYPE));
                        mActivity.finish();
                    }
                }, Utility.getStringResource(R.string.COMMON_cancel), () -> mActivity.finish());
    }
}
