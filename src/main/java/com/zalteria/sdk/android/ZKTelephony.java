package com.zalteria.sdk.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.HashMap;

/**
 * Public telephony API. ZalteriaSDK.getTelephony() returns ZKTelephonyImpl.getInstance() as this
 * type, so every caller works through that same instance.
 */
public interface ZKTelephony {

    /**
     * This enum defines different types of call destination.
     */
    public static enum CallDestinationType {
        /**
         * The ids are explicit and separate from the ordinals. valueOf(int) depends on them, so
         * keep each constant's number when adding or reordering constants.
         */
        UNKNOWN(0),
        FREE(1),
        MOBILE(2),
        LANDLINE(3),
        FREE_VIDEO(4);

        CallDestinationType(int value) {
            this.id = value;
        }

        private final int id;

        public int getValue() {
            return id;
        }

        /**
         * Compares ids rather than identity. Ids are unique, so the result is the same as this ==
         * FREE.
         */
        public boolean isFree() {
            return id == FREE.getValue();
        }

        /**
         * Anything that is neither FREE nor FREE_VIDEO counts as PSTN, UNKNOWN included. An
         * unrecognised id passed through valueOf(int) therefore reports as PSTN.
         */
        public boolean isPSTN() {
            return id != FREE.getValue() && id != FREE_VIDEO.getValue();
        }

        /**
         * Only FREE_VIDEO is video, and isFree() is false for it. Free audio and free video have
         * to be tested separately.
         */
        public boolean isVideo() {
            return id == FREE_VIDEO.getValue();
        }

