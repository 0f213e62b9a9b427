/*
 * Runs one SIP phone with an Active/Inactive lifecycle, carrying out telephony commands and
 * reacting to call, account and network events. Command intents enter through
 * handleTelephonyCommandIntent, which activates the stack and then hands off to a per-operation
 * handler that drives ZKSipManager. Events return through the listener methods, which update call
 * flags, the ringer, the DTMF tone generators and an optional CallActiveStateListener. Lifecycle
 * state is guarded by STATE_LOCK, and audio feedback objects by FEEDBACK_LOCK. Stopping is
 * deferred: informInactive only records a request, and a periodic timer started on activation
 * releases resources once enough time has passed.
 */
package com.zalteria.sdk.android.internal.service.sip;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Surface;

import com.zalteria.sdk.android.ZKCallLog;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZKSupportAudioState;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.InAppBroadcastHelper;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.SipPhoneHelper;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.util.Utility;
import com.zalteria.sdk.android.internal.innerapi.vyke.IAVykeModuleManagerImpl;
import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKCallHistoryManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKTelephonyImpl;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.telephony.controller.MissedCallSuppressionHelper;
import com.zalteria.sdk.android.internal.main.telephony.controller.RingerController;
import com.zalteria.sdk.android.internal.main.telephony.controller.SupportAudioStateListener;
import com.zalteria.sdk.android.internal.service.ServiceNetworkMonitor;
import com.zalteria.sdk.android.internal.service.sip.model.SipAccountState;
import com.zalteria.sdk.android.internal.service.sip.model.SipCallState;
import com.zalteria.sdk.android.internal.service.xmpp.XmppManagerIntf;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements four listener interfaces so that one instance receives call, registration, network
 * and call-signal events. The constructor passes itself to ZKSipManager as both the active-call
 * and the account-state listener.
 */
