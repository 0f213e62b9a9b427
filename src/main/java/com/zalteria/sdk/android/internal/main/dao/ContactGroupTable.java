/*
 * Stores named contact groups in SQLite, each row tagged with the active user's id, and reads or
 * changes them only for that user. Every instance method first asks UserDao for the active user id
 * and stops early when it is -1: writes return -1, list reads return an empty list and the
 * single-group read returns null. Schema setup is static, with createContactGroupTable giving the
 * CREATE statement and addUserId adding the user column to an older table. Instance calls go
 * through ZKSDKDataManager, and the one instance is reached through getInstance.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalteria.sdk.android.internal.innerapi.ZKContactGroup;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;

import java.util.ArrayList;

public class ContactGroupTable {

    private static final String TAG = "ContactGroupTable";
    private static final boolean DBG = false;

    /**
     * Created lazily by getInstance; the constructor is private, so getInstance is the only way to
     * obtain an instance.
     */
    private static ContactGroupTable mInstance;

    public static final String CONTACT_GROUP_TABLE = "contact_group";

    private static final String CONTACT_GROUP_ID = "_id";

    private static final String CONTACT_GROUP_NAME = "group_name";

    public static final String FIELD_USER_ID = "user_id";

    /**
     * Matches user_id's place as the third column (position 2) in the table built by
     * createContactGroupTable.
     */
    public static final int FIELD_USER_ID_INDEX = 2;

    /**
     * These positions assume all columns come back in table order (_id, group_name, user_id), as
     * they do for the null projections and the cgt.* select used below.
     */
    private static final int CONTACT_GROUP_ID_INDEX = 0;

    private static final int CONTACT_GROUP_NAME_INDEX = 1;

    private ContactGroupTable() {
    }

    /**
     * Adds the user_id column to an existing table and stamps every existing row with userId. If
     * ALTER TABLE throws, for example because the column is already there, the update is skipped,
     * so rows are stamped only when the column is newly added.
     */
    public static void addUserId(final SQLiteDatabase db, final long userId) {
        try {
            db.execSQL("ALTER TABLE " + CONTACT_GROUP_TABLE + " ADD " + FIELD_USER_ID
                    + " INTEGER");
            ContentValues cv = new ContentValues();
            cv.put(FIELD_USER_ID, userId);
            db.update(CONTACT_GROUP_TABLE, cv, null, null);
        } catch (SQLiteException e) {
            // column already exists
        }
    }

    /**
     * Because of IF NOT EXISTS, running this on a table that already exists changes nothing, so
     * older tables get their user_id column from addUserId instead.
     */
    public static String createContactGroupTable() {
        StringBuilder builder = new StringBuilder("CREATE TABLE ");
        builder.append("IF NOT EXISTS ");
        builder.append(CONTACT_GROUP_TABLE);
        builder.append(" (");
        builder.append(CONTACT_GROUP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        builder.append(CONTACT_GROUP_NAME + " VARCHAR,");

        builder.append(FIELD_USER_ID + " INTEGER");

        builder.append(");");
        return builder.toString();
    }

    /**
     * Returns whatever ZKSDKDataManager.insert returns for the new row, or -1 without touching the
     * table when no user is active.
     */
    public long insertNewGroup(String groupName) {
        Long currentUserId = UserDao.getInstance().getActiveUserId();
        if (currentUserId == -1) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(CONTACT_GROUP_NAME, groupName);
        values.put(FIELD_USER_ID, currentUserId);
        ZKSDKDataManager sdkDataManager = ZKSDKDataManager.getInstance();
        return sdkDataManager.insert(CONTACT_GROUP_TABLE, null, values);
    }

    public int updateGroupName(long groupId, String groupName) {
        long currentUserId = UserDao.getInstance().getActiveUserId();
        if (currentUserId == -1) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(CONTACT_GROUP_NAME, groupName);
        ZKSDKDataManager sdkDataManager = ZKSDKDataManager.getInstance();
        // Both the group id and the user must match, so a group id owned by another user updates 0
        // rows instead of renaming that user's group.
        String[] args = { String.valueOf(groupId), String.valueOf(currentUserId) };
        return sdkDataManager.update(CONTACT_GROUP_TABLE, values, CONTACT_GROUP_ID
                + " =? AND " + FIELD_USER_ID + " = ?" , args);
    }

    /**
     * Deletes only the active user's groups and returns the deleted row count; -1 means no active
     * user, so callers must tell -1 apart from 0.
     */
    public int removeAllContactGroups() {
        long currentUserId = UserDao.getInstance().getActiveUserId();
        if (currentUserId == -1) {
            return -1;
        }
        ZKSDKDataManager sdkDataManager = ZKSDKDataManager.getInstance();
        String[] args = { String.valueOf(currentUserId) };
        return sdkDataManager.delete(CONTACT_GROUP_TABLE, FIELD_USER_ID + " = ?", args);
    }

    public int removeContactGroup(long groupId) {
        long currentUserId = UserDao.getInstance().getActiveUserId();
        if (currentUserId == -1) {
            return -1;
        }
        ZKSDKDataManager sdkDataManager = ZKSDKDataManager.getInstance();
        String[] args = { groupId + "", String.valueOf(currentUserId) };
        return sdkDataManager.delete(CONTACT_GROUP_TABLE, CONTACT_GROUP_ID + " = ? AND "
                + FIELD_USER_ID + " = ?", args);
    }

    /**
     * The second null check inside the class lock stops a thread that waited on the lock from
     * creating another instance after the first thread made one.
     */
    public static ContactGroupTable getInstance() {
        if (mInstance == null) {
            synchronized (ContactGroupTable.class) {
                if (mInstance == null) {
                    mInstance = new ContactGroupTable();
                }
            }
        }
        return mInstance;
    }

    /**
     * This method returns list of Group details stored in
     * {@link ZKSDKDataManager}
     *
     * @return {@link ArrayList} of {@link ZKContactGroup}
     */
    public ArrayList<ZKContactGroup> getContactGroupList() {
        ArrayList<ZKContactGroup> contactGroupList = new ArrayList<>();
        // With no active user an empty list, not null, is returned.
        long currentUserId = UserDao.getInstance().getActiveUserId();
        if (currentUserId == -1) {
            return contactGroupList;
        }
        try {
            String[] args = { String.valueOf(currentUserId) };
            final Cursor cursor = ZKSDKDataManager.getInstance().query(CONTACT_GROUP_TABLE, null,
                    FIELD_USER_ID + " = ?", args, null, null, null);
            // Rows are read by absolute position from 0 to count-1; each becomes a ZKContactGroup
            // with only id and name set, and user_id is not copied.
            int count = cursor.getCount();
            if (count > 0) {
                for (int index = 0; index < count; index++) {
                    cursor.moveToPosition(index);
                    ZKContactGroup groupDetail = new ZKContactGroup();
                    groupDetail.setGroupId(cursor.getInt(CONTACT_GROUP_ID_INDEX));
                    groupDetail.setGroupName(cursor.getString(CONTACT_GROUP_NAME_INDEX));
                    contactGroupList.add(groupDetail);
                }
            }
            cursor.close();
        } catch (SQLException e) {
            // return what has been read so far
        }
        return contactGroupList;
    }

    /**
     * This Method returns group details for the groups which the
     * {@param contactId} is part of.
     */
    public ArrayList<ZKContactGroup> getGroupsForContactId(int contactId) {
        ArrayList<ZKContactGroup> contactGroupList = new ArrayList<>();
        long currentUserId = UserDao.getInstance().getActiveUserId();
        if (currentUserId == -1) {
            return contactGroupList;
        }
        try {

            // Joins the link table contact_group_identifiers, whose group_id refers to this
            // table's _id, and keeps the groups linked to contactId. DISTINCT collapses repeats
            // when the contact is linked to the same group more than once. contactId is an int
            // written straight into the SQL text, while the user id is bound through the ?
            // placeholder.
            String query = "SELECT dISTINCT cgt.* from "
                    + "contact_group_identifiers" + " cg " + "join "
                    + CONTACT_GROUP_TABLE + " cgt " + "on cg."
                    + "group_id" + " = cgt." + CONTACT_GROUP_ID
                    + " where cg." + "contact_id" + " = "
                    + contactId + " and cgt." + FIELD_USER_ID + " = ?";
            final Cursor cursor = ZKSDKDataManager.getInstance().rawQuery(query,
                    new String[] { String.valueOf(currentUserId) });
            int count = cursor.getCount();
            if (count > 0) {
                for (int index = 0; index < count; index++) {
                    cursor.moveToPosition(index);
                    ZKContactGroup groupDetail = new ZKContactGroup();
                    groupDetail.setGroupId(cursor.getInt(CONTACT_GROUP_ID_INDEX));
                    groupDetail.setGroupName(cursor.getString(CONTACT_GROUP_NAME_INDEX));
                    contactGroupList.add(groupDetail);
                }
            }
            cursor.close();
        } catch (SQLException e) {
            // return what has been read so far
        }
        return contactGroupList;
    }

    /**
     * This method returns details for the given {@link ZKContactGroup}
     *
     * @return {@link ZKContactGroup}
     */
    public ZKContactGroup getContactGroupDetailForId(int groupId) {
        // Stays null when no user is active, no row matches, or the query throws SQLException.
        ZKContactGroup groupDetail = null;
        final long currentUserId = UserDao.getInstance().getActiveUserId();
        if (currentUserId == -1) {
            return groupDetail;
        }
        Cursor cursor = null;
        try {
            String[] args = { groupId + "", String.valueOf(currentUserId) };
            cursor = ZKSDKDataManager.getInstance().query(CONTACT_GROUP_TABLE, null,
                    CONTACT_GROUP_ID + " =? AND " + FIELD_USER_ID + " = ?", args, null, null, null);
            // _id is the primary key, so at most one row can match, and only position 0 is read.
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                groupDetail = new ZKContactGroup();
                groupDetail.setGroupId(cursor.getInt(CONTACT_GROUP_ID_INDEX));
                groupDetail.setGroupName(cursor.getString(CONTACT_GROUP_NAME_INDEX));
            }
            cursor.close();
        } catch (SQLException e) {
            // return what has been read so far
        }
        return groupDetail;
    }

}
