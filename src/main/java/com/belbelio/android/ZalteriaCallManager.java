/*
 * Keeps one process-wide manager that wraps the SDK telephony object, tracks a single current
 * call, and relays telephony broadcasts to registered listeners. init must run once before
 * getInstance, and the constructor registers mTelReceiver with the SDK so events flow in from then
 * on. makeCall and startIncomingCall reset the per-call fields through initializeCall and then set
 * mCurrentCall. The receiver updates the hold and connected flags from InCall media states, clears
 * the call on CallEnded, TelephonyError or UserIsBusy, and then forwards each such event to every
 * listener. CallStatistics events are handled separately: their connected duration is formatted
 * and pushed through updateCallTime.
 */
package com.belbelio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belbelio.android.model.Call;
import com.belbelio.android.ui.fragments.SelectedAudioState;
import com.belbelio.android.util.ZVLog;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZKProfileManager;
import com.zalteria.sdk.android.ZKSupportAudioState;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZKTelephonyHelper;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;

public class ZalteriaCallManager {
    private static final boolean DBG = true;
    protected static final String TAG = ZalteriaCallManager.class.getSimpleName();
    /**
     * Set once by init; nothing shown ever clears it.
     */
    private static ZalteriaCallManager mZalteriaCallManager = null;
    private final ZKTelephony mTelephony;
    /**
     * Listeners are notified in registration order; registerCallStateListener rejects entries
     * already present by equals, so each one is called once per event.
     */
    private final ArrayList<ZalteriaCallManager.CallStatusListener> callStatusListeners = new ArrayList<>();
    /**
     * Static audio route, put back to Phone by initializeCall at the start of every call.
     */
    private static SelectedAudioState currentAudioState = SelectedAudioState.Phone;
    /**
     * Seconds of connected time from the last positive CallStatistics report; -1 from construction
     * and again after any terminal event.
     */
    private int inCallTime;
    private boolean isCallConnected;
    // -1 means the timer has not been started yet.
    private long mStartTime = -1L;
    private boolean mIsCallOnHold = false;
    private Call mCurrentCall;
    private String mDuration;
    private static final long INTERVAL = 1000;

    /**
     * Created by initializeCall with the looper of the calling thread, so that thread must have a
     * looper.
     */
    private Handler mCallStatusHandler;
    private boolean isScreenLaunched;
    private boolean isLocalCallHold;
    private boolean isRemoteCallHold;
    /**
     * Updated only for events that reach the per-call path, not for Unknown, CallQuality or
     * CallStatistics events, nor for events arriving while no call exists.
     */
    private ZKTelephony.TelephonyEventType lastEventType;
    private long mLastReportedTime;

    private ZalteriaCallManager(Context context) {
        isScreenLaunched = false;
        isLocalCallHold = false;
        isRemoteCallHold = false;
        inCallTime = -1;
        lastEventType = ZKTelephony.TelephonyEventType.Unknown;
        mTelephony = ZalteriaSDK.getTelephony();
        // From here on the SDK delivers telephony events to mTelReceiver on this context.
        mTelephony.registerTelephonyEventReceiver(context, mTelReceiver);
    }

    public static ZalteriaCallManager getInstance() {
        if (mZalteriaCallManager == null) {
            throw new RuntimeException("Must run init(Application application) before an instance can be obtained");
        }
        return mZalteriaCallManager;
    }

    /**
     * Later calls are ignored while an instance exists, so only the first context is used for
     * registration.
     */
    public static void init(Context context) {
        if (mZalteriaCallManager == null) {
            mZalteriaCallManager = new ZalteriaCallManager(context);
        }
    }

    public void registerCallStateListener(CallStatusListener listener) {
        if (callStatusListeners.contains(listener)) {
            return;
        }
        callStatusListeners.add(listener);
    }

    public void unRegisterCallStateListener(CallStatusListener listener) {
        callStatusListeners.remove(listener);
    }

    /**
     * Also replaces mCallStatusHandler with a new Handler on every call.
     */
    private void initializeCall() {
        mCallStatusHandler = new Handler();
        currentAudioState = SelectedAudioState.Phone;
        mStartTime = -1L;
        mLastReportedTime = -1L;
        isLocalCallHold = false;
        isRemoteCallHold = false;
        mIsCallOnHold = false;
        isCallConnected = false;
    }

