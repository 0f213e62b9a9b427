/*
 * Internal contract for contacts and contact groups. It offers Cursor queries over international,
 * mobile-number, profile, same-reseller and free-identifier contacts. It offers readers that turn
 * a cursor row into a group item or an international contact. It also covers phone-number format
 * conversion and type lookup, and creating, renaming and removing groups and their rows. InnerAPI
 * supplies ZKContactsManagerImpl for it.
 */
package com.zalteria.sdk.android.internal.innerapi;

import android.database.Cursor;

import com.zalteria.sdk.android.ZKContactsManager;
import com.zalteria.sdk.android.ZKTelephony;

import java.util.ArrayList;

public interface IAContactsManager {
    Cursor queryInternationalContacts();
    /**
     * The overload without regionCode leaves the region to the implementation;
     * queryMobileNumberContacts has the same pair.
     */
    Cursor queryInternationalContacts(String regionCode);

    boolean isSameReseller(long contactId);
    boolean isSameReseller(String pnumber);

    /**
     * @param pnumber The PhoneNumber of the Contact.
     * @return phone number in leading plus format.
     */
    String toLeadingPlusFormat(String pnumber);

    /**
     * @param pnumber The PhoneNumber of the Contact.
     * @return phone number in bare format, without the leading '+'.
     */
    String toBareFormat(String pnumber);

    Cursor queryFreeIdentifiersAsContacts();

    com.zalteria.sdk.android.internal.innerapi.ZKSubItemInContactGroup readGroupSubItemFromCursor(Cursor cursor);

    ZKIntlContact readIntlContactFromCursor(Cursor cursor);

    int removeAllContactGroups();

    boolean removeContactGroup(long groupId);

    ArrayList<ZKContactGroup> getListsForContact(int groupId);

    /**
     * Matching takes group, contact id, number and the VoIP flag together; the returned long is a
     * row id, the kind removeRowFromContactGroup takes.
     */
    long readRowIdOfFirstMatchedItemInContactGroup(long groupId, long contactId, String pnumber,
                                                   boolean isVoipCall);

    public ArrayList<ZKContactGroup> getAllContactLists();

    public Cursor getAllContactsInList(long groupId);

    public int getNoOfContactsInList(long groupId);

    public long createContactList(String groupName);

    public boolean updateContactGroupName(long groupId, String groupNam);

    public boolean addIdentifierToContactList(ZKSubItemInContactGroup item);
    public void removeRowFromContactGroup(long rowId);

    public ZKTelephony.ZKPhoneNumberType getPhoneNumberType(String pnumber);

    public Cursor queryAllProfileContacts(String filter);
    Cursor queryMobileNumberContacts(ZKContactsManager.ContactsFilterType type);
    Cursor queryMobileNumberContacts(ZKContactsManager.ContactsFilterType type, String regionCode);

    ArrayList<TopCountry> queryTopCountries();

    Cursor querySameResellerContacts(String filter);

    /**
     * Plain public-field pair of a country code and the contact count for it, returned as a list
     * by queryTopCountries.
     */
    public class TopCountry {
        public String countryCode;
        public int contactCount;

        public TopCountry(String countryCode, int contactCount) {
            this.countryCode = countryCode;
            this.contactCount = contactCount;
        }
    }


}
