/*
 * Links profile ids to contact ids in a relation table whose rows are also tagged with the active
 * user id from UserDao, so each lookup, insert and delete is limited to that user. Every public
 * method first asks UserDao for the active user and, when it gets -1, does nothing or returns
 * false or an empty list. insertContactInProfile removes the contact's existing links under that
 * user before adding the new one, so going through it leaves a contact in a single profile. The
 * CREATE statement and addUserId supply the schema, and a double-checked singleton hands out the
 * one instance.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;

import java.util.ArrayList;

public class ProfileContactRelDAO {
    private static final boolean DBG = false;

    private static final String TAG = "[SDK_IM] -" + ProfileContactRelDAO.class
            .getSimpleName();

    public static ProfileContactRelDAO mInstance;

    public static final String TABLE_PROFILE_CONTACT_REL_TABLE = "profile_contact_rel_table_v1";

    public static final String FIELD_PROFILE_CONTACT_REL_ID = "_id";
    public static final String FIELD_PROFILE_CONTACT_REL_PROFILE_ID = "profile_id";
    public static final String FIELD_PROFILE_CONTACT_REL_CONTACT_ID = "contact_id";

    public static final String FIELD_USER_ID = "user_id";

    /**
     * Positions in a full-row query; getProfilesForContactId reads profile_id at 1 from a null
     * projection, which relies on the column order in SQL_CREATE_PROFILE_CONTACT_REL_TABLE.
     */
    public static final int FIELD_PROFILE_CONTACT_REL_PROFILE_INDEX = 1;
    public static final int FIELD_PROFILE_CONTACT_REL_CONTACT_ID_INDEX = 2;

    public static final int FIELD_USER_ID_INDEX = 2;

    /**
     * Already declares user_id, so a table built from this string has the column that addUserId
     * would add.
     */
    public static final String SQL_CREATE_PROFILE_CONTACT_REL_TABLE = "CREATE"
            + " TABLE IF NOT EXISTS" + " " + TABLE_PROFILE_CONTACT_REL_TABLE + "("
            + " " + FIELD_PROFILE_CONTACT_REL_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            " " + FIELD_PROFILE_CONTACT_REL_PROFILE_ID + " INTEGER," +
            " " + FIELD_PROFILE_CONTACT_REL_CONTACT_ID + " INTEGER," +
            " " + FIELD_USER_ID + " INTEGER" + " )";

    /**
     * Adds user_id to a table that was created without it; any SQLiteException is swallowed, so
     * running this on a table that already has the column, where SQLite reports a duplicate
     * column, leaves the table unchanged instead of failing the caller.
     */
    public static void addUserId(SQLiteDatabase db) {
        try {
            db.execSQL(
                    "ALTER TABLE " + TABLE_PROFILE_CONTACT_REL_TABLE + " ADD " + FIELD_USER_ID
                            + " INTEGER");
        } catch (SQLiteException e) {
            // ignore
        }
    }

    public static String createProfileContactRelTable() {
        return SQL_CREATE_PROFILE_CONTACT_REL_TABLE;
    }

    public static ProfileContactRelDAO getInstance() {
        if (mInstance == null) {
            synchronized (ProfileContactRelDAO.class) {
                if (mInstance == null) {
                    mInstance = new ProfileContactRelDAO();
                }

            }
        }

        return mInstance;
    }

    private ProfileContactRelDAO() {

    }

    public void insertContactInProfile(long profileId, final long contactId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }
        // Clearing every row for this contact under the active user, in whatever profile, means
        // that after the insert the contact maps only to profileId.
        if (isContactExists(contactId)) {
            deleteContactFromProfile(contactId);
        }
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_CONTACT_REL_PROFILE_ID, profileId);
        values.put(FIELD_PROFILE_CONTACT_REL_CONTACT_ID, contactId);
        values.put(FIELD_USER_ID, userId);

        ZKSDKDataManager dataManager = ZKSDKDataManager.getInstance();
        dataManager.insert(TABLE_PROFILE_CONTACT_REL_TABLE, null, values);

    }

    /**
     * Removes only rows that match profile, contact and active user together; links from the same
     * contact to other profiles stay.
     */
    public void deleteContactFromProfile(long profileId, long contactId) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        final String selection = FIELD_PROFILE_CONTACT_REL_PROFILE_ID + " = ?" + " AND "
                + FIELD_PROFILE_CONTACT_REL_CONTACT_ID + " = ?" + " AND "
                + FIELD_USER_ID + " = ?";

        String[] selectionArgs = {
                String.valueOf(profileId), String.valueOf(contactId), String.valueOf(userId)
        };

        ZKSDKDataManager dataManager = ZKSDKDataManager.getInstance();
        dataManager.delete(TABLE_PROFILE_CONTACT_REL_TABLE, selection, selectionArgs);
    }

    /**
     * Unlike the public overload, this ignores the profile and deletes all of the contact's links
     * for the active user; insertContactInProfile calls it to clear old links.
     */
    private void deleteContactFromProfile(long contactId) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        final String selection = FIELD_PROFILE_CONTACT_REL_CONTACT_ID + " = ?" + " AND "
                + FIELD_USER_ID + " = ?";

        String[] selectionArgs = {
                String.valueOf(contactId), String.valueOf(userId)
        };

        ZKSDKDataManager dataManager = ZKSDKDataManager.getInstance();
        dataManager.delete(TABLE_PROFILE_CONTACT_REL_TABLE, selection, selectionArgs);
    }

    /**
     * True when the contact is linked to any profile under the active user; an exception from the
     * query is caught and yields false, and the cursor is closed in finally either way.
     */
    private boolean isContactExists(long contactId) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return false;
        }

        boolean isExists = false;
        Cursor cursor = null;
        try {
            ZKSDKDataManager dataManager = ZKSDKDataManager.getInstance();
            final String selection = FIELD_PROFILE_CONTACT_REL_CONTACT_ID + " = ?" + " AND "
                    + FIELD_USER_ID + " = ?";
            String[] selectionArgs = {
                    String.valueOf(contactId), String.valueOf(userId)
            };

            cursor = dataManager.query(TABLE_PROFILE_CONTACT_REL_TABLE,
                    null, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                isExists = true;
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isExists;
    }

    /**
     * Same check as the private overload but limited to one profile, so it answers whether this
     * exact profile-contact pair exists for the active user.
     */
    public boolean isContactExists(long profileId, long contactId) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return false;
        }

        boolean isExists = false;
        Cursor cursor = null;
        try {
            ZKSDKDataManager dataManager = ZKSDKDataManager.getInstance();
            final String selection = FIELD_PROFILE_CONTACT_REL_PROFILE_ID + " = ?" + " AND "
                    + FIELD_PROFILE_CONTACT_REL_CONTACT_ID + " = ?" + " AND "
                    + FIELD_USER_ID + " = ?";

            String[] selectionArgs = {
                    String.valueOf(profileId), String.valueOf(contactId), String.valueOf(userId)
            };

            cursor = dataManager.query(TABLE_PROFILE_CONTACT_REL_TABLE,
                    null, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                isExists = true;
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isExists;
    }

    /**
     * Returns profile ids in cursor order for the contact under the active user; there is no try
     * block here, so unlike the existence checks, an exception from the query reaches the caller.
     */
    public ArrayList<Long> getProfilesForContactId(long contactId) {
        ArrayList<Long> profileIds = new ArrayList<Long>();
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return profileIds;
        }

        Cursor cursor = null;

        ZKSDKDataManager dataManager = ZKSDKDataManager.getInstance();
        final String selection = FIELD_PROFILE_CONTACT_REL_CONTACT_ID + " = ?" + " AND "
                + FIELD_USER_ID + " = ?";

        String[] selectionArgs = {
                String.valueOf(contactId), String.valueOf(userId)
        };
        cursor = dataManager.query(TABLE_PROFILE_CONTACT_REL_TABLE,
                null, selection, selectionArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                long profileId = cursor.getLong(
                        FIELD_PROFILE_CONTACT_REL_PROFILE_INDEX);

                profileIds.add(Long.valueOf(profileId));
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return profileIds;
    }
}
