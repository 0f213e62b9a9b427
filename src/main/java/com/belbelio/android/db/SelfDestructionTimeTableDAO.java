package com.belbelio.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stores how long each self-destructing message has already been viewed, in milliseconds, so a
 * countdown that was interrupted resumes where it stopped. One row per message id.
 */
public class SelfDestructionTimeTableDAO {

	private static final String TABLE_SELF_DESTRUCTION_TIME = "self_destruction_time";
	private static final String FIELD_MESSAGE_ID = "message_id";
	private static final String FIELD_READ_TIME = "read_time";

	static final String QUERY_SELF_DESTRUCTION_TIME_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_SELF_DESTRUCTION_TIME + " ( "
			+ FIELD_MESSAGE_ID + " INTEGER PRIMARY KEY, " + FIELD_READ_TIME + " INTEGER NOT NULL DEFAULT 0 );";

	/**
	 * Returns the stored viewing time of the message in milliseconds, or 0 when none is stored.
	 */
	public long getReadTime(long messageId) {
		long readTime = 0;
		Cursor cursor = VocaDatabase.getInstance().query(TABLE_SELF_DESTRUCTION_TIME, new String[] { FIELD_READ_TIME }, FIELD_MESSAGE_ID + " = ?",
				new String[] { String.valueOf(messageId) }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				readTime = cursor.getLong(0);
			}
			cursor.close();
		}
		return readTime;
	}

	/**
	 * Stores the total viewing time of the message in milliseconds, replacing any earlier value.
	 */
	public void updateReadTime(long messageId, long readTime) {
		ContentValues cv = new ContentValues();
		cv.put(FIELD_MESSAGE_ID, messageId);
		cv.put(FIELD_READ_TIME, readTime);
		VocaDatabase.getInstance().getWritableDatabase().insertWithOnConflict(TABLE_SELF_DESTRUCTION_TIME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
