/*
 * Holds two static sets loaded from ZalteriaConnectionDAO: same-reseller contact ids and phone
 * numbers. These sets answer membership checks and filter address-book rows into summary cursors.
 * checkForUpdate loads both sets lazily when the id set is null or empty, and updateCache reloads
 * them on demand. Each cursor builder walks every source row, keeps rows whose contact id is in
 * the id set, and closes the source cursor before returning.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKContactsManager;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKAddressBookAccessor;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;
import com.zalteria.sdk.android.internal.main.legacy.contacts.ContactAccessor;

import java.util.HashSet;

public class ContactsSameConnectionsProvider {

	private static volatile HashSet<Long> mSameConnectionPeopleIds = new HashSet<Long>();
	private static volatile HashSet<String> mSameConnectionPhoneNumbers = new HashSet<String>();

	private static void checkForUpdate() {

		// An empty id set triggers a reload on every call. The phone set is refreshed along with
		// it, but its own emptiness is never checked.
		if ((mSameConnectionPeopleIds == null) || (mSameConnectionPeopleIds.isEmpty())) {
			updateCache();
		}
	}

	private static class SameContactsMatrixCursor extends MatrixCursor {

		public SameContactsMatrixCursor(String[] columnNames) {
			super(columnNames);
		}

		@Override
		public boolean requery() {
			return super.requery();
		}
	}

	/**
	 * Returns the cursor to the Same Zalteria Connections the user is
	 * having.
	 * 
	 * @return the cursor on result set of Zalteria Contacts or Non-Zalteria contacts.
	 */
	public static Cursor getSameConnectionsCursor() {

		SameContactsMatrixCursor cursor = new SameContactsMatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY);

		Cursor aContactsCursor = ZKAddressBookAccessor.getContactAccessor().getAllContacts();

		if (aContactsCursor == null) {
			return cursor;
		}

		if (aContactsCursor.getCount() == 0) {
			aContactsCursor.close();
			return cursor;
		}

		if (aContactsCursor.moveToFirst()) {

			// The sets are loaded here only when the source cursor has at least one row.
			checkForUpdate();

			ZKContactsManager zalteriaManager = ZalteriaSDK.getContactsManager();

			// The volatile field is read once, so every row is tested against one set even if
			// updateCache replaces the field mid-loop.
			HashSet<Long> aSameConnectionIds = mSameConnectionPeopleIds;
			do {
				ZKContact aContact = zalteriaManager.readContactFromCursor(aContactsCursor);
				if (aSameConnectionIds.contains(aContact.getContactId())) {
					
					cursor.addRow(new Object[] { aContact.getContactId(), aContact.getDisplayName(), aContact.getLookupKey() });

				}
			} while (aContactsCursor.moveToNext());
		}

		aContactsCursor.close();
		return cursor;
	}

	public static boolean isSameResellerContactId(long contactId) {
		checkForUpdate();
		return mSameConnectionPeopleIds.contains(contactId);
	}

	public static boolean isSameResellerNumbers(String number) {
		if (number == null)
			return false;

		// Only one leading '+' is stripped, so "+15550100" is looked up as "15550100". Any other
		// prefix is kept as given.
		String looseNumber = number;
		if (looseNumber.startsWith("+")) {
			looseNumber = looseNumber.substring(1);
		}
		
		checkForUpdate();
		return mSameConnectionPhoneNumbers.contains(looseNumber);
	}

	public static void updateCache() {
		ZalteriaConnectionDAO aAccessor = ZalteriaConnectionDAO.getInstance();
		mSameConnectionPeopleIds = aAccessor.getAllSameResellerContactId();
		// The two fields are assigned one after the other, not together. A reader between the
		// assignments sees new ids alongside old numbers.
		mSameConnectionPhoneNumbers = aAccessor.getAllSameResellerPhoneNumbers();
	}
	
	public static Cursor getSameConnectionsCursor(String constraint) {

		SameContactsMatrixCursor cursor = new SameContactsMatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY);

		// Rows come from getContactsCursorByConstraint instead of getAllContacts. The filtering
		// that follows is the same.
		Cursor aContactsCursor = ZKAddressBookAccessor.getContactsCursorByConstraint(constraint);

		if (aContactsCursor == null) {
			return cursor;
		}

		if (aContactsCursor.getCount() == 0) {
			aContactsCursor.close();
			return cursor;
		}

		if (aContactsCursor.moveToFirst()) {

			checkForUpdate();

			ZKContactsManager zalteriaManager = ZalteriaSDK.getContactsManager();

			HashSet<Long> aSameConnectionIds = mSameConnectionPeopleIds;
			do {
				ZKContact aContact = zalteriaManager.readContactFromCursor(aContactsCursor);
				if (aSameConnectionIds.contains(aContact.getContactId())) {
					
					cursor.addRow(new Object[] { aContact.getContactId(), aContact.getDisplayName(), aContact.getLookupKey() });

				}
			} while (aContactsCursor.moveToNext());
		}

		aContactsCursor.close();
		return cursor;
	}

}
