/*
 * Connects the app to a native SIP engine through SipEventAgent. Outgoing methods build KEYSIP
 * Message commands with named text parameters and hand them to the agent. Incoming engine events
 * arrive in onSipEventReceived, which dispatches them by name to handler methods. CALL_STATE
 * events are the main path: handleCallState parses them, updates the shared call, media and hold
 * fields, sends in-app broadcasts, notifies ActiveCallListener and, when a call ends, writes a
 * call log through updateCall. startIfNecessary reads settings through initialize and sends log,
 * media, UA and account configuration before APP_START; stop sends APP_STOP and then clears the
 * account configuration.
 */
package com.zalteria.sdk.android.internal.service.sip;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import com.zalteria.sdk.android.R;
import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZKCallLog;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZKSrtpKeyCallback;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.CallLogUtils;
import com.zalteria.sdk.android.internal.common.InAppBroadcastHelper;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.SipPhoneHelper;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.model.SipContainer;
import com.zalteria.sdk.android.internal.common.util.AndroidUtils;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.common.util.Utility;
import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKCallHistoryManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKTelephonyImpl;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.telephony.controller.MissedCallSyncManager;
import com.zalteria.sdk.android.internal.service.sip.model.SipAccountState;
import com.zalteria.sdk.android.internal.service.sip.model.SipCallState;
import com.zalteria.sdk.android.internal.service.sip.model.SipMediaState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.nordevo.keymessages.Message;
import se.nordevo.keymessages.MessageParam;
import se.nordevo.keysip.KeysipException;
import se.nordevo.keysip.SrtpKeyCallback;

/**
 * The same instance is registered with its SipEventAgent twice in the constructor: once as the
 * event listener and once as the SRTP key callback.
 */
@SuppressWarnings("WeakerAccess")
public class ZKSipManager implements SipEventAgent.SipEventListener, SrtpKeyCallback {

    /**
     * Receives call progress callbacks from handleCallState. The listener may be null, and every
     * call site checks for null first.
     */
    public interface ActiveCallListener {

        /**
         * Returning true makes handleCallState reject the incoming call with RINGING and then
         * BUSY. It then skips the IncomingCall broadcast and onIncomingCall.
         */
        boolean onPreIncomingCall();

        /**
         * Receives the number after parsePhoneNumber has stripped it and handleCallState has added
         * a "+" back, e.g. "sip:004612@d" arrives as "+4612".
         */
        void onIncomingCall(String phoneNumber);

        void onInCall();

        void onCalleeRinging();

        void onCallEnded();

        /**
         * Called only for outgoing calls that are declined with 404, 408, 410, 486, 503 or 603. It
         * receives that raw SIP status.
         */
        void onBusy(int code);
    }

    /**
     * Notified for each ACCOUNT_STATE event whose REG_STATE parses. It is also notified on
     * APP_STOPPED, where the state is forced to unregistered.
     */
    public interface AccountStateListener {

        void onAccountStateChanged(SipAccountState state);
    }
    
    /**
     * Maps response names to the numeric SIP status that answerCall and answerVideoCall send as
     * the CODE parameter of CALL_ANSWER.
     */
    public enum SipResponseCode {
        
        RINGING(180), OK(200), BUSY(486), DECLINE(603);

        private final int sipCode;
        
        SipResponseCode(int rawCode) {
            this.sipCode = rawCode;
        }
        
        /**
         * Returns decimal text because every message parameter is a string, e.g. BUSY gives "486"
         * and RINGING gives "180".
         */
        public String getCode() {
            return String.valueOf(sipCode);
        }
    }

    /**
     * Tracks the engine lifecycle locally. Each status is set when a command is sent, not when the
     * engine confirms it. Starting is set before the configuration messages and Started only after
     * APP_START. Stopping lasts just until APP_STOP is handed to the agent.
     */
    private enum SipStackStatus {
        Starting,
        Started,
        Stopping,
        Stopped,
    }
    
    private static final String TAG = "[SIP] -" + ZKSipManager.class.getSimpleName();
    
    private static final boolean DBG = false;
    
    /**
     * OPUS_8000, OPUS_16000 and OPUS_24000 are the values that OPUS_MODE may take. setCodecPrio
     * maps each one to the OPUS codec name with the same sample rate, e.g. 16 becomes
     * "OPUS/16000".
     */
    public static final int OPUS_8000 = 8;
    
    public static final int OPUS_16000 = 16;
    
    public static final int OPUS_24000 = 24;
    
    public static final String EMPTY = "";
    
    /**
     * DISABLE and ENABLE are the text flags used as parameter values, since engine messages carry
     * only strings.
     */
    public static final String DISABLE = "0";
    
    public static final String ENABLE = "1";
    
    /**
     * A mutable static, so it is shared by every instance and read afresh on each setCodecPrio
     * call. A value that matches none of the three constants adds no OPUS entry to that command.
     */
    public static int OPUS_MODE = OPUS_16000;
    
    /**
     * Passed as the first constructor argument of every Message built here.
     */
    private static final String KEYSIP = "KEYSIP";

    /**
     * Twenty minutes in milliseconds (20 × 60 × 1000 = 1,200,000). shouldReRegister compares the
     * time elapsed since mRegCounter against it.
     */
    private static final long REG_AGAIN_INTERVAL = 20 * 60 * 1000L;
    
    /**
     * A static flag that gates handleStunTest. startWaitingForStunResponse sets it to true, and
     * STUN_TEST_RUNNABLE clears it five seconds later.
     */
    private static boolean mStunTestStarted = false;
    
    /**
     * A static, app-level callback consulted by onSrtpKey. While it is null, onSrtpKey returns
     * null.
     */
    private static ZKSrtpKeyCallback mSrtpKeyCallback = null;
    
    /**
     * Holds the application context rather than the caller's, and uses it for broadcasts and
     * network queries.
     */
    private final Context mAppContext;
    
    private final ActiveCallListener mActiveCallListener;
    
    private final AccountStateListener mAccountStateListener;
    
    /**
     * Stays null if the SipEventAgent constructor throws KeysipException. Most command methods
     * check for null and then skip sending.
     */
    private SipEventAgent mAgent;
    
    /**
     * This field and the SIP fields below are filled from the SipContainer by initialize.
     * setUAConfig, setAccountConfig and both dial methods read them.
     */
    private String mSipUsername;
    
    private String mSipDomain;
    
    private String mSipCredential;
    
    private String mProxyServer;
    
    private String mProxyServerPort;
    
    private String mPort;
    
    private String mProtocol;
    
    /**
     * turnObjectString, iceObjectString and stunObjectString hold raw JSON text from settings.
     * Each is parsed only when a config message is built: TURN in setAccountConfig, ICE in
     * setMediaConfig and the STUN array in setUAConfig.
     */
    private String turnObjectString;
    
    private String iceObjectString;
    
    private String stunObjectString;
    
    /**
     * An elapsedRealtime baseline. It is reset when the stack starts and when the network address
     * changes.
     */
    private long mRegCounter = SystemClock.elapsedRealtime();
    
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the manager. It
     * delivers STUN_TEST_RUNNABLE.
     */
    private final Handler mStunTestHandler = new Handler();
    
    /**
     * Set to true only by a STUN_TEST event that reports resolution while a test window is open.
     * Each startWaitingForStunResponse resets it.
     */
    private boolean mStunTestSucceed = false;
    
    /**
     * Becomes true on the first ACTIVE media event of a call. After that, later ACTIVE events
     * leave the IN_CALL case early. Hold, decline and on-hook events clear it.
     */
    private boolean mHasActiveCall;
    
    /**
     * mIsCallInRemoteMute and mIsCallInLocalMute record which side put the call on hold. The next
     * ACTIVE event then sends the matching UNHOLD broadcast once and clears the flag.
     */
    private boolean mIsCallInRemoteMute;
    
    private boolean mIsCallInLocalMute;
    
    /**
     * Zero means no recording is running. Otherwise it holds the wall-clock milliseconds at which
     * recording started, which were also used to name the file.
     */
    private long mCallRecStartingTs;
    
    /**
     * Holds the raw parameters of the last CODEC_PRIO event. It is null until such an event
     * arrives.
     */
    private Vector<MessageParam> lastCodecPrio;
    
    /**
     * These state fields are volatile because event handlers write them and public getters read
     * them, so readers on other threads see the latest value.
     */
    private volatile SipStackStatus mStackStatus;
    
    private volatile SipCallState mCallState = SipCallState.CALL_STATE_ON_HOOK;
    
    private volatile ZKTelephony.MediaState mMediaState = ZKTelephony.MediaState.UNKNOWN;
    
    private volatile SipAccountState mAccountState;
    
    /**
     * Holds the last MUTED value from an AUDIO_MUTE event. It keeps its previous value when the
     * parameter is missing or not numeric.
     */
    private int lastMuteState = 0;
    
    public static final String SIP_PROTOCOL_PREFIX = "sip:";
    
    /**
     * handleCallState, handleMissedCall and updateCall treat a remote URI that starts with
     * "sip:*3" as an outgoing PSTN call. They treat "sip:*2" and "sip:*1" as outgoing VoIP.
     */
    public static final String SIP_OUTGOING_VOIP_CALL_PREFIX = SIP_PROTOCOL_PREFIX + "*2";

    public static final String SIP_OUTGOING_UUID_VOIP_CALL_PREFIX = SIP_PROTOCOL_PREFIX + "*1";
    
    public static final String SIP_OUTGOING_PSTN_CALL_PREFIX = SIP_PROTOCOL_PREFIX + "*3";
    
    /**
     * Holds the call id for which CALL_REINVITE was already sent. While it is non-null, no further
     * re-invite is sent. updateCall clears it on hook.
     */
    private String reInvitedCallId;
    
    /**
     * Holds the profile number of the current call. It comes from the ProfileVN header for
     * incoming calls and from the dial methods for outgoing ones. The re-invite check and the call
     * log profile id use it, and updateCall clears it on hook.
     */
    private String mCurrentCallVN;
    
    /**
     * Lets repeated INCOMING events of the same call keep mCurrentCallVN when they lack the
     * ProfileVN header.
     */
    private String mCurrentIncomingCallId;
    
    /**
     * Holds the REMOTE_URI of the most recent valid CALL_STATE event. Both the incoming path and
     * updateCall derive the phone number from it.
     */
    private String mLastRemoteUri;
    
    public ZKSipManager(Context context, ActiveCallListener callListener,
            AccountStateListener accountListener) {
        
        // A null context fails fast. Later code dereferences mAppContext without checks.
        if (context == null) {
            throw new RuntimeException("Context is null for creating ZKSipManager instance.");
        }
        
        mAppContext = context.getApplicationContext();

        mActiveCallListener = callListener;
        
        mAccountStateListener = accountListener;
        
        // The stack begins as Stopped, so the first startIfNecessary passes its
        // isStarting/isStarted guard.
        mStackStatus = SipStackStatus.Stopped;
        
        try {
            // If KeysipException is thrown here, it is swallowed and mAgent stays null. Later
            // commands are then skipped by the null checks.
            mAgent = new SipEventAgent(this);
            mAgent.setSrtpKeyCallback(this);
        }
        catch (KeysipException e) {
            
        }
    }

