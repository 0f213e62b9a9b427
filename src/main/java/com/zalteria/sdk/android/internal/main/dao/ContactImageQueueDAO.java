/*
 * Keeps a per-user queue of contact image transfers in SQLite, one row per phone number holding an
 * image URL, a timestamp, a transfer type and a state. insertOrUpdate writes a row,
 * updateQueueItemState changes its state, isAlreadyExists checks for an older entry that has not
 * failed, getAllFailedItems reads back rows in STATE_FAILED, and deleteFromImageQueue or
 * deleteAllItemInQueue remove rows. Each instance method limits its SQL to the active user id from
 * UserDao and does nothing useful when that id is -1. The CREATE statement and addUserId serve
 * schema setup.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;

import java.util.ArrayList;

public class ContactImageQueueDAO {

    /**
     * Values stored in the type column; every lookup below also filters on type, so a row is seen
     * only by calls that pass the same type.
     */
    public static final int TYPE_UPLOAD = 1;

    public static final int TYPE_DOWNLOAD = 2;

    public static final int PROFILE_DOWNLOAD = 3;

    public static final int GROUP_CHAT_AVATAR_UPLOAD = 4;

    /**
     * Values stored in current_state; the column defaults to STATE_INIT when an insert gives no
     * state.
     */
    public static final int STATE_INIT = 1;

    public static final int STATE_STARTED = 2;

    public static final int STATE_FAILED = 3;

    public static final String FIELD_USER_ID = "user_id";

    public static final int FIELD_USER_ID_INDEX = 2;

    public static final String TABLE_CONTACT_IMAGE_QUEUE = "contact_image_queue";

    private static final String TAG = "ContactImageQueueDAO";

    private static final boolean DBG = false;

    private static final String COLUMN_PHONE_NUMBER = "phone_number";

    /**
     * These three positions match both the table order and the projection in getAllFailedItems
     * (phone_number, image_url, timestamp), so the reads there line up.
     */
    private static final int COLUMN_PHONE_NUMBER_INDEX = 0;

    private static final String COLUMN_IMAGE_URL = "image_url";

    private static final int COLUMN_IMAGE_URL_INDEX = 1;

    private static final String COLUMN_TIMESTAMP = "timestamp";

    private static final int COLUMN_TIMESTAMP_INDEX = 2;

    private static final String COLUMN_TYPE = "type";

    private static final int COLUMN_TYPE_INDEX = 3;

    private static final String COLUMN_CURRENT_STATE = "current_state";

    private static final int COLUMN_CURRENT_STATE_INDEX = 4;

    /**
     * phone_number is the only primary key, so the table holds at most one row per number across
     * all types and users.
     */
    private static final String CREATE_IMAGE_QUEUE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_CONTACT_IMAGE_QUEUE + " (" + COLUMN_PHONE_NUMBER + " VARCHAR PRIMARY KEY, "
            + COLUMN_IMAGE_URL + " VARCHAR," + COLUMN_TIMESTAMP + " INTEGER," + COLUMN_TYPE
            + " INTEGER," + COLUMN_CURRENT_STATE + " INTEGER DEFAULT " + STATE_INIT + ","
            + FIELD_USER_ID + " INTEGER" + ");";

    private static ContactImageQueueDAO mInstance;

    private ContactImageQueueDAO() {
    }

    /**
     * Stamps all existing rows with userID only when ALTER TABLE succeeds; if the ALTER throws,
     * for example because the column is already there, the update is skipped.
     */
    public static void addUserId(SQLiteDatabase db, long userID) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_CONTACT_IMAGE_QUEUE + " ADD " + FIELD_USER_ID
                    + " INTEGER");
            ContentValues cv = new ContentValues();
            cv.put(FIELD_USER_ID, userID);
            db.update(TABLE_CONTACT_IMAGE_QUEUE, cv, null, null);
        } catch (SQLiteException e) {
            // column already exists
        }
    }

    public static ContactImageQueueDAO getInstance() {
        if (mInstance == null) {
            mInstance = new ContactImageQueueDAO();
        }
        return mInstance;
    }

    /**
     * This method returns the statement that creates the image queue table
     *
     * @return String
     */
    public String getCreateImageQueueTable() {
        return CREATE_IMAGE_QUEUE_TABLE;
    }

    /**
     * This method will insert profile image url in store table.
     */
    public long insertOrUpdate(final String phoneNumber, final String imageUrl,
            final long timestamp, final int type, final int state) {
        // A null or empty phone number or URL returns -1 before the database is touched.
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(imageUrl)) {
            return -1;
        }
        Long currentUserId = UserDao.getInstance().getActiveUserId();
        if (currentUserId == -1) {
            return -1;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_PHONE_NUMBER, phoneNumber);
        contentValues.put(COLUMN_IMAGE_URL, imageUrl);
        contentValues.put(COLUMN_TIMESTAMP, timestamp);
        contentValues.put(COLUMN_TYPE, type);
        contentValues.put(COLUMN_CURRENT_STATE, state);
        contentValues.put(FIELD_USER_ID, currentUserId);
        SQLiteDatabase db = ZKSDKDataManager.getInstance().getDatabase();
        // CONFLICT_REPLACE removes any existing row with the same phone_number and inserts this
        // one. For example, a number queued for download and then queued for upload keeps only the
        // upload row. Returns the new row id, or -1 if the insert failed.
        return db.insertWithOnConflict(TABLE_CONTACT_IMAGE_QUEUE, null, contentValues,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * This method returns all failed items based on {@param type}.
     */
    public ArrayList<ContactImageQueue> getAllFailedItems(final int type) {
        // Stays null, not empty, when no user is active, nothing matches or an exception is
        // caught, so callers must check for null.
        ArrayList<ContactImageQueue> imageQueueList = null;
        long currentUserId = UserDao.getInstance().getActiveUserId();
        if (currentUserId == -1) {
            return imageQueueList;
        }
        Cursor cursor = null;
        try {
            String selection = COLUMN_CURRENT_STATE + " = ? AND " + COLUMN_TYPE + " = ? AND "
                    + FIELD_USER_ID + " = ?";
            String[] selectionArgs = { String.valueOf(STATE_FAILED), String.valueOf(type),
                    String.valueOf(currentUserId) };
            String[] columns = new String[] { COLUMN_PHONE_NUMBER, COLUMN_IMAGE_URL,
                    COLUMN_TIMESTAMP };
            SQLiteDatabase db = ZKSDKDataManager.getInstance().getDatabase();
            cursor = db.query(TABLE_CONTACT_IMAGE_QUEUE, columns, selection, selectionArgs, null,
                    null, null);
            // The list is created only once at least one row is found.
            if (cursor != null && cursor.getCount() > 0) {
                if (imageQueueList == null) {
                    imageQueueList = new ArrayList<>();
                }
                // A new cursor sits before the first row, so moveToNext visits every row starting
                // with the first.
                while (cursor.moveToNext()) {
                    ContactImageQueue imageQueue = new ContactImageQueue();
                    // Only number, URL and timestamp are copied, because ContactImageQueue has no
                    // type or state fields.
                    imageQueue.phoneNumber = cursor.getString(COLUMN_PHONE_NUMBER_INDEX);
                    imageQueue.imageUrl = cursor.getString(COLUMN_IMAGE_URL_INDEX);
                    imageQueue.timestamp = cursor.getLong(COLUMN_TIMESTAMP_INDEX);
                    imageQueueList.add(imageQueue);
                }
            }
        } catch (Exception e) {
            // return what has been read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return imageQueueList;
    }

    /**
     * This method checks whether an entry for {@param phoneNumber} older than
     * {@param timestamp} is available with table with current state as not failed.
     */
    public boolean isAlreadyExists(String phoneNumber, long timestamp, int type) {
        // A null or empty number returns false without querying.
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        long currentUserId = UserDao.getInstance().getActiveUserId();
        if (currentUserId == -1) {
            return false;
        }
        Cursor cursor = null;
        try {
            // Matches a row for this number, type and user whose timestamp is strictly older and
            // whose state is not failed. For example, a stored row at timestamp 100 in
            // STATE_STARTED makes a call with 200 return true, while a call with 100 returns
            // false.
            String selection = COLUMN_PHONE_NUMBER + " = ? AND " + COLUMN_TIMESTAMP + " < ? AND "
                    + COLUMN_TYPE + " = ? AND " + COLUMN_CURRENT_STATE + " != ? AND " + FIELD_USER_ID + " = ?";
            String[] selectionArgs = { phoneNumber, String.valueOf(timestamp), String.valueOf(type),
                    String.valueOf(STATE_FAILED) ,String.valueOf(currentUserId)};
            String[] columns = new String[] { COLUMN_CURRENT_STATE };
            SQLiteDatabase db = ZKSDKDataManager.getInstance().getDatabase();
            cursor = db.query(TABLE_CONTACT_IMAGE_QUEUE, columns, selection, selectionArgs, null,
                    null, null);
            // Only the row count matters, and the projected current_state value is never read.
            // There is no catch, so a query exception reaches the caller after the finally block
            // has run.
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * This method deletes processed image in queue.
     */
    public int deleteFromImageQueue(final String phoneNumber, final int type) {
        // -1 means an empty number or no active user; otherwise the count of deleted rows, which
        // is 0 when the number is queued under a different type.
        if (TextUtils.isEmpty(phoneNumber)) {
            return -1;
        }
        long currentUserId = UserDao.getInstance().getActiveUserId();
        if (currentUserId == -1) {
            return -1;
        }
        SQLiteDatabase db = ZKSDKDataManager.getInstance().getDatabase();
        String whereClause = COLUMN_PHONE_NUMBER + " = ? AND " + COLUMN_TYPE
                + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = { phoneNumber, String.valueOf(type), String.valueOf(currentUserId) };
        return db.delete(TABLE_CONTACT_IMAGE_QUEUE, whereClause, whereArgs);
    }

    /**
     * This method deletes all the items from image queue table
     *
     */
    public int deleteAllItemInQueue() {
        // Clears only the active user's rows, and rows stamped with other user ids stay.
        long currentUserId = UserDao.getInstance().getActiveUserId();
        if (currentUserId == -1) {
            return -1;
        }
        SQLiteDatabase db = ZKSDKDataManager.getInstance().getDatabase();
        String whereClause = FIELD_USER_ID + " = ?";
        String[] whereArgs = { String.valueOf(currentUserId) };
        return db.delete(TABLE_CONTACT_IMAGE_QUEUE, whereClause, whereArgs);
    }

    /**
     * This method will update the state of the contact image queue
     */
    public void updateQueueItemState(final String phoneNumber, final int type, final int state) {
        // Returns silently on an empty number or no active user; the update's row count is
        // discarded, so a missing row is not reported.
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        long currentUserId = UserDao.getInstance().getActiveUserId();
        if (currentUserId == -1) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_CURRENT_STATE, state);
        SQLiteDatabase db = ZKSDKDataManager.getInstance().getDatabase();
        String whereClause = COLUMN_PHONE_NUMBER + " = ? AND " + COLUMN_TYPE
                + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = { phoneNumber, String.valueOf(type), String.valueOf(currentUserId) };
        db.update(TABLE_CONTACT_IMAGE_QUEUE, contentValues, whereClause, whereArgs);
    }

    /**
     * Plain holder filled by getAllFailedItems. As an inner class it needs an enclosing
     * ContactImageQueueDAO instance to be created, which getAllFailedItems has.
     */
    public class ContactImageQueue {

        public String phoneNumber;

        public String imageUrl;

        public long timestamp;
    }
}
