package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;
import com.zalteria.sdk.android.internal.main.legacy.contacts.model.FreephooConnection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 Data access class related to zalteria_connection table of the database.
 */

public class ZalteriaConnectionDAO {

    private static final String TAG = ZalteriaConnectionDAO.class.getSimpleName();

    public static final String TABLE_FREEPHOOCON = "zalteria_connections";

    private static final String FIELD_FREEPHOOCON_CONTACTID = "people_id";
    private static final String FIELD_FREEPHOOCON_FID = "zalteria_user_id";
    private static final String FIELD_FREEPHOOCON_NUMBER = "number";
    private static final String FIELD_FREEPHOOCON_SAMERESELLER_CAPS = "isSameReseller";
    private static final String FIELD_FREEPHOOCON_OTHERCAPABILITIES = "otherCapabilities";
    private static final String FIELD_FREEPHOOCON_PROFILE_IMAGE_NAME = "profileImage";
    public static final String FIELD_USER_ID = "user_id";
    public static final int FIELD_USER_ID_INDEX = 2;
    private static final int FULL_CAPABILITY_VALUE = 3;

    private final static String QUERY_FREEPHOOCON_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_FREEPHOOCON + " ("
            + FIELD_FREEPHOOCON_CONTACTID + " INTEGER," + FIELD_FREEPHOOCON_FID
            + " INTEGER," + FIELD_FREEPHOOCON_NUMBER + " VARCHAR,"
            + FIELD_FREEPHOOCON_SAMERESELLER_CAPS + " INTEGER,"
            + FIELD_FREEPHOOCON_OTHERCAPABILITIES + " INTEGER,"
            + FIELD_FREEPHOOCON_PROFILE_IMAGE_NAME + " VARCHAR, "
            + FIELD_USER_ID + " INTEGER);";

    /**
     * user_id is not in this projection, so rows read through it carry no user id. The six names
     * here must match the keys read in innerReadConnectionFromCursor.
     */
    private static final String[] PROJECTION_FREEPHOOCON_ALL = {
            FIELD_FREEPHOOCON_CONTACTID,
            FIELD_FREEPHOOCON_FID,
            FIELD_FREEPHOOCON_NUMBER,
            FIELD_FREEPHOOCON_SAMERESELLER_CAPS,
            FIELD_FREEPHOOCON_OTHERCAPABILITIES,
            FIELD_FREEPHOOCON_PROFILE_IMAGE_NAME
    };

    private static ZalteriaConnectionDAO mInstance;

    private static final boolean DBG = false;

    private ZalteriaConnectionDAO() {
    }

    /**
     * Returns the singleton instance of ZalteriaConnectionDAO.
     *
     * @return Instance of ZalteriaConnectionDAO
     */
    public static ZalteriaConnectionDAO getInstance() {
        // The second null check inside the lock stops two threads that both saw null from creating
        // two instances.
        if (mInstance == null) {
            synchronized (ZalteriaConnectionDAO.class) {
                if (mInstance == null) {
                    mInstance = new ZalteriaConnectionDAO();
                }
            }
        }
        return mInstance;
    }

    /**
     * The create statement already has the profileImage and user_id columns, so a table made from
     * it does not need addProfileImageToTablet or addUserId. Running addProfileImageToTablet on
     * such a table throws, because it does not catch the error.
     */
    public static String getCreateTableString() {
        return QUERY_FREEPHOOCON_CREATE;
    }

