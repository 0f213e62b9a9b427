package com.zalteria.sdk.android;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the broadcast action, the extra keys and the type enum an application uses to decode SDK
 * broadcasts.
 */
public class ZKBroadcast {

    /**
     * Indicate SDK will send broadcast to this action, application receiving broadcast to know which object ID (CallLogID, ChatID) should be fetched from database.
     * e.g. call back screen or security screen when come to front.
     */
    public static final String ACTION_ZALTERIA_SDK_BROADCAST = "com.zalteria.sdk.android.action.BROADCAST";

    /**
     * The following variables are broadcast types of incoming call /missed call broadcast
     */
    public static final String PARAM_PROFILE_PHONE_NUMBER = "profile_phoneNumber";
    /**
     * Extra keys for incoming and missed call broadcasts. Receivers match on the string values, so
     * a value cannot change without breaking them, though the constant names can.
     */
    public static final String PARAM_PHONE_NUMBER = "phoneNumber";
    public static final String PARAM_CALL_LOG_TYPE = "call_type";
    public static final String PARAM_CALL_LOG_INDEX = "call_log_index";
    public static final String PARAM_HAS_VIDEO_CALL = "has_video_call";
    public static final String PARAM_CALL_DESTINATION_TYPE = "call_destination_type";
    public static final String PARAM_IS_PSTN_CALL = "is_pstn_call";

    /**
     * The following variable is broadcast types of customized broadcast
     */
    public static final String PARAM_CUSTOMIZED_MESSAGE_PAYLOAD = "customizedMsg";

    /**
     * The following variables are broadcast types of badges changed broadcast
     */
    public static final String PARAM_BROADCAST_SMS_PROFILE = "PARAM_BROADCAST_SMS_PROFILE";

    /**
     * The following variables are broadcast types of award got detail updated broadcast
     */
    public static final String PARAM_AWARD_TEXT = "param_award_text";

    /**
     * The following variables are broadcast types of contact joined broadcast
     */
    public static final String PARAM_CONTACT_JOINED = "param_contact_joined";

    /**
     * sdk will receive the terminate number
     */
    @Deprecated
    public static final String PARAM_CUSTOMIZED_MESSAGE_TERMINAL_NUMNER = "param_customized_message_terminal_numner";

    /**
     * Kept alongside the deprecated TERMINAL_NUMNER key. The two string values differ, so an extra
     * written under one key is not found under the other.
     */
    public static final String PARAM_CUSTOMIZED_MESSAGE_TERMINAL_NUMBER = "param_customized_message_terminal_number";

    /**
     * The following variables are broadcast types of Custom System Message
     */
    public static final String PARAM_CUSTOM_SYSTEM_MESSAGE = "param_custom_system_message";


    /**
     * The following enum class indicates the possible type of delivered broadcast
     */
    public enum ZKBroadcastType implements Parcelable {
        /**
         * The trailing numbers are ordinals. Parcels store ordinal(), so new constants must be
         * appended at the end, never inserted, reordered or removed.
         */
        Unknown,                // 0
        IncomingCall,           // 1
        MissedCall,             // 2
        CustomizedPushMessage,  // 3
        IMBadgesChanged,        // 4
        SMSBadgesChanged,       // 5
        VoiceMailBadgesChanged, // 6
        AwardDetailUpdated,     // 7
        AwardReceived,           // 8
        ContactJoined,          // 9
        ContactUnJoined,        // 10
        CustomSystemMessage,  //11
        BalanceUpdated, //12
        /**
         * This value will be sent if sdk detect that TLS not work anymore.
         * The application should try to re-authenticate and re-register
         *
         * No payload will be sent within this type of broadcast
         */
        UserUnAuthorized, //13

        /**
         * This value will be sent if sdk failing to create TLS, it should only be happened once,
         * because anytime there is TLS connection issue, sdk will send another broadcast.
         *
         * Once application receive this type of broadcast, it should tryForceLogout()
         *
         * No payload will be sent within this type of broadcast
         */
        TLSConnectionFailed, //14

        /**
         * Indicates already got force logout, application should clear the related data.
         *
         * No payload will be sent within this type of broadcast
         */
        ForceLogout; //15


        /**
         * Reads back the int written by writeToParcel and uses it as an index into values(). A
         * value outside 0..15 throws ArrayIndexOutOfBoundsException.
         */
        @Deprecated
        public static final Parcelable.Creator<ZKBroadcastType> CREATOR = new Parcelable.Creator<ZKBroadcastType>() {

            @Override
            public ZKBroadcastType createFromParcel(Parcel in) {
                return ZKBroadcastType.values()[in.readInt()];
            }

            @Override
            public ZKBroadcastType[] newArray(int size) {
                return new ZKBroadcastType[size];
            }
        };

        /*
         * (non-Javadoc)
         *
         * @see android.os.Parcelable#describeContents()
         */
        @Override
        @Deprecated
        public int describeContents() {
            // No file descriptors are written, so there are no special contents to report.
            return 0;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.os.Parcelable#writeToParcel(android.os.Parcel, int)
         */
        @Override
        @Deprecated
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, so the writer and the reader must share the same
            // constant order.
            dest.writeInt(ordinal());
        }
    }

    /**
     * Get Notification Type mapping
     *
     * @param intent Broadcast intent
     * @return Return event type specified by intent
     */
    public static ZKBroadcastType getTypeFromBroadcast(Intent intent) {
        // A null intent maps to Unknown rather than throwing.
        if (null == intent) {
            return ZKBroadcastType.Unknown;
        }

        // The type is read from the "broadcastType" extra. A missing extra yields Unknown, while
        // an extra of another Parcelable type throws ClassCastException at this cast.
        ZKBroadcastType payload = (ZKBroadcastType) intent.getParcelableExtra("broadcastType");
        if (null == payload) {
            return ZKBroadcastType.Unknown;
        }
        return payload;
    }
}
