/*
 * Keeps a SQLite table of group entries, each linking a group id to a contact, an identifier id, a
 * number, a name and a VoIP flag, with each row tagged with the active user's id. A single lazily
 * created instance does all the work through ZKSDKDataManager. Nearly every method reads the
 * active user id from UserDao and returns -1, 0 or an empty list when it is -1. Cursor rows map by
 * fixed column position into ZKSubItemInContactGroup, or into SubItemInContactGroupEx, which also
 * carries the row id. updateEntries runs its deletes and updates on the raw database in one
 * transaction, and getListofGroupForContactId resolves group ids through ContactGroupTable.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalteria.sdk.android.internal.innerapi.ZKContactGroup;
import com.zalteria.sdk.android.internal.innerapi.ZKSubItemInContactGroup;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;

import java.util.ArrayList;
import java.util.Iterator;

public class ContactGroupIdentifiersTable {
	private static final String TAG = "ContactGroupIdentifiersTable";
	private static final boolean DBG = false;
	private static ContactGroupIdentifiersTable mInstance;
	
	private ContactGroupIdentifiersTable() {
		
	}
	
	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static ContactGroupIdentifiersTable getInstance() {
		if(mInstance == null) {
			synchronized (ContactGroupIdentifiersTable.class) {
				if(mInstance == null) {
					mInstance = new ContactGroupIdentifiersTable();
				}				
			}
		}
		return mInstance;
	}
	
	public static final String CONTACT_GROUP_IDENTIFIERS_TABLE = "contact_group_identifiers";
	
	public static final String ROW_ID = "_id";
	public static final String CONTACT_GROUP_CONTACT_GROUP_ID = "group_id";
	public static final String CONTACT_GROUP_CONTACT_CONTACT_ID = "contact_id";
	public static final String CONTACT_GROUP_CONTACT_IDENTIFIER_ID = "identifier_id";
	public static final String CONTACT_GROUP_CONTACT_NUMBER = "number";
	public static final String CONTACT_GROUP_CONTACT_NAME = "name";
	public static final String CONTACT_GROUP_IS_VOIP_CALL = "is_voip_call";
	public static final String CONTACT_GROUP_USER_ID = "user_id";
	
	/**
	 * Positions follow the CREATE column order. user_id at 7 also holds for migrated tables
	 * because addUserId appends it last.
	 */
	private static final int CONTACT_GROUP_CONTACT_ID_INDEX = 0;
	private static final int CONTACT_GROUP_CONTACT_GROUP_ID_INDEX = 1;
	private static final int CONTACT_GROUP_CONTACT_CONTACT_ID_INDEX = 2;
	private static final int CONTACT_GROUP_CONTACT_IDENTIFIER_ID_INDEX = 3;
	private static final int CONTACT_GROUP_CONTACT_NUMBER_INDEX = 4;
	private static final int CONTACT_GROUP_CONTACT_NAME_INDEX = 5;
	private static final int CONTACT_GROUP_IS_VOIP_CALL_INDEX = 6;
	public static final int CONTACT_GROUP_USER_ID_INDEX = 7;
	
	
	public static void addUserId(SQLiteDatabase db, long userId) {
		try {
			// If the column exists, the exception skips the update. Otherwise the null where
			// clause assigns every existing row to userId.
			db.execSQL("ALTER TABLE " + CONTACT_GROUP_IDENTIFIERS_TABLE + " ADD " + CONTACT_GROUP_USER_ID + " INTEGER");
			ContentValues initialValues = new ContentValues();
			initialValues.put(CONTACT_GROUP_USER_ID, userId);
			db.update(CONTACT_GROUP_IDENTIFIERS_TABLE, initialValues, null, null);
		} catch (SQLiteException sqe) {
		}
	}

	public static String getCreateTableString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(CONTACT_GROUP_IDENTIFIERS_TABLE)
		.append(" (" )
		.append(ROW_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
		.append(CONTACT_GROUP_CONTACT_GROUP_ID).append(" INTEGER, ")
		.append(CONTACT_GROUP_CONTACT_CONTACT_ID).append(" INTEGER, ")
		.append(CONTACT_GROUP_CONTACT_IDENTIFIER_ID).append(" INTEGER, ")
		.append(CONTACT_GROUP_CONTACT_NUMBER).append(" VARCHAR, ")
		.append(CONTACT_GROUP_CONTACT_NAME).append(" VARCHAR, ")
		.append(CONTACT_GROUP_IS_VOIP_CALL).append(" INTEGER,").
		append(CONTACT_GROUP_USER_ID).append(" INTEGER);");
		return sb.toString();
	}
	
	/**
	 * Leaves out the row id at index 0 and the user id. The VoIP flag is true only for a stored
	 * value of 1.
	 */
	public ZKSubItemInContactGroup getGrouplistFromCursor(Cursor c) {
		long groupId = c.getLong(CONTACT_GROUP_CONTACT_GROUP_ID_INDEX);
		long contactId = c.getLong(CONTACT_GROUP_CONTACT_CONTACT_ID_INDEX);
		long contactNumberId = c.getLong(CONTACT_GROUP_CONTACT_IDENTIFIER_ID_INDEX);
		String number = c.getString(CONTACT_GROUP_CONTACT_NUMBER_INDEX);
		String name = c.getString(CONTACT_GROUP_CONTACT_NAME_INDEX);
		boolean isVoipCall = (c.getInt(CONTACT_GROUP_IS_VOIP_CALL_INDEX) == 1) ? true : false;
		
		return new ZKSubItemInContactGroup(groupId, contactId, 
				contactNumberId, number, name, isVoipCall);
	}
	
	/**
	 * Returns the new row id from insert, or -1 when no user is active. The VoIP flag is stored as
	 * 1 or 0, which readIdOfMatchFirstRow relies on when it matches rows.
	 */
	public long addContactIdInGroup(ZKSubItemInContactGroup contactIdentifiersInGroup) {
		
		Long activeUserId = UserDao.getInstance().getActiveUserId();
		if (activeUserId.longValue() == -1L) {
			return -1;
		}
		
		ContentValues values = new ContentValues();
		
		values.put(CONTACT_GROUP_CONTACT_GROUP_ID, contactIdentifiersInGroup.getGroupId());
		values.put(CONTACT_GROUP_CONTACT_CONTACT_ID, contactIdentifiersInGroup.getContactId());
		values.put(CONTACT_GROUP_CONTACT_IDENTIFIER_ID, contactIdentifiersInGroup.getContactNumberId());
		values.put(CONTACT_GROUP_CONTACT_NUMBER, contactIdentifiersInGroup.getNumber());
		values.put(CONTACT_GROUP_CONTACT_NAME, contactIdentifiersInGroup.getName());
		values.put(CONTACT_GROUP_IS_VOIP_CALL, contactIdentifiersInGroup.isVoipCall() ? 1 : 0);
		values.put(CONTACT_GROUP_USER_ID, activeUserId);
		return ZKSDKDataManager.getInstance().insert(CONTACT_GROUP_IDENTIFIERS_TABLE, null, values);
	}

	/**
	 * Deletes all of the active user's rows and returns the count, which gives the same result as
	 * removeAllEntries.
	 */
	public int deleteAllItemsInThisTable() {
		long activeUserId = UserDao.getInstance().getActiveUserId();
		if (activeUserId == -1L) {
			return -1;
		}
		
		String[] whereArgs = new String[1];
		whereArgs[0] = String.valueOf(activeUserId);
		return ZKSDKDataManager.getInstance().delete(CONTACT_GROUP_IDENTIFIERS_TABLE, CONTACT_GROUP_USER_ID
				+ " = ?", whereArgs);
	}

	public void deleteContactGroupForContactId(long contactGroupId) {
		
		long activeUserId = UserDao.getInstance().getActiveUserId();
		if (activeUserId == -1L) {
			return;
		}
		String[] whereArgs = new String[2];
		whereArgs[0] = contactGroupId + "";
		whereArgs[1] = String.valueOf(activeUserId);
		// The argument is matched against _id, so this removes at most one row, and only if it
		// belongs to the active user.
		ZKSDKDataManager.getInstance().delete(CONTACT_GROUP_IDENTIFIERS_TABLE, ROW_ID
				+ " = ? AND " + CONTACT_GROUP_USER_ID + " = ?", whereArgs);
		
	}
	
	/**
	 * Unlike the other methods, this passes whatever id UserDao returns without checking for -1.
	 * The caller receives an open cursor sorted by name and must close it.
	 */
	public Cursor getAllContactForGroupId(long groupId) {
		String[] args = new String[2];
		long activeUserId = UserDao.getInstance().getActiveUserId();
		args[0] = groupId + "";
		args[1] = String.valueOf(activeUserId);
		
		return ZKSDKDataManager.getInstance().query(CONTACT_GROUP_IDENTIFIERS_TABLE, 
				null, 
				CONTACT_GROUP_CONTACT_GROUP_ID + " = ? AND " + CONTACT_GROUP_USER_ID + " = ?", 
				args, 
				null, 
				null,
				CONTACT_GROUP_CONTACT_NAME + " ASC"); 
	}
	
	public ArrayList<ZKContactGroup> getListofGroupForContactId(int conatctIdentifierId) {
		
		ArrayList<ZKContactGroup> nameList = new ArrayList<ZKContactGroup>();
		
		long activeUserId = UserDao.getInstance().getActiveUserId();
		if (activeUserId == -1L) {
			return nameList;
		}
		try {
			Cursor c;

			String[] whereArgs = new String[2];
			whereArgs[0] = conatctIdentifierId + "";
			whereArgs[1] = String.valueOf(activeUserId);
			
			// The argument is compared with the identifier_id column.
			c = ZKSDKDataManager.getInstance().query(CONTACT_GROUP_IDENTIFIERS_TABLE, 
					null,
					CONTACT_GROUP_CONTACT_IDENTIFIER_ID + " =? AND " + CONTACT_GROUP_USER_ID + " = ?", 
					whereArgs, null, null,
					null);

			int count = c.getCount();
			ContactGroupTable instance = ContactGroupTable.getInstance();
			if (count > 0) {
				c.moveToFirst();
				for (int i = 0; i < count; i++) {
					c.moveToPosition(i);
					// get the entry at each value.
					int groupId = c.getInt(CONTACT_GROUP_CONTACT_GROUP_ID_INDEX);
					// Each matching row gives one lookup, and null results are skipped. A group
					// linked by several rows is added once per row, so the list can hold repeats.
					ZKContactGroup ge = instance.getContactGroupDetailForId(groupId);
					if (ge != null) {
						nameList.add(ge);
					}
				}
			}
			c.close();
		} catch (SQLException ee) {
		}
		return nameList;
	}
	
	public ArrayList<SubItemInContactGroupEx> getAllEntriesEx() {
		
		ArrayList<SubItemInContactGroupEx> entryList;

		long activeUserId = UserDao.getInstance().getActiveUserId();
		if (activeUserId == -1L) {
			return new ArrayList<SubItemInContactGroupEx>();
		}
		String selectionArgs[] = {
				String.valueOf(activeUserId)};
		
		Cursor c = ZKSDKDataManager.getInstance().query(CONTACT_GROUP_IDENTIFIERS_TABLE, 
				null,
				CONTACT_GROUP_USER_ID + " = ?",
				selectionArgs, 
				null, 
				null, 
				null);

		// A null cursor and an empty result both give an empty list.
		if (c == null) {
			return new ArrayList<SubItemInContactGroupEx>(0);
		}
		
		try {
			
			int count = c.getCount();
			if (count == 0) {
				return new ArrayList<SubItemInContactGroupEx>(0);
			}

			entryList = new ArrayList<SubItemInContactGroupEx>(count);
			
			// A do-while is safe here because count is above zero, so the first row exists. The
			// finally block closes the cursor on the early return as well.
			c.moveToFirst();
			SubItemInContactGroupEx entry;
			do {
				entry = getGrouplistFromCursorEx(c);
				entryList.add(entry);
			} while (c.moveToNext());
		} finally {
			c.close();
		}
		
		return entryList;
	}

	/**
	 * Returns the number of rows in the group for the active user, or -1 when no user is active.
	 */
	public int getNoOfContactsInList(long contactGroupId) {
		
		long activeUserId = UserDao.getInstance().getActiveUserId();
		if (activeUserId == -1L) {
			return -1;
		}
		
		String[] args = {
				String.valueOf(contactGroupId) 
				, String.valueOf(activeUserId)};
		
		int count = 0;
		Cursor cursor = null;
		try {
			// COUNT(*) gives a single row whose column 0 is the total. If the query throws or
			// returns null, the count stays 0.
			cursor = ZKSDKDataManager.getInstance().query(
					CONTACT_GROUP_IDENTIFIERS_TABLE, 
					new String[]{"COUNT(*)"}, 
					CONTACT_GROUP_CONTACT_GROUP_ID + " = ? AND " + CONTACT_GROUP_USER_ID + " = ?", 
					args, 
					null, 
					null, 
					null);
			if(cursor != null){
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();	
			}
		}
		return count;
	}

	public int removeAllEntries() {
		long activeUserId = UserDao.getInstance().getActiveUserId();
		if (activeUserId == -1L) {
			return -1;
		}
		
		String[] whereArgs = new String[1];
		whereArgs[0] = String.valueOf(activeUserId);
		return ZKSDKDataManager.getInstance().delete(CONTACT_GROUP_IDENTIFIERS_TABLE, CONTACT_GROUP_USER_ID
				+ " = ?", whereArgs);
	}

	public int removeEntriesInContactGroup(long groupId) {
		
		long activeUserId = UserDao.getInstance().getActiveUserId();
		if (activeUserId == -1L) {
			return -1;
		}
		
		String[] whereArgs = new String[2];
		whereArgs[0] = groupId + "";
		whereArgs[1] = String.valueOf(activeUserId);
		return ZKSDKDataManager.getInstance().delete(CONTACT_GROUP_IDENTIFIERS_TABLE, CONTACT_GROUP_CONTACT_GROUP_ID
				+ " = ? AND " + CONTACT_GROUP_USER_ID + " = ?", whereArgs);
	}

	/**
	 * Deletes the rows of the first list and updates number and name of the rows
	 * of the second list in one transaction.
	 *
	 * @return the number of handled entries, or 0 on failure
	 */
	public int updateEntries(ArrayList<SubItemInContactGroupEx> deletedList,
			ArrayList<SubItemInContactGroupEx> updatedList) {
		
		long activeUserId = UserDao.getInstance().getActiveUserId();
		if (activeUserId == -1L) {
			return 0;
		}
		
		// Null lists are treated as empty.
		if (deletedList == null) {
			deletedList = new ArrayList<SubItemInContactGroupEx>(0);
		}

		if (updatedList == null) {
			updatedList = new ArrayList<SubItemInContactGroupEx>(0);
		}

		final int deleteSize = deletedList.size();
		final int updateSize = updatedList.size();

		// Nothing to do returns 0, the same value used for failure.
		if (deleteSize == 0 && updateSize == 0) {
			return 0;
		}

		int result = 0;

		SQLiteDatabase db = ZKSDKDataManager.getInstance().getDatabase();
		// Every delete and update commits together. If any step throws, setTransactionSuccessful
		// is skipped, endTransaction rolls back, and the result stays 0.
		db.beginTransaction();

		try {
			for (SubItemInContactGroupEx info : deletedList) {
				String[] whereArgs = new String[2];
				whereArgs[0] = String.valueOf(info.getRowId());
				whereArgs[1] = String.valueOf(activeUserId);
				// The user_id condition keeps rows of other users from being removed even if their
				// row id is passed.
				db.delete(CONTACT_GROUP_IDENTIFIERS_TABLE, ROW_ID + "=?" + " AND " + CONTACT_GROUP_USER_ID + " = ?",
						whereArgs);
			}

			for (SubItemInContactGroupEx info : updatedList) {
				String[] whereArgs = new String[2];
				whereArgs[0] = String.valueOf(info.getRowId());
				whereArgs[1] = String.valueOf(activeUserId);
				
				ContentValues args = new ContentValues();
				args.put(CONTACT_GROUP_CONTACT_NUMBER, info.getNumber());
				args.put(CONTACT_GROUP_CONTACT_NAME, info.getName());
				// Only number and name are rewritten. The group, contact, identifier and VoIP
				// columns keep their stored values.
				db.update(CONTACT_GROUP_IDENTIFIERS_TABLE, args, ROW_ID + "=?" + " AND " + CONTACT_GROUP_USER_ID + " = ?",
						whereArgs);
			}

			db.setTransactionSuccessful();
			// Counts list entries, not affected rows. Two deletes and three updates give 5 even if
			// some row ids match nothing.
			result = ((deleteSize + updateSize));
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
		return result;
	}
	
	public SubItemInContactGroupEx getGrouplistFromCursorEx(Cursor c) {
		// Reads _id with getInt and passes it as the first constructor argument. The rest matches
		// getGrouplistFromCursor.
		int groupListId = c.getInt(CONTACT_GROUP_CONTACT_ID_INDEX) ;
		long groupId = c.getLong(CONTACT_GROUP_CONTACT_GROUP_ID_INDEX) ;
		long contactId = c.getLong(CONTACT_GROUP_CONTACT_CONTACT_ID_INDEX);
		long contactNumberId = c.getLong(CONTACT_GROUP_CONTACT_IDENTIFIER_ID_INDEX);
		String number = c.getString(CONTACT_GROUP_CONTACT_NUMBER_INDEX);
		String name = c.getString(CONTACT_GROUP_CONTACT_NAME_INDEX);
		boolean isVoipCall = (c.getInt(CONTACT_GROUP_IS_VOIP_CALL_INDEX) == 1) ? true : false;
		
		return new SubItemInContactGroupEx(groupListId,
				groupId, contactId, contactNumberId,
				number, name, isVoipCall);
	}

	/**
	 * @return the row id of the first matching entry, or -1 if none matches
	 */
	public long readIdOfMatchFirstRow(long groupId, long contactId, String number, boolean isVoipCall) {
		
		long activeUserId = UserDao.getInstance().getActiveUserId();
		if (activeUserId == -1L) {
			return -1;
		}
		long result = -1;
		try{
			String [] selectionArgs = new String[5];
			selectionArgs[0] = groupId + "";
			selectionArgs[1] = contactId + "";
			selectionArgs[2] = number;
			// Encodes the flag as "1" or "0", the same way addContactIdInGroup stores it.
			selectionArgs[3] = (isVoipCall ? 1 : 0) + "";
			selectionArgs[4] = String.valueOf(activeUserId);
			
			// The contactId argument is matched against the identifier_id column, and all five
			// conditions must hold.
			Cursor query = ZKSDKDataManager.getInstance()
					.query(CONTACT_GROUP_IDENTIFIERS_TABLE, 
							null, 
							CONTACT_GROUP_CONTACT_GROUP_ID + " = ? AND " + 
							CONTACT_GROUP_CONTACT_IDENTIFIER_ID + " = ? AND " + 
							CONTACT_GROUP_CONTACT_NUMBER + " = ? AND " + 
							CONTACT_GROUP_IS_VOIP_CALL + " = ? AND " + 
							CONTACT_GROUP_USER_ID + " = ?", 
							selectionArgs, null, null, null);
			
			if (query.getCount() > 0) {
				query.moveToFirst();
				// Index 0 is _id. When several rows match, the first row of the cursor decides the
				// result.
				result = query.getLong(CONTACT_GROUP_CONTACT_ID_INDEX);
			}
			query.close();
		}
		catch(SQLException e){
		}
						
		return result;
	}
	
}
