/*
 * Serializable holder for one push event: push type, originating and terminating numbers, message
 * type, caller name, network code and network id. Every field starts null and is set and read
 * through plain setters and getters, with no checks. The string constants name the expected push
 * and message types, but the setters accept any value. toString writes only the non-null fields,
 * one "name : value" line each.
 */
package com.zalteria.sdk.android.internal.main.c2dm;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class GcmPushEventModel  implements Serializable {

    /**
     * Fixed version id, so serialized instances stay readable while the field layout remains
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Values meant for pushType; nothing in this class enforces them.
     */
    public static final String PUSH_TYPE_REGULAR = "REGULAR";
    public static final String PUSH_TYPE_CUSTOM_MSG = "CUSTOM_MSG";
    public static final String PUSH_TYPE_IM_MSG = "IM_MSG";
    /**
     * Values meant for messageType; setMessageType does not check them.
     */
    public static final String MESSAGE_TYPE_CALL = "PUSH_CALL";
    public static final String MESSAGE_TYPE_MISSED_CALL = "PUSH_MISSED_CALL";

    private String mPushType = null;
    private String mOriginatingNumber = null;
    private String mTerminatingNumber = null;
    private String mMessageType = null;
    private String mCallerName = null;
    private String mNetworkCode = null;
    private String mNetworkId = null;

    public GcmPushEventModel() {

    }

    public String getCallerName() {

        return mCallerName;
    }

    public String getMessageType() {

        return mMessageType;
    }

    public String getNetworkCode() {

        return mNetworkCode;
    }

    public String getNetworkId() {

        return mNetworkId;
    }

    public String getOriginatingNumber() {

        return mOriginatingNumber;
    }

    public String getPushType() {

        return mPushType;
    }

    public String getTerminatingNumber() {

        return mTerminatingNumber;
    }

    public void setCallerName(final String callerName) {

        mCallerName = callerName;
    }

    public void setMessageType(final String messageType) {

        mMessageType = messageType;
    }

    public void setNetworkCode(final String networkCode) {

        mNetworkCode = networkCode;
    }

    public void setNetworkId(final String networkId) {

        mNetworkId = networkId;
    }

    public void setOriginatingNumber(final String originatingNumber) {

        mOriginatingNumber = originatingNumber;
    }

    public void setPushType(final String pushType) {

        mPushType = pushType;
    }

    public void setTerminatingNumber(final String terminatingNumber) {

        mTerminatingNumber = terminatingNumber;
    }

    @NonNull
    @Override
    public String toString() {

        // Example: pushType REGULAR and messageType PUSH_CALL, with the rest null, give "mPushType
        // : REGULAR\nmMessageType : PUSH_CALL\n". With every field null the result is the empty
        // string. Each included line ends with a newline, the last one too.
        StringBuilder stringBuilder = new StringBuilder();

        if (mPushType != null) {
            stringBuilder.append("mPushType : ");
            stringBuilder.append(mPushType);
            stringBuilder.append("\n");
        }

        if (mOriginatingNumber != null) {
            stringBuilder.append("mOriginatingNumber : ");
            stringBuilder.append(mOriginatingNumber);
            stringBuilder.append("\n");
        }

        if (mTerminatingNumber != null) {
            stringBuilder.append("mTerminatingNumber : ");
            stringBuilder.append(mTerminatingNumber);
            stringBuilder.append("\n");
        }

        if (mMessageType != null) {
            stringBuilder.append("mMessageType : ");
            stringBuilder.append(mMessageType);
            stringBuilder.append("\n");
        }

        if (mCallerName != null) {
            stringBuilder.append("mCallerName : ");
            stringBuilder.append(mCallerName);
            stringBuilder.append("\n");
        }

        if (mNetworkCode != null) {
            stringBuilder.append("mNetworkCode : ");
            stringBuilder.append(mNetworkCode);
            stringBuilder.append("\n");
        }

        if (mNetworkId != null) {
            stringBuilder.append("mNetworkId : ");
            stringBuilder.append(mNetworkId);
            stringBuilder.append("\n");
        }

        return stringBuilder.toString();
    }
}
