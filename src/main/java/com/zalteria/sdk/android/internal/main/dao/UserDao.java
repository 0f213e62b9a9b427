/*
 * Stores signed-in accounts in the zk_user SQLite table and marks the active one through its state
 * column, 1 for active and 0 for logged out. Sign-in goes through addNewUser or updateChangeUser,
 * which either reactivate a matching row or insert a new one. logoutCurrentAccount sets the active
 * row back to 0 and saves the latest archive id on it, and a later reactivation hands that saved
 * id back to LatestArchiveIdHelper. Most reads look only at rows with state 1, and the active
 * row's _id is cached in a static field until logout clears it.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKSignInUser;
import com.zalteria.sdk.android.internal.innerapi.model.User;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;
import com.zalteria.sdk.android.internal.main.helper.LatestArchiveIdHelper;

import java.util.ArrayList;

public class UserDao {
    private static final String TAG = "[PROFILE] -" + UserDao.class.getSimpleName();
    private static final boolean DBG = false;
    public static final String TABLE_USER = "zk_user";


    private static UserDao mInstance;
    /**
     * Bound as a string against the INTEGER state column; SQLite's integer affinity on that column
     * converts it, so it matches rows whose state is 1.
     */
    public static final String ACTIVE_USER = "1";

    /**
     * Cached _id of the active row, with -1 meaning not cached; getActiveUserId fills it and only
     * clearCachedUserId, called during logout, resets it.
     */
    private static long cachedUserId = -1;

    private static final String FIELD_USER_PK_ID = "_id";
    private static final String FIELD_DOMAIN_NAME = "domain_name";
    private static final String FIELD_DOMAIN_USER_NAME = "domain_user_name";
    private static final String FIELD_DOMAIN_PASSWORD = "domain_password";
    private static final String FIELD_USER = "user";
    private static final String FIELD_CUSTOMER_ID = "customer_id";
    private static final String FIELD_STATE = "state";
    private static final String FIELD_LAST_ARCHIVE_ID = "last_archive_id";
    private static final String FIELD_FIRST_LOGIN_TIME = "first_login_time";

    /**
     * Column order here defines the cursor positions used by the index constants below, so
     * inserting or reordering a column shifts them. IF NOT EXISTS lets the statement run against
     * an existing database without error.
     */
    private static final String SQL_CREATE_USER_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_USER + " ( " +
            FIELD_USER_PK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            FIELD_DOMAIN_NAME + " TEXT, " +
            FIELD_DOMAIN_USER_NAME + " TEXT, " +
            FIELD_DOMAIN_PASSWORD + " TEXT, " +
            FIELD_USER + " TEXT, " +
            FIELD_CUSTOMER_ID + " TEXT, " +
            FIELD_LAST_ARCHIVE_ID + " TEXT, " +
            FIELD_STATE + " INTEGER DEFAULT 0);";

    public static String getCreateUserTableQuery() {
        return SQL_CREATE_USER_TABLE;
    }


    // Position of the columns
    private static final int FIELD_USER_PK_ID_INDEX = 0;
    /**
     * Each index is the previous one plus one, following the CREATE order: _id 0, domain_name 1,
     * domain_user_name 2, domain_password 3, user 4, customer_id 5, last_archive_id 6. They hold
     * only for queries with a null projection, which return every column in table order.
     */
    private static final int FIELD_DOMAIN_NAME_INDEX = FIELD_USER_PK_ID_INDEX + 1;
    private static final int FIELD_DOMAIN_USER_NAME_INDEX = FIELD_DOMAIN_NAME_INDEX + 1;
    private static final int FIELD_DOMAIN_PASSWORD_INDEX = FIELD_DOMAIN_USER_NAME_INDEX + 1;
    private static final int FIELD_USER_INDEX = FIELD_DOMAIN_PASSWORD_INDEX + 1;
    private static final int FIELD_CUSTOMER_ID_INDEX = FIELD_USER_INDEX + 1;
    private static final int FIELD_LAST_ARCHIVE_ID_INDEX = FIELD_CUSTOMER_ID_INDEX + 1;
    /**
     * Customer id 5 plus 2 gives 7, stepping over last_archive_id at 6 to where state sits in the
     * table.
     */
    private static final int FIELD_STATE_INDEX = FIELD_CUSTOMER_ID_INDEX + 2;
    private static final int FIELD_FIRST_LOGIN_TIME_INDEX = FIELD_CUSTOMER_ID_INDEX + 2;

    /**
     * Private constructor
     */
    private UserDao() {
    }

    /**
     * get user dao instance
     *
     * @return Account DAO instance
     */
    public static UserDao getInstance() {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two threads that both saw null from creating two instances.
        if (null == mInstance) {
            synchronized (UserDao.class) {
                if (null == mInstance) {
                    mInstance = new UserDao();
                }
            }
        }
        return mInstance;
    }

    /**
     * Allows to Check weather the user is present or not.
     *
     * @param user Object of User
     * @return True if user is exist
     */
    private boolean isUserExists(User user) {
        boolean userExisted = false;

        // A row counts only when user, domain name, domain user name and customer id all match; a
        // differing password or state does not matter.
        String selection = FIELD_USER + " = ? AND "
                + FIELD_DOMAIN_NAME + " = ? AND "
                + FIELD_DOMAIN_USER_NAME + " = ? AND " + FIELD_CUSTOMER_ID
                + " = ?";
        String[] selectionArgs = {
                user.user, user.domainName, user.domainUserName,
                user.customerId
        };

        Cursor cursor = null;

        try {
            cursor = ZKSDKDataManager.getInstance().query(TABLE_USER,
                    null, selection, selectionArgs, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                userExisted = true;
            }

        } catch (Exception e) {
            // Any failure of the query reports no match, which sends addNewUser to its insert
            // branch.
            return false;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return userExisted;
    }

    /**
     * Same lookup as isUserExists but without customer id, so a row whose customer id differs
     * still matches; updateChangeUser relies on this to move an existing account to a new customer
     * id.
     */
    private boolean isUserExistsForChangeNumber(User user) {
        boolean userExisted = false;

        String selection = FIELD_USER + " = ? AND "
                + FIELD_DOMAIN_NAME + " = ? AND "
                + FIELD_DOMAIN_USER_NAME + " = ?";

        String[] selectionArgs = {user.user, user.domainName, user.domainUserName};

        Cursor cursor = null;

        try {
            cursor = ZKSDKDataManager.getInstance().query(TABLE_USER,
                    null, selection, selectionArgs, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                userExisted = true;
            }

        } catch (Exception e) {
            return false;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return userExisted;
    }

    /**
     * Adds or updates a new user
     * @param user Object of user
     * @return True if user account added or updated successfully
     */
    public boolean addNewUser(User user) {
        boolean success = false;
        if (null == user) {
            return false;
        }
        // On a match the existing row is reactivated in place instead of adding a duplicate.
        if (isUserExists(user)) {
            ContentValues values = new ContentValues();
            // On a match the state and password change, and the stored last archive id keeps its
            // earlier value.
            values.put(FIELD_STATE, 1);
            values.put(FIELD_DOMAIN_PASSWORD, user.domainPassword);
            String whereClause = FIELD_USER + " = ? AND "
                    + FIELD_DOMAIN_NAME + " = ? AND "
                    + FIELD_DOMAIN_USER_NAME + " = ? AND "
                    + FIELD_CUSTOMER_ID + " = ?";
            String[] whereArgs = {
                    user.user, user.domainName, user.domainUserName,
                    user.customerId
            };
            long effectedRows = ZKSDKDataManager.getInstance().update(TABLE_USER,
                    values, whereClause, whereArgs);

            // Runs after the update has set state 1, so this row is among the active rows the
            // lookup reads, and its saved last_archive_id goes back to the helper. It runs even
            // when no row changed.
            updateLastArchiveIdInSetting();

            if (effectedRows > 0) {
                success = true;
            }

        } else {
            // New rows get no last_archive_id, and the helper is not called on this branch.
            ContentValues values = new ContentValues();
            values.put(FIELD_DOMAIN_NAME, user.domainName);
            values.put(FIELD_DOMAIN_USER_NAME, user.domainUserName);
            values.put(FIELD_DOMAIN_PASSWORD, user.domainPassword);
            values.put(FIELD_USER, user.user);
            values.put(FIELD_CUSTOMER_ID, user.customerId);
            values.put(FIELD_STATE, 1);

            long id = ZKSDKDataManager.getInstance().insert(TABLE_USER, null, values);

            // Any positive row id counts as success; -1 or 0 counts as failure.
            if (id > 0) {
                success = true;
            }
        }

        return success;
    }

    /**
     * Inserts a user as the active account into the given database
     * @param database Database to insert into
     * @param user Object of user
     * @return The row ID of the newly inserted row, or -1 if an error occurred
     */
    public long addUserIdInLegacyAccount(SQLiteDatabase database, User user) {
        long id = -1;

        // Writes straight through the supplied database, not ZKSDKDataManager, with no existence
        // check, so calling it twice for the same user stores two active rows. A null user throws
        // NullPointerException when its fields are read.
        ContentValues values = new ContentValues();
        values.put(FIELD_DOMAIN_NAME, user.domainName);
        values.put(FIELD_DOMAIN_USER_NAME, user.domainUserName);
        values.put(FIELD_DOMAIN_PASSWORD, user.domainPassword);
        values.put(FIELD_USER, user.user);
        values.put(FIELD_CUSTOMER_ID, user.customerId);
        values.put(FIELD_STATE, 1);

        id = database.insert(TABLE_USER, null, values);

        return id;
    }

    /**
     * Return active user account
     *
     * @return ZKSignInUser Object
     */
    public ZKSignInUser getActiveSignedUser() {

        String matchString = FIELD_STATE + " = ?";
        String[] matcherAry = {ACTIVE_USER};
        // A null projection returns every column in table order, which the index-based reads below
        // depend on.
        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_USER, null, matchString,
                matcherAry, null, null, null, null);

        ZKSignInUser user = null;
        ArrayList<ZKSignInUser> accounts = new ArrayList<>();

        if (null != cursor) {
            // When several rows have state 1, only the first one the cursor returns is used; with
            // none the method returns null. The row's last_archive_id is not copied into the
            // result.
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                user = new ZKSignInUser();
                user.customerId = cursor.getString(FIELD_CUSTOMER_ID_INDEX);
                user.domainName = cursor.getString(FIELD_DOMAIN_NAME_INDEX);
                user.domainUserName = cursor.getString(FIELD_DOMAIN_USER_NAME_INDEX);
                user.domainPassword = cursor.getString(FIELD_DOMAIN_PASSWORD_INDEX);
                user.user = cursor.getString(FIELD_USER_INDEX);
                user.state = cursor.getInt(FIELD_STATE_INDEX);
            }
            closeCursor(cursor);
        }

        return user;
    }

    /**
     * Return list of signed account
     *
     * @return Return Array<ZKSignInUser> Object
     */
    public ArrayList<ZKSignInUser> getAllSignedInUsers() {
        // No selection is given, so logged-out rows with state 0 are returned too; each result's
        // state field tells them apart.
        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_USER,
                null, null, null, null, null, null, null);

        ArrayList<ZKSignInUser> users = new ArrayList<>();
        // A null cursor or an empty table yields an empty list, never null.
        if (null != cursor) {
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                ZKSignInUser signInUser = new ZKSignInUser();
                signInUser.customerId = cursor.getString(FIELD_CUSTOMER_ID_INDEX);
                signInUser.domainName = cursor.getString(FIELD_DOMAIN_NAME_INDEX);
                signInUser.domainUserName = cursor.getString(FIELD_DOMAIN_USER_NAME_INDEX);
                signInUser.domainPassword = cursor.getString(FIELD_DOMAIN_PASSWORD_INDEX);
                signInUser.user = cursor.getString(FIELD_USER_INDEX);
                signInUser.state = cursor.getInt(FIELD_STATE_INDEX);

                users.add(signInUser);
            }
            closeCursor(cursor);
        }
        return users;
    }

    /**
     * Used to verify at least one user is logged in
     * @return true if user is logged in
     */
    public boolean isUserLoggedIn() {
        boolean isLoggedIn = false;
        Cursor cursor = null;

        try {
            // True only when a row with state 1 exists. logoutCurrentAccount sets state to 0, so a
            // logged-out row does not count here.
            cursor = ZKSDKDataManager.getInstance().getDatabase().query(TABLE_USER, null,
                    FIELD_STATE + " = ?", new String[]{ACTIVE_USER}, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                isLoggedIn = true;
            }
        } catch (SQLException e) {
            // Only SQLException is caught; other runtime exceptions from the query reach the
            // caller after the finally block closes any cursor.
            isLoggedIn = false;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return isLoggedIn;
    }

    /**
     * Logs out the current active account.
     */
    public void logoutCurrentAccount() {
        // Uses the cached id when set. With no active row the id is -1, the where clause matches
        // no row because AUTOINCREMENT ids are positive, nothing is updated, and the cache is
        // still cleared.
        long userId = getActiveUserId();
        ContentValues values = new ContentValues();
        values.put(FIELD_STATE, 0);
        // Saving the current latest archive id on the row lets a later addNewUser or
        // updateChangeUser hand it back to LatestArchiveIdHelper when this account signs in again.
        values.put(FIELD_LAST_ARCHIVE_ID, LatestArchiveIdHelper.readLatestArchiveId());
        String whereClause = FIELD_USER_PK_ID + " = ?";
        String[] whereArgs = { String.valueOf(userId) };
        ZKSDKDataManager.getInstance().update(TABLE_USER, values, whereClause, whereArgs);
        // Clearing after the update makes the next getActiveUserId query again instead of
        // returning the logged-out row's id.
        clearCachedUserId();
    }

    /**
     * Close failures are swallowed, so a cursor error never escapes the read methods.
     */
    private void closeCursor(Cursor cursor) {
        if (null != cursor) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Like addNewUser, but it matches on user, domain name and domain user name only. On a match
     * it overwrites customer id and sets state 1 while leaving the password unchanged; without a
     * match it inserts a full new active row.
     */
    public boolean updateChangeUser(User user) {
        boolean success = false;
        if (null == user) {
            return false;
        }
        if (isUserExistsForChangeNumber(user)) {
            ContentValues values = new ContentValues();
            values.put(FIELD_STATE, 1);
            values.put(FIELD_CUSTOMER_ID, user.customerId);
            String whereClause = FIELD_USER + " = ? AND "
                    + FIELD_DOMAIN_NAME + " = ? AND "
                    + FIELD_DOMAIN_USER_NAME + " = ?";
            String[] whereArgs = {
                    user.user, user.domainName, user.domainUserName
            };

            // Every row sharing the three values is updated, so duplicates with different customer
            // ids all end up with the new customer id.
            long effectedRows = ZKSDKDataManager.getInstance().update(TABLE_USER,
                    values, whereClause, whereArgs);

            updateLastArchiveIdInSetting();

            if (effectedRows > 0) {
                success = true;
            }

        } else {
            ContentValues values = new ContentValues();
            values.put(FIELD_DOMAIN_NAME, user.domainName);
            values.put(FIELD_DOMAIN_USER_NAME, user.domainUserName);
            values.put(FIELD_DOMAIN_PASSWORD, user.domainPassword);
            values.put(FIELD_USER, user.user);
            values.put(FIELD_CUSTOMER_ID, user.customerId);
            values.put(FIELD_STATE, 1);

            long id = ZKSDKDataManager.getInstance().insert(TABLE_USER, null, values);

            if (id > 0) {
                success = true;
            }
        }

        return success;
    }

    /**
     * Returns the cached id when set; otherwise it reads the active row's _id as text. For rawID
     * "12" it caches and returns 12. For null, or text that is not all digits, it returns -1
     * without caching, so the next call queries again.
     */
    public Long getActiveUserId() {
        if (cachedUserId != -1) {
            return cachedUserId;
        }
        String rawID = getActiveUserColumnValue(FIELD_USER_PK_ID);

        if (!TextUtils.isEmpty(rawID) && TextUtils.isDigitsOnly(rawID)) {
            cachedUserId = Long.parseLong(rawID);
            return cachedUserId;
        }
        return -1L;
    }

    /**
     * Returns the user column of the first active row, or null when none is active or the query
     * fails.
     */
    public String getActiveUser() {
        return getActiveUserColumnValue(FIELD_USER);
    }

    /**
     * Projects only the requested column, so its value sits at cursor index 0 regardless of table
     * order. Any exception is swallowed and yields null, the same as having no active row.
     */
    private String getActiveUserColumnValue(String columnName) {
        String[] matcherAry = {ACTIVE_USER};
        Cursor cursor = null;

        try {
            cursor = ZKSDKDataManager.getInstance().query(TABLE_USER,
                    new String[]{columnName}, FIELD_STATE + " = ?",
                    matcherAry, null, null, null);

            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getString(0);
            }
        } catch (Exception ignore) {
            // ignore
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return null;
    }

    private void updateLastArchiveIdInSetting() {
        // The value may be null when the active row has never had an archive id saved, such as a
        // freshly inserted row.
        String id = getActiveUserColumnValue(FIELD_LAST_ARCHIVE_ID);
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(id);
    }

    private void clearCachedUserId() {
        // -1 is the value getActiveUserId treats as not cached.
        cachedUserId = -1L;
    }

    /**
     * Does nothing.
     */
    public void updateSipXmppCredentials(String sipUsername, String sipPassword, String xmppPassword) {
    }
}