public class SipPhoneController implements ZKSipManager.ActiveCallListener,
        ServiceNetworkMonitor.NetworkConnectivityListener, XmppManagerIntf.CallSignalListener,
        ZKSipManager.AccountStateListener {

    private static final String TAG = "[SIP] -"
            + SipPhoneController.class.getSimpleName();

    private static final boolean DBG = false;

    /**
     * Key-press tones outside a call play on the music stream, so they follow media volume.
     */
    private static final int DIAL_TONE_STREAM_NO_CALLING = android.media.AudioManager.STREAM_MUSIC;

    /**
     * Once a call is in talk, key tones switch to the DTMF stream through a second generator.
     */
    private static final int DIAL_TONE_STREAM_IN_CALL = android.media.AudioManager.STREAM_DTMF;

    // Duration of a key's DTMF tone in ms; kept short so that quickly pressed keys do not glitch.
    private static final int DTMF_DURATION = 150;

    /**
     * Passed as the ToneGenerator volume, on its 0 to 100 scale.
     */
    private static final int TONE_VOLUME = 80;

    /**
     * Active means innerSyncInitializeResource has run (timer, ringer, SIP manager start).
     * Inactive means never started or released again.
     */
    private enum SipPhoneState {
        Inactive,
        Active
    }

    /* State lock */
    private final Object STATE_LOCK = new Object();

    /* Feedback lock */
    private final Object FEEDBACK_LOCK = new Object();

    /* Application context */
    private final Context mAppContext;

    /* Timer period */
    private static final long TIMER_INTERVAL = 8000;
    /**
     * The 5000 ms window is used twice: as the minimum gap between two missed-call resets in
     * onCancel, and as the maximum age of cached retry info in onAccountStateChanged.
     */
    private static final long XMPP_CANCEL_SUPPRESSION_DURATION = 5000;

    /* My State & Desired State */
    private SipPhoneState mMyState;
    /**
     * The desired state can drop to Inactive while mMyState stays Active. Only the timer check in
     * checkAndReleaseResourceIfNecessary moves the actual state down.
     */
    private SipPhoneState mDesiredState = SipPhoneState.Inactive;

    /* Job timer */
    private Timer mTimer;

    private static final long[] KEY_VIBRATE_PATTERN = new long[]{
            0, 10, 20
    };

    /* Ringer Controller */
    private RingerController mRingerController;

    /**
     * Lazily created by applyForDtmfToneGenerator while no call is in talk, and released and
     * nulled by innerSyncReleaseResource.
     */
    private ToneGenerator mDtmfToneGenerator;

    /**
     * In-call counterpart of mDtmfToneGenerator, created only after onInCall has set
     * mHasCallInTalk.
     */
    private ToneGenerator mDtmfToneGenForInCall;

    // Whether a call is currently in talk
    private boolean mHasCallInTalk;

    /**
     * SDK is in charge of setting an active call on hold if calls comes from a GSMCall app
     */
    private boolean mIsSDKSetOnHold;

    // keep track of the timestamp when cancel XMPP cancel.
    private long mLastCancelMissedCallTs = 0;

    /* Current online user is HangUp incoming call by my self */

    private boolean mIsHangUpByMe;

    /* Make call info for retry */
    private volatile RetryMakeCallInfo mMakeCallInfoForRetrying;

    /**
     * Number from the latest onIncomingCall. onCancel compares it with the cancelled number before
     * resetting missed calls.
     */
    private String mLastVoipRemoteCaller;

    /* SIP manager */
    private ZKSipManager mSipManager;

    /* Time returned by elapsedRealtime of last request to stop SIP stack */
    private long mRequestInactiveTs;

    /* Time of the last call ended */
    private long mCallEndedTs;

    /**
     * May be null; every notification site checks for that first.
     */
    private CallActiveStateListener callActiveStateListener;

    /**
     * A new call gets onActiveCallUpdated(false) then onCallInitiated. A call in talk gets
     * onActiveCallUpdated(true). An ended call gets onActiveCallUpdated(false) then onCallEnded.
     */
    public interface CallActiveStateListener {
        void onCallInitiated();

        void onActiveCallUpdated(boolean isVoiceCall);

        void onCallEnded();
    }

    /**
     * Creates the SIP manager but starts nothing. The timer, ringer and stack start only on the
     * first activation.
     */
    public SipPhoneController(Context context) {
        mAppContext = context;

        mMyState = SipPhoneState.Inactive;

        if (mSipManager == null) {
            mSipManager = new ZKSipManager(mAppContext, this, this);
        }
    }

    /***
     * Hang up the current call. Only the currently active call is supported.
     */
    public void hangupCall() {
        // The flag is set before hanging up and is cleared again in onCallEnded.
        mIsHangUpByMe = true;
        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.hangupCall();
        }

        // The ringer exists only after activation or a call event has created it, hence the null
        // check.
        if (mRingerController != null) {
            mRingerController.handleEndCall();
        }
    }

    /***
     * Inform to start sip phone.
     */
    public void informToStartSipPhone() {
        informActive();
    }

    /***
     * Inform to stop sip phone. Resources are released later by the timer.
     */
    public void informToStopSipPhone() {
        informInactive();
    }

    /**
     * @param supportAudioState audio state to apply, usually from telephonyImpl through local broadcast receiver;
     */
    private void handleSpeaker(ZKSupportAudioState supportAudioState) {
        // Creates the ringer on demand, so an audio route can be applied even before the stack was
        // activated.
        syncEnsureRingerExist();
        if (mRingerController != null) {
            mRingerController.handleAudioState(supportAudioState);
        }
    }

    /**
     * Runs on the Timer's own thread every TIMER_INTERVAL ms, not on the caller's thread.
     */
    private void onTimerTimeout() {
        checkAndReleaseResourceIfNecessary();
    }

    /**
     * Activates only while on hook. When stopSipPhoneController has nulled the manager, activation
     * goes through informToStartSipPhone. Because mMyState is then Inactive,
     * startSipManagerIfNecessary builds a new manager. Exceptions are swallowed, so a failed start
     * is silent.
     */
    public void startSipStack() {
        try {
            if (mSipManager != null) {
                if (mSipManager.getCallState() == SipCallState.CALL_STATE_ON_HOOK) {
                    innerActivateSipStackIfNeeded();
                }
            } else {
                informToStartSipPhone();
            }
        } catch (Exception ex) {
            // ignored
        }

    }

    // Release the SIP stack but not Sip instance.
    public void stopSip() {
        // Stops the stack but keeps the manager instance and the timer and ringer objects, unlike
        // stopSipPhoneController. It refuses to act while a call is not on hook.
        if (mSipManager == null) {
            return;
        }

        // If SIP is on call, don't stop.
        if (mSipManager.getCallState() != SipCallState.CALL_STATE_ON_HOOK) {
            return;
        }

        synchronized (STATE_LOCK) {
            // Setting both states together means the next activation runs
            // innerSyncInitializeResource again, which also replaces the timer.
            mMyState = mDesiredState = SipPhoneState.Inactive;

            if (mSipManager != null) {
                mSipManager.stop();
            }
        }
    }

    public void informActive() {
        innerActivateSipStackIfNeeded();
    }

    public void informInactive() {
        synchronized (STATE_LOCK) {
            // Starts the release countdown. checkAndReleaseResourceIfNecessary needs at least
            // TIMER_INTERVAL to pass since this moment.
            mRequestInactiveTs = SystemClock.elapsedRealtime();
            mDesiredState = SipPhoneState.Inactive;
        }
    }

    // Ensure resource is allocated.
    private void innerActivateSipStackIfNeeded() {
        // The check and the initialisation happen under one lock, so concurrent callers cannot
        // both run innerSyncInitializeResource. A repeated call only re-asserts the desired state.
        synchronized (STATE_LOCK) {
            if (mMyState != SipPhoneState.Active) {
                innerSyncInitializeResource();
                mDesiredState = SipPhoneState.Active;
                mMyState = SipPhoneState.Active;
            } else {
                mDesiredState = SipPhoneState.Active;
            }
        }
    }

    /**
     * Cancels any previous timer first so only one periodic task exists. The first tick comes 8000
     * ms after activation, then every 8000 ms.
     */
    private void innerSyncInitializeResource() {
        // Timer
        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = new Timer("SipPhoneTimer");
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onTimerTimeout();
            }
        }, TIMER_INTERVAL, TIMER_INTERVAL);

        syncEnsureRingerExist();

        startSipManagerIfNecessary();
    }

    private void syncEnsureRingerExist() {
        if (mRingerController == null) {
            synchronized (FEEDBACK_LOCK) {
                mRingerController = new RingerController(mAppContext,
                new SupportAudioStateListener() {
                    @Override
                    public void onAcceptCall() {
                        Intent localIntent = new Intent();
                        // A real line id is needed because handleAnswerCallIntent throws when
                        // lineId is missing (-1).
                        localIntent.putExtra("lineId", 0);
                        handleAnswerCallIntent(localIntent);
                    }

                    @Override
                    public void onCurrentAudioStateUpdated(ZKSupportAudioState audioState) {
                        Intent localIntent = new Intent();
                        localIntent.putExtra("eventType",
                                (Parcelable) ZKTelephony.TelephonyEventType.LocalAudioStateChanged);
                        // Sent as an ordinal; handleSetSpeakerIntent maps such ordinals back with
                        // values()[n].
                        localIntent.putExtra("localAudioState", audioState.ordinal());
                        InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext,localIntent);
                    }

                });
            }
        }
    }

    /**
     * Recreates the manager if it was nulled, and skips starting while a call is off hook. Any
     * exception is swallowed, leaving the manager unstarted without notice.
     */
    private void startSipManagerIfNecessary() {
        try {
            // valid the SipManager Instance.
            if (mSipManager == null) {
                mSipManager = new ZKSipManager(mAppContext, this, this);
            }

            if (mSipManager.getCallState() != SipCallState.CALL_STATE_ON_HOOK) {
                return;
            }

            // Start SIP manager
            mSipManager.startIfNecessary();
        } catch (Exception ex) {
            // ignored
        }

    }

    // Release resource ASAP
    // Only if timer timeout & no SIP is used. Otherwise, just check desired state.
    public void checkAndReleaseResourceIfNecessary() {

        // no SipManager/ZKSipManager, let alone sipStack
        if (mSipManager == null) {
            // No manager means there is no stack and nothing to release.
            return;
        }

        if (mSipManager != null
                && mSipManager.getCallState() != SipCallState.CALL_STATE_ON_HOOK) {
            // Release never happens during a call; the next tick checks again.
            return;
        }

        boolean isAppOnForeground = InnerZalteriaSDK.isAppInForeground();

        // ASAP release occurred if & only if SIP inactive notified & timed out
        synchronized (STATE_LOCK) {
            // Worked example: informInactive at 100000 ms and last call end at 95000 ms. A tick at
            // 106000 sees 6000 < 8000 and keeps everything. A tick at 114000 sees 14000 and 19000,
            // both at least 8000, and releases. In the foreground, release also needs Active with
            // desired Inactive. In the background, the two elapsed times alone decide. While both
            // timestamps are still 0, any tick after 8 s of uptime passes.
            boolean isSipNotifiedToInactive = mMyState == SipPhoneState.Active && mDesiredState == SipPhoneState.Inactive;
            long currentTs = SystemClock.elapsedRealtime();

            boolean isTriggerByRequested = (currentTs - mRequestInactiveTs) >= TIMER_INTERVAL &&
                    (currentTs - this.mCallEndedTs >= TIMER_INTERVAL);

            // if app on foreground, release only when switched to inactive state and timed out
            // if app on background, release when timed out
            if (isAppOnForeground) {
                if (isSipNotifiedToInactive && isTriggerByRequested) {
                    // Only the timer, tone generators and ringer resources go. The SIP manager is
                    // not stopped here, and mDesiredState is left unchanged.
                    innerSyncReleaseResource();
                    mMyState = SipPhoneState.Inactive;
                }
            } else if (isTriggerByRequested) {
                innerSyncReleaseResource();
                mMyState = SipPhoneState.Inactive;
            }
        }
    }

    /**
     * Can run on the timer thread itself; cancelling a Timer from inside its task lets the current
     * run finish and schedules no more. The ringer object is kept after releaseAll, so
     * syncEnsureRingerExist will not build a new one.
     */
    private void innerSyncReleaseResource() {
        synchronized (FEEDBACK_LOCK) {
            // Timer
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            // Dtmf tone generator
            if (mDtmfToneGenerator != null) {
                mDtmfToneGenerator.stopTone();
                mDtmfToneGenerator.release();
                mDtmfToneGenerator = null;
            }

            // DtmfToneGenForInCall
            if (mDtmfToneGenForInCall != null) {
                mDtmfToneGenForInCall.stopTone();
                mDtmfToneGenForInCall.release();
                mDtmfToneGenForInCall = null;
            }

            // Ringer controller
            if (mRingerController != null) {
                mRingerController.releaseAll();
            }
        }
    }

    private void innerRecordCallEnded() {
        // Read by checkAndReleaseResourceIfNecessary, so resources are held for at least
        // TIMER_INTERVAL after each call ends.
        mCallEndedTs = SystemClock.elapsedRealtime();
    }

    private boolean isInActiveState() {
        synchronized (STATE_LOCK) {
            return mMyState == SipPhoneState.Active;
        }
    }

    private ZKSipManager getSipManager() {
        return mSipManager;
    }

    // Returns true when a cellular call is ongoing.
    @Override
    public boolean onPreIncomingCall() {
        // From Android 12 on, reading the call state needs the phone state permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !PermissionHelper.hasReadPhoneStatePermission(ZalteriaSDK.getApplicationContext())) {
            return false;
        }
        TelephonyManager telephonyManager = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    @Override
    public void onIncomingCall(String phoneNumber) {
        // Kept so that a later onCancel for the same caller can be matched.
        this.mLastVoipRemoteCaller = phoneNumber;

        if (callActiveStateListener!=null){
            callActiveStateListener.onActiveCallUpdated(false);
            callActiveStateListener.onCallInitiated();
        }

        // The flags restart for each new call; key presses play the out-of-call tone until
        // onInCall.
        mHasCallInTalk = false;
        mIsSDKSetOnHold = false;

        syncEnsureRingerExist();

        if (mRingerController != null) {
            mRingerController.handleIncomingCall();
        }
    }

    @Override
    public void onCalleeRinging() {
    }

    /**
     * After this point, key presses both send DTMF to the remote side and use the in-call tone
     * generator.
     */
    @Override
    public void onInCall() {
        if (callActiveStateListener != null) {
            callActiveStateListener.onActiveCallUpdated(true);
        }

        mHasCallInTalk = true;
        // Stops any key tone still playing and moves the ringer to in-call audio under the
        // feedback lock.
        synchronized (FEEDBACK_LOCK) {
            if (mDtmfToneGenerator != null) {
                mDtmfToneGenerator.stopTone();
            }

            if (mDtmfToneGenForInCall != null) {
                mDtmfToneGenForInCall.stopTone();
            }

            if (mRingerController != null) {
                mRingerController.updateInCall();
            }
        }
    }

    @Override
    public void onBye(String phoneNumber) {
    }

    @Override
    public void onDismiss(String phoneNumber) {
    }

    /**
     * Both numbers are normalised by removing a leading "+", then a leading "00". So "+4420",
     * "004420" and "+004420" all become "4420". On a match, missed calls for that number are
     * reset, but at most once per 5000 ms: cancels at 10000 and 13000 ms reset only once. The
     * ringer is ended on every non-null cancel that reaches the end.
     */
    @Override
    public void onCancel(String phoneNumber) {
        if (phoneNumber == null) {
            return;
        }
        if (this.mLastVoipRemoteCaller == null) {
            return;
        }

        if (phoneNumber.startsWith("+")) {
            phoneNumber = phoneNumber.substring(1);
        }

        if (phoneNumber.startsWith("00")) {
            phoneNumber = phoneNumber.substring(2);
        }

        String xmppMissedCaller = this.mLastVoipRemoteCaller;
        if (xmppMissedCaller.startsWith("+")) {
            xmppMissedCaller = xmppMissedCaller.substring(1);
        }

        if (xmppMissedCaller.startsWith("00")) {
            xmppMissedCaller = xmppMissedCaller.substring(2);
        }

        long currentTimestamp = SystemClock.elapsedRealtime();

        if (xmppMissedCaller != null && xmppMissedCaller.equals(phoneNumber) &&
                (currentTimestamp - mLastCancelMissedCallTs > XMPP_CANCEL_SUPPRESSION_DURATION)) {
            MissedCallSuppressionHelper.getInstance().resetMissedCalls(phoneNumber);

            mLastCancelMissedCallTs = currentTimestamp;
        }

        if (mRingerController != null) {
            mRingerController.handleEndCall();
        }
    }

    /**
     * A busy response ends ringback through the ringer's decline-or-busy handling.
     */
    @Override
    public void onBusy(int statusCode) {
        // handle busy
        if (mRingerController != null) {
            mRingerController.handleDeclineOrBusyCall();
        }
    }

    public void onCallConnecting() {
    }

    /**
     * Clears the retry info and every per-call flag, then stamps the end time so resource release
     * waits another TIMER_INTERVAL. The ringer is created if needed so the end handling always
     * runs.
     */
    @Override
    public void onCallEnded() {
        mMakeCallInfoForRetrying = null;
        if (callActiveStateListener != null) {
            callActiveStateListener.onActiveCallUpdated(false);
            callActiveStateListener.onCallEnded();
        }

        mHasCallInTalk = false;
        mIsSDKSetOnHold = false;
        mIsHangUpByMe = false;
        innerRecordCallEnded();

        syncEnsureRingerExist();

        if (mRingerController != null) {
            mRingerController.handleEndCall();
        }
    }

    @Override
    public void onInvite(String phoneNumber) {
    }

    /**
     * Only a started stack is told that the local address changed.
     */
    @Override
    public void onNetworkConnected(NetworkInfo networkInfo) {
        if (mSipManager != null && mSipManager.isStarted()) {
            this.mSipManager.addressHasChanged();
        }
    }

    @Override
    public void onNetworkDisconnected() {
        if (mSipManager != null && mSipManager.isStarted()) {
            this.mSipManager.notifyCurrentNetworkType();
        }
    }

    /**
     * Retries a cached outgoing call once registration comes back within 5000 ms. With info 3000
     * ms old and REGISTERED, the call is placed; other states keep the info for a later event.
     * Info 6000 ms old is dropped. The field is cleared before dialling, so a second state change
     * cannot redial.
     */
    @Override
    public void onAccountStateChanged(SipAccountState accountState) {

        RetryMakeCallInfo mci = mMakeCallInfoForRetrying;
        if (mci == null) {
            return;
        }

        if (mci.isValidWithIn(XMPP_CANCEL_SUPPRESSION_DURATION)) {
            if (accountState == SipAccountState.REG_STATE_REGISTERED) {
                // make another call
                mMakeCallInfoForRetrying = null;

                innerMakeCall(mci.phoneNumber, mci.isPstn, mci.lineId, null, false);
            }
        } else {
            // Only retry in 5s, clear cached call info After 5s
            mMakeCallInfoForRetrying = null;
        }
    }

    /**
     * Ignored entirely when the manager was nulled by stopSipPhoneController. Otherwise the stack
     * is activated before dispatch. Unknown operations fall through to default. Handlers that need
     * a lineId throw RuntimeException to this method's caller when it is missing.
     */
    public void handleTelephonyCommandIntent(Intent localIntent) {
        if (getSipManager() == null) {
            return;
        }

        innerActivateSipStackIfNeeded();

        int telephonyCmd = localIntent.getIntExtra("telephonyOp", SipPhoneHelper.OPERATION_UNKNOWN);
        switch (telephonyCmd) {
            case SipPhoneHelper.OPERATION_MAKE_CALL:
                informActive();
                handleMakeCallIntent(localIntent);
                break;
            case SipPhoneHelper.OPERATION_ANSWER_CALL:
                handleAnswerCallIntent(localIntent);
                break;
            case SipPhoneHelper.OPERATION_DECLINE_CALL:
                handleDeclineCallIntent(localIntent);
                break;
            case SipPhoneHelper.OPERATION_END_CALL:
                handleEndCallIntent(localIntent);
                break;
            case SipPhoneHelper.OPERATION_KEY_PRESSED:
                handleKeyPressedIntent(localIntent);
                break;
            case SipPhoneHelper.OPERATION_SET_HOLD:
                handleSetHoldIntent(localIntent);
                break;
            case SipPhoneHelper.OPERATION_SET_MUTE:
                handleSetMuteIntent(localIntent);
                break;
            case SipPhoneHelper.OPERATION_SET_SPEAKER:
                handleSetSpeakerIntent(localIntent);
                break;
            case SipPhoneHelper.OPERATION_SET_MODE:
                handleSetModeIntent(localIntent);
                break;
            case SipPhoneHelper.OPERATION_START_CALL_REC:
                handleStartCallRecIntent(localIntent);
                break;
            case SipPhoneHelper.OPERATION_STOP_CALL_REC:
                handleStopCallRecIntent(localIntent);
                break;
            case SipPhoneHelper.OPERATION_SET_VIDEO_CALL_SURFACE:
                handleSetVideoSurface(localIntent);
                break;
            case SipPhoneHelper.OPERATION_SET_VIDEO_ORIENTATION:
                setVideoOrientation(localIntent);
                break;
            case SipPhoneHelper.OPERATION_SET_VIDEO_CALL_PREVIEW_SURFACE:
                handleSetPreviewVideoSurface(localIntent);
                break;
            case SipPhoneHelper.OPERATION_HANDLE_VIDEO_PREVIEW:
                handleVideoPreview(localIntent);
                break;
            case SipPhoneHelper.OPERATION_HANDLE_VIDEO_CALL:
                handleVideoCall(localIntent);
                break;
            case SipPhoneHelper.OPERATION_HANDLE_VIDEO_SWITCH:
                switchVideo(localIntent);
                break;
            case SipPhoneHelper.OPERATION_HANDLE_VIDEO_REFRESH:
                refreshCamera(localIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Answers with OK, passing the video flag on, then silences key tones and moves the ringer to
     * in-call audio.
     */
    private void handleAnswerCallIntent(Intent localIntent) {
        int channelId = localIntent.getIntExtra("lineId", -1);
        boolean isVideoCall = localIntent.getBooleanExtra("isVideoCallVideoEnable", false);
        if (channelId == -1) {
            throw new RuntimeException("No or invalid Line ID.");
        }

        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.answerVideoCall(ZKSipManager.SipResponseCode.OK, isVideoCall);
        }
        synchronized (FEEDBACK_LOCK) {
            if (mDtmfToneGenerator != null) {
                mDtmfToneGenerator.stopTone();
            }
            if (mDtmfToneGenForInCall != null) {
                mDtmfToneGenForInCall.stopTone();
            }

            if (mRingerController != null) {
                mRingerController.updateInCall();
            }
        }
    }

    /**
     * Declines with the DECLINE response code and lets the ringer stop through its decline-or-busy
     * handling.
     */
    private void handleDeclineCallIntent(Intent localIntent) {
        int channelId = localIntent.getIntExtra("lineId", -1);

        if (channelId == -1) {
            throw new RuntimeException("No or invalid Line ID.");
        }

        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.answerCall(ZKSipManager.SipResponseCode.DECLINE);
        }

        if (mRingerController != null) {
            mRingerController.handleDeclineOrBusyCall();
        }
    }

    private void handleEndCallIntent(Intent localIntent) {
        int channelId = localIntent.getIntExtra("lineId", -1);
        if (channelId == -1) {
            throw new RuntimeException("No or invalid Line ID.");
        }

        // Cleared first, so a registration event arriving after the hang-up cannot redial this
        // call.
        mMakeCallInfoForRetrying = null;
        hangupCall();
    }

    private void handleKeyPressedIntent(Intent localIntent) {
        // '^' is the sentinel default and means no key was supplied. The local tone plays in any
        // phase, but DTMF is sent only while a call is in talk.
        char pressedKeyChar = localIntent.getCharExtra("pressedKeyChar", '^');
        if (pressedKeyChar == '^') {
            return;
        }

        playSoundForKey(pressedKeyChar);

        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            if (hasCallInTalk()) {
                sipManager.sendDTMF(pressedKeyChar);
            }
        }
    }

    private boolean hasCallInTalk() {
        return mHasCallInTalk;
    }

    private void handleSetHoldIntent(Intent localIntent) {
        int channelId = localIntent.getIntExtra("lineId", -1);
        if (channelId == -1) {
            throw new RuntimeException("No or invalid Line ID.");
        }
        // A missing holdState extra counts as false, which resumes the call.
        boolean holdState = localIntent.getBooleanExtra("holdState", false);
        innerSetHold(holdState);
    }

    private void handleSetMuteIntent(Intent localIntent) {
        boolean muteState = localIntent.getBooleanExtra("muteState", false);
        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.setAudioMute(muteState);
        }
    }

    public void updateKeepAlive() {
        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.updateKeepAlive();
        }
    }

    private void handleSetSpeakerIntent(Intent localIntent) {
        // The extra must be a valid ordinal; values()[n] throws ArrayIndexOutOfBoundsException
        // otherwise. A missing extra selects PHONE.
        int speakerState = localIntent.getIntExtra("speakerState", ZKSupportAudioState.PHONE.ordinal());
        handleSpeaker(ZKSupportAudioState.values()[speakerState]);
    }

    private void handleSetModeIntent(Intent localIntent) {
        // A missing mode extra passes 1 to incMode.
        int mode = localIntent.getIntExtra("mode", 1);
        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.incMode(mode);
        }
    }

    public void onGsmPhoneCallStateChanged(int callState) {
        innerOnGsmPhoneCallStateChanged(callState);
    }

    /**
     * Puts the SIP call on hold when a cellular call rings or goes off hook, and resumes it on
     * idle, but only if this code did the hold. Example: in talk, then RINGING holds and sets the
     * flag; OFFHOOK does nothing more; IDLE resumes and clears the flag. A hold the user set
     * leaves the flag false and is never auto-resumed.
     */
    private void innerOnGsmPhoneCallStateChanged(int callState) {
        switch (callState) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (!mHasCallInTalk || !mIsSDKSetOnHold) {
                    return;
                }
                this.innerSetHold(false);
                mIsSDKSetOnHold = false;
                break;

            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (!mHasCallInTalk || mIsSDKSetOnHold) {
                    return;
                }
                this.innerSetHold(true);
                mIsSDKSetOnHold = true;
                break;

            default:
                // There is no else case yet.
        }
    }

    private void innerSetHold(boolean newHoldState) {
        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.holdCall(newHoldState);
        }
    }

    /**
     * Full teardown that releases resources, stops and nulls the manager, and marks the phone
     * Inactive. While a call is off hook it returns without doing anything. Afterwards, commands
     * are ignored until startSipStack recreates the manager.
     */
    public void stopSipPhoneController() {
        if (mSipManager == null) {
            return;
        }

        // If SIP is on call, don't stop.
        if (mSipManager.getCallState() != SipCallState.CALL_STATE_ON_HOOK) {
            return;
        }

        synchronized (STATE_LOCK) {
            innerSyncReleaseResource();
            mMyState = SipPhoneState.Inactive;
            if (mSipManager != null) {
                mSipManager.stop();
            }

            mSipManager = null;
        }
    }

    /**
     * An empty number returns silently, even before the lineId check. Offline, a PSTN call with
     * cellular fallback allowed goes out as a cellular call. Any other offline call gets a
     * TelephonyError broadcast plus an outgoing call-log entry, typed MOBILE for PSTN and FREE
     * otherwise. Online, video calls and voice calls take separate paths.
     */
    private void handleMakeCallIntent(Intent localIntent) {
        String phoneNumber = localIntent.getStringExtra("phoneNumber");
        String identifier = localIntent.getStringExtra("identifier");
        boolean isUUIDCall = localIntent.getBooleanExtra("isUUIDCall", false);

        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        boolean isPstnCall = localIntent.getBooleanExtra("isPstnCall", false);
        boolean isVideoCall = localIntent.getBooleanExtra("isVideoCall", false);
        int videoOrientation = localIntent.getIntExtra("videoOrientation", 0);
        boolean isVideoCallVideoEnable = localIntent.getBooleanExtra("isVideoCallVideoEnable", false);

        int channelId = localIntent.getIntExtra("lineId", -1);
        if (channelId == -1) {
            throw new RuntimeException("No or invalid Line ID.");
        }
        if (!NetworkUtility.isNetworkConnected(mAppContext)) {
            if (isPstnCall && IAVykeModuleManagerImpl.getInstance()
                    .canMakeGSMCallWhileNoConnection()) {
                makeGSMCall(phoneNumber, identifier);
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.TelephonyError);
            intent.putExtra("lineId", channelId);
            InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);

            ZKTelephony.CallDestinationType callDestinationType = isPstnCall ?
                    ZKTelephony.CallDestinationType.MOBILE : ZKTelephony.CallDestinationType.FREE;

            long callLogBelongsTo = Utility.getProfileIdForNumber(identifier);

            ZKCallHistoryManagerImpl.getInstance().addCallLogV2(phoneNumber,
                    ZKCallLog.CallLogType.OUTGOING, callDestinationType,
                    System.currentTimeMillis(), 0, -1L,
                    -1L, callLogBelongsTo,false, "");
            return;
        }

        // Registration is read once here and used by the fallback check below.
        boolean isRegistered = isSipRegistered();

        if (isVideoCall) {
            innerMakeVideoCall(phoneNumber, channelId, isVideoCallVideoEnable, videoOrientation, isUUIDCall);
        } else {
            ZKProfile currentProfile = ProfileDAO.getInstance().getCurrentActiveProfile();
            boolean isSimProfile = (currentProfile != null && currentProfile.isSimProfile());

            // Give SIP some time to become usable before falling back to a cellular call
            if (isPstnCall && isSimProfile && IAVykeModuleManagerImpl.getInstance().canMakeGSMCallWhileNoConnection()
                    && (!isRegistered || !mSipManager.isStunTestSucceed())) {
                DelayCallRunnable delayCallRunnable = new DelayCallRunnable(phoneNumber, channelId, isPstnCall, identifier);
                // The no-argument Handler binds to the calling thread's Looper, so this path needs
                // a thread that has one.
                new Handler().postDelayed(delayCallRunnable, IAVykeModuleManagerImpl.getInstance().getDelayTimeToMakeGSMCall());
                return;
            }


            HashMap<String, String> customHeaders = null;
            if (localIntent.hasExtra("custom_headers")) {
                // Unchecked cast; the extra is expected to be a serialized HashMap of header names
                // to values.
                customHeaders = (HashMap<String, String>) localIntent.getSerializableExtra("custom_headers");
            }

            innerMakeCall(phoneNumber, isPstnCall, channelId, identifier, isUUIDCall, customHeaders);
        }
        onCallConnecting();
    }

    private boolean isSipRegistered() {
        // False when the manager is null, so callers need no separate null check.
        return (mSipManager != null && mSipManager.getRegState() == SipAccountState.REG_STATE_REGISTERED);
    }

    private void innerMakeCall(String phoneNumber, boolean isPstnCall, int channelId, String identifier, boolean isUUIDCall) {
        // Overload for callers without custom headers, such as the retry and delayed-call paths.
        innerMakeCall(phoneNumber, isPstnCall, channelId, identifier, isUUIDCall, null);
    }

    /**
     * @param phoneNumber        String phone number
     * @param isPstnCall         if call is pstn call
     * @param lineId             channel id
     * @param isUUIDCall         if call is a UUID call
     * @param sdkCustomHeaderMap custom header keys and values for the call
     */
    private void innerMakeCall(String phoneNumber, boolean isPstnCall, int lineId, String identifier, boolean isUUIDCall, HashMap<String, String> sdkCustomHeaderMap) {
        // UUID calls are dialled as "*1" followed by the number
        String sipNumber = isUUIDCall ? "*1" + phoneNumber : generateSipStyleNumber(getTruncatedNumber(phoneNumber), isPstnCall);

        // Worked numbers for sipNumber: a UUID call for "abc" dials "*1abc". A PSTN call for
        // "+4420" dials "*3004420". A non-PSTN call for "0044" dials "*244". The listener then
        // hears onActiveCallUpdated(false) and onCallInitiated, in that order.
        if (callActiveStateListener != null) {
            callActiveStateListener.onActiveCallUpdated(false);
            callActiveStateListener.onCallInitiated();
        }

        mHasCallInTalk = false;
        mIsSDKSetOnHold = false;
        mIsHangUpByMe = false;

        // Prepares outgoing-call audio on the ringer before the call is placed.
        syncEnsureRingerExist();
        if (mRingerController != null) {
            mRingerController.handleInitOutGoingCallAudio();
        }

        // Makes sure the stack is started before dialling; this is a no-op if a call is already
        // off hook.
        startSipManagerIfNecessary();

        this.mSipManager.innerMakeCall(lineId, sipNumber, identifier, isPstnCall, sdkCustomHeaderMap);
    }

    public void handleVideoCall(Intent localIntent) {
        localIntent.getIntExtra("lineId", -1);
        boolean enableVideoCall = localIntent.getBooleanExtra("enable_video_call", false);
        // A missing extra counts as false, which turns video off.
        mSipManager.enableVideoCall(enableVideoCall);
    }

    private void handleStartCallRecIntent(Intent localIntent) {
        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.startCallRecording();
        }
    }

    private void handleStopCallRecIntent(Intent localIntent) {
        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.stopCallRecording();
        }
    }

    public void handleSetVideoSurface(Intent localIntent) {
        int channelId = localIntent.getIntExtra("lineId", -1);
        // Without a registered video surface callback nothing is set; the same applies to the
        // preview surface and camera refresh.
        if (ZKTelephonyImpl.getInstance().getVideoSurfaceCallback() != null) {
            Surface videoSurface = ZKTelephonyImpl.getInstance().getVideoSurfaceCallback().getVideoSurface();
            mSipManager.setVideoSurface(channelId, videoSurface);
        }
    }

    public void handleSetPreviewVideoSurface(Intent localIntent) {
        int channelId = localIntent.getIntExtra("lineId", -1);
        if (ZKTelephonyImpl.getInstance().getVideoSurfaceCallback() != null) {
            Surface previewSurface = ZKTelephonyImpl.getInstance().getVideoSurfaceCallback().getPreviewSurface();
            mSipManager.setPreviewVideoSurface(channelId, previewSurface);
        }
    }

    public void setVideoOrientation(Intent localIntent) {
        localIntent.getIntExtra("lineId", -1);
        int videoOrientation = localIntent.getIntExtra("videoOrientation", 0);
        mSipManager.setVideoOrientation(videoOrientation);
    }

    public void switchVideo(Intent localIntent) {
        // A missing extra selects the front camera.
        boolean useFrontCamera = localIntent.getBooleanExtra("enable_video_switch", true);
        mSipManager.switchFrontCamera(useFrontCamera);
    }

    public void refreshCamera(Intent localIntent) {
        int channelId = localIntent.getIntExtra("lineId", -1);
        if (ZKTelephonyImpl.getInstance().getVideoSurfaceCallback() != null) {
            mSipManager.refreshCamera(channelId);
        }
    }

    public void handleVideoPreview(Intent localIntent) {
        localIntent.getIntExtra("lineId", -1);
        // A missing extra turns the preview on.
        boolean enablePreview = localIntent.getBooleanExtra("enable_preview", true);
        mSipManager.enableVideoPreview(enablePreview);
    }

    /**
     * Same flow as innerMakeCall, but a non-UUID number always takes the non-PSTN prefix. For
     * example, "+4420" dials "*24420". Orientation and the video-enabled flag go to makeVideoCall.
     */
    private void innerMakeVideoCall(String phoneNumber, int lineId, boolean isVideoEnable, int videoOrientation, boolean isUuidCall) {
        String sipNumber = isUuidCall ? "*1" + phoneNumber
                : generateSipStyleNumber(getTruncatedNumber(phoneNumber), false);
        if (callActiveStateListener != null) {
            callActiveStateListener.onActiveCallUpdated(false);
            callActiveStateListener.onCallInitiated();
        }

        mHasCallInTalk = false;
        mIsSDKSetOnHold = false;
        mIsHangUpByMe = false;

        syncEnsureRingerExist();
        if (mRingerController != null) {
            mRingerController.handleInitOutGoingCallAudio();
        }

        startSipManagerIfNecessary();

        this.mSipManager.getRegState();

        this.mSipManager.makeVideoCall(lineId, sipNumber, isVideoEnable, videoOrientation);
    }

    /**
     * Ensures the generator for the current phase exists, then restarts it. stopTone before
     * startTone cuts off the previous key so each press gets a fresh 150 ms tone.
     */
    private void playDtmfTone(int digitTone) {
        applyForDtmfToneGenerator();


        synchronized (FEEDBACK_LOCK) {
            if (hasCallInTalk()) {
                // A generator whose construction failed stays null, and the tone is skipped
                // silently.
                if (mDtmfToneGenForInCall != null) {
                    mDtmfToneGenForInCall.stopTone();
                    mDtmfToneGenForInCall.startTone(digitTone, DTMF_DURATION);
                }
            } else {
                if (mDtmfToneGenerator != null) {
                    mDtmfToneGenerator.stopTone();
                    mDtmfToneGenerator.startTone(digitTone, DTMF_DURATION);
                }
            }
        }
    }

    /**
     * The unlocked fast path returns when the generator for the current phase already exists.
     * Otherwise creation happens under FEEDBACK_LOCK. ToneGenerator throws when it cannot
     * initialise, and that is swallowed here.
     */
    private void applyForDtmfToneGenerator() {
        if ((!hasCallInTalk() && mDtmfToneGenerator != null) ||
                (hasCallInTalk() && mDtmfToneGenForInCall != null)) {
            return;
        }

        synchronized (FEEDBACK_LOCK) {
            if (hasCallInTalk()) {
                if (mDtmfToneGenForInCall == null) {
                    try {
                        mDtmfToneGenForInCall = new ToneGenerator(DIAL_TONE_STREAM_IN_CALL, TONE_VOLUME);
                    } catch (Exception ex) {
                        // ignored
                    }
                }
            } else {
                if (mDtmfToneGenerator == null) {
                    try {
                        mDtmfToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_NO_CALLING, TONE_VOLUME);
                    } catch (Exception ex) {
                        // ignored
                    }
                }
            }
        }

    }

    /**
     * Maps dial-pad keys to ToneGenerator constants: '*' to TONE_DTMF_S, '#' to TONE_DTMF_P. Any
     * other character gives -1, which playSoundForKey treats as no tone.
     */
    private int getDtmfToneByKey(char digit) {
        switch (digit) {
            case '0':
                return ToneGenerator.TONE_DTMF_0;
            case '1':
                return ToneGenerator.TONE_DTMF_1;
            case '2':
                return ToneGenerator.TONE_DTMF_2;
            case '3':
                return ToneGenerator.TONE_DTMF_3;
            case '4':
                return ToneGenerator.TONE_DTMF_4;
            case '5':
                return ToneGenerator.TONE_DTMF_5;
            case '6':
                return ToneGenerator.TONE_DTMF_6;
            case '7':
                return ToneGenerator.TONE_DTMF_7;
            case '8':
                return ToneGenerator.TONE_DTMF_8;
            case '9':
                return ToneGenerator.TONE_DTMF_9;
            case '*':
                return ToneGenerator.TONE_DTMF_S;
            case '#':
                return ToneGenerator.TONE_DTMF_P;
            default:
                break;
        }

        return -1;
    }

    private boolean shouldPlayKeyDtmf() {
        final ContentResolver cr = mAppContext.getContentResolver();

        // The system DTMF-when-dialing setting is read with 1 as its default, so a missing setting
        // counts as enabled.
        if (Settings.System.getInt(cr, Settings.System.DTMF_TONE_WHEN_DIALING, 1) != 1) {
            return false;
        }

        final AudioManager am = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
        final int ringerMode = am.getRingerMode();
        // Silent and vibrate ringer modes suppress key tones; only normal mode plays them.
        return !(ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE);
    }

    /**
     * A key may fail the settings check or have no tone; in either case nothing plays, but DTMF
     * can still be sent.
     */
    private void playSoundForKey(char key) {
        if (!shouldPlayKeyDtmf()) {
            return;
        }

        int dtmfToneData = getDtmfToneByKey(key);
        if (dtmfToneData == -1) {
            return;
        }

        playDtmfTone(dtmfToneData);
    }

    /**
     * Runs on the Handler thread after the configured delay. It checks again, and only a
     * registered stack with a passed STUN test places a SIP call (non-UUID, no headers). Otherwise
     * it places a cellular call.
     */
    private class DelayCallRunnable implements Runnable {
        private final String mPhoneNumber;
        private final int mLineId;
        private final boolean mIsPstnCall;
        private final String mIdentifier;

        public DelayCallRunnable(String phoneNumber, int lineId, boolean isPstnCall, String identifier) {
            this.mPhoneNumber = phoneNumber;
            this.mLineId = lineId;
            this.mIsPstnCall = isPstnCall;
            this.mIdentifier = identifier;
        }

        @Override
        public void run() {
            boolean isStunTestSucceed = isSipRegistered() && mSipManager.isStunTestSucceed();
            if (!isStunTestSucceed) {
                makeGSMCall(mPhoneNumber, mIdentifier);
            } else {
                innerMakeCall(mPhoneNumber, mIsPstnCall, mLineId, mIdentifier, false);
            }
        }
    }

    /**
     * Without call permission it returns with no call, no log and no broadcast. ACTION_CALL needs
     * FLAG_ACTIVITY_NEW_TASK because it starts from the application context. If no activity
     * handles it, the exception skips the call log and broadcast.
     */
    private void makeGSMCall(String phoneNumber, String identifier) {
        try {
            if (!PermissionHelper.hasCallPermission(ZalteriaSDK.getApplicationContext())) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ZalteriaSDK.getApplicationContext().startActivity(intent);

            ZKTelephony.CallDestinationType callDestinationType =
                    getDestinationType(ZKTelephony.CallDestinationType.MOBILE, phoneNumber);

            long callLogBelongsTo = Utility.getProfileIdForNumber(identifier);

            ZKCallHistoryManagerImpl.getInstance().addCallLogV2(phoneNumber,
                    ZKCallLog.CallLogType.OUTGOING, callDestinationType,
                    System.currentTimeMillis(), 0, -1L,
                    -1L, callLogBelongsTo,false, "");

            // Send cellular call broadcast
            Intent telephonyIntent = new Intent();
            telephonyIntent.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.MadeGSMCall);
            InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, telephonyIntent);

        } catch (ActivityNotFoundException e) {
            // ignored
        }
    }

    /**
     * Refines a MOBILE destination by the number's type. A landline number gives LANDLINE, an
     * unknown type gives UNKNOWN, and a mobile number stays MOBILE. Any other input destination is
     * returned unchanged.
     */
    private ZKTelephony.CallDestinationType getDestinationType(ZKTelephony.CallDestinationType callDestinationType, String number) {
        ZKTelephony.CallDestinationType finalDestinationType = null;
        if (callDestinationType == ZKTelephony.CallDestinationType.MOBILE) {
            ZKTelephony.ZKPhoneNumberType phoneNumberType = ZKPhoneNumberUtil.getPhoneNumberType(number);
            if (phoneNumberType == ZKTelephony.ZKPhoneNumberType.LANDLINE) {
                finalDestinationType = ZKTelephony.CallDestinationType.LANDLINE;

            } else if (phoneNumberType == ZKTelephony.ZKPhoneNumberType.UNKNOWN) {
                finalDestinationType = ZKTelephony.CallDestinationType.UNKNOWN;
            }
        }

        return (finalDestinationType != null) ? finalDestinationType : callDestinationType;
    }

    /**
     * Null input gives null. A PSTN number gets "*300" in front and any other number "*2", so
     * "4420" becomes "*3004420" or "*24420".
     */
    private String generateSipStyleNumber(String number, boolean isPstnCall) {

        if (number == null) {
            return null;
        }

        String newNumber = null;

        if (isPstnCall) {
            newNumber = "*300" + number;
        } else {
            newNumber = "*2" + number;
        }

        return newNumber;
    }

    /**
     * Strips either one leading "00" or one leading "+", never both. "004420" and "+4420" both
     * give "4420", but "+004420" gives "004420". Null gives an empty string.
     */
    private String getTruncatedNumber(String phoneNumber) {

        if (phoneNumber == null) {
            return "";
        }

        String newTelephony = phoneNumber;
        if (newTelephony.startsWith("00")) {
            newTelephony = newTelephony.replaceFirst("00", "");
        } else if (newTelephony.startsWith("+")) {
            newTelephony = newTelephony.substring(1);
        }

        return newTelephony;
    }


    /**
     * Holds what onAccountStateChanged needs to place a call again. isValidWithIn compares the age
     * from startTs on the elapsedRealtime clock.
     */
    private class RetryMakeCallInfo {
        public String phoneNumber;
        boolean isPstn;
        int lineId;
        private long startTs;

        public RetryMakeCallInfo(String phoneNumber, boolean isPstnCall, int channelId) {
            this.phoneNumber = phoneNumber;
            this.isPstn = isPstnCall;
            this.lineId = channelId;
        }

        boolean isValidWithIn(long ms) {
            return (SystemClock.elapsedRealtime() - startTs <= ms);
        }
    }

    /**
     * A null manager, for example after stopSipPhoneController, counts as not in a call.
     */
    public boolean isInCall() {
        ZKSipManager sipManager = getSipManager();

        if (sipManager == null) {
            return false;
        } else {
            return sipManager.getCallState() != SipCallState.CALL_STATE_ON_HOOK;
        }
    }


    /**
     * Passing null stops all call lifecycle notifications.
     */
    public void setCallActiveStateListener(CallActiveStateListener callActiveStateListener) {
        this.callActiveStateListener = callActiveStateListener;
    }
}
