/*
 * Stores each chat participant's affiliation in the participant_info table, keyed by chat id and
 * participant string, through ZKIMDataManager's insert, update, query and delete.
 * createParticipantInfoTable only returns the CREATE statement; running it is left to whoever sets
 * up the database. addOrUpdateParticipant keeps one row per pair by calling isParticipantExists
 * first, then either updating or inserting. An affiliation is stored as the ordinal of
 * ZKParticipant.ZKChatAffiliation and turned back into the enum by getChatAffiliation, so
 * reordering that enum changes what stored rows mean. Every query method closes its cursor before
 * returning.
 */
package com.zalteria.sdk.android.internal.im;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalteria.sdk.android.ZKParticipant;

public class IMParticipantInfoDAO {

    private static final String TAG = "[SDK_IM] -" + IMParticipantInfoDAO.class.getSimpleName();
    private static final boolean DBG = false;

    // Participant Info table columns.
    public static final String FIELD_IM_PARTICIPANT_INFO_PK_ID = "_id";
    public static final String FIELD_IM_CHAT_ID = "chat_id";
    public static final String FIELD_IM_PARTICIPANT = "participant";
    public static final String FIELD_IM_PARTICIPANT_AFFILIATION = "participant_affiliation";

    private static final int FIELD_IM_PARTICIPANT_INFO_PK_ID_INDEX = 0;
    private static final int FIELD_IM_CHAT_ID_INDEX = 1;
    private static final int FIELD_IM_PARTICIPANT_INDEX = 2;
    private static final int FIELD_IM_PARTICIPANT_AFFILIATION_INDEX = 3;

    /**
     * chat_id is declared INTEGER, while the queries bind it as text via String.valueOf. SQLite
     * applies the column's integer affinity to the bound text, so "42" matches a stored 42.
     */
    public static final String TABLE_IM_PARTICIPANT_INFO_TABLE = "participant_info";

    //Create participant_info table.
    private static final String SQL_CREATE_PARTICIPANT_INFO_TABLE = "CREATE TABLE IF NOT EXISTS " +
            TABLE_IM_PARTICIPANT_INFO_TABLE + " ( " +
            FIELD_IM_PARTICIPANT_INFO_PK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            FIELD_IM_CHAT_ID + " INTEGER, " +
            FIELD_IM_PARTICIPANT + " TEXT, " +
            FIELD_IM_PARTICIPANT_AFFILIATION + " INTEGER)";

    /**
     * Created lazily by getInstance on first use.
     */
    public static IMParticipantInfoDAO mInstance;

    /**
     * Package-private and returns the statement only. IF NOT EXISTS makes running it again
     * harmless.
     */
    static String createParticipantInfoTable() {
        return SQL_CREATE_PARTICIPANT_INFO_TABLE;
    }

    public static IMParticipantInfoDAO getInstance(){
        if(mInstance == null){
            mInstance = new IMParticipantInfoDAO();
        }
        return mInstance;
    }

    private IMParticipantInfoDAO(){}

