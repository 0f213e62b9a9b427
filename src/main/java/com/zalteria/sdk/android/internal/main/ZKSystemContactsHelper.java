/*
 * Reads the device address book into a flat list of contact id and phone number pairs by walking
 * all contacts and, for each one, its phone numbers.
 */
package com.zalteria.sdk.android.internal.main;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.zalteria.sdk.android.internal.main.legacy.contacts.ContactAccessor;
import com.zalteria.sdk.android.internal.main.legacy.contacts.model.AddressbookContact;

import java.util.ArrayList;

public class ZKSystemContactsHelper {
  private static final String TAG = "ZKSystemContactsHelper";
  private static final boolean DBG = false;

  /**
   * Returns an empty list when the contacts cursor is null or empty; a contact with no numbers
   * adds nothing, and one with three numbers adds three entries sharing its id.
   */
  public static ArrayList<AddressbookContact> getAllAddressbookContacts()
  {
    ContactAccessor contactAccessor = ZKAddressBookAccessor.getContactAccessor();

    //Create local ArrayList to avoid multiple lists.
    ArrayList<AddressbookContact> addressbookContactList = new ArrayList<>();
    Cursor contactCursor = contactAccessor.getAllContacts();
    if (contactCursor != null) {
      if (contactCursor.moveToFirst()) {
        while (!contactCursor.isAfterLast()) {
          long contactId = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
          String phoneNumber;
          Cursor phoneCursor = contactAccessor.getContactNumbers(contactId);
          if (phoneCursor != null) {
            if (phoneCursor.moveToFirst()) {
              while (!phoneCursor.isAfterLast()) {
                phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex("data1"));
                addressbookContactList.add(new AddressbookContact(contactId, phoneNumber));
                phoneCursor.moveToNext();
              }
            }
            // Each per-contact cursor is closed before moving on, so only one numbers cursor is
            // open at a time.
            phoneCursor.close();
          }
          contactCursor.moveToNext();
        }
      }
      contactCursor.close();
    }
    return addressbookContactList;
  }
}
