/*
 * Stores instant-messaging messages in the Message table and answers the SDK's reads and updates
 * on them through one lazily created instance. The instance methods limit every read, write and
 * delete of this table to the active user's user_id from UserDao. Most of them return early with
 * null, -1, 0 or false when that id is -1. Queries go through ZKIMDataManager, and full rows
 * become ZKMessageImpl objects in readMessageFromCursor, which reads columns by fixed index and
 * turns each sender number into a ZKParticipant, optionally through a small soft-reference cache.
 * Delivery and read receipts are written to IMMessageStatusDAO first and only then copied into
 * this table's state column, with chat observers notified through IMChangesNotifier. Static
 * helpers build the table and append later columns with ALTER TABLE, some of them for both the
 * platform and the SQLCipher database classes.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ContactsUtils;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.util.LRUCache;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.im.IMChangesNotifier;
import com.zalteria.sdk.android.internal.im.ZKArchiveMessage;
import com.zalteria.sdk.android.internal.im.ZKIMDataManager;
import com.zalteria.sdk.android.internal.im.ZKMessageImpl;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKAmazonS3Manager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The instance has no fields of its own. Its methods share only the database reached through
 * ZKIMDataManager and the static participant cache below, so any code holding the instance sees
 * the same data.
 */
public class IMMessageDAO {
    private static final String TAG = "[SDK_IM] -" + IMMessageDAO.class.getSimpleName();
    /**
     * Filled on the first getInstance call and returned from then on; nothing resets it.
     */
    private static IMMessageDAO mInstance = null;
    /**
     * Primary-key column name, package-visible. The foreign key at the end of the CREATE statement
     * also names this column as the key of the Chat table.
     */
    static final String FIELD_IM_MSG_PK_ID = "_id";
    private static final String FIELD_IM_MSG_CREATIONTS = "creationTS",
            FIELD_IM_MSG_CHAT = "chat", FIELD_IM_MSG_ATTACHTYPE = "attachType",
            FIELD_IM_MSG_ISDOWNLOADED = "isDownloaded", FIELD_IM_MSG_EDIT_STATE = "editState";
    private static final String FIELD_IM_MSG_STATE = "state", FIELD_IM_MSG_MSGID = "msgID",
            FIELD_IM_MSG_DELIVERYTS = "deliveryTs";
    private static final String FIELD_IM_MSG_SENDERTYPE = "senderType";

    private static final String FIELD_IM_MSG_TO_USER_JID = "to_user_jid", FIELD_IM_MSG_FROM_USER_JID = "from_user_jid";

    private static final String FIELD_IM_MSG_VALIDITYTS = "validityTS";
    private static final String FIELD_IM_MSG_SENDER = "sender";
    private static final String FIELD_IM_MSG_ATTACH_ENC_ALGO_NAME = "attachEncAlgo";
    private static final String FIELD_IM_MSG_BODY = "body";
    private static final String FIELD_IM_MSG_TYPE = "message_type";
    private static final String FIELD_IM_MSG_LAT = "lat";
    private static final String FIELD_IM_MSG_LON = "lon";
    private static final String FIELD_IM_MSG_ALTITUDE = "altitude";
    private static final String FIELD_IM_MSG_HORIZONTAL_ACCURACY = "horizontalAccuracy";
    private static final String FIELD_IM_MSG_VERTICAL_ACCURACY = "verticalAccuracy";

    private static final String FIELD_IM_MSG_CUSTOM_FIELD1 = "custom_field1";

    private static final String FIELD_IM_MSG_ATTACHURL = "attachURL";
    private static final String FIELD_IM_MSG_ARCHIVEID = "archiveID";
    private static final String FIELD_IM_MSG_EXPIRYTS = "expiryTS";
    private static final String FIELD_IM_MSG_READBEGINTS = "readBeginTS";
    /**
     * Account owner of each row. Instance methods add "user_id = ?" with the active user's id to
     * their selections and inserts, and addUserId back-fills it for rows that existed before the
     * column did.
     */
    public static final String FIELD_USER_ID = "user_id";
    private static final String FIELD_IM_MSG_VALIDFOR = "validFor";
    private static final String FIELD_IM_MSG_IS_UPLOADED = "isUploaded";
    /**
     * Table name used by every query here and exposed publicly. The chat column's foreign key
     * refers to a table literally named Chat.
     */
    public static final String TABLE_IM_MSG_DAO = "Message";

    /**
     * Zero-based positions of columns in a cursor that projects every column (a null projection).
     * readMessageFromCursor, readBriefChatInfo, isDownloaded, isUploaded and
     * getMessageByIdForStatusUpdate read by these positions, so they must match the table's
     * physical column order, including columns appended later by the ALTER TABLE helpers in
     * whatever order those ran.
     */
    private static final int FIELD_IM_MSG_PK_ID_INDEX = 0, FIELD_IM_MSG_MSGID_INDEX = 1,
            FIELD_IM_MSG_ARCHIVEID_INDEX = 2, FIELD_IM_MSG_BODY_INDEX = 3,
            FIELD_IM_MSG_STATE_INDEX = 4, FIELD_IM_MSG_SENDERTYPE_INDEX = 5,
            FIELD_IM_MSG_SENDER_INDEX = 6, FIELD_IM_MSG_CREATIONTS_INDEX = 7,
            FIELD_IM_MSG_EXPIRYTS_INDEX = 8,
            FIELD_IM_MSG_VALIDITYTS_INDEX = 9,FIELD_IM_MSG_ATTACHURL_INDEX = 12,
            FIELD_IM_MSG_ATTACHTYPE_INDEX = 13,
            FIELD_IM_MSG_DELIVERYTS_INDEX = 18,
            FIELD_IM_MSG_ISDOWNLOADED_INDEX = 14, FIELD_IM_MSG_CHAT_INDEX = 15,
            FIELD_IM_MSG_READBEGINTS_INDEX = 16, FIELD_IM_MSG_VALIDFOR_INDEX = 17,
            FIELD_IM_MSG_ATTACH_ENC_ALGO_NAME_INDEX = 19, FIELD_IM_MSG_EDIT_STATE_INDEX = 25,
            FIELD_IM_MSG_LAT_INDEX = 10, FIELD_IM_MSG_LON_INDEX = 11;
    private static final int FIELD_IM_MSG_TYPE_INDEX = 26;
    private static final int FIELD_IM_MSG_ALTITUDE_INDEX = 23, FIELD_IM_MSG_HORIZONTAL_ACCURACY_INDEX = 21,
            FIELD_IM_MSG_VERTICAL_ACCURACY_INDEX = 22;
    private static final int FIELD_IM_MSG_IS_UPLOADED_INDEX = 20;
    private static final int FIELD_IM_MSG_CUSTOM_FIELD1_INDEX = 24;
    private static final int FIELD_IM_MSG_FROM_USER_JID_INDEX = 27, FIELD_IM_MSG_TO_USER_JID_INDEX = 28;
    public static final int FIELD_USER_ID_INDEX = 2;

    private static final boolean DBG = false;

    /**
     * Column order here fixes the physical positions for a newly created table. Timestamps are
     * TEXT, so every comparison and ORDER BY on creationTS below is textual; digit strings of
     * equal length order the same way as the numbers they hold. The chat column is NOT NULL and is
     * declared as a foreign key to Chat._id with ON DELETE CASCADE.
     */
    private static final String SQL_CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_IM_MSG_DAO + " ( "
            + FIELD_IM_MSG_PK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + FIELD_IM_MSG_MSGID + " TEXT, "
            + FIELD_IM_MSG_ARCHIVEID + " TEXT, "
            + FIELD_IM_MSG_BODY + " TEXT, "
            + FIELD_IM_MSG_STATE + " INTEGER, "
            + FIELD_IM_MSG_SENDERTYPE + " INTEGER, "
            + FIELD_IM_MSG_SENDER + " TEXT, "
            + FIELD_IM_MSG_CREATIONTS + " TEXT, "
            + FIELD_IM_MSG_EXPIRYTS + " TEXT, "
            + FIELD_IM_MSG_VALIDITYTS + " TEXT, "
            + FIELD_IM_MSG_LAT + " TEXT, "
            + FIELD_IM_MSG_LON + " TEXT, "
            + FIELD_IM_MSG_ATTACHURL + " TEXT, "
            + FIELD_IM_MSG_ATTACHTYPE + " INTEGER, "
            + FIELD_IM_MSG_ISDOWNLOADED + " INTEGER, "
            + FIELD_IM_MSG_CHAT + " INTEGER NOT NULL, "
            + FIELD_IM_MSG_READBEGINTS + " TEXT, "
            + FIELD_IM_MSG_VALIDFOR + " INTEGER, "
            + FIELD_IM_MSG_DELIVERYTS + " TEXT, "
            + FIELD_IM_MSG_ATTACH_ENC_ALGO_NAME + " TEXT, "
            + FIELD_IM_MSG_IS_UPLOADED + " INTEGER, "
            + FIELD_IM_MSG_HORIZONTAL_ACCURACY + " TEXT, "
            + FIELD_IM_MSG_VERTICAL_ACCURACY + " TEXT, "
            + FIELD_IM_MSG_ALTITUDE + " TEXT, "
            + FIELD_IM_MSG_CUSTOM_FIELD1 + " TEXT, "
            + FIELD_IM_MSG_EDIT_STATE + " INTEGER, "
            + FIELD_IM_MSG_TYPE + " INTEGER, "
            + FIELD_USER_ID + " INTEGER, "
            + FIELD_IM_MSG_FROM_USER_JID + " TEXT, "
            + FIELD_IM_MSG_TO_USER_JID + " TEXT, "
            + "CONSTRAINT Chat FOREIGN KEY ("
            + FIELD_IM_MSG_CHAT
            + ") REFERENCES "
            + "Chat" + " (" + FIELD_IM_MSG_PK_ID + ")"
            + " ON DELETE CASCADE )";

    /**
     * Upper bound on the number of sender entries the participant cache keeps.
     */
    private static final int MAX_CACHE_SIZE = 40;
    /**
     * Maps a sender number to the ZKParticipant that getParticipant built for it, so that rows
     * from one sender skip the contacts lookup when readMessageFromCursor runs with userCache
     * true. Soft references let the runtime reclaim participants under memory pressure, and a
     * cleared reference is rebuilt on the next read. The LRU map is wrapped in
     * Collections.synchronizedMap, so single get and put calls are serialized. Several
     * chat-loading methods clear it first.
     */
    private static final Map<String, SoftReference<ZKParticipant>> messageZKParticipantCache =
            Collections.synchronizedMap(new LRUCache<String, SoftReference<ZKParticipant>>(MAX_CACHE_SIZE));

    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private IMMessageDAO() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static IMMessageDAO getInstance() {
        if (mInstance == null) {
            mInstance = new IMMessageDAO();
        }
        return mInstance;
    }

