/*
 * Holds invitation reward data in public fields set by callers; toString gives Object's default
 * form, not the field values.
 */
package com.zalteria.sdk.android.internal.innerapi.model;

public class InvitationRewardInfo {
    public boolean hasInvitationReward;
    public String  invitationTitle;
    public String  invitationRewardDetail;
    public String  signupRewardDetail;

    public InvitationRewardInfo() {
        super();
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
