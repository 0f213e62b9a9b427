/*
 * Builds a cursor of address-book contacts limited to those linked to the current active profile.
 * It reads either all contacts or those matching a constraint, checks each one against the
 * profile-contact relation table, and copies the id, display name and lookup key of each match
 * into an in-memory MatrixCursor. An empty cursor, never null, comes back when there are no
 * contacts, no active profile, or a SIM profile.
 */
package com.zalteria.sdk.android.internal.profile;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKContactsManager;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKAddressBookAccessor;
import com.zalteria.sdk.android.internal.main.dao.ProfileContactRelDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.legacy.contacts.ContactAccessor;

public class ProfileContactsProvider {

    private static final String TAG = "ProfileContactsProvider";
    private static final boolean DBG = false;

    /**
     * Adds no behaviour of its own; requery defers straight to MatrixCursor.
     */
    private static class ContactsMatrixCursor extends MatrixCursor {

        public ContactsMatrixCursor(String[] columnNames) {
            super(columnNames);
        }

        @Override
        public boolean requery() {
            return super.requery();
        }
    }

    /**
     * TextUtils.isEmpty treats null as empty, so a null or "" constraint lists all contacts. Row
     * order follows the source cursor.
     */
    public static Cursor getProfileContacts(String constraint) {
        // addRow throws IllegalArgumentException unless each row has exactly as many values as
        // this projection has columns. The rows built below supply three values: id, display name
        // and lookup key, in that order.
        MatrixCursor matrixCursor = new ContactsMatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY);

        Cursor cursor;
        if (TextUtils.isEmpty(constraint)) {
            cursor = ZKAddressBookAccessor.getContactAccessor().getAllContacts();
        } else {
            cursor = ZKAddressBookAccessor.getContactAccessor().getContactsByConstraint(constraint);
        }
        if (cursor == null) {
            return matrixCursor;
        }
        int count = cursor.getCount();
        if (count == 0) {
            cursor.close();
            return matrixCursor;
        }
        boolean moveToFirst = cursor.moveToFirst();
        if (moveToFirst) {
            // The active profile is looked up only once the source has rows, so an empty result
            // costs no profile query.
            ZKProfile profile = ProfileDAO.getInstance().getCurrentActiveProfile();
            if (profile == null) {
                cursor.close();
                return matrixCursor;
            }

            // Every path that returns early closes the source cursor first; the caller owns and
            // must close the returned cursor.
            if (profile.isSimProfile()) {// no need to add contacts.
                cursor.close();
                return matrixCursor;
            }

            long profileId = profile.getId();

            ZKContactsManager manager = ZalteriaSDK.getContactsManager();
            do {
                ZKContact contact = manager.readContactFromCursor(cursor);

                // Makes one relation lookup per source row, so the cost grows with the size of the
                // address book, not with the number of matches.
                if (ProfileContactRelDAO.getInstance().isContactExists(profileId, contact.getContactId())) {
                    Object[] row = new Object[]{contact.getContactId()
                            , contact.getDisplayName()
                            , contact.getLookupKey()};
                    matrixCursor.addRow(row);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return matrixCursor;
    }
}