    public static void addProfileImageToTablet(SQLiteDatabase database) {
        // The DEFAULT '' fills the new column with an empty string on existing rows, which readers
        // treat the same as having no image.
        String alterTable = "ALTER TABLE " + TABLE_FREEPHOOCON +
                " ADD " + FIELD_FREEPHOOCON_PROFILE_IMAGE_NAME + " VARCHAR DEFAULT ''";
        database.execSQL(alterTable);
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Method returns connection information for same reseller user.
     *
     * @return List of FreephooConnection
     */
    public List<FreephooConnection> getAllFreephooConnections() {
        List<FreephooConnection> allConnectionsInfo = new ArrayList<FreephooConnection>();
        // -1 means no user is logged in. Every query filters on user_id, so connections are kept
        // separately per user.
        long activeUserId = UserDao.getInstance().getActiveUserId();
        // if no user logged-in, we can't give result
        if (activeUserId == -1L) {
            return allConnectionsInfo;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
            // construct user_id to query same reseller for particular user
            String[] userIdArray = { String.valueOf(activeUserId) };
            // The user id is passed as a bound argument, not concatenated into the selection.
            cursor = database.query(TABLE_FREEPHOOCON, PROJECTION_FREEPHOOCON_ALL, FIELD_USER_ID
                    + " = ?", userIdArray, null, null, null);
            // query gave no cursor
            if (cursor == null) {
                return allConnectionsInfo;
            }
            if (cursor.moveToFirst()) {
                do {
                    FreephooConnection connection = innerReadConnectionFromCursor(cursor);
                    // Rows whose isSameReseller is 0 or less are left out, so the list holds only
                    // same-reseller connections for the active user.
                    if (connection != null && connection.sameReseller > 0) {
                        allConnectionsInfo.add(connection);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            // ignored, the connections read so far are returned
        } finally {
            closeCursor(cursor);
        }

        return allConnectionsInfo;
    }

    /**
     * Method returns all contact id's of same reseller user.
     *
     */
    public HashSet<Long> getAllSameResellerContactId() {
        HashSet<Long> allSameResellerContactIds = new HashSet<Long>();
        long activeUserId = UserDao.getInstance().getActiveUserId();
        // if no user logged-in, we can't give result
        if (activeUserId == -1L) {
            return allSameResellerContactIds;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = ZKSDKDataManager.getInstance().getDatabase();
            String[] userIdArray = { String.valueOf(activeUserId) };
            // select people_id, isSameReseller from zalteria_connections where user_id = ?
            String[] projection = {
                    FIELD_FREEPHOOCON_CONTACTID, FIELD_FREEPHOOCON_SAMERESELLER_CAPS
            };
            cursor = db.query(TABLE_FREEPHOOCON, projection, FIELD_USER_ID + " = ?",
                    userIdArray, null, null, null);
            // An empty cursor gives rows = 0, so the loop body never runs.
            int rows = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < rows; i++) {
                cursor.moveToPosition(i);
                // check if 'isSameReseller' field > 0 (true)
                if (cursor.getInt(1) > 0) {
                    // add contact id to the set
                    allSameResellerContactIds.add(cursor.getLong(0));
                }
            }
            cursor.close();
        } catch (SQLException e) {
            // ignored, the ids read so far are returned
        } finally {
            closeCursor(cursor);
        }

        return allSameResellerContactIds;
    }

    /**
     * Method returns connection information for same reseller contacts.
     *
     * @return HashSet<String> HashSet of connections info of same-reseller user
     */
    public HashSet<String> getAllSameResellerPhoneNumbers() {
        HashSet<String> allSameResellerNumbers = new HashSet<String>();
        long activeUserId = UserDao.getInstance().getActiveUserId();
        // no user logged-in
        if (activeUserId == -1L) {
            return allSameResellerNumbers;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = ZKSDKDataManager.getInstance().getDatabase();
            String[] userIdArray = { String.valueOf(activeUserId) };
            // select number, isSameReseller from zalteria_connections where user_id = ?
            String[] projection = {
                    FIELD_FREEPHOOCON_NUMBER, FIELD_FREEPHOOCON_SAMERESELLER_CAPS
            };
            cursor = db.query(TABLE_FREEPHOOCON, projection, FIELD_USER_ID + " = ?",
                    userIdArray, null, null, null);
            int rows = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < rows; i++) {
                cursor.moveToPosition(i);
                // check if 'isSameReseller' field > 0 (true)
                if (cursor.getInt(1) > 0) {
                    // add to HashSet all valid contact numbers
                    allSameResellerNumbers.add(cursor.getString(0));
                }
            }
            cursor.close();
        } catch (SQLException e) {
            // ignored, the numbers read so far are returned
        } finally {
            closeCursor(cursor);
        }
        return allSameResellerNumbers;
    }

    /**
     * Method get ContentValues from cursor position and put info inside in to FreephooConnection
     * object.
     */
    private FreephooConnection innerReadConnectionFromCursor(Cursor cursor) {
        FreephooConnection connection = new FreephooConnection();
        ContentValues values = new ContentValues();
        // Values are keyed by the projection's column names, so a column not in the cursor comes
        // back from getAsInteger or getAsString as null.
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        connection.contactId = values.getAsInteger(FIELD_FREEPHOOCON_CONTACTID);
        connection.freephooId = values.getAsInteger(FIELD_FREEPHOOCON_FID);
        connection.number = values.getAsString(FIELD_FREEPHOOCON_NUMBER);
        connection.sameReseller = values.getAsInteger(FIELD_FREEPHOOCON_SAMERESELLER_CAPS);
        connection.otherCapabilities = values.getAsInteger(FIELD_FREEPHOOCON_OTHERCAPABILITIES);
        connection.profileImage = values.getAsString(FIELD_FREEPHOOCON_PROFILE_IMAGE_NAME);

        return connection;
    }

    /**
     * check if a entry exists with given parameters
     *
     * @return true if exists
     */
    private boolean isAlreadyExists(String number, long contactId, long activeUserId) {

        // An empty or null number never counts as existing, so insertOrUpdateConnection always
        // inserts a new row for it.
        if (TextUtils.isEmpty(number)) {
            return false;
        }

        Cursor cursor = null;
        try {
            SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();

            // The (number, people_id, user_id) triple is the row key. The table declares no unique
            // constraint, so only this lookup keeps insertOrUpdateConnection from adding
            // duplicates.
            String whereClause = FIELD_FREEPHOOCON_NUMBER + " = ? AND " +
                    FIELD_FREEPHOOCON_CONTACTID + " = ? AND " +
                    FIELD_USER_ID + " = ?";

            String[] whereArgs = { number, String.valueOf(contactId), String.valueOf(activeUserId) };
            String[] columns = { FIELD_FREEPHOOCON_CONTACTID };
            cursor = database.query(TABLE_FREEPHOOCON, columns, whereClause, whereArgs, null, null,
                    null);

            // if cursor is null or no record exits in DB
            if (cursor == null || cursor.getCount() <= 0) {
                return false;
            }
            cursor.close();

        } catch (SQLException exp) {
            return false;

        } finally {
            closeCursor(cursor);
        }

        return true;
    }

    /**
     * Method updates / inserts new entries in zalteria_connection table.
     */
    public void insertOrUpdateConnection(long contactId, int zalteriaId, String number,
            int capabilities, int otherCaps, String profileImage) {
        // specific user Id
        Long activeUserId = UserDao.getInstance().getActiveUserId();

        if (activeUserId == -1L) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(FIELD_FREEPHOOCON_SAMERESELLER_CAPS, capabilities);
        values.put(FIELD_FREEPHOOCON_OTHERCAPABILITIES, otherCaps);

        // An empty image name is left out of the values. An update then keeps the stored name, and
        // an insert leaves the column at its default.
        if (!TextUtils.isEmpty(profileImage)) {
            values.put(FIELD_FREEPHOOCON_PROFILE_IMAGE_NAME, profileImage);
        }

        SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();

        if (!isAlreadyExists(number, contactId, activeUserId)) {
            // On insert the zalteriaId is stored even when it is -1.
            values.put(FIELD_FREEPHOOCON_FID, zalteriaId);
            values.put(FIELD_FREEPHOOCON_NUMBER, number);
            values.put(FIELD_FREEPHOOCON_CONTACTID, contactId);
            values.put(FIELD_USER_ID, activeUserId);

            database.insert(TABLE_FREEPHOOCON, null, values);
        } else {
            // On update, a zalteriaId of -1 keeps the stored value.
            if (zalteriaId != -1) {
                values.put(FIELD_FREEPHOOCON_FID, zalteriaId);
            }

            String whereClause = FIELD_FREEPHOOCON_NUMBER + " = ? AND " +
                    FIELD_FREEPHOOCON_CONTACTID + " = ? AND " + FIELD_USER_ID + " = ?";

            String[] whereArgs = { number, String.valueOf(contactId), String.valueOf(activeUserId) };
            database.update(TABLE_FREEPHOOCON, values, whereClause, whereArgs);
        }
    }

    /**
     * Method inserts or updates a connection marked as same reseller.
     *
     * @param contactId Contact Id to check for same reseller
     * @param number Contact number who is to be same reseller
     */
    public void insertConnectionOfSameReseller(long contactId, String number) {
        // Negative contact ids and empty numbers are ignored without writing anything.
        if (contactId >= 0 && !TextUtils.isEmpty(number)) {
            // This writes isSameReseller 3 (the same as FULL_CAPABILITY_VALUE), zalteriaId 0,
            // otherCaps 0, and no image, so an existing row keeps its image name.
            insertOrUpdateConnection(contactId, 0, number, FULL_CAPABILITY_VALUE, 0, null);
        }
    }

    /**
     * Method returns the connection stored for the given phone number.
     *
     * @param number phone number to look up
     * @return FreephooConnection on given contacts information
     */
    public FreephooConnection getConnectionByPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        long activeUserId = UserDao.getInstance().getActiveUserId();
        // no user logged-in
        if (activeUserId == -1L) {
            return null;
        }
        Cursor c = null;
        FreephooConnection freephooConnection = null;
        try {
            SQLiteDatabase db = ZKSDKDataManager.getInstance().getDatabase();
            String[] whereClauseArray = { number, String.valueOf(activeUserId) };
            String whereClause = FIELD_FREEPHOOCON_NUMBER + " = ? AND " + FIELD_USER_ID + " = ?";
            c = db.query(TABLE_FREEPHOOCON, PROJECTION_FREEPHOOCON_ALL, whereClause, whereClauseArray, null,
                    null, null);

            // When several contacts share the number, only the first matching row is returned.
            if (c.moveToFirst()) {
                freephooConnection = innerReadConnectionFromCursor(c);
            }
        } catch (SQLException e) {
            // ignored, the connection read so far is returned
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return freephooConnection;
    }

    /**
     * Method to get zalteria-connection based on contact-id.
     */
    public FreephooConnection getFreeZalteriaConnection(long contactId) {
        // if contact id provided is invalid
        if (contactId == -1L) {
            return null;
        }
        // user-id to query
        long activeUserId = UserDao.getInstance().getActiveUserId();

        // no user logged-in
        if (activeUserId == -1L) {
            return null;
        }

        SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();

        Cursor cursor = null;
        FreephooConnection freephooConnection = null;
        try {
            String whereClause = FIELD_FREEPHOOCON_CONTACTID + " = ? AND " + FIELD_USER_ID  + " = ?";
            String[] whereArgs = { String.valueOf(contactId), String.valueOf(activeUserId) };

            cursor = database.query(TABLE_FREEPHOOCON, PROJECTION_FREEPHOOCON_ALL, whereClause, whereArgs,
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                freephooConnection = innerReadConnectionFromCursor(cursor);
            }
        } catch (SQLException e) {
            freephooConnection = null;
        } finally {
            closeCursor(cursor);
        }

        // A row without both a profile image and a number is reported as null, the same as no row
        // at all.
        if (null != freephooConnection && !TextUtils.isEmpty(freephooConnection.profileImage) &&
                !TextUtils.isEmpty(freephooConnection.number)) {
            return freephooConnection;
        }

        return null;
    }

    /**
     * Method to get profile image based on contact-id.
     */
    public String getProfileImage(long contactId) {
        // This returns null when the contact has no row, no number, or no image name.
        FreephooConnection freephooConnection = getFreeZalteriaConnection(contactId);

        if (freephooConnection != null && !TextUtils.isEmpty(freephooConnection.profileImage)) {
            return freephooConnection.profileImage;
        }

        return null;
    }

    /**
     * Updates the profile image name stored in DB for the given number.
     */
    public void updateProfileImage(String number, String newName) {

        if (TextUtils.isEmpty(number)) {
            return;
        }

        long activeUserId = UserDao.getInstance().getActiveUserId();
        // no user logged-in
        if (activeUserId == -1L) {
            return;
        }

        SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
        String whereClause = FIELD_FREEPHOOCON_NUMBER + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = { number, String.valueOf(activeUserId) };

        ContentValues values = new ContentValues();
        values.put(FIELD_FREEPHOOCON_PROFILE_IMAGE_NAME, newName);
        // This renames the image on every row with this number for the active user, whatever the
        // contact id.
        database.update(TABLE_FREEPHOOCON, values, whereClause, whereArgs);
    }

    /**
     * Method updates the isSameReseller field of zalteria_connections to indicate whether this number is
     * same reseller user. Only existing entries are updated.
     */
    public void updateConnectionAsSameReseller(String number, boolean isSameReseller) {
        if (TextUtils.isEmpty(number)) {
            return;
        }

        // get activeUserId
        long activeUserId = UserDao.getInstance().getActiveUserId();
        // no user logged-in
        if (activeUserId == -1L) {
            return;
        }

        SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();

        // where arguments
        String whereClause = FIELD_FREEPHOOCON_NUMBER + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = { number, String.valueOf(activeUserId) };

        ContentValues values = new ContentValues();

        // Readers treat any isSameReseller value above 0 as same reseller, so 3 and 0 are the only
        // values written here.
        if (isSameReseller) {
            // update zalteria connection info for same reseller
            values.put(FIELD_FREEPHOOCON_SAMERESELLER_CAPS, FULL_CAPABILITY_VALUE);
        } else {
            // update zalteria connection info not same reseller
            values.put(FIELD_FREEPHOOCON_SAMERESELLER_CAPS, 0);
        }

        // This only changes existing rows, and it changes every contact's row for this number
        // under the active user. If no row matches, nothing is inserted.
        database.update(TABLE_FREEPHOOCON, values, whereClause, whereArgs);
    }

    /**
     * Method deletes entry of zalteria_connection table.
     */
    public void deleteContact(long contactId, String number) {

        // when contact id provided is invalid
        if (contactId == -1L) {
            return;
        }

        long activeUserId = UserDao.getInstance().getActiveUserId();
        // no user logged-in
        if (activeUserId == -1L) {
            return;
        }

        // delete where clause and data
        String whereClause = FIELD_FREEPHOOCON_NUMBER + " = ? AND " + FIELD_FREEPHOOCON_CONTACTID +
                " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = { number, String.valueOf(contactId), String.valueOf(activeUserId) };

        SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
        database.delete(TABLE_FREEPHOOCON, whereClause, whereArgs);
    }

    /**
     * Method deletes entry of zalteria_connection table.
     */
    public void deleteContact(long contactId) {

        // when contact id provided is invalid
        if (contactId == -1L) {
            return;
        }

        long activeUserId = UserDao.getInstance().getActiveUserId();
        // no user logged-in
        if (activeUserId == -1L) {
            return;
        }

        // delete where  clause and data
        String whereClause = FIELD_FREEPHOOCON_CONTACTID + " = ? AND " + FIELD_USER_ID + " = ?";
        // This removes every number stored for the contact under the active user.
        String[] whereArgs = { String.valueOf(contactId), String.valueOf(activeUserId) };

        SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
        database.delete(TABLE_FREEPHOOCON, whereClause, whereArgs);
    }

    /**
     * Method deletes entry of zalteria_connection table.
     */
    public void deleteNumberFromSameReseller(String number) {

        if (TextUtils.isEmpty(number)) {
            return;
        }

        long activeUserId = UserDao.getInstance().getActiveUserId();
        // no user logged-in
        if (activeUserId == -1L) {
            return;
        }

        // delete where clause and data
        String whereClause = FIELD_FREEPHOOCON_NUMBER + " = ? AND " + FIELD_USER_ID +
                " = ?";
        String[] whereArgs = { number, String.valueOf(activeUserId) };

        SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
        // This removes the number under every contact of the active user.
        database.delete(TABLE_FREEPHOOCON, whereClause, whereArgs);
    }

    /**
     * Method deletes all freephoo connections from data base.
     */
    public int deleteAllFreephooConnections() {
        SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
        // There is no user_id filter, so rows of every user are deleted. The return value is the
        // number of deleted rows.
        return database.delete(TABLE_FREEPHOOCON, null, null);
    }

    /**
     * add user-id field to the zalteria_connections table
     */
    public static void addUserId(SQLiteDatabase database, long activeUserId) {
        // The ALTER and the update run as one step. If the column already exists, the
        // SQLiteException is swallowed and the update is skipped, so existing rows keep their
        // user_id.
        try {
            String sql = "ALTER TABLE " + TABLE_FREEPHOOCON + " ADD " + FIELD_USER_ID + " INTEGER";
            database.execSQL(sql);

            // assign the given user id to all existing rows
            ContentValues values = new ContentValues();
            values.put(FIELD_USER_ID, activeUserId);
            // With a null where clause, every existing row is assigned activeUserId, including
            // rows written before the column existed.
            database.update(TABLE_FREEPHOOCON, values, null, null);
        } catch (SQLiteException e) {
            // if the field is already there,
            // SQLiteException will be thrown
        }
    }

}
