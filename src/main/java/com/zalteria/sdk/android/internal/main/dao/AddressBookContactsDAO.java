/*
 * Stores, for the active user, which phone numbers belong to which native contact id, in the
 * addressbook_contacts_v2 SQLite table. Every read, insert and delete filters on the user id from
 * UserDao.getActiveUserId(). A value of -1 means no active user, and the methods then return -1 or
 * an empty result without touching the table. The table is created from getCreateTableString(),
 * and addUserId upgrades older tables that lack the user_id column. The UNIQUE constraint on
 * contact id, number and user id lets inserts skip duplicates.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;
import com.zalteria.sdk.android.internal.main.contacts.NativeContactsAccessHelper;
import com.zalteria.sdk.android.internal.main.legacy.contacts.model.AddressbookContact;

import java.util.ArrayList;
import java.util.HashMap;

public class AddressBookContactsDAO {
    
	private static final String TAG = "AddressBookContactsDAO";
    private static final boolean DBG = false;
    
    // Table: Address Book Contacts
    public static final String TABLE_ADDRESSBOOK_CONTACTS = "addressbook_contacts_v2";
    
    private static final String FIELD_ADDRESSBOOK_CONTACTS_CONTACT_ID = "contact_id";
    private static final String FIELD_ADDRESSBOOK_CONTACTS_PHONENUMBER = "phonenumber";
    public static final String FIELD_USER_ID = "user_id";
    
    /**
     * Position of user_id in PROJECTION_ADDRESSBOOK_CONTACTS_ALL, after contact_id at 0 and
     * phonenumber at 1.
     */
    public static final int FIELD_USER_ID_INDEX = 2;
    
    /**
     * The UNIQUE triple stores a number once per contact and user, while two users may each hold
     * the same contact and number.
     */
    private static final String QUERY_ADDRESS_CONTACTS_CREATE = "CREATE TABLE IF NOT EXISTS "
                                                                + TABLE_ADDRESSBOOK_CONTACTS + " ("
                                                                + FIELD_ADDRESSBOOK_CONTACTS_CONTACT_ID+" INTEGER,"
                                                                + FIELD_ADDRESSBOOK_CONTACTS_PHONENUMBER+" VARCHAR,"
                                                                + FIELD_USER_ID + " INTEGER,"
                                                                + " UNIQUE("
                                                                + FIELD_ADDRESSBOOK_CONTACTS_CONTACT_ID + ","
                                                                + FIELD_ADDRESSBOOK_CONTACTS_PHONENUMBER + ","
                                                                + FIELD_USER_ID
                                                                + "));";
                                                                
	private static final String[] PROJECTION_ADDRESSBOOK_CONTACTS_ALL = new String[] { FIELD_ADDRESSBOOK_CONTACTS_CONTACT_ID,
			FIELD_ADDRESSBOOK_CONTACTS_PHONENUMBER,
			FIELD_USER_ID};
    
    private static AddressBookContactsDAO mInstance;
    
    private AddressBookContactsDAO() {}
    
    /**
     * Any SQLiteException is swallowed, such as the duplicate-column error raised when user_id
     * already exists, so running this on an already upgraded table has no effect.
     */
    public static void addUserId( SQLiteDatabase database ) {
        try {
            database.execSQL("ALTER TABLE " + TABLE_ADDRESSBOOK_CONTACTS + " ADD " + FIELD_USER_ID + " INTEGER");
        }
        catch( SQLiteException e ) {
            
        }
    }

    public static String getCreateTableString() {
        return QUERY_ADDRESS_CONTACTS_CREATE;
    }

    /**
     * Creates the single instance lazily, checking again inside the class lock so that two first
     * callers cannot both construct it.
     */
    public static AddressBookContactsDAO getInstance() {
        if( mInstance == null ) {
            synchronized( AddressBookContactsDAO.class ){
                if( mInstance == null ) {
                    mInstance = new AddressBookContactsDAO();
                }
            }
        }
        return mInstance;
    }
    
    /**
     * Returns the number of rows deleted for the active user, or -1 when there is no active user;
     * other users' rows are kept.
     */
    public int deleteAllAddressbookContacts() {
        final long userId = UserDao.getInstance().getActiveUserId();
        if( userId == -1L ) {
            return -1;
        }
        
        return ZKSDKDataManager.getInstance().getDatabase().delete(TABLE_ADDRESSBOOK_CONTACTS,  FIELD_USER_ID + " = ?", new String[]{String.valueOf(userId)});
    }
    
	/**
	 * Removes every stored number of this contact for the active user only, and returns the number
	 * of rows deleted.
	 */
	public int deleteContact(long contactId) {
		final long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			return -1;
		}

		final String[] whereArgs = new String[] { String.valueOf(contactId), String.valueOf(userId) };
		final String whereClause = FIELD_ADDRESSBOOK_CONTACTS_CONTACT_ID + "=? AND " + FIELD_USER_ID + " = ?";

		return ZKSDKDataManager.getInstance().getDatabase()
				.delete(TABLE_ADDRESSBOOK_CONTACTS, whereClause, whereArgs);

	}
	
	/**
	 * Groups the active user's rows by contact id. For example, rows (3, 111), (3, 222) and (4,
	 * 333) give {3: [111, 222], 4: [333]}. A failed query, no rows or no active user all give an
	 * empty map.
	 */
	public HashMap<Long, ArrayList<AddressbookContact>> getAllAddressbookContactsInHashTable() {
		final HashMap<Long, ArrayList<AddressbookContact>>  addressBook = new HashMap<Long, ArrayList<AddressbookContact>>();
		
		final long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			return addressBook;
		}

		Cursor c = null;
		try {
			final SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
			c = database.query(	TABLE_ADDRESSBOOK_CONTACTS,
					PROJECTION_ADDRESSBOOK_CONTACTS_ALL,
					FIELD_USER_ID + " = ?", new String[] { String.valueOf(userId) }, null, null, null);
		} catch (SQLException mE) {
		}

		// A query error leaves c null and comes back as an empty map, not as an exception.
		if (c == null) {
			return addressBook;
		}

		if (!c.moveToFirst()) {
			c.close();
			return addressBook;
		}

		while (!c.isAfterLast()) {
			final long contactId = c.getLong(c.getColumnIndex(FIELD_ADDRESSBOOK_CONTACTS_CONTACT_ID));
			final String phoneNumber = c.getString(c.getColumnIndex(FIELD_ADDRESSBOOK_CONTACTS_PHONENUMBER));
			ArrayList<AddressbookContact> phoneNumbers = addressBook.get(contactId);
			if( phoneNumbers == null ) {
				phoneNumbers = new ArrayList<AddressbookContact>();
			}
			phoneNumbers.add(new AddressbookContact(contactId, phoneNumber));
			addressBook.put(contactId, phoneNumbers);
			c.moveToNext();
 		}

		if (c != null) {
			c.close();
		}

		return addressBook;
	}
	
	/**
	 * Returns 0 for a null or empty list and -1 when there is no active user; otherwise it returns
	 * how many rows were actually inserted.
	 */
	public long insertContactsFromPhoneAddressBook(ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> pContactList) {
		if (pContactList == null) {
			return 0;
		}
		
		final Long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			return -1;
		}
		
	    long resultNumber = 0;
	    if (pContactList.size() > 0 ) {
	        final SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
            // All inserts share one transaction. If an unexpected exception escapes the loop,
            // setTransactionSuccessful is skipped and endTransaction rolls back every insert made
            // by this call.
            database.beginTransaction();
            try {
                for (NativeContactsAccessHelper.ContactPhoneNumber mContactPhoneNum : pContactList) {
                    ContentValues values = new ContentValues();
                    final long contactId = mContactPhoneNum.contactId;
                    final String phoneNumber = mContactPhoneNum.phoneNumber;
                    values.put(FIELD_ADDRESSBOOK_CONTACTS_CONTACT_ID, contactId);
                    values.put(FIELD_ADDRESSBOOK_CONTACTS_PHONENUMBER, phoneNumber);
                    values.put(FIELD_USER_ID, userId);
                    
                    // insertOrThrow raises an SQLException on a UNIQUE violation. It is caught per
                    // row so the loop and the transaction continue; a list holding (5, 555) twice
                    // counts 1.
                    try {
                        final long insertedRowId = database.insertOrThrow(TABLE_ADDRESSBOOK_CONTACTS,  null, values);
                        if( insertedRowId != -1 ) {
                            resultNumber++;
                        }
                    } catch (SQLException e) {
                        // for unique entries do nothing
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception mE) {
                return resultNumber;
            } finally {
                database.endTransaction();
            }
	    }
		return resultNumber;
	}

	/**
	 * Same as the no-argument version, but deletes through the passed database instead of the one
	 * from ZKSDKDataManager.
	 */
	public int deleteAllAddressbookContacts(SQLiteDatabase database) {
        final long userId = UserDao.getInstance().getActiveUserId();
        if( userId == -1L ) {
            return -1;
        }
        
        return database.delete(TABLE_ADDRESSBOOK_CONTACTS,  FIELD_USER_ID + " = ?", new String[]{String.valueOf(userId)});
    }
}
