/*
 * Builds cursors over address-book numbers that belong to a country other than the user's own and
 * to people not known as Zalteria users, and keeps the last scan in a static list for reuse. query
 * picks the path. With no filter it reuses the cached list or rescans through
 * getInternationalData, which fills the cache. With a filter it matches each cached contact's
 * toString text, scanning first if nothing is cached. All cursors share MY_CURSOR_FIELDS, whose
 * column order the IDX_ constants and readIntlContactFromCursor rely on, while
 * getFreeContactInInternationalFormatForIM lists only Zalteria users and neither reads nor writes
 * the cache.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.innerapi.ZKIntlContact;
import com.zalteria.sdk.android.internal.main.ZKAddressBookAccessor;

import java.util.ArrayList;

public class InternationalContactsProvider {

    private static final String TAG = "InternationalContactsProvider";
    private static final boolean DBG = false;

    /**
     * Holds the contacts from the last completed getInternationalData scan; null means none yet or
     * cleared. Readers copy it into a local first, so a clearCacheData call does not affect a list
     * already being walked.
     */
    private static ArrayList<ZKIntlContact> mCacheIntContact = null;

    public static void clearCacheData() {
        // The next unfiltered query then rescans the address book.
        mCacheIntContact = null;
    }

    private static Cursor getCursorFromCachedData() {
        IntlContactsMatrixCursor matrixCursor = new IntlContactsMatrixCursor(MY_CURSOR_FIELDS);
        ArrayList<ZKIntlContact> listOfInternationalContacts = mCacheIntContact;
        if (listOfInternationalContacts != null) {
            // Row ids here start at 0 and follow list order.
            long nIndex = 0;
            for (int i = 0; i < listOfInternationalContacts.size(); i++) {
                ZKIntlContact intlContact = listOfInternationalContacts.get(i);
                matrixCursor.addRow(getObjectUsingZKIntlContact(nIndex++, intlContact));
            }
        }
        return matrixCursor;
    }

    private static Cursor getCursorFromCachedDataWithFilter(String filter) {
        IntlContactsMatrixCursor matrixCursor = new IntlContactsMatrixCursor(MY_CURSOR_FIELDS);
        // The filter is lower-cased and trimmed and each contact's text is lower-cased, so
        // matching ignores case and surrounding spaces. query only sends non-empty filters here.
        filter = filter.toLowerCase().trim();
        ArrayList<ZKIntlContact> listOfInternationalContacts = mCacheIntContact;
        if (listOfInternationalContacts == null) {
            // Only the cache side effect is used and the returned cursor is discarded. If no ISO
            // code is stored, the cache stays null and the result is empty.
            getInternationalData(null);
            listOfInternationalContacts = mCacheIntContact;
        }
        if (listOfInternationalContacts != null) {
            int nIndex = 0;
            for (int i = 0; i < listOfInternationalContacts.size(); i++) {
                ZKIntlContact contact = listOfInternationalContacts.get(i);
                if (contact.toString().toLowerCase().contains(filter)) {
                    matrixCursor.addRow(getObjectUsingZKIntlContact(nIndex, contact));
                }
                // The index advances for every contact, matched or not, so a row keeps the id of
                // its position in the full list; matches at positions 0 and 3 get ids 0 and 3.
                nIndex++;
            }
        }
        return matrixCursor;
    }

    /**
     * Lists numbers of Zalteria users only, the opposite of getInternationalData. Row ids start at 1,
     * and the region column is null.
     */
    public static Cursor getFreeContactInInternationalFormatForIM() {
        MatrixCursor matrixCursor = new IntlContactsMatrixCursor(MY_CURSOR_FIELDS);
        long nIndex = 0;

        Cursor cursor = ZKAddressBookAccessor.getCursorForAllNumbers(null);

        // With no cursor the result is an empty cursor, not null.
        if (cursor == null) {
            return matrixCursor;
        }

        while (cursor.moveToNext()) {

            String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            if (TextUtils.isEmpty(phoneNumber)) {
                continue;
            }

            long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            //Need to add only contacts which are FREE
            boolean isZalteriaUser = ContactsZalteriaInfoCacher.isPeopleZalteriaUser(contactId);
            if (!isZalteriaUser) {
                continue;
            }

            nIndex++;
            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String contactLookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

            // The region column is left null because this path does no number parsing.
            matrixCursor.addRow(new Object[]{nIndex, contactId, displayName, contactLookupKey, phoneNumber, null});
        }
        cursor.close();
        return matrixCursor;
    }

    /**
     * Keeps numbers that are valid, outside the user's own country and not Zalteria users. Row ids
     * start at 1.
     */
    private static Cursor getInternationalData(String selection) {
        ArrayList<ZKIntlContact> listOfInternationalContacts = new ArrayList<>();
        IntlContactsMatrixCursor matrixCursor = new IntlContactsMatrixCursor(MY_CURSOR_FIELDS);
        String isoCode = SettingsManager.getInstance().getIsoCode();
        // Without the user's own ISO code no number can be judged foreign, so an empty cursor is
        // returned and the cache is left as it was.
        if (TextUtils.isEmpty(isoCode)) {
            return matrixCursor;
        }
        // One detail object is reused, and the utility call fills it for each row.
        ZKPhoneNumberUtil.PhoneNumberDetailInfo detailInfo = new ZKPhoneNumberUtil.PhoneNumberDetailInfo();
        Cursor cursor = ZKAddressBookAccessor.getCursorForAllNumbers(selection);
        if (cursor == null) {
            return matrixCursor;
        }

        long nIndex = 0;
        while (cursor.moveToNext()) {
            String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            if (TextUtils.isEmpty(phoneNumber)) {
                continue;
            }
            ZKPhoneNumberUtil.toLeadingPlugsFormatAndGetCountryISO(phoneNumber, detailInfo);
            if (!detailInfo.isValid) {
                continue;
            }
            String regionCode = detailInfo.countryISO;
            // Numbers in the user's own region are skipped here, and invalid ones are skipped
            // above.
            if (isoCode.equals(regionCode)) {
                continue;
            }
            long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            // Zalteria users are skipped
            boolean isZalteriaUser = ContactsZalteriaInfoCacher.isPeopleZalteriaUser(contactId);
            if (isZalteriaUser) {
                continue;
            }

            nIndex++;
            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String contactLookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

            ZKIntlContact intlContact = new ZKIntlContact();
            intlContact.setContactId(contactId);
            intlContact.setDisplayName(displayName);
            intlContact.setLookupKey(contactLookupKey);
            intlContact.setPhoneNumber(phoneNumber);
            intlContact.setRegionCode(regionCode);

            // The cursor row and the cached contact come from the same values, so a later cursor
            // built from the cache differs only in ids, which start at 0 there.
            matrixCursor.addRow(getObjectUsingZKIntlContact(nIndex, intlContact));
            listOfInternationalContacts.add(intlContact);
        }

        cursor.close();

        // Replaces the cache as a whole, even with an empty list when no number qualifies.
        mCacheIntContact = listOfInternationalContacts;

        return matrixCursor;
    }

    public static Object[] getObjectUsingZKIntlContact(long index, ZKIntlContact intlContact) {
        return new Object[]{index, intlContact.getContactId(), intlContact.getDisplayName(), intlContact.getLookupKey(), intlContact.getPhoneNumber(), intlContact.getRegionCode()};
    }

    public static Cursor query(String filter) {
        if (TextUtils.isEmpty(filter)) {
            ArrayList<ZKIntlContact> listOfInternationalContacts = mCacheIntContact;
            // An empty cached list is treated like no cache, so an address book with no qualifying
            // numbers is rescanned on every unfiltered query.
            if (listOfInternationalContacts == null || listOfInternationalContacts.size() <= 0) {
                return getInternationalData(null);
            }
            return getCursorFromCachedData();
        }
        return getCursorFromCachedDataWithFilter(filter);
    }

    /**
     * Column positions in MY_CURSOR_FIELDS; changing that array's order means changing these
     * constants and getObjectUsingZKIntlContact together.
     */
    private static final int IDX_ID = 0;
    private static final int IDX_CONTACT_ID = 1;
    private static final int IDX_DISPLAY_NAME = 2;
    private static final int IDX_CONTACT_LOOKUP_KEY = 3;
    private static final int IDX_PHONE_NUMBER = 4;
    private static final int IDX_REGION_CODE = 5;

    private static final String REGION_CODE_FIELD = "region_code";


    private static final String[] MY_CURSOR_FIELDS = new String[]{
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            REGION_CODE_FIELD,
    };


    /**
     * Reads the cursor's current row, which the caller must have positioned. Zalteria status is
     * looked up live, not read from the cursor.
     */
    public static ZKIntlContact readIntlContactFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }


        // Reads by fixed position, so the cursor must have the MY_CURSOR_FIELDS layout.
        long contactId = cursor.getLong(IDX_CONTACT_ID);
        String contactName = cursor.getString(IDX_DISPLAY_NAME);
        String contactLookupKey = cursor.getString(IDX_CONTACT_LOOKUP_KEY);
        String phoneNumber = cursor.getString(IDX_PHONE_NUMBER);
        String regionCode = cursor.getString(IDX_REGION_CODE);
        boolean isZalteriaUser = ContactsZalteriaInfoCacher.isPeopleZalteriaUser(contactId);

        ZKIntlContact intlContact = new ZKIntlContact();
        intlContact.setContactId(contactId);
        intlContact.setDisplayName(contactName);
        intlContact.setLookupKey(contactLookupKey);
        intlContact.setZalteriaUser(isZalteriaUser);
        intlContact.setPhoneNumber(phoneNumber);
        intlContact.setRegionCode(regionCode);
        // Same-reseller is set to the same value as the Zalteria flag.
        intlContact.setSameReseller(isZalteriaUser);


        return intlContact;
    }


    private static class IntlContactsMatrixCursor extends MatrixCursor {

        public IntlContactsMatrixCursor(String[] columns) {
            super(columns);
        }

        @Override
        public boolean requery() {
            return super.requery();
        }
    }
}
