/*
 * Groups one call's state in public mutable fields with no methods, including its latest status
 * intent.
 */
package com.zalteria.sdk.android.model;

import android.content.Intent;

import com.zalteria.sdk.android.ZKProfile;

public class ZKCall {
    public int callId;
    public ZKProfile profile;
    public String mobileNumber;
    public boolean isIncoming;
    public boolean isPSTNCall;
    public long callConnectedTime;
    public Intent lastCallStatus;
}