    /**
     * Does nothing while a call is in progress. If there is no profile manager or no active
     * profile, it returns quietly after initializeCall has already reset state, and mCurrentCall
     * stays null.
     */
    public void makeCall(String phoneNumber, boolean isPSTNCall) {
        if (mCurrentCall != null) {
            return;
        }

        initializeCall();

        Call call = new Call();
        call.mobileNumber = phoneNumber;
        call.isPSTNCall = isPSTNCall;
        call.isIncoming = false;
        isLocalCallHold = false;
        isRemoteCallHold = false;

        ZKProfileManager profileManager = ZalteriaSDK.getProfileManager();
        if (profileManager == null) {
            return;
        }

        ZKProfile activeProfile = profileManager.getActiveProfile();
        if (activeProfile == null) {
            return;
        }

        call.profile = activeProfile;
        // mCurrentCall is set before dialing, so a second makeCall issued before the SDK replies
        // is ignored.
        mCurrentCall = call;
        mTelephony.makeCall(phoneNumber, isPSTNCall, activeProfile.getProfileNumber());
    }

    /**
     * Unlike makeCall, this replaces any existing current call. It returns false, with
     * mCurrentCall cleared, only when neither a profile matching profileNumber nor a SIM profile
     * exists.
     */
    public boolean startIncomingCall(String phoneNumber, String profileNumber, boolean isPSTNCall) {

        ZVLog.d(TAG,  "startIncomingCall " + phoneNumber);
        initializeCall();

        Call call = new Call();
        mCurrentCall = call;
        call.mobileNumber = phoneNumber;
        call.isPSTNCall = isPSTNCall;
        call.isIncoming = true;
        isLocalCallHold = false;
        isRemoteCallHold = false;
        ZKProfile profile = ZalteriaSDK.getProfileManager().getProfileForPhoneNumber(profileNumber);
        if (profile == null) {
            profile = ZalteriaSDK.getProfileManager().getSimProfile();
            if (profile == null) {
                mCurrentCall = null;
                return false;
            }
        }

        // A non-SIM profile forces isPSTNCall to true, whatever the caller passed.
        if (!profile.isSimProfile()) {
            mCurrentCall.isPSTNCall = true;
        }

        mCurrentCall.profile = profile;
        return true;
    }

    public void keyPadPressed(char keyPressed) {
        mTelephony.keyPadPressed(keyPressed);
    }

    public void holdCall(boolean hold) {
        ZVLog.d(TAG,  "holdCall " + hold);
        // Set before the SDK responds; later InCall events overwrite it, with ACTIVE clearing it
        // and LOCAL_HOLD setting it.
        isLocalCallHold = hold;
        mTelephony.holdCall(isLocalCallHold);
    }

    public void muteCall(boolean mute) {
        mTelephony.muteMicrophone(mute);
    }

    public void answerCall() {
        ZalteriaNotificationMgr.getInstance().cancelCallNotification();
        mTelephony.answerCall();
    }

    public void declineCall() {
        mTelephony.declineCall();
    }

    public void endCall() {
        mTelephony.endCall();
    }

    /**
     * Any state other than Phone or Speaker is routed to BLUETOOTH.
     */
    public void updateCallState(SelectedAudioState audioState) {
        currentAudioState = audioState;
        if (audioState == SelectedAudioState.Phone) {
            mTelephony.setSpeakerEnabled(ZKSupportAudioState.PHONE);
        } else if (audioState == SelectedAudioState.Speaker) {
            mTelephony.setSpeakerEnabled(ZKSupportAudioState.SPEAKER);
        } else {
            mTelephony.setSpeakerEnabled(ZKSupportAudioState.BLUETOOTH);
        }
    }

    public boolean isCallLocalHold() {
        return isLocalCallHold;
    }

    public boolean isCallRemoteHold() {
        return isRemoteCallHold;
    }

    public Call getCurrentCall() {
        return mCurrentCall;
    }

    public void setCurrentCall(Call call) {
        mCurrentCall = call;
    }

    public void updateScreenLaunched() {
        isScreenLaunched = true;
    }

    public boolean isScreenLaunched() {
        return isScreenLaunched;
    }

    /**
     * True from a successful makeCall or startIncomingCall until a terminal event clears the call.
     */
    public boolean isInCall() {
        return (mCurrentCall != null);
    }

    /**
     * True once the current call has been reported up (InCall with active media).
     */
    public boolean isCallConnected() {
        return isCallConnected;
    }

    public ZKTelephony.TelephonyEventType getLastEventType() {
        return lastEventType;
    }

    /**
     * Returns -1 when no positive duration has been reported since the last call ended.
     */
    public long getCallConnectedTime() {
        return inCallTime;
    }

    public interface CallStatusListener {
        void statusChange(Intent intent);

        void updateCallTime(String time);

        void receivedSecondaryCall(String phoneNumber);
    }


    private final BroadcastReceiver mTelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            // Creates the handler when events arrive before any call was set up, so that the
            // removeCallbacks call on terminal events has a handler to use.
            if (mCallStatusHandler == null) {
                initializeCall();
            }

