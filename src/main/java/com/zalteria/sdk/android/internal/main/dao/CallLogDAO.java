/*
 * Persists call-history entries in one SQLite table where every row is tagged with the active
 * user's id, and each public query, update and delete filters on that id. Writes go mainly through
 * updateOrInsertCallLogs, which inside a transaction either folds a new call into the most recent
 * row or inserts a new row, then records a sub-log for the call. The unseen-missed-call counter
 * set there is later summed by the total methods and reset by the updateLogAsSeen overloads. The
 * ALTER helpers add columns to older databases, and the index constants map cursor positions to
 * columns for readCallLogFromCursor.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalteria.sdk.android.ZKCallLog;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.internal.main.ZKCallHistoryManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;

import java.util.ArrayList;

/**
 * Non-instantiable from outside; the single shared instance comes from getInstance, while the
 * schema and migration helpers are static and take the database directly.
 */
public class CallLogDAO {
    private static final String TAG = "CallLogDAO";
    private static final boolean DBG = false;

    public static final String TABLE_CALL_LOGS = "call_logs";
    public static final String FIELD_CALL_LOG_BASE_ID = "_id";
    /**
     * Cursor positions from 0 (_id) to 15 (user_id) follow the column order of
     * SQL_CREATE_CALL_LOGS_TABLE, and readCallLogFromCursor reads by these positions, so
     * reordering columns there means updating every index here.
     */
    public static final int IDX_CALL_LOG_ID = 0;
    public static final String FIELD_CALL_LOG_CONTACT_ID = "contact_id";
    public static final int IDX_CALL_LOG_CONTACT_ID = IDX_CALL_LOG_ID + 1;
    public static final String FIELD_CALL_LOG_IDENTIFIER_ID = "identifier_id";
    public static final int IDX_CALL_LOG_IDENTIFIER_ID = IDX_CALL_LOG_CONTACT_ID + 1;
    public static final String FIELD_CALL_LOG_TYPE = "type";
    public static final int IDX_CALL_LOG_TYPE = IDX_CALL_LOG_IDENTIFIER_ID + 1;
    public static final String FIELD_CALL_LOG_IS_CONFERENCE = "is_conference";
    public static final int IDX_CALL_LOG_IS_CONFERENCE = IDX_CALL_LOG_TYPE + 1;
    public static final String FIELD_CALL_LOG_DESTINATION_TYPE = "destination_type";
    public static final int IDX_CALL_LOG_DESTINATION_TYPE = IDX_CALL_LOG_IS_CONFERENCE + 1;
    public static final String FIELD_CALL_LOG_DISPLAY_NAME = "display_name";
    public static final int IDX_CALL_LOG_DISPLAY_NAME = IDX_CALL_LOG_DESTINATION_TYPE + 1;
    public static final String FIELD_CALL_LOG_VALUE = "value";
    public static final int IDX_CALL_LOG_VALUE = IDX_CALL_LOG_DISPLAY_NAME + 1;
    public static final String FIELD_CALL_LOG_NORMALIZED_VALUE = "normalized_value";
    public static final int IDX_CALL_LOG_NORMALIZED_VALUE = IDX_CALL_LOG_VALUE + 1;
    public static final String FIELD_CALL_LOG_TIMESTAMP = "timestamp";
    public static final int IDX_CALL_LOG_TIMESTAMP = IDX_CALL_LOG_NORMALIZED_VALUE + 1;
    public static final String FIELD_CALL_LOG_LAST_DURATION = "last_duration";
    public static final int IDX_CALL_LOG_LAST_DURATION = IDX_CALL_LOG_TIMESTAMP + 1 ;
    public static final String FIELD_CALL_LOG_NUMBER_OF_SUB_LOG = "num_of_sub_call";
    public static final int IDX_CALL_LOG_NUMBER_OF_SUB_LOG = IDX_CALL_LOG_LAST_DURATION + 1;
    public static final String FIELD_CALL_LOG_LAST_SUB_LOG = "last_sub_log";
    public static final int IDX_CALL_LOG_LAST_SUB_LOG = IDX_CALL_LOG_NUMBER_OF_SUB_LOG + 1;
    public static final String FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS = "num_unseen_missed_call";
    public static final int IDX_CALL_LOG_UNSEEN_MISSED_CALL = IDX_CALL_LOG_LAST_SUB_LOG + 1;
    public static final String FIELD_CALL_LOG_PROFILE_ID = "profile_id";
    public static final int IDX_CALL_LOG_PROFILE_ID = IDX_CALL_LOG_UNSEEN_MISSED_CALL + 1;
    public static final String FIELD_USER_ID = "user_id";
    public static final int IDX_USER_ID = IDX_CALL_LOG_PROFILE_ID + 1;

