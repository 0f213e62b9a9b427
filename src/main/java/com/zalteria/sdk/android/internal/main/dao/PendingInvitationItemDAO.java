/*
 * Keeps pending invitations in a SQLite table where each row holds a string of normalized numbers
 * and a counter, reached through a lazily created singleton that sends every query, insert, update
 * and delete through ZKSDKDataManager. insertNumbers starts a row at count 1, updateCount reads
 * the count with getCountForId and either raises it or deletes the row once it passes 5, and
 * getInvitationsList reads all rows back as PendingInvitationItem objects. The user_id column is
 * part of the schema, but no method here writes or reads it.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.zalteria.sdk.android.internal.innerapi.model.PendingInvitationItem;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;

import java.util.ArrayList;

public class PendingInvitationItemDAO {
    private static PendingInvitationItemDAO mInstance;

    public static final String PENDING_INVITATION_TABLE = "pending_invitation";

    private static final String PENDING_INVITATION_ID = "_id";
    private static final String PENDING_INVITATION_NUMBERS = "normalized_numbers";
    private static final String PENDING_INVITATION_COUNT = "count";

    /**
     * Positions in a full-row query; they follow the column order in createPendingInvitationTable,
     * which getInvitationsList depends on since it queries with a null projection.
     */
    private static final int PENDING_INVITATION_ID_INDEX = 0;
    private static final int PENDING_INVITATION_NUMBERS_INDEX = 1;
    private static final int PENDING_INVITATION_COUNT_INDEX = 2;

    public static final String FIELD_USER_ID = "user_id";

    /**
     * IF NOT EXISTS makes a second run of this statement on an existing table do nothing.
     */
    public static String createPendingInvitationTable() {
        return "CREATE TABLE IF NOT EXISTS " + PENDING_INVITATION_TABLE + " ("
                + PENDING_INVITATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PENDING_INVITATION_NUMBERS + " VARCHAR, "
                + PENDING_INVITATION_COUNT + " INTEGER, "
                + FIELD_USER_ID + " INTEGER )";
    }

    private PendingInvitationItemDAO() {

    }

    public static PendingInvitationItemDAO getInstance() {
        if (mInstance == null) {
            synchronized (PendingInvitationItemDAO.class) {
                if (mInstance == null) {
                    mInstance = new PendingInvitationItemDAO();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns -1 both when the manager gives back a null cursor and when no row has this id, so
     * callers cannot tell the two apart.
     */
    public int getCountForId(long id) {

        ZKSDKDataManager dataManager = ZKSDKDataManager.getInstance();
        final String[] projection = {
                PENDING_INVITATION_COUNT
        };
        final String selection = PENDING_INVITATION_ID + " = ?";
        final String selectionArgs[] = {
                String.valueOf(id)
        };

        Cursor cursor = dataManager.query(PENDING_INVITATION_TABLE, projection, selection,
                selectionArgs, null, null, null);
        if (cursor == null) {
            return -1;
        }

        int count = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Index 0 is the count, the only column in the projection, not
            // PENDING_INVITATION_ID_INDEX.
            count = cursor.getInt(0);
        }

        cursor.close();
        return count;
    }

    /**
     * Builds one item per row in cursor order; an SQLException is swallowed and whatever was
     * collected so far is returned, which is an empty list if the failure came before the loop.
     */
    public ArrayList<PendingInvitationItem> getInvitationsList() {
        ArrayList<PendingInvitationItem> returnList = new ArrayList<PendingInvitationItem>();
        try {
            ZKSDKDataManager dataManager = ZKSDKDataManager.getInstance();
            Cursor cursor = dataManager.query(PENDING_INVITATION_TABLE, null, null, null, null,
                    null, null);

            int itemCount = cursor.getCount();
            if (itemCount > 0) {
                for (int i = 0; i < itemCount; i++) {
                    cursor.moveToPosition(i);
                    PendingInvitationItem pendingInvitationItem = new PendingInvitationItem();
                    pendingInvitationItem.id = cursor.getInt(PENDING_INVITATION_ID_INDEX);
                    pendingInvitationItem.contacts = cursor
                            .getString(PENDING_INVITATION_NUMBERS_INDEX);
                    pendingInvitationItem.count = cursor.getInt(PENDING_INVITATION_COUNT_INDEX);

                    returnList.add(pendingInvitationItem);
                }
            }
            cursor.close();
        } catch (SQLException e) {

        }
        return returnList;
    }

    /**
     * Sets count to 1 and leaves user_id unset; the result is whatever ZKSDKDataManager.insert
     * returns for the new row.
     */
    public long insertNumbers(String numbers) {
        ContentValues values = new ContentValues();
        values.put(PENDING_INVITATION_NUMBERS, numbers);
        values.put(PENDING_INVITATION_COUNT, 1);

        ZKSDKDataManager dataManager = ZKSDKDataManager.getInstance();
        return dataManager.insert(PENDING_INVITATION_TABLE, null, values);
    }

    /**
     * Deletes by primary key and passes back the result of ZKSDKDataManager.delete.
     */
    public int removeContacts(long id) {
        String selection = PENDING_INVITATION_ID + " = ?";
        String[] selectionArgs = {
                "" + id
        };
        return ZKSDKDataManager.getInstance()
                .delete(PENDING_INVITATION_TABLE, selection, selectionArgs);

    }

    /**
     * A count of 5 or less is incremented and written back. A count above 5 deletes the row. A missing row
     * gives -1, which takes the update branch and matches nothing.
     */
    public void updateCount(long id) {
        int count = getCountForId(id);

        // Trace: a row inserted at count 1 goes 1 to 2, 2 to 3, 3 to 4, 4 to 5 and 5 to 6 over
        // five calls; the sixth call reads 6, fails this test and deletes the row.
        if (count <= 5) {
            // write the incremented count back to the database
            ContentValues values = new ContentValues();
            values.put(PENDING_INVITATION_COUNT, count + 1);

            String selection = PENDING_INVITATION_ID + " = ?";
            String[] selectionArgs = {
                    String.valueOf(id)
            };

            ZKSDKDataManager dataManager = ZKSDKDataManager.getInstance();
            dataManager.update(PENDING_INVITATION_TABLE, values, selection, selectionArgs);
        } else {
            // remove record
            removeContacts(id);
        }
    }
}
