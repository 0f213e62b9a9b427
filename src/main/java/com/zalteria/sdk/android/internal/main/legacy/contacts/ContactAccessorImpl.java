package com.zalteria.sdk.android.internal.main.legacy.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.main.contacts.SimulatedContactsProvider;

import java.util.HashMap;

/**
 * ContactAccessor over ContactsContract. Contact lists are built from the phone rows of the
 * address book (SimulatedContactsProvider), one row per contact. Number to contact id lookups go
 * through ContactsContract.PhoneLookup and are kept until removeCacheParams.
 */
public class ContactAccessorImpl extends ContactAccessor {

	private final Context mContext;

	/**
	 * Phone number to contact id (-1 for no contact), filled by getContactIdFromNumber.
	 */
	private final HashMap<String, Long> mContactIdByNumber = new HashMap<String, Long>();

	public ContactAccessorImpl(Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	public Cursor getAllContacts() {
		return SimulatedContactsProvider.getAllContacts();
	}

	@Override
	public Cursor getContactsByConstraint(String constraint) {
		return SimulatedContactsProvider.getContactsByConstraint(constraint);
	}

	@Override
	public Cursor getFavoriteContacts() {
		return SimulatedContactsProvider.getFavoriteContacts();
	}

	@Override
	public Cursor getContact(long contactId) {
		return SimulatedContactsProvider.getContact(contactId);
	}

	@Override
	public Cursor getContactNumbers(long contactId) {
		return mContext.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone._ID,
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.TYPE },
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
				new String[] { String.valueOf(contactId) }, null);
	}

	/**
	 * Without permission to read contacts, or for an empty number, the answer is -1.
	 */
	@Override
	public long getContactIdFromNumber(String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber) || !PermissionHelper.hasContactReadPermission(mContext)) {
			return -1;
		}
		synchronized (mContactIdByNumber) {
			Long cached = mContactIdByNumber.get(phoneNumber);
			if (cached != null) {
				return cached;
			}
		}

		long contactId = -1;
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cursor = mContext.getContentResolver().query(uri,
				new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					contactId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}

		synchronized (mContactIdByNumber) {
			mContactIdByNumber.put(phoneNumber, contactId);
		}
		return contactId;
	}

	@Override
	public void removeCacheParams() {
		synchronized (mContactIdByNumber) {
			mContactIdByNumber.clear();
		}
	}
}
