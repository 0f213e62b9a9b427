/*
 * Carries a signed-in user's domain credentials, identifiers and state as public fields that
 * callers read and write directly.
 */
package com.zalteria.sdk.android;

/**
 * This object holds user details
 */
public class ZKSignInUser {
    public String domainName;
    public String domainUserName;
    public String domainPassword;
    public String user;
    public String customerId;
    public String lastArchiveId;
    public String firstLoginTime;
    public String userToken;
    public int state;

    @Override
    public String toString() {
        // Prints domainPassword and userToken as **** and shows the field user under the label
        // userName.
        String userDetail = "domainName = " + domainName +
                ", domainUserName = " + domainUserName +
                ", domainPassword = ****" +
                ", userName = " + user +
                ", customerId = " + customerId +
                ", lastArchiveId = " + lastArchiveId +
                ", firstLoginTime = " + firstLoginTime +
                ", userToken = ****" +
                ", state = " + state;
        return userDetail;
    }
}
