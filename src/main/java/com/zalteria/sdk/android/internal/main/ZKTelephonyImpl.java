package com.zalteria.sdk.android.internal.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKReturnCode;
import com.zalteria.sdk.android.ZKSrtpKeyCallback;
import com.zalteria.sdk.android.ZKSupportAudioState;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZKVideoCallCallback;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.InAppBroadcastHelper;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.ServiceCommander;
import com.zalteria.sdk.android.internal.common.SipPhoneHelper;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.innerapi.IATelephony;
import com.zalteria.sdk.android.internal.service.ZalteriaService;
import com.zalteria.sdk.android.internal.service.sip.ZKSipManager;

import java.util.HashMap;

/**
 * @hide
 */
public class ZKTelephonyImpl implements ZKTelephony, IATelephony {

    private static final String TAG = "ZKTelephonyImpl";
    private static final boolean DBG = false;
    /**
     * Only stored and returned through the accessors near the end of the class; no command built
     * here reads it.
     */
    private boolean mIsCallStatisticsEnabled;
    /**
     * Line id stamped into every command that carries a "lineId" extra; the error broadcasts use
     * -1 instead, because no line was assigned.
     */
    private static final int DEFAULT_LINE_ID = 0;
    /**
     * Created by the first getInstance call and then returned to every later caller.
     */
    private static ZKTelephonyImpl mInstance;
    /**
     * Stays null until setVideoCallCallback runs; getVideoSurfaceCallback returns it as stored.
     */
    private ZKVideoCallCallback mZkVideoSurfaceCallback;
    /**
     * Null until setVideoCallCallback runs, and replaced by a new manager on each later call;
     * every method that uses it checks for null first and skips only the local video work.
     */
    private ZKVideoCallManager mVideoCallManager;


    /**
     * Private so that instances come only from getInstance.
     */
    private ZKTelephonyImpl() {
    }

    /**
     * Returns the only instance of this class.
     *
     * @return this class's only instance
     */
    public static ZKTelephonyImpl getInstance() {
        // The first call creates the instance; later calls return the same object.
        if (null == mInstance) {
            mInstance = new ZKTelephonyImpl();
        }
        return mInstance;
    }

    /**
     * Returns the intent of the specified radiIoOperation
     *
     * @param radiIoOperation : radio operation
     * @return intent : intent of the radio operation
     */
    private static Intent getTelephonyIntent(int radiIoOperation) {
        // Only the operation code is set here; each caller adds the extras its operation needs,
        // such as the line id, phone number or flags.
        Intent intent = new Intent();
        intent.putExtra("telephonyOp", radiIoOperation);
        return intent;
    }