    @SuppressWarnings("SameReturnValue")
    public static String createMessageTable() {
        return SQL_CREATE_MESSAGE_TABLE;
    }
    /**
     * Migration for the platform database. It appends user_id and stamps every existing row with
     * accountId, so rows that had no owner belong to that account. If the ALTER fails, for example
     * because the column already exists, the SQLiteException skips the update and is swallowed.
     * Existing owner values are therefore not overwritten, and the call can be repeated.
     */
    public static void addUserId (SQLiteDatabase db, long accountId) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_USER_ID + " INTEGER");
            ContentValues values = new ContentValues();
            values.put(FIELD_USER_ID, accountId);
            // A null where clause with null arguments updates every row of the table, not just
            // those of one chat or user.
            db.update(TABLE_IM_MSG_DAO, values, null, null);
        } catch (SQLiteException ignored) { }
    }

    /**
     * Same migration as the overload above, for the SQLCipher database class. The ALTER statement,
     * the back-fill of every row and the ignored SQLiteException are the same.
     */
    public static void addUserId (net.zetetic.database.sqlcipher.SQLiteDatabase db, long accountId) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_USER_ID + " INTEGER");
            ContentValues values = new ContentValues();
            values.put(FIELD_USER_ID, accountId);
            db.update(TABLE_IM_MSG_DAO, values, null, null);
        } catch (SQLiteException ignored) { }
    }

    /**
     * Appends the three location-accuracy columns in this order. All three statements share one
     * try block, so if one throws, the statements after it do not run; the swallowed exception
     * keeps the upgrade going either way.
     */
    public static void addLocationInfos(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE "+ TABLE_IM_MSG_DAO +" ADD " + FIELD_IM_MSG_HORIZONTAL_ACCURACY + " TEXT");
            db.execSQL("ALTER TABLE "+ TABLE_IM_MSG_DAO +" ADD " + FIELD_IM_MSG_VERTICAL_ACCURACY + " TEXT");
            db.execSQL("ALTER TABLE "+ TABLE_IM_MSG_DAO +" ADD " + FIELD_IM_MSG_ALTITUDE + " TEXT");
        } catch (SQLiteException ignored) { }
    }

    /**
     * Appends from_user_jid and then to_user_jid. A failure on the first statement skips the
     * second, because both sit in one try block.
     */
    public static void addUserJIDFields(SQLiteDatabase db)
    {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_FROM_USER_JID + " TEXT");
            db.execSQL("ALTER TABLE "+ TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_TO_USER_JID + " TEXT");

        } catch (SQLiteException ignored) { }
    }

    /**
     * Same two-column migration as the overload above, for the SQLCipher database class.
     */
    public static void addUserJIDFields(net.zetetic.database.sqlcipher.SQLiteDatabase db)
    {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_FROM_USER_JID + " TEXT");
            db.execSQL("ALTER TABLE "+ TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_TO_USER_JID + " TEXT");

        } catch (SQLiteException ignored) { }
    }

    /**
     * Appends custom_field1. An SQLiteException, as when the column is already there, is ignored
     * so the step can run more than once.
     */
    public static void addCustomField1 (SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE "+ TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_CUSTOM_FIELD1 + " TEXT");
        } catch (SQLiteException ignored) { }
    }

    /**
     * Appends editState as INTEGER. Rows that existed before hold NULL there until
     * updateEditedMessage or insertBulkMessage writes a value.
     */
    public static void addEditStateField (SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE "+ TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_EDIT_STATE + " INTEGER");
        } catch (SQLiteException ignored) { }
    }

    /**
     * SQLCipher variant of the editState migration, with the same ignore-on-failure behaviour.
     */
    public static void addEditStateField (net.zetetic.database.sqlcipher.SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE "+ TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_EDIT_STATE + " INTEGER");
        } catch (SQLiteException ignored) { }
    }

    /**
     * Appends message_type. Reads clamp any value outside ZKMessageType's range to 0, and
     * readMessageFromCursor applies that clamp.
     */
    public static void addMessageType (SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE "+ TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_TYPE + " INTEGER");
        } catch (SQLiteException ignored) { }
    }

    /**
     * SQLCipher variant of the message_type migration.
     */
    public static void addMessageType (net.zetetic.database.sqlcipher.SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE "+ TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_TYPE + " INTEGER");
        } catch (SQLiteException ignored) { }
    }

    /**
     * Appends readBeginTS as VARCHAR, which SQLite gives TEXT affinity, and validFor as INTEGER.
     * If the first ALTER fails, validFor is not added by this call.
     */
    public static void addReadBeginTSAndValidForField(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE "+ TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_READBEGINTS + " VARCHAR ");
            db.execSQL("ALTER TABLE "+ TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_VALIDFOR + " INTEGER");
        } catch (SQLiteException ignored) { }
    }

    /**
     * Appends deliveryTs as TEXT. readMessageFromCursor accepts both integer and decimal text in
     * this column.
     */
    public static void addDeliveryTSField(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE "+ TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_DELIVERYTS + " TEXT");
        } catch (SQLiteException ignored) { }
    }

    /**
     * Appends isUploaded. updateUploadstate writes 1 or 0 there, and isUploaded reports true only
     * for 1.
     */
    public static void addIsUploadedField(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE "+ TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_IS_UPLOADED + " INTEGER");
        } catch (SQLiteException ignored) { }
    }

    /**
     * Appends attachEncAlgo as VARCHAR, which has TEXT affinity in SQLite.
     */
    public static void addAttachmentEncAlgoName(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE "+ TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_ATTACH_ENC_ALGO_NAME + " VARCHAR");
        } catch (SQLiteException ignored) { }
    }

    /**
     * Passes a null body, so only the state column of the matching row changes.
     */
    public void updateDeleteMessage(String msgId, int state, String archivedId) {
        updateDeleteMessage(msgId, null, state, archivedId);
    }

    /**
     * Sets state, and body when it is non-empty, on the active user's row with this msgID.
     * Exceptions from the update are printed and swallowed, and the method returns nothing, so
     * callers cannot see whether a row changed.
     */
    public void updateDeleteMessage(String msgId, String body, int state, String archivedId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        ContentValues values = new ContentValues();

        // String.valueOf on a null msgId yields the text "null", so the selection then matches
        // only a row whose msgID is that literal text.
        String[] args = new String[] { String.valueOf(msgId), String.valueOf(userId)};
        String selection = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        if (!TextUtils.isEmpty(body)) {
            values.put(FIELD_IM_MSG_BODY, body);
        }
        values.put(FIELD_IM_MSG_STATE, state);

        try {
            ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, values, selection, args);
        } catch (Exception e)
        {
           e.printStackTrace();
        }
    }

    /**
     * Passes a null body, so only the edit state, plus the archive id when one is given, is
     * written.
     */
    public void updateEditedMessage(String msgId, int state, String archivedId) {
        updateEditedMessage(msgId, null, state, archivedId);
    }

    /**
     * Writes editState, and also body and archiveID when each is non-empty; an empty or null value
     * leaves the stored column as it was. The row is found by msgID and the active user, and
     * update failures are printed and swallowed.
     */
    public void updateEditedMessage(String msgId, String body, int state, String archivedId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        ContentValues values = new ContentValues();

        String[] args = new String[] { String.valueOf(msgId), String.valueOf(userId)};
        String selection = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        if (!TextUtils.isEmpty(body)) {
            values.put(FIELD_IM_MSG_BODY, body);
        }
        if (!TextUtils.isEmpty(archivedId)) {
            values.put(FIELD_IM_MSG_ARCHIVEID, archivedId);
        }
        values.put(FIELD_IM_MSG_EDIT_STATE, state);


        try {
            ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, values, selection, args);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an empty id, when there is no active user, when no row exists or when the
     * stored value is negative. Otherwise the stored integer is used directly as an index into
     * ZKMessageState.values(), not through convertMessageState. An index past the enum's end
     * throws inside the try, is printed, and leaves the result null.
     */
    public ZKMessage.ZKMessageState getMessageStateByMsgId(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return null;
        }
        Long userID = UserDao.getInstance().getActiveUserId();
        if (userID == -1) {
            return null;
        }
        String[] columns = { FIELD_IM_MSG_STATE };
        ZKMessage.ZKMessageState state = null;
        String[] selectArgs = new String[] { messageId, String .valueOf (userID)};
        String selection = FIELD_IM_MSG_MSGID + " = ? AND "
                + FIELD_USER_ID + " = ?";

        String sortOrder = null;
        String groupBy = null;
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns,
                selection, selectArgs, groupBy, null, sortOrder, "1");
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int stateIndex = cursor.getInt(0);
                    if (stateIndex >= 0) {
                        state = ZKMessage.ZKMessageState.values()[stateIndex];
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        closeCursor(cursor);
        return state;
    }

    /**
     * Finds the archive id of the oldest message in the chat that has a non-empty archive id and
     * was not sent by the System sender type, ordering creationTS ascending with LIMIT 1. Returns
     * null when nothing matches or there is no active user.
     */
    public String getFirstNonSystemArchiveIdUsingChatId (long chatId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        String selection = FIELD_IM_MSG_CHAT + " =? AND " +
                FIELD_IM_MSG_ARCHIVEID + " IS NOT NULL AND " + FIELD_IM_MSG_ARCHIVEID + " != '' AND "
                + FIELD_IM_MSG_SENDERTYPE + " != ?"
                + " AND " + FIELD_USER_ID + " = ?";
        // Argument order must follow the placeholders: chat key, the System ordinal for the "!="
        // test, then the user id.
        String[] args = new String[] { String.valueOf(chatId), String.valueOf(ZKMessage.ZKMessageSenderType.System.ordinal()), String.valueOf(userId) };
        String[]columns = {FIELD_IM_MSG_ARCHIVEID};
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, selection, args, null, null, FIELD_IM_MSG_CREATIONTS + " ASC", "1");

        String archived = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            archived = cursor.getString(0);
        }
        closeCursor(cursor);
        return archived;
    }

    /**
     * Uses the same filter as getFirstNonSystemArchiveIdUsingChatId: oldest, archived, non-System.
     * It returns the whole row as a message built by readMessageFromCursor instead of just the
     * archive id.
     */
    public ZKMessage getFirstMessageUsingChatId (long chatId) {
        Long userID = UserDao.getInstance().getActiveUserId();
        if (userID == -1) {
            return null;
        }

        String selection = FIELD_IM_MSG_CHAT + " =? AND " +
                FIELD_IM_MSG_ARCHIVEID + " IS NOT NULL AND " + FIELD_IM_MSG_ARCHIVEID + " != '' AND "
                + FIELD_IM_MSG_SENDERTYPE + " != ?"
                + " AND " + FIELD_USER_ID + " = ?";

        String[] args = new String[] { String.valueOf(chatId), String.valueOf(ZKMessage.ZKMessageSenderType.System.ordinal()) ,
                String.valueOf(userID)};

        // A null projection selects every column, which readMessageFromCursor needs because it
        // reads by fixed index.
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection, args, null, null, FIELD_IM_MSG_CREATIONTS + " ASC", "1");
        ZKMessageImpl msg = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            msg = readMessageFromCursor(cursor);
        }
        closeCursor(cursor);
        return msg;
    }
    /**
     * Returns the newest message in the chat that came from the Others sender type and is still in
     * the Received state. Returns null when there is none or no active user.
     */
    public ZKMessage getLastReceivedMessageByChatId(long chatId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }
        String selection = FIELD_IM_MSG_CHAT + " =? AND " + FIELD_IM_MSG_SENDERTYPE + " = ? AND " + FIELD_IM_MSG_STATE + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        // Ordinals are turned into text because selection arguments are strings. The state and
        // senderType columns have INTEGER affinity, so SQLite converts the text back and compares
        // it as a number.
        String[] args = new String[] { String.valueOf(chatId), ""
                + ZKMessage.ZKMessageSenderType.Others.ordinal() ,
                String.valueOf(ZKMessage.ZKMessageState.Received.ordinal()),String.valueOf(userId)};

        String sortBy = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = "1";
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection,
                args, null, null, sortBy, limit);
        ZKMessageImpl msg = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                msg = readMessageFromCursor(cursor);
            }
            closeCursor(cursor);
        }

        return msg;
    }

    /**
     * Collects the msgIDs of the active user's own messages (sender type Self) in this chat whose
     * state ordinal is below Read's and whose creationTS is not after addTime, newest first.
     * Returns null without an active user and an empty list when nothing matches.
     */
    public ArrayList<String> getNonReadMessageBefore(long chatId, String addTime) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        // "state < ?" is a numeric comparison because the column has INTEGER affinity. "creationTS
        // <= ?" compares text, because both the column and addTime are text.
        String selection = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_STATE + " < ? AND "
                + FIELD_IM_MSG_CREATIONTS + " <= ? AND " + FIELD_IM_MSG_SENDERTYPE +
                " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] arg = new String[] { String.valueOf(chatId),
                "" + ZKMessage.ZKMessageState.Read.ordinal(), addTime, ""
                + ZKMessage.ZKMessageSenderType.Self.ordinal(), String.valueOf(userId)};

        String orderBy = FIELD_IM_MSG_CREATIONTS + " DESC";
        String[] columns = { FIELD_IM_MSG_MSGID };
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, selection,
                arg, null, null, orderBy);
        ArrayList<String> msgIdList = new ArrayList<String>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Walks every row by position and keeps column 0, the only column projected.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                msgIdList.add(cursor.getString(0));
            }
        }
        closeCursor(cursor);
        return msgIdList;

    }

    // Get Delivered Message Status before Added Time
    public ArrayList<String> getDeliveryStatusBefore(long chatId, String addTime) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        // Unlike getNonReadMessageBefore, the state must equal Delivered exactly, so the active
        // user's messages that are still Sent or already Read are left out.
        String selection = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_STATE + " = ? AND "
                + FIELD_IM_MSG_CREATIONTS + " <= ? AND " + FIELD_IM_MSG_SENDERTYPE +
                " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] arg = new String[] { String.valueOf(chatId),
                "" + ZKMessage.ZKMessageState.Delivered.ordinal(), addTime, "" +
                ZKMessage.ZKMessageSenderType.Self.ordinal(), String.valueOf(userId) };

        String orderBy = FIELD_IM_MSG_CREATIONTS + " DESC";
        String[] columns = { FIELD_IM_MSG_MSGID };
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, selection,
                arg, null, null, orderBy);
        ArrayList<String> msgIdList = new ArrayList<String>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                msgIdList.add(cursor.getString(0));
            }
        }
        closeCursor(cursor);
        return msgIdList;
    }

    /**
     * Returns an open cursor over all columns, oldest first, which the caller must close. Each
     * requested type is appended as a literal ordinal inside one OR group. For types with ordinals
     * 1 and 3, the selection ends " AND (attachType ='1' OR attachType ='3')". A null or empty
     * array adds no attachment filter.
     */
    public Cursor getMessageByChatIdAndAttatchmentType(long chatID,
                                                       ZKMessage.ZKAttachmentType[] attatchType) {
        Long userID = UserDao.getInstance().getActiveUserId();
        String selection = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_USER_ID + " = ?";
        String selectionArgs[] = new String[] { String.valueOf(chatID),  String.valueOf(userID)};
        if (attatchType != null) {
            for (int i = 0; i < attatchType.length; i++) {
                selection += (i == 0 ? " AND (" : " OR ") + FIELD_IM_MSG_ATTACHTYPE + " ='" + attatchType[i].ordinal() + "'";
            }
            if (attatchType.length > 0) {
                selection += ")";
            }
        }
        return ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection,
                selectionArgs, null, null, FIELD_IM_MSG_CREATIONTS + " ASC");
    }

    /**
     * Counts the active user's rows in the chat with a raw COUNT query, with both numeric ids
     * concatenated into the SQL instead of bound. Returns 0 without an active user. COUNT always
     * yields exactly one row, so the moveToFirst before getInt lands on it.
     */
    private int getChatCount(long chatID) {
        long activeId = UserDao.getInstance().getActiveUserId();
        if (activeId == -1) {
            return 0;
        }
        StringBuilder sql = new StringBuilder(1000);
        sql.append("SELECT " + "count() " + "FROM " + TABLE_IM_MSG_DAO + " WHERE " + FIELD_IM_MSG_CHAT + " = "
                + chatID + " AND " + FIELD_USER_ID + " = " + activeId);
        Cursor cursor = ZKIMDataManager.getInstance().rawQuery(sql.toString(), null);
        int count = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * Returns an open cursor, which the caller must close, holding at most the newest maxCount
     * messages in ascending order. It counts the chat first and skips the oldest count - maxCount
     * rows. With 100 messages and maxCount 30, start is 70 and the limit "70,100" yields rows 70
     * to 99. When maxCount covers the whole chat, start clamps to 0 and every row is returned.
     */
    public Cursor getMessageByChatId(long chatID, int maxCount) {
        Long userID = UserDao.getInstance().getActiveUserId();
        String selectionArgs[] = new String[] { String.valueOf(chatID), String.valueOf(userID)};

        int count = getChatCount(chatID);
        String selection = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_USER_ID + " = ?";
        // Only the last maxCount messages, oldest first
        int start = count - maxCount;
        start = start < 0 ? 0 : start;
        // SQLite reads "a,b" as OFFSET a, LIMIT b. Using count as the limit is enough, because at
        // most count - start rows remain after the offset.
        String limit = "" + start + "," + count;
        return ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection, selectionArgs,
                null, null, FIELD_IM_MSG_CREATIONTS + " ASC", limit);
    }

    /**
     * Reads one page of pageSize rows while skipping the newest offset rows. With offset 20 and
     * pageSize 20, it returns the 21st to 40th newest messages. Offset 0 marks the first page and
     * clears the participant cache. Returns null without an active user and an empty list past the
     * last page.
     */
    public ArrayList<ZKMessage> getMessageByChatId(long chatID, long offset, int pageSize) {
        if (offset == 0) {
            messageZKParticipantCache.clear();
        }
        Long userID = UserDao.getInstance().getActiveUserId();
        if (userID == -1) {
            return null;
        }

        String selection = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(chatID), String.valueOf(userID)};
        ArrayList<ZKMessage> messageList = new ArrayList<ZKMessage>();
        // The page is cut from a newest-first ordering so that offsets count back from the most
        // recent message, whatever arrives later.
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection, selectionArgs,
                null, null, FIELD_IM_MSG_CREATIONTS + " DESC", offset + "," + pageSize);
        if (cursor != null) {
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                messageList.add(readMessageFromCursor(cursor));
            }
            closeCursor(cursor);
            // Page was read newest first; return it oldest first
            if (messageList.size() > 1) {
                Collections.reverse(messageList);
            }
        }
        return messageList;
    }

    /**
     * Returns every message of the active user, across all chats, that is still in Sending, oldest
     * first. Returns null without an active user, otherwise a list that may be empty.
     */
    public ArrayList<ZKMessageImpl> getAllSendingMessages() {
        Long userID = UserDao.getInstance().getActiveUserId();
        if (userID == -1) {
            return null;
        }

        String selection = FIELD_IM_MSG_STATE + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] args = new String[] { "" + ZKMessage.ZKMessageState.Sending.ordinal(), String.valueOf(userID)};
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection, args,
                null, null, FIELD_IM_MSG_CREATIONTS + " ASC");
        ArrayList<ZKMessageImpl> infoList = new ArrayList<ZKMessageImpl>();
        if (cursor != null && cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                infoList.add(readMessageFromCursor(cursor));
            }
        }
        closeCursor(cursor);
        return infoList;
    }

    /**
     * Returns the active user's messages whose editState equals Editing's ordinal, across all
     * chats, oldest first. Rows whose editState is NULL never match.
     */
    public ArrayList<ZKMessageImpl> getAllEditingMessages() {
        Long userID = UserDao.getInstance().getActiveUserId();
        if (userID == -1) {
            return null;
        }

        String selection = FIELD_IM_MSG_EDIT_STATE + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] args = new String[] { "" + ZKMessage.ZKMessageContentState.Editing.ordinal(), String.valueOf(userID)};
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection, args,
                null, null, FIELD_IM_MSG_CREATIONTS + " ASC");
        ArrayList<ZKMessageImpl> infoList = new ArrayList<ZKMessageImpl>();
        if (cursor != null && cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                infoList.add(readMessageFromCursor(cursor));
            }
        }
        closeCursor(cursor);
        return infoList;
    }

    /**
     * Returns the messages of one chat still in Sending, newest first. The descending order is the
     * reverse of getAllSendingMessages.
     */
    public ArrayList<ZKMessageImpl> getAllSendingMessagesForChatId(long chatId) {
        Long userID = UserDao.getInstance().getActiveUserId();
        if (userID == -1) {
            return null;
        }

        String selection = FIELD_IM_MSG_CHAT + " =? AND " + FIELD_IM_MSG_STATE + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] args = new String[] { String.valueOf(chatId), "" + ZKMessage.ZKMessageState.Sending.ordinal(),String.valueOf(userID) };
        String sortBy = FIELD_IM_MSG_CREATIONTS + " DESC";
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection,
                args, null, null, sortBy);
        ArrayList<ZKMessageImpl> infoList = new ArrayList<ZKMessageImpl>();
        if (cursor != null && cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                infoList.add(readMessageFromCursor(cursor));
            }
        }
        closeCursor(cursor);
        return infoList;
    }

    /**
     * Returns -1 without an active user, and 0 when the chat has no messages or the newest
     * creationTS is empty. Otherwise it returns the newest creationTS parsed as a long, where
     * "newest" follows the textual descending order of the column.
     */
    public long getLastMessageTimeByChatId(long chatId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return -1;
        }
        long creationTS = 0;
        String selection = FIELD_IM_MSG_CHAT + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] args = new String[]{String.valueOf(chatId), String.valueOf(userId)};
        String sortBy = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = "1";

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, new String[]{FIELD_IM_MSG_CREATIONTS}, selection,
                args, null, null, sortBy, limit);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String creationTSstring = cursor.getString(0);
            if (!TextUtils.isEmpty(creationTSstring)) {
                creationTS = Long.parseLong(creationTSstring);
            }
        }
        closeCursor(cursor);
        return creationTS;
    }

    /**
     * Returns the newest row of the chat as a full message, or null when there is no active user
     * or no message.
     */
    public ZKMessageImpl getLastMessageByChatId(long chatId, boolean includeCallInfo) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        String selection = FIELD_IM_MSG_CHAT + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] args = new String[]{String.valueOf(chatId), String.valueOf(userId)};
        String sortBy = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = "1";

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection,
                args, null, null, sortBy, limit);
        ZKMessageImpl msg = null;

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            msg = readMessageFromCursor(cursor);
        }
        closeCursor(cursor);
        return msg;
    }

    /**
     * Returns the archive id of the chat's newest message that has one. The result is "" when
     * there is none and null without an active user, so callers have to tell the two apart.
     */
    public String getLastArchiveIdByChatPKId(int chatPrimaryKeyId) {
        String archiveID = "";
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }
        String selection = FIELD_IM_MSG_CHAT + " =? AND "
                + FIELD_IM_MSG_ARCHIVEID + " IS NOT NULL AND " + FIELD_IM_MSG_ARCHIVEID + " != '' AND "+
                FIELD_USER_ID + " = ?";
        String[] args = new String[] { String.valueOf(chatPrimaryKeyId),String.valueOf(userId)};
        String[] columns = { FIELD_IM_MSG_ARCHIVEID };
        String sortBy = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = "1";
        Cursor c = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, selection, args, null, null, sortBy, limit);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            archiveID = c.getString(0);
        }
        closeCursor(c);
        return archiveID;
    }

    /**
     * Among the chat's archive ids that sort after archiveId as text, picks the one whose message
     * has the oldest creationTS. Returns "" when none qualifies and null without an active user.
     */
    public String getNextArchiveIdByChatPKIdAndArchiveId(
            int chatPrimaryKeyId, String archiveId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }
        String selection = FIELD_IM_MSG_CHAT + " =? AND "
                + FIELD_IM_MSG_ARCHIVEID + " IS NOT NULL AND "
                + FIELD_IM_MSG_ARCHIVEID + " != '' AND "
                + FIELD_IM_MSG_ARCHIVEID + " > ?"
                + " AND " + FIELD_USER_ID + " = ?";
        String[] args = new String[] { String.valueOf(chatPrimaryKeyId), String.valueOf(archiveId), String.valueOf(userId)};
        String[] columns = { FIELD_IM_MSG_ARCHIVEID };
        String sortBy = FIELD_IM_MSG_CREATIONTS + " ASC";
        String limit = "1";
        String archieveIdReturn = "";
        Cursor c = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, selection, args,
                null, null, sortBy, limit);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            archieveIdReturn = c.getString(0);
        }
        closeCursor(c);
        return archieveIdReturn;
    }

    /**
     * Defaults to NONE for an empty id or when no row exists. Returns null only without an active
     * user, and that check runs before the empty-id check. Stored values must be valid
     * ZKAttachmentType ordinals; negative ones are clamped to the first constant.
     */
    public ZKMessage.ZKAttachmentType getAttachmentTypeByMessageId(
            String messageId) {
        ZKMessage.ZKAttachmentType attatchType = ZKMessage.ZKAttachmentType.NONE;

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        if (TextUtils.isEmpty(messageId)) {
            return attatchType;
        }

        String[] selectArgs = new String[] { messageId, String.valueOf(userId)};

        String selection = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";

        String[] columns = { FIELD_IM_MSG_ATTACHTYPE };

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, selection,
                selectArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int attachTypeOrdinal = cursor.getInt(0);
            if (attachTypeOrdinal < 0) {
                attachTypeOrdinal = 0;
            }
            attatchType = ZKMessage.ZKAttachmentType.values()[attachTypeOrdinal];
        }
        closeCursor(cursor);
        return attatchType;
    }

    /**
     * Finds the msgID whose attachURL equals the given name. Returns "" when none matches and null
     * without an active user. If several rows share the name, the first row returned wins.
     */
    public String getMsgIdUsingAttachmentName(String attachmentName) {
        String msgID = "";
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        String selection = FIELD_IM_MSG_ATTACHURL + " = ? AND " + FIELD_USER_ID + " = ?";

        String[] args = new String[] { attachmentName, String.valueOf(userId) };

        String[] columns = { FIELD_IM_MSG_MSGID };

        Cursor c = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, selection, args, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            msgID = c.getString(0);
        }
        closeCursor(c);
        return msgID;
    }

    /**
     * Wraps getLatestArchiveId(1). Returns the archive id in its single slot, or null when there
     * is no active user or no archived message leaves that slot empty.
     */
    public String getLatestArchiveId() {

        String archiveId = null;

        BriefMessageInfo[] infos = getLatestArchiveId(1);
        if (infos != null && infos.length == 1) {
            BriefMessageInfo info = infos[0];
            if (info != null) {
                archiveId = info.archiveId;
            }
        }
        return archiveId;
    }

    /**
     * Returns the archive id of the chat's newest archived message, or null. The empty string is
     * bound as an argument here, not written as a literal as the other queries do, with the same
     * effect.
     */
    public String getLatestArchivedIDUsingChatId(long chatId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        String[] columns = new String[] { FIELD_IM_MSG_ARCHIVEID };
        String selection = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_ARCHIVEID + " IS NOT NULL AND "
                + FIELD_IM_MSG_ARCHIVEID + " != ? AND " + FIELD_USER_ID + " = ?";
        String[] args = new String[] { String.valueOf(chatId), "", String.valueOf(userId)};
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, selection, args,
                null, null, FIELD_IM_MSG_CREATIONTS + " DESC", "1");
        if (cursor == null) {
            return null;
        }
        String archiveId = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            archiveId = cursor.getString(0);
        }
        cursor.close();
        return archiveId;
    }

    /**
     * Returns the newest archived message in the chat created no later than the message holding
     * archiveId. An unknown archiveId makes the cut-off the current time, so the result is simply
     * the chat's newest archived message. An empty archiveId makes the cut-off "", which no
     * non-empty creationTS is less than or equal to.
     */
    public String getLatestArchivedIDUsingChatId(long chatId, String archiveId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        String creationTimeStamp = getCretedTimeStampForArchivedId(archiveId);
        String[] columns = new String[] { FIELD_IM_MSG_ARCHIVEID };
        String selection = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_ARCHIVEID + " IS NOT NULL AND "
                + FIELD_IM_MSG_ARCHIVEID + " != ? AND " + FIELD_IM_MSG_CREATIONTS + " <= ? AND "
                + FIELD_USER_ID + " = ?";
        String[] args = new String[] { String.valueOf(chatId), "", creationTimeStamp, String.valueOf(userId)};
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, selection, args,
                null, null, FIELD_IM_MSG_CREATIONTS + " DESC", "1");
        if (cursor == null) {
            return null;
        }
        String latestArchiveId = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            latestArchiveId = cursor.getString(0);
        }
        cursor.close();
        return latestArchiveId;
    }

    /**
     * Returns an array of exactly count slots, filled newest first with brief info on the active
     * user's archived messages across all chats. Slots beyond the rows found stay null: count 5
     * with two matches gives two entries and then three nulls. Every column is projected because
     * readBriefChatInfo reads by index.
     */
    public BriefMessageInfo[] getLatestArchiveId(int count) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        String whereClause = FIELD_IM_MSG_ARCHIVEID + " IS NOT NULL AND " + FIELD_IM_MSG_ARCHIVEID + " != '' AND "
                + FIELD_USER_ID + " = ?";
        String[] whereArgs = new String[] { String.valueOf(userId)};
        String orderBy = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = String.valueOf(count);
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause,
                whereArgs, null, null, orderBy, limit);
        BriefMessageInfo[] briefInfo = new BriefMessageInfo[count];
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                briefInfo[i] = readBriefChatInfo(cursor);
            }
        }
        closeCursor(cursor);
        return briefInfo;
    }

    /**
     * Same as getLatestArchiveId(count), limited to messages from the Others sender type.
     */
    public BriefMessageInfo[] getLatestOthersArchiveId(int count) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        String whereClause = FIELD_IM_MSG_ARCHIVEID + " IS NOT NULL AND "
                + FIELD_IM_MSG_ARCHIVEID + " != '' AND "
                + FIELD_IM_MSG_SENDERTYPE + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = new String[] {
                String.valueOf(ZKMessage.ZKMessageSenderType.Others
                        .ordinal()), String.valueOf(userId)
        };
        String orderBy = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = String.valueOf(count);
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause,
                whereArgs, null, null, orderBy, limit);
        BriefMessageInfo[] briefInfo = new BriefMessageInfo[count];
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                briefInfo[i] = readBriefChatInfo(cursor);
            }
        }
        closeCursor(cursor);
        return briefInfo;
    }

    /**
     * Inserts only if the message is absent. Returns the existing row's _id when the msgID is
     * already stored for the active user, or else when a non-empty archive id is. Otherwise it
     * inserts through createMessage and returns the new _id or -1. Without an active user, both
     * lookups return -1 and createMessage also returns -1.
     */
    public long createNewMessage(String messageId, String archiveId,
                                 String body, String customfield1, int messageState,
                                 int senderType, String sender, String createdTime,
                                 String expiryTS, String validityTS, double latitude,
                                 double longitude, String attachmentName,
                                 int attachmentType,
                                 boolean isDownloaded, long chatId, String readBeginTS, int validFor,
                                 long deliveryTimestamp, String attachmentEncAlgoName,
                                 double horizontalAccuracy, double verticalAccuracy, double altitude,
                                 ZKMessage.ZKMessageType messageType) {
        long id = getPKIdUsingMsgId(messageId);
        if (id >= 0) {
            return id;
        }
        // Checking the archive id second catches a message that is already stored under a
        // different msgID, for example one first saved from the archive.
        long pkId = getPKIdUsingArchiveId(archiveId);
        if (pkId >= 0) {
            return pkId;
        }
        id = createMessage(messageId, archiveId, body, customfield1, messageState, senderType, sender,
                createdTime, expiryTS, validityTS, latitude, longitude, attachmentName,
                attachmentType, isDownloaded, chatId, readBeginTS, validFor, deliveryTimestamp,
                attachmentEncAlgoName, horizontalAccuracy, verticalAccuracy, altitude, messageType);
        return id;
    }

    /**
     * Inserts one row for the active user and returns the new _id. Returns -1 without an active
     * user or when the insert throws. Unlike insertBulkMessage, it does not check for duplicates,
     * so callers that need that go through createNewMessage.
     */
    public long createMessage(String messageId, String archiveId,
                              String body, String customfield1, int messageState,
                              int senderType, String sender, String createdTime,
                              String expiryTS, String validityTS, double latitude,
                              double longitude, String attachmentName,
                              int attachmentType,
                              boolean isDownloaded, long chatId, String readBeginTS, int validFor,
                              long deliveryTimestamp, String attachmentEncAlgoName,
                              double horizontalAccuracy, double verticalAccuracy, double altitude,
                              ZKMessage.ZKMessageType messageType) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return -1;
        }

        ContentValues cv = new ContentValues();
        // An empty creation time becomes the current time in milliseconds, so the row still sorts
        // into the creationTS orderings used everywhere.
        if (TextUtils.isEmpty(createdTime)) {
            createdTime = "" + System.currentTimeMillis();
        }

        cv.put(FIELD_USER_ID, userId);
        cv.put(FIELD_IM_MSG_ARCHIVEID, archiveId);
        cv.put(FIELD_IM_MSG_MSGID, messageId);
        cv.put(FIELD_IM_MSG_CHAT, chatId);
        cv.put(FIELD_IM_MSG_BODY, body);

        // customField1 and sender are left out when empty or null, so those columns stay NULL for
        // the row.
        if (!TextUtils.isEmpty(customfield1)) {
            cv.put(FIELD_IM_MSG_CUSTOM_FIELD1, customfield1);
        }
        cv.put(FIELD_IM_MSG_SENDERTYPE, senderType);
        cv.put(FIELD_IM_MSG_STATE, messageState);
        if (sender != null) {
            cv.put(FIELD_IM_MSG_SENDER, sender);
        }
        cv.put(FIELD_IM_MSG_CREATIONTS, createdTime);
        cv.put(FIELD_IM_MSG_EXPIRYTS, expiryTS);
        cv.put(FIELD_IM_MSG_VALIDITYTS, validityTS);
        cv.put(FIELD_IM_MSG_ATTACHURL, attachmentName);
        cv.put(FIELD_IM_MSG_ATTACHTYPE, attachmentType);
        // Booleans are stored as 1 and 0. isDownloaded reports true only when the stored value is
        // 1.
        cv.put(FIELD_IM_MSG_ISDOWNLOADED, isDownloaded ? 1 : 0);
        cv.put(FIELD_IM_MSG_READBEGINTS, readBeginTS);
        cv.put(FIELD_IM_MSG_VALIDFOR, validFor);
        cv.put(FIELD_IM_MSG_DELIVERYTS, deliveryTimestamp);
        cv.put(FIELD_IM_MSG_ATTACH_ENC_ALGO_NAME, attachmentEncAlgoName);
        // The doubles go into TEXT-affinity columns and are stored as text. readMessageFromCursor
        // reads them back as strings and parses them with Double.parseDouble.
        cv.put(FIELD_IM_MSG_LAT, latitude);
        cv.put(FIELD_IM_MSG_LON, longitude);
        cv.put(FIELD_IM_MSG_HORIZONTAL_ACCURACY, horizontalAccuracy);
        cv.put(FIELD_IM_MSG_VERTICAL_ACCURACY, verticalAccuracy);
        cv.put(FIELD_IM_MSG_ALTITUDE, altitude);
        // messageType must not be null, since its ordinal is what gets stored.
        cv.put(FIELD_IM_MSG_TYPE, messageType.ordinal());

        try {
            long startTime = System.currentTimeMillis();
            long id = ZKIMDataManager.getInstance().insert(TABLE_IM_MSG_DAO, null, cv);
            long endTime = System.currentTimeMillis();
            return id;
        } catch (Exception e) {
            ZKLog.e(TAG, "Exception", e);
            return -1;
        }
    }

    /**
     * Marks as Failed every Sending message of the active user, in any chat, whose creationTS is
     * at least five minutes old. 5 * 60 * 1000 is 300000 ms, so at a current time of 1000000 the
     * cut-off argument is "700000".
     */
    public void updateAllSendingMessageAsFailureBeforeCutOff() {

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        String selection = FIELD_IM_MSG_STATE
                + " = ? AND " +
                FIELD_IM_MSG_CREATIONTS + " <= ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] selectionArgs = new String[] { "" + ZKMessage.ZKMessageState.Sending.ordinal(), String.valueOf(currentTime - 5 * 60 * 1000), String.valueOf(userId)};

        ContentValues values = new ContentValues();
        values.put(FIELD_IM_MSG_STATE, ZKMessage.ZKMessageState.Failed.ordinal());
        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, values, selection, selectionArgs);
    }

    /**
     * Deletes the single row whose _id, chat and owner all match, and returns the number of rows
     * deleted, or 0 without an active user. Status rows and attachment files are not touched here,
     * unlike in deleteMessageByArchivedId and deleteMessageByChatId.
     */
    public int deleteMessage(ZKMessageImpl message) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return 0;
        }

        String where = FIELD_IM_MSG_PK_ID + " = ? AND " +
                FIELD_IM_MSG_CHAT + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] arg = new String[] { String.valueOf(message.getId()),
                String.valueOf(message.getChatId()), String.valueOf(userId)};
        return ZKIMDataManager.getInstance().delete(TABLE_IM_MSG_DAO, where, arg);
    }

    /**
     * Loads the message before deleting it, because the attachment file and the status rows are
     * keyed by msgID, which cannot be looked up once the row is gone. Returns 0 without an active
     * user, for an empty id, or when no message matches. Otherwise it returns the count of rows
     * deleted by archive id.
     */
    public int deleteMessageByArchivedId(String archivedId) {
        Long userId = UserDao.getInstance().getActiveUserId();

        if (userId == -1) {
            return 0;
        }

        if (TextUtils.isEmpty(archivedId)) {
            return 0;
        }
        String messageId = getMessageIdUsingArchivedID(archivedId);
        if(TextUtils.isEmpty(messageId)){
            return 0;
        }
        ZKMessageImpl message = getMessageById(messageId);
        if(message == null){
            return 0;
        }
        if(message.getAttachmentType() != ZKMessage.ZKAttachmentType.NONE){
            ZKFileUtil.deleteAttachment(message.getMessageId(), message.getAttachmentType());
        }
        IMMessageStatusDAO.getInstance().deleteStatus(message.getMessageId());
        String where = FIELD_IM_MSG_ARCHIVEID + " = ? AND " +
                FIELD_USER_ID + " = ?";
        String[] arg = new String[] { archivedId, String.valueOf(userId)};
        return ZKIMDataManager.getInstance().delete(TABLE_IM_MSG_DAO, where, arg);
    }

    /**
     * Records a Delivered status row for sender and then sets the message row to Delivered. Unlike
     * updateMessageStatus, it does not count participants, does not change the in-memory message
     * and does not notify observers.
     */
    public void forceUpdateToDeliveredStatus(String sender, ZKMessageImpl message, String senderId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        IMMessageStatusDAO statusDAO = IMMessageStatusDAO.getInstance();
        String messageId = message.getMessageId();
        ZKMessage.ZKMessageState state = ZKMessage.ZKMessageState.Delivered;
        statusDAO.insertMessageStatus(messageId, "", sender, state.ordinal(), senderId);
        updateMessage(message.getMessageId(), state.ordinal());
    }

    /**
     * Always inserts a status row for sender first. With flag true, the message row takes
     * newState. With flag false, it changes only when the count of status rows for newState equals
     * the chat's participant count without the local user, so a group of four that includes the
     * local number needs three rows. On update, the in-memory state follows through
     * convertMessageState and chat observers are notified. Returns whether the row was updated.
     */
    public boolean updateMessageStatus( String sender, String chatId,
                                        ZKMessageImpl message, int newState, String senderId, boolean flag) {

        Long userID = UserDao.getInstance().getActiveUserId();
        if (userID == -1) {
            return false;
        }

        boolean toUpdateMessageState = flag;
        IMMessageStatusDAO.getInstance().insertMessageStatus(message.getMessageId(), "", sender, newState, senderId);


        // Group chat: only update once every other participant has reported this state
        if (flag == false) {
            // Participant numbers are compared case-insensitively against the registered number
            // with a "+" prepended.
            String selfNumber =  ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
            boolean includesSelf = false;
            // The chat is looked up by the string chat id passed in, not by the local numeric key
            // stored in this table.
            List<ZKParticipant> participantList = IMChatDAO.getInstance().getChat(chatId).getParticipants();
            for (int i = 0; i < participantList.size(); i++) {
                if (participantList.get(i).getMobileNumber()
                        .equalsIgnoreCase("+" + selfNumber)) {
                    includesSelf = true;
                    break;
                }
            }
            int participants = participantList.size();
            if (includesSelf) {
                participants = participantList.size() - 1;
            }
            int msgStatusCnt = IMMessageStatusDAO.getInstance()
                    .getTotalMessageStatus(message.getMessageId(), newState);
            // The test is exact equality, so the row updates on the report that brings the count
            // to the participant total.
            if (participants != msgStatusCnt) {
                toUpdateMessageState = false;
            } else {
                toUpdateMessageState = true;
            }
        }

        if (toUpdateMessageState) {
            updateMessage(message.getMessageId(), newState);
            message.setState(convertMessageState(newState));
            IMChangesNotifier.getInstance().notifyChatDataObservers(message);
        }
        return toUpdateMessageState;
    }

    /**
     * Inserts a batch of archive messages in one transaction, directly through the database
     * object, without the existence checks that createNewMessage performs. Returns without writing
     * for a null list or without an active user. Entries that are null or have an empty msgID are
     * skipped.
     */
    public void insertBulkMessage(ArrayList<ZKArchiveMessage> list) {
        if (list == null) {
            return;
        }
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        ZKArchiveMessage archiveMessage = null;
        ContentValues cv = null;
        boolean inTransaction = false;
        try {
            ZKIMDataManager.getInstance().getDatabase().beginTransaction();
            inTransaction = true;

            for (int i = 0; i < list.size(); i++) {
                archiveMessage = list.get(i);
                if (archiveMessage == null || TextUtils.isEmpty(archiveMessage.getMsgId())) {
                    continue;
                }

                cv = new ContentValues();
                cv.put(FIELD_USER_ID, userId);
                cv.put(FIELD_IM_MSG_ARCHIVEID, archiveMessage.getArchiveID());
                cv.put(FIELD_IM_MSG_MSGID, archiveMessage.getMsgId());
                cv.put(FIELD_IM_MSG_CHAT, archiveMessage.getChatId());
                cv.put(FIELD_IM_MSG_BODY, archiveMessage.getBody());
                if (!TextUtils.isEmpty(archiveMessage.getCustomField1())) {
                    cv.put(FIELD_IM_MSG_CUSTOM_FIELD1, archiveMessage.getCustomField1());
                }
                cv.put(FIELD_IM_MSG_SENDERTYPE, archiveMessage.getSenderTypeInt());
                cv.put(FIELD_IM_MSG_STATE, archiveMessage.getStateInt());
                // Unlike createMessage, this also stores the edit state carried by the archive
                // message.
                cv.put(FIELD_IM_MSG_EDIT_STATE, archiveMessage.getEditedState());
                if (!TextUtils.isEmpty(archiveMessage.getSenderStr())) {
                    cv.put(FIELD_IM_MSG_SENDER, archiveMessage.getSenderStr());
                }
                // Timestamps are converted with String.valueOf, so the creation, expiry and
                // validity columns hold plain decimal digits that readMessageFromCursor parses
                // with Long.parseLong.
                cv.put(FIELD_IM_MSG_CREATIONTS, String.valueOf(archiveMessage.getCreationTimestamp()));
                cv.put(FIELD_IM_MSG_EXPIRYTS, String.valueOf(archiveMessage.getExpiryTimestamp()));
                cv.put(FIELD_IM_MSG_VALIDITYTS, String.valueOf(archiveMessage.getValidityTimestamp()));
                ZKMessage.ZKAttachmentType attachType = ZKMessage.ZKAttachmentType
                        .NONE;
                // An empty attachment type text leaves the type NONE; otherwise
                // ZKAttachmentType.fromValue decides the type.
                if (!TextUtils.isEmpty(archiveMessage.getAttachType())) {
                    attachType = ZKMessage.ZKAttachmentType.fromValue(archiveMessage.getAttachType());
                }
                // When there is an attachment but no name, the msgID is used as the attachment
                // name. With no attachment, the name is stored exactly as given, even if empty.
                String attachmentName = attachType != ZKMessage.ZKAttachmentType.NONE ? TextUtils
                        .isEmpty(archiveMessage.getAttachmentName()) ? archiveMessage
                        .getMsgId() : archiveMessage.getAttachmentName()
                        : archiveMessage.getAttachmentName();


                cv.put(FIELD_IM_MSG_ATTACHURL, attachmentName);
                cv.put(FIELD_IM_MSG_ATTACHTYPE, attachType.ordinal());
                // Bulk rows always start as not downloaded.
                cv.put(FIELD_IM_MSG_ISDOWNLOADED, 0);
                cv.put(FIELD_IM_MSG_READBEGINTS, archiveMessage.getReadBeginTimestamp());
                cv.put(FIELD_IM_MSG_VALIDFOR, archiveMessage.getValidFor());
                cv.put(FIELD_IM_MSG_DELIVERYTS, archiveMessage.getDeliveryTimestamp());
                cv.put(FIELD_IM_MSG_ATTACH_ENC_ALGO_NAME, archiveMessage.getEncryptionAlgorithmName());

                cv.put(FIELD_IM_MSG_LAT, String.valueOf(archiveMessage.getLatitude()));
                cv.put(FIELD_IM_MSG_LON, String.valueOf(archiveMessage.getLongitude()));
                cv.put(FIELD_IM_MSG_HORIZONTAL_ACCURACY, archiveMessage.getAccuracy());
                cv.put(FIELD_IM_MSG_ALTITUDE, archiveMessage.getAltitude());
                cv.put(FIELD_IM_MSG_VERTICAL_ACCURACY, archiveMessage.getVerticalAccuracy());
                ZKIMDataManager.getInstance().getDatabase().insert(TABLE_IM_MSG_DAO, null, cv);
            }
            // The batch is marked successful only after the whole loop completes. If any insert
            // throws, the catch skips this line and endTransaction discards every row of the
            // batch.
            ZKIMDataManager.getInstance().getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction runs only when beginTransaction succeeded, so a failure to open the
            // transaction does not lead to an unmatched end call.
            if (inTransaction) {
                ZKIMDataManager.getInstance().getDatabase().endTransaction();
            }
        }
    }

    /**
     * Null-safe close that swallows any exception, so cleanup never hides the result being
     * returned.
     */
    private void closeCursor(Cursor c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Maps stored integers 0 to 15 onto named states. Any other value, such as -1 or 16, falls
     * back to Delivered. readMessageFromCursor, readBriefChatInfo, getMessageByIdForStatusUpdate
     * and updateMessageStatus all use this mapping, while getMessageStateByMsgId indexes values()
     * directly.
     */
    public static ZKMessage.ZKMessageState convertMessageState(int state) {
        ZKMessage.ZKMessageState newState = ZKMessage.ZKMessageState.Delivered;

        switch (state) {

            case 0: {
                newState = ZKMessage.ZKMessageState.Sending;
                break;
            }
            case 1: {
                newState = ZKMessage.ZKMessageState.Sent;
                break;
            }
            case 2: {
                newState = ZKMessage.ZKMessageState.Delivered;
                break;
            }
            case 3: {
                newState = ZKMessage.ZKMessageState.Read;
                break;
            }
            case 4: {
                newState = ZKMessage.ZKMessageState.Unread;
                break;
            }
            case 5: {
                newState = ZKMessage.ZKMessageState.Received;
                break;
            }
            case 6: {
                newState = ZKMessage.ZKMessageState.Deleting;
                break;
            }

            case 7: {
                newState = ZKMessage.ZKMessageState.AttachmentLoading;
                break;
            }

            case 8: {
                newState = ZKMessage.ZKMessageState.Failed;
                break;
            }

            case 9: {
                newState = ZKMessage.ZKMessageState.Downloading;
                break;
            }
            case 10: {
                newState = ZKMessage.ZKMessageState.Inactive;
                break;
            }

            case 11: {
                newState = ZKMessage.ZKMessageState.Acknowledged;
                break;
            }
            case 12: {
                newState = ZKMessage.ZKMessageState.Reserved1;
                break;
            }
            case 13: {
                newState = ZKMessage.ZKMessageState.Reserved2;
                break;
            }
            case 14: {
                newState = ZKMessage.ZKMessageState.Expired;
                break;
            }
            case 15: {
                newState = ZKMessage.ZKMessageState.Deleted;
                break;
            }
        }
        return newState;
    }

    // Used only to get brief message info
    public BriefMessageInfo readBriefChatInfo(Cursor c) {
        // Reads by fixed index, so the cursor must project every column. The sender is kept as the
        // raw string and not turned into a participant, which avoids a contacts lookup per row.
        BriefMessageInfo info = new BriefMessageInfo();

        int state = c.getInt(FIELD_IM_MSG_STATE_INDEX);
        info.pkId = c.getLong(FIELD_IM_MSG_PK_ID_INDEX);
        info.messageId = c.getString(FIELD_IM_MSG_MSGID_INDEX);
        info.state = convertMessageState(state);
        info.archiveId = c.getString(FIELD_IM_MSG_ARCHIVEID_INDEX);
        info.chatId = c.getLong(FIELD_IM_MSG_CHAT_INDEX);
        info.sender = c.getString(FIELD_IM_MSG_SENDER_INDEX);
        return info;
    }
    /**
     * Plain holder filled by readBriefChatInfo. The state is Sent until readBriefChatInfo
     * overwrites it.
     */
    public static class BriefMessageInfo {
        public long pkId, chatId;
        public String archiveId, messageId, sender;
        public ZKMessage.ZKMessageState state = ZKMessage.ZKMessageState.Sent;
    }

    /**
     * Returns the archive ids of the active user's messages in the Deleting state, newest first.
     * No archive-id filter is applied, so entries can be null or empty for messages that were
     * never archived.
     */
    public List<String> getAllDeletingMessagesArchivedId() {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        String selection = FIELD_IM_MSG_STATE + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] args = new String[] { "" + ZKMessage.ZKMessageState.Deleting.ordinal(), String.valueOf(userId)};

        String sortBy = FIELD_IM_MSG_CREATIONTS + " DESC";

        String[] columns = new String[] { FIELD_IM_MSG_ARCHIVEID };

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, selection,
                args, null, null, sortBy);
        ArrayList<String> messageList = new ArrayList<String>();
        if (cursor != null && cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                messageList.add(cursor.getString(0));
            }
        }
        closeCursor(cursor);
        return messageList;
    }

    // Use this Method By MessageId or else use PK Id
    public void updateMessage(String messageId, int newState) {
        // Passing an empty archive id makes the three-argument overload change only the state.
        updateMessage(messageId, newState, "");
    }

    // Use this Method By MessageId or else use PK Id
    public void updateMessage(String messageId, int newState, String archiveId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(FIELD_IM_MSG_STATE, newState);
        String whereClause = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = new String[] {String.valueOf(messageId), String.valueOf(userId)};
        // The archive id is written only together with the Sent state. With any other state it is
        // ignored, even when given.
        if (!TextUtils.isEmpty(archiveId)) {
            if (newState == ZKMessage.ZKMessageState.Sent.ordinal()) {
                values.put(FIELD_IM_MSG_ARCHIVEID, archiveId);
            }

        }
        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, values, whereClause, whereArgs);
    }
    /**
     * Same as the three-argument overload, but creationTS is always overwritten with createdTime,
     * and with NULL when createdTime is null.
     */
    public void updateMessage(String messageId, int newState, String archiveId, String createdTime) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(FIELD_IM_MSG_STATE, newState);
        values.put(FIELD_IM_MSG_CREATIONTS, createdTime);
        String whereClause = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = new String[] {String.valueOf(messageId), String.valueOf(userId)};
        if (!TextUtils.isEmpty(archiveId)) {
            if (newState == ZKMessage.ZKMessageState.Sent.ordinal()) {
                values.put(FIELD_IM_MSG_ARCHIVEID, archiveId);
            }
        }
        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, values, whereClause, whereArgs);
    }

    /**
     * Has three kinds of result: "" for an empty id, null without an active user, and the current
     * time in milliseconds when no row has that archive id or reading fails. Otherwise it returns
     * the newest matching creationTS. Callers use the result as an upper time bound, so an unknown
     * id means everything up to now.
     */
    public String getCretedTimeStampForArchivedId (String archiveId) {
        if (TextUtils.isEmpty (archiveId)) {
            return "";
        }
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        String selection = FIELD_IM_MSG_ARCHIVEID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] args = new String[] { String.valueOf(archiveId), String.valueOf(userId)};
        String orderBy = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = "1";
        Cursor c = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, new String[] { FIELD_IM_MSG_CREATIONTS }, selection, args, null, null, orderBy,
                limit);
        String creationTimestamp = "" + System.currentTimeMillis();
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    creationTimestamp = c.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        closeCursor(c);
        return creationTimestamp;
    }

    /**
     * Same contract as getCretedTimeStampForArchivedId, keyed by msgID instead of archive id.
     */
    public String getCreatedTimeStampForMsgId (String messageId) {
        if (TextUtils.isEmpty (messageId)) {
            return "";
        }
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        String selection = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] args = new String[] { String.valueOf(messageId), String.valueOf(userId)};
        String orderBy = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = "1";
        Cursor c = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, new String[] { FIELD_IM_MSG_CREATIONTS }, selection, args, null, null, orderBy,
                limit);
        String creationTimestamp = "" + System.currentTimeMillis();
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    creationTimestamp = c.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        closeCursor(c);
        return creationTimestamp;
    }


    /**
     * Returns the first row with this msgID for the active user as a full message, or null for an
     * empty id, no active user or no row.
     */
    public ZKMessageImpl getMessageById(String messageId) {
        if (TextUtils.isEmpty(messageId))
            return null;

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }
        String selection = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] args = new String[] { String.valueOf(messageId), String.valueOf(userId)};
        Cursor c = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection, args,
                null, null, null);
        if (c == null) {
            return null;
        }
        ZKMessageImpl message = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            message = readMessageFromCursor(c);
        }
        c.close();
        return message;
    }

    /**
     * Marks Read every message from Others in the local chat that is still Received and was
     * created strictly before the message holding archiveId, so the strict "<" leaves that message
     * out. An empty archiveId gives a "" bound that nothing is below, so the method returns early.
     * chatId is passed on to updateMessageStatus but goes unused there, because flag is true.
     */
    public void updateReadStatus(long localchatId, String archiveId,
                                 String chatId, String senderId) {

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        String creationTimeStamp = getCretedTimeStampForArchivedId(archiveId);
        ArrayList<ZKMessage> messageList = null;
        ZKMessageImpl message = null;

        String selection = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_STATE + " = ? AND "
                + FIELD_IM_MSG_CREATIONTS + " < ? AND " + FIELD_IM_MSG_SENDERTYPE + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] arg = new String[] {  String.valueOf(localchatId),
                "" + ZKMessage.ZKMessageState.Received.ordinal(),
                creationTimeStamp,
                "" + ZKMessage.ZKMessageSenderType.Others.ordinal(), String.valueOf(userId) };
        String orderBy = FIELD_IM_MSG_CREATIONTS + " DESC";
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection, arg,
                null, null, orderBy);
        if (cursor != null) {
            messageList = new ArrayList<ZKMessage>();
            for (int index = 0; index < cursor.getCount(); index++) {
                cursor.moveToPosition(index);
                message = readMessageFromCursor(cursor);
                messageList.add(message);
            }
            cursor.close();
        }
        if (messageList == null || messageList.size() <= 0) {
            return;
        }
        // Each message goes through updateMessageStatus, so a status row is added and observers
        // are notified one message at a time.
        for (int i = 0; i < messageList.size(); i++) {
            message = (ZKMessageImpl) messageList.get(i);
            ZKLog.d(TAG," Body " + message.getBody());
            ZKLog.d(TAG," MessageId " + message.getMessageId());
            ZKLog.d(TAG," Statte " + message.getState());
            updateMessageStatus("", chatId, message,
                    ZKMessage.ZKMessageState.Read.ordinal(), senderId, true);
        }
    }
    /*
     * Update all Status before the creationTimeStamp as Delivered and Read
     */
    public void updateReadStatusForGroupChat(int status, String sender,
                                             String messageId, String senderId) {

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }


        // Every message at or before messageId's creation time is included, whatever its state.
        // The status argument fills the senderType placeholder, so it selects messages by sender
        // type, not by state.
        String creationTimeStamp = getCreatedTimeStampForMsgId(messageId);
        ArrayList<ZKMessage> messageList = null;
        ZKMessageImpl message = null;
        String selection = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_CREATIONTS + " <= ?"
                + " AND " + FIELD_IM_MSG_SENDERTYPE + " = ?" + " AND " + FIELD_USER_ID + " = ?";

        // The query runs on the message's local chat key. The string chat id from IMChatDAO is
        // what updateMessageStatus needs to count the group's participants.
        long localChatID = getChatIdUsingMessageId(messageId);
        String archiveChatId = IMChatDAO.getInstance()
                .getChatIdByPK(localChatID);

        String[] arg = new String[] { String.valueOf(localChatID),
                creationTimeStamp, "" + status, String.valueOf(userId)};
        String orderBy = FIELD_IM_MSG_CREATIONTS + " DESC";
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection, arg,
                null, null, orderBy);
        if (cursor != null) {
            messageList = new ArrayList<ZKMessage>();
            for (int index = 0; index < cursor.getCount(); index++) {
                cursor.moveToPosition(index);
                message = readMessageFromCursor(cursor);
                messageList.add(message);
            }
            cursor.close();
        }
        if (messageList == null || messageList.size() <= 0) {
            return;
        }
        for (int i = 0; i < messageList.size(); i++) {
            message = (ZKMessageImpl) messageList.get(i);
            // Adds a Delivered status row for this sender when none exists yet, so that reading
            // also counts as delivery in the status table.
            if (!IMMessageStatusDAO.getInstance().isStateAlreadyExists(
                    message.getMessageId(), sender,
                    ZKMessage.ZKMessageState.Delivered.ordinal())) {
                IMMessageStatusDAO.getInstance().insertMessageStatus(message.getMessageId(), "",
                        sender, ZKMessage.ZKMessageState.Delivered.ordinal(),senderId);
            }
            // With flag false, the Read state reaches the message row only once every other
            // participant has a Read status row.
            updateMessageStatus(sender, archiveChatId, message,
                    ZKMessage.ZKMessageState.Read.ordinal(), senderId,
                    false);
        }

    }

    public void updateReadStatusInSender(int status, int senderType,
                                         String sender, String messageId, String senderShortName) {

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        // Selects messages at or before messageId's creation time whose state equals status and
        // whose sender type equals senderType. Each of them is marked Read with flag true, so no
        // participant counting happens.
        String creationTimeStamp = getCreatedTimeStampForMsgId(messageId);
        ArrayList<ZKMessage> messageList = null;
        ZKMessageImpl message = null;

        String selection = FIELD_IM_MSG_CHAT + " = ? AND "
                + FIELD_IM_MSG_STATE + " = ? AND " + FIELD_IM_MSG_CREATIONTS
                + " <= ?" + " AND " + FIELD_IM_MSG_SENDERTYPE + " = ?" + " AND " + FIELD_USER_ID + " = ?";

        long localChatID = getChatIdUsingMessageId(messageId);
        String archiveChatId = IMChatDAO.getInstance()
                .getChatIdByPK(localChatID);
        String[] arg = new String[] { String.valueOf(localChatID),
                "" + status, creationTimeStamp, "" + senderType , String.valueOf(userId)};
        String orderBy = FIELD_IM_MSG_CREATIONTS + " DESC";
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection, arg,
                null, null, orderBy);
        if (cursor != null) {
            messageList = new ArrayList<ZKMessage>();
            for (int index = 0; index < cursor.getCount(); index++) {
                cursor.moveToPosition(index);
                message = readMessageFromCursor(cursor);
                messageList.add(message);
            }
            cursor.close();
        }
        if (messageList == null || messageList.size() <= 0) {
            return;
        }
        for (int i = 0; i < messageList.size(); i++) {
            message = (ZKMessageImpl) messageList.get(i);
            // senderShortName is passed in the senderId position of updateMessageStatus.
            updateMessageStatus(sender, archiveChatId, message,
                    ZKMessage.ZKMessageState.Read.ordinal(), senderShortName,
                    true);
        }

    }

    /**
     * Sets creationTS of the row with this _id. The long value is stored as digit text because the
     * column has TEXT affinity.
     */
    public void updateCreatedTime(long id, long createdTime) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        ContentValues cv = new ContentValues();
        String whereClause = FIELD_IM_MSG_PK_ID + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = new String[] { String.valueOf(id),
                String.valueOf(userId)};
        cv.put(FIELD_IM_MSG_CREATIONTS, createdTime);
        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, cv, whereClause, whereArgs);
    }

    public void updateDownloadState(String messageId, boolean isDownloaded) {
        // Resolves the _id from the msgID first. An unknown msgID or no active user gives -1,
        // which matches no row, so nothing changes.
        updateDownloadState(getPKIdUsingMsgId(messageId), isDownloaded);
    }

    /**
     * Writes isDownloaded as 1 or 0 for the row with this _id, and does nothing without an active
     * user.
     */
    public void updateDownloadState(long id, boolean isDownloaded) {

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        ContentValues cv = new ContentValues();
        String whereClause = FIELD_IM_MSG_PK_ID + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = new String[] { String.valueOf(id), String.valueOf(userId)};
        cv.put(FIELD_IM_MSG_ISDOWNLOADED, isDownloaded ? 1 : 0);
        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, cv, whereClause, whereArgs);
    }

    /**
     * Writes isUploaded as 1 or 0 for the row with this _id, and does nothing without an active
     * user.
     */
    public void updateUploadstate(long id, boolean isUploaded) {
        Long userId = UserDao.getInstance().getActiveUserId();

        if (userId == -1) {
            return;
        }

        ContentValues cv = new ContentValues();
        String whereClause = FIELD_IM_MSG_PK_ID + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = new String[] { String.valueOf(id), String.valueOf(userId)};
        cv.put(FIELD_IM_MSG_IS_UPLOADED, isUploaded ? 1 : 0);
        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, cv, whereClause, whereArgs);
    }

    /**
     * Returns the local chat key of the message, or -1 without an active user, without a cursor or
     * when no row matches.
     */
    public long getChatIdUsingMessageId(String messageId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return -1;
        }

        String[] columns = new String[] { FIELD_IM_MSG_CHAT };
        String selection = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";

        String[] selectArgs = new String[] { messageId, String.valueOf(userId)};
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns,
                selection, selectArgs, null, null, null);
        if (cursor == null) {
            return -1;
        }
        long pkId = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            pkId = cursor.getInt(0);
        }
        cursor.close();
        return pkId;
    }
    /**
     * Same lookup as getChatIdUsingMessageId, keyed by archive id.
     */
    public long getChatIdUsingArchivedId(String archiveId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return -1;
        }

        String[] columns = new String[] { FIELD_IM_MSG_CHAT };
        String selection = FIELD_IM_MSG_ARCHIVEID + " = ? AND " + FIELD_USER_ID + " = ?";

        String[] selectArgs = new String[] { archiveId, String.valueOf(userId)};
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns,
                selection, selectArgs, null, null, null);
        if (cursor == null) {
            return -1;
        }
        long pkId = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            pkId = cursor.getInt(0);
        }
        cursor.close();
        return pkId;
    }
    /**
     * Projects every column only to count matches. Any row with this msgID for the active user
     * makes the result true.
     */
    public boolean isAlreadyExists(String messageId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return false;
        }

        String selection = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";

        String[] args = new String[] { String.valueOf(messageId), String.valueOf(userId)};

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection,
                args, null, null, null);
        if (cursor == null) {
            return false;
        }
        boolean isAlreadyExists = false;
        if (cursor.getCount() > 0) {
            isAlreadyExists = true;
        }
        cursor.close();
        return isAlreadyExists;
    }
    /**
     * True when any of the active user's rows carries this archive id. A null archiveId becomes
     * the text "null" through String.valueOf before matching.
     */
    public boolean isAlreadyArchiveIdExists(String archiveId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return false;
        }

        String selection = FIELD_IM_MSG_ARCHIVEID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] args = new String[] { String.valueOf(archiveId), String.valueOf(userId)};

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection,
                args, null, null, null);
        if (cursor == null) {
            return false;
        }
        boolean isAlreadyExists = false;
        if (cursor.getCount() > 0) {
            isAlreadyExists = true;
        }
        cursor.close();
        return isAlreadyExists;
    }

    /**
     * Returns the msgID of the row with this _id, or null when there is no active user or no such
     * row.
     */
    public String getMessageIdUsingPK(long id) {

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        String[] columns = new String[] { FIELD_IM_MSG_MSGID };
        String selection = FIELD_IM_MSG_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?";

        String[] selectArgs = new String[] { String.valueOf(id), String.valueOf(userId)};
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns,
                selection, selectArgs, null, null, null);
        if (cursor == null) {
            return null;
        }
        String messageId = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            messageId = cursor.getString(0);
        }
        cursor.close();
        return messageId;
    }

    /**
     * Returns the msgID of the first row holding this archive id, or null.
     */
    public String getMessageIdUsingArchivedID(String archivedId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        String[] columns = new String[] { FIELD_IM_MSG_MSGID };
        String selection = FIELD_IM_MSG_ARCHIVEID + " = ? AND " + FIELD_USER_ID + " = ?";

        String[] selectArgs = new String[] { archivedId, String.valueOf(userId)};
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns,
                selection, selectArgs, null, null, null);
        if (cursor == null) {
            return null;
        }
        String messageId = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            messageId = cursor.getString(0);
        }
        cursor.close();
        return messageId;
    }

    /**
     * Returns the archive id of the row with this _id, or null when the row is missing or has
     * none.
     */
    public String getArchivedIdUsingPK(long id) {

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        String[] columns = new String[] { FIELD_IM_MSG_ARCHIVEID };
        String selection = FIELD_IM_MSG_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?";

        String[] selectArgs = new String[] { String.valueOf(id), String.valueOf(userId)};
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns,
                selection, selectArgs, null, null, null);
        if (cursor == null) {
            return null;
        }
        String archieveID = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            archieveID = cursor.getString(0);
        }
        cursor.close();
        return archieveID;
    }

    /**
     * The argument is matched against _id, not msgID. The full row is fetched and the value at the
     * isDownloaded position is read, and only a stored 1 counts as downloaded.
     */
    public boolean isDownloaded(long messageId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return false;
        }

        boolean isDonloaded = false;
        String selection = FIELD_IM_MSG_PK_ID + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] args = new String[] { String.valueOf(messageId), String.valueOf(userId)};

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection,
                args, null, null, null, "1");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int downloadedState = cursor.getInt(FIELD_IM_MSG_ISDOWNLOADED_INDEX);
            if (downloadedState == 1) {
                isDonloaded = true;
            }
        }
        closeCursor(cursor);
        return isDonloaded;
    }

    /**
     * The argument is matched against _id. The isUploaded position is read from the full row, and
     * only a stored 1 counts as uploaded.
     */
    public boolean isUploaded(long messageId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return false;
        }

        boolean isUploaded = false;

        String selection = FIELD_IM_MSG_PK_ID + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] args = new String[] { String.valueOf(messageId), String.valueOf(userId)};

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection,
                args, null, null, null, "1");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int uploadedState = cursor.getInt(FIELD_IM_MSG_IS_UPLOADED_INDEX);
            if (uploadedState == 1) {
                isUploaded = true;
            }
        }
        closeCursor(cursor);
        return isUploaded;
    }

    /**
     * Stores the given value in readBeginTS for the row with this _id. readMessageFromCursor reads
     * a single-character value there as 0.
     */
    public void updateReadMessage(long messageId, long status) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        ContentValues cv = new ContentValues();

        String whereClause = FIELD_IM_MSG_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = new String[] { String.valueOf(messageId),
                String.valueOf(userId)};
        cv.put(FIELD_IM_MSG_READBEGINTS, status);
        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, cv, whereClause, whereArgs);
    }

    /**
     * Rejects negative keys before querying. It then returns the row with this _id as a full
     * message, or null.
     */
    public ZKMessageImpl getMessageByPkId(long messageId) {
        if (messageId < 0) {
            return null;
        }
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        String selection = FIELD_IM_MSG_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] args = new String[] { String.valueOf(messageId), String.valueOf(userId)};
        Cursor c = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection, args,
                null, null, null);
        if (c == null) {
            return null;
        }
        ZKMessageImpl message = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            message = readMessageFromCursor(c);
        }
        c.close();
        return message;
    }
    /**
     * A lighter read for status handling. It fills only key, body, chat, msgID, state, sender
     * type, message type and creation time, so it skips the contacts lookup for the sender and the
     * parsing of attachment and location columns.
     */
    public ZKMessageImpl getMessageByIdForStatusUpdate(String messageId) {
        if (TextUtils.isEmpty(messageId))
            return null;

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }
        String selection = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] args = new String[] { String.valueOf(messageId), String.valueOf(userId)};
        Cursor c = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection, args,
                null, null, null);
        if (c == null) {
            return null;
        }
        ZKMessageImpl message = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            message = new ZKMessageImpl();
            message.setId(c.getInt(FIELD_IM_MSG_PK_ID_INDEX));
            message.setBody(c.getString(FIELD_IM_MSG_BODY_INDEX));
            message.setChatId(c.getLong(FIELD_IM_MSG_CHAT_INDEX));
            message.setMsgId(c.getString(FIELD_IM_MSG_MSGID_INDEX));
            int state = c.getInt(FIELD_IM_MSG_STATE_INDEX);
            ZKMessage.ZKMessageState state1 = convertMessageState(state);
            message.setState(state1);
            int senderType = c.getInt(FIELD_IM_MSG_SENDERTYPE_INDEX);
            message.setSenderType(ZKMessage.ZKMessageSenderType.values()[senderType]);
            int messageTypeInt = c.getInt(FIELD_IM_MSG_TYPE_INDEX);
            if (messageTypeInt < 0 ||  ZKMessage.ZKMessageType.values().length <= messageTypeInt) {
                messageTypeInt = 0;
            }
            message.setMessageType(ZKMessage.ZKMessageType.values()[messageTypeInt]);
            String creationTS = c
                    .getString(FIELD_IM_MSG_CREATIONTS_INDEX);
            if (!TextUtils.isEmpty(creationTS)) {
                message.setCreationTimestamp(Long.parseLong(creationTS));
            }
        }
        c.close();
        return message;
    }

    /**
     * Reads without the participant cache, so every row triggers a fresh getParticipant lookup.
     */
    public ZKMessageImpl readMessageFromCursor(Cursor c) {
        return readMessageFromCursor(c, false);
    }

    /**
     * Builds a message from the cursor's current row, reading columns by the fixed indexes, so the
     * cursor must project every column. With userCache true, the sender's participant comes from
     * the shared cache when its soft reference is still alive, and is built and stored otherwise.
     * Timestamps are parsed with Long.parseLong when non-empty, and empty location values read as
     * 0.
     */
    public ZKMessageImpl readMessageFromCursor(Cursor c, boolean userCache) {
        ZKMessageImpl message = new ZKMessageImpl();
        message.setId(c.getInt(FIELD_IM_MSG_PK_ID_INDEX));
        message.setArchiveId(c.getString(FIELD_IM_MSG_ARCHIVEID_INDEX));
        message.setBody(c.getString(FIELD_IM_MSG_BODY_INDEX));
        message.setChatId(c.getLong(FIELD_IM_MSG_CHAT_INDEX));
        message.setMsgId(c.getString(FIELD_IM_MSG_MSGID_INDEX));
        int state = c.getInt(FIELD_IM_MSG_STATE_INDEX);
        ZKMessage.ZKMessageState state1 = convertMessageState(state);
        message.setState(state1);
        int senderType = c.getInt(FIELD_IM_MSG_SENDERTYPE_INDEX);
        int messageContentState = c.getInt(FIELD_IM_MSG_EDIT_STATE_INDEX);
        // Edit state and message type outside their enums' ranges are clamped to 0, so rows
        // written before those columns existed still load.
        if (messageContentState < 0 ||  ZKMessage.ZKMessageContentState.values().length <= messageContentState) {
            messageContentState = 0;
        }
        message.setMessageContentState(ZKMessage.ZKMessageContentState.values()[messageContentState]);
        message.setSenderType(ZKMessage.ZKMessageSenderType.values()[senderType]);
        message.setValidFor(c.getInt(FIELD_IM_MSG_VALIDFOR_INDEX));
        int messageTypeInt = c.getInt(FIELD_IM_MSG_TYPE_INDEX);
        if (messageTypeInt < 0 ||  ZKMessage.ZKMessageType.values().length <= messageTypeInt) {
            messageTypeInt = 0;
        }
        message.setMessageType(ZKMessage.ZKMessageType.values()[messageTypeInt]);
        message.setEncryptionAlgorithmName(c.getString(FIELD_IM_MSG_ATTACH_ENC_ALGO_NAME_INDEX));
        message.setCustomField1(c.getString(FIELD_IM_MSG_CUSTOM_FIELD1_INDEX));

        String readbegin = c.getString(FIELD_IM_MSG_READBEGINTS_INDEX);

        // readBeginTS is parsed only when it has more than one character. "0" or "5" reads as 0,
        // while "1700" reads as 1700.
        if (!TextUtils.isEmpty(readbegin)) {
            if (readbegin.length() > 1) {
                message.setReadBeginTimestamp(Long.parseLong(readbegin));
            } else {
                message.setReadBeginTimestamp(0l);
            }
        } else {
            message.setReadBeginTimestamp(0l);
        }

        String creationTS = c
                .getString(FIELD_IM_MSG_CREATIONTS_INDEX);
        if (!TextUtils.isEmpty(creationTS)) {
            message.setCreationTimestamp(Long.parseLong(creationTS));
        }

        String deliveryTS = c.getString(FIELD_IM_MSG_DELIVERYTS_INDEX);
        if (!TextUtils.isEmpty(deliveryTS)) {
            long deliveryTimestamp = 0;
            // deliveryTs may hold decimal text. When integer parsing fails, it is parsed as a
            // double and truncated, so "1500.0" becomes 1500.
            try
            {
                deliveryTimestamp = Long.parseLong(deliveryTS);
            }
            catch (NumberFormatException nfe)
            {
                double d = Double.parseDouble(deliveryTS);
                deliveryTimestamp = (long) d;
            }
            message.setDeliveryTimestamp(deliveryTimestamp);
        }
        String expTS = c.getString(FIELD_IM_MSG_EXPIRYTS_INDEX);
        if (!TextUtils.isEmpty(expTS)) {
            message.setExpiryTimestamp(Long.parseLong(expTS));
        }
        String validityTS = c.getString(FIELD_IM_MSG_VALIDITYTS_INDEX);
        if (!TextUtils.isEmpty(validityTS)) {
            message.setValidityTimestamp(Long.parseLong(validityTS));
        }

        String sender = c.getString(FIELD_IM_MSG_SENDER_INDEX);
        if (!TextUtils.isEmpty(sender)) {
            // A missing entry and a reclaimed soft reference take the same path: build the
            // participant, store a fresh reference under the sender string, and use it.
            if (userCache) {
                SoftReference<ZKParticipant> softReference = messageZKParticipantCache.get(sender);
                if (softReference != null) {
                    ZKParticipant participant = softReference.get();
                    if (participant != null) {
                        message.setSender(participant);
                    } else {
                        participant = getParticipant(sender);
                        messageZKParticipantCache.put(sender, new SoftReference<ZKParticipant>(participant));
                        message.setSender(participant);
                    }
                } else {
                    ZKParticipant participant = getParticipant(sender);
                    messageZKParticipantCache.put(sender, new SoftReference<ZKParticipant>(participant));
                    message.setSender(participant);
                }
            } else {
                message.setSender(getParticipant(sender));
            }
        }

        int attachmentType = c
                .getInt(FIELD_IM_MSG_ATTACHTYPE_INDEX);
        // A negative attachment type is clamped to the first constant before indexing values().
        if (attachmentType < 0) {
            attachmentType = 0;
        }
        message.setAttachmentType(ZKMessage.ZKAttachmentType.values()[attachmentType]);
        message.setAttachmentName(c.getString(FIELD_IM_MSG_ATTACHURL_INDEX));

        String latitude = c.getString(FIELD_IM_MSG_LAT_INDEX);
        String longitude = c.getString(FIELD_IM_MSG_LON_INDEX);
        String accuracy = c.getString(FIELD_IM_MSG_HORIZONTAL_ACCURACY_INDEX);
        String verticalAccuracy = c.getString(FIELD_IM_MSG_VERTICAL_ACCURACY_INDEX);
        String altitude = c.getString(FIELD_IM_MSG_ALTITUDE_INDEX);

        message.setLatitude(TextUtils.isEmpty(latitude) ? 0: Double.parseDouble(latitude));
        message.setLongitude(TextUtils.isEmpty(longitude) ? 0: Double.parseDouble(longitude));
        message.setAccuracy(TextUtils.isEmpty(accuracy) ? 0 : Double.parseDouble(accuracy));
        message.setVerticalAccuracy(TextUtils.isEmpty(verticalAccuracy) ? 0 : Double.parseDouble(verticalAccuracy));
        message.setAltitude(TextUtils.isEmpty(altitude) ? 0 : Double.parseDouble(altitude));

        return message;
    }

    /**
     * Builds a participant for a phone number. Vendor numbers are filled by ContactsUtils. Other
     * numbers take the contact id and display name of the first contact matching the number, and
     * when none matches only the number is set.
     */
    public static ZKParticipant getParticipant(String contactNumber) {
        ZKParticipant participant = new ZKParticipant();
        participant.setMobileNumber(contactNumber);
        if (ContactsUtils.isVendorChatParticipant(contactNumber)) {
            ContactsUtils.fillVendorParticipant(participant);
        } else {
            List<ZKContact> contactList = ZalteriaSDK.getContactsManager()
                    .getContactsMatchingPhoneNumber(contactNumber);

            if (contactList != null && contactList.size() > 0) {
                participant.setContactId(contactList.get(0).getContactId());
                participant.setDisplayName(contactList.get(0).getDisplayName());
            }
        }
        return participant;
    }

    /**
     * First fails stale Sending messages in the chat, then stale attachment uploads. Both use the
     * same five-minute cut-off.
     */
    public void updateMsgCreatedBeforeCutoffTime(long chatID) {
        updateSendingMessageStateToFailure(chatID);
        updateUploadingMessageState(chatID);
    }

    /**
     * Builds "(msgID = ? OR msgID = ?) AND user_id = ?" for the listed ids and sets their state to
     * Failed. For two ids, the argument array has three slots: both ids, then the user id. The
     * only caller passes a non-empty list.
     */
    private void markMessageAsFailure(ArrayList<String> messageIdList) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        StringBuffer strBuff = new StringBuffer();
        String[] messageIdIArray = new String[messageIdList.size() + 1];
        for (int i = 0; i < messageIdList.size(); i++) {
            if (i != 0) {
                strBuff.append(" OR ");
            }
            strBuff.append(FIELD_IM_MSG_MSGID);
            strBuff.append(" = ?");
            messageIdIArray[i] = messageIdList.get(i);
        }

        if (messageIdList.size() > 0) {
            strBuff.insert(0, "(");
            strBuff.append(")");
            strBuff.append(" AND ");
            strBuff.append(FIELD_USER_ID);
            strBuff.append(" = ?");
            messageIdIArray[messageIdList.size()] = String.valueOf(userId);
        }

        ContentValues values = new ContentValues();
        values.put(FIELD_IM_MSG_STATE, ZKMessage.ZKMessageState.Failed.ordinal());
        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, values, strBuff.toString(),
                messageIdIArray);
    }

    /**
     * Sets to Failed the chat's Sending messages whose creationTS is at least 300000 ms (five
     * minutes) older than now.
     */
    private void updateSendingMessageStateToFailure(long chatID) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_STATE
                + " = ? AND " + FIELD_IM_MSG_CREATIONTS + " <= ?" + " AND " + FIELD_USER_ID + " = ?";
        long currentTime = System.currentTimeMillis();
        String[] selectionArgs = new String[] { String.valueOf(chatID),
                "" + ZKMessage.ZKMessageState.Sending.ordinal(),
                String.valueOf(currentTime - 5 * 60 * 1000), String.valueOf(userId)};

        ContentValues values = new ContentValues();
        values.put(FIELD_IM_MSG_STATE, ZKMessage.ZKMessageState.Failed.ordinal());
        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, values, whereClause, selectionArgs);
    }

    /**
     * Finds the chat's AttachmentLoading messages that have an attachment and are at least five
     * minutes old, newest first. It fails only those whose transfer ZKAmazonS3Manager does not
     * report as in progress, so an upload that is still running keeps its state.
     */
    private void updateUploadingMessageState(long chatID) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_STATE
                + " = ? AND " + FIELD_IM_MSG_ATTACHTYPE + " != ?"

                + " AND " + FIELD_IM_MSG_CREATIONTS + " <= ?" + " AND " + FIELD_USER_ID + " = ?";

        String orderBy = FIELD_IM_MSG_CREATIONTS + " DESC";
        long currentTime = System.currentTimeMillis();
        String[] selectionArgs = new String[] { String.valueOf(chatID),
                "" + ZKMessage.ZKMessageState.AttachmentLoading.ordinal(), "" + ZKMessage.ZKAttachmentType.NONE.ordinal(),
                String.valueOf(currentTime - 5 * 60 * 1000), String.valueOf(userId)};

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO,
                new String[] { FIELD_IM_MSG_MSGID }, whereClause, selectionArgs, null, null,
                orderBy);
        if (cursor != null) {
            ArrayList<String> messageIdList = new ArrayList<String>();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String messageId = cursor.getString(0);
                if (!ZKAmazonS3Manager.getInstance().isOnProgress(messageId)) {
                    messageIdList.add(messageId);
                }
            }

            if (messageIdList.size() > 0) {
                markMessageAsFailure(messageIdList);
            }
        }
        closeCursor(cursor);
    }

    /**
     * Takes the user id as an argument instead of asking UserDao. It clears the participant cache
     * and returns null, not an empty list, when nothing matches. When startTime is positive, rows
     * are selected by the creationTS window, and an endTime of zero or less means now. Otherwise
     * the rows come from getAllMessageByChatId, which filters by UserDao's active user and not by
     * the userId argument.
     */
    public List<ZKMessageImpl> getAllMessageInListByChatId(long chatId, long startTime, long endTime, long userId ) {
        List<ZKMessageImpl> infoList = null;
        if (userId == -1) {
            return null;
        }
        messageZKParticipantCache.clear();
        Cursor cursor;
        if (startTime > 0) {
            messageZKParticipantCache.clear();
            if (endTime <= 0) {
                endTime = System.currentTimeMillis();
            }
            String whereClause = FIELD_IM_MSG_CHAT + " !=? AND " + FIELD_IM_MSG_CREATIONTS + " >= ? AND "
                    + FIELD_IM_MSG_CREATIONTS + " <= ? AND " + FIELD_USER_ID + " = ?";

            String[] whereArgs = new String[]{String.valueOf(chatId), String.valueOf(startTime), String.valueOf(endTime), String.valueOf(userId)};
            String sortBy = FIELD_IM_MSG_CREATIONTS + " ASC";
            cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, sortBy);
        } else {
            cursor = getAllMessageByChatId(chatId);
        }
        try {
            if (cursor != null && cursor.getCount() > 0) {
                infoList = new ArrayList<ZKMessageImpl>();
                // A new cursor starts before the first row, so moveToNext visits every row,
                // starting with the first.
                while (cursor.moveToNext()) {
                    infoList.add(readMessageFromCursor(cursor));
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return infoList;
    }

    /**
     * Returns up to requiredCount of the chat's newest messages, newest first. A null senderType
     * means any sender. Returns null without an active user.
     */
    public ArrayList<ZKMessage> getLatestMessages(long chatLocalId, int requiredCount,
                                       ZKMessage.ZKMessageSenderType senderType) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        String selection = null;
        String[] args = null;
        if (senderType == null) {
            selection = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_USER_ID + " = ?";
            args = new String[] { String.valueOf(chatLocalId), String.valueOf(userId)};
        } else {
            selection = FIELD_IM_MSG_CHAT + " =? AND "
                    + FIELD_IM_MSG_SENDERTYPE + " = ?" + " AND " + FIELD_USER_ID + " = ?";
            args = new String[] { String.valueOf(chatLocalId),
                    "" + senderType.ordinal(), String.valueOf(userId)
            };
        }
        String sortBy = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = "" + requiredCount;
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection,
                args, null, null, sortBy, limit);
        ArrayList<ZKMessage> messageList = new ArrayList<ZKMessage>();
        if (cursor != null && cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                messageList.add(readMessageFromCursor(cursor));
            }
        }
        closeCursor(cursor);
        return messageList;
    }

    /**
     * Returns an open cursor over all of the chat's rows, oldest first, which the caller must
     * close. It clears the participant cache first and does not check for a missing active user.
     */
    public Cursor getAllMessageByChatId(long chatID) {
        String selectionArgs[] = new String[2];
        Long userId = UserDao.getInstance().getActiveUserId();
        messageZKParticipantCache.clear();
        String selection = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_USER_ID + " = ?";
        selectionArgs[0] = String.valueOf(chatID);
        selectionArgs[1] = String.valueOf(userId);
        return ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection,
                selectionArgs, null, null, FIELD_IM_MSG_CREATIONTS + " ASC");
    }
    /**
     * With a type given, returns the chat's messages of that attachment type. With null, it
     * returns every message that has any attachment, since the third argument becomes NONE's
     * ordinal for a "!=" test. Messages in the Deleting state are left out, results are oldest
     * first, and null is returned without an active user.
     */
    public ArrayList<ZKMessage> getAllMessageAttachmentByChatId(long chatID,ZKMessage.ZKAttachmentType attachmentType) {
        ArrayList<ZKMessage> attachmentList = new ArrayList<ZKMessage>();
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }
        String selectionArgs;
        if (attachmentType != null) {
            selectionArgs = FIELD_IM_MSG_CHAT + " =?"
                    + " AND " + FIELD_IM_MSG_STATE + " !=?"
                    + " AND " + FIELD_IM_MSG_ATTACHTYPE + " = ?" + " AND " + FIELD_USER_ID + " = ?";



        } else {

            selectionArgs = FIELD_IM_MSG_CHAT + " =?"
                    + " AND " + FIELD_IM_MSG_STATE + " !=?"
                    + " AND " + FIELD_IM_MSG_ATTACHTYPE + " != ?" + " AND " + FIELD_USER_ID + " = ?";
        }
        String[]whereArgs = new String[] {
                String.valueOf(chatID),
                String.valueOf(ZKMessage.ZKMessageState.Deleting.ordinal()),
                attachmentType == null ? "" + ZKMessage.ZKAttachmentType.NONE.ordinal()
                        : "" + attachmentType.ordinal(), String.valueOf(userId)};

        Cursor c = ZKIMDataManager.getInstance().query(IMMessageDAO.TABLE_IM_MSG_DAO, null, selectionArgs, whereArgs,
                null, null, IMMessageDAO.FIELD_IM_MSG_CREATIONTS + " ASC");
        if (c != null) {
            while (c.moveToNext()) {
                ZKMessageImpl message = readMessageFromCursor(c);
                if (message != null) {
                    attachmentList.add(message);
                }
            }
            c.close();
        }
        return attachmentList;
    }
    /**
     * Loads the whole chat, oldest first, as a list. Returns null, not an empty list, when there
     * is no active user or no message.
     */
    public List<ZKMessageImpl> getAllMessageInListByChatId(long chatID) {
        Long userID = UserDao.getInstance().getActiveUserId();
        if (userID == -1) {
            return null;
        }

        Cursor c = getAllMessageByChatId(chatID);
        List<ZKMessageImpl> infoList = null;

        try {
            if (c != null && c.getCount() > 0) {
                infoList = new ArrayList<ZKMessageImpl>();
                while (c.moveToNext()) {
                    infoList.add(readMessageFromCursor(c));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return infoList;
    }

    /**
     * Returns Failed messages created within the last five minutes, oldest first. Unlike most
     * readers, it returns an empty list rather than null without an active user.
     */
    public ArrayList<ZKMessageImpl> getAllFailedMessageAfterCutoff(){
        Long userId = UserDao.getInstance().getActiveUserId();
        ArrayList<ZKMessageImpl> failedMessage = new ArrayList<ZKMessageImpl>();
        if (userId == -1) {
            return failedMessage;
        }
        long currentTime = System.currentTimeMillis();
        String selection = FIELD_IM_MSG_STATE
                + " = ? AND " +
                FIELD_IM_MSG_CREATIONTS + " > ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] selectionArgs = new String[] { "" + ZKMessage.ZKMessageState.Failed.ordinal(), String.valueOf(currentTime - 5 * 60 * 1000),String.valueOf(userId)};
        String orderBy = FIELD_IM_MSG_CREATIONTS + " ASC";
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, selection,
                selectionArgs, null, null, orderBy);
        ArrayList<ZKMessageImpl> infoList = new ArrayList<ZKMessageImpl>();
        if (cursor != null && cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                infoList.add(readMessageFromCursor(cursor));
            }
        }
        closeCursor(cursor);
        return infoList;
    }

    /**
     * Returns the _id of the first row with this msgID for the active user, or -1 when there is
     * none or no active user.
     */
    public long getPKIdUsingMsgId(String messageId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return -1;
        }

        String[] columns = new String[] { FIELD_IM_MSG_PK_ID };
        String selection = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] selectArgs = new String[] { messageId, String.valueOf(userId)};

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns,
                selection, selectArgs, null, null, null);
        if (cursor == null) {
            return -1;
        }
        long pkId = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            pkId = cursor.getLong(0);
        }
        closeCursor(cursor);
        return pkId;
    }

    /**
     * An empty archive id returns -1 before any query, so messages without an archive id never
     * count as duplicates in createNewMessage.
     */
    public long getPKIdUsingArchiveId(String archiveId) {
        if(TextUtils.isEmpty(archiveId)){
            return -1;
        }

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return -1;
        }

        String[] columns = new String[] { FIELD_IM_MSG_PK_ID };
        String selection = FIELD_IM_MSG_ARCHIVEID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] selectArgs = new String[] { archiveId, String.valueOf(userId)};

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns,
                selection, selectArgs, null, null, null);
        if (cursor == null) {
            return -1;
        }
        long pkId = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            pkId = cursor.getLong(0);
        }
        closeCursor(cursor);
        return pkId;
    }

    /**
     * Clears message statuses through IMMessageStatusDAO, then deletes the active user's rows.
     * Returns the number of message rows deleted, or 0 without an active user.
     */
    public int deleteAllMessage() {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return 0;
        }

        String where = null;
        String[] args = null;
        where = FIELD_USER_ID + " = ?";
        args = new String[]{String.valueOf(userId)};

        IMMessageStatusDAO.getInstance().deleteAllMessageStatus();
        return ZKIMDataManager.getInstance().delete(TABLE_IM_MSG_DAO, where, args);
    }


    /**
     * Walks the chat's rows before deleting them, because status rows and attachment files are
     * keyed by msgID, which is unreadable once the rows are gone. Returns the number of rows
     * deleted. getAllMessageByChatId also clears the participant cache as a side effect.
     */
    public int deleteMessageByChatId(long chatId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return 0;
        }

        String where = null;
        String[] args = null;
        where = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_USER_ID + " = ?";
        args = new String[] { String.valueOf(chatId), String.valueOf(userId)};

        Cursor cursor = getAllMessageByChatId(chatId);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ZKMessageImpl message = readMessageFromCursor(cursor);
                    IMMessageStatusDAO.getInstance().deleteStatus(message.getMessageId());
                    if (message.getAttachmentType() != ZKMessage.ZKAttachmentType.NONE) {
                        ZKFileUtil.deleteAttachment(message.getMessageId(), message.getAttachmentType());
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ZKIMDataManager.getInstance().delete(TABLE_IM_MSG_DAO, where, args);

    }
}
