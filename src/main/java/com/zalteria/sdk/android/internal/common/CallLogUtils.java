/*
 * Holds the last call id and a video-call flag in static fields shared across the process. They
 * start as null and false and are read and written through plain unsynchronized accessors.
 */
package com.zalteria.sdk.android.internal.common;

public class CallLogUtils {
    protected static final String TAG = "[SDK] -" + CallLogUtils.class.getSimpleName();
    protected static final boolean DBG = false;

    private static String mLastCallId = null;
    private static boolean mIsVideoCall = false;

    public static boolean isVideoCall() {
        return mIsVideoCall;
    }

    public static void setIsVideoCall(boolean mIsVideoCall) {
        CallLogUtils.mIsVideoCall = mIsVideoCall;
    }

    public static void setLastCallId(String callId) {
        CallLogUtils.mLastCallId = callId;
    }

    public static String getLastCallId() {
        return mLastCallId;
    }
}
