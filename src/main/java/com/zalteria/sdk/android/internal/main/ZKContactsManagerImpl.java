package com.zalteria.sdk.android.internal.main;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKContactAvatarUpdateListener;
import com.zalteria.sdk.android.ZKContactsManager;
import com.zalteria.sdk.android.ZKIdentifier;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.innerapi.IAContactsManager;
import com.zalteria.sdk.android.internal.innerapi.ZKContactGroup;
import com.zalteria.sdk.android.internal.innerapi.ZKIntlContact;
import com.zalteria.sdk.android.internal.innerapi.ZKSubItemInContactGroup;
import com.zalteria.sdk.android.internal.main.contacts.ContactsChangesNotifier;
import com.zalteria.sdk.android.internal.main.contacts.ContactsSameConnectionsProvider;
import com.zalteria.sdk.android.internal.main.contacts.ContactsSyncManager;
import com.zalteria.sdk.android.internal.main.contacts.InternationalContactsProvider;
import com.zalteria.sdk.android.internal.main.dao.ContactGroupIdentifiersTable;
import com.zalteria.sdk.android.internal.main.dao.ContactGroupTable;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;
import com.zalteria.sdk.android.internal.main.legacy.contacts.model.FreephooConnection;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;
import com.zalteria.sdk.android.internal.profile.ContactAvatarSyncListener;
import com.zalteria.sdk.android.internal.profile.ProfileContactsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Facade over the contact-group tables, the address-book accessor and the contact providers.
 * Almost every method delegates directly, and the only state held here is the changes notifier.
 */
public class ZKContactsManagerImpl implements ZKContactsManager, IAContactsManager {
    private static final boolean DBG = false;
    private static final String TAG = "ZKContactsManagerImpl";
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static ZKContactsManagerImpl mInstance;

    private ContactsChangesNotifier mContactsChangesNotifier;

    private ZKContactsManagerImpl() {
        // The notifier is fetched once, so register and unregister calls always reach the same
        // notifier instance.
        mContactsChangesNotifier = ContactsChangesNotifier.getInstance();
    }

    /**
     * Get singleton instance
     *
     * @return singleton instance
     */
    public static ZKContactsManagerImpl getInstance() {
        if (mInstance == null) {
            mInstance = new ZKContactsManagerImpl();
        }
        return mInstance;
    }

    @Override
    public boolean addIdentifierToContactList(ZKSubItemInContactGroup listItem) {
        long result = ContactGroupIdentifiersTable.getInstance().addContactIdInGroup(listItem);
        // Only a result above zero counts as a successful insert. A result of zero or below is
        // reported as false.
        return result > 0;
    }

    @Override
    public boolean canTryMakeCall(String phoneNumber) {
        FreephooConnection connection = ZalteriaConnectionDAO.getInstance()
                .getConnectionByPhoneNumber(phoneNumber);
        // A number with no stored connection is treated as callable.
        if (connection == null) {
            return true;
        }
        // When a connection is stored, a call may be tried only if its sameReseller value is
        // positive.
        return connection.sameReseller > 0;
    }

    @Override
    public long createContactList(String name) {
        return ContactGroupTable.getInstance().insertNewGroup(name);
    }

    @Override
    public void forceSyncContact() {
        ContactsSyncManager.getInstance().forceSync(true);
    }

    @Override
    public ArrayList<ZKContactGroup> getAllContactLists() {
        return ContactGroupTable.getInstance().getContactGroupList();
    }

    @Override
    public Cursor getAllContactsInList(long rowIdOfContactGroup) {
        return ContactGroupIdentifiersTable.getInstance()
                .getAllContactForGroupId(rowIdOfContactGroup);
    }

    /**
     * Runs the same query as queryAllFreeContacts, using the ZKUser filter.
     */
    public Cursor getAllInternationalContacts() {
        return ZKAddressBookAccessor.getContactsCursor(ContactsFilterType.ZKUser);
    }

    @Override
    public void getContactAvatar(ZKContact contact, final ZKCallbacks.ZKCallBack<Bitmap> callback) {
        // The false flag selects the full avatar. getContactThumbnail passes true for the
        // thumbnail.
        ProfileImageHandler.getInstance().getContactAvatar(callback,
                contact.getContactId(), false);
    }

    @Override
    public void getContactThumbnail(ZKContact contact, final ZKCallbacks.ZKCallBack<Bitmap> callback) {
        ProfileImageHandler.getInstance().getContactAvatar(callback,
                contact.getContactId(), true);
    }