    /**
     * Built only when createCallLogTable is called; IF NOT EXISTS lets the statement run on every
     * open without failing once the table exists.
     */
    private static final String SQL_CREATE_CALL_LOGS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CALL_LOGS + "( "
            + FIELD_CALL_LOG_BASE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + FIELD_CALL_LOG_CONTACT_ID + " INTEGER, "
            + FIELD_CALL_LOG_IDENTIFIER_ID + " INTEGER, "
            + FIELD_CALL_LOG_TYPE + " INTEGER, "
            + FIELD_CALL_LOG_IS_CONFERENCE + " INTEGER, "
            + FIELD_CALL_LOG_DESTINATION_TYPE + " INTEGER, "
            + FIELD_CALL_LOG_DISPLAY_NAME + " VCHAR, "
            + FIELD_CALL_LOG_VALUE + " VCHAR, "
            + FIELD_CALL_LOG_NORMALIZED_VALUE + " VCHAR, "
            + FIELD_CALL_LOG_TIMESTAMP + " INTEGER, "
            + FIELD_CALL_LOG_LAST_DURATION + " INTEGER, "
            + FIELD_CALL_LOG_NUMBER_OF_SUB_LOG + " INTEGER, "
            + FIELD_CALL_LOG_LAST_SUB_LOG + " INTEGER, "
            + FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS + " INTEGER, "
            + FIELD_CALL_LOG_PROFILE_ID + " INTEGER,"
            + FIELD_USER_ID + " INTEGER)";

    private CallLogDAO(){
    }