        /**
         * Overloads the compiler-generated valueOf(String). Any id outside 1 to 4, including 0 and
         * negatives, maps to UNKNOWN instead of throwing. For example, valueOf(3) gives LANDLINE
         * and valueOf(7) gives UNKNOWN.
         */
        public static CallDestinationType valueOf(int value) {
            switch (value) {
                case 1:
                    return FREE;
                case 2:
                    return MOBILE;
                case 3:
                    return LANDLINE;
                case 4:
                    return FREE_VIDEO;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * This enum represents different types of telephone number's.
     */
    public static enum ZKPhoneNumberType {
        UNKNOWN,
        MOBILE,
        LANDLINE
    }

    /**
     * This enum defines telephony event types. It could be used to check the type of the UI event.
     */
    public static enum TelephonyEventType implements Parcelable {

        /**
         * This enum is parceled by ordinal, so only append constants after LocalAudioStateChanged.
         * Inserting or moving one changes which event an existing ordinal decodes to.
         */
        Unknown,
        /**
         * When a new call started, this event type will be used.
         */
        StartCalling,

        /**
         * When the user starts to receive a call, this event type will be used.
         */
        StartRinging,
        InCall,

        /**
         * When the call ended, this event type will be used.
         */
        CallEnded,

        /**
         * When the user is trying to call another user that the user is currently talking with.
         */
        UserIsBusy,

        /**
         * When the user wants to call another user but the other user is not answering the call.
         */
        MissedCal,
        CallQuality,

        /**
         * When a telephony error occur, this event type will be used.
         */
        TelephonyError,
        CallStatistics,
        PaymentRequired,
        NoMicroPhoneAccess,
        VideoOrientationChange,
        Blocked,
        VideoCallStarted,
        MadeGSMCall,
        LocalAudioStateChanged;

        /**
         * @deprecated no longer used
         */
        @Deprecated
        public static final Parcelable.Creator<TelephonyEventType> CREATOR = new Parcelable.Creator<TelephonyEventType>() {
            @Override
            public TelephonyEventType createFromParcel(Parcel parcel) {
                // getParcelableExtra in ZKTelephonyHelper still unparcels through this creator
                // whenever the extras have been marshalled. An int outside 0 to 17 throws
                // ArrayIndexOutOfBoundsException rather than giving Unknown.
                return TelephonyEventType.values()[parcel.readInt()];
            }

            @Override
            public TelephonyEventType[] newArray(int size) {
                return new TelephonyEventType[size];
            }
        };

        /**
         * @deprecated no longer used
         */
        @Deprecated
        @Override
        public int describeContents() {
            // 0 means no file descriptors are written.
            return 0;
        }

        /**
         * @deprecated no longer used
         */
        @Deprecated
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written and flags are ignored. This single int is exactly what
            // createFromParcel reads back.
            dest.writeInt(this.ordinal());
        }
    }

    /**
     * Same ordinal format as TelephonyEventType. Append new states after MEDIA_SURFACE_CHANGE so
     * that existing ordinals keep their meaning.
     */
    public static enum MediaState implements Parcelable {
        /**
         * This is default value.
         */
        UNKNOWN,

        /**
         * This means that the call media is in an inactive state (on hold both way).
         */
        INACTIVE,

        /**
         * This means that the call media is in an active state (both way).
         */
        ACTIVE,

        /**
         * This means that the media is locally in hold (i.e. we put the call on hold).
         */
        LOCAL_HOLD,

        /**
         * This means that the media is locally un-hold (i.e. we put the call un-hold).
         */
        LOCAL_UNHOLD,

        /**
         * This means that the media is remotely in hold (i.e. the remote has put the call on hold).
         */
        REMOTE_HOLD,

        /**
         * This means that the media is remotely un-hold (i.e. the remote has put the call un-hold).
         */
        REMOTE_UNHOLD,

        /**
         * This means that the media surface has changed. It is used by Video call.
         */
        MEDIA_SURFACE_CHANGE;

        public static final Parcelable.Creator<MediaState> CREATOR = new Parcelable.Creator<MediaState>() {
            @Override
            public MediaState createFromParcel(Parcel parcel) {
                // Only 0 to 7 decode, and any other int throws. ZKTelephonyHelper.getMediaState
                // turns only a missing extra into UNKNOWN.
                return MediaState.values()[parcel.readInt()];
            }

            @Override
            public MediaState[] newArray(int size) {
                return new MediaState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This must stay the one write that the one readInt in createFromParcel mirrors.
            dest.writeInt(this.ordinal());
        }
    }


    /**
     * The parcel form uses ordinals: UNKNOWN 0, RED 1, ORANGE 2, GREEN 3. The "qoeLevel" broadcast
     * extra instead uses 0 for RED, 1 for ORANGE and 2 for GREEN. ZKTelephonyHelper.getQoELevel
     * does that translation, so never index values() with the extra.
     */
    public static enum QualityOfExperience implements Parcelable {
        /**
         * Unknown quality. This is default value.
         */
        UNKNOWN,

        /**
         * Bad quality. Possibly in low signal areas, MMS will be better.
         */
        RED,

        /**
         * Normal quality. This value happens when the network is not good.
         */
        ORANGE,

        /**
         * Good quality. This value happens when the network is good.
         */
        GREEN;

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeInt(this.ordinal());
        }

        public static final Parcelable.Creator<QualityOfExperience> CREATOR = new Parcelable.Creator<QualityOfExperience>() {
            @Override
            public QualityOfExperience createFromParcel(Parcel source) {
                // Only 0 to 3 decode here, and anything else throws
                // ArrayIndexOutOfBoundsException.
                return values()[source.readInt()];
            }


            @Override
            public QualityOfExperience[] newArray(int size) {
                return new QualityOfExperience[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Starts the telephony module in foreground.
     */
    public void startForeground(Context applicationContext);

    /**
     * Starts the telephony module.
     * @param applicationContext The application context.
     */
    public void start(Context applicationContext);

    /**
     * Stops the telephony module.
     * @param application The application context.
     */
    public void stop(Context application);

    /**
     * Makes an outgoing free SIP call.
     * @param calleeIdentity The calleeIdentity to call.
     * @param tokenRequired Whether the token is required.
     */
    public void makeCall(String calleeIdentity, boolean tokenRequired);

    /**
     * Makes an outgoing SIP call. Number can be for either a free SIP call or PSTN call.
     * @param number the number to call
     * @param tokenRequired is it required to be free SIP call
     * @param countryCallingCode if tokenRequired is true, this parameter will be discarded.
     *
     * <pre>{@code
     * For example,
     * * Make a free SIP call
     * makeCall("callee@domain", false, null) or makeCall("callee@domain", true, null)
     * * Make a PSTN call
     * makeCall("9888xxxxxx", false, "86")
     * }</pre>
     */
    public void makeCall(String number, boolean tokenRequired, String countryCallingCode);

    /**
     * Makes an outgoing free SIP Video call.
     * @param calleeIdentity The calleeIdentity to call.
     * @param enableVideoCallback Enables video call or not.
     */
    public void makeVideoCall(String calleeIdentity, boolean enableVideoCallback);

    /**
     * Make a UUID call.
     * @param uuid One of the device id.It is the content of "ZALTERIA_DEVICE_ID" field.User can get it at runtime in advance.
     * @param extraValues Some extra values to broadcast with the call signal.For example,user can put caller's device key in {@param extraValues}
     *                    and call callee's device id which is gotten from UUID discovery.In this way, the callee can make a callback immediately.
     */
    public void makeUUIDCall(String uuid,HashMap<String, String> extraValues);

    /**
     * Make a video call by using camera and microphone.
     * @param calleeIdentity The calleeIdentity to call.
     * @param enableVideoCallback Enables video call or not.
     * @param captureDevice The device for taking video call, 0 for front camera and 1 for back camera.
     */
    public void makeVideoCall(String calleeIdentity, boolean enableVideoCallback, int captureDevice);

    /**
     * Ends the current call.
     */
    public void endCall();

    /**
     * Answers the current call.
     */
    public void answerCall();

    /**
     * This method answers call in video. It will display all currently available surface views. Make sure that
     * the video layout is not null, then it should call {@link #setVideoSurface(View,View)} and
     * point your desired surface view to here to display video.
     */
    public void answerVideoCall(boolean isAudioOnly);

    /**
     * Declines the current call.
     */
    public void declineCall();

    /**
     * Hold a call depending on the boolean parameter
     * @param isCurrentCall To hold a call, pass this argument as true, to unhold a call, pass it as false.
     */

    public void holdCall(boolean isCurrentCall);

    /**
     * Mutes the microphone.
     * @param muteMicrophone Whether to mute the microphone or not.
     */
    public void muteMicrophone(boolean muteMicrophone);


    /**
     * Sends the dtmf signal.
     * @param digitChar The character to instruct which tone to send.
     */
    public void keyPadPressed(char digitChar);

    /**
     * Sets the speaker enabled or disabled.
     * @param state The audio state to use.
     */
    public void setSpeakerEnabled(ZKSupportAudioState state);


    /**
     * Register receiver to Monitor event.
     * @param broadcastReceiver The broadcastReceiver to monitor telephony events.
     */
    public void registerTelephonyEventReceiver(Context context, BroadcastReceiver broadcastReceiver);


    /**
     * UnRegister receiver to Monitor event.There is no need to unregister receiver when {@link #stop(Context)} is called.
     * @param broadcastReceiver The broadcastReceiver got from registerTelephonyEventReceiver.
     */
    public void unregisterEventReceiver(Context context, BroadcastReceiver broadcastReceiver);


    /**
     * Sets the size of the local video preview.
     * @param width The preview width.
     * @param height The preview height.
     */
    public void setPreviewSize(int width, int height);

    /**
     * Notifies that the camera permission has been granted.
     */
    public void grantedCameraPermission();

    /**
     * Sends a call quality rating.
     * @param callId
     * @param rating
     * @param callback
     */
    void sendCallQualityRating(String callId,int rating, final ZKCallbacks.ZKCommonCallback callback);

    /**
     * Sets the callbacks of video call. the method will return immediately without any synchronous operation.
     * @param activity The activity in which you use this API.
     * @param callback The video callback.
     */
    public void setVideoCallCallback(Activity activity, ZKVideoCallCallback callback);

    /**
     * Provides two views to display video in full screen and in corner.
     * @param videoSurface The surface view to display remote video. use null if in audio-call
     * @param previewSurface The surface view to display local video. use null if in audio-call
     */
    public void setVideoSurface(View videoSurface, View previewSurface);

    /**
     *  toggle video call capture device on/off
     * @param enable true enable the capture device false otherwise
     */
    void toggleCaptureDevice(boolean enable);

    /**
     * set if the preview is enable
     * @param enablePreview true: preview on false : preview off
     */
    void enableVideoPreview(boolean enablePreview);

    /**
     * When the preview surface changes, we call this API
     */
    void onPreviewSurfaceChange();

    /**
     * When the video surface changes, we call this API
     */
    void onVideoSurfaceChange();

    /**
     * When device orientation change, call this api.
     * @param newConfig The new device configuration.
     */
    void onConfigurationChanged(Configuration newConfig);

    /**
     * Switches current call to audio call or video call.
     * @param isAudioOnly true make it audio only, false make it video
     */
    void switchCurrentCall(boolean isAudioOnly);

    /**
     * Sets the srtp key callback.
     * @param keyCallback the srtp key callback.
     */
    void setSrtpKeyCallback(ZKSrtpKeyCallback keyCallback);
}
