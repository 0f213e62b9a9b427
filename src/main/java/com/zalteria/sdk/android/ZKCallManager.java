package com.zalteria.sdk.android;

import android.content.Intent;

public interface ZKCallManager {

    /**
     * Listener for call events: a second incoming call with its caller id, status changes carried
     * in an Intent, and call duration updates given as a string.
     */
    public interface ZKCallStatusListener {

        /**
         * Callback will be executed once second call is received.
         *
         * @param callerID caller identifier
         */
        void receivedSecondaryCall(String callerID);

        /**
         * Callback will be executed once the call status changes
         *
         * @param intent status intent
         */
        void statusChange(Intent intent);

        /**
         * Callback will be executed to notify SDK users to update call duration
         *
         * @param timeStr time of call
         */
        void updateCallTime(String timeStr);
    }

}
