/*
 * Stores sub-log rows in a SQLite table and reads them back as ZKCallSubLog objects, with each row
 * tagged with the id of the active user. createCallSubLogTable supplies the schema, and addCallId
 * and addUserId add columns to an older table through ALTER TABLE. Each insert, delete and query
 * method first asks UserDao for the active user id and stops when it is -1. Otherwise it adds a
 * user_id condition to the where clause it passes to ZKSDKDataManager. The two list readers turn
 * each cursor row into an object through readSublogFromCursor.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKCallSubLog;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;

import java.util.ArrayList;

public class CallSubLogDAO {
	public static final String TAG = "CallSubLogDAO";
	private static final boolean DBG = false;

	public static final String TABLE_CALL_SUB_LOGS = "call_sub_logs";
	
	//Table fields
	public static final String FIELD_SUB_CALL_LOG_BASEID_ID = "_id";
	/**
	 * These positions must match the column order of the CREATE statement, because
	 * readSublogFromCursor reads by position from queries that select all columns. ALTER TABLE
	 * appends columns at the end, so call_id has to be added before user_id to land at 5 and 6.
	 */
	public static final int FIELD_SUB_CALL_LOG_BASEID_ID_INDEX = 0;	
	
	public static final String FIELD_CALL_LOG_ID = "call_log_id";
	public static final int FIELD_CALL_LOG_ID_INDEX = 1;	
	
	/**
	 * The column is named phone_number and holds the phoneNumber argument of insertCallSubLog,
	 * which is read back as the identifier value.
	 */
	public static final String FIELD_CALL_LOG_VALUE = "phone_number";
	public static final int FIELD_CALL_LOG_VALUE_INDEX = 2;
	
	public static final String FIELD_DURATION = "duration";
	public static final int FIELD_DURATION_INDEX = 3;
	
	public static final String FIELD_TIMESTAMP = "timestamp";
	public static final int FIELD_TIMESTAMP_INDEX = 4;
	

	public static final String FIELD_CALL_ID = "call_id";
	public static final int FIELD_CALL_ID_INDEX = 5;
	

	public static final String FIELD_USER_ID = "user_id";
	public static final int FIELD_USER_ID_INDEX = 6;
	
	/**
	 * A table created from this text already has call_id and user_id, so neither migration method
	 * is needed for it.
	 */
	public static final String SQL_CREATE_CALL_LOGS_TABLE = 	"CREATE TABLE IF NOT EXISTS " + 
			TABLE_CALL_SUB_LOGS + 
			"( " + FIELD_SUB_CALL_LOG_BASEID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			FIELD_CALL_LOG_ID + " INTEGER, " + 
			FIELD_CALL_LOG_VALUE + " VARCHAR, " + 
			FIELD_DURATION + " INTEGER, " +
			FIELD_TIMESTAMP + " INTEGER, " +
			FIELD_CALL_ID + " VARCHAR," +
			FIELD_USER_ID + " INTEGER" +
			" )";
	
	public static void addCallId(SQLiteDatabase db) {
		try {			
			// If the column already exists, SQLite throws SQLiteException, which is swallowed, so
			// a repeat call ends silently.
			db.execSQL("ALTER TABLE " + TABLE_CALL_SUB_LOGS + " ADD " + FIELD_CALL_ID + " VARCHAR");
		} catch (SQLiteException sqe) {
		}
	}
	
	public static void addUserId(SQLiteDatabase db, long userId) {
		try {			
			db.execSQL("ALTER TABLE " + TABLE_CALL_SUB_LOGS + " ADD " + FIELD_USER_ID + " INTEGER");
			ContentValues initialValues = new ContentValues();
			initialValues.put(FIELD_USER_ID, userId);
			// A null where clause stamps every existing row with userId, which gives rows written
			// before the column existed to that user. If the ALTER fails, this update is skipped.
			db.update(TABLE_CALL_SUB_LOGS, initialValues, null, null);
		} catch (SQLiteException sqe) {
		}
	}
	
	public static String createCallSubLogTable() {
		return SQL_CREATE_CALL_LOGS_TABLE;
	}
	
	public long insertCallSubLog(long logId, String phoneNumber, long timestamp, int duration, String callId){		
		Long activeUserId = UserDao.getInstance().getActiveUserId();
		// -1 means no user is active. The method then returns the same -1 that signals a failed
		// insert.
		if (activeUserId == -1L) {
			return -1;
		}

		ContentValues values = new ContentValues();
		values.put(FIELD_CALL_LOG_ID, logId);
		values.put(FIELD_CALL_LOG_VALUE, phoneNumber);
		values.put(FIELD_TIMESTAMP, timestamp);
		values.put(FIELD_DURATION, duration);
		values.put(FIELD_CALL_ID, callId);
		values.put(FIELD_USER_ID, activeUserId);
		
		// Stays -1 if the insert throws, because the exception is swallowed.
		long result = -1;
		try {
			result = ZKSDKDataManager.getInstance().insert(TABLE_CALL_SUB_LOGS, null,
					values);
		} catch (Exception e) {
		}
		return result;
	}	

	/**
	 * Returns the number of rows deleted for the active user, or -1 when no user is active.
	 */
	public int deleteAllSubCallLogs(){
		long activeUserId = UserDao.getInstance().getActiveUserId();
		if (activeUserId == -1L) {
			return -1;
		}
		
		String[] whereArgs = new String[1];
		whereArgs[0] = String.valueOf(activeUserId);
		return ZKSDKDataManager.getInstance().delete(TABLE_CALL_SUB_LOGS, FIELD_USER_ID
				+ " = ?", whereArgs);
	}
	
	public void deleteSubCallLog(long callLogId) {
		long activeUserId = UserDao.getInstance().getActiveUserId();
		if (activeUserId == -1L) {
			return;
		}
		String[] whereArgs = new String[2];
		whereArgs[0] = String.valueOf(callLogId);
		whereArgs[1] = String.valueOf(activeUserId);

		// Removes every sub log of that call log for this user, and the row count is discarded.
		ZKSDKDataManager.getInstance().delete(TABLE_CALL_SUB_LOGS, 
				FIELD_CALL_LOG_ID + " =? AND " + FIELD_USER_ID + " = ?" ,
				whereArgs);
	}
	
	// Whether a sub log with the given call id exists for the active user
	public boolean getCallIdAvailable(String callID) {
		boolean result = false;
		// A null or empty id returns false without running a query.
		if (TextUtils.isEmpty(callID)) return result;
		
		long activeUserId = UserDao.getInstance().getActiveUserId();
		if (activeUserId == -1L) {
			return result;
		}

		final String[] columns = new String[] {FIELD_SUB_CALL_LOG_BASEID_ID};
		String selectionArgs[] = {
				callID
				, String.valueOf(activeUserId)};
		
		Cursor c = ZKSDKDataManager.getInstance().query(TABLE_CALL_SUB_LOGS,
				columns,
				FIELD_CALL_ID + "=?" + " AND " + FIELD_USER_ID + " = ?" ,
				selectionArgs,
				null, // no grouping
				null, // No filtering
				null);

		if (c == null) return result;
		int count = c.getCount();
		// One matching row is enough for true. The cursor is closed on every path after the null
		// check.
		if (count > 0 && c.moveToFirst()) {
			result = true;
		}
		c.close();
		return result;
	}

	public ArrayList<ZKCallSubLog> getSubCallLogForCallLogId(long callLogId) {
		
		ArrayList<ZKCallSubLog> listOfSubCallLogs = new ArrayList<ZKCallSubLog>();
		
		long activeUserId = UserDao.getInstance().getActiveUserId();
		if (activeUserId == -1L) {
			// Returns null when no user is active but an empty list when nothing matches, so
			// callers must handle both.
			return null;
		}

		String args[] = new String[2];
		args[0] = String.valueOf(callLogId);
		args[1] = String.valueOf(activeUserId);
		Cursor c = ZKSDKDataManager.getInstance().query(TABLE_CALL_SUB_LOGS,
				null,
				FIELD_CALL_LOG_ID + " =? AND " + FIELD_USER_ID + " = ?" ,
				args, // Selection args
				null, // No grouping
				null, // No filtering
				FIELD_TIMESTAMP + " DESC");

		if (null != c) { 
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				ZKCallSubLog subCallLog = readSublogFromCursor(c);
				listOfSubCallLogs.add(subCallLog);
			}
			c.close();
		}
		return listOfSubCallLogs;
	}
	
	public ArrayList<ZKCallSubLog> getSubCallLogForTimestamp(long timestamp) {
		
		ArrayList<ZKCallSubLog> listOfSubCallLogs = new ArrayList<ZKCallSubLog>();
		
		long activeUserId = UserDao.getInstance().getActiveUserId();
		if (activeUserId == -1L) {
			return null;
		}

		String args[] = new String[2];
		args[0] = String.valueOf(timestamp);
		args[1] = String.valueOf(activeUserId);
		
		// The equality test means every returned row has exactly the given timestamp.
		Cursor c = ZKSDKDataManager.getInstance().query(TABLE_CALL_SUB_LOGS,
				null,
				FIELD_TIMESTAMP + " =? AND " + FIELD_USER_ID + " = ?" ,
				args, // Selection args
				null, // No grouping
				null, // No filtering
				FIELD_TIMESTAMP + " DESC");

		if (null != c) { 
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				ZKCallSubLog subCallLog = readSublogFromCursor(c);
				listOfSubCallLogs.add(subCallLog);
			}
			c.close();
		}
		return listOfSubCallLogs;
	}
	
	
	/**
	 * Reads columns 0 to 4 by position, so the cursor must come from an all-column query in table
	 * order. call_id and user_id are not copied. For example, a row with _id 7, call_log_id 3 and
	 * duration 60 gives id 7, callLogId 3 and duration 60.
	 */
	public ZKCallSubLog readSublogFromCursor(Cursor c) {
		
		ZKCallSubLog subCallLog = new ZKCallSubLog();
		subCallLog.setId(c.getLong(FIELD_SUB_CALL_LOG_BASEID_ID_INDEX));
		subCallLog.setCallLogId(c.getLong(FIELD_CALL_LOG_ID_INDEX));
		subCallLog.setIdentifierValue(c.getString(FIELD_CALL_LOG_VALUE_INDEX));
		subCallLog.setDuration(c.getInt(FIELD_DURATION_INDEX));
		subCallLog.setTimestamp(c.getLong(FIELD_TIMESTAMP_INDEX));		
		return subCallLog;
	}
}
