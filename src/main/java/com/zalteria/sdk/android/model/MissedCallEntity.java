/*
 * Carries one missed call in public mutable fields, all set by the constructor: the caller's
 * number, a timestamp, a profile number and a call id.
 */
package com.zalteria.sdk.android.model;

public class MissedCallEntity {
    public String phoneNumber;
    public long timestamp;
    public String profileNumber;
    public String callId;

    public MissedCallEntity(String phoneNumber, long timestamp, String profileNumber, String callId) {
        this.phoneNumber = phoneNumber;
        this.timestamp = timestamp;
        this.profileNumber = profileNumber;
        this.callId = callId;
    }
}
