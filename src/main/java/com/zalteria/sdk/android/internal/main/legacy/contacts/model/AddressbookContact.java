package com.zalteria.sdk.android.internal.main.legacy.contacts.model;

/**
 * One phone number of an address book contact, as cached in the addressbook contacts table.
 */
public class AddressbookContact {
	public long contactId;
	public String number;

	public AddressbookContact(long contactId, String number) {
		this.contactId = contactId;
		this.number = number;
	}
}