    /* (non-Javadoc)
     * @see ZKTelephony#start(android.content.Context)
     */
    @Override
    public void start(Context context) {
        // From the background, the start is posted to the main looper and goes through the
        // foreground-service path; in the foreground, only the SIP agent is started, directly on
        // the calling thread.
        if (!InnerZalteriaSDK.isAppInForeground()) {
            new Handler(Looper
                    .getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The static flag is set before the start request inside the same runnable, so
                    // it is already true when startForegroundService runs.
                    ZalteriaService.canStartForegroundService = true;
                    ServiceCommander.startForegroundService(context);
                }
            });

        } else {
            ServiceCommander.startSipAgent(context);
        }

    }

    /**
     * Same background branch as start, but in the foreground this does nothing, so the SIP agent
     * is not started from here.
     */
    @Override
    public void startForeground(Context context) {
        if (!InnerZalteriaSDK.isAppInForeground()) {
            new Handler(Looper
                    .getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ZalteriaService.canStartForegroundService = true;
                    ServiceCommander.startForegroundService(context);
                }
            });
        }
    }

    /* (non-Javadoc)
     * @see ZKTelephony#stop(android.content.Context)
     */
    @Override
    public void stop(Context context) {
        ServiceCommander.stopSipAgent(context);
    }

    /* (non-Javadoc)
     * @see ZKTelephony#registerTelephonyEventReceiver(android.content.Context, android.content.BroadcastReceiver)
     */
    @Override
    public void registerTelephonyEventReceiver(Context context, BroadcastReceiver receiver) {
        InAppBroadcastHelper.registerTelephonyEventReceiver(context, receiver);

    }

    /* (non-Javadoc)
     * @see ZKTelephony#unregisterEventReceiver(android.content.Context, android.content.BroadcastReceiver)
     */
    @Override
    public void unregisterEventReceiver(Context context, BroadcastReceiver receiver) {
        InAppBroadcastHelper.unregisterEventReceiver(context, receiver);

    }

    /* (non-Javadoc)
     * @see ZKTelephony#makeCall(java.lang.String, boolean)
     */
    @Override
    public void makeCall(String phoneNumber, boolean isPstnCall) {
        // A null extraInfoJson means no "identifier" extra is attached, because the isEmpty check
        // in the three-argument overload skips it.
        makeCall(phoneNumber, isPstnCall, null);
    }


    @Override
    public void makeCall(String phoneNumber, boolean isPstnCall, String extraInfoJson) {
        // Null or empty numbers are reported as TelephonyError and the method returns before the
        // permission check, so an empty number never reports NoMicroPhoneAccess.
        if (TextUtils.isEmpty(phoneNumber)) {
            Intent intent = new Intent();
            // The Parcelable cast picks the Parcelable overload of putExtra; if the event type
            // were not Parcelable at runtime, the cast would throw ClassCastException.
            intent.putExtra("eventType", (Parcelable) TelephonyEventType.TelephonyError);
            int noLineId = -1;
            intent.putExtra("lineId", noLineId);
            InAppBroadcastHelper
                    .sendInAppTelephonyBroadcast(ZalteriaSDK.getApplicationContext(), intent);
            return;
        }
        if (!PermissionHelper.hasMicroPhonePermission(ZalteriaSDK.getApplicationContext())) {
            Intent intent = new Intent();
            intent.putExtra("eventType",
                    (Parcelable) TelephonyEventType.NoMicroPhoneAccess);
            int noLineId = -1;
            intent.putExtra("lineId", noLineId);
            InAppBroadcastHelper
                    .sendInAppTelephonyBroadcast(ZalteriaSDK.getApplicationContext(), intent);
            return;
        }
        // A null result leaves the caller's string unchanged; otherwise the converted form is used
        // for both the blocked check and the command.
        String convertedPhoneNumber = ZKPhoneNumberUtil.toLeadingPlusFormat(phoneNumber);
        if (convertedPhoneNumber != null) {
            phoneNumber = convertedPhoneNumber;
        }

        // isBlockedNumber has already broadcast the Blocked event, so returning here is enough.
        if (isBlockedNumber(phoneNumber)) {
            return;
        }
        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_MAKE_CALL);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("isPstnCall", isPstnCall);
        intent.putExtra("lineId", DEFAULT_LINE_ID);
        // The JSON goes into the "identifier" extra only when it is non-empty.
        if (!TextUtils.isEmpty(extraInfoJson)) {
            intent.putExtra("identifier", extraInfoJson);
        }
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    /**
     * Unlike makeCall, this path does no leading-plus conversion and no blocked-number check; it
     * always sends a non-PSTN call flagged isUUIDCall.
     */
    @Override
    public void makeUUIDCall(String phoneNumber,
                             HashMap<String, String> customHeaders) {
        if (TextUtils.isEmpty(phoneNumber)) {
            Intent intent = new Intent();
            intent.putExtra("eventType",
                    (Parcelable) TelephonyEventType.TelephonyError);
            int noLineId = -1;
            intent.putExtra("lineId", noLineId);
            InAppBroadcastHelper
                    .sendInAppTelephonyBroadcast(ZalteriaSDK.getApplicationContext(), intent);
            return;
        }
        if (!PermissionHelper.hasMicroPhonePermission(ZalteriaSDK.getApplicationContext())) {
            Intent intent = new Intent();
            intent.putExtra("eventType",
                    (Parcelable) TelephonyEventType.NoMicroPhoneAccess);
            int noLineId = -1;
            intent.putExtra("lineId", noLineId);
            InAppBroadcastHelper
                    .sendInAppTelephonyBroadcast(ZalteriaSDK.getApplicationContext(), intent);
            return;
        }

        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_MAKE_CALL);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("isPstnCall", false);
        intent.putExtra("isUUIDCall", true);
        intent.putExtra("lineId", DEFAULT_LINE_ID);
        // HashMap is Serializable, so this uses the Serializable overload of putExtra and the map
        // travels inside the Intent.
        intent.putExtra("custom_headers", customHeaders);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    /**
     * Returns the IM manager's verdict and, as a side effect, broadcasts a Blocked event with
     * lineId -1 when the number is blocked, so callers only need to stop on true.
     */
    private boolean isBlockedNumber(String phoneNumber) {
        boolean isBlocked =
                ZKIMManagerImpl
                        .getInstance()
                        .isPhoneNumberBlocked(phoneNumber);
        if (isBlocked) {
            Intent intent = new Intent();
            intent.putExtra("eventType",
                    (Parcelable) TelephonyEventType.Blocked);
            int noLineId = -1;
            intent.putExtra("lineId", noLineId);
            InAppBroadcastHelper
                    .sendInAppTelephonyBroadcast(ZalteriaSDK.getApplicationContext(), intent);
        }
        return isBlocked;
    }

    /* (non-Javadoc)
     * @see ZKTelephony#makeVideoCall(java.lang.String, boolean)
     */
    @Override
    public void makeVideoCall(String phoneNumber, boolean isPstnCall) {
        // With no video manager yet, the call starts with orientation 0, the same fallback that
        // getCurrentVideoCallOrientation uses.
        int degree = (mVideoCallManager == null) ? 0 : mVideoCallManager.getOrientationDegree();
        makeVideoCall(phoneNumber, isPstnCall, degree);
    }

    /**
     * @param phoneNumber :  phone number
     * @param isPstnCall: whether the video of the call is enabled
     * @param videoOrientation: video orientation
     * @see ZKTelephony#makeCall(String, boolean)
     * @hide
     */
    @Override
    public void makeVideoCall(String phoneNumber, boolean isPstnCall, int videoOrientation) {
        if (TextUtils.isEmpty(phoneNumber)) {
            Intent intent = new Intent();
            intent.putExtra("eventType", (Parcelable) TelephonyEventType.TelephonyError);
            int noLineId = -1;
            intent.putExtra("lineId", noLineId);
            InAppBroadcastHelper
                    .sendInAppTelephonyBroadcast(ZalteriaSDK.getApplicationContext(), intent);
            return;
        }
        if (!PermissionHelper.hasMicroPhonePermission(ZalteriaSDK.getApplicationContext())) {
            Intent intent = new Intent();
            intent.putExtra("eventType",
                    (Parcelable) TelephonyEventType.NoMicroPhoneAccess);
            int noLineId = -1;
            intent.putExtra("lineId", noLineId);
            InAppBroadcastHelper
                    .sendInAppTelephonyBroadcast(ZalteriaSDK.getApplicationContext(), intent);
            return;
        }
        String convertedPhoneNumber = ZKPhoneNumberUtil.toLeadingPlusFormat(phoneNumber);
        if (convertedPhoneNumber != null) {
            phoneNumber = convertedPhoneNumber;
        }
        // isBlockedNumber already broadcasts the Blocked event
        if (isBlockedNumber(phoneNumber)) {
            return;
        }

        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_MAKE_CALL);
        intent.putExtra("phoneNumber", phoneNumber);
        // Video calls always go out as non-PSTN; the boolean parameter is forwarded only as the
        // video-enabled flag below.
        intent.putExtra("isPstnCall", false);
        intent.putExtra("isVideoCall", true);
        intent.putExtra("isVideoCallVideoEnable", isPstnCall);
        intent.putExtra("videoOrientation", videoOrientation);
        intent.putExtra("lineId", DEFAULT_LINE_ID);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    /* (non-Javadoc)
     * @see ZKTelephony#setVideoCallCallback(android.app.Activity, com.zalteria.sdk.android.ZKVideoCallCallback)
     */
    @Override
    public void setVideoCallCallback(Activity activity, ZKVideoCallCallback videoCallBack) {
        // Each call builds a fresh manager bound to the given activity and drops the previous one
        // with its surfaces and sizes.
        mVideoCallManager = new ZKVideoCallManager(activity);
        mZkVideoSurfaceCallback = videoCallBack;
    }

    /* (non-Javadoc)
     * @see ZKTelephony#answerCall()
     */
    @Override
    public void answerCall() {
        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_ANSWER_CALL);
        intent.putExtra("lineId", DEFAULT_LINE_ID);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    /* (non-Javadoc)
     * @see ZKTelephony#answerVideoCall(boolean)
     */
    @Override
    public void answerVideoCall(boolean isVideoCallVideoEnable) {
        Context context = ZalteriaSDK.getApplicationContext();
        // Uses the same answer operation as answerCall; only the extra video flag marks the answer
        // as a video answer.
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_ANSWER_CALL);
        intent.putExtra("lineId", DEFAULT_LINE_ID);
        intent.putExtra("isVideoCallVideoEnable", isVideoCallVideoEnable);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    /* (non-Javadoc)
     * @see ZKTelephony#declineCall()
     */
    @Override
    public void declineCall() {
        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_DECLINE_CALL);
        intent.putExtra("lineId", DEFAULT_LINE_ID);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    /* (non-Javadoc)
     * @see ZKTelephony#endCall()
     */
    @Override
    public void endCall() {
        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_END_CALL);
        intent.putExtra("lineId", DEFAULT_LINE_ID);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    /* (non-Javadoc)
     * @see ZKTelephony#holdCall(boolean)
     */
    @Override
    public void holdCall(boolean holdFlag) {
        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_SET_HOLD);
        // The hold flag is sent as given, so true and false both go to the service as one
        // operation with different extras.
        intent.putExtra("holdState", holdFlag);
        intent.putExtra("lineId", DEFAULT_LINE_ID);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    /* (non-Javadoc)
     * @see ZKTelephony#keyPadPressed(char)
     */
    @Override
    public void keyPadPressed(char key) {
        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_KEY_PRESSED);
        // Key presses and mute carry no lineId, unlike the call-control commands above.
        intent.putExtra("pressedKeyChar", key);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    /* (non-Javadoc)
     * @see ZKTelephony#muteMicrophone(boolean)
     */
    @Override
    public void muteMicrophone(boolean muteFlag) {
        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_SET_MUTE);
        intent.putExtra("muteState", muteFlag);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    /* (non-Javadoc)
     * @see ZKTelephony#setSpeakerEnabled(com.zalteria.sdk.android.ZKSupportAudioState)
     */
    @Override
    public void setSpeakerEnabled(ZKSupportAudioState value) {
        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_SET_SPEAKER);
        // The enum's ordinal is sent, so reordering the ZKSupportAudioState constants changes the
        // number the service receives.
        intent.putExtra("speakerState", value.ordinal());
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    /* (non-Javadoc)
     * @see ZKTelephony#switchCurrentCall(boolean)
     */
    @Override
    public void switchCurrentCall(boolean enableVideoCall) {
        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_HANDLE_VIDEO_CALL);
        intent.putExtra("lineId", DEFAULT_LINE_ID);
        intent.putExtra("enable_video_call", enableVideoCall);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    /* (non-Javadoc)
     * @see ZKTelephony#enableVideoPreview(boolean)
     */
    @Override
    public void enableVideoPreview(boolean enableVideoPreview) {
        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_HANDLE_VIDEO_PREVIEW);
        intent.putExtra("lineId", DEFAULT_LINE_ID);
        intent.putExtra("enable_preview", enableVideoPreview);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    @Override
    public void grantedCameraPermission() {
        Context context = ZalteriaSDK.getApplicationContext();
        // Carries only the operation code: no line id and no flag.
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_HANDLE_VIDEO_REFRESH);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    /* (non-Javadoc)
     * @see ZKTelephony#toggleCaptureDevice(boolean)
     */
    @Override
    public void toggleCaptureDevice(boolean useFrontCamera) {
        // The local camera is switched first and its new orientation is pushed as its own command;
        // the switch command below is sent even when no manager exists.
        if (mVideoCallManager != null) {
            mVideoCallManager.switchCamera(useFrontCamera);
            setOrientation(mVideoCallManager.getOrientationDegree());
        }

        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_HANDLE_VIDEO_SWITCH);
        intent.putExtra("lineId", DEFAULT_LINE_ID);
        intent.putExtra("enable_video_switch", useFrontCamera);
        ServiceCommander.sendTelephonyCommand(context, intent);

    }

    /* (non-Javadoc)
     * @see ZKTelephony#setVideoSurface(android.view.View, android.view.View)
     */
    @Override
    public void setVideoSurface(View previewView, View surfaceView) {
        // Surfaces are attached only locally; with no manager, the views are ignored and nothing
        // is sent.
        if (mVideoCallManager != null) {
            mVideoCallManager.setSurfaceView(previewView, surfaceView);
            setOrientation(mVideoCallManager.getOrientationDegree());
        }
    }

    /* (non-Javadoc)
     * @see ZKTelephony#onPreviewSurfaceChange()
     */
    @Override
    public void onPreviewSurfaceChange() {
        // Only tells the service that the preview surface changed; the views themselves were
        // handed over earlier through setVideoSurface.
        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_SET_VIDEO_CALL_PREVIEW_SURFACE);
        intent.putExtra("lineId", DEFAULT_LINE_ID);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    /* (non-Javadoc)
     * @see ZKTelephony#onVideoSurfaceChange()
     */
    @Override
    public void onVideoSurfaceChange() {
        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_SET_VIDEO_CALL_SURFACE);
        intent.putExtra("lineId", DEFAULT_LINE_ID);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    @Override
    public void startRecordingCall() {
        Context context = ZalteriaSDK.getApplicationContext();
        // Recording start and stop send just the operation code, with no line id.
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_START_CALL_REC);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    @Override
    public void stopRecordingCall() {
        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_STOP_CALL_REC);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After a configuration change, the manager recomputes its orientation and the new degree
        // is sent to the service.
        if (mVideoCallManager != null) {
            mVideoCallManager.updateOrientation();
            setOrientation(mVideoCallManager.getOrientationDegree());
        }
    }

    @Override
    public void sendCallQualityRating(String callId, final int rate, final ZKCallbacks.ZKCommonCallback callBack) {
        // Bad arguments are reported at once on the caller's thread, before any thread is started.
        if (TextUtils.isEmpty(callId)) {
            callBack.onError(ZKReturnCode.INVALID_PARAMETER, "Call Id should not be empty");
            return;
        }
        // Only 1 to 5 passes: for example, rate 0 or 6 fails with INVALID_PARAMETER and no request
        // is made.
        if (rate > 5 || rate < 1) {
            callBack.onError(ZKReturnCode.INVALID_PARAMETER, "rating should be greater >= 1 and <=5");
            return;
        }
        // The web request runs on a new thread, and onSuccess or onError is called on that thread,
        // not on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebApiClientV2 webApiClientV2Manager = new WebApiClientV2();
                // Any false result from sendCallRating is reported as INTERNAL_ERROR with a
                // generic message.
                if (webApiClientV2Manager.sendCallRating(callId, rate)) {
                    callBack.onSuccess();
                } else {
                    callBack.onError(ZKReturnCode.INTERNAL_ERROR, "Internal error");
                }
            }
        }).start();
    }


    @Override
    public void setSrtpKeyCallback(ZKSrtpKeyCallback zkSrtpKeyCallback) {
        // Passed to a static setter on ZKSipManager, so it applies process-wide, not per call.
        ZKSipManager.setSrtpKeyCallback(zkSrtpKeyCallback);
    }

    public boolean isCallStatisticsEnabled() {
        return mIsCallStatisticsEnabled;
    }

    public void setCallStatisticsEnable(boolean isCallStatisticsEnable) {
        mIsCallStatisticsEnabled = isCallStatisticsEnable;
    }

    /**
     * The mode value is forwarded unchanged with no line id; no range check is made here.
     */
    public void incMode(int mode) {
        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_SET_MODE);
        intent.putExtra("mode", mode);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }


    public void setOrientation(int videoOrientation) {
        Context context = ZalteriaSDK.getApplicationContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_SET_VIDEO_ORIENTATION);
        intent.putExtra("lineId", DEFAULT_LINE_ID);
        intent.putExtra("videoOrientation", videoOrientation);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    /**
     * The far end's orientation is applied only to the local manager; no command is sent, and it
     * is dropped when no manager exists.
     */
    public void setBPartyVideoOrientationChange(int newBPartOrientaion) {
        if (mVideoCallManager != null) {
            mVideoCallManager.setBPartOrientation(newBPartOrientaion);
        }
    }

    public ZKVideoCallCallback getVideoSurfaceCallback() {
        return mZkVideoSurfaceCallback;
    }

    /**
     * Falls back to 0 when setVideoCallCallback has not run yet.
     */
    public int getCurrentVideoCallOrientation() {
        if (mVideoCallManager != null) {
            return mVideoCallManager.getOrientationDegree();
        } else {
            return 0;
        }
    }

    /**
     * Both dimensions are applied only locally and are silently ignored without a manager.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (mVideoCallManager != null) {
            mVideoCallManager.setSize(videoWidth, videoHeight);
        }
    }

    /**
     * Like setVideoSize, this stays local and does nothing without a manager.
     */
    @Override
    public void setPreviewSize(int previewWidth, int previewHeight) {
        if (mVideoCallManager != null) {
            mVideoCallManager.setPreviewSize(previewWidth, previewHeight);
        }
    }
}
