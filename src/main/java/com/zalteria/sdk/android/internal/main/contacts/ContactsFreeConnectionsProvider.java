package com.zalteria.sdk.android.internal.main.contacts;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKContactsManager;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKAddressBookAccessor;
import com.zalteria.sdk.android.internal.main.legacy.contacts.ContactAccessor;

public class ContactsFreeConnectionsProvider {

	private static final String TAG = "ContactsFreeConnectionsProvider";
	private static final boolean DBG = false;

	private static class FreeContactsMatrixCursor extends MatrixCursor {

		public FreeContactsMatrixCursor(String[] columnNames) {
			super(columnNames);
		}

		@Override
		public boolean requery() {
			return super.requery();
		}

	}

	/**
	 * Returns the cursor to the Free zalteria Connections the user is having. That
	 * is, the 'Zalteria Users' from the Address Book.If you set the ZalteriaConnected
	 * parameter false, it returns 'Not Zalteria Users'
	 * 
	 * @param zalteriaConnected
	 *            : Set it to true to have the Connections that the user is
	 *            having,false otherwise.
	 * @param constraint : for filtering contacts.
	 * @return the cursor on result set of Zalteria Contacts or Non-Zalteria contacts.
	 */
	public static Cursor getZarrkConnectionsCursor(boolean zalteriaConnected, String constraint) {

		// Always returns a non-null cursor, which the caller must close. Rows follow
		// PROJECTION_CONTACTS_SUMMARY: id, display name, lookup key.
		FreeContactsMatrixCursor cursor = new FreeContactsMatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY);

		
		Cursor mContactsCursor = null;
		
		// A null or empty constraint means all contacts.
		if(TextUtils.isEmpty(constraint)) {
			mContactsCursor = ZKAddressBookAccessor.getContactAccessor().getAllContacts();
		} else {
			mContactsCursor = ZKAddressBookAccessor.getContactAccessor().getContactsByConstraint(constraint);
		}
		
		if (mContactsCursor == null) {
			return cursor;
		}

		// An empty source cursor is closed here because nothing below runs for it.
		if (mContactsCursor.getCount() == 0) {
			mContactsCursor.close();
			return cursor;
		}

		if (mContactsCursor.moveToFirst()) {

			ZKContactsManager zalteriaManager = ZalteriaSDK.getContactsManager();
			do {
				ZKContact aContact = zalteriaManager.readContactFromCursor(mContactsCursor);

				// Keeps Zalteria users when zalteriaConnected is true and non-users when it is false.
				if (zalteriaConnected == aContact.isZalteriaUser()) {

					cursor.addRow(new Object[] { aContact.getContactId(), aContact.getDisplayName(), aContact.getLookupKey() });

				}

			} while (mContactsCursor.moveToNext());

		}

		// The source cursor is closed once its rows have been copied. The returned cursor does not
		// depend on it.
		mContactsCursor.close();
		return cursor;
	}
	
	
	public static Cursor getZarrkConnectionsCursor(boolean zalteriaConnected) {
		// A null constraint lists every contact.
		return getZarrkConnectionsCursor(zalteriaConnected, null);
	}

}