    /**
     * Find all contacts who have a phone number matching the given value
     * <p/>
     * Warning: this method should not be called on the UI thread.
     * In order to call this on the UI thread, use getContactsMatchingPhoneNumberInBackground(final String phoneNumberNonFormatted, final ZKListCallback<ZKContact> zkListCallback)
     *
     * @param phoneNumberNonFormatted given phone number that can be in any format (bare format recommended, international format accepted, other formats also accepted).
     * @return the list of matching user contacts
     */
    @Override
    public List<ZKContact> getContactsMatchingPhoneNumber(final String phoneNumberNonFormatted) {
        return ZKAddressBookAccessor.getContactsMatchingPhoneNumber(phoneNumberNonFormatted);
    }

    /**
     * Find all contacts asynchronously who have a phone number matching the given value on a thread other than UI thread.
     * The callback will be called on a thread other than UI thread to.
     *
     * @param phoneNumberNonFormatted given phone number that can be in any format (bare format recommended, international format accepted, other formats also accepted).
     * @param zkListCallback          It is the callback that will be called when finished. The list of contacts will be given to onSuccess method. If null, do nothing.
     */
    @Override
    public void getContactsMatchingPhoneNumberInBackground(final String phoneNumberNonFormatted, final ZKCallbacks.ZKListCallback<ZKContact> zkListCallback) {
        // A null callback returns at once, so no thread is started and no lookup runs.
        if (zkListCallback == null) {
            return;
        }
        // Each call starts a new thread, and onSuccess runs on that thread. Callers must move any
        // UI work back to the main thread themselves.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ZKContact> zkContactList = getContactsMatchingPhoneNumber(phoneNumberNonFormatted);
                zkListCallback.onSuccess(zkContactList);
            }
        }).start();
    }


    /**
     * Get the short region code of the phone number, such as US.
     *
     * @param phoneNumberNonFormatted a phone number that can be in any format (bare format recommended, international format accepted, other formats also accepted). Cannot be null. Can be empty.
     *                                <br/>Note that it is preferable to use a normalized phone number using toBareFormat method to ensure a result.
     * @return the short region code of the phone number. Can return null if no region.
     */
    @Override
    public String getCountryFromNormalizedPhoneNumber(String phoneNumberNonFormatted) {
        // Null is rejected with an exception. An empty string returns null without asking the
        // phone-number utility.
        if (phoneNumberNonFormatted == null) {
            throw new IllegalArgumentException();
        }
        if (phoneNumberNonFormatted.length() == 0) {
            return null;
        }
        return ZKPhoneNumberUtil.getRegionCodeOfPhoneNumber(phoneNumberNonFormatted);
    }

    @Override
    public ArrayList<ZKContactGroup> getListsForContact(int rowIdOfContact) {
        return ContactGroupTable.getInstance().getGroupsForContactId(rowIdOfContact);
    }

    @Override
    public int getNoOfContactsInList(long rowIdOfContactGroup) {
        return ContactGroupIdentifiersTable.getInstance()
                .getNoOfContactsInList(rowIdOfContactGroup);
    }

    @Override
    public ZKTelephony.ZKPhoneNumberType getPhoneNumberType(String phoneNumberInBareFormat) {
        return ZKPhoneNumberUtil.getPhoneNumberType(phoneNumberInBareFormat);
    }

    @Override
    public boolean isSameReseller(String contactId) {
        return ContactsSameConnectionsProvider.isSameResellerNumbers(contactId);
    }

    @Override
    public boolean isSameReseller(long rowIdOfContact) {
        return ContactsSameConnectionsProvider.isSameResellerContactId(rowIdOfContact);
    }

    @Override
    public boolean isZalteriaContact(String numberInFormattedForm) {
        // The number is converted to bare format first, so the same-reseller lookup gets one form
        // however the number was written.
        return ContactsSameConnectionsProvider.isSameResellerNumbers(
                ZKPhoneNumberUtil.toBareFormat(numberInFormattedForm));
    }

    @Override
    public Cursor queryAllFreeContacts() {
        // Runs the same query as getAllInternationalContacts, using the ZKUser filter.
        return ZKAddressBookAccessor.getContactsCursor(ContactsFilterType.ZKUser);
    }

    @Override
    public Cursor queryAllProfileContacts(String constraint) {
        return ProfileContactsProvider.getProfileContacts(constraint);
    }

    @Override
    public Cursor queryContacts() {
        return ZKAddressBookAccessor.getContactsCursor(ContactsFilterType.All);
    }

    @Override
    public Cursor queryContacts(ContactsFilterType contactsFilterType) {
        // A null filter falls back to All, which makes this the same as queryContacts().
        if (contactsFilterType == null) {
            contactsFilterType = ContactsFilterType.All;
        }
        return ZKAddressBookAccessor.getContactsCursor(contactsFilterType);
    }

    @Override
    public Cursor queryContactsMatchingName(ContactsFilterType contactsFilterType, String sessionFilter) {
        // Unlike queryContacts(filter), a null filter here is passed on unchanged.
        return ZKAddressBookAccessor.getContactsCursor(contactsFilterType, sessionFilter);
    }

    /**
     * Find all contacts who have a name matching the given value
     * <p/>
     * This method can be used when you want a cursor that will find all contacts matching a given name
     * Caller is responsible for closing the returned Cursor
     * <p/>
     * Warning: this method should not be called on the UI thread.
     * In order to call this on the UI thread, use queryContactsMatchingNameInBackground(final String name, final ZKCallBack<Cursor> zkCallback)
     *
     * @param name A partial or full name
     * @return a cursor over the matching contacts
     */
    @Override
    public Cursor queryContactsMatchingName(final String name) {
        return ZKAddressBookAccessor.getContactsCursorByConstraint(name);
    }

    /**
     * Find all contacts asynchronously who have a name matching the given value on a thread other than UI thread.
     * The callback will be called on a thread other than UI thread to.
     *
     * @param name        A partial or full name
     * @param zkCallback It is the callback that will be called when finished. The cursor will be given to onResult method. If null, do nothing.
     */
    @Override
    public void queryContactsMatchingNameInBackground(final String name, final ZKCallbacks.ZKCallBack<Cursor> zkCallback) {
        if (zkCallback == null) {
            return;
        }
        // Each call starts a new thread, and onResult runs on that thread. The receiver of the
        // cursor is responsible for closing it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = queryContactsMatchingName(name);
                zkCallback.onResult(cursor);
            }
        }).start();
    }

    @Override
    public Cursor queryFavoriteContacts() {
        return ZKAddressBookAccessor.getFavoriteContactsCursor();
    }

    @Override
    public Cursor queryFreeIdentifiersAsContacts() {
        return InternationalContactsProvider.getFreeContactInInternationalFormatForIM();
    }

    @Override
    public Cursor queryInternationalContacts() {
        // Same as the constraint overload called with a null constraint.
        return queryInternationalContacts(null);
    }

    @Override
    public Cursor queryInternationalContacts(String constraint) {
        return InternationalContactsProvider.query(constraint);
    }

    @Override
    public Cursor queryMobileNumberContacts(ContactsFilterType contactsFilterType) {
        // Same as the two-argument overload called with a null constraint.
        return queryMobileNumberContacts(contactsFilterType, null);
    }

    @Override
    public Cursor queryMobileNumberContacts(ContactsFilterType contactsFilterType, String constraint) {
        // A null filter falls back to All, as in queryContacts(filter).
        if (contactsFilterType == null) {
            contactsFilterType = ContactsFilterType.All;
        }
        return ZKAddressBookAccessor.getContactsWithMobileNumberCursor(contactsFilterType, constraint);
    }

    @Override
    public Cursor querySameResellerContacts(String constraint) {
        return ContactsSameConnectionsProvider.getSameConnectionsCursor(constraint);
    }

    @Override
    public ArrayList<TopCountry> queryTopCountries() {
        // The list is created before the permission check. Without contacts permission the method
        // returns this empty list, never null, and the address book is not read.
        ArrayList<TopCountry> topCountries = new ArrayList<TopCountry>();
        if (!PermissionHelper.hasContactWRPermission(ZalteriaSDK.getApplicationContext())) {
            return topCountries;
        }
        Map<String, Integer> topCountriesMap = ZKAddressBookAccessor.getTopCountriesMap();
        // One TopCountry per map entry, holding the key and its count. The list order follows the
        // map's iteration order.
        for (Map.Entry<String, Integer> entry : topCountriesMap.entrySet()) {
            topCountries.add(new TopCountry(entry.getKey(), entry.getValue()));
        }
        return topCountries;
    }

    @Override
    public ZKContact readContactByContactId(long contactId) {
        return ZKAddressBookAccessor.readContactByContactId(contactId);
    }

    @Override
    public ZKContact readContactFromCursor(Cursor contactCursor) {
        return ZKAddressBookAccessor.readContactFromCursor(contactCursor);
    }

    @Override
    public ZKSubItemInContactGroup readGroupSubItemFromCursor(Cursor groupCursor) {
        // A null cursor returns null without touching the identifiers table.
        if (groupCursor == null) {
            return null;
        }
        return ContactGroupIdentifiersTable.getInstance().getGrouplistFromCursor(groupCursor);
    }

    @Override
    public List<ZKIdentifier> readIdentifiersOfContact(ZKContact zkContact) {
        return ZKAddressBookAccessor.readIdentifiersOfContact(zkContact);
    }

    @Override
    public ZKIntlContact readIntlContactFromCursor(Cursor intlContactCursor) {
        return InternationalContactsProvider.readIntlContactFromCursor(intlContactCursor);
    }

    @Override
    public long readRowIdOfFirstMatchedItemInContactGroup(long groupId, long contactRowId, String identifier, boolean isCompleteMatch) {
        return ContactGroupIdentifiersTable.getInstance()
                .readIdOfMatchFirstRow(groupId, contactRowId, identifier, isCompleteMatch);
    }

    @Override
    public void registerAvatarUpdateListener(ZKContactAvatarUpdateListener listener) {
        ContactAvatarSyncListener.getInstance().registerAvatarUpdateListListener(listener);
    }

    @Override
    public void registerContactChangedCallback(OnContactsChangedListener listener) {
        mContactsChangesNotifier.register(listener);
    }

    /**
     * The return value is the count reported by group removal only. Identifier rows deleted in the
     * first step are not counted.
     */
    @Override
    public int removeAllContactGroups() {
        // First remove all entries of all contact groups from the identifiers table
        ContactGroupIdentifiersTable.getInstance().removeAllEntries();
        // Then, remove all groups
        return ContactGroupTable.getInstance().removeAllContactGroups();
    }

    @Override
    public boolean removeContactGroup(long rowIdOfContactGroup) {
        // First remove entries of that contact group from the identifiers table
        ContactGroupIdentifiersTable.getInstance().removeEntriesInContactGroup(rowIdOfContactGroup);
        // Then, remove contact group
        int rowsReturned = ContactGroupTable.getInstance().removeContactGroup(rowIdOfContactGroup);
        // Reflects only whether the group row was deleted. Entries for the id are removed first
        // even when no group row matches, and false is then returned.
        return rowsReturned > 0;
    }

    @Override
    public void removeRowFromContactGroup(long rowFromGroupTable) {
        ContactGroupIdentifiersTable.getInstance().deleteContactGroupForContactId(rowFromGroupTable);
    }

    @Override
    public String toBareFormat(String phoneNumberInAnyFormat) {
        return ZKPhoneNumberUtil.toBareFormat(phoneNumberInAnyFormat);
    }

    @Override
    public String toLeadingPlusFormat(String phoneNumberInAnyFormat) {
        return ZKPhoneNumberUtil.toLeadingPlusFormat(phoneNumberInAnyFormat);
    }

    @Override
    public void unregisterAvatarUpdateListener(ZKContactAvatarUpdateListener listener) {
        ContactAvatarSyncListener.getInstance().unregisterAvatarUpdateListListener(listener);
    }

    @Override
    public void unregisterContactChangedCallback(OnContactsChangedListener listener) {
        mContactsChangesNotifier.unregister(listener);
    }

    @Override
    public boolean updateContactGroupName(long rowIdOfContactList, String nameOfList) {
        boolean result = false;
        // The id must be positive and the name non-empty. Otherwise the table is not touched and
        // false is returned.
        if (rowIdOfContactList > 0 && !TextUtils.isEmpty(nameOfList)) {
            int rowsAffected = ContactGroupTable.getInstance().updateGroupName(rowIdOfContactList,
                    nameOfList);
            result = rowsAffected > 0;
        }
        return result;
    }

    @Override
    public String getContactAvatar(ZKContact contact) {
        // Synchronous counterpart of the callback variant. The false flag selects the full avatar,
        // as getContactThumbnail passes true.
        return ProfileImageHandler.getInstance().getContactAvatar(contact.getContactId(), false);
    }

    @Override
    public String getContactThumbnail(ZKContact contact) {
        return ProfileImageHandler.getInstance().getContactAvatar(contact.getContactId(), true);
    }

}