    /**
     * Close Cursor safe
     */
    private void closeCursor(Cursor cursor) {
        // A null cursor is accepted. Errors from close are swallowed so that the caller's already
        // computed result is still returned.
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {/* ignore */ }
        }
    }

    /**
     * Tries to add a new participant info else update the existing one.
     */
    public void addOrUpdateParticipant(long chatId, String participant, int participantAffiliation) {
        ContentValues values = new ContentValues();
        // This existence query decides whether the write below is an update or an insert.
        boolean isParticipantPresent = isParticipantExists(chatId, participant);
        // If participant info is already present then update the existing entry else add it to database
        if(isParticipantPresent) {
            // Only the affiliation column changes, and every row matching the chat and participant
            // pair gets the new value.
            String filterClause = FIELD_IM_CHAT_ID + " =? AND " + FIELD_IM_PARTICIPANT + " =?";
            String[] selectionArgs = {String.valueOf(chatId), participant};
            values.put(FIELD_IM_PARTICIPANT_AFFILIATION, participantAffiliation);
            ZKIMDataManager.getInstance().update(TABLE_IM_PARTICIPANT_INFO_TABLE, values,
                    filterClause, selectionArgs);
        } else {
            // The insert path writes all three data columns; _id is assigned by AUTOINCREMENT.
            values.put(FIELD_IM_CHAT_ID, chatId);
            values.put(FIELD_IM_PARTICIPANT, participant);
            values.put(FIELD_IM_PARTICIPANT_AFFILIATION, participantAffiliation);
            ZKIMDataManager.getInstance().insert(TABLE_IM_PARTICIPANT_INFO_TABLE, null, values);
        }
    }

    /**
     * Returns the participant role.
     */
    public ZKParticipant.ZKChatAffiliation getChatAffiliation(long chatId, String participant) {
        String[] projection = {FIELD_IM_PARTICIPANT_AFFILIATION};
        String whereClause = FIELD_IM_CHAT_ID + " =? AND " + FIELD_IM_PARTICIPANT + " =?";
        String[] selectionArgs = {String.valueOf(chatId), participant};
        String sortOrder = null;
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_PARTICIPANT_INFO_TABLE, projection,
                whereClause, selectionArgs, null, null, sortOrder);
        // The ordinal of None is the default when the cursor is null or has no rows.
        int participantAffiliationValue = ZKParticipant.ZKChatAffiliation.None.ordinal();
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            // Column 0 is the affiliation because the projection holds only that column. With no
            // sort order, the row chosen when several match is not defined.
            participantAffiliationValue = cursor.getInt(0);
        }
        // The stored integer indexes the enum's constants by position. For example, a stored 2
        // yields the third constant.
        ZKParticipant.ZKChatAffiliation chatAffiliation = ZKParticipant.ZKChatAffiliation.values()[participantAffiliationValue];
        closeCursor(cursor);
        return chatAffiliation;
    }

    /**
     * Returns true if participant info is available else false
     */
    public boolean isParticipantExists(long chatId, String participant) {
        String[] projection = {FIELD_IM_PARTICIPANT_INFO_PK_ID};
        String whereClause = FIELD_IM_CHAT_ID + " =? AND " + FIELD_IM_PARTICIPANT + " =?";
        String[] selectionArgs = {String.valueOf(chatId), participant};
        String sortOrder = null;
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_PARTICIPANT_INFO_TABLE, projection,
                whereClause, selectionArgs, null, null, sortOrder);
        boolean isParticipantContains = false;
        // Any match count above zero means the participant exists. The moveToFirst call does not
        // affect the result.
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            isParticipantContains = true;
        }
        closeCursor(cursor);
        return isParticipantContains;
    }

    /**
     * Returns true if participant info for a group chat is available else false
     */
    public boolean isParticipantExistsForChat(long chatId) {
        String[] projection = {FIELD_IM_PARTICIPANT_INFO_PK_ID};
        // Filters only by chat id, so the result is true if any participant is recorded for the
        // chat.
        String whereClause = FIELD_IM_CHAT_ID + " =?";
        String[] selectionArgs = {String.valueOf(chatId)};
        String sortOrder = null;
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_PARTICIPANT_INFO_TABLE, projection,
                whereClause, selectionArgs, null, null, sortOrder);
        boolean isParticipantContains = false;
        if(cursor != null && cursor.getCount() > 0){
            isParticipantContains = true;
        }
        closeCursor(cursor);
        return isParticipantContains;
    }

    /**
     * Removes the participant info from database
     */
    public boolean removeParticipant(long chatId, String participant) {
        String whereClause = FIELD_IM_CHAT_ID + " =? AND " + FIELD_IM_PARTICIPANT + " =?";
        String[] selectionArgs = {String.valueOf(chatId), participant};
        int countDeleted = ZKIMDataManager.getInstance().delete(TABLE_IM_PARTICIPANT_INFO_TABLE, whereClause, selectionArgs);
        // Returns false when the pair had no row; any positive delete count returns true.
        return countDeleted > 0;
    }
}
