package com.zalteria.sdk.android.internal.main.legacy.contacts;

import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Read access to the device address book. Every contact cursor has the columns of
 * PROJECTION_CONTACTS_SUMMARY in that order (contact id, display name, lookup key), which
 * ZKAddressBookAccessor.readContactFromCursor reads by position; the caller closes it.
 */
public abstract class ContactAccessor {

	public static final String[] PROJECTION_CONTACTS_SUMMARY = {
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.Contacts.LOOKUP_KEY
	};

	/**
	 * @return every contact with at least one phone number, in display name order
	 */
	public abstract Cursor getAllContacts();

	/**
	 * @return the contacts with a phone number whose display name contains the constraint
	 */
	public abstract Cursor getContactsByConstraint(String constraint);

	/**
	 * @return the starred contacts with a phone number
	 */
	public abstract Cursor getFavoriteContacts();

	/**
	 * @return a one-row cursor for the contact, or null when it has no phone number
	 */
	public abstract Cursor getContact(long contactId);

	/**
	 * @return the phone rows of the contact; the number is in column "data1"
	 */
	public abstract Cursor getContactNumbers(long contactId);

	/**
	 * @return the id of the contact that has the phone number, or -1 when none has it
	 */
	public abstract long getContactIdFromNumber(String phoneNumber);

	/**
	 * Forgets the lookups kept from earlier calls, so the next ones read the address book again.
	 */
	public abstract void removeCacheParams();
}