    /**
     * Handles one CALL_STATE event. If the state or media name is missing or unknown, or
     * SIP_STATUS is missing or not numeric, the whole event is dropped before any field changes.
     * Otherwise it updates the shared fields and runs the case for the new state.
     */
    private void handleCallState(Message message) {

        Vector<MessageParam> params = message.getParameters();

        // Collects SIP_HEADER entries, minus ProfileVN, to forward as "customCallEvent" in every
        // broadcast this event produces.
        ArrayList<String> refinedSipHeaders = new ArrayList<>();

        SipCallState currState;
        SipMediaState inMediaState;
        boolean isCallDeclinedPyStatus = false;
        boolean isOutgoingCall = false;
        boolean isPSTN = false;
        int code;
        int connectDuration;
        int lineId;
        String remoteUri;
        String remoteContact;
        String sipCallId;

        // parse to get: state, media state, remote uri etc ..
        try {
            String callStateStr = SipEventUtils.getParamStrByName(params, "CALL_STATE");
            // valueOf throws for null or unknown names. The catch below turns that into an ignored
            // event.
            currState = SipCallState.valueOf(callStateStr);
            
            String mediaStateStr = SipEventUtils.getParamStrByName(params, "MEDIA_STATE");
            inMediaState = SipMediaState.valueOf(mediaStateStr);

            // Integer.parseInt(null) throws NumberFormatException, so an event without SIP_STATUS
            // is dropped here.
            code = Integer.parseInt(SipEventUtils.getParamStrByName(params, "SIP_STATUS"));
            
            remoteUri = SipEventUtils.getParamStrByName(params, "REMOTE_URI");
            sipCallId = SipEventUtils.getParamStrByName(params, "SIP_CALL_ID");

            String tmpStr = SipEventUtils.getParamStrByName(params, "LINE");
            // A missing LINE becomes -1, which isValidLineId then judges.
            lineId = tmpStr != null ? Integer.parseInt(tmpStr) : -1;
            
            tmpStr = SipEventUtils.getParamStrByName(params, "CONNECT_DURATION");
            // A missing CONNECT_DURATION counts as 0 here, which passes the re-invite check
            // "connectDuration >= 5".
            connectDuration = tmpStr != null ? Integer.parseInt(tmpStr) : 0;

            ArrayList<String> sipHeaders = SipEventUtils.getParamStringsByName(params, "SIP_HEADER");
            if (sipHeaders != null && sipHeaders.size() > 0) {
                for (int i = 0; i < sipHeaders.size(); i++) {
                    String sipHeaderString = sipHeaders.get(i);

                    if (!TextUtils.isEmpty(sipHeaderString)) {
                        // Headers have the form "Name:Value". For example, "X-Tag:abc" is kept
                        // whole; "ProfileVN:4612" is skipped; "NoColon" splits into one part and
                        // is skipped. A value with further colons still has more than one part and
                        // is kept.
                        String[] parts = sipHeaderString.split(":");

                        if (parts == null || parts.length <= 1
                                || "ProfileVN".equalsIgnoreCase(parts[0])) {
                            continue;
                        }

                        refinedSipHeaders.add(sipHeaderString);
                    }
                }
            }

            remoteContact = SipEventUtils.getParamStrByName(params, "REMOTE_CONTACT");
            

        } catch (Exception e) {
            return;
        }

        // Events for invalid lines are dropped after parsing but before any shared field is
        // updated.
        if (!SipPhoneHelper.isValidLineId(lineId)) {
            return;
        }

        // Shared state is updated before the switch, so the getters reflect this event even when a
        // case returns early, e.g. for a blocked number.
        mCallState = currState;
        mLastRemoteUri = remoteUri;

        mMediaState = convertSipMediaState(inMediaState);

        // check is PSTN call or not ..
        if (remoteUri != null) {
            if (remoteUri.startsWith(SIP_OUTGOING_PSTN_CALL_PREFIX)) {
                isPSTN = true;
                isOutgoingCall = true;
            }
            else if (remoteUri.startsWith(SIP_OUTGOING_VOIP_CALL_PREFIX) || 
                     remoteUri.startsWith(SIP_OUTGOING_UUID_VOIP_CALL_PREFIX)) {
                isOutgoingCall = true;
            }
        }

        // A remote contact that passes isSimPSTN also marks the call as PSTN. This applies to
        // incoming calls too, which the URI check above never marks.
        if (!TextUtils.isEmpty(remoteContact)) {
            if (isSimPSTN(remoteContact)) {
                isPSTN = true;
            }
        }

        String destNumber;
        Intent intent;
        switch (currState) {
        
            case CALL_STATE_INCOMING: {

                destNumber = parsePhoneNumber(mLastRemoteUri);
                // A blocked caller is ignored entirely: there is no ringing response, no
                // broadcast, no listener call and no call id update.
                boolean isBlocked = ZKIMManagerImpl.getInstance().isPhoneNumberBlocked(destNumber);
                if (isBlocked) {
                    return;
                }
                String profileVN = getProfileVNNumberFromSipHeader(params);

                // keep the profile VN of the same call session when the header is missing
                if (TextUtils.isEmpty(profileVN)) {

                    if (!TextUtils.isEmpty(sipCallId) && !sipCallId.equalsIgnoreCase(mCurrentIncomingCallId)) {
                        mCurrentCallVN = null;
                    }
                }
                else {
                    mCurrentCallVN = profileVN;
                }

                mCurrentIncomingCallId = sipCallId;

                // The listener may veto the call. The veto happens after the codec-independent
                // state is recorded but before codecs are set or anything is broadcast.
                if (mActiveCallListener != null && mActiveCallListener.onPreIncomingCall()) {

                    // reject current incoming call
                    rejectACall();
                    break;
                }

                
                // parsePhoneNumber removes a leading "+" or "00", so "+" is added back unless the
                // text contains "Unknown". For example, "sip:004612@d" gives "4612", which becomes
                // "+4612".
                if (!destNumber.contains("Unknown") && !destNumber.startsWith("+")) {
                    destNumber = "+" + destNumber;
                }

                String str = SipEventUtils.getParamStrByName(params, "VID_HAS_VIDEO");
                // A VID_HAS_VIDEO value of "1" means a video call. A missing value means audio.
                boolean isVideoCall = str != null ? Integer.parseInt(str) == 1 : false;

                // Codec priorities are set according to the call type before any answer is sent
                // for the call.
                if (isPSTN) {
                    configurePstnCallCodecPriorities();
                }
                else {
                    configureVoipCallCodecPriorities();
                }
                
                // Only audio calls get an automatic 180 Ringing here; video calls get no response
                // from this method.
                if (!isVideoCall) {
                    this.answerCall(SipResponseCode.RINGING);
                }

                intent = new Intent();
                intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
                intent.putExtra("broadcastType", (Parcelable) ZKBroadcast.ZKBroadcastType.IncomingCall);
                intent.putExtra("phoneNumber", destNumber);
                intent.putExtra("profile_phoneNumber", profileVN);
                intent.putExtra("lineId", lineId);
                intent.putExtra("is_pstn_call", isPSTN);
                intent.putExtra("has_video_call", isVideoCall);

                if (refinedSipHeaders.size() > 0) {
                    intent.putStringArrayListExtra("customCallEvent", refinedSipHeaders);
                }

                InAppBroadcastHelper.sendInAppBroadcast(mAppContext, intent);

                // The call id and the video flag are stored in CallLogUtils. updateCall later
                // reads the video flag to choose FREE_VIDEO.
                CallLogUtils.setLastCallId(sipCallId);
                CallLogUtils.setIsVideoCall(isVideoCall);
                
                if (mActiveCallListener != null) {
                    mActiveCallListener.onIncomingCall(destNumber);
                }
                
                break;
            }
            
            case CALL_STATE_IN_CALL: {

                // Stays false unless VID_WIN_SHOW is "1" while the call is not on hold. The ACTIVE
                // branch below reads it.
                boolean isVideoCallEnable = false;

                String videoWindow = SipEventUtils.getParamStrByName(params, "VID_WIN_SHOW");

                // for video call check two state -> 1. Active/Inactive 2. video window
                if (mMediaState != ZKTelephony.MediaState.REMOTE_HOLD && mMediaState != ZKTelephony.MediaState.LOCAL_HOLD) {

                    // 0 - hide, 1 - show
                    intent = new Intent();
                    intent.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.InCall);
                    intent.putExtra("lineId", lineId);

                    if (videoWindow != null) {
                        isVideoCallEnable = Integer.parseInt(videoWindow) == 1;
                        if (isVideoCallEnable) {
                            String str = SipEventUtils.getParamStrByName(params, "VID_WIN_SIZE_W");
                            int videoWidth = str != null ? Integer.parseInt(str) : 0;
                            str = SipEventUtils.getParamStrByName(params, "VID_WIN_SIZE_H");
                            int videoHeight = str != null ? Integer.parseInt(str) : 0;
                            intent.putExtra("video_size_width", videoWidth);
                            intent.putExtra("video_size_height", videoHeight);

                            // While the video window is shown, the current orientation is sent to
                            // the engine again.
                            int orientation = ZKTelephonyImpl.getInstance().getCurrentVideoCallOrientation();

                            setVideoOrientation(orientation);
                        }
                    }

                    intent.putExtra("is_video_enable", isVideoCallEnable);

                    intent.putExtra("mediaState", (Parcelable) ZKTelephony.MediaState.MEDIA_SURFACE_CHANGE);

                    if (refinedSipHeaders.size() > 0) {
                        intent.putStringArrayListExtra("customCallEvent", refinedSipHeaders);
                    }

                    InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);
                }

                intent = new Intent();
                
                // The first ACTIVE event after a hold broadcasts one UNHOLD for the side that held
                // the call. Once mHasActiveCall is true, later ACTIVE events break out here and
                // skip the generic broadcast and onInCall.
                if (mMediaState == ZKTelephony.MediaState.ACTIVE) {

                    if (mHasActiveCall) {
                        break;
                    }
                    
                    // If both flags are set, the remote flag wins, and only that one is cleared by
                    // this event.
                    if (mIsCallInRemoteMute || mIsCallInLocalMute) {

                        intent.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.InCall);

                        if (mIsCallInRemoteMute) {
                            intent.putExtra("mediaState", (Parcelable) ZKTelephony.MediaState.REMOTE_UNHOLD);
                            mIsCallInRemoteMute = false;
                            
                        }
                        else if (mIsCallInLocalMute) {
                            intent.putExtra("mediaState", (Parcelable) ZKTelephony.MediaState.LOCAL_UNHOLD);
                            mIsCallInLocalMute = false;
                        }
                        
                        intent.putExtra("lineId", lineId);

                        InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);
                    }
                    
                    if (isVideoCallEnable) {
                        int orientation = ZKTelephonyImpl.getInstance().getCurrentVideoCallOrientation();

                        setVideoOrientation(orientation);
                    }

