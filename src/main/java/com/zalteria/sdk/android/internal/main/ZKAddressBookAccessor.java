/*
 * Static helpers that read the device address book through the Android contacts provider and turn
 * its rows into ZKContact and ZKIdentifier objects, each marked with Zalteria-user and
 * same-reseller flags from the contacts cachers. Lookups of contacts by phone number go through a
 * static map keyed by the number as passed in and by its leading-plus form; only
 * clearContactsCache empties it. Contact-list cursors come from a lazily created
 * ContactAccessorImpl or from ContactsFreeConnectionsProvider, depending on the filter type, and
 * the mobile-only variant copies the rows it keeps into an in-memory MatrixCursor. Most entry
 * points first check a contacts permission and return an empty string, an empty list or null when
 * it is missing.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKContactsManager;
import com.zalteria.sdk.android.ZKIdentifier;
import com.zalteria.sdk.android.ZKPhoneNumber;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.main.contacts.ContactsFreeConnectionsProvider;
import com.zalteria.sdk.android.internal.main.contacts.ContactsSameConnectionsProvider;
import com.zalteria.sdk.android.internal.main.contacts.ContactsZalteriaInfoCacher;
import com.zalteria.sdk.android.internal.main.legacy.contacts.ContactAccessor;
import com.zalteria.sdk.android.internal.main.legacy.contacts.ContactAccessorImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZKAddressBookAccessor {
    private static final String TAG = "ZKAddressBookAccessor";
    private static final boolean DBG = false;

    /**
     * Shared empty result for empty input, missing permission and no match; it is also stored in
     * the cache, so callers must not add to it.
     */
    private static final List<ZKContact> EMPTY_LIST_OF_CONTACTS = new ArrayList<ZKContact>(0);
    /**
     * Created on first use by getContactAccessor and reused afterwards.
     */
    private static ContactAccessor sInstance = null;

    /**
     * Holds empty lists for numbers with no match as well; null until the first put and again
     * after clearContactsCache.
     */
    private static HashMap<String, List<ZKContact>> mContactsCache = null; // key: phone number

    /**
     * After this, the next lookup for any number queries the provider again.
     */
    public static void clearContactsCache() {
        mContactsCache = null;
    }

    /**
     * The raw number is always kept as the value and phoneNumberType as the label type. When the
     * number can't be normalized, the result is typed UNKNOWN, has both flags false, uses the raw
     * text as its normalized value and takes the ISO code from the settings. Otherwise it carries
     * the leading-plus form, with flags looked up by that form.
     */
    public static ZKPhoneNumber generatePhoneNumberIdentifier(long contactId, String phoneNumber,
                                                              int phoneNumberType) {
        ZKPhoneNumber ret = new ZKPhoneNumber();

        // STEP 1: NORMALIZE THE PHONE NUMBER IF NEEDED
        ZKPhoneNumberUtil.PhoneNumberDetailInfo info = new ZKPhoneNumberUtil.PhoneNumberDetailInfo();
        ZKPhoneNumberUtil.toLeadingPlugsFormatAndGetCountryISO(phoneNumber, info);
        if (!info.isValid) {
            ret.setContactId(contactId);
            ret.setZalteria(false);
            ret.setType(ZKIdentifier.IdentifierType.UNKNOWN);
            ret.setSameReseller(false);
            ret.setValue(phoneNumber);
            ret.setLabelType(phoneNumberType);
            ret.setNormalizedValue(phoneNumber);
            ret.setCountryISO(SettingsManager.getInstance().getIsoCode());
            return ret;
        }

        String normalizedPhoneNumber = info.phoneNumber;
        String countryISO;
        // Normalizing can leave several candidate countries. Only when exactly one was found is
        // its ISO used directly; otherwise the country is worked out again from the normalized
        // number, and the ISO from normalizing is used only if that gives an empty string.
        if (info.countOfPotentialCountryISO == 1) {
            countryISO = info.countryISO;
        } else {
            // get ISO code from phone number
            String isoCountry = ZKPhoneNumberUtil.getCountryFromPhoneNumber(normalizedPhoneNumber,
                    false);
            if (!TextUtils.isEmpty(isoCountry)) {
                countryISO = isoCountry;
            } else {
                // fall back to the ISO found while normalizing
                countryISO = info.countryISO;
            }
        }

        // STEP 2: RETRIEVE PHONE NUMBER INFOMATION
        boolean isZalteriaNumber = ContactsZalteriaInfoCacher.isPhoneNumberZalteriaUser(normalizedPhoneNumber);
        // Both lookups are keyed by the normalized form, so different spellings that normalize
        // alike get the same flags.
        boolean isSameResellerNumber = ContactsSameConnectionsProvider.isSameResellerNumbers(normalizedPhoneNumber);

        // STEP 3: BUILD OBJECT
        ret.setContactId(contactId);
        ret.setZalteria(isZalteriaNumber);
        ret.setType(ZKIdentifier.IdentifierType.PHONE_NUMBER);
        ret.setSameReseller(isSameResellerNumber);
        ret.setValue(phoneNumber);
        ret.setLabelType(phoneNumberType);
        ret.setNormalizedValue(normalizedPhoneNumber);
        ret.setCountryISO(countryISO);

        return ret;
    }

    /**
     * Uses the SDK application context; every later call returns the same instance.
     */
    public static ContactAccessor getContactAccessor() {
        if (null == sInstance) {
            Context context = ZalteriaSDK.getApplicationContext();
            sInstance = new ContactAccessorImpl(context);
        }

        return sInstance;
    }

    /**
     * A null result means the number is not cached, while an empty list means it is cached with no
     * match.
     */
    private static List<ZKContact> getContactFromCache(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }

        if (mContactsCache == null) {
            return null;
        }

        return mContactsCache.get(phoneNumber);
    }

    /**
     * Returns the display name from the first row of the phone lookup, sorted by localized name.
     * It gives an empty string when the number is empty, the permission is missing or nothing
     * matches. For example, a number shared by contacts 'Bob' and 'Anna' gives 'Anna'. The
     * contacts cache is not used here.
     */
    public static String getContactNameForPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        }

        Context context = ZalteriaSDK.getApplicationContext();
        if (!PermissionHelper.hasContactWRPermission(context)) {
            return "";
        }

        String projection[] = {ContactsContract.PhoneLookup.DISPLAY_NAME};
        // The number is encoded because it becomes a path segment of the filter URI, where
        // characters such as '#' or '/' would otherwise change the URI.
        Uri uriForPhone = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor;
        cursor = context.getContentResolver().query(uriForPhone, projection, null, null, ContactsContract.PhoneLookup.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        if (null == cursor || 0 == cursor.getCount()) {
            if (null != cursor) {
                cursor.close();
            }
            return "";
        }

        String ret = "";
        if (cursor.moveToFirst()) {
            ret = cursor.getString(0);
        }
        cursor.close();

        return ret;
    }

    /**
     * A null constraint means no name filter.
     */
    public static Cursor getContactsCursor(ZKContactsManager.ContactsFilterType type) {
        return getContactsCursor(type, null);
    }

    /**
     * Goes to the accessor directly, without the permission check that getContactsCursor makes.
     */
    public static Cursor getContactsCursorByConstraint(String constraint) {

		/* query contact types*/
        Cursor result_cursor;
        result_cursor = getContactAccessor().getContactsByConstraint(constraint);
        return result_cursor;
    }

    /**
     * Finds the contacts whose numbers match, each contact id once. Results, including empty ones,
     * are cached, so a later call with the same number skips the provider query.
     */
    public static List<ZKContact> getContactsMatchingPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return EMPTY_LIST_OF_CONTACTS;
        }

        Context context = ZalteriaSDK.getApplicationContext();
        if (!PermissionHelper.hasContactReadPermission(context)) {
            return EMPTY_LIST_OF_CONTACTS;
        }

        // A cached empty list is returned too, so a number with no match is not looked up again
        // until the cache is cleared.
        List<ZKContact> ret = getContactFromCache(phoneNumber);
        if (ret != null) {
            return ret;
        }

        // When conversion to leading-plus form fails, the raw number is used for the lookup.
        String formatedPhoneNumber = ZKPhoneNumberUtil.toLeadingPlusFormat(phoneNumber);
        if (formatedPhoneNumber == null) {
            formatedPhoneNumber = phoneNumber;
        }

        // Order matters: readContactFromCursor reads the id, name and lookup key by position 0, 1
        // and 2.
        final String[] PROJECTION_CONTACT_DISPLAY_INFO = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY,
        };

        ret = new ArrayList<>();

        Cursor cursor = null;
        try {
            final Uri CONTACT_PHONE_FILTER_URI = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
            Uri uriForPhone = Uri.withAppendedPath(CONTACT_PHONE_FILTER_URI, Uri.encode(formatedPhoneNumber));
            cursor = context.getContentResolver().query(uriForPhone, PROJECTION_CONTACT_DISPLAY_INFO, null, null, ContactsContract.PhoneLookup.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            if (null == cursor || 0 == cursor.getCount()) {
                if (null != cursor) {
                    cursor.close();
                }
                // The no-match result is cached under the raw number only.
                ret = EMPTY_LIST_OF_CONTACTS;
                putContactToCache(phoneNumber, ret);
                return ret;
            }

            // skip duplicate contact ids
            HashMap<Long, ZKContact> map = new HashMap<>();

            // Rows keep the localized name order of the query; for an id seen again, only its
            // first row becomes part of the result.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    ZKContact contact = readContactFromCursor(cursor);
                    if (map.containsKey(contact.getContactId())) {
                        cursor.moveToNext();
                        continue;
                    }

                    map.put(contact.getContactId(), contact);
                    ret.add(contact);
                    cursor.moveToNext();
                }
            }
            cursor.close();

            //put the value to cache
            putContactToCache(phoneNumber, ret);
            // Second key, so a later call with the leading-plus form hits the cache; both keys
            // point to the same list object.
            if (formatedPhoneNumber != null && !phoneNumber.equals(formatedPhoneNumber)) {
                putContactToCache(formatedPhoneNumber, ret);
            }
            return ret;
        } catch (Exception e) {
            // On any failure the cursor is closed if still open, and the contacts read so far are
            // returned without being cached.
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
            return ret;
        }
    }

    /**
     * Keeps only contacts with at least one number classed as MOBILE, one row of id, display name
     * and lookup key each. ZKUser keeps only Zalteria users; every other non-All type keeps only
     * non-Zalteria users.
     */
    public static Cursor getContactsWithMobileNumberCursor(ZKContactsManager.ContactsFilterType contactType, String constraint) {
        // result cursor
        MobileNumberMatrixCursor cursor = new MobileNumberMatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY);
        // sub cursors
        Cursor contactsCursor = getContactsCursor(contactType, constraint);
        // sanity check
        if (null == contactsCursor) {
            // A null source cursor (for example, no read permission) still yields an empty cursor
            // with the summary columns, not null.
            return cursor;
        }
        if (0 == contactsCursor.getCount()) {
            contactsCursor.close();
            return cursor;
        }

        // build result
        boolean takeAllContacts = (contactType == ZKContactsManager.ContactsFilterType.All);

        boolean hasMobileNumbers;
        if (contactsCursor.moveToFirst()) {
            ZKContactsManager zkContactsMgr = ZalteriaSDK.getContactsManager();
            do {
                ZKContact contact = zkContactsMgr.readContactFromCursor(contactsCursor);
                // Inside a do-while, continue jumps to the moveToNext test, so a skipped contact
                // still advances the source cursor.
                if (null == contact) {
                    continue;
                }

                if (!takeAllContacts) {
                    boolean takeIt;

                    boolean isZalteria = contact.isZalteriaUser();
                    if (contactType == ZKContactsManager.ContactsFilterType.ZKUser) {
                        takeIt = isZalteria;
                    } else {
                        takeIt = !isZalteria;
                    }
                    if (!takeAllContacts && !takeIt) {
                        continue;
                    }
                }

                // Reset for each contact, since the variable lives outside the loop body.
                hasMobileNumbers = false;

                // The first identifier whose value is classed MOBILE is enough to keep the
                // contact. The check uses getValue, the raw stored number, not the normalized
                // form.
                List<ZKIdentifier> phoneNumbers = ZKContactsManagerImpl.getInstance().readIdentifiersOfContact(contact);
                if (null != phoneNumbers) {
                    for (int i = 0; i < phoneNumbers.size(); i++) {
                        ZKIdentifier identifier = phoneNumbers.get(i);
                        if (null == identifier) {
                            continue;
                        }
                        String normalizedPhoneNumber = identifier.getValue();
                        if (ZKPhoneNumberUtil.getPhoneNumberType(normalizedPhoneNumber) == ZKTelephony.ZKPhoneNumberType.MOBILE) {
                            hasMobileNumbers = true;
                            break;
                        }
                    }
                }

                if (hasMobileNumbers) {
                    // Values go in id, display name, lookup key order, which must line up with the
                    // columns given to the result cursor.
                    cursor.addRow(new Object[]{contact.getContactId(), contact.getDisplayName(), contact.getLookupKey()});
                }
            } while (contactsCursor.moveToNext());
        }

        // The result holds its own copies of the rows, so the source can be closed here; the
        // caller owns and closes the returned cursor.
        contactsCursor.close();

        return cursor;
    }

    /**
     * Returns every phone data row with all columns, sorted by localized display name, or null
     * without the write permission. A constraint is trimmed, upper-cased and wrapped in '*' for
     * GLOB, so 'ann ' becomes '*ANN*' and matches any name containing ann in any letter case; a
     * '*' or '?' typed by the user also acts as a wildcard.
     */
    public static Cursor getCursorForAllNumbers(String constraint) {
        Context context = ZalteriaSDK.getApplicationContext();
        if (!PermissionHelper.hasContactWRPermission(context)) {
            return null;
        }

        String displayNameFilter = null;
        String[] filterParams = null;
        if ((null != constraint) && (!TextUtils.isEmpty(constraint.trim()))) {
            String filter = constraint.trim();
            String nameField = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
            // The pattern is passed as a bound argument rather than placed into the SQL text.
            String sqlFilterFormat = "UPPER(" + nameField + ") GLOB ?";
            String sqlParam = "*" + filter.toUpperCase() + "*";
            displayNameFilter = sqlFilterFormat;
            filterParams = new String[]{sqlParam};
        }
        return context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, displayNameFilter, filterParams, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    public static Cursor getFavoriteContactsCursor() {
        return getContactAccessor().getFavoriteContacts();
    }

    /**
     * Counts phone numbers per country ISO found while normalizing, skipping empty and invalid
     * numbers. It counts numbers, not contacts: numbers normalizing to US, US and FR give {US=2,
     * FR=1}. Any exception stops the count and returns the partial map.
     */
    public static Map<String, Integer> getTopCountriesMap() {
        Map<String, Integer> ret = new HashMap<>();

        ZKPhoneNumberUtil.PhoneNumberDetailInfo info = new ZKPhoneNumberUtil.PhoneNumberDetailInfo();
        Cursor cursor = null;
        try {
            cursor = getCursorForAllNumbers(null);
            if (null == cursor) {
                return ret;
            }

            while (cursor.moveToNext()) {
                String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (TextUtils.isEmpty(phoneNumber)) {
                    continue;
                }

                ZKPhoneNumberUtil.toLeadingPlugsFormatAndGetCountryISO(phoneNumber, info);
                if (!info.isValid) {
                    continue;
                }

                String isoCountryCode = info.countryISO;
                if (ret.get(isoCountryCode) == null) {
                    ret.put(isoCountryCode, 1);
                } else {
                    int count = ret.get(isoCountryCode) + 1;
                    ret.put(isoCountryCode, count);
                }
            }
        } catch (Exception ignore) {
        } finally {
            if (null != cursor) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
        return ret;
    }

    /**
     * Ignores a null key or list and creates the map on first use with an initial capacity of 400.
     * It stores the list reference itself, so every key put from one lookup shares that list.
     */
    private static void putContactToCache(String phoneNumber, List<ZKContact> listContact) {
        if (phoneNumber == null || listContact == null) {
            return;
        }

        if (mContactsCache == null) {
            mContactsCache = new HashMap<>(400);
        }

		for (int i = 0; i < listContact.size(); i++) {
		}
        mContactsCache.put(phoneNumber, listContact);
    }

    /**
     * Returns null without the write permission, when the accessor gives no cursor or when the
     * cursor is empty; otherwise it returns the contact from the first row.
     */
    public static ZKContact readContactByContactId(long contactId) {
        if (!PermissionHelper.hasContactWRPermission(ZalteriaSDK.getApplicationContext())) {
            return null;
        }

        ZKContact ret = null;

        ContactAccessor accessor = getContactAccessor();
        Cursor cursor = accessor.getContact(contactId);

        if (null == cursor) {
            return ret;
        }
        if (cursor.moveToFirst()) {
            ret = readContactFromCursor(cursor);
        }
        cursor.close();

        return ret;
    }

    /**
     * Reads the columns by position, so any cursor passed in must have the contact id, display
     * name and lookup key as its first three columns.
     */
    public static ZKContact readContactFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        ZKContact contact = new ZKContact();
        long contactId = cursor.getLong(0);
        String displayName = cursor.getString(1);
        String lookupKey = cursor.getString(2);
        // the Zalteria user flag doubles as the same-reseller flag
        boolean isSameReseller = ContactsZalteriaInfoCacher.isPeopleZalteriaUser(contactId);
        contact.setContactId(contactId);
        contact.setDisplayName(displayName);
        contact.setLookupKey(lookupKey);
        // Both flags come from the same Zalteria-user lookup, so a contact is same-reseller exactly
        // when it is a Zalteria user.
        contact.setZalteriaUser(isSameReseller);
        contact.setSameReseller(isSameReseller);

        return contact;
    }

    /**
     * Lists one contact's phone identifiers. Rows sharing a non-empty provider normalized number
     * are kept once, the first in cursor order winning; rows with an empty normalized number are
     * never deduplicated. Returns an empty list without the write permission.
     */
    public static List<ZKIdentifier> readIdentifiersOfContact(long contactId) {
        Context context = ZalteriaSDK.getApplicationContext();
        if (!PermissionHelper.hasContactWRPermission(context)) {
            return new ArrayList<ZKIdentifier>(0);
        }

        ContentResolver contentResolver = ZalteriaSDK.getApplicationContext().getContentResolver();
        List<ZKIdentifier> ret = new ArrayList<>();

        final String[] PHONES_PROJECTION = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
        };

        // The contact id is bound as a string argument, and no sort order is given, so identifiers
        // follow the provider's row order.
        Cursor phonesCursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactId)}, null);

        if (phonesCursor.moveToFirst()) {
            List<String> normalizedNumbers = new ArrayList<>();
            while (!phonesCursor.isAfterLast()) {
                long identifierId = phonesCursor.getLong(phonesCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                String value = phonesCursor
                        .getString(phonesCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int labelType = phonesCursor
                        .getInt(phonesCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                String normalizedNumber = phonesCursor.getString(phonesCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                if (!TextUtils.isEmpty(normalizedNumber)) {
                    if (normalizedNumbers.contains(normalizedNumber)) {
                        phonesCursor.moveToNext();
                        continue;
                    }

                    normalizedNumbers.add(normalizedNumber);
                }

                // The identifier is built from the raw value and normalized again by the SDK's own
                // util, separately from the provider column used for deduplication above.
                ZKIdentifier id = generatePhoneNumberIdentifier(contactId, value, labelType);
                if (id != null) {
                    id.setIdentifierId(identifierId);
                    ret.add(id);
                }
                phonesCursor.moveToNext();
            }
        }
        phonesCursor.close();

        return ret;
    }

    /**
     * A null contact gives an empty list; otherwise the lookup runs by its id.
     */
    public static List<ZKIdentifier> readIdentifiersOfContact(ZKContact contact) {
        if (null == contact) {
            return new ArrayList<ZKIdentifier>(0);
        }

        long contactId = contact.getContactId();
        return readIdentifiersOfContact(contactId);
    }

    /**
     * Returns null without read permission. ZKUser and ZKSameReseller both get the Zalteria
     * connections cursor. For All, a null constraint means all contacts. An unlisted type throws.
     */
    public static Cursor getContactsCursor(ZKContactsManager.ContactsFilterType takeType, String constraint) {
        Context context = ZalteriaSDK.getApplicationContext();
        if (!PermissionHelper.hasContactReadPermission(context)) {
            return null;
        }

        Cursor contactsCursor;
        switch (takeType) {
            case All: {
				/*query contact type*/
                ContactAccessor accessor = getContactAccessor();
                // Only null means all contacts; an empty string still goes to the constraint
                // query.
                if (null == constraint) {
                    contactsCursor = accessor.getAllContacts();
                } else {
                    contactsCursor = accessor.getContactsByConstraint(constraint);
                }
                break;
            }
            case ZKUser:
            case ZKSameReseller: {
                // true selects the Zalteria-side connections for both ZKUser and ZKSameReseller;
                // NonZKUser passes false.
                contactsCursor = ContactsFreeConnectionsProvider.getZarrkConnectionsCursor(true, constraint);
                break;
            }
            case NonZKUser: {
                contactsCursor = ContactsFreeConnectionsProvider.getZarrkConnectionsCursor(false, constraint);
                break;
            }
            default:
                throw new RuntimeException("Please check parameter");
        }
        return contactsCursor;
    }

    /**
     * MatrixCursor whose requery only calls the superclass; it gives the mobile-number result its
     * own type.
     */
    private static class MobileNumberMatrixCursor extends MatrixCursor {

        public MobileNumberMatrixCursor(String[] columnNames) {
            super(columnNames);
        }

        @Override
        public boolean requery() {
            return super.requery();
        }
    }
}
