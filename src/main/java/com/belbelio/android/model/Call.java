/*
 * Mutable holder for one call's state: its id, number, PSTN and direction flags, last status
 * intent, connect time and profile.
 */
package com.belbelio.android.model;

import android.content.Intent;

import com.zalteria.sdk.android.ZKProfile;

public class Call {

    public int callId;
    public String mobileNumber;
    public boolean isPSTNCall;
    public boolean isIncoming;
    public Intent lastCallStatus;
    public long callConnectedTime;
    public ZKProfile profile;
}