                    mHasActiveCall = true;
                    
                }
                else if (mMediaState == ZKTelephony.MediaState.REMOTE_HOLD) {
                    mHasActiveCall = false;
                    mIsCallInRemoteMute = true;
                    
                }
                else if (mMediaState == ZKTelephony.MediaState.LOCAL_HOLD) {
                    mHasActiveCall = false;
                    mIsCallInLocalMute = true;
                    
                }

                // The generic InCall broadcast carries the current media state and is sent for
                // every IN_CALL event that was not suppressed above.
                intent = new Intent();
                intent.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.InCall);
                intent.putExtra("mediaState", (Parcelable) mMediaState);
                intent.putExtra("lineId", lineId);

                if (refinedSipHeaders.size() > 0) {
                    intent.putStringArrayListExtra("customCallEvent", refinedSipHeaders);
                }

                InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);

                if (mActiveCallListener != null) {
                    mActiveCallListener.onInCall();

                    // if re-invite is needed for PSTN call, we do that and just needed once
                    // for same call session
                    if (isPSTN && mCurrentCallVN != null) {

                        ZKProfile profile = ZKProfileManagerImpl.getInstance()
                                .getProfileForPhoneNumber(mCurrentCallVN);

                        if (profile == null || profile.isSimProfile()) {
                            break;
                        }

                        // Outgoing call don't need to have re-invite
                        if (isOutgoingCall) {
                            break;
                        }

                        if (connectDuration >= 5) {
                            break;
                        }

                        if (reInvitedCallId != null) {
                            break;
                        }

                        Message lastReInviteMsg = new Message("KEYSIP", "CALL_REINVITE", "");

                        if (mAgent != null) {
                            mAgent.sendSipCommand(lastReInviteMsg);
                            // The call id is recorded only when the command was actually handed to
                            // an agent, so a later event can retry if the agent was null.
                            reInvitedCallId = sipCallId;
                        }

                    }
                }

                break;
            }
            
            case CALL_STATE_DECLINED: {

                // A decline ends any hold or active state, so the next call starts clean.
                mHasActiveCall = false;
                mIsCallInRemoteMute = false;
                mIsCallInLocalMute = false;
                
                // Status 402 broadcasts PaymentRequired and hangs up outgoing calls. The listed
                // busy-like codes broadcast UserIsBusy for outgoing calls only. Both set the flag
                // that skips the generic CallEnded broadcast below; any other code, e.g. 500,
                // takes the CallEnded path.
                switch (code) {
                    
                    case 402: // payment required
                        isCallDeclinedPyStatus = true;

                        intent = new Intent();
                        intent.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.PaymentRequired);
                        intent.putExtra("lineId", lineId);
                        intent.putExtra("callId", sipCallId);

                        if (refinedSipHeaders.size() > 0) {
                            intent.putStringArrayListExtra("customCallEvent", refinedSipHeaders);
                        }

                        InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);

                        if (isOutgoingCall) {
                            hangupCall();
                        }
                        
                    break;

                    case 404:
                    case 408:
                    case 410:
                    case 486:
                    case 503:
                    case 603:

                        isCallDeclinedPyStatus = true;

                        if (isOutgoingCall) {
                            intent = new Intent();
                            intent.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.UserIsBusy);
                            intent.putExtra("lineId", lineId);
                            intent.putExtra("callId", sipCallId);

                            // Reason flags for outgoing calls: 404 sets isUserNotReg, 410 sets
                            // isUserLoggedOff, 603 and 486 set isUserDecline, and 503 and 408 set
                            // isUserNotAnswer.
                            if (code == 404) {
                                intent.putExtra("isUserNotReg", true);
                            }
                            else if (code == 410) {

                                // if the outgoing call got disconnected because of 410 status
                                // broadcast the same under intent extra a logged off status
                                intent.putExtra("isUserLoggedOff", true);
                            }
                            else if (code == 603 || code == 486) {
                                intent.putExtra("isUserDecline", true);
                            }
                            else if (code == 503 || code == 408) {
                                intent.putExtra("isUserNotAnswer", true);
                            }

                            if (refinedSipHeaders.size() > 0) {
                                intent.putStringArrayListExtra("customCallEvent", refinedSipHeaders);
                            }

                            InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);
                        }
                        
                        if (isOutgoingCall) {
                            if (mActiveCallListener != null) {
                                mActiveCallListener.onBusy(code);
                            }
                        }
                    break;
                }

                // Declines with any code other than the ones handled above are reported as a
                // normal CallEnded event.
                if (!isCallDeclinedPyStatus) {
                    intent = new Intent();
                    intent.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.CallEnded);
                    intent.putExtra("lineId", lineId);

                    if (refinedSipHeaders.size() > 0) {
                        intent.putStringArrayListExtra("customCallEvent", refinedSipHeaders);
                    }

                    intent.putExtra("callId", sipCallId);

                    InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);
                    if (isOutgoingCall) {
                        hangupCall();
                    }

                    if (mActiveCallListener != null) {
                        mActiveCallListener.onCallEnded();
                    }
                }

                // Whatever the code, a decline stops any running recording and passes the event to
                // updateCall for logging.
                innerStopCallRecordingIfNecessary();
                
                updateCall(params, isOutgoingCall, isPSTN);
                break;
            }
            
            case CALL_STATE_ON_HOOK: {

                // On hook, the call always ends with a CallEnded broadcast. An outgoing call with
                // status 404 is also flagged as not registered.
                mHasActiveCall = false;
                mIsCallInRemoteMute = false;
                mIsCallInLocalMute = false;
                
                intent = new Intent();
                intent.putExtra("lineId", lineId);
                intent.putExtra("callId", sipCallId);
                if (refinedSipHeaders.size() > 0) {
                    intent.putStringArrayListExtra("customCallEvent", refinedSipHeaders);
                }
                intent.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.CallEnded);

                if (isOutgoingCall && code == 404) {
                    intent.putExtra("isUserNotReg", true);
                }

                InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);

                if (mActiveCallListener != null) {
                    mActiveCallListener.onCallEnded();
                }

                innerStopCallRecordingIfNecessary();

                // stop telephony when the app is not in foreground
                if (!InnerZalteriaSDK.isAppInForeground()) {
                    ZKTelephonyImpl.getInstance().stop(ZalteriaSDK.getApplicationContext());
                }

                // Only a non-empty call id replaces the stored last call id.
                if (!TextUtils.isEmpty(sipCallId)) {
                    CallLogUtils.setLastCallId(sipCallId);
                }

                // On hook, updateCall also clears the per-call profile number, incoming call id
                // and re-invite id after logging.
                updateCall(params, isOutgoingCall, isPSTN);
                break;
            }
            
            case CALL_STATE_CALLING: {
                // Only status 180 produces StartRinging. Other CALLING statuses, e.g. 100, do
                // nothing, and control falls into default, which only breaks.
                if (code == 180) {
                    intent = new Intent();
                    intent.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.StartRinging);
                    intent.putExtra("lineId", lineId);

                    if (refinedSipHeaders.size() > 0) {
                        intent.putStringArrayListExtra("customCallEvent", refinedSipHeaders);
                    }

                    InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);

                    if (mActiveCallListener != null) {
                        mActiveCallListener.onCalleeRinging();
                    }

                }
            }
            default:
            break;
        }

    }

    /**
     * Takes the text before the first "@", removes "sip:" and then strips one leading "00" or "+".
     * For example, "sip:+4612@d" gives "4612", while "sip:*3004612@d" gives "*3004612" because the
     * "00" is not at the front. A null URI or one without "@" throws, which is caught, and the
     * method returns null.
     */
    private String parsePhoneNumber(String remoteUri) {
        String number = null;
        try {
            number = remoteUri.substring(0, remoteUri.indexOf("@"));

            if (number.startsWith(SIP_PROTOCOL_PREFIX)) {
                number = number.replace(SIP_PROTOCOL_PREFIX, "");
            }

            if (number.startsWith("00")) {
                number = number.substring(2);
            }
            else if (number.startsWith("+")) {
                number = number.substring(1);
            }
        }
        catch (Exception ex) {
        }
        return number;
    }

    /**
     * Does nothing when the stored SIP settings are invalid. The microphone level is fixed at
     * "2.0", and the speaker level is added only when a non-empty value is stored.
     * startIfNecessary calls this last.
     */
    private void configureAudioLevel() {
        SipContainer sipContainer = SettingsManager.getInstance().retrieveSipContainer();
        if (!sipContainer.isValid()) {
            return;
        }
        String levelSpeaker = sipContainer.getAudioSpeakerLevel();
        Message sipCmd = new Message(KEYSIP, "AUDIO_SET_LEVEL", EMPTY);
        sipCmd.addParam(new MessageParam("MIC_LEVEL", "2.0"));
        if (levelSpeaker.length() > 0) {
            sipCmd.addParam(new MessageParam("SPEAKER_LEVEL", levelSpeaker));
        }
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }
    
    /**
     * The "*" entry with priority 0 first lowers every codec. Then OPUS/48000/2 is raised to 245
     * and GSM to 180. Each CODEC parameter is paired with the PRIO that follows it.
     */
    private void configurePstnCallCodecPriorities() {

        Message sipCmd = new Message(KEYSIP, "CODEC_SET_PRIO", "0");
        sipCmd.addParam(new MessageParam("CODEC", "*"));
        sipCmd.addParam(new MessageParam("PRIO", "0"));
        sipCmd.addParam(new MessageParam("CODEC", "OPUS/48000/2"));
        sipCmd.addParam(new MessageParam("PRIO", "245"));
        sipCmd.addParam(new MessageParam("CODEC", "GSM"));
        sipCmd.addParam(new MessageParam("PRIO", "180"));
        sendSipCommand(sipCmd);
    }

    /**
     * Uses the VoIP audio order with GSM lowered to 120. It also limits H264 to 768 kbps average
     * and 1024 kbps maximum, at 14/1 frames per second.
     */
    private void configureVideoCallCodecPriorities(int orientation) {
        
        Message sipCmd = new Message(KEYSIP, "CODEC_SET_PRIO", "0");
        sipCmd.addParam(new MessageParam("CODEC", "*"));
        sipCmd.addParam(new MessageParam("PRIO", "0"));
        sipCmd.addParam(new MessageParam("CODEC", "OPUS/48000/2"));
        sipCmd.addParam(new MessageParam("PRIO", "245"));
        sipCmd.addParam(new MessageParam("CODEC", "OPUS/16000"));
        sipCmd.addParam(new MessageParam("PRIO", "240"));
        sipCmd.addParam(new MessageParam("CODEC", "GSM"));
        sipCmd.addParam(new MessageParam("PRIO", "120"));
        sendSipCommand(sipCmd);

        Message sipCmdVID = new Message(KEYSIP, "VID_CODEC_SET_BW", "0");
        sipCmdVID.addParam(new MessageParam("CODEC", "H264"));
        sipCmdVID.addParam(new MessageParam("AVG_KBPS", "768"));
        sipCmdVID.addParam(new MessageParam("MAX_KBPS", "1024"));
        sendSipCommand(sipCmdVID);
        
        Message sipCmdFPS = new Message(KEYSIP, "VID_CODEC_SET_FPS", "0");
        sipCmdFPS.addParam(new MessageParam("CODEC", "H264"));
        sipCmdFPS.addParam(new MessageParam("NUMERATOR", "14"));
        sipCmdFPS.addParam(new MessageParam("DENOMINATOR", "1"));
        sendSipCommand(sipCmdFPS);
    }
    
    /**
     * Like the PSTN order, but OPUS/16000 is added at 240, between OPUS/48000/2 at 245 and GSM at
     * 180.
     */
    private void configureVoipCallCodecPriorities() {
        
        Message sipCmd = new Message(KEYSIP, "CODEC_SET_PRIO", "0");
        sipCmd.addParam(new MessageParam("CODEC", "*"));
        sipCmd.addParam(new MessageParam("PRIO", "0"));
        sipCmd.addParam(new MessageParam("CODEC", "OPUS/48000/2"));
        sipCmd.addParam(new MessageParam("PRIO", "245"));
        sipCmd.addParam(new MessageParam("CODEC", "OPUS/16000"));
        sipCmd.addParam(new MessageParam("PRIO", "240"));
        sipCmd.addParam(new MessageParam("CODEC", "GSM"));
        sipCmd.addParam(new MessageParam("PRIO", "180"));
        sendSipCommand(sipCmd);
        
    }
    
    /**
     * Null input and any engine state without a match both become UNKNOWN.
     */
    private ZKTelephony.MediaState convertSipMediaState(SipMediaState sipMediaState) {
        ZKTelephony.MediaState mediaState;
        if (sipMediaState == null) {
            mediaState = ZKTelephony.MediaState.UNKNOWN;
        }
        else {
            switch (sipMediaState) {
                case MEDIA_INACTIVE:
                    mediaState = ZKTelephony.MediaState.INACTIVE;
                break;
                case MEDIA_ACTIVE:
                    mediaState = ZKTelephony.MediaState.ACTIVE;
                break;
                case MEDIA_LOCAL_HOLD:
                    mediaState = ZKTelephony.MediaState.LOCAL_HOLD;
                break;
                case MEDIA_REMOTE_HOLD:
                    mediaState = ZKTelephony.MediaState.REMOTE_HOLD;
                break;
                default:
                    mediaState = ZKTelephony.MediaState.UNKNOWN;
                break;
            }
        }
        return mediaState;
    }

    /**
     * Builds the path "<external storage>/CallRecord/<package name>/yyyyMMdd_HHmmss.wav", creating
     * the folders if needed. It returns null if they cannot be created. Locale.US keeps the digits
     * in ASCII, and the time uses the default time zone.
     */
    private String generateRecordFilePath(long startedTs) {
        StringBuilder sb = new StringBuilder(250);
        sb.append(Environment.getExternalStorageDirectory());
        sb.append(File.separator);
        sb.append("CallRecord");
        String recFolder = ZalteriaSDK.getApplicationContext().getPackageName();
        
        sb.append(File.separator);
        sb.append(recFolder);
        File recFolderFD = new File(sb.toString());
        if (!recFolderFD.exists()) {
            if (!recFolderFD.mkdirs()) {
                return null;
            }
        }
        String dateFormat = "yyyyMMdd_HHmmss";
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
        Date tsDate = new Date(startedTs);
        sb.append(File.separator).append(formatter.format(tsDate)).append(".wav");
        return sb.toString();
    }

    /**
     * Returns the CA file in the app data directory if it already exists. Otherwise it first
     * copies the bundled raw resource R.raw.z_r to that path. Any IOException during the copy
     * makes it return null.
     */
    public static String getCAFilePath() {
        try {
            String fileName = "digicert_global_root_ca.pem";
            String caFilePath = ZalteriaSDK.getApplicationContext().getApplicationInfo().dataDir +
                                        File.separator +
                                        fileName;
            File f = new File(caFilePath);
            if (f.exists()) {
                return f.getAbsolutePath();
            }

            // copy the bundled CA file into the app data folder
            InputStream caInputStream = ZalteriaSDK.getApplicationContext().getResources().openRawResource(R.raw.z_r);

            File f2 = new File(caFilePath);

            try {
                FileUtils.writeFile(f2, caInputStream);
            }
            finally {
                // The resource stream is closed in finally, so a failed write does not leak it.
                caInputStream.close();
            }
            return f2.getAbsolutePath();
        }
        catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns the value of the first header whose name is "ProfileVN" (in any case) and that
     * splits into exactly two parts on ":". The value is trimmed. For example, "ProfileVN: 4612"
     * gives "4612". It returns "" when there are no parameters, no headers or no such header; a
     * value containing another colon is skipped.
     */
    private String getProfileVNNumberFromSipHeader(Vector<MessageParam> params) {
        String profileVNNumber = "";

        if (params == null) {
            return profileVNNumber;
        }

        ArrayList<String> customHeaders = SipEventUtils.getParamStringsByName(params, "SIP_HEADER");

        if (customHeaders == null || customHeaders.size() == 0) {
            return profileVNNumber;
        }

        for (int i = 0; i < customHeaders.size(); i++) {
            String current = customHeaders.get(i);

            if (TextUtils.isEmpty(current)) {
                continue;
            }

            String[] parts = current.split(":");

            if (parts == null || parts.length != 2) {
                continue;
            }

            if ("ProfileVN".equalsIgnoreCase(parts[0])) {
                String profileVN = parts[1];
                if (!TextUtils.isEmpty(profileVN)) {
                    profileVNNumber = profileVN;
                }

                // The method returns at the first matching header even if its value is blank, so a
                // later ProfileVN header is never read.
                return profileVNNumber.trim();
            }
        }
        return profileVNNumber;
    }

    /**
     * Maps the active network to the CONNECTION_TYPE names the engine receives. No active network
     * gives "NONE", and any type not listed falls back to "GPRS".
     */
    private String getSipNetworkTypeString() {
        NetworkInfo activeNetwork = NetworkUtility.getActivityNetworkInfo(mAppContext);
        if (activeNetwork == null) {
            return "NONE";
        }
        NetworkUtility.ZalteriaNetworkType pNwType = NetworkUtility.getNetworkTypefromInfo(mAppContext, activeNetwork);
            
        switch (pNwType) {
            case TYPE_NONE:
                return "NONE";
            
            case TYPE_ETHERNET:
                return "ETHERNET";
            
            case TYPE_WIFI:
                return "WIFI";
            
            case TYPE_EDGE:
                return "EDGE";
                
            case TYPE_3G:
                return "3G";
                
            case TYPE_4G:
                return "4G";
                
            default:
            return "GPRS";
        }

    }

    /**
     * Ignores the event when REG_STATE is missing or unknown. Otherwise it stores the state,
     * informs the listener and then the SipConnectionChangeNotifier observers, in that order.
     */
    private void handleAccountState(Message message) {

        String stateStr = SipEventUtils.getParamStrByName(message, "REG_STATE");

        SipAccountState state = null;

        try {
            state = SipAccountState.valueOf(stateStr);
        }
        catch (Exception ex) {
            return;
        }

        mAccountState = state;

        if (mAccountStateListener != null) {
            mAccountStateListener.onAccountStateChanged(state);
        }

        SipConnectionChangeNotifier.getInstance().notifyObservers(state);

        if (state == SipAccountState.REG_STATE_FAILURE) {
            SipEventUtils.getParamStrByName(message, "SIP_STATUS");
        }

    }

    /**
     * Sends a fixed startup set: a WIFI connection type, codec priorities, H264 at 768/768 kbps
     * and 14 fps, and orientation 0 for device -1. Unlike the other methods it uses sendCommand,
     * and a KeysipException from any send stops the remaining ones.
     */
    private void handleAppStarted() {
        try {

            Message message = new Message("KEYSIP", "APP_SET_CONNECTION_TYPE", "");
            message.addParam(new MessageParam("CONNECTION_TYPE", "WIFI"));
            mAgent.sendCommand(message);

            Message sipCmd = new Message("KEYSIP", "CODEC_SET_PRIO", "");
            sipCmd.addParam(new MessageParam("CODEC", "*"));
            sipCmd.addParam(new MessageParam("PRIO", "0"));
            mAgent.sendCommand(sipCmd);

            // Parameters accumulate on the same Message. The second send therefore carries the
            // wildcard reset plus OPUS/16000 at 130 and GSM at 120.
            sipCmd.addParam(new MessageParam("CODEC", "OPUS/16000"));
            sipCmd.addParam(new MessageParam("PRIO", "130"));

            sipCmd.addParam(new MessageParam("CODEC", "GSM"));
            sipCmd.addParam(new MessageParam("PRIO", "120"));
            mAgent.sendCommand(sipCmd);
            
            Message sipCmdVID = new Message("KEYSIP", "VID_CODEC_SET_BW", "0");
            sipCmdVID.addParam(new MessageParam("CODEC", "H264"));
            sipCmdVID.addParam(new MessageParam("AVG_KBPS", "768"));
            sipCmdVID.addParam(new MessageParam("MAX_KBPS", "768"));
            mAgent.sendCommand(sipCmdVID);

            Message sipCmdFPS = new Message("KEYSIP", "VID_CODEC_SET_FPS", "0");
            sipCmdFPS.addParam(new MessageParam("CODEC", "H264"));
            sipCmdFPS.addParam(new MessageParam("NUMERATOR", "14"));
            sipCmdFPS.addParam(new MessageParam("DENOMINATOR", "1"));
            mAgent.sendCommand(sipCmdFPS);

            Message sipCmdOrientation = new Message("KEYSIP", "VID_SET_ORIENTATION", "");
            sipCmdOrientation.addParam(new MessageParam("VID_DEV", "-1"));
            sipCmdOrientation.addParam(new MessageParam("ORIENTATION", "0"));
            mAgent.sendCommand(sipCmdOrientation);
            
        }
        catch (KeysipException e) {
            
        }
    }
    
    private void handleAudioLevel(Message message) {
    }
    
    /**
     * A missing or non-numeric MUTED value throws inside the try, and lastMuteState keeps its
     * previous value.
     */
    private void handleAudioMute(Message message) {
        String pstate = SipEventUtils.getParamStrByName(message, "MUTED");
        try {
            lastMuteState = Integer.parseInt(pstate);
        }
        catch (Exception e) {
            
        }
    }
    
    private void handleBadCommand(Message message) {
    }
    
    private void handleCallDTMF(Message message) {
    }
    
    private void handleError(Message message) {
    }

    private void handleException(Message message) {
    }
    
    /**
     * Handles INCOMING_CALL_REJECTED by logging a missed call with zero duration. An event without
     * REMOTE_URI, or a URI that parsePhoneNumber cannot read, produces nothing.
     */
    private void handleMissedCall(Message message) {

        Vector<MessageParam> params = message.getParameters();
        String uri;
        String phoneNumber;

        try {
            uri = SipEventUtils.getParamStrByName(params, "REMOTE_URI");
            SipEventUtils.getParamStrByName(params, "REMOTE_CONTACT");
            if (uri == null) {
                return;
            }
        }
        catch (Exception e) {
            // unexpected here .. 
            return;
        }

        // parse phone number now
        phoneNumber = parsePhoneNumber(uri);

        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        // The number gets the same "+" prefix as the incoming path, e.g. "4612" becomes "+4612".
        if (!phoneNumber.contains("Unknown") && !phoneNumber.startsWith("+")) {
            phoneNumber = "+" + phoneNumber;
        }

        // get the profile id for profile VN
        String profileVN = getProfileVNNumberFromSipHeader(params);
        long profileId = -1;
        if (!TextUtils.isEmpty(profileVN)) {
            ZKProfile profile = ProfileDAO.getInstance().getProfileForPhoneNumber(profileVN);
            if (profile != null) {
                profileId = profile.getId();
            }
        }

        // call destination type
        ZKTelephony.CallDestinationType destinationType = ZKTelephony.CallDestinationType.FREE;

        // check is PSTN call or not ..
        if (uri.startsWith(SIP_OUTGOING_PSTN_CALL_PREFIX)) {
            destinationType = ZKTelephony.CallDestinationType.MOBILE;
        }
        else if (!(uri.startsWith(SIP_OUTGOING_VOIP_CALL_PREFIX) || uri.startsWith(SIP_OUTGOING_UUID_VOIP_CALL_PREFIX))) {
            // incoming call with a known profile VN
            if (profileId != -1) {
                destinationType = ZKTelephony.CallDestinationType.MOBILE;
            }
        }

        ZKCallLog callLog = ZKCallHistoryManagerImpl.getInstance().addCallLog(phoneNumber, ZKCallLog.CallLogType.MISSED,
                                                                              destinationType, System.currentTimeMillis(),
                                                                              0, 0L, -1L, profileId);

        // The missed-call broadcast is sent only when a call log row was created, and it uses that
        // row's id.
        if (callLog != null) {
            MissedCallSyncManager.getInstance()
                    .sendMissedCallBroadcast(phoneNumber, destinationType, callLog.getId());
        }
    }
    
    private void handleModeChanged(Message message) {
    }
    
    /**
     * LEVEL and LINE are forwarded as raw strings, and either may be null when the event lacks it.
     */
    private void handleQoEChanged(Message message) {
        
        Intent intent = new Intent();
        intent.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.CallQuality);
        intent.putExtra("qoeLevel", SipEventUtils.getParamStrByName(message, "LEVEL"));
        intent.putExtra("qoeLine", SipEventUtils.getParamStrByName(message, "LINE"));
        InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);
    }
    
    /**
     * On APP_STOPPED the state is set to unregistered locally, without waiting for an
     * ACCOUNT_STATE event, and both the listener and the observers are notified.
     */
    private void handleStopSip() {
        mAccountState = SipAccountState.REG_STATE_UNREGISTERED;
        if (mAccountStateListener != null) {
            mAccountStateListener.onAccountStateChanged(mAccountState);
        }
        SipConnectionChangeNotifier.getInstance().notifyObservers(mAccountState);
    }
    
    /**
     * Rejection is two answers, 180 and then 486. Each answerCall also sends an unmute first.
     */
    private void rejectACall() {
        answerCall(SipResponseCode.RINGING);
        answerCall(SipResponseCode.BUSY);
    }
    
    private void resetRegCounter() {
        mRegCounter = SystemClock.elapsedRealtime();
    }
    
    /**
     * Skips a null message and a null agent. The codec and video helpers send through this method.
     */
    private void sendSipCommand(Message message) {
        if (message == null) {
            return;
        }
        if (mAgent != null) {
            mAgent.sendSipCommand(message);
        }
    }

    /**
     * Builds the registration account from the fields set by initialize. For example, username
     * 4612, SIP user u1, domain d, proxy p, port 5061 and protocol TLS give ID "004612
     * <sip:u1@d>", REGISTRAR "sip:d" and PROXY "sip:p:5061;transport=tls".
     */
    private void setAccountConfig() {
        Message message = new Message(KEYSIP, "APP_ADD_ACCOUNT_CONFIG", "");
        String username = SettingsManager.getInstance().getUsername();
        final String sipUsername = mSipUsername;
        final String sipPassword = mSipCredential;
        final String sipDomain = mSipDomain;
        final String sipProxy = mProxyServer;
        final String sipProxyPort = mProxyServerPort;
        String sipProtocol = mProtocol;
        if (sipProtocol != null) {
            // The protocol is lowercased so that it fits the transport parameter and the "tls"
            // check below.
            sipProtocol = sipProtocol.toLowerCase(Locale.getDefault());
        }
        String sipId = String.format("00%s <sip:%s@%s>", username, sipUsername, sipDomain);
        String sipRegirstarServer = String.format("sip:%s", sipDomain);
        String sipProxyServer = String.format("sip:%s:%s;transport=%s", sipProxy, sipProxyPort, sipProtocol);
        
        message.addParam(new MessageParam("ID", sipId));
        message.addParam(new MessageParam("REGISTRAR", sipRegirstarServer));
        message.addParam(new MessageParam("PROXY", sipProxyServer));
        message.addParam(new MessageParam("CRED_REALM", "*"));
        message.addParam(new MessageParam("CRED_USERNAME", sipUsername));
        message.addParam(new MessageParam("CRED_DATA", sipPassword));

        // Fixed keep-alive and registration timing values: keep-alive 0, timeout 1800, refresh 180
        // before expiry, retry 20 and first retry 5. Contact rewriting is enabled.
        message.addParam(new MessageParam("KA_INTERVAL", "0"));
        message.addParam(new MessageParam("REG_TIMEOUT", "1800"));
        message.addParam(new MessageParam("REG_DELAY_BEFORE_REFRESH", "180"));
        message.addParam(new MessageParam("REG_RETRY_INTERVAL", "20"));
        message.addParam(new MessageParam("REG_FIRST_RETRY_INTERVAL", "5"));
        message.addParam(new MessageParam("ALLOW_CONTACT_REWRITE", ENABLE));

        // In the TURN JSON, "enable" defaults to false and "protocol" is optional. When TURN is
        // enabled, "servers" may be an array of objects or a single object, each with server, user
        // and password. Credentials are added only when both are present. A JSONException stops
        // parsing, but parameters already added stay in the message.
        if (!TextUtils.isEmpty(turnObjectString)) {
            try {
                JSONObject turnJSONObject = new JSONObject(turnObjectString);
                boolean enableTurn = turnJSONObject.optBoolean("enable", false);
                String connectionType = turnJSONObject.optString("protocol");

                message.addParam(new MessageParam("ENABLE_TURN", enableTurn ? ENABLE : DISABLE));

                if (!TextUtils.isEmpty(connectionType)) {
                    message.addParam(new MessageParam("TURN_CONN_TYPE", connectionType));
                }

                if (enableTurn) {
                    Object tmpObject = turnJSONObject.opt("servers");

                    if (tmpObject != null) {
                        if (tmpObject instanceof JSONArray) {

                            JSONArray turnServerObjectArray = turnJSONObject.optJSONArray("servers");

                            if (turnServerObjectArray != null) {
                                for (int i = 0; i < turnServerObjectArray.length(); i++) {

                                    JSONObject turnServerObject = turnServerObjectArray.optJSONObject(i);

                                    if (turnServerObject != null) {
                                        String turnServerString = turnServerObject.optString("server");
                                        String turnCredUser = turnServerObject.optString("user");
                                        String turnCredPassword = turnServerObject.optString("password");

                                        if (!TextUtils.isEmpty(turnServerString)) {
                                            message.addParam(new MessageParam("TURN_SERVER",
                                                                              turnServerString));
                                        }

                                        if (!TextUtils.isEmpty(turnCredUser) && !TextUtils.isEmpty(turnCredPassword)) {
                                            message.addParam(new MessageParam("TURN_CRED_USER",
                                                                              turnCredUser));
                                            message.addParam(new MessageParam("TURN_CRED_DATA",
                                                                              turnCredPassword));
                                        }
                                    }

                                }
                            }

                        }
                        else if (tmpObject instanceof JSONObject) {

                            JSONObject turnServerObject = turnJSONObject.optJSONObject("servers");

                            if (turnServerObject != null) {
                                String turnServerString = turnServerObject.optString("server");
                                String turnCredUser = turnServerObject.optString("user");
                                String turnCredPassword = turnServerObject.optString("password");

                                if (!TextUtils.isEmpty(turnServerString)) {
                                    message.addParam(new MessageParam("TURN_SERVER", turnServerString));
                                }

                                if (!TextUtils.isEmpty(turnCredUser) && !TextUtils.isEmpty(turnCredPassword)) {
                                    message.addParam(new MessageParam("TURN_CRED_USER", turnCredUser));
                                    message.addParam(new MessageParam("TURN_CRED_DATA", turnCredPassword));
                                }
                            }

                        }
                    }

                }

            }
            catch (JSONException e) {
            }
        }

        message.addParam(new MessageParam("INSTANCE_ID", SettingsManager.getInstance().getDeviceID()));

        // Only TLS transport adds SRTP settings: mandatory or optional according to the config,
        // with TLS-secured signalling.
        if ("tls".equals(sipProtocol)) {

            if (ZKConfigHelper.getInstance().isSrtpMandatory()) {
                message.addParam(new MessageParam("USE_SRTP", "mandatory"));
            }
            else {
                message.addParam(new MessageParam("USE_SRTP", "optional"));
            }

            message.addParam(new MessageParam("SRTP_SECURE_SIGNALING", "tls"));
        }

        // Names the ProfileVN header in the account configuration; it is the same header that
        // handleCallState and handleMissedCall read from events.
        message.addParam(new MessageParam("SIP_HEADER", "ProfileVN"));

        if (mAgent != null) {
            mAgent.sendSipCommand(message);
        }
    }
    
    private void setLogConfig() {
        // Both the log level and the message logging flag are fixed at "0".
        Message message = new Message(KEYSIP, "APP_SET_LOG_CONFIG", "");
        String logLevel = "0";
        String msgLogging = "0";
        message.addParam(new MessageParam("LOG_LEVEL", logLevel));
        message.addParam(new MessageParam("MESSAGE_LOGGING", msgLogging));

        if (mAgent != null) {
            mAgent.sendSipCommand(message);
        }
    }

    /**
     * Turns off VAD and the scrambler. A stored echo option of "0" becomes EC_TAIL 0, and any
     * other non-empty value is sent as EC_OPTIONS. The fixed MEDIA_EC_TAIL 0 and EC_OPTIONS "2"
     * are then always appended after it.
     */
    private void setMediaConfig() {
        SipContainer c = SettingsManager.getInstance().retrieveSipContainer();
        Message message = new Message(KEYSIP, "APP_SET_MEDIA_CONFIG", "");
        message.addParam(new MessageParam("VAD", DISABLE));
        message.addParam(new MessageParam("SCRAMBLER", DISABLE));
        if (c.isValid()) {
            final String safeParamValue = c.getEchoCancelOption();
            if (safeParamValue.length() > 0) {
                if (safeParamValue.equals("0")) {
                    message.addParam(new MessageParam("EC_TAIL", "0"));
                }
                else {
                    message.addParam(new MessageParam("EC_OPTIONS", safeParamValue));
                }
            }
        }
        if (ZKConfigHelper.getInstance().isDisableSRTP_AES_128()) {
            message.addParam(new MessageParam("DISABLE_SRTP_AES_128", ENABLE));
        }

        message.addParam(new MessageParam("MEDIA_CLOCK_RATE", "16000"));
        message.addParam(new MessageParam("MEDIA_VAD", DISABLE));
        message.addParam(new MessageParam("ENABLE_VIDEO", "1"));
        message.addParam(new MessageParam("MEDIA_EC_TAIL", "0"));
        message.addParam(new MessageParam("EC_OPTIONS", "2"));

        // In the ICE JSON, "enable" defaults to false, and "max_candidates" is sent only when it
        // is at least 0. For example, {"enable":true,"max_candidates":4} gives ENABLE_ICE "1" and
        // MAX_ICE_CANDS "4".
        if (!TextUtils.isEmpty(iceObjectString)) {
            try {
                JSONObject obj = new JSONObject(iceObjectString);
                boolean enableIce = obj.optBoolean("enable", false);
                int maxIceCandidates = obj.optInt("max_candidates", -1);

                message.addParam(new MessageParam("ENABLE_ICE", enableIce ? ENABLE : DISABLE));

                if (maxIceCandidates >= 0) {
                    message.addParam(new MessageParam("MAX_ICE_CANDS",
                                                      String.valueOf(maxIceCandidates)));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (mAgent != null) {
            mAgent.sendSipCommand(message);
        }
    }

    /**
     * The callback is static, so it applies to every instance. Passing null makes onSrtpKey return
     * null.
     */
    public static void setSrtpKeyCallback(ZKSrtpKeyCallback callback) {
        mSrtpKeyCallback = callback;
    }
    
    /**
     * Sends nothing when the protocol is empty or is not TCP, UDP or TLS; the comparison ignores
     * case because the protocol is uppercased first. At most one call at a time is configured.
     */
    private void setUAConfig() {

        Message sipCmd = new Message(KEYSIP, "APP_SET_UA_CONFIG", EMPTY);
        String protocol = mProtocol;
        String port = mPort;
        if (protocol == null || protocol.isEmpty()) {
            return;
        }
        else {
            sipCmd.addParam(new MessageParam("MAX_CALLS", "1"));
            sipCmd.addParam(new MessageParam("MODE_SWITCHING", DISABLE));
            String isoCode = SettingsManager.getInstance().getIsoCode();
            if (!TextUtils.isEmpty(isoCode)) {
                sipCmd.addParam(new MessageParam("REGION", isoCode));
            }
            
            sipCmd.addParam(new MessageParam("PLAY_CALL_TONES", ENABLE));
            
            boolean hasTLS = false;

            protocol = protocol.toUpperCase(Locale.getDefault());

            sipCmd.addParam(new MessageParam("SIP_HEADER", "ProfileVN"));

            if (ZKConfigHelper.getInstance().canVerifyTLSServer()) {
                sipCmd.addParam(new MessageParam("TLS_VERIFY_SERVER", ENABLE));
            }
            
            // The first call may copy the CA resource to disk, and the resulting path, or null, is
            // sent as-is.
            sipCmd.addParam(new MessageParam("TLS_CA_FILE", getCAFilePath()));
            
            // Each configured call-event header name is added as another SIP_HEADER parameter,
            // after ProfileVN.
            ArrayList<String> subscribedForCallEvents = ZKConfigHelper.getInstance().getSubscribedForCallEvents();

            if (subscribedForCallEvents != null && subscribedForCallEvents.size() > 0) {
                for (int i = 0; i < subscribedForCallEvents.size(); i++) {
                    String currentCallEventHeader = subscribedForCallEvents.get(i);
                    String param = "SIP_HEADER";
                    MessageParam messageParam = new MessageParam(param, currentCallEventHeader);
                    sipCmd.addParam(messageParam);
                }
            }

            // Transport flags: TCP enables only TCP and sends no port; UDP enables TCP and UDP on
            // mPort; TLS enables TCP and TLS, with only the TLS port set from mPort.
            if ("TCP".equals(protocol)) {
                sipCmd.addParam(new MessageParam("ENABLE_TCP", ENABLE));
                sipCmd.addParam(new MessageParam("ENABLE_UDP", DISABLE));
                sipCmd.addParam(new MessageParam("ENABLE_TLS", DISABLE));
            }
            else if ("UDP".equals(protocol)) {
                sipCmd.addParam(new MessageParam("ENABLE_TCP", ENABLE));
                sipCmd.addParam(new MessageParam("ENABLE_UDP", ENABLE));
                sipCmd.addParam(new MessageParam("ENABLE_TLS", DISABLE));
                sipCmd.addParam(new MessageParam("TCP_PORT", port));
                sipCmd.addParam(new MessageParam("UDP_PORT", port));
            }
            else if ("TLS".equals(protocol)) {
                hasTLS = true;
                sipCmd.addParam(new MessageParam("ENABLE_TCP", ENABLE));
                sipCmd.addParam(new MessageParam("ENABLE_UDP", DISABLE));
                sipCmd.addParam(new MessageParam("ENABLE_TLS", ENABLE));
                sipCmd.addParam(new MessageParam("TLS_PORT", port));
            }
            else {
                return;
            }

            // The user agent is built from the app name without " QA", the app version and the OS
            // version. For example, "Demo QA", 2.1 and 13 over TLS give "Demo 2.1;Android
            // 13;srtp". Without TLS it ends in a bare ";".
            String appName = AndroidUtils.getAppName().replace(" QA", "");
            String appVersion = AndroidUtils.getAppVersionName();
            String osVersion = Build.VERSION.RELEASE;
            String srtpInfo = hasTLS ? "srtp" : "";
            String userAgent = appName + " " + appVersion + ";" + "Android " + osVersion + ";"
                    + srtpInfo;

            sipCmd.addParam(new MessageParam("USER_AGENT", userAgent));

            // The STUN JSON is an array of objects. Each entry that is enabled and names a server
            // adds one STUN_SERVER. Malformed JSON stops parsing, but entries already added stay.
            if (!TextUtils.isEmpty(stunObjectString)) {
                try {
                    JSONArray stunJsonArray = new JSONArray(stunObjectString);

                    for (int i = 0; i < stunJsonArray.length(); i++) {
                        JSONObject stunObject = stunJsonArray.optJSONObject(i);

                        if (stunObject != null) {
                            boolean enableStun = stunObject.optBoolean("enable", false);
                            String stunServerString = stunObject.optString("server");

                            if (enableStun && !TextUtils.isEmpty(stunServerString)) {
                                sipCmd.addParam(new MessageParam("STUN_SERVER", stunServerString));
                            }
                        }
                    }

                }
                catch (JSONException e) {
                }
            }

            if (mAgent != null) {
                mAgent.sendSipCommand(sipCmd);
            }
        }
    }
    
    /**
     * Compares the absolute time since mRegCounter against twenty minutes, e.g. 25 minutes after a
     * reset gives true and 15 minutes gives false.
     */
    private boolean shouldReRegister() {
        long interval = Math.abs(SystemClock.elapsedRealtime() - mRegCounter);
        return interval >= REG_AGAIN_INTERVAL;
    }
    
    /**
     * Opens a five-second window during which handleStunTest accepts results. The success flag is
     * cleared first, so only a result inside this window counts.
     */
    private void startWaitingForStunResponse() {
        mStunTestSucceed = false;
        mStunTestHandler.postDelayed(STUN_TEST_RUNNABLE, 5000);
        mStunTestStarted = true;
    }

    /**
     * Returns true only when the contact has text both before and after an "@" and that first part
     * contains a fixed marker substring. Java's split drops trailing empty parts, so "abc@" yields
     * a single part and returns false.
     */
    private boolean isSimPSTN(String contact) {

        if (TextUtils.isEmpty(contact)) {
            return false;
        }

        String[] splits = contact.split("@");

        if (splits == null || splits.length < 2) {
            return false;
        }

        String contactPrefix = splits[0];

        if (TextUtils.isEmpty(contactPrefix)) {
            return false;
        }

        return contactPrefix.contains("vyke");
    }

    /**
     * Parses the same parameters again and writes one call log entry. Any parse failure, a missing
     * SIP_STATUS or an exception from the call history code silently skips logging. Calls from
     * blocked numbers are not logged.
     */
    private void updateCall(Vector<MessageParam> params, boolean isOutGoingCall, boolean isPSTNCall) {
        try {

            SipCallState currState;
            SipMediaState inMediaState;
            int code;

            boolean isOutgoingCall = isOutGoingCall;
            boolean isPSTN = isPSTNCall;
            int connectDuration;
            int totalDuration;
            int lineId;
            String remoteUri;
            String sipCallId;
            String callStateStr = SipEventUtils.getParamStrByName(params, "CALL_STATE");
            currState = SipCallState.valueOf(callStateStr);
            
            String mediaStateStr = SipEventUtils.getParamStrByName(params, "MEDIA_STATE");
            
            inMediaState = SipMediaState.valueOf(mediaStateStr);
            code = Integer.parseInt(SipEventUtils.getParamStrByName(params, "SIP_STATUS"));
            remoteUri = SipEventUtils.getParamStrByName(params, "REMOTE_URI");
            sipCallId = SipEventUtils.getParamStrByName(params, "SIP_CALL_ID");
            String tmpStr = SipEventUtils.getParamStrByName(params, "LINE");
            
            lineId = tmpStr != null ? Integer.parseInt(tmpStr) : -1;
            tmpStr = SipEventUtils.getParamStrByName(params, "CONNECT_DURATION");
            
            // Here a missing duration becomes -1 rather than 0, so such a call is not counted as
            // connected.
            connectDuration = tmpStr != null ? Integer.parseInt(tmpStr) : -1;
            tmpStr = SipEventUtils.getParamStrByName(params, "TOTAL_DURATION");
            
            totalDuration = tmpStr != null ? Integer.parseInt(tmpStr) : -1;
            
            String phoneNumber = parsePhoneNumber(mLastRemoteUri);
            boolean isBlocked = ZKIMManagerImpl.getInstance().isPhoneNumberBlocked(phoneNumber);
            
            if (isBlocked) {
                return;
            }

            ZKCallLog.CallLogType callLogType = ZKCallLog.CallLogType.OUTGOING;
            ZKTelephony.CallDestinationType destinationType = ZKTelephony.CallDestinationType.FREE;
            
            if (isPSTN) {
                destinationType = ZKTelephony.CallDestinationType.MOBILE;
            }
            
            // Incoming calls are logged as INCOMING when connected. Unconnected calls are logged
            // as MISSED when the status is 487 and as INCOMING otherwise; for example,
            // connectDuration 0 with 487 gives MISSED.
            if (!isOutgoingCall) {
                
                if (!phoneNumber.contains("Unknown") && !phoneNumber.startsWith("+")) {
                    phoneNumber = "+" + phoneNumber;
                }
                
                if (connectDuration > 0) {
                    callLogType = ZKCallLog.CallLogType.INCOMING;
                }
                else {
                    // special handle for missed call ..
                    if (code == 487) {
                        callLogType = ZKCallLog.CallLogType.MISSED;
                    }
                    else {
                        callLogType = ZKCallLog.CallLogType.INCOMING;
                    }
                    
                }
                
            }
            else {
                
                // For outgoing calls the parsed number still carries the dial prefix, which is
                // removed before "00" is dropped and "+" added. For example, "*3004612" becomes
                // "004612", then "4612", then "+4612".
                String number = phoneNumber.replace(isPSTN ? "*3" : "*2", "");
                
                if (number.startsWith("00")) {
                    number = number.substring(2);
                }
                
                phoneNumber = number;
                
                if (!phoneNumber.contains("Unknown") && !phoneNumber.startsWith("+")) {
                    phoneNumber = "+" + phoneNumber;
                }
                
                // Outgoing ON_HOOK events are logged only for status 0, 100, 180 or 200. A
                // declined outgoing call is logged from its DECLINED event, which this check does
                // not filter.
                if (currState == SipCallState.CALL_STATE_ON_HOOK && code != 180 && code != 100 && code != 200
                    && code != 0) {
                    return;
                }
            }
            
            // A FREE destination becomes FREE_VIDEO when the flag set at dial or incoming time
            // marks a video call.
            if (destinationType == ZKTelephony.CallDestinationType.FREE) {
                if (CallLogUtils.isVideoCall()) {
                    destinationType = ZKTelephony.CallDestinationType.FREE_VIDEO;
                }
            }

            // The call date is moved back by the total duration, e.g. a totalDuration of 30 gives
            // now minus 30,000 ms.
            long callDate = System.currentTimeMillis() - (totalDuration * 1000);
            
            long profileId = Utility.getProfileIdForNumber(mCurrentCallVN);
            ZKCallLog callLog = ZKCallHistoryManagerImpl.getInstance().addCallLogV2(phoneNumber, callLogType,
                                                                                    destinationType, callDate,
                                                                                    connectDuration,
                                                                                    -1L, -1L,
                                                                                    profileId, false, sipCallId);
            
            // The missed-call broadcast is sent even when no log row was created, with -1 as the
            // id.
            if (callLogType == ZKCallLog.CallLogType.MISSED) {
                MissedCallSyncManager.getInstance()
                        .sendMissedCallBroadcast(phoneNumber, destinationType, callLog == null ? -1L
                                                                                               : callLog.getId());
                
            }
            
            // Per-call state is cleared only on hook, so a DECLINED event keeps the profile number
            // until the following ON_HOOK.
            if (currState == SipCallState.CALL_STATE_ON_HOOK) {
                mCurrentCallVN = null;
                mCurrentIncomingCallId = null;
                reInvitedCallId = null;
            }

        }
        catch (Exception e) {
        }
    }
    
    // used to tell SIP lib that network interface changed
    public void addressHasChanged() {
        // Resets the re-registration baseline and sends the current connection type before
        // APP_IP_CHANGED, so the engine learns the new network type first.
        resetRegCounter();
        notifyCurrentNetworkType();
        Message msg = new Message(KEYSIP, "APP_IP_CHANGED", "");
        
        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }
    }
    
    /**
     * answer call; 180 - RINGING 200 - OK 486 - BUSY 603 - DECLINE
     */
    
    // when pick up a call, sets mute status to disable regardless whether the app earlier has
    // set mute previously or not.
    public void answerCall(SipResponseCode code) {
        setAudioMute(false);
        
        // Every response code, including BUSY and DECLINE, goes out through the same CALL_ANSWER
        // command.
        Message sipCmd = new Message(KEYSIP, "CALL_ANSWER", "");
        sipCmd.addParam(new MessageParam("CODE", code.getCode()));
        
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }
    
    public void answerVideoCall(SipResponseCode code, boolean isVideoCall) {
        // Like answerCall, but VIDEO is always sent explicitly as "1" or "0".
        setAudioMute(false);
        Message sipCmd = new Message(KEYSIP, "CALL_ANSWER", "0");
        sipCmd.addParam(new MessageParam("CODE", code.getCode()));
        if (isVideoCall) {
            sipCmd.addParam(new MessageParam("VIDEO", "1"));
        }
        else {
            sipCmd.addParam(new MessageParam("VIDEO", "0"));
        }
        
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }
    
    public void clear() {
        // Removes the account configuration from the engine. stop calls it whatever the stack
        // status.
        Message message = new Message(KEYSIP, "APP_CLEAR_ACCOUNT_CONFIG", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(message);
        }
    }
    
    /**
     * Turns the local preview and the call's video on or off together. Unlike enableVideoPreview,
     * it does not check camera permission.
     */
    public void enableVideoCall(boolean isEnable) {
        
        try {
            Message sipCmdVID = new Message(KEYSIP, "VID_ENABLE_PREVIEW", "0");
            sipCmdVID.addParam(new MessageParam("ENABLE", isEnable ? "1" : "0"));
            sendSipCommand(sipCmdVID);
            
            Message sipCmd = new Message(KEYSIP, "CALL_ENABLE_VIDEO", "0");
            sipCmd.addParam(new MessageParam("ENABLE_VIDEO", isEnable ? "1" : "0"));
            sendSipCommand(sipCmd);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    public void enableVideoPreview(boolean isEnable) {

        // Without camera permission, no preview command is sent.
        if (!PermissionHelper.hasCameraAccessPermission(ZalteriaSDK.getApplicationContext())) {
            return;
        }
        
        try {
            Message sipCmdVID = new Message(KEYSIP, "VID_ENABLE_PREVIEW", "0");
            sipCmdVID.addParam(new MessageParam("ENABLE", isEnable ? "1" : "0"));
            sendSipCommand(sipCmdVID);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    public SipCallState getCallState() {
        return mCallState;
    }

    public Vector<MessageParam> getCodecPrio() {
        return lastCodecPrio;
    }
    
    public ZKTelephony.MediaState getMediaState() {
        return mMediaState;
    }
    
    public int getMuteState() {
        return lastMuteState;
    }
    
    public SipAccountState getRegState() {
        return mAccountState;
    }

    public String getRemoteContactUri() {
        return mLastRemoteUri;
    }
    
    public void hangupCall() {
        // FAST is set to "1" on every hangup, including the ones handleCallState sends for
        // outgoing declines.
        Message sipCmd = new Message(KEYSIP, "CALL_HANGUP", "");
        
        sipCmd.addParam(new MessageParam("FAST", "1"));
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
        
    }
    
    public boolean hasActivieCall() {
        return mHasActiveCall;
    }
    
    public void holdCall(boolean isHold) {
        Message sipCmd = new Message(KEYSIP, "CALL_HOLD", "");
        sipCmd.addParam(new MessageParam("HOLD", isHold ? "1" : "0"));
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }
    
    public void incMode(int delta) {
        // The delta is sent as signed decimal text, e.g. -1 becomes "-1".
        Message sipCmd = new Message(KEYSIP, "MODE_SET", "");
        sipCmd.addParam(new MessageParam("DELTA", String.valueOf(delta)));
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }
    
    public void innerMakeCall(int lineId, String destPhoneNO, String profileVN, boolean isDirectMobile,
                       HashMap<String, String> customHeaders) {
        
        Message sipCmd;

        // Codec priorities follow the call type before the dial command. The profile number is
        // recorded so later IN_CALL and ON_HOOK events can use it.
        if (isDirectMobile) {
            configurePstnCallCodecPriorities();
        }
        else {
            configureVoipCallCodecPriorities();
        }

        mCurrentCallVN = profileVN;
            
        sipCmd = new Message(KEYSIP, "CALL_DIAL", "0");
        // The destination goes into the URI unchanged, e.g. "*34612" with domain d gives
        // "sip:*34612@d", which is the prefix form handleCallState recognises as outgoing.
        String sipUri = SIP_PROTOCOL_PREFIX + destPhoneNO + "@" + mSipDomain;
        sipCmd.addParam(new MessageParam("URI", sipUri));
        sipCmd.addParam(new MessageParam("LINE", "" + lineId));

        if (!TextUtils.isEmpty(profileVN)) {

            // ProfileVN and Remote-Party-ID headers are added only for direct mobile calls with a
            // profile number. For example, 4612 on domain d gives
            // "\"004612\"<sip:004612@d>;party=calling;privacy=off;screen=no".
            if (isDirectMobile) {
                sipCmd.addParam(new MessageParam("HEADER_NAME",
                                                 "ProfileVN"));
                sipCmd.addParam(new MessageParam("HEADER_VALUE", profileVN));

                String remotePartyID = String.format("\"00%s\"<sip:00%s@%s>;party=calling;privacy=off;screen=no",
                                                     profileVN, profileVN, mSipDomain);

                sipCmd.addParam(new MessageParam("HEADER_NAME",
                                                 "Remote-Party-ID"));

                sipCmd.addParam(new MessageParam("HEADER_VALUE", remotePartyID));
            }
        }

        if (customHeaders != null) {
            // Custom headers are added as HEADER_NAME/HEADER_VALUE pairs in HashMap iteration
            // order, which is not the insertion order.
            for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
                sipCmd.addParam(new MessageParam("HEADER_NAME",
                                                 entry.getKey()));
                sipCmd.addParam(new MessageParam("HEADER_VALUE", entry.getValue()));
            }
        }

        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
        
        // Unmutes after dialling and clears the video flag, so updateCall logs this call as audio.
        setAudioMute(false);

        CallLogUtils.setIsVideoCall(false);
    }

    public boolean isStarted() {
        return mStackStatus == SipStackStatus.Started;
    }

    public boolean isStarting() {
        return mStackStatus == SipStackStatus.Starting;
    }

    public boolean isStopped() {
        return mStackStatus == SipStackStatus.Stopped;
    }

    public boolean isStopping() {
        return mStackStatus == SipStackStatus.Stopping;
    }
    
    public boolean isStunTestSucceed() {
        return mStunTestSucceed;
    }
    
    public void makeVideoCall(int lineId, String destPhoneNO, boolean isVideoCall, int orientation) {
        // Video calls use the SIM profile's number as the call's profile number.
        ZKProfile defaultVN = ZKProfileManagerImpl.getInstance().getSimProfile();

        String vid = defaultVN.getProfileNumber();

        mCurrentCallVN = vid;
        Message sipCmd;
        
        sipCmd = new Message(KEYSIP, "CALL_ENABLE_VIDEO", "0");
        sipCmd.addParam(new MessageParam("ENABLE_VIDEO", isVideoCall ? "1" : "0"));
        
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
        
        // Orientation and preview are sent only for video calls, before the codec configuration
        // and the dial.
        if (isVideoCall) {
            Message sipCmdVID = new Message(KEYSIP, "VID_SET_ORIENTATION", "0");
            sipCmdVID.addParam(new MessageParam("VID_DEV", "-1"));
            sipCmdVID.addParam(new MessageParam("ORIENTATION", String.valueOf(orientation)));
            
            if (mAgent != null) {
                mAgent.sendSipCommand(sipCmdVID);
            }

            enableVideoPreview(true);
        }
        
        configureVideoCallCodecPriorities(orientation);
        
        sipCmd = new Message(KEYSIP, "CALL_DIAL", "0");
        String sipUri = SIP_PROTOCOL_PREFIX + destPhoneNO + "@" + mSipDomain;
        sipCmd.addParam(new MessageParam("URI", sipUri));
        sipCmd.addParam(new MessageParam("LINE", "" + lineId));
        if (isVideoCall) {
            sipCmd.addParam(new MessageParam("VIDEO", "1"));
        }

        // The connecting tone is requested only when the config allows it for VoIP calls.
        boolean playOnwardCallingTone = ZKConfigHelper.getInstance().canPlayConnectingToneForVoIPCalls();
        if (playOnwardCallingTone) {
            sipCmd.addParam(new MessageParam("PLAY_CONNECTION_TONE", "1"));
        }

        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }

        // The flag records whether this is a video call, so updateCall can later log FREE_VIDEO.
        CallLogUtils.setIsVideoCall(isVideoCall);
        
        setAudioMute(false);
    }
    
    public void notifyCurrentNetworkType() {
        // The network type is computed fresh on each call.
        String newNwType = getSipNetworkTypeString();
        ZKLog.d(TAG, "To tell SIP the network type: " + newNwType);
        Message messageTobeSent = new Message(KEYSIP, "APP_SET_CONNECTION_TYPE", EMPTY);
        messageTobeSent.addParam(new MessageParam("CONNECTION_TYPE", newNwType));
        
        if (mAgent != null) {
            mAgent.sendSipCommand(messageTobeSent);
        }
        
    }
    
    /**
     * Extracts a number for the SRTP callback. For example, "sip:*2123@d" gives "00123",
     * "sip:123@d" gives "123" and "\"4612\"<sip:x@d>" gives "4612". It returns null for an empty
     * URI, a missing "@" or an empty user part.
     */
    public String numberFromSIPUri(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        if (uri.startsWith(SIP_OUTGOING_VOIP_CALL_PREFIX)) {
            int pos = uri.indexOf('@');
            if (pos == -1) {
                return null;
            }
            if (pos <= SIP_OUTGOING_VOIP_CALL_PREFIX.length()) {
                return null;
            }
            // Index 6 is the length of "sip:*2", so only the digits after the prefix are kept.
            String sub = uri.substring(6, pos);
            return "00" + sub;
        }
        else if (uri.startsWith(SIP_PROTOCOL_PREFIX)) {
            int pos = uri.indexOf('@');
            if (pos == -1) {
                return null;
            }
            if (pos <= 4) {
                return null;
            }
            return uri.substring(4, pos);
        }
        else if (uri.startsWith("\"")) {
            
            String subValue = uri.substring(1);
            int pos = subValue.indexOf('"');
            if (pos != -1 && pos > 0) {
                return subValue.substring(0, pos);
            }
        }
        
        return null;
    }
    
    @Override
    public void onSipEventReceived(Message message) {
        
        String event = message.getName();
        
        try {
            // valueOf throws for event names the agent type does not define. That exception, and
            // any exception thrown by a handler, is swallowed below.
            SipEventAgent.SipEventType eventType = SipEventAgent.SipEventType.valueOf(event);
            
            switch (eventType) {
                case ACCOUNT_STATE:
                    handleAccountState(message);
                break;

                case APP_STOPPED:
                    handleStopSip();

                break;
                
                case CALL_STATE:
                    handleCallState(message);
                break;
                case AUDIO_MUTE:
                    handleAudioMute(message);
                break;
                case AUDIO_LEVEL:
                    handleAudioLevel(message);
                break;
                case CODEC_PRIO:
                    handleCodecPriority(message);
                break;
                
                case CALL_DTMF:
                    handleCallDTMF(message);
                break;
                case MODE:
                    handleModeChanged(message);
                break;

                case QOE:
                    handleQoEChanged(message);
                break;

                case ERR_COMMAND_FAILED:
                    handleError(message);
                break;

                case ERR_BAD_COMMAND:
                    handleBadCommand(message);
                break;

                case ERR_EXCEPTION:
                    handleException(message);
                break;

                case CALL_STATISTICS:
                    handleCallStatistics(message);
                break;

                case INCOMING_CALL_REJECTED:
                    handleMissedCall(message);
                break;

                case VIDEO:
                    handleVideoExtEvent(message);
                break;

                case VID_CALL_STARTED:
                    handleVidCallStarted(message);
                break;

                case STUN_TEST:
                    handleStunTest(message);
                break;

                default:
                break;
            }
        }
        catch (Exception e) {
        }

    }

    @Override
    public String onSrtpKey(boolean isOutgoing, String remoteUri, String cryptoSuite, String keyParams, int line) {
        
        String key = null;
        
        if (mSrtpKeyCallback != null) {
            
            String number = numberFromSIPUri(remoteUri);

            // We still want to do the following things even number is EMPTY
            if (number == null) {
                number = "";
            }
            
            key = mSrtpKeyCallback.onSrtpKey(isOutgoing, number, cryptoSuite, keyParams, line);
            
        }

        return key;
    }
    
    public void refreshCamera(int camera) {
        try {
            // The camera index is sent as decimal text in VID_DEV.
            Message sipCmdVID = new Message(KEYSIP, "VID_DEV_REFRESH", "1");
            sipCmdVID.addParam(new MessageParam("VID_DEV", "" + camera));
            sendSipCommand(sipCmdVID);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void reportNetAddressChange() {
        // Sends only APP_IP_CHANGED. Unlike addressHasChanged, it neither resets the registration
        // baseline nor sends the connection type.
        Message sipCmd = new Message(KEYSIP, "APP_IP_CHANGED", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }
    
    public void requestAccountState() {
        Message sipCmd = new Message(KEYSIP, "ACCOUNT_GET_STATE", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }
    
    public void requestAudioLevel() {
        Message sipCmd = new Message(KEYSIP, "AUDIO_GET_LEVEL", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }
    
    public void requestAudioMute() {
        Message sipCmd = new Message(KEYSIP, "AUDIO_GET_MUTE", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }
    
    public void requestCallState() {
        Message sipCmd = new Message(KEYSIP, "CALL_GET_STATE", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }
    
    public void requestCallStats() {
        Message sipCmd = new Message(KEYSIP, "CALL_GET_STATISTICS", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }
    
    public void requestCodecPrio(String codecName) {
        // Asks for the priority of one named codec.
        Message sipCmd = new Message(KEYSIP, "CODEC_GET_PRIO", EMPTY);
        sipCmd.addParam(new MessageParam("CODEC", codecName));
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }
    
    public void requestCodecPrioList() {
        Message sipCmd = new Message(KEYSIP, "CODEC_GET_LIST", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }

    public void sendDTMF(char c) {
        // Sends one DTMF character per command, e.g. '#' becomes "#".
        Message sipCmd = new Message(KEYSIP, "CALL_SEND_DTMF", EMPTY);
        sipCmd.addParam(new MessageParam("DIGITS", Character.toString(c)));
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }
    
    public void setAudioLevel(float levelSpeaker, float levelMic) {
        // The floats are sent as Java decimal text, e.g. 1.5f becomes "1.5".
        Message sipCmd = new Message(KEYSIP, "AUDIO_SET_LEVEL", EMPTY);
        sipCmd.addParam(new MessageParam("SPEAKER_LEVEL", String.valueOf(levelSpeaker)));
        sipCmd.addParam(new MessageParam("MIC_LEVEL", String.valueOf(levelMic)));
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }
    
    public void setAudioMute(boolean isMute) {
        Message sipCmd = new Message(KEYSIP, "AUDIO_SET_MUTE", "");
        sipCmd.addParam(new MessageParam("MUTE", isMute ? "1" : "0"));
        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }
    
    /**
     * Puts the OPUS variant chosen by OPUS_MODE at 255, then G7221/16000 at 233, gsm at 220, pcma
     * at 210 and pcmu at 200. Unlike the other codec setups, it has no "*" reset, so codecs not
     * listed keep their engine priorities.
     */
    public void setCodecPrio() {
        
        Message sipCmd = new Message(KEYSIP, "CODEC_SET_PRIO", EMPTY);
        
        switch (OPUS_MODE) {
            case OPUS_16000:
                sipCmd.addParam(new MessageParam("CODEC", "OPUS/16000"));
            break;
            case OPUS_24000:
                sipCmd.addParam(new MessageParam("CODEC", "OPUS/24000"));
            break;
            
            case OPUS_8000:
                sipCmd.addParam(new MessageParam("CODEC", "OPUS/8000"));
            break;
        }
        
        sipCmd.addParam(new MessageParam("PRIO", "255"));
        sipCmd.addParam(new MessageParam("CODEC", "G7221/16000"));
        sipCmd.addParam(new MessageParam("PRIO", "233"));
        
        sipCmd.addParam(new MessageParam("CODEC", "gsm"));
        sipCmd.addParam(new MessageParam("PRIO", "220"));

        sipCmd.addParam(new MessageParam("CODEC", "pcma"));
        sipCmd.addParam(new MessageParam("PRIO", "210"));

        sipCmd.addParam(new MessageParam("CODEC", "pcmu"));
        sipCmd.addParam(new MessageParam("PRIO", "200"));

        if (mAgent != null) {
            mAgent.sendSipCommand(sipCmd);
        }
    }

    public void setPreviewVideoSurface(int line, Surface surface) {
        try {
            // The surface is passed straight to the agent. A KeysipException is only printed.
            mAgent.setPreviewVideoSurface(line, surface);
        } catch (KeysipException e) {
            e.printStackTrace();
        }
    }
    
    public void setVideoOrientation(int orientation) {
        try {
            
            Message sipCmdVID = new Message(KEYSIP, "VID_SET_ORIENTATION", "0");
            // Device "-1" is used for every orientation command in this class.
            sipCmdVID.addParam(new MessageParam("VID_DEV", "-1"));
            sipCmdVID.addParam(new MessageParam("ORIENTATION", String.valueOf(orientation)));
            sendSipCommand(sipCmdVID);
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void setVideoSurface(int line, Surface surface) {
        try {
            mAgent.setIncomingVideoSurface(line, surface);
        } catch (KeysipException e) {
            e.printStackTrace();
        }
    }
    
    public void startCallRecording() {
        // Does nothing while a recording runs, or when the record folder cannot be created. The
        // start time is stored only after a path exists, and the same time names the file.
        if (mCallRecStartingTs != 0) {
            return;
        }

        long startedTs = System.currentTimeMillis();
        String recFilePath = generateRecordFilePath(startedTs);
        if (recFilePath == null) {
            return;
        }
        mCallRecStartingTs = startedTs;
        Message sipRecMsg = new Message(KEYSIP, "START_RECORDING", EMPTY);
        sipRecMsg.addParam(new MessageParam("FILE_NAME", recFilePath));
        if (mAgent != null) {
            mAgent.sendSipCommand(sipRecMsg);
        }
    }
    
    public boolean startIfNecessary() {
        // Starts the stack with APP_START sent immediately.
        return startIfNecessary(true);
    }
    
    public boolean startIfNecessary(boolean startTelNow) {

        // Preconditions: an agent exists, no call is in progress, the stored settings are valid
        // and the stack is neither starting nor started. Any of these failing returns false
        // without sending anything.
        if (mAgent == null) {
            return false;
        }

        if (getCallState() != SipCallState.CALL_STATE_ON_HOOK) {
            return false;
        }

        SipContainer sipContainer = SettingsManager.getInstance().retrieveSipContainer();

        if (!sipContainer.isValid()) {
            return false;
        }

        if (isStarting() || isStarted() ) {
            return false;
        }
        
        try {
            initialize(sipContainer);
            // The stack is marked Starting before the configuration is sent, so another
            // startIfNecessary returns false meanwhile. When startTelNow is false it stays
            // Starting until startSip.
            mStackStatus = SipStackStatus.Starting;
            setLogConfig();
            setMediaConfig();

            setUAConfig();

            setAccountConfig();

            if (startTelNow) {
                Message sipMsgStart = new Message(KEYSIP, "APP_START", "");
                mAgent.sendSipCommand(sipMsgStart);
                mStackStatus = SipStackStatus.Started;
            }
            notifyCurrentNetworkType();
            
            // The call state is reset so the stack starts idle.
            mCallState = SipCallState.CALL_STATE_ON_HOOK;
            
            resetRegCounter();

            configureAudioLevel();

            return true;

        } catch (Exception e) {
            // An exception returns false after status and configuration may already have been
            // partly applied.
            return false;
        }
    }
    
    public void stop() {
        
        // Refuses to stop during a call. Status becomes Stopped as soon as APP_STOP is handed to
        // the agent, and the account config is cleared even if the stack was already stopped.
        if (getCallState() != SipCallState.CALL_STATE_ON_HOOK) {
            return;
        }

        // make sure SIP engine is already started
        if (isStarted() || isStarting()) {

            // and then fire stop signal.
            mStackStatus = SipStackStatus.Stopping;
            Message message = new Message(KEYSIP, "APP_STOP", EMPTY);
            mAgent.sendSipCommand(message);
            mStackStatus = SipStackStatus.Stopped;
        }
        
        clear();
    }

    public void startSip() {
        // Completes a start that startIfNecessary(false) left in Starting.
        Message sipMsgStart = new Message(KEYSIP, "APP_START", "");
        mAgent.sendSipCommand(sipMsgStart);
        mStackStatus = SipStackStatus.Started;
    }

    public void stopCallRecording() {
        // The start time is reset before STOP_RECORDING is sent, so another startCallRecording may
        // begin immediately.
        if (mCallRecStartingTs == 0) {
            return;
        }
        mCallRecStartingTs = 0;
        Message sipRecMsg = new Message(KEYSIP, "STOP_RECORDING", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(sipRecMsg);
        }
        return;
    }
    
    public void switchFrontCamera(boolean isFront) {
        // The camera is chosen by name; exceptions while sending are ignored.
        String cameraSwitch = isFront ? "FRONT" : "BACK";

        try {
            Message sipCmdVID = new Message(KEYSIP, "VID_SWITCH_DEVICE", "0");
            sipCmdVID.addParam(new MessageParam("CAMERA", cameraSwitch));
            sendSipCommand(sipCmdVID);
        }
        catch (Exception e) {
        }
    }

    /**
     * Called at the end of every call, so it sends STOP_RECORDING only while a recording runs.
     */
    private void innerStopCallRecordingIfNecessary() {
        if (mCallRecStartingTs == 0) {
            return;
        }
        stopCallRecording();
    }
    
    public void updateKeepAlive() {
        // Keep-alives are sent only when a network is connected and the app is in the foreground,
        // with account "0" and no re-registration.
        if (!NetworkUtility.isNetworkConnected(mAppContext)) {
            return;
        }
        
        boolean inForeground = InnerZalteriaSDK.isAppInForeground();
        if (inForeground) {
            Message messageToBeSent = new Message(KEYSIP, "ACCOUNT_SEND_KEEP_ALIVE", EMPTY);
            messageToBeSent.addParam(new MessageParam("ACCOUNT", "0"));
            messageToBeSent.addParam(new MessageParam("REGISTER", "0"));
            if (mAgent != null) {
                mAgent.sendSipCommand(messageToBeSent);
            }
        }
    }

    private boolean initialize(SipContainer sipContainer) {
        if (sipContainer == null || !sipContainer.isValid()) {
            return false;
        }

        String sipUrl = sipContainer.safeGetValue(SipContainer.SipContainerEnum.sipUrl);

        // The user and domain come from the first two "@" parts, e.g. "u1@d" gives u1 and d. With
        // no "@", it returns false and leaves every field unchanged.
        String[] tmpArray = sipUrl.split("@");

        if (tmpArray.length < 2) {
            return false;
        }

        mSipUsername = tmpArray[0];
        mSipDomain = tmpArray[1];
        mSipCredential = sipContainer.safeGetValue(SipContainer.SipContainerEnum.authPassword);
        mProxyServer = sipContainer.safeGetValue(SipContainer.SipContainerEnum.outboundProxy);
        mProxyServerPort = sipContainer.safeGetValue(SipContainer.SipContainerEnum.outboundProxyPort);
        mPort = sipContainer.safeGetValue(SipContainer.SipContainerEnum.localSipPort);
        mProtocol = sipContainer.safeGetValue(SipContainer.SipContainerEnum.sipProtocol);
        turnObjectString = sipContainer.safeGetValue(SipContainer.SipContainerEnum.turnServer);
        iceObjectString = sipContainer.safeGetValue(SipContainer.SipContainerEnum.iceObject);
        stunObjectString = sipContainer.safeGetValue(SipContainer.SipContainerEnum.stunServer);
        return true;
    }

    private void handleStunTest(Message pMessage) {
        // Results that arrive outside the five-second window are ignored. A resolved value of "1"
        // marks success, and nothing here sets it back to false.
        if (!mStunTestStarted) {
            return;
        }
        
        Vector<MessageParam> params = pMessage.getParameters();
        int state;
        try {
            String pstate = SipEventUtils.getParamStrByName(params, "STUN_TEST_RESOLVED");
            state = pstate != null ? Integer.parseInt(pstate) : 0;
            if (state == 1) {
                mStunTestSucceed = true;
            }
        }
        catch (Exception e) {
            return;
        }
    }

    private void handleCodecPriority(Message message) {
        // The parameter vector is kept as delivered and returned as-is by getCodecPrio.
        lastCodecPrio = message.getParameters();
    }
    
    private void handleCallStatistics(Message message) {
        // Statistics are forwarded as raw strings, and any that are missing are sent as null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.CallStatistics);
        broadcastIntent.putExtra("used_mode", SipEventUtils.getParamStrByName(message, "USED_MODE"));
        broadcastIntent.putExtra("wanted_mode", SipEventUtils.getParamStrByName(message, "WANTED_MODE"));
        broadcastIntent.putExtra("connect_duration",
                                 SipEventUtils.getParamStrByName(message, "CONNECT_DURATION"));
        broadcastIntent.putExtra("total_duration",
                                 SipEventUtils.getParamStrByName(message, "TOTAL_DURATION"));
        broadcastIntent.putExtra("packets", SipEventUtils.getParamStrByName(message, "PACKETS"));
        broadcastIntent.putExtra("rtt", SipEventUtils.getParamStrByName(message, "RTT"));
        broadcastIntent.putExtra("jitter", SipEventUtils.getParamStrByName(message, "JITTER"));
        broadcastIntent.putExtra("bytes", SipEventUtils.getParamStrByName(message, "BYTES"));
        broadcastIntent.putExtra("loss", SipEventUtils.getParamStrByName(message, "LOSS"));
        InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, broadcastIntent);
    }
    
    private void handleVideoExtEvent(Message message) {
        
        Vector<MessageParam> params = message.getParameters();
        
        int orientation;
        int line;

        try {
            String str = SipEventUtils.getParamStrByName(params, "ORIENTATION");
            // Orientation defaults to 0 and the line to -1. The remote side's orientation is
            // stored in the telephony layer before the broadcast.
            orientation = str != null ? Integer.parseInt(str) : 0;
            str = SipEventUtils.getParamStrByName(params, "LINE");
            line = str != null ? Integer.parseInt(str) : -1;
        } catch (Exception e) {
            // unexpected here ..
            return;
        }

        ZKTelephonyImpl.getInstance().setBPartyVideoOrientationChange(orientation);

        Intent intent = new Intent();
        intent.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.VideoOrientationChange);
        intent.putExtra("lineId", line);
        intent.putExtra("orientation", orientation);

        InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);
    }
    
    private void handleVidCallStarted(Message message) {
        
        int line;
        String str = SipEventUtils.getParamStrByName(message.getParameters(), "LINE");
        // This parse is not in a local try, so a non-numeric LINE throws up to onSipEventReceived,
        // which swallows it.
        line = str != null ? Integer.parseInt(str) : -1;
        
        Intent intent = new Intent();
        intent.putExtra("eventType", (Parcelable) ZKTelephony.TelephonyEventType.VideoCallStarted);
        intent.putExtra("lineId", line);
        InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);
    }

    /**
     * Closes the STUN test window five seconds after startWaitingForStunResponse posts it.
     */
    private final Runnable STUN_TEST_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            ZKSipManager.setStunTestStarted(false);
        }
    };
    
    static void setStunTestStarted(boolean startTest) {
        mStunTestStarted = startTest;
    }

}
