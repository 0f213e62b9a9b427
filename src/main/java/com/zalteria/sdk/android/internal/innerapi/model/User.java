/*
 * Holds an account's domain credentials, identifiers, token and an integer state in public fields
 * that callers set directly.
 */
package com.zalteria.sdk.android.internal.innerapi.model;

public class User {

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
		// Prints *** for domainPassword and userToken when they are set and null when they are
		// not, so neither secret appears in the text. The user field is printed under the label
		// userName.
		return "domainName = "      + this.domainName + ", " +
				"domainUserName = "  + this.domainUserName + ", " +
				"domainPassword = "  + (this.domainPassword == null ? null : "***") + ", " +
				"userName = "        + this.user + ", " +
				"customerId = "      + this.customerId + ", " +
				"lastArchiveId = "   + this.lastArchiveId + ", " +
				"firstLoginTime = "  + this.firstLoginTime + ", " +
				"userToken = "       + (this.userToken == null ? null : "***") + ", " +
				"state = "           + this.state;
	}
}