    /**
     * Migration step: the SQLiteException from ALTER is swallowed, so calling this on a table that
     * already has the column leaves it unchanged instead of failing.
     */
    public static void addProfileId(SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE " + TABLE_CALL_LOGS + " ADD " + FIELD_CALL_LOG_PROFILE_ID + " INTEGER");
        } catch (SQLiteException sqlite) {
            //INFO : no need to handle
        }
    }

    /**
     * Same pattern as addProfileId: re-running is harmless because the duplicate-column error is
     * ignored.
     */
    public static void addUnSeenLogField(SQLiteDatabase database){
        try {
            database.execSQL("ALTER TABLE " + TABLE_CALL_LOGS + " ADD " + FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS + " INTEGER");
        }catch (SQLiteException sqlite) {
            //INFO : no need to handle
        }
    }

    /**
     * Adds the user column and, only if the ALTER succeeds, stamps every existing row with the
     * given id (null where clause), so logs from before per-user scoping belong to that user; if
     * the column already exists, the update is skipped too.
     */
    public static void addUserId(SQLiteDatabase database, long user_id) {
        try {
            database.execSQL("ALTER TABLE " + TABLE_CALL_LOGS + " ADD " + FIELD_USER_ID + " INTEGER");

            ContentValues values = new ContentValues();
            values.put(FIELD_USER_ID, user_id);

            database.update(TABLE_CALL_LOGS, values, null, null);
        } catch (SQLiteException sqlite) {
            //INFO : no need to handle
        }
    }

    private static CallLogDAO mInstance;

    public static String createCallLogTable() {
            return SQL_CREATE_CALL_LOGS_TABLE;
    }

    /**
     * Lazily creates the shared instance; the inner null check under the class lock keeps two
     * racing threads from each building one.
     */
    public static CallLogDAO getInstance() {
        if (mInstance == null) {
            synchronized (CallLogDAO.class) {
                if (mInstance == null) {
                    mInstance = new CallLogDAO();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns all of the active user's logs newest first by timestamp, or null when there is no
     * active user or no rows, never an empty array; each row is read by the call history manager's
     * reader rather than this class's.
     */
    private ZKCallLog[] getCallLogs() {
        long active_user_id = UserDao.getInstance().getActiveUserId();
        if (active_user_id == -1)
            return null;

        String select = FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(active_user_id)};
        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, null, select, selectionArgs,
                null, null, FIELD_CALL_LOG_TIMESTAMP + " DESC");
        cursor.moveToFirst();
        // moveToFirst leaving the cursor after the last row means the result is empty.
        if (!cursor.isAfterLast()) {
            int count = cursor.getCount();
            ZKCallLog[] callLogs = new ZKCallLog[count];
            for (int index = 0; index < count; index++) {
                callLogs[index] = ZKCallHistoryManagerImpl.getInstance().readCallLogFromCursor(cursor);
                cursor.moveToNext();
            }
            cursor.close();
            return callLogs;
        }
        cursor.close();
        return null;
    }


    /**
     * Returns the new row id, or -1 for a null log, no active user, or any exception from the
     * insert, which is swallowed.
     */
    private long insertCallLog(ZKCallLog callLog, boolean userMarkedSeen) {
        if (null == callLog) {
            return -1;
        }

        Long active_user_id = UserDao.getInstance().getActiveUserId();
        if (active_user_id == -1)
            return -1;

        ContentValues values = new ContentValues();
        values.put(FIELD_CALL_LOG_CONTACT_ID, callLog.getContactId());
        values.put(FIELD_CALL_LOG_IDENTIFIER_ID, callLog.getIdentifierId());
        values.put(FIELD_CALL_LOG_TYPE, callLog.getType().getValue());
        values.put(FIELD_CALL_LOG_IS_CONFERENCE, callLog.isConference());
        values.put(FIELD_CALL_LOG_DESTINATION_TYPE, callLog.getDestinationType().getValue());
        values.put(FIELD_CALL_LOG_DISPLAY_NAME, callLog.getDisplayName());
        values.put(FIELD_CALL_LOG_VALUE, callLog.getValue());
        values.put(FIELD_CALL_LOG_NORMALIZED_VALUE, callLog.getNormalizedValue());
        values.put(FIELD_CALL_LOG_TIMESTAMP, callLog.getTimestamp());
        values.put(FIELD_CALL_LOG_LAST_DURATION, callLog.getLastDuration());
        values.put(FIELD_CALL_LOG_NUMBER_OF_SUB_LOG, callLog.getNumberOfSubCallLog());
        values.put(FIELD_CALL_LOG_LAST_SUB_LOG, callLog.getLastSubCallLogId());
        //INFO : Set active user id
        values.put(FIELD_USER_ID, active_user_id);
        int unseenMissedCall;
        // Only an unmarked MISSED call starts with an unseen count of 1; e.g. an incoming call, or
        // a missed call the user already marked seen, stores 0.
        if (userMarkedSeen || callLog.getType() != ZKCallLog.CallLogType.MISSED)
            unseenMissedCall = 0;
        else
            unseenMissedCall = 1;
        values.put(FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS, unseenMissedCall);
        values.put(FIELD_CALL_LOG_PROFILE_ID, callLog.getProfileId());
        long result = -1;
        try {
            result = ZKSDKDataManager.getInstance().insert(TABLE_CALL_LOGS, null, values);
        }catch (Exception e){
        }
        return result;
    }

    /**
     * Overwrites the sub-call count (the first argument), timestamp and unseen count of one row,
     * matched by id and the active user; with no active user nothing is written.
     */
    private void updateCallLog(int sub_call_id, long call_log_id, long timestamp, int num_unseen_logs) {
        long active_user_id = UserDao.getInstance().getActiveUserId();
        if (active_user_id == -1)
            return;

        String select = FIELD_CALL_LOG_BASE_ID + " =? AND " + FIELD_USER_ID + " = ?";
        String[] selection_arg = {String.valueOf(call_log_id), String.valueOf(active_user_id)};

        ContentValues values = new ContentValues();
        values.put(FIELD_CALL_LOG_NUMBER_OF_SUB_LOG, sub_call_id);
        values.put(FIELD_CALL_LOG_TIMESTAMP, timestamp);
        values.put(FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS, num_unseen_logs);
        ZKSDKDataManager.getInstance().update(TABLE_CALL_LOGS, values, select, selection_arg);
    }


    /**
     * Fetches one row by id for the active user, or null if there is no active user, no cursor or
     * no matching row; the DESC order and limit 1 just guarantee at most one row is read.
     */
    public ZKCallLog getCallLog(long logId) {
        long active_user_id = UserDao.getInstance().getActiveUserId();
        if (active_user_id == -1) {
            return null;
        }
        ZKCallLog callLog = null;
        final String selection = FIELD_CALL_LOG_BASE_ID + " =? AND " + FIELD_USER_ID + " = ?";
        final String[] selectionArgs = {String.valueOf(logId), String.valueOf(active_user_id)};
        Cursor c = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, null, selection, selectionArgs, null, null,
                FIELD_CALL_LOG_BASE_ID + " DESC", "1");
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                callLog = readCallLogFromCursor(c);
            }
            c.close();
        }
        return callLog;
    }

    /**
     * Unlike most readers here this never returns null: no active user, a null cursor and no
     * matches all give an empty list.
     */
    public ArrayList<ZKCallLog> getAllUnseenMissedCallLogs(){
        ArrayList<ZKCallLog> allUnSeenLogs = null;
        long active_user_id = UserDao.getInstance().getActiveUserId();
        if (active_user_id == -1) {
            return new ArrayList<ZKCallLog>(); // INFO : returning empty array is fine here
        }
        // The zero is concatenated into the SQL, so only the user id is bound as an argument; rows
        // with a count of 0 (seen or non-missed) are excluded.
        String search = FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS + " > " + 0 + " AND " + FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(active_user_id)};
        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, null, search, selectionArgs,
                null, null, FIELD_CALL_LOG_TIMESTAMP + " DESC");
        if (cursor == null){
            return new ArrayList<ZKCallLog>(0);
        }
        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            allUnSeenLogs = new ArrayList<ZKCallLog>(count);
            for (int index = 0 ; index < count; index++) {
                // Positions explicitly on each row, so the loop depends only on the index and not
                // on the earlier moveToFirst.
                cursor.moveToPosition(index);
                ZKCallLog log = readCallLogFromCursor(cursor);
                if (log != null) {
                    allUnSeenLogs.add(log);
                }
            }
        }else {
            allUnSeenLogs = new ArrayList<ZKCallLog>(0);
        }
        cursor.close();
        return allUnSeenLogs;
    }


    /**
     * Returns -1 when there is no active user, otherwise whatever the data manager's delete
     * returns for the active user's rows; other users' rows are untouched.
     */
    public int deleteAllCallLogs() {
        long active_user_id = UserDao.getInstance().getActiveUserId();
        if (active_user_id == -1) {
            return -1 ;
        }
        String select = FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(active_user_id)};
        return ZKSDKDataManager.getInstance().delete(TABLE_CALL_LOGS, select, selectionArgs);
    }

    /**
     * Sub-logs are deleted by the log id before the parent row, so no sub-log is left pointing at
     * a removed log; call must not be null, as its id is read first.
     */
    public void deleteCallLog(ZKCallLog call) {
        long active_user_id = UserDao.getInstance().getActiveUserId();
        if (active_user_id == -1)
            return ;

        String selection = FIELD_CALL_LOG_BASE_ID + " =? AND " + FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(call.getId()), String.valueOf(active_user_id)};
        new CallSubLogDAO().deleteSubCallLog(call.getId());
        ZKSDKDataManager.getInstance().delete(TABLE_CALL_LOGS, selection, selectionArgs);
    }

    /**
     * Sums the unseen counters over the active user's rows, e.g. rows holding 1, 2 and 0 give 3;
     * returns -1 with no active user and 0 when the query gives no cursor.
     */
    public int getTotalUnseenLogs(){
        long active_user_id = UserDao.getInstance().getActiveUserId();
        if(active_user_id == -1)
            return -1;

        String[] selectArg = {"SUM( " + FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS + " )"};
        String where = FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(active_user_id)};
        Cursor cursorTotalLogs = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, selectArg, where, selectionArgs
                , null, null, null);
        if(cursorTotalLogs == null)
            return 0;

        int totalUnseen = 0;
        if(cursorTotalLogs.getCount() > 0 && cursorTotalLogs.moveToFirst()){
            totalUnseen = cursorTotalLogs.getInt(0);
        }
        cursorTotalLogs.close();
        return totalUnseen;
    }

    /**
     * Same sum as getTotalUnseenLogs, limited to one profile of the active user; the -1 and 0
     * return cases are the same.
     */
    public int getTotalUnseenLogsForProfile(long profileId){
        long active_user_id = UserDao.getInstance().getActiveUserId();
        if(active_user_id == -1)
            return -1;

        String[] selectArg = {"SUM( " + FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS + " )"};
        String where = FIELD_CALL_LOG_PROFILE_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(profileId), String.valueOf(active_user_id)};
        Cursor cursorTotalLogs = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, selectArg, where, selectionArgs
                , null, null, null);
        if(cursorTotalLogs == null)
            return 0;

        int totalUnseen = 0;
        if(cursorTotalLogs.getCount() > 0 && cursorTotalLogs.moveToFirst()){
            totalUnseen = cursorTotalLogs.getInt(0);
        }
        cursorTotalLogs.close();
        return totalUnseen;
    }

    /**
     * Expects a cursor already positioned on a row that holds all columns in table order (a query
     * with a null projection), since every value is read by fixed index.
     */
    public ZKCallLog readCallLogFromCursor(Cursor cursor) {
        ZKCallLog call = new ZKCallLog();
        long id = cursor.getLong(IDX_CALL_LOG_ID);
        long contactId = cursor.getLong(IDX_CALL_LOG_CONTACT_ID);
        long identifierId = cursor.getLong(IDX_CALL_LOG_IDENTIFIER_ID);
        int type = cursor.getInt(IDX_CALL_LOG_TYPE);
        // Any non-zero stored value counts as a conference.
        boolean isConference = cursor.getInt(IDX_CALL_LOG_IS_CONFERENCE) != 0;
        int destinationType = cursor.getInt(IDX_CALL_LOG_DESTINATION_TYPE);
        String displayName = cursor.getString(IDX_CALL_LOG_DISPLAY_NAME);
        String value = cursor.getString(IDX_CALL_LOG_VALUE);
        String normalizedValue = cursor.getString(IDX_CALL_LOG_NORMALIZED_VALUE);
        long timestamp = cursor.getLong(IDX_CALL_LOG_TIMESTAMP);
        int lastDuration = cursor.getInt(IDX_CALL_LOG_LAST_DURATION);
        int numberOfSubLog = cursor.getInt(IDX_CALL_LOG_NUMBER_OF_SUB_LOG);
        int numOfUnseenMissedCall = cursor.getInt(IDX_CALL_LOG_UNSEEN_MISSED_CALL);
        long profileId = cursor.getLong(IDX_CALL_LOG_PROFILE_ID);

        call.setId(id);
        call.setContactId(contactId);
        call.setIdentifierId(identifierId);
        call.setType(ZKCallLog.CallLogType.valueOf(type));
        call.setConference(isConference);
        call.setDestinationType(ZKTelephony.CallDestinationType.valueOf(destinationType));
        call.setDisplayName(displayName);
        call.setValue(value);
        call.setNormalizedValue(normalizedValue);
        call.setTimestamp(timestamp);
        call.setLastDuration(lastDuration);
        call.setNumberOfSubCallLog(numberOfSubLog);
        // The stored last-sub-log column is read by no getter call here; the returned object
        // always carries 0 for it.
        call.setLastSubCallLogId(0);
        call.setNumberOfUnSeenLog(numOfUnseenMissedCall);
        call.setProfileId(profileId);
        return call;
    }

    //INFO: use this method when only single log need to be updated
    public void updateLogAsSeen(long id){
        // A negative id resets the counter on every row of the active user; any other id targets
        // just that row, and it only changes if it belongs to the active user.
        long active_user_id = UserDao.getInstance().getActiveUserId();
        if (active_user_id == -1)
            return ;

        ContentValues values = new ContentValues();
        values.put(FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS, 0);
        String selection;
        String[] selectionArgs;
        if ( id < 0) {
            //INFO: use to reset all the unseen logs to seen state
            selection = FIELD_USER_ID + " = ?";
            selectionArgs = new String[]{String.valueOf(active_user_id)};
        } else {
            selection = FIELD_CALL_LOG_BASE_ID + " =? AND " + FIELD_USER_ID + " = ?";
            selectionArgs = new String[]{String.valueOf(id), String.valueOf(active_user_id)};
        }

        ZKSDKDataManager.getInstance().update(TABLE_CALL_LOGS, values, selection, selectionArgs);
    }

    /**
     * Returns the id of the row the call was recorded under, or -1 if there is no active user, the
     * insert fails, or any step throws; the row change and the sub-log insert succeed or are
     * rolled back together.
     */
    public long updateOrInsertCallLogs(ZKCallLog callLog, boolean userMarkedSeen){
        long active_user_id = UserDao.getInstance().getActiveUserId();
        if (active_user_id == -1)
            return -1;

        long returnedCallLogId;
        SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
        int numOfSubCall;
        int numOfUnseenMissedCall;
        database.beginTransaction();
        try{
            // The latest call is the row with the highest _id, not the newest timestamp, so
            // grouping follows insertion order.
            ZKCallLog latestCallLog = getLatestCall();
            // Folding into the previous row needs the same type, destination type and normalized
            // value (case-insensitive), and a shared profile id greater than 0; logs with profile
            // 0 or below therefore always get their own row.
            if ( latestCallLog != null
                    && latestCallLog.getType().equals(callLog.getType())
                    && latestCallLog.getDestinationType().equals(callLog.getDestinationType())
                    && latestCallLog.getNormalizedValue().equalsIgnoreCase(callLog.getNormalizedValue())
                    && latestCallLog.getProfileId() > 0
                    && callLog.getProfileId() == latestCallLog.getProfileId()){
                // Example: latest row is MISSED with 2 sub-calls and 1 unseen; a new unmarked
                // MISSED call yields 3 sub-calls and 2 unseen, while the same call marked seen
                // yields 3 and 0.
                numOfSubCall = latestCallLog.getNumberOfSubCallLog() + 1;
                numOfUnseenMissedCall = latestCallLog.getNumberOfUnSeenLog();
                if(ZKCallLog.CallLogType.MISSED == callLog.getType() && !userMarkedSeen){
                    numOfUnseenMissedCall = numOfUnseenMissedCall+1;
                }
                // Marking seen clears the whole grouped row, including missed calls counted
                // earlier.
                if(userMarkedSeen){
                    numOfUnseenMissedCall = 0;
                }
                // The row's timestamp moves to the new call's, which is what lifts the group to
                // the top of timestamp-ordered queries.
                updateCallLog(numOfSubCall, latestCallLog.getId(), callLog.getTimestamp(), numOfUnseenMissedCall);
                returnedCallLogId = latestCallLog.getId();
            } else {
                returnedCallLogId = insertCallLog(callLog, userMarkedSeen);
                if (returnedCallLogId == -1) {
                    // Returning here still runs the finally block, which ends the transaction
                    // without marking it successful.
                    return -1;
                }
            }
            try {
                new CallSubLogDAO().insertCallSubLog(returnedCallLogId, callLog.getValue(),
                        callLog.getTimestamp(), callLog.getLastDuration(), callLog.getCallId());
                // Only reached after both the row change and the sub-log insert, so a failing
                // sub-log insert rolls back the row change as well.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                // the transaction is not marked successful, so it is rolled back
                returnedCallLogId = -1;
            }
        }catch (Exception e) {
            returnedCallLogId = -1;
        }finally {
            // Always ends the transaction begun above, committing only if setTransactionSuccessful
            // ran.
            database.endTransaction();
        }
        return returnedCallLogId;
    }

    /**
     * Returns the active user's most recently inserted row (highest _id), or null with no active
     * user, no cursor or an empty table.
     */
    public ZKCallLog getLatestCall() {
        ZKCallLog lastCallLog = null;
        long active_user_id = UserDao.getInstance().getActiveUserId();
        if (active_user_id == -1) {
            return null;
        }
        String selection = FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(active_user_id)};
        Cursor c = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, null, selection, selectionArgs, null, null,
                FIELD_CALL_LOG_BASE_ID + " DESC", "1");
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                lastCallLog = ZKCallHistoryManagerImpl.getInstance().readCallLogFromCursor(c);
            }
            c.close();
        }
        return lastCallLog;
    }

    /**
     * A negative limit returns every row of the active user, newest timestamp first; 0 or more is
     * passed as the SQL LIMIT, so 0 gives an empty cursor. The caller owns and must close the
     * returned cursor.
     */
    public Cursor getCallLogsCursor(int limit) {
        Cursor cursor = null;
        String select = FIELD_USER_ID + " = ?";
        // The user id goes into the filter as returned; there is no early return here as in the
        // other methods.
        String[] selectionArgs = {String.valueOf(UserDao.getInstance().getActiveUserId().longValue())};
        if (limit < 0) {
            cursor = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, null,
                    select, selectionArgs, null, null, FIELD_CALL_LOG_TIMESTAMP + " DESC");
        } else {
            cursor = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, null,
                    select, selectionArgs, null, null, FIELD_CALL_LOG_TIMESTAMP + " DESC", ""+limit);
        }

        return cursor;
    }

    /**
     * Same as the single-argument overload, further filtered to one profile; the caller closes the
     * cursor.
     */
    public Cursor getCallLogsCursor(long profile_id, int limit) {
        Cursor cursor = null;
        String[] selectionArgs = { String.valueOf(profile_id), String.valueOf(UserDao.getInstance().getActiveUserId().longValue())};
        String where = FIELD_CALL_LOG_PROFILE_ID + " =? AND " + FIELD_USER_ID + " = ?";
        if (limit < 0) {
            cursor = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, null,
                    where, selectionArgs, null, null, FIELD_CALL_LOG_TIMESTAMP + " DESC");
        } else {
            cursor = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, null,
                    where, selectionArgs, null, null, FIELD_CALL_LOG_TIMESTAMP + " DESC", ""+limit);
        }

        return cursor;
    }

    // INFO: use this method when only single log need to be updated
    public void updateLogAsSeen(long logId, long profileId) {
        // A negative logId resets the counter on every row of that profile for the active user;
        // otherwise only the row matching id, profile and user is cleared.
        long active_user_id = UserDao.getInstance().getActiveUserId();
        if (active_user_id == -1)
            return;

        ContentValues values = new ContentValues();
        values.put(FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS, 0);
        String selection;
        String[] selectionArgs;
        if (logId < 0) {
            selection = FIELD_CALL_LOG_PROFILE_ID + " = ? AND " + FIELD_USER_ID + " = ?";
            selectionArgs = new String[] {String.valueOf(profileId), String.valueOf(active_user_id)};
        } else {
            selection = FIELD_CALL_LOG_BASE_ID + " =? AND " + FIELD_CALL_LOG_PROFILE_ID + " = ? AND " + FIELD_USER_ID + " = ?";
            selectionArgs = new String[] {String.valueOf(logId), String.valueOf(profileId), String.valueOf(active_user_id)};
        }

        ZKSDKDataManager.getInstance().update(TABLE_CALL_LOGS, values, selection, selectionArgs);
    }

}
