/*
 * Turns phone-number rows from the Android contacts provider into summary cursors with one row per
 * contact. Each public method queries phone rows: all numbers, a display-name filter, starred
 * contacts, or a single contact id. getContact copies one row directly. The other three pass their
 * cursor to generateContactCursorByPhoneCursor, which drops rows with empty numbers and repeated
 * contact ids. The source cursor is closed before returning, so callers get an in-memory
 * MatrixCursor that they must close themselves.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKAddressBookAccessor;
import com.zalteria.sdk.android.internal.main.legacy.contacts.ContactAccessor;

import java.util.HashSet;

public class SimulatedContactsProvider {

	/**
	 * Keeps the first row seen for each contact id, so the query's sort order decides which
	 * display name and lookup key survive. For example, rows (7, Ann, 555), (7, Ann, 556) and (9,
	 * Bo, empty) yield one row for 7 and none for 9. Null or empty input gives an empty cursor
	 * with the same columns, never null.
	 */
	private static Cursor generateContactCursorByPhoneCursor(final Cursor phoneCursor) {
		
		if (phoneCursor == null) {
			return new MatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY, 0);
		}
		final int phoneCount = phoneCursor.getCount();
		if (phoneCount == 0) {
			return new MatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY, 0);
		}
		
		// Position before the first row so the loop below visits every row
		phoneCursor.moveToPosition(-1);
		final MatrixCursor contactCursor = new MatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY, phoneCount);
		final HashSet<Long> idList = new HashSet<Long>(phoneCount);
		
		final int numberColumnIndex = phoneCursor.getColumnIndex(Phone.NUMBER);
		while (phoneCursor.moveToNext()) {
			// If the number column is missing (index -1), this test is skipped and every row is
			// kept. The test runs before the id check, so an empty-number row does not block a
			// later row of the same contact.
			if (numberColumnIndex != -1 && TextUtils.isEmpty(phoneCursor.getString(numberColumnIndex))) {
				continue;
			}
			final long id = phoneCursor.getLong(phoneCursor.getColumnIndex(Phone.CONTACT_ID));
			if (idList.contains(id)) continue;
			idList.add(id);
			
			final String name = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DISPLAY_NAME));
			final String lookup_key = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.LOOKUP_KEY));
			
			// The values fill the PROJECTION_CONTACTS_SUMMARY columns by position, as id, display
			// name and lookup key.
			contactCursor.addRow(new Object[]{id, name, lookup_key});
		}
		
		return contactCursor;
	
	}


	public static Cursor getAllContacts() {
		
		final Cursor phoneCursor = ZKAddressBookAccessor.getCursorForAllNumbers(null);
		final Cursor contactCursor = generateContactCursorByPhoneCursor(phoneCursor);
		
		if (phoneCursor != null) {
			phoneCursor.close();
		}
		
		return contactCursor;
	}

	public static Cursor getContactsByConstraint(String pConstraint) {
		
		String selection = null;
		String[] selectionArgs = null;
		// The constraint is trimmed in place. A null, empty or whitespace-only constraint leaves
		// selection null, so every phone row is returned. Otherwise "ann" becomes the argument
		// "%ann%", which matches names containing it anywhere.
		if (pConstraint != null && !TextUtils.isEmpty(pConstraint = pConstraint.trim())) {
			final StringBuilder sb = new StringBuilder();
			sb.append("(").append(Phone.DISPLAY_NAME).append(" LIKE ?").append(")");
			
			selection = sb.toString();
			selectionArgs = new String[1];
			selectionArgs[0] = "%" + pConstraint + "%";
		}
			
		
		final Uri uri = Phone.CONTENT_URI;
		final ContentResolver cr = ZalteriaSDK.getApplicationContext().getContentResolver();
		final String sortOrder = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		
		final Cursor phoneCursor = cr.query(uri, null, selection, selectionArgs, sortOrder);
		final Cursor contactCursor = generateContactCursorByPhoneCursor(phoneCursor);
		
		if (phoneCursor != null) {
			phoneCursor.close();
		}
		
		return contactCursor;
	}
	
	public static Cursor getFavoriteContacts() {
		final String selection = Phone.STARRED + "=1";
		
		final Uri uri = Phone.CONTENT_URI;
		final ContentResolver cr = ZalteriaSDK.getApplicationContext().getContentResolver();
		final String sortOrder = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		
		final Cursor phoneCursor = cr.query(uri, null, selection, null, sortOrder);
		final Cursor contactCursor = generateContactCursorByPhoneCursor(phoneCursor);
		
		if (phoneCursor != null) {
			phoneCursor.close();
		}
		
		return contactCursor;
		
	}

	public static Cursor getContact(long contactIdLong) {
		final Context context = ZalteriaSDK.getApplicationContext();
		final String contactId = String.valueOf(contactIdLong);
		final ContentResolver cr = context.getContentResolver();
		final Uri uri = Phone.CONTENT_URI;
		// Unlike the other methods, this returns null rather than an empty cursor when the query
		// fails or the contact has no phone rows. Only the first phone row is read.
		final Cursor phoneCursor = cr.query(uri, ContactAccessor.PROJECTION_CONTACTS_SUMMARY, Phone.CONTACT_ID + "=?", new String[] { contactId }, null);

		if (phoneCursor == null) {
			return null;
		}

		if (phoneCursor.moveToFirst() == false) {
			phoneCursor.close();
			return null;
		}

		final String name = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DISPLAY_NAME));
		final String lookup_key = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.LOOKUP_KEY));

		phoneCursor.close();

		final MatrixCursor contactCursor = new MatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY, 1);
		contactCursor.addRow(new Object[] { contactIdLong, name, lookup_key });

		return contactCursor;
	}

}