            ZKTelephony.TelephonyEventType type = ZKTelephonyHelper.getEventType(intent);
            if (type == ZKTelephony.TelephonyEventType.Unknown) {
                return;
            }

            ZVLog.d(TAG,  "eventType : " + type);

            Call current = mCurrentCall;
            // Events with no current call, and all quality or statistics events, skip the per-call
            // path; of these, only CallStatistics is acted on.
            if ((current == null || type == ZKTelephony.TelephonyEventType.CallQuality || type == ZKTelephony.TelephonyEventType.CallStatistics)) {
                if (type == ZKTelephony.TelephonyEventType.CallStatistics) {
                    ZVLog.d(TAG,  "eventType CallStatistics type");
                    String duration = ZKTelephonyHelper.getCallConnectedDuration(intent);
                    if (!TextUtils.isEmpty(duration)) {
                        // The duration string must be a plain integer, otherwise parseInt throws
                        // NumberFormatException. For example, "75" becomes inCallTime 75 and is
                        // shown as "01:15".
                        int durationInt = Integer.parseInt(duration);
                        if (durationInt > 0) {
                            inCallTime = durationInt;
                            mDuration = DateUtils.formatElapsedTime(inCallTime);
                            if (callStatusListeners.size() > 0) {
                                for (int index = 0; index < callStatusListeners.size(); index++) {
                                    callStatusListeners.get(index).updateCallTime(mDuration);
                                }
                            }

                            ZVLog.d(TAG,  "intent duration " + inCallTime );
                        }
                    }
                }

                return;
            }

            lastEventType = type;
            // The intent is stored on the call before a terminal event clears mCurrentCall.
            mCurrentCall.lastCallStatus = intent;
            ZKTelephony.MediaState state;
            // Terminal events drop the call, reset the screen flag and connected time, cancel both
            // notifications and stop any pending timer tick; the event is still forwarded to
            // listeners below.
            if (type == ZKTelephony.TelephonyEventType.CallEnded || type == ZKTelephony.TelephonyEventType.TelephonyError
            || type == ZKTelephony.TelephonyEventType.UserIsBusy) {
                mCurrentCall = null;
                // resume the default state for isScreenLaunched
                isScreenLaunched = false;
                inCallTime = -1;
                ZalteriaNotificationMgr.getInstance().cancelCallNotification();
                ZalteriaNotificationMgr.getInstance().cancelAnswerCallNotification();
                mCallStatusHandler.removeCallbacks(callTimer);

            } else if (type == ZKTelephony.TelephonyEventType.InCall) {
                state = ZKTelephonyHelper.getMediaState(intent);
                ZVLog.d(TAG,  "mediaState InCall " + state);

                switch (state) {
                    case ACTIVE:
                        isLocalCallHold = false;
                        // isCallConnected stays true after the call ends; only initializeCall
                        // resets it.
                        isCallConnected = true;
                        if (isRemoteCallHold) {
                            isRemoteCallHold = false;
                        }
                        break;
                    case REMOTE_HOLD:
                        isRemoteCallHold = true;
                        break;
                    case LOCAL_HOLD:
                        isLocalCallHold = true;
                        break;

                    default:
                        break;
                }
            }

            // Listeners run after the state above has changed, so on a terminal event
            // getCurrentCall already returns null for them.
            if (callStatusListeners.size() > 0) {
                for (int index = 0; index < callStatusListeners.size(); index++) {
                    callStatusListeners.get(index).statusChange(intent);
                }
            } else {
                ZVLog.d(TAG,  "  No listener to handle this event.");
            }
        }
    };

    // Updates the elapsed call time once per interval.
    private final Runnable callTimer = new Runnable() {
        @Override
        public void run() {
            long start = mStartTime;
            long now = SystemClock.uptimeMillis();
            long duration = now - start;
            long nextReportTime = mLastReportedTime;


            // Find the next signal we should report.
            do {
                // The do-while always advances at least one INTERVAL and skips missed ticks
                // instead of replaying them. For example, with mLastReportedTime 5000 and now
                // 7300, the steps go 6000, 7000, then stop at 8000.
                nextReportTime += INTERVAL;
            } while (now >= nextReportTime);

            // Schedule the next update at the next even time.
            mCallStatusHandler.postAtTime(this, nextReportTime);
            mLastReportedTime = nextReportTime;
            // Whole seconds are truncated; for example, 2500 ms becomes 2 and is formatted as
            // "00:02".
            int elapsedSeconds = (int) (duration / 1000);
            mDuration = DateUtils.formatElapsedTime(elapsedSeconds);
        }
    };
}
