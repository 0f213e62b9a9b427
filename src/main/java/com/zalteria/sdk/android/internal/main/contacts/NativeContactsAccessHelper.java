/*
 * Reads every phone row from the platform contacts provider and turns each kept row into a
 * ContactPhoneNumber with a normalized bare number. A contact contributes at most 10 rows, counted
 * in the order the provider returns them. The avatar and capability fields are left at their
 * defaults here; FESHelperForReadConnections fills them from a server reply.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Class which will be used to query all the contact from native addressbook.
 */
public class NativeContactsAccessHelper {

    private static final boolean DBG = false;
    private static final String TAG = "NativeContactsAccessHelper";


    /**
     * Returns null without contacts permission, an empty list when the query gives no cursor or no
     * rows, and otherwise one entry per kept row. Numbers gathered before an exception are still
     * returned.
     */
    public static ArrayList<ContactPhoneNumber> getUnsortedContactPhoneNumbers() {
        Context ctx = ZalteriaSDK.getApplicationContext();


        if (!PermissionHelper.hasContactWRPermission(ctx)) {
            return null;
        }


        Cursor phoneCursor = null;
        ArrayList<ContactPhoneNumber> phoneNumbers = new ArrayList<ContactPhoneNumber>();

        // The getLong and getString indices 0 to 3 below depend on this column order.
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        try {
            Uri contactsMedia = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            phoneCursor = ctx.getContentResolver().query(contactsMedia, projection,
                    null, null, null);
            if (phoneCursor == null) {
                return phoneNumbers;
            } else {

                int phoneNumbersCount = phoneCursor.getCount();

                if (phoneNumbersCount == 0) {
                    return new ArrayList<ContactPhoneNumber>(0);
                }

                // to know how many phone numberes added from this contact
                Map<Long, Integer> contactsCount = new HashMap<Long, Integer>();

                phoneCursor.moveToFirst();

                // Rows are visited by position, so the per-contact cap applies in the provider's
                // return order.
                for (int i = 0; i < phoneNumbersCount; i++) {

                    phoneCursor.moveToPosition(i);
                    // ContactsData.Phone._ID
                    long phoneId = phoneCursor.getLong(0);
                    // ContactsData.Phone.CONTACT_ID,
                    long id = phoneCursor.getLong(1);
                    // ContactsData.Phone.DISPLAY_NAME,
                    String name = phoneCursor.getString(2);
                    // ContactsData.Phone.NUMBER
                    String number = phoneCursor.getString(3);

                    // Keep at most 10 phone numbers per contact
                    if (contactsCount.containsKey(id)) {
                        int nCurrentValue = contactsCount.get(id);

                        // The count is raised before the number is normalized, so a contact with
                        // 12 rows keeps its first 10 and skips the last 2.
                        if (nCurrentValue == 10) {
                            continue;
                        }
                        contactsCount.put(id, nCurrentValue + 1);
                    } else {
                        // new entry is found
                        contactsCount.put(id, 1);
                    }

                    // When the utility gives no bare form, the fallback strips separators and
                    // removes plus signs instead.
                    String normalizedBareNumber = ZKPhoneNumberUtil.toBareFormat(number, true);

                    if (normalizedBareNumber == null) {
                        // remove anything other that number
                        normalizedBareNumber = PhoneNumberUtils.stripSeparators(number);

                        if (normalizedBareNumber != null) {
                            // remove + sign
                            normalizedBareNumber = normalizedBareNumber.replace("+", "");
                        }
                    }


                    ContactPhoneNumber contactPhoneNumber = new ContactPhoneNumber();
                    contactPhoneNumber.contactId = id;
                    // A null name or number becomes an empty string, but the normalized number can
                    // still be null.
                    contactPhoneNumber.contactName = name == null ? "" : name;
                    contactPhoneNumber.phoneNumId = phoneId;
                    contactPhoneNumber.phoneNumber = number == null ? "" : number;
                    contactPhoneNumber.normalizedBarePhoneNumber = normalizedBareNumber;

                    phoneNumbers.add(contactPhoneNumber);
                }

            }

        } catch (Exception ex) {
        } finally {
            // The cursor is closed on every path, including the early returns inside the try.
            if (phoneCursor != null)
                phoneCursor.close();
        }

        return phoneNumbers;
    }


    /**
     * getUnsortedContactPhoneNumbers fills every field except avatar, sameReseller and
     * otherCapabilities, which FESHelperForReadConnections sets from the server reply.
     */
    public static class ContactPhoneNumber {
        public long contactId;
        public long phoneNumId;
        public String contactName;
        public String phoneNumber;
        public String normalizedBarePhoneNumber;
        public String avatar;
        public int sameReseller;
        public int otherCapabilities;
    }
}
