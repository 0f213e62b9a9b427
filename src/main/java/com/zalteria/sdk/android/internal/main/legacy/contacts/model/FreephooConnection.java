package com.zalteria.sdk.android.internal.main.legacy.contacts.model;

/**
 * One row of the Zalteria connections table: an address book number and what the server said
 * about it. sameReseller and otherCapabilities are capability values, greater than 0 when the
 * number has them; profileImage is the name of the contact's avatar image, if any.
 */
public class FreephooConnection {
	public long contactId;
	public int freephooId;
	public String number;
	public int sameReseller;
	public int otherCapabilities;
	public String profileImage;
}
