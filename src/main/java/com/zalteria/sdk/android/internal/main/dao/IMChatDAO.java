/*
 * Stores, looks up and updates chat rows in the SQLite Chat table for the active account, as one
 * lazily created instance that sends every read and write through ZKIMDataManager. Most instance
 * methods first ask UserDao for the active user id, return a neutral value when it is -1, and
 * otherwise add user_id to their filter, so chats of several accounts share one table without
 * mixing. Static helpers return the CREATE TABLE text and add columns to older tables, with twin
 * overloads for the Android and SQLCipher database classes. The create methods look for an
 * existing row before inserting. The last-message updaters rebuild the summary, badge and
 * pending-fetch columns from IMMessageDAO, and the participant methods rewrite one comma-separated
 * participants string. Full rows are turned into ZKChatImpl or BriefChatInfo objects by reading
 * columns at fixed index constants inherited from IMChatDAOHelper, so those readers depend on the
 * table's column order.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKBadgeInfo;
import com.zalteria.sdk.android.ZKBadgeInfoOfIM;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.chat.ZKChatCriteria;
import com.zalteria.sdk.android.internal.common.util.Utility;
import com.zalteria.sdk.android.internal.im.IMParticipantInfoDAO;
import com.zalteria.sdk.android.internal.im.ZKChatImpl;
import com.zalteria.sdk.android.internal.im.ZKIMDataManager;
import com.zalteria.sdk.android.internal.im.ZKMessageImpl;
import com.zalteria.sdk.android.internal.main.JNIBridge;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.main.ZKContactsManagerImpl;
import com.zalteria.sdk.android.internal.main.query.ZKChatOrderByImpl;
import com.zalteria.sdk.android.internal.main.query.ZKChatQueryImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no per-chat state of its own; every method works straight on the database and on the
 * active user id read at call time.
 */
public class IMChatDAO extends IMChatDAOHelper {

    private static final String TAG = "[SDK_IM] -" + IMChatDAO.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Filled by the first getInstance call and reused by all later ones; it is public and not
     * final, so code outside the class can also read or replace it.
     */
    public static IMChatDAO mInstance;
    /**
     * Schema for a fresh table. It already holds every column that the add...Field helpers append
     * to older tables, so a new table needs no migration, and IF NOT EXISTS makes running it again
     * harmless. _id is the AUTOINCREMENT key that inserts return and that methods here call pkId
     * or chatPkId. chatID is the string key that most lookups use. State, chatType and
     * fetchingState hold small integers, and the timestamp columns are TEXT that the readers parse
     * back with Long.parseLong.
     */
    private static final String SQL_CREATE_CHAT_TABLE = "CREATE TABLE IF NOT EXISTS Chat ( _id INTEGER PRIMARY KEY AUTOINCREMENT, chatID TEXT, participants TEXT, name TEXT, state INTEGER, isUnread INTEGER, badge INTEGER, lastMsg INTEGER, lastSender TEXT, lastMsgBody TEXT, lastMsgTS TEXT, isGroupChat INTEGER, isDisabled INTEGER, chatType INTEGER, profileID TEXT, chatConfigUpdatedTS TEXT, chatAvatarURL TEXT, chatThumbnailURL TEXT, chatDescription TEXT, fetchingState INTEGER, countOfMsgsToBeFetched INTEGER, chatArchiveID TEXT, isPrivateChat INTEGER, user_id INTEGER, created_time TEXT, activated_time TEXT, user TEXT, CONSTRAINT Message FOREIGN KEY (_id) REFERENCES Message (_id) ON DELETE SET NULL )";

    /**
     * Private, so the only instances are the ones getInstance creates.
     */
    private IMChatDAO() {

    }

    /**
     * Creates the instance on the first call only; every later call returns the same object held
     * in mInstance.
     */
    public static IMChatDAO getInstance() {
        if (null == mInstance) {
            mInstance = new IMChatDAO();
        }
        return mInstance;
    }

    /**
     * Adds the user column to a table created without it. Any SQLiteException is swallowed,
     * including the one raised when the column already exists, so calling this on a current table
     * changes nothing.
     */
    public static void addChatUser(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Chat ADD user TEXT");
        } catch (SQLiteException e) {
        }
    }

    /**
     * The same migration for the SQLCipher database class; the catch covers only the imported
     * android SQLiteException type, so other exception types pass through to the caller.
     */
    public static void addChatUser(net.zetetic.database.sqlcipher.SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Chat ADD user TEXT");
        } catch (SQLiteException e) {
        }
    }

    /**
     * Appends chatArchiveID to an older table; if the column is already there the ALTER fails and
     * the error is dropped, so repeated upgrades are harmless.
     */
    public static void addChatArchiveIdField(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Chat ADD chatArchiveID TEXT");
        } catch (SQLiteException e) {
        }
    }

    /**
     * SQLCipher twin of the chatArchiveID migration, with the same swallowed-failure rule.
     */
    public static void addChatArchiveIdField(net.zetetic.database.sqlcipher.SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Chat ADD chatArchiveID TEXT");
        } catch (SQLiteException e) {
        }
    }

    /**
     * Appends isPrivateChat. Rows that existed before hold NULL in it, which is why the list
     * queries test "isPrivateChat = 0 OR isPrivateChat is null" rather than only = 0.
     */
    public static void addIsPrivateChatField(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Chat ADD isPrivateChat INTEGER");
        } catch (SQLiteException e) {
        }
    }

    /**
     * SQLCipher twin of the isPrivateChat migration.
     */
    public static void addIsPrivateChatField(net.zetetic.database.sqlcipher.SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Chat ADD isPrivateChat INTEGER");
        } catch (SQLiteException e) {
        }
    }

    /**
     * Both columns share one try block. If the first ALTER fails, for example because created_time
     * already exists, the second never runs, so a table that has created_time but lacks
     * activated_time does not get activated_time from this call.
     */
    public static void addJoinedAndActivatedField(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Chat ADD created_time TEXT");
            db.execSQL("ALTER TABLE Chat ADD activated_time TEXT");
        } catch (SQLiteException e) {
        }
    }

    /**
     * SQLCipher twin with the same rule: a failure adding created_time also skips activated_time.
     */
    public static void addJoinedAndActivatedField(net.zetetic.database.sqlcipher.SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Chat ADD created_time TEXT");
            db.execSQL("ALTER TABLE Chat ADD activated_time TEXT");
        } catch (SQLiteException e) {
        }
    }

    /**
     * Adds the four avatar and configuration columns in order; the first failing ALTER stops the
     * rest, so the set is expected to be missing or present as a whole.
     */
    public static void addAvatarRelatedFields(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Chat ADD chatConfigUpdatedTS TEXT");
            db.execSQL("ALTER TABLE Chat ADD chatAvatarURL TEXT");
            db.execSQL("ALTER TABLE Chat ADD chatThumbnailURL TEXT");
            db.execSQL("ALTER TABLE Chat ADD chatDescription TEXT");
        } catch (SQLiteException e) {
        }
    }

    /**
     * Adds chatType and profileID. Rows that existed before keep NULL there, which queries
     * filtering on profileID = '' or on a chatType value do not match.
     */
    public static void addProfileIdAndChatType(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Chat ADD chatType INTEGER");
            db.execSQL("ALTER TABLE Chat ADD profileID TEXT");
        } catch (SQLiteException e) {
        }
    }

    /**
     * Adds the fetch-tracking pair; as with the other pairs, a failure on the first column skips
     * the second.
     */
    public static void addFetchStateField(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Chat ADD fetchingState INTEGER");
            db.execSQL("ALTER TABLE Chat ADD countOfMsgsToBeFetched INTEGER");
        } catch (SQLiteException e) {
        }
    }

    /**
     * Adds user_id and then stamps every existing row with the given id, because update with a
     * null where clause touches all rows. This hands all older chats to that one account. If the
     * ALTER fails because the column exists, the update is skipped too, so a repeat call cannot
     * reassign rows that already belong to other users.
     */
    public static void addUserId(SQLiteDatabase db, long i_UserId) {
        try {
            db.execSQL("ALTER TABLE Chat ADD user_id INTEGER");
            ContentValues chatValues = new ContentValues();
            chatValues.put("user_id", i_UserId);
            db.update("Chat", chatValues, null, null);
        } catch (SQLiteException e) {
        }
    }

    /**
     * SQLCipher twin of addUserId with the same add-then-stamp order and the same skip when the
     * column already exists.
     */
    public static void addUserId(net.zetetic.database.sqlcipher.SQLiteDatabase db, long i_UserId) {
        try {
            db.execSQL("ALTER TABLE Chat ADD user_id INTEGER");
            ContentValues chatValues = new ContentValues();
            chatValues.put("user_id", i_UserId);
            db.update("Chat", chatValues, null, null);
        } catch (SQLiteException e) {
        }
    }

    // Marks all chats of the active user as ready
    public static void updateAllChatStateToReady(SQLiteDatabase db) {
        // With no active user (-1) nothing is written. Otherwise only that user's rows are
        // changed, and only fetchingState is set; countOfMsgsToBeFetched keeps whatever it held.
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }
        ContentValues chatValues = new ContentValues();
        chatValues.put("fetchingState", ZKChat.ZKChatFetchingState.Ready.ordinal());
        String whereClause = "user_id = ?";
        String[] args = { String.valueOf(userId) };
        db.update("Chat", chatValues, whereClause, args);
    }

    /**
     * Returns the SQL text only; the caller runs it on its own database object, which lets the
     * same text serve both database classes.
     */
    public static String createChatTable() {
        return SQL_CREATE_CHAT_TABLE;
    }

    /**
     * Closes a cursor that may be null and discards any exception from close(), so callers can
     * call it without guards after any query.
     */
    private void closeCursor(Cursor cursor){
        if(cursor!=null){
            try {
                cursor.close();
            }catch (Exception e){

            }
        }
    }

    /**
     * Creates a one-to-one IM chat keyed by the user column (a JID) instead of chatID, which stays
     * NULL in the new row. If a non-Inactive IM chat with that JID exists, its _id comes back from
     * getIdUsingUserJID instead of a new insert. It returns -1 when no user is active or the
     * insert throws. Being synchronized, the existence check and the insert cannot interleave with
     * the other synchronized create methods on this instance.
     */
    public synchronized long createChatWithUserJID(String participants, String userJID, String name, int state) {

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return -1L;
        }

        ZKChat.ZKChatType chatType = ZKChat.ZKChatType.IM;
        // An empty profile id marks a plain IM chat; the IM lookups in this class match profileID
        // = '' in the same way.
        String profileId = "";

        if (isChatExitsWithUserJID(userJID, chatType)) {
            return getIdUsingUserJID(userJID, profileId);
        }

        long pk = -1L;
        ContentValues chatValues = new ContentValues();
        chatValues.put("user", userJID);
        chatValues.put("isGroupChat", 0);
        chatValues.put("isDisabled", 0);
        chatValues.put("lastSender", "");
        chatValues.put("name", name);
        chatValues.put("participants", participants);
        chatValues.put("state", state);
        // lastMsgTS starts at 0 until one of the updateLastMessage... methods writes the creation
        // time of a real message.
        chatValues.put("lastMsgTS", 0);
        chatValues.put("chatType", chatType.ordinal());
        chatValues.put("profileID", profileId);
        chatValues.put("fetchingState",
                ZKChat.ZKChatFetchingState.Ready.ordinal());
        chatValues.put("countOfMsgsToBeFetched", 0);
        chatValues.put("isPrivateChat", 0);
        chatValues.put("user_id", userId);

        try {
            // Any exception from the insert leaves pk at -1, which callers receive as a failure
            // value.
            pk = ZKIMDataManager.getInstance().insert("Chat", null, chatValues);
        } catch (Exception e) {
        }
        return pk;
    }

    /**
     * Shorthand for a plain IM chat: chat type IM, empty profile id, then the Ready default of the
     * next overload.
     */
    public long createChat(String participants, String chatId, String name,
                           boolean isGroupChat, ZKChat.ZKChatState state) {

        return createChat(participants, chatId, name, isGroupChat, state, ZKChat.ZKChatType.IM, "");
    }

    /**
     * Defaults the fetching state to Ready. The main create method then skips the prefetch budget,
     * so countOfMsgsToBeFetched starts at 0.
     */
    public long createChat(String participants, String chatId, String name,
                           boolean isGroupChat, ZKChat.ZKChatState state, ZKChat.ZKChatType chatType, String profileId) {

        return createChat(participants, chatId, name, isGroupChat, state, chatType, profileId, ZKChat.ZKChatFetchingState.Ready);
    }

    /**
     * Returns the _id of the chat to use: an existing non-Inactive match, a reactivated Inactive
     * match, or a newly inserted row. It returns -1 if no user is active or the insert fails. The
     * lookups and the insert run under this object's lock, so two callers of the synchronized
     * create methods cannot both insert the same chat.
     */
    public synchronized long createChat(String participants, String chatId, String name,
                                        boolean isGroupChat, ZKChat.ZKChatState state, ZKChat.ZKChatType chatType, String profileId, ZKChat.ZKChatFetchingState fetchingState) {

        if (UserDao.getInstance().getActiveUserId() == -1L) {
            return -1L;
        }

        long insertedChatId = -1L;
        long existingChatId = -1L;

        // getIdOfExistingChat ignores Inactive rows, so an Inactive match is dealt with further
        // below, not here.
        existingChatId = getIdOfExistingChat(chatId, profileId, chatType);
        if (existingChatId >= 0) {
            // The row was found just above under the same user, so getChatById reads that same row
            // in full to check its kind and state.
            ZKChat chatImpl = getChatById(existingChatId);

            // A deleting group chat is not brought back
            if (!chatImpl.isGroupChat()) {
                // For a one-to-one chat still in Deleting, creating it again moves it back to
                // Created before its id is returned; a group chat in Deleting is returned as it
                // is.
                if (chatImpl.getChatState() == ZKChat.ZKChatState.Deleting) {
                    updateChatState(existingChatId, ZKChat.ZKChatState.Created);

                }
            }

            return existingChatId;
        }

        // Reached only when no non-Inactive row matches, so a match here can only be an Inactive
        // row. markChatAsActive sets it to Created, and only after that can getIdUsingChatId,
        // which skips Inactive rows, find its _id. Swapping the two calls would return -1.
        if (!isGroupChat) {

            // An existing inactive chat is marked active instead of creating a new one
            if (isChatAlreadyExitsIncludingInActive(chatId, profileId, chatType)) {
                markChatAsActive(chatId, profileId, chatType);

                insertedChatId = getIdUsingChatId(chatId, profileId);

                return insertedChatId;
            }
        }

        // Only one-to-one chats that start in Loading or Initialized get a message budget from
        // ZKConfigHelper; group chats and chats starting in any other fetching state start with 0.
        int expectedNumberOfMessages = 0;
        if (fetchingState == ZKChat.ZKChatFetchingState.Loading || fetchingState == ZKChat.ZKChatFetchingState.Initialized) {
            if (!isGroupChat) {
                expectedNumberOfMessages = ZKConfigHelper.getInstance()
                        .getArchiveMessageFetchAccount(isGroupChat);
            } else {
                expectedNumberOfMessages = 0;
            }

        }

        // Passes the enums on as their ordinals, which is how the state, chatType and
        // fetchingState columns are stored.
        insertedChatId = createChat(participants, chatId, name, isGroupChat,
                state.ordinal(), chatType.ordinal(), profileId, fetchingState.ordinal(),
                expectedNumberOfMessages);

        return insertedChatId;
    }

    /**
     * Inserts a row without checking for duplicates; the enum overload does the lookups before it
     * calls this one. It returns the new _id, or -1 when no user is active or the insert throws.
     */
    public synchronized long createChat(String participants, String chatId, String name,
                                        boolean isGroupChat, int state, int chatType, String profileId, int fetchingState, int expectedNumberOfMsgs) {

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return -1L;
        }

        // An SMS chat with more than one participant is a group chat
        if (chatType == ZKChat.ZKChatType.SMS.ordinal()) {
            // For SMS chats the comma count overrides the isGroupChat argument. "+1,+2" splits
            // into 2 entries, so the chat is stored as a group even if false was passed, while
            // "+1" keeps the flag as given. participants must not be null here, because trim() is
            // called on it.
            String[] participantsArray = participants.trim()
                    .split(",");
            if (participantsArray.length > 1) {
                isGroupChat = true;
            }
        }

        long pk = -1L;
        ContentValues chatValues = new ContentValues();
        chatValues.put("chatID", chatId);
        // Booleans are stored as 1 or 0; readers treat any non-zero value as true.
        chatValues.put("isGroupChat", isGroupChat ? 1 : 0);
        chatValues.put("isDisabled", 0);
        chatValues.put("lastSender", "");
        chatValues.put("name", name);
        chatValues.put("participants", participants);
        chatValues.put("state", state);
        // lastMsgTS starts at 0, the same as in createChatWithUserJID.
        chatValues.put("lastMsgTS", 0);
        chatValues.put("chatType", chatType);
        chatValues.put("profileID", profileId);
        chatValues.put("fetchingState", fetchingState);
        // The count comes from the caller unchanged; the enum overload computes it from the
        // fetching state and the chat kind.
        chatValues.put("countOfMsgsToBeFetched", expectedNumberOfMsgs);
        chatValues.put("isPrivateChat", 0);
        chatValues.put("user_id", userId);
        try {
            pk = ZKIMDataManager.getInstance().insert("Chat", null, chatValues);
        } catch (Exception e) {

        }
        return pk;
    }

    /**
     * Caller owns the cursor and must close it. It lists chats that are neither Deleting nor
     * Inactive, have a non-empty participants string, are not private (0 or NULL) and belong to
     * the active user, newest lastMsgTS first. Unlike the other list overloads it does not
     * restrict profileID, and it does not check for user id -1 before querying.
     */
    public Cursor getAllChats() {

        String selection = "state != ? AND state != ? AND participants != ?"
                + " AND (isPrivateChat = 0 OR isPrivateChat is null) AND user_id = ?";

        long userId = UserDao.getInstance().getActiveUserId();
        String[] selectionArgs = {
                String.valueOf(ZKChat.ZKChatState.Deleting
                        .ordinal()),
                String.valueOf(ZKChat.ZKChatState.Inactive
                        .ordinal()), "", String.valueOf(userId) };

        return ZKIMDataManager.getInstance().query("Chat", null,
                selection, selectionArgs, null, null,
                "lastMsgTS DESC");
    }

    /**
     * With activeOnly false it returns the Inactive chats instead. Otherwise it adds profileID ==
     * '' to the filter of the no-argument version. A row whose profileID is NULL does not equal ''
     * in SQL, so such rows are left out too.
     */
    public Cursor getAllChats(boolean activeOnly) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (!activeOnly) {
            return getAllInactiveChats();
        }
        String selection = "state != ? AND state != ? AND profileID == ? AND participants != ?"
                + " AND (isPrivateChat = 0 OR isPrivateChat is null) AND user_id = ?";

        String[] selectionArgs = {
                String.valueOf(ZKChat.ZKChatState.Deleting
                        .ordinal()),
                String.valueOf(ZKChat.ZKChatState.Inactive
                        .ordinal()), "", "", String.valueOf(userId)};

        return ZKIMDataManager.getInstance().query("Chat", null,
                selection, selectionArgs, null, null,
                "lastMsgTS DESC");
    }

    /**
     * Same as the one-argument version but also limited to group or one-to-one chats, with
     * isGroupChat bound as "1" or "0" to match how the flag is stored.
     */
    public Cursor getAllChats(boolean activeOnly, boolean isGroupChat) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (!activeOnly) {
            return getAllInactiveChats(isGroupChat);
        }
        String selection = "state != ? AND state != ? AND profileID == ? AND participants != ? AND isGroupChat = ?"
                + " AND (isPrivateChat = 0 OR isPrivateChat is null) AND user_id = ?";

        String[] selectionArgs = {
                String.valueOf(ZKChat.ZKChatState.Deleting
                        .ordinal()),
                String.valueOf(ZKChat.ZKChatState.Inactive
                        .ordinal()), "", "", isGroupChat ? "1" : "0"
                , String.valueOf(userId)};

        return ZKIMDataManager.getInstance().query("Chat", null,
                selection, selectionArgs, null, null,
                "lastMsgTS DESC");
    }

    /**
     * Restricts the list to one chat type and one profile id exactly as given; passing "" lists
     * the chats of that type without a profile.
     */
    public Cursor getAllChats(ZKChat.ZKChatType chatType, String profileId) {

        String selection = "state != ? AND state != ? AND profileID == ? AND chatType == ? AND participants != ?"
                + " AND (isPrivateChat = 0 OR isPrivateChat is null) AND user_id = ?";

        long userId = UserDao.getInstance().getActiveUserId();
        String[] selectionArgs = {
                String.valueOf(ZKChat.ZKChatState.Deleting.ordinal()),
                String.valueOf(ZKChat.ZKChatState.Inactive.ordinal()),
                profileId, String.valueOf(chatType.ordinal()), "",
                String.valueOf(userId)};

        return ZKIMDataManager.getInstance().query("Chat", null,
                selection, selectionArgs, null, null,
                "lastMsgTS DESC");
    }

    /**
     * Returns an empty list, never null, when no user is active. Rows are turned into chats with
     * readChatFromCursor in cursor order, which follows the ORDER BY built below when one is
     * given.
     */
    public ArrayList<ZKChat> getChats(ZKChatQueryImpl query) {

        ArrayList<ZKChat> list = new ArrayList<ZKChat>();
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return list;
        }

        // Builds the SQL as text, with each criterion's toString() inserted verbatim. The result
        // looks like: WHERE ((w) AND (a1) OR (o1)) AND ( base filter ). With no where criterion,
        // only the base filter is used.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM Chat");
        ZKChatCriteria where = query.getWhere();
        if (where != null) {
            sql.append(" WHERE ((");
            // The where criterion is the head of the grouped condition; AND and OR criteria follow
            // with no extra grouping, so SQL precedence applies: "w AND a1 OR o1" is read as "(w
            // AND a1) OR o1".
            sql.append(query.getWhere().toString());
            sql.append(")");
            for (int i = 0; i < query.getAnd().size(); i++) {
                ZKChatCriteria criteria = query.getAnd().get(i);
                if (criteria != null) {
                    sql.append(" AND (");
                    sql.append(criteria);
                    sql.append(")");
                }
            }
            for (int i = 0; i < query.getOr().size(); i++) {
                ZKChatCriteria criteria = query.getOr().get(i);
                if (criteria != null) {
                    sql.append(" OR (");
                    sql.append(criteria);
                    sql.append(")");
                }
            }
            // Closing the group here and ANDing the base filter means that no criterion can widen
            // the result past the active user's listable chats.
            sql.append(") AND ( ");
        } else {
            sql.append(" WHERE ( ");
        }
        sql.append("state != " + ZKChat.ZKChatState.Deleting.ordinal() + " AND ");
        sql.append("state != " + ZKChat.ZKChatState.Inactive.ordinal() + " AND ");
        sql.append("profileID == '' AND ");
        sql.append("participants != '' AND (");
        sql.append("isPrivateChat = 0 OR isPrivateChat is null) AND ");
        // The base filter is the same as in getAllChats(true): not Deleting or Inactive, empty
        // profileID, non-empty participants, not private, and this user only. userId is a long, so
        // it is safe to concatenate into the SQL.
        sql.append("user_id = " + userId + ")");

        if (query.getOrderBy() != null) {
            // The cast requires that the order-by object is a ZKChatOrderByImpl; any other
            // implementation throws ClassCastException here.
            ZKChatOrderByImpl orderBy = (ZKChatOrderByImpl) query.getOrderBy();
            if (orderBy.getAscendingColumns().size() > 0 || orderBy.getDescendingColumns().size() > 0) {
                sql.append(" ORDER BY ");
            }
            // Ascending columns come first, then descending ones, joined by " , ". For ascending
            // [name] and descending [lastMsgTS] the result is " ORDER BY name ASC , lastMsgTS
            // DESC". hasAscending puts the comma before the first descending column when any
            // ascending column came before it.
            boolean hasAscending = false;
            for (int i = 0; i < orderBy.getAscendingColumns().size(); i++) {
                if (i > 0) {
                    sql.append(" , ");
                }
                sql.append(orderBy.getAscendingColumns().get(i) + " ASC");
                hasAscending = true;
            }
            for (int i = 0; i < orderBy.getDescendingColumns().size(); i++) {
                if (i > 0 || hasAscending) {
                    sql.append(" , ");
                }
                sql.append(orderBy.getDescendingColumns().get(i) + " DESC");
            }
        }

        // Uses SQLite's "LIMIT offset,count" form: offset 20 and limit 10 give " LIMIT 20,10",
        // rows 21 to 30. An offset counts only when a positive limit is set; a limit of 0 or less
        // adds no clause, so all rows come back.
        if (query.getLimit() > 0) {
            if (query.getOffset() > 0) {
                sql.append(" LIMIT " + query.getOffset() + "," + query.getLimit());
            } else {
                sql.append(" LIMIT " + query.getLimit());
            }
        }

        // No selection arguments are passed, because every value is already written into the SQL
        // text.
        Cursor cursor = ZKIMDataManager.getInstance().rawQuery(sql.toString(), null);
        if (cursor != null && cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                list.add(readChatFromCursor(cursor));
            }
        }
        closeCursor(cursor);
        return list;
    }

    /**
     * Self keeps chats whose lastSender equals "+" plus the registered phone number, so it matches
     * only if the stored number uses that same "+" form. Others keeps chats with a non-empty
     * lastSender that differs from it. Any other sender type keeps chats with no last sender.
     * Every branch also drops Deleting, Inactive, Leaving and Left chats and chats without
     * participants. The caller closes the cursor.
     */
    public Cursor getChatsWithLastMessageSenderType(ZKMessage.ZKMessageSenderType senderType) {

        long userId = UserDao.getInstance().getActiveUserId();
        String selfNumber = "+" + ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
        String[] selectionArgs = {
                String.valueOf(ZKChat.ZKChatState.Deleting.ordinal()),
                String.valueOf(ZKChat.ZKChatState.Inactive.ordinal()),
                String.valueOf(ZKChat.ZKChatState.Leaving.ordinal()),
                String.valueOf(ZKChat.ZKChatState.Left.ordinal()),
                "", selfNumber, String.valueOf(userId)};
        String baseSelection = "state != ? AND state != ?AND state != ?AND state != ? AND participants != ?";
        String selection;
        if (senderType == ZKMessage.ZKMessageSenderType.Self) {
            selection = baseSelection + " AND lastSender == ? AND user_id = ?";
        } else if (senderType == ZKMessage.ZKMessageSenderType.Others) {
            selection = baseSelection + " AND lastSender != ? AND lastSender != '' AND user_id = ?";
        } else {
            // This selection has one placeholder fewer, so the arguments are rebuilt without
            // selfNumber; the argument count must match the number of '?' marks or the query
            // fails.
            selection = baseSelection + " AND lastSender = '' AND user_id = ?";
            selectionArgs = new String[]{
                    String.valueOf(ZKChat.ZKChatState.Deleting.ordinal()),
                    String.valueOf(ZKChat.ZKChatState.Inactive.ordinal()),
                    String.valueOf(ZKChat.ZKChatState.Leaving.ordinal()),
                    String.valueOf(ZKChat.ZKChatState.Left.ordinal()),
                    "", String.valueOf(userId)};
        }
        return ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null, "lastMsgTS DESC");
    }

    /**
     * Same split by sender type, but only Deleting and Inactive chats are dropped, so chats the
     * user is Leaving or has Left stay in the result.
     */
    public Cursor getChatsWithLastMessageSenderTypeIncludeLeftChats(ZKMessage.ZKMessageSenderType senderType) {

        long userId = UserDao.getInstance().getActiveUserId();
        String selfNumber = "+" + ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
        String[] selectionArgs = {
                String.valueOf(ZKChat.ZKChatState.Deleting.ordinal()),
                String.valueOf(ZKChat.ZKChatState.Inactive.ordinal()),
                "", selfNumber, String.valueOf(userId)};
        String baseSelection = "state != ? AND state != ? AND participants != ?";
        String selection;
        if (senderType == ZKMessage.ZKMessageSenderType.Self) {
            selection = baseSelection + " AND lastSender == ? AND user_id = ?";
        } else if (senderType == ZKMessage.ZKMessageSenderType.Others) {
            selection = baseSelection + " AND lastSender != ? AND lastSender != '' AND user_id = ?";
        } else {
            // The argument array is rebuilt without selfNumber here for the same reason: the
            // selection has no lastSender placeholder in this branch.
            selection = baseSelection + " AND lastSender = '' AND user_id = ?";
            selectionArgs = new String[]{
                    String.valueOf(ZKChat.ZKChatState.Deleting.ordinal()),
                    String.valueOf(ZKChat.ZKChatState.Inactive.ordinal()),
                    "", String.valueOf(userId)};
        }
        return ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null, "lastMsgTS DESC");
    }

    /**
     * Sums the badge column over the active user's non-Deleting chats with an empty profileID. It
     * returns -1 when no user is active. SUM yields a single row, so the count comes from column 0
     * of the first row, and the ORDER BY has no effect on the result.
     */
    public int getIMBatchCount() {
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return -1;
        }

        int count = 0;

        String[] columns = { "SUM(badge)" };
        String selection = "badge != ? AND state != ? AND profileID = ? AND user_id = ?";

        String[] selectionArgs = {
                "0",
                String.valueOf(ZKChat.ZKChatState.Deleting.ordinal()),
                "", String.valueOf(userId) };

        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                selection, selectionArgs, null, null,
                "lastMsgTS DESC");

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        closeCursor(cursor);
        return count;
    }

    /**
     * The same sum, limited to group or one-to-one chats; -1 when no user is active.
     */
    public int getIMBatchCount(boolean isGroupChat) {
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return -1;
        }

        int count = 0;

        String[] columns = { "SUM(badge)" };
        String selection = "badge != ? AND state != ? AND profileID = ?"
                + " AND isGroupChat = ? AND user_id = ?";

        String[] selectionArgs = {
                "0",
                String.valueOf(ZKChat.ZKChatState.Deleting.ordinal()),
                "", isGroupChat ? "1" : "0", String.valueOf(userId) };

        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                selection, selectionArgs, null, null,
                "lastMsgTS DESC");

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        closeCursor(cursor);
        return count;
    }

    /**
     * Sums badges for one chat type with no state or profile filter, so Deleting chats count too.
     * It returns 0, not -1, when no user is active, and any exception while reading leaves the
     * count at 0.
     */
    public int getBatchCount(ZKChat.ZKChatType chatType) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        int count = 0;

        String[] columns = { "SUM(badge)" };
        String selection = "chatType = ? AND user_id = ?";

        String[] selectionArgs = {String.valueOf(chatType.ordinal())
                , String.valueOf(userId)};

        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                selection, selectionArgs, null, null,
                "lastMsgTS DESC");
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
            closeCursor(cursor);
        }catch (Exception e){

        }
        return count;
    }

    /**
     * Like the type-only version but also limited to one profile id; getBadgeDetails uses it for
     * the total it reports.
     */
    public int getBatchCount(String profileId, ZKChat.ZKChatType chatType) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        int count = 0;

        String[] columns = { "SUM(badge)" };
        String selection = "profileID = ? AND chatType = ? AND user_id = ?";

        String[] selectionArgs = {profileId,
                String.valueOf(chatType.ordinal()), String.valueOf(userId)};

        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                selection, selectionArgs, null, null,
                "lastMsgTS DESC");
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
            closeCursor(cursor);
        } catch (Exception e) {

        }
        return count;
    }

    /**
     * Adds the Deleting and group filters to the profile-and-type sum; as in the other
     * getBatchCount versions, 0 is returned with no active user.
     */
    public int getBatchCount(String profileId, ZKChat.ZKChatType chatType, boolean isGroupChat) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        int count = 0;

        String[] columns = { "SUM(badge)" };
        String selection = "badge != ? AND state != ? AND profileID = ? AND isGroupChat = ?"
                + " AND chatType = ? AND user_id = ?";

        String[] selectionArgs = {"0",
                String.valueOf(ZKChat.ZKChatState.Deleting.ordinal()),
                profileId, isGroupChat ? "1" : "0",
                String.valueOf(chatType.ordinal()), String.valueOf(userId) };

        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                selection, selectionArgs, null, null,
                "lastMsgTS DESC");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        closeCursor(cursor);
        return count;
    }

    /**
     * Lists Inactive, non-private chats of the given kind for the active user, newest first;
     * getAllChats(false, isGroupChat) returns this cursor. The caller closes it.
     */
    public Cursor getAllInactiveChats(boolean isGroupChat) {

        long userId = UserDao.getInstance().getActiveUserId();
        String selection = "state != ? AND state == ? AND isGroupChat = ?"
                + " AND (isPrivateChat = 0 OR isPrivateChat is null) AND user_id = ?";

        String[] selectionArgs = {
                String.valueOf(ZKChat.ZKChatState.Deleting.ordinal()),
                String.valueOf(ZKChat.ZKChatState.Inactive.ordinal()), isGroupChat ? "1" : "0"
                , String.valueOf(userId)};

        return ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null,
                "lastMsgTS DESC");
    }

    /**
     * The same Inactive list without the group filter, returned by getAllChats(false).
     */
    public Cursor getAllInactiveChats() {

        long userId = UserDao.getInstance().getActiveUserId();
        String selection = "state != ? AND state == ?"
                + " AND (isPrivateChat = 0 OR isPrivateChat is null) AND user_id = ?";

        String[] selectionArgs = {
                String.valueOf(ZKChat.ZKChatState.Deleting.ordinal()),
                String.valueOf(ZKChat.ZKChatState.Inactive.ordinal()), String.valueOf(userId)};

        return ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null,
                "lastMsgTS DESC");
    }

    /**
     * Changes the state of one row picked by _id and returns the number of rows changed; it
     * returns 0 when no user is active or the id belongs to another account.
     */
    public int updateChatState(long chatId, ZKChat.ZKChatState state) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        String selection = "_id = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(chatId), String.valueOf(userId)};
        ContentValues chatValues = new ContentValues();
        chatValues.put("state", state.ordinal());

        return ZKIMDataManager.getInstance().update(
                "Chat", chatValues, selection,
                selectionArgs);
    }

    /**
     * Picks rows by chatID string, so every row with that chatID for this user changes, whatever
     * its profile or type. String.valueOf turns a null chatId into the text "null".
     */
    public int updateChatState(String chatId, ZKChat.ZKChatState state) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        String selection = "chatID = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(chatId), String.valueOf(userId)};
        ContentValues chatValues = new ContentValues();
        chatValues.put("state", state.ordinal());
        return ZKIMDataManager.getInstance().update(
                "Chat", chatValues, selection,
                selectionArgs);
    }

    /**
     * Returns the _id of the first row with this chatID for the active user, whatever its profile,
     * type or state. It returns -1 when the id is empty, no user is active or nothing matches.
     */
    public long getPkByChatId(String chatId) {
        long pkId = -1L;

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return pkId;
        }

        if (TextUtils.isEmpty(chatId)) {
            return pkId;
        }

        String selection = "chatID = ? AND user_id = ?";
        String[] selectionArgs = { chatId, String.valueOf(userId)};
        String[] columns = { "_id" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                selection, selectionArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();
                pkId = cursor.getLong(0);
            } catch (Exception e) {

            }
        }
        closeCursor(cursor);
        return pkId;
    }

    /**
     * Takes the user id as an argument instead of reading it, because readChatBriefInfo calls it
     * with the id it has already checked. It matches only rows with an empty profileID and returns
     * null for an empty JID or no match.
     */
    public BriefChatInfo readChatBriefInfoUsingUserJID(String userJid,
                                                       long userId) {
        if (TextUtils.isEmpty(userJid)) {
            return null;
        }
        BriefChatInfo info = null;
        String selection = "user = ? AND profileID = ? AND user_id = ?";
        String[] selectionArgs = { userJid, "", String.valueOf(userId) };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            info = innerReadBriefInfoFromCursor(cursor);
        }
        closeCursor(cursor);
        return info;
    }

    public BriefChatInfo readChatBriefInfo(String chatId, String profileId,
                                           ZKChat.ZKChatType chatType) {
        // An empty JID means that, for IM chats, the fallback lookup returns null, so this
        // overload never writes a chatID into a row.
        return readChatBriefInfo(chatId, profileId, chatType, "");
    }

    /**
     * Looks up an IM chat (empty profileID) by chatID first; the JID is used only when that lookup
     * finds nothing.
     */
    public BriefChatInfo readChatBriefInfo(String chatId, String userJid) {
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }

        if (TextUtils.isEmpty(chatId)) {
            return null;
        }
        String selection = "chatID = ? AND profileID = ? AND user_id = ?";
        String[] selectionArgs = { chatId, "", String.valueOf(userId)};
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null, null);

        BriefChatInfo info = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            info = innerReadBriefInfoFromCursor(cursor);

        } else {

            // No chat has this chat ID: look the chat up by its user JID
            // and store the chat ID on it
            info = readChatBriefInfoUsingUserJID(userJid, userId);
            if (info != null) {

                // The backfill uses the same JID, profile and user filter as the lookup, so every
                // matching row gets this chatID. The returned info was read before the update and
                // still holds the old chatId value.
                ContentValues chatValues = new ContentValues();
                chatValues.put("chatID", chatId);
                String whereClause = "user = ? AND profileID = ? AND user_id = ?";
                String[] whereClauseArgs = { userJid, "", String.valueOf(userId)};
                ZKIMDataManager.getInstance().update("Chat",
                        chatValues, whereClause, whereClauseArgs);

            }
        }
        closeCursor(cursor);
        return info;
    }

    /**
     * IM chats go to the two-argument lookup, which ignores profileId and chatType. Other types
     * must match chatID, profileID and chatType exactly. It returns null when no user is active,
     * the id is empty or nothing matches.
     */
    public BriefChatInfo readChatBriefInfo(String chatId, String profileId,
                                           ZKChat.ZKChatType chatType, String userJid) {
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }
        if (TextUtils.isEmpty(chatId)) {
            return null;
        }
        if (chatType == ZKChat.ZKChatType.IM) {
            return readChatBriefInfo(chatId, userJid);
        }
        String selection = "chatID = ? AND profileID = ? AND chatType = ? AND user_id = ?";
        String[] selectionArgs = { chatId, profileId,
                String.valueOf(chatType.ordinal()),String.valueOf(userId)};
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null, null);

        BriefChatInfo info = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            info = innerReadBriefInfoFromCursor(cursor);
        }
        closeCursor(cursor);
        return info;
    }

    /**
     * The cursor must sit on a row and must hold all columns (null projection), because every
     * field is read at a fixed index constant.
     */
    private BriefChatInfo innerReadBriefInfoFromCursor(Cursor cursor) {
        int state = cursor.getInt(FIELD_IM_CHAT_STATE_INDEX);
        BriefChatInfo info = new BriefChatInfo();
        info.pkId = cursor.getLong(FIELD_IM_CHAT_PK_ID_INDEX);
        info.chatId = cursor.getString(FIELD_IM_CHAT_CHATID_INDEX);
        info.isGroupChat = cursor.getInt(FIELD_IM_CHAT_ISGROUPCHAT_INDEX) != 0;
        info.chatState = getChatState(state);
        // fetchingState is turned back into the enum by ordinal, so the stored value must be a
        // valid index into ZKChatFetchingState.values().
        info.fetchingState = ZKChat.ZKChatFetchingState.values()[cursor.getInt(FIELD_IM_CHAT_FETCHING_STATE_INDEX)];
        info.messageFetchCount = cursor.getInt(FIELD_IM_CHAT_COUNT_OF_MSF_FETCHED_INDEX);
        info.latestArchiveId = cursor.getString(FIELD_IM_MSG_LATEST_ARCHIVEID_INDEX);
        info.chatType = getChatType(cursor.getInt(FIELD_IM_CHAT_CHAT_TYPE_INDEX));

        // An empty or NULL lastMsgTS reads as 0, while an empty activated_time reads as
        // Long.MAX_VALUE, so any real timestamp compares as earlier than a chat that has no
        // activation time.
        String lastMessageTs = cursor.getString(FIELD_IM_CHAT_LASTMSGTS_INDEX);
        if (!TextUtils.isEmpty(lastMessageTs)) {
            info.lastMessageTime = Long.parseLong(lastMessageTs);
        } else {
            info.lastMessageTime = 0L;
        }

        String activatedTs = cursor.getString(FIELD_ACTIVATED_TIME_INDEX);
        if (!TextUtils.isEmpty(activatedTs)) {
            info.activationTime = Long.parseLong(activatedTs);
        } else {
            info.activationTime = Long.MAX_VALUE;
        }
        return info;
    }

    /**
     * Returns "" when no row has this chatID, and null when no user is active, so callers should
     * check for both.
     */
    public String getDescriptionByChatId(String chatId) {

        String chatDescription = "";
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }

        String whereClause = "chatID = ? AND user_id = ?";
        String[] whereClauseArgs = {String.valueOf(chatId), String.valueOf(userId) };
        String[] columns = { "chatDescription" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                whereClause, whereClauseArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            chatDescription = cursor.getString(0);
        }
        closeCursor(cursor);
        return chatDescription;
    }

    /**
     * Same pattern for the full-size avatar URL: "" for no matching row and null for no active
     * user.
     */
    public String getServerAvatarUrl(String chatId) {

        String avatarUrl = "";
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }

        String whereClause = "chatID = ? AND user_id = ?";
        String[] whereClauseArgs = {String.valueOf(chatId), String.valueOf(userId) };
        String[] columns = { "chatAvatarURL" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                whereClause, whereClauseArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            avatarUrl = cursor.getString(0);
        }
        closeCursor(cursor);
        return avatarUrl;
    }

    /**
     * Same pattern for the thumbnail URL, taken from the chatThumbnailURL column.
     */
    public String getServerAvatarThumbnailUrl(String chatId) {

        String avatarThumnailUrl = "";
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }

        String whereClause = "chatID = ? AND user_id = ?";
        String[] whereClauseArgs = {String.valueOf(chatId), String.valueOf(userId) };
        String[] columns = { "chatThumbnailURL" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                whereClause, whereClauseArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            avatarThumnailUrl = cursor.getString(0);
        }
        closeCursor(cursor);
        return avatarThumnailUrl;
    }

    /**
     * Finds the _id by JID, skipping Inactive rows. A null or empty profileId is matched as '',
     * the value IM chats store. It returns -1 when no user is active, the JID is empty or nothing
     * matches.
     */
    public long getIdUsingUserJID(String userJID, String profileId) {

        long chatId = -1L;

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return -1L;
        }

        if (TextUtils.isEmpty(userJID)) {
            return -1L;
        }

        String strProfileID = "";

        if (TextUtils.isEmpty(profileId)) {
            strProfileID = "";
        } else {
            strProfileID = profileId;
        }

        String whereClause = "user = ? AND state != ? AND profileID = ? AND user_id = ?";
        String[] whereClauseArgs = {
                userJID,
                String.valueOf(ZKChat.ZKChatState.Inactive.ordinal()) ,
                strProfileID, String.valueOf(userId) };
        String[] columns = { "_id" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                whereClause, whereClauseArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            chatId = cursor.getInt(0);
        }
        closeCursor(cursor);
        return chatId;
    }

    /**
     * True if any row with this chatID exists for the active user, in any state including Inactive
     * and Deleting, and for any profile or type.
     */
    public boolean isChatAvailable(String chatID) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return false;
        }

        if (TextUtils.isEmpty(chatID)) {
            return false;
        }

        boolean isChatAvailable = false;
        String whereClause = "chatID = ? AND user_id = ?";
        String[] whereClauseArgs = {chatID , String.valueOf(userId) };
        String[] columns = { "_id" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                whereClause, whereClauseArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            isChatAvailable = true;
        }
        closeCursor(cursor);
        return isChatAvailable;
    }

    /**
     * Like getIdUsingChatId for JIDs: Inactive rows are skipped and a null profileId is matched as
     * ''. The chat type is not checked.
     */
    public long getIdUsingChatId(String chatID, String profileId) {

        long chatId = -1L;
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return -1L;
        }

        if (TextUtils.isEmpty(chatID)) {
            return -1L;
        }

        String strProfileID = "";

        if (TextUtils.isEmpty(profileId)) {
            strProfileID = "";
        } else {
            strProfileID = profileId;
        }

        String whereClause = "chatID = ? AND state != ? AND profileID = ? AND user_id = ?";
        String[] whereClauseArgs = {
                chatID,
                String.valueOf(ZKChat.ZKChatState.Inactive
                        .ordinal()), strProfileID,
                String.valueOf(userId) };
        String[] columns = { "_id" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                whereClause, whereClauseArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            chatId = cursor.getInt(0);
        }
        closeCursor(cursor);
        return chatId;
    }

    /**
     * Unlike getIdUsingChatId it does not skip Inactive rows. IM chats go to the one-argument
     * version, which ignores profileID and always matches ''.
     */
    public long getChatId(String chatID, String profileId,
                          ZKChat.ZKChatType chatType) {

        long chatId = -1L;
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return -1L;
        }

        if (TextUtils.isEmpty(chatID)) {
            return -1L;
        }

        if (chatType == ZKChat.ZKChatType.IM) {
            return getChatId(chatID);
        }

        String whereClause = "chatID = ? AND profileID = ? AND chatType = ? AND user_id = ?";
        String[] whereClauseArgs = { chatID, profileId,
                String.valueOf(chatType.ordinal()), String.valueOf(userId) };
        String[] columns = { "_id" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                whereClause, whereClauseArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            chatId = cursor.getLong(0);
        }
        closeCursor(cursor);
        return chatId;
    }

    /**
     * Finds the _id of a plain IM chat (profileID '') in any state; -1 when nothing matches.
     */
    public long getChatId(String chatID) {

        long chatId = -1L;
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return -1L;
        }

        if (TextUtils.isEmpty(chatID)) {
            return -1L;
        }

        String whereClause = "chatID = ? AND profileID = ? AND user_id = ?";
        String[] whereClauseArgs = { chatID, "", String.valueOf(userId) };
        String[] columns = { "_id" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns, whereClause, whereClauseArgs,
                null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            chatId = cursor.getLong(0);
        }
        closeCursor(cursor);
        return chatId;
    }

    /**
     * Returns the stored countOfMsgsToBeFetched for a plain IM chat. -1 means an empty id, no
     * active user or no such chat, which keeps a missing chat apart from a real count of 0.
     */
    public int getChatFetchCount(String chatId) {

        int fetchCount = -1;
        if (TextUtils.isEmpty(chatId)) {
            return -1;
        }
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return -1;
        }

        String whereClause = "chatID = ? AND profileID = ? AND user_id = ?";
        String[] whereClauseArgs = { chatId, "", String.valueOf(userId) };
        String[] columns = { "countOfMsgsToBeFetched" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                whereClause, whereClauseArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            fetchCount = cursor.getInt(0);
        }
        closeCursor(cursor);
        return fetchCount;
    }

    /**
     * Returns null both when no user is active and when no row has this _id.
     */
    public String getChatIdByPK(long pkId) {

        String chatId = null;
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }
        String whereClause = "_id = ? AND user_id = ?";
        String[] whereClauseArgs = { String.valueOf(pkId) , String.valueOf(userId)};
        String[] columns = { "chatID" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                whereClause, whereClauseArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            chatId = cursor.getString(0);
        }
        closeCursor(cursor);
        return chatId;
    }

    /**
     * The stored integer goes through getChatType, so a negative stored value becomes the first
     * chat type instead of throwing.
     */
    public ZKChat.ZKChatType getChatTypeById(long pkId) {

        ZKChat.ZKChatType chatType = null;
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }
        String whereClause = "_id = ? AND user_id = ?";
        String[] whereClauseArgs = { String.valueOf(pkId) , String.valueOf(userId)};
        String[] columns = { "chatType" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                whereClause, whereClauseArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            chatType = getChatType(cursor.getInt(0));
        }
        closeCursor(cursor);
        return chatType;
    }

    /**
     * Reads the first row with this chatID for the active user, whatever its profile or state, as
     * a full ZKChatImpl; null when nothing matches.
     */
    public ZKChatImpl getChat(String chatId) {

        ZKChatImpl chat = null;
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }
        String whereClause = "chatID = ? AND user_id = ?";
        String[] whereClauseArgs = { chatId , String.valueOf(userId)};
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", null, whereClause, whereClauseArgs,
                null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            chat = readChatFromCursor(cursor);
        }
        closeCursor(cursor);
        return chat;
    }

    /**
     * Full row by _id, limited to the active user's rows; null when no user is active or the id is
     * not found.
     */
    public ZKChatImpl getChatById(long pkId) {

        ZKChatImpl chat = null;
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }
        String whereClause = "_id = ? AND user_id = ?";
        String[] whereClauseArgs = { String.valueOf(pkId) , String.valueOf(userId)};
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", null, whereClause, whereClauseArgs,
                null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            chat = readChatFromCursor(cursor);
        }
        closeCursor(cursor);
        return chat;
    }

    /**
     * "fetchingState < Ready" selects every fetching state whose ordinal comes before Ready. The
     * order by lastMsgTS DESC with a limit of "1" returns only the most recent such chat, or null
     * if none is left.
     */
    public ZKChatImpl getChatWhichHasNotCompletedReInstallation() {

        ZKChatImpl chat = null;
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }
        String whereClause = "user_id = ? AND (fetchingState < ? )";
        String[] whereClauseArgs = { String.valueOf(userId),
                String.valueOf(ZKChat.ZKChatFetchingState.Ready.ordinal())};
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", null, whereClause, whereClauseArgs,
                null, null, "lastMsgTS DESC", "1");
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            chat = readChatFromCursor(cursor);
        }
        closeCursor(cursor);
        return chat;
    }

    /**
     * Any stored value above 0 counts as a group; a missing row or no active user gives false.
     */
    public boolean isGroupChat(long chatPkId) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return false;
        }

        int isGroup = 0;
        String selection = "_id = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(chatPkId), String.valueOf(userId)};
        String[] columns = { "isGroupChat" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns, selection,
                selectionArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            isGroup = cursor.getInt(0);
        }
        closeCursor(cursor);
        return isGroup > 0;
    }

    /**
     * Returns null when no user is active but an empty list when the query gives no cursor, so
     * callers must handle both. moveToNext starts before the first row and so visits every row.
     */
    public ArrayList<BriefChatInfo> readDeletingChatsBriefInfo() {

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }

        Cursor c = queryChatsByState(ZKChat.ZKChatState.Deleting);
        if (c == null) {
            return new ArrayList<BriefChatInfo>(0);
        }
        int count = c.getCount();
        ArrayList<BriefChatInfo> answer = new ArrayList<BriefChatInfo>(count);
        while (c.moveToNext()) {
            BriefChatInfo cur = innerReadBriefInfoFromCursor(c);
            answer.add(cur);
        }
        c.close();
        return answer;
    }

    /**
     * Shared query for one state: private chats are left out and the newest lastMsgTS comes first.
     * The caller must close the cursor.
     */
    private Cursor queryChatsByState(ZKChat.ZKChatState state) {

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }

        String selection = "state == ? AND (isPrivateChat = 0 OR isPrivateChat is null) AND user_id = ?";
        String[] selectionArgs = { String.valueOf(state.ordinal()) , String.valueOf(userId)};
        return ZKIMDataManager.getInstance().query("Chat", null, selection, selectionArgs,
                null, null, "lastMsgTS DESC");
    }

    /**
     * Lists group chats in state Created. This query has no isPrivateChat filter, so private group
     * chats are included. It returns null when no user is active.
     */
    public ArrayList<BriefChatInfo> getCreatedGroupChatsBriefInfo() {

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }

        String selection = "state = ? AND isGroupChat = ? AND user_id = ?";
        String[] selectionArgs = {
                String.valueOf(ZKChat.ZKChatState.Created.ordinal()),
                "1", String.valueOf(userId) };

        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", null,
                selection, selectionArgs, null, null,
                "lastMsgTS DESC");

        if (cursor == null) {
            return new ArrayList<BriefChatInfo>(0);
        }
        int count = cursor.getCount();
        ArrayList<BriefChatInfo> answer = new ArrayList<BriefChatInfo>(count);
        while (cursor.moveToNext()) {
            BriefChatInfo cur = innerReadBriefInfoFromCursor(cursor);
            answer.add(cur);
        }
        cursor.close();

        return answer;
    }

    /**
     * The chat's messages are removed through IMMessageDAO before the row itself. The return value
     * counts only the Chat rows deleted, which is 0 if the _id is not the active user's.
     */
    public int deleteChat(long chatId) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        String selection = "_id = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(chatId) , String.valueOf(userId)};
        IMMessageDAO.getInstance().deleteMessageByChatId(chatId);
        return ZKIMDataManager.getInstance().delete("Chat", selection, selectionArgs);
    }

    /**
     * Deletes the active user's Chat rows first and then calls IMMessageDAO.deleteAllMessage.
     */
    public void deleteAllChat() {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        String selection = "user_id = ?";
        String[] selectionArgs = {String.valueOf(userId)};
        ZKIMDataManager.getInstance().delete("Chat", selection,
                selectionArgs);
        IMMessageDAO.getInstance().deleteAllMessage();

    }

    /**
     * The total badge comes from getBatchCount for this profile and type. Chats with a non-zero
     * badge are then walked newest first, and each adds up to its own badge count of latest
     * messages from others, until count messages are collected. Example: count 5 and badges 3 and
     * 4 give 3 messages plus 2. A count of 0 is never matched, because the running total is
     * checked only after it reaches 1, so every badge message is collected. It returns null when
     * no messages are gathered.
     */
    public ZKBadgeInfo getBadgeDetails(String profileID,
                                       ZKChat.ZKChatType chatType, int count) {
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }

        ZKBadgeInfo badgeInfo = new ZKBadgeInfo();
        int badgeCount = getBatchCount(profileID, chatType);
        badgeInfo.setBadgeCount(badgeCount);
        badgeInfo.setProfileId(profileID);
        badgeInfo.setChatType(chatType);
        // Query the chats that have unread messages
        String selection = "profileID = ? AND chatType = ? AND badge != ? AND user_id = ?";
        String[] selectionArgs = { profileID,
                String.valueOf(chatType.ordinal()), "0", String.valueOf(userId) };

        Cursor c = ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null, "lastMsgTS DESC");

        // A null cursor drops the badge total computed above and returns null.
        if (c == null)
            return null;
        IMMessageDAO messageDAO = IMMessageDAO.getInstance();

        ArrayList<ZKMessage> messages = new ArrayList<ZKMessage>();
        if (c.getCount() > 0) {
            // chatId stays -1 unless exactly one row matched the query, so callers get a single
            // chat id only when there is no doubt which chat the badge belongs to.
            badgeInfo.setChatId(-1L);
            boolean isOneChat = false;
            if (c.getCount() == 1) {
                isOneChat = true;
            }
            int totalMessagesFetched = 0;
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                ZKChatImpl chatItem = readChatFromCursor(c);
                // This query has no state filter, so Deleting chats are skipped here instead; if
                // the only matching row is Deleting, chatId stays -1.
                if (chatItem == null
                        || chatItem.getChatState() == ZKChat.ZKChatState.Deleting) {
                    continue;
                }
                if (isOneChat) {
                    badgeInfo.setChatId(chatItem.getId());
                }
                int fetchCount = chatItem.getBadge();
                ArrayList<ZKMessage> messageItems = messageDAO
                        .getLatestMessages(chatItem.getId(), fetchCount,
                                ZKMessage.ZKMessageSenderType.Others);
                if (messageItems != null && messageItems.size() > 0) {
                    for (int fetched = 0; fetched < messageItems.size(); fetched++) {
                        messages.add(messageItems.get(fetched));
                        totalMessagesFetched++;
                        // This break ends only the inner loop; the check after it is what ends the
                        // walk over the chats.
                        if (totalMessagesFetched == count) {
                            break;
                        }
                    }
                }

                if (totalMessagesFetched == count) {
                    break;
                }
            }

            c.close();
            if (messages.size() > 0) {
                badgeInfo.setLastFewMessages(messages);
                return badgeInfo;
            } else {
                return null;
            }
        } else {
            c.close();
            return null;
        }

    }

    /**
     * IM version of badge details. The total comes from getIMBatchCount, Deleting chats are left
     * out by the query itself, and only chats with an empty profileID are used.
     */
    public ZKBadgeInfoOfIM getBadgeDetails(int count) {
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }

        ZKBadgeInfoOfIM badgeInfo = new ZKBadgeInfoOfIM();
        int badgeCount = getIMBatchCount();
        badgeInfo.setBadgeCount(badgeCount);
        // Query the chats that have unread messages
        String selection = "badge != ? AND state != ? AND profileID = ? AND user_id = ?";
        String[] selectionArgs = { "0", String.valueOf(ZKChat.ZKChatState.Deleting.ordinal()),
                "", String.valueOf(userId)};

        Cursor c = ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null, "lastMsgTS DESC");

        if (c == null)
            return null;
        IMMessageDAO messageDAO = IMMessageDAO.getInstance();

        ArrayList<ZKMessage> messages = new ArrayList<ZKMessage>();
        if (c.getCount() > 0) {
            badgeInfo.setChatId(-1L);
            boolean isOneChat = false;
            if (c.getCount() == 1) {
                isOneChat = true;
            }
            int totalMessagesFetched = 0;
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                ZKChatImpl chatItem = readChatFromCursor(c);
                if (chatItem == null
                        || chatItem.getChatState() == ZKChat.ZKChatState.Deleting) {
                    continue;
                }
                if (isOneChat) {
                    badgeInfo.setChatId(chatItem.getId());
                }
                // Each chat's fetch is capped at the messages still needed. With count 5 and 3
                // already collected, a chat with badge 4 asks for only 2.
                int fetchCount = chatItem.getBadge();
                if (fetchCount > (count - totalMessagesFetched)) {
                    fetchCount = count - totalMessagesFetched;
                }

                ArrayList<ZKMessage> messageItems = messageDAO
                        .getLatestMessages(chatItem.getId(), fetchCount,
                                ZKMessage.ZKMessageSenderType.Others);
                if (messageItems != null && messageItems.size() > 0) {
                    for (int fetched = 0; fetched < messageItems.size(); fetched++) {
                        messages.add(messageItems.get(fetched));
                        totalMessagesFetched++;
                        if (totalMessagesFetched == count) {
                            break;
                        }
                    }
                }

                if (totalMessagesFetched == count) {
                    break;
                }
            }

            closeCursor(c);
            if (messages.size() > 0) {
                badgeInfo.setLastFewMessages(messages);
                return badgeInfo;
            } else {
                return null;
            }
        } else {
            c.close();
            return null;
        }

    }

    /**
     * Sets the name of one row by _id, even to null or empty; returns the number of rows changed.
     */
    public int updateChatName(long chatId, String chatName) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        String selection = "_id = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(chatId) , String.valueOf(userId)};
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", chatName);
        return ZKIMDataManager.getInstance().update(
                "Chat", contentValues, selection,
                selectionArgs);
    }

    /**
     * Unlike updateChatName, an empty name returns -1 and leaves the row alone, and a negative id
     * returns 0 without a query.
     */
    public int updateChatNameLocally(long chatID, String chatName) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        if (TextUtils.isEmpty(chatName)) {
            return -1;
        }
        if (chatID < 0) {
            return 0;
        }
        int result = 0;
        ContentValues contentValues = new ContentValues();
        if (!TextUtils.isEmpty(chatName)) {
            contentValues.put("name", chatName);
        }

        if (contentValues.size() > 0) {
            String selection = "_id = ? AND user_id = ?";
            String[] selectionArgs = { String.valueOf(chatID) , String.valueOf(userId)};
            result = ZKIMDataManager.getInstance().update(
                    "Chat", contentValues, selection,
                    selectionArgs);
        }
        return result;
    }

    /**
     * Writes countOfMsgsToBeFetched for every row with this chatID for the user, whatever its
     * profile; nothing is returned.
     */
    public void updateFetchingCount(String chatId, int count) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        String selection = "chatID = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(chatId) , String.valueOf(userId)};
        ContentValues chatValues = new ContentValues();
        chatValues.put("countOfMsgsToBeFetched",
                count);

        ZKIMDataManager.getInstance().update("Chat",
                chatValues, selection, selectionArgs);
    }

    /**
     * The pending count follows the new state: Ready resets it to 0, Paginating sets it to 15, and
     * any other state leaves it as it is. It returns -1 when no user is active, otherwise the
     * number of rows changed.
     */
    public int updateFetchingState(String chatId,
                                   ZKChat.ZKChatFetchingState fetchingState) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return -1;
        }

        String selection = "chatID = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(chatId) , String.valueOf(userId)};
        ContentValues chatValues = new ContentValues();
        chatValues.put("fetchingState",
                fetchingState.ordinal());

        if (fetchingState == ZKChat.ZKChatFetchingState.Ready) {
            chatValues.put(
                    "countOfMsgsToBeFetched", 0);
        } else if (fetchingState == ZKChat.ZKChatFetchingState.Paginating) {
            chatValues.put(
                    "countOfMsgsToBeFetched",
                    15);
        }

        return ZKIMDataManager.getInstance().update("Chat",
                chatValues, selection, selectionArgs);
    }

    /**
     * Stamps the current time in whole seconds (currentTimeMillis / 1000), which
     * readChatFromCursor later parses back as a long.
     */
    public int updateChatConfigUpdatedTS(String chatId) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        String selection = "chatID = ? AND user_id = ?";
        String[] selectionArgs = { chatId , String.valueOf(userId)};
        ContentValues chatValues = new ContentValues();
        chatValues.put("chatConfigUpdatedTS",
                System.currentTimeMillis() / 1000);

        return ZKIMDataManager.getInstance().update("Chat",
                chatValues, selection, selectionArgs);
    }

    /**
     * Builds a ZKChatImpl from a full-row cursor at its current position. For each row with a
     * lastSender it also asks ZKContactsManagerImpl for matching contacts and takes the first
     * match's id and display name; with no match, the participant has only the number.
     */
    public ZKChatImpl readChatFromCursor(Cursor cursor) {

        ZKChatImpl chat = new ZKChatImpl();
        chat.setId(cursor.getInt(FIELD_IM_CHAT_PK_ID_INDEX));
        chat.setChatId(cursor.getString(FIELD_IM_CHAT_CHATID_INDEX));
        chat.setProfileId(cursor.getString(FIELD_IM_CHAT_PROFILE_ID_INDEX));
        String lastSender = cursor.getString(FIELD_IM_CHAT_LASTSENDER_INDEX);
        if (!TextUtils.isEmpty(lastSender)) {
            ZKParticipant participant = new ZKParticipant();
            participant.setMobileNumber(lastSender);
            List<ZKContact> contacts = ZKContactsManagerImpl.getInstance()
                    .getContactsMatchingPhoneNumber(lastSender);
            if (contacts != null && contacts.size() > 0) {
                participant.setContactId(contacts.get(0).getContactId());
                participant.setDisplayName(contacts.get(0).getDisplayName());
            }
            chat.setLastSender(participant);
        }
        int isGroup = cursor.getInt(FIELD_IM_CHAT_ISGROUPCHAT_INDEX);
        String name = cursor.getString(FIELD_IM_CHAT_NAME_INDEX);
        chat.setIsGroupChat(isGroup != 0);

        chat.setName(name);
        chat.setBadge(cursor.getInt(FIELD_IM_CHAT_BADGE_INDEX));
        chat.setLastMsgBody(cursor.getString(FIELD_IM_CHAT_LASTMSGBODY_INDEX));
        chat.setChatState(getChatState(cursor.getInt(FIELD_IM_CHAT_STATE_INDEX)));

        // Timestamps are set only when the TEXT column is non-empty, so chats without a value keep
        // ZKChatImpl's own defaults instead of getting 0.
        String ts = cursor.getString(FIELD_IM_CHAT_LASTMSGTS_INDEX);
        if (!TextUtils.isEmpty(ts)) {
            chat.setLastMsgTS(Long.parseLong(ts));
        }

        String activatedTs = cursor.getString(FIELD_ACTIVATED_TIME_INDEX);
        if (!TextUtils.isEmpty(activatedTs)) {
            chat.setActivatedTime(Long.parseLong(activatedTs));
        }

        // Only a stored 1 sets the bookmark flag; 0 and any other value give false.
        int isUnRead = cursor.getInt(FIELD_IM_CHAT_ISBOOKMARKED_INDEX);
        chat.setBookMarked(isUnRead == 1);

        int chatType = cursor.getInt(FIELD_IM_CHAT_CHAT_TYPE_INDEX);
        chat.setChatType(getChatType(chatType));

        String configTS = cursor.getString(FIELD_IM_CHAT_CONFIG_UPDATED_TS_INDEX);
        if(!TextUtils.isEmpty(configTS)) {
            chat.setChatConfigUpdatedTS(Long.parseLong(configTS));
        }

        chat.setChatDescription(cursor.getString(FIELD_IM_CHAT_DESCRIPTION_INDEX));

        int fetchState = cursor.getInt(FIELD_IM_CHAT_FETCHING_STATE_INDEX);
        int expectedNumberOfMsgs = cursor.getInt(FIELD_IM_CHAT_COUNT_OF_MSF_FETCHED_INDEX);
        cursor.getInt(FIELD_IM_CHAT_ISPRIVATECHAT_INDEX);
        cursor.getInt(FIELD_IM_CHAT_COUNT_OF_MSF_FETCHED_INDEX);
        // Negative stored values are clamped to 0 before indexing values(), so they read as the
        // first fetching state instead of throwing.
        fetchState = fetchState >= 0 ? fetchState : 0;
        chat.setChatFetchingState(ZKChat.ZKChatFetchingState.values()[fetchState]);
        // The stored countOfMsgsToBeFetched is handed to the chat as its messaged-fetched count;
        // the update methods count this value down by one per message.
        chat.setMessagedFetchedCount(expectedNumberOfMsgs);
        chat.setUserJid(cursor.getString(FIELD_IM_CHAT_USER_INDEX));
        return chat;
    }

    /**
     * Maps the stored integers 0 to 6 to states one by one. Any other value, such as -1 or 7,
     * falls back to Creating instead of throwing.
     */
    public static ZKChat.ZKChatState getChatState(int nState) {
        ZKChat.ZKChatState state = ZKChat.ZKChatState.Creating;
        switch (nState) {
            case 0:
                state = ZKChat.ZKChatState.Creating;
                break;
            case 1:
                state = ZKChat.ZKChatState.Created;
                break;
            case 2:
                state = ZKChat.ZKChatState.Deleting;
                break;
            case 3:
                state = ZKChat.ZKChatState.Leaving;
                break;
            case 4:
                state = ZKChat.ZKChatState.Left;
                break;
            case 5:
                state = ZKChat.ZKChatState.Inactive;
                break;
            case 6:
                state = ZKChat.ZKChatState.ReadOnly;
                break;
        }
        return state;
    }

    /**
     * A negative stored type is clamped to 0, so -1 reads as values()[0]. A value past the last
     * constant still throws ArrayIndexOutOfBoundsException.
     */
    public static ZKChat.ZKChatType getChatType(int type) {

        type = type < 0 ? 0 : type;

        return ZKChat.ZKChatType.values()[type];
    }

    /**
     * Returns the raw stored state of the first row with this chatID, whatever its profile; -1
     * means no active user or no such chat.
     */
    public int getCurrentStateOfChat(String chatID) {

        int iState = -1;
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return iState;
        }

        String whereClause = "chatID = ? AND user_id = ?";
        String[] whereClauseArgs = { String.valueOf(chatID) , String.valueOf(userId)};
        String[] columns = { "state" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                whereClause, whereClauseArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            iState = cursor.getInt(0);
        }
        closeCursor(cursor);
        return iState;
    }

    public boolean isActiveChat(String chatId, String profileId,
                                ZKChat.ZKChatType chatType) {
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return false;
        }

        if (TextUtils.isEmpty(chatId)) {
            return false;
        }

        // state stays -1 when no row matches, and -1 is not 5, so an unknown chat reports true;
        // only a row in the inactive state gives false.
        long state = -1;

        String selection = "chatID = ? AND profileID = ? AND chatType = ? AND user_id = ?";
        String[] selectionArgs = { chatId, profileId,
                String.valueOf(chatType.ordinal()),String.valueOf(userId) };

        String[] columns = { "state" };

        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                selection, selectionArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            state = cursor.getInt(0);
        }

        closeCursor(cursor);
        // 5 is the stored state of an inactive chat
        return state != 5L;
    }

    /**
     * True when a non-Inactive row with this chatID and type exists for the user, whatever its
     * profileID.
     */
    public boolean isChatExits(String chatId, ZKChat.ZKChatType chatType) {
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return false;
        }

        boolean isAvailable = false;

        String selection = "chatID = ? AND state != ? AND chatType = ? AND user_id = ?";

        String[] selectionArgs = {
                chatId,
                String.valueOf(ZKChat.ZKChatState.Inactive.ordinal()),
                String.valueOf(chatType.ordinal()) ,String.valueOf(userId)};

        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isAvailable = true;
            }
            cursor.close();
        }
        return isAvailable;
    }

    /**
     * The JID version of the existence check. It also ignores profileID, while getIdUsingUserJID,
     * which createChatWithUserJID calls next, matches only profileID ''.
     */
    public boolean isChatExitsWithUserJID(String userJid,
                                          ZKChat.ZKChatType chatType) {
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return false;
        }

        boolean isAvailable = false;

        String selection = "user = ? AND state != ? AND chatType = ? AND user_id = ?";

        String[] selectionArgs = { userJid,
                String.valueOf(ZKChat.ZKChatState.Inactive.ordinal()),
                String.valueOf(chatType.ordinal()) , String.valueOf(userId)};

        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isAvailable = true;
            }
            cursor.close();
        }
        return isAvailable;
    }

    /**
     * With a null projection, column 0 is _id, the first column of the table, so getLong(0) is the
     * chat's primary key. Inactive rows are ignored, and -1 means no match or no active user.
     */
    public long getIdOfExistingChat(String chatId, String profileID,
                                  ZKChat.ZKChatType chatType) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return -1L;
        }

        String selection = "chatID = ? AND state != ? AND profileID = ? AND chatType = ? AND user_id = ?";

        String[] selectionArgs = { chatId,
                String.valueOf(ZKChat.ZKChatState.Inactive.ordinal()),profileID,
                String.valueOf(chatType.ordinal()),String.valueOf(userId)};

        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null, null);

        long chatPkId = -1;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                chatPkId = cursor.getLong(0);
                cursor.close();
                return chatPkId;
            }
            cursor.close();
        }
        return chatPkId;
    }

    /**
     * Matches rows in any state, Inactive included; createChat uses it after the non-Inactive
     * lookup has failed, to detect a chat that only needs reactivating.
     */
    private boolean isChatAlreadyExitsIncludingInActive(String chatId,
                                                        String profileId, ZKChat.ZKChatType chatType) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return false;
        }

        String selection = "chatID = ? AND profileID = ? AND chatType = ? AND user_id = ?";

        String[] selectionArgs = { chatId, profileId,
                String.valueOf(chatType.ordinal()), String.valueOf(userId)};

        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count > 0;
    }

    /**
     * Counts the active user's chats whose fetching state is Loading; it fetches full rows only to
     * take their count.
     */
    public int getTotalLoadingChats() {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        int count = 0;
        String selection = "fetchingState = ? AND user_id = ?";
        Cursor c = ZKIMDataManager.getInstance().query("Chat", null, selection,
                new String[] { String
                        .valueOf(ZKChat.ZKChatFetchingState.Loading.ordinal()) , String.valueOf(userId)},
                null, null, "lastMsgTS DESC");
        if (c == null)
            return 0;

        count = c.getCount();
        closeCursor(c);
        return count;
    }

    /**
     * Returns null when no user is active and an empty list when the query gives no cursor; chats
     * come newest first and are read in full with readChatFromCursor.
     */
    public ArrayList<ZKChat> getReInstallationPendingChats() {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }

        // Chats whose fetching is not ready yet and which are not being deleted
        String selection = "fetchingState < ? AND state != ? AND user_id = ?";
        String[] selectionArgs = {
                String.valueOf(ZKChat.ZKChatFetchingState.Ready.ordinal()),
                String.valueOf(ZKChat.ZKChatState.Deleting.ordinal()) , String.valueOf(userId)};
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null, "lastMsgTS DESC");
        ArrayList<ZKChat> ChatList = new ArrayList<ZKChat>();

        if (cursor == null) {
            return ChatList;
        }

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            ZKChat chat = readChatFromCursor(cursor);
            ChatList.add(chat);
        }
        closeCursor(cursor);
        return ChatList;
    }

    /**
     * The finished counterpart: chats already in Ready that are not Deleting, newest first.
     */
    public ArrayList<ZKChat> getReInstallationCompletedChats() {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }

        String selection = "fetchingState = ? AND state != ? AND user_id = ?";
        String[] selectionArgs = {
                String.valueOf(ZKChat.ZKChatFetchingState.Ready.ordinal()),
                String.valueOf(ZKChat.ZKChatState.Deleting.ordinal()) , String.valueOf(userId)};
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null, "lastMsgTS DESC");
        ArrayList<ZKChat> list = new ArrayList<ZKChat>();

        if (cursor == null) {
            return list;
        }

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            ZKChat chat = readChatFromCursor(cursor);
            list.add(chat);
        }
        closeCursor(cursor);
        return list;
    }

    /**
     * Counts the same rows as getReInstallationCompletedChats without building chat objects.
     */
    public int getTotalReInstallationCompletedChats() {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        String selection = "fetchingState = ? AND state != ? AND user_id = ?";
        String[] selectionArgs = {
                String.valueOf(ZKChat.ZKChatFetchingState.Ready.ordinal()),
                String.valueOf(ZKChat.ZKChatState.Deleting.ordinal()) , String.valueOf(userId)};
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null, "lastMsgTS DESC");

        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        closeCursor(cursor);
        return count;
    }

    /**
     * Counts the pending chats using only the _id column, because the rows are only counted.
     */
    public int getTotalReInstallationPendingChats() {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        String selection = "fetchingState < ? AND state != ? AND user_id = ?";
        String[] selectionArgs = {
                String.valueOf(ZKChat.ZKChatFetchingState.Ready.ordinal()),
                String.valueOf(ZKChat.ZKChatState.Deleting.ordinal()) , String.valueOf(userId)};
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", new String[]{"_id"}, selection,
                selectionArgs, null, null, null);

        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        closeCursor(cursor);
        return count;
    }

    /**
     * Falls back to Initialized both when no user is active and when the chat is missing, so
     * callers cannot tell those cases from a stored Initialized value.
     */
    public ZKChat.ZKChatFetchingState getChatWithFetchingState(String chatId) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return ZKChat.ZKChatFetchingState.Initialized;
        }
        String whereClause = "chatID = ? AND user_id = ?";
        String[] whereClauseArgs = { chatId, String.valueOf(userId)};
        String[] columns = { "fetchingState" };
        ZKChat.ZKChatFetchingState state = ZKChat.ZKChatFetchingState.Initialized;
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns, whereClause,
                whereClauseArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int result = cursor.getInt(0);
            result = result >= 0 ? result : 0;
            state = ZKChat.ZKChatFetchingState.values()[result];
        }
        closeCursor(cursor);
        return state;
    }

    /**
     * Fills only the id, chatID, JID, state, fetching state and fetched count; every other field
     * of the returned chat keeps ZKChatImpl's default. It returns null when the chat is missing.
     */
    public ZKChatImpl getChatWithFetchingStateAndFetchedCount(String chatId) {

        ZKChatImpl chat = null;
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }
        String whereClause = "chatID = ? AND user_id = ?";
        String[] whereClauseArgs = { chatId, String.valueOf(userId)};
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", null, whereClause,
                whereClauseArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            chat = new ZKChatImpl();
            chat.setId(cursor.getInt(FIELD_IM_CHAT_PK_ID_INDEX));
            chat.setChatId(cursor.getString(FIELD_IM_CHAT_CHATID_INDEX));
            chat.setUserJid(cursor.getString(FIELD_IM_CHAT_USER_INDEX));
            chat.setChatState(getChatState(cursor.getInt(FIELD_IM_CHAT_STATE_INDEX)));
            int result = cursor.getInt(FIELD_IM_CHAT_FETCHING_STATE_INDEX);
            int fetchedCount = cursor.getInt(FIELD_IM_CHAT_COUNT_OF_MSF_FETCHED_INDEX);
            result = result >= 0 ? result : 0;
            ZKChat.ZKChatFetchingState state = ZKChat.ZKChatFetchingState.values()[result];
            chat.setChatFetchingState(state);
            chat.setMessagedFetchedCount(fetchedCount);
        }
        closeCursor(cursor);
        return chat;
    }

    /**
     * Writes the description for every row with this chatID for the user; a null description is
     * stored as NULL.
     */
    public int updateChatDescription(String chatId, String chatDescription) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        String selection = "chatID = ? AND user_id = ?";
        String[] selectionArgs = { chatId , String.valueOf(userId)};
        ContentValues contentValues = new ContentValues();
        contentValues.put("chatDescription", chatDescription);
        return ZKIMDataManager.getInstance().update("Chat", contentValues, selection, selectionArgs);
    }

    /**
     * Writes both URLs in one update, so passing null for one of them clears that column.
     */
    public int updateAvatarUrl(String chatId, String avatarUrl,String avatarThumbnailUrl) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        String selection = "chatID = ? AND user_id = ?";
        String[] selectionArgs = { chatId , String.valueOf(userId)};
        ContentValues contentValues = new ContentValues();
        contentValues.put("chatAvatarURL", avatarUrl);
        contentValues.put("chatThumbnailURL", avatarThumbnailUrl);
        return ZKIMDataManager.getInstance().update("Chat", contentValues, selection, selectionArgs);
    }

    /**
     * Stores the flag as 1 or 0 in isUnread on the row with this _id.
     */
    public void updateReadStatus(long chatid, boolean isUnread) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        String selection = "_id = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(chatid) , String.valueOf(userId)};
        ContentValues contentValues = new ContentValues();
        contentValues.put("isUnread", isUnread ? 1 : 0);
        ZKIMDataManager.getInstance().update("Chat",
                contentValues, selection, selectionArgs);
    }

    /**
     * Only sets the flag; the participants string and state are left untouched.
     */
    public void updateAsGroupChat(long pkId) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        String selection = "_id = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(pkId), String.valueOf(userId) };
        ContentValues contentValues = new ContentValues();
        contentValues.put("isGroupChat", 1);
        ZKIMDataManager.getInstance().update("Chat",
                contentValues, selection, selectionArgs);
    }

    // Private chats are left out of the chat list queries
    public void markChatAsPrivate(String chatId) {

        // Changes every row with this chatID for the user, whatever its profile or type; the
        // change has no undo here.
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        String selection = "chatID = ? AND user_id = ?";
        String[] selectionArgs = { chatId, String.valueOf(userId)};
        ContentValues contentValues = new ContentValues();
        contentValues.put("isPrivateChat", 1);
        ZKIMDataManager.getInstance().update("Chat",
                contentValues, selection, selectionArgs);
    }

    /**
     * Sets state to Created whatever the current state is, Deleting or Left included, for the
     * exact chatID, profile and type.
     */
    public void markChatAsActive(String chatId, String profileId,
                                 ZKChat.ZKChatType chatType) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        String selection = "chatID = ? AND profileID = ? AND chatType = ? AND user_id = ?";
        String[] selectionArgs = { chatId,
                profileId, String.valueOf(chatType.ordinal()), String.valueOf(userId)
        };

        ContentValues contentValues = new ContentValues();
        contentValues.put("state",
                ZKChat.ZKChatState.Created.ordinal());
        ZKIMDataManager.getInstance().update("Chat",
                contentValues, selection, selectionArgs);
    }

    /**
     * Only the fetching state changes: countOfMsgsToBeFetched keeps its value, unlike
     * updateFetchingState(Ready), which resets it to 0.
     */
    public void markAllPaginatingStateToReady() {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        String selection = "fetchingState = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(ZKChat.ZKChatFetchingState.Paginating.ordinal()),
                String.valueOf(userId) };
        ContentValues contentValues = new ContentValues();
        contentValues.put("fetchingState",
                ZKChat.ZKChatFetchingState.Ready.ordinal());
        ZKIMDataManager.getInstance().update("Chat",
                contentValues, selection, selectionArgs);
    }

    /**
     * Goes ahead only if readChatBriefInfo finds the IM chat; since the JID passed there is empty,
     * no chatID is written into any row along the way. State and fetching state are changed in one
     * update, then the participants cache is cleared. It returns the number of rows changed.
     */
    public int markChatAsLeft(String chatId) {

        if (TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        String profileID = "";

        BriefChatInfo briefChatInfo = readChatBriefInfo(chatId, profileID,
                ZKChat.ZKChatType.IM);
        if (briefChatInfo == null)
            return 0;

        ContentValues chatValues = new ContentValues();
        chatValues.put("state",
                ZKChat.ZKChatState.Left.ordinal());

        chatValues.put(
                "fetchingState",
                ZKChat.ZKChatFetchingState.ConfigurationFetched
                        .ordinal());
        String selection = "chatID = ? AND user_id = ?";
        String[] selectionArgs = {chatId, String.valueOf(userId)};
        int result = ZKIMDataManager.getInstance().update("Chat",
                chatValues, selection,
                selectionArgs);

        ZKChatImpl.clearParticipantsCache();

        return result;
    }

    /**
     * Uses the registered phone number, with no "+" added, as the chatID of the user's own chat
     * and sets its fetching state to Ready.
     */
    public void markSelfChatToReady() {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        String selection = "chatID = ? AND user_id = ?";
        String[] selectionArgs = { ZKAccountManagerImpl.getInstance()
                .getRegisteredPhoneNumber(), String.valueOf(userId)};
        ContentValues contentValues = new ContentValues();
        contentValues.put("fetchingState",
                ZKChat.ZKChatFetchingState.Ready.ordinal());

        ZKIMDataManager.getInstance().update("Chat",
                contentValues, selection, selectionArgs);
    }

    /**
     * Rebuilds the summary columns from IMMessageDAO's last message. A last message in Deleting
     * counts as no message: lastSender and lastMsgBody are cleared, while lastMsgTS and lastMsg
     * keep their old values. It never changes the badge.
     */
    public void updateLastMessage(long chatPkId, int expectedNumberOfMsgs) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        ZKMessageImpl lastMessage = IMMessageDAO.getInstance()
                .getLastMessageByChatId(chatPkId, false);

        String selection = "_id = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(chatPkId), String.valueOf(userId)};
        ContentValues contentValues = new ContentValues();

        if (lastMessage != null
                && lastMessage.getState() == ZKMessage.ZKMessageState.Deleting) {
            lastMessage = null;
        }

        if (lastMessage != null) {
            // System messages get an empty sender, which the sender-type queries treat as "no last
            // sender".
            if (lastMessage.getSenderType() == ZKMessage.ZKMessageSenderType.System) {
                contentValues.put("lastSender", "");
            } else {
                if (lastMessage.getSender() != null
                        && lastMessage.getSender().getMobileNumber() != null) {
                    contentValues.put("lastSender", lastMessage.getSender()
                            .getMobileNumber());
                } else {
                    contentValues.put("lastSender", "");
                }

            }

            contentValues.put("lastMsgTS",
                    lastMessage.getCreationTimestamp());

            // The pending count is written only when a positive value is passed; 0 or less leaves
            // the column untouched.
            if (expectedNumberOfMsgs > 0) {
                contentValues.put(
                        "countOfMsgsToBeFetched",
                        expectedNumberOfMsgs);
            }

            // A positive validFor hides the body behind the fixed text "Secure Message". Otherwise
            // an attachment with an empty body shows its type value, passed through
            // Utility.capitalizeFirstChar, followed by " Attachment".
            if (lastMessage.getValidFor() > 0) {
                contentValues.put("lastMsgBody",
                        "Secure Message");
            } else {
                contentValues.put("lastMsgBody",
                        lastMessage.getBody());
                if (lastMessage.getAttachmentType() != ZKMessage.ZKAttachmentType.NONE
                        && TextUtils.isEmpty(lastMessage.getBody())) {
                    contentValues.put("lastMsgBody",
                            Utility.capitalizeFirstChar(lastMessage.getAttachmentType().getValue())+ " Attachment");
                }

            }

            contentValues.put("lastMsg",
                    lastMessage.getId());
        } else {
            contentValues.put("lastSender", "");
            contentValues.put("lastMsgBody", "");
        }

        ZKIMDataManager.getInstance().update("Chat",
                contentValues, selection, selectionArgs);
    }

    /**
     * Shorthand for the not-fetching case, which can raise the badge and lower the pending count.
     */
    public void updateLastMessageInChat(long chatPkId, boolean isSilentMessage,
                                        boolean isLiveMessage) {
        updateLastMessageInChat(chatPkId, false, isSilentMessage, isLiveMessage);
    }

    /**
     * Rebuilds the summary like updateLastMessage. When isFetching is false it also re-reads the
     * chat, so that it can raise the badge and lower the pending-fetch count. When isFetching is
     * true neither the badge nor the pending count changes.
     */
    public void updateLastMessageInChat(long chatPkId, boolean isFetching,
                                        boolean isSilentMessage, boolean isLiveMessage) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        ZKMessageImpl lastMessage = IMMessageDAO.getInstance()
                .getLastMessageByChatId(chatPkId, isFetching);

        String selection = "_id = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(chatPkId), String.valueOf(userId)};
        ContentValues contentValues = new ContentValues();

        if (lastMessage != null
                && lastMessage.getState() == ZKMessage.ZKMessageState.Deleting) {
            lastMessage = null;
        }

        if (lastMessage != null) {
            if (lastMessage.getSenderType() == ZKMessage.ZKMessageSenderType.System) {
                contentValues.put("lastSender", "");
            } else {
                if (lastMessage.getSender() != null
                        && lastMessage.getSender().getMobileNumber() != null) {
                    contentValues.put("lastSender", lastMessage.getSender()
                            .getMobileNumber());
                } else {
                    contentValues.put("lastSender", "");
                }

            }

            contentValues.put("lastMsgTS",
                    lastMessage.getCreationTimestamp());

            if (!isFetching) {

                ZKChatImpl chatToProcess = getChatById(chatPkId);
                // The badge rises by one only when the chat is Ready locally, is one-to-one or a
                // group that is not Left or Leaving, the message is not silent, and it is a live
                // message from others. Example: a live message from others in a Left group leaves
                // the badge unchanged.
                if (chatToProcess.getChatFetchingStateLocal() == ZKChat.ZKChatFetchingState.Ready
                        && (!chatToProcess.isGroupChat() ||
                        (chatToProcess.getChatState() != ZKChat.ZKChatState.Left
                        && chatToProcess.getChatState() != ZKChat.ZKChatState.Leaving))
                        && !isSilentMessage) {

                    if (lastMessage.getSenderType() == ZKMessage.ZKMessageSenderType.Others
                            && isLiveMessage) {
                        // The new badge is the stored value plus one, read just before the update.
                        int badgeCount = getBadgeByChatId(chatPkId);
                        contentValues.put("badge",
                                ++badgeCount);
                    }
                }

                int countOfMessagesToBeFetched = chatToProcess
                        .getMessagedFetchedCount();
                // Each non-fetching update lowers a positive pending count by one, for example 3
                // to 2, and never takes it below 0.
                if (countOfMessagesToBeFetched > 0) {
                    contentValues.put(
                            "countOfMsgsToBeFetched",
                            --countOfMessagesToBeFetched);
                }
            }

            if (lastMessage.getValidFor() > 0) {
                contentValues.put("lastMsgBody",
                        "Secure Message");
            } else {
                contentValues.put("lastMsgBody",
                        lastMessage.getBody());
                if (lastMessage.getAttachmentType() != ZKMessage.ZKAttachmentType.NONE
                        && TextUtils.isEmpty(lastMessage.getBody())) {
                    contentValues.put("lastMsgBody",
                            Utility.capitalizeFirstChar(lastMessage.getAttachmentType().getValue())+ " Attachment");
                }

            }

            contentValues.put("lastMsg",
                    lastMessage.getId());
        } else {
            contentValues.put("lastSender", "");
            contentValues.put("lastMsgBody", "");
        }

        ZKIMDataManager.getInstance().update("Chat",
                contentValues, selection, selectionArgs);
    }

    /**
     * Does the same update as updateLastMessageInChat, but from the BriefChatInfo snapshot the
     * caller passes in, without re-reading the chat. It returns early when chatInfo is null.
     */
    public void updateLastMessageOnNewMessage(boolean isFetchingProcess,
                                              long chatPkId, boolean isSilentMessage, boolean isLiveMessage,
                                              BriefChatInfo chatInfo) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        if (chatInfo == null) {
            return;
        }
        ZKMessageImpl lastMessage = IMMessageDAO.getInstance()
                .getLastMessageByChatId(chatPkId, false);

        String selection = "_id = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(chatPkId) , String.valueOf(userId)};
        ContentValues contentValues = new ContentValues();

        if (lastMessage != null
                && lastMessage.getState() == ZKMessage.ZKMessageState.Deleting) {
            lastMessage = null;
        }

        if (lastMessage != null) {
            if (lastMessage.getSenderType() == ZKMessage.ZKMessageSenderType.System) {
                contentValues.put("lastSender", "");
            } else {
                if (lastMessage.getSender() != null
                        && lastMessage.getSender().getMobileNumber() != null) {
                    contentValues.put("lastSender", lastMessage.getSender()
                            .getMobileNumber());
                } else {
                    contentValues.put("lastSender", "");
                }

            }

            contentValues.put("lastMsgTS",
                    lastMessage.getCreationTimestamp());

            // The badge rises for a live, non-silent message from others when the snapshot's
            // fetching state is Ready or a fetch is running. This version has no Left or Leaving
            // group check.
            if (lastMessage.getSenderType() == ZKMessage.ZKMessageSenderType.Others
                    && (chatInfo.fetchingState == ZKChat.ZKChatFetchingState.Ready || isFetchingProcess)
                    && !isSilentMessage && isLiveMessage) {
                int badgeCount = getBadgeByChatId(chatPkId);
                contentValues.put("badge", ++badgeCount);
            }

            // The decrement starts from the snapshot's messageFetchCount, not the current column,
            // so the written value is that snapshot value minus one.
            int countOfMessagesToBeFetched = chatInfo.messageFetchCount;
            if (countOfMessagesToBeFetched > 0) {
                contentValues.put(
                        "countOfMsgsToBeFetched",
                        --countOfMessagesToBeFetched);
            }

            if (lastMessage.getValidFor() > 0) {
                contentValues.put("lastMsgBody",
                        "Secure Message");
            } else {
                contentValues.put("lastMsgBody",
                        lastMessage.getBody());
                if (lastMessage.getAttachmentType() != ZKMessage.ZKAttachmentType.NONE
                        && TextUtils.isEmpty(lastMessage.getBody())) {
                    contentValues.put("lastMsgBody",
                            Utility.capitalizeFirstChar(lastMessage.getAttachmentType().getValue())+ " Attachment");
                }

            }

            contentValues.put("lastMsg",
                    lastMessage.getId());
        } else {
            contentValues.put("lastSender", "");
            contentValues.put("lastMsgBody", "");
        }

        ZKIMDataManager.getInstance().update("Chat",
                contentValues, selection, selectionArgs);
    }

    /**
     * Does nothing and returns 0 when either argument is empty; otherwise it renames every row
     * with this chatID for the user.
     */
    public int updateName(String chatId, String displayName) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(displayName)) {
            return 0;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("name", displayName);
        String selection = "chatID = ? AND user_id = ?";
        String[] selectionArgs = { chatId , String.valueOf(userId)};
        return ZKIMDataManager.getInstance().update(
                "Chat", contentValues, selection,
                selectionArgs);
    }

    /**
     * Returns 0 both for a chat with no unread messages and for a missing chat or no active user.
     */
    public int getBadgeByChatId(long chatId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        int badge = 0;
        String selection = "_id = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(chatId), String.valueOf(userId)};
        String[] columns = { "badge" };
        Cursor c = ZKIMDataManager.getInstance().query("Chat", columns, selection,
                selectionArgs, null, null, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            badge = c.getInt(0);
        }
        closeCursor(c);
        return badge;
    }

    /**
     * Overwrites the badge with the given value; it does not add to it. To clear unread messages,
     * pass 0.
     */
    public void updateBadgeById(long chatId, int badge) {

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        String selection = "_id = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(chatId), String.valueOf(userId)};
        ContentValues contentValues = new ContentValues();
        contentValues.put("badge", badge);
        ZKIMDataManager.getInstance().update("Chat",
                contentValues, selection, selectionArgs);
    }

    /**
     * Runs the same update as updateBadgeById: the badge of the row with this _id is set to the
     * given value.
     */
    public void updateBadge(long chatId, int badge) {

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        String selection = "_id = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(chatId), String.valueOf(userId)};
        ContentValues contentValues = new ContentValues();
        contentValues.put("badge", badge);
        ZKIMDataManager.getInstance().update("Chat",
                contentValues, selection, selectionArgs);
    }

    /**
     * A non-empty chatName wins: only the name is updated and phoneNumber is ignored. Otherwise
     * the number gets a leading "+" if it lacks one and is added to or removed from the
     * participants string, and the state may change as well. It returns the number of rows
     * changed, or 1 when a new chat was created.
     */
    public int updateNameAndParticipants(String chatId, String chatName,
                                         String phoneNumber, boolean shouldBeAdded) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        String profileID = "";

        // Guards the whole update: without a matching IM chat (empty profileID) nothing changes
        // and 0 is returned.
        BriefChatInfo briefChatInfo = readChatBriefInfo(chatId, profileID,
                ZKChat.ZKChatType.IM);
        if (briefChatInfo == null)
            return 0;

        ContentValues contentValues = new ContentValues();
        if (!TextUtils.isEmpty(chatName)) {
            contentValues.put("name", chatName);
        } else if (!TextUtils.isEmpty(phoneNumber)) {

            if (!phoneNumber.startsWith("+")) {
                phoneNumber = "+" + phoneNumber;
            }

            String participants = getParticipantsUsingChatId(chatId);

            if (participants == null) {
                if (shouldBeAdded) {
                    // No chat row yet: create it with this participant
                    createChat(phoneNumber, chatId, "", true,
                            ZKChat.ZKChatState.Created);

                    return 1;

                }
                return 0;
            }

            // For the account's own number, adding moves the chat to Created. Removing either
            // finishes a pending deletion through JNIBridge.deleteChat or marks the chat Left. For
            // other numbers, adding only moves a Creating chat to Created, and removing changes no
            // state.
            if (ZKAccountManagerImpl.getInstance().isPhoneNumberUserOwned(
                    phoneNumber)) {
                if (shouldBeAdded) {
                    if (briefChatInfo.chatState != ZKChat.ZKChatState.Created) {
                        contentValues.put("state",
                                ZKChat.ZKChatState.Created.ordinal());
                    }
                } else {

                    if (briefChatInfo.chatState == ZKChat.ZKChatState.Deleting) {
                        JNIBridge.getBridge().deleteChat(chatId, true);
                    } else {

                        contentValues.put(
                                "state",
                                ZKChat.ZKChatState.Left.ordinal());

                    }
                }
            } else {
                if (shouldBeAdded) {
                    if (briefChatInfo.chatState == ZKChat.ZKChatState.Creating) {
                        contentValues.put("state",
                                ZKChat.ZKChatState.Created.ordinal());
                    }
                }
            }

            // A null result means the number was already listed, so the participants column is
            // left as it was and only any state change is written.
            participants = calculateNewParticipantsString(participants,
                    shouldBeAdded, phoneNumber);
            if (participants != null) {
                contentValues.put("participants",
                        participants);
            }
        }
        int rows = 0;
        // When nothing was put, no update runs and the participants cache is not cleared.
        if (contentValues.size() > 0) {
            String selection = "chatID = ? AND user_id = ?";
            String[] selectionArgs = { String.valueOf(chatId) ,String.valueOf(userId)};
            rows = ZKIMDataManager.getInstance().update(
                    "Chat", contentValues, selection,
                    selectionArgs);

            // Clear participants cache
            ZKChatImpl.clearParticipantsCache();
        }

        return rows;
    }

    /**
     * When adding, an empty list becomes the number alone; otherwise the number is appended unless
     * it is already listed. The list is wrapped in commas before the check so that whole entries
     * match: in "+12,+123", adding "+12" finds ",+12," and returns null, while "+1" is not found
     * and gives "+12,+123,+1". When removing, empty entries and matches ignoring case are dropped,
     * so "+1,,+2,+3" minus "+2" gives "+1,+3". participantsList must not be null.
     */
    private String calculateNewParticipantsString(String participantsList,
                                                  boolean shouldBeAdded, String phoneNumber) {
        String result = null;
        if (shouldBeAdded) {
            if (participantsList.isEmpty()) {
                result = phoneNumber;
            } else {
                // This also takes care of removing duplicates.
                if (!("," + participantsList + ",").contains("," + phoneNumber + ",")) {
                    result = participantsList + "," + phoneNumber;
                }
            }
        } else {

            // Removing the last entry gives "", not null, so callers still write the now-empty
            // string to the column.
            String[] participants = participantsList.split(",");

            if (null != participants) {

                StringBuffer buff = new StringBuffer();
                int validIndex = 0;
                for (int index = 0; index < participants.length; index++) {
                    String participant = participants[index];
                    if (TextUtils.isEmpty(participant)
                            || participant.equalsIgnoreCase(phoneNumber)) {
                        continue;
                    }
                    if (validIndex > 0) {
                        buff.append(",");
                    }
                    buff.append(participant);
                    validIndex++;
                }

                result = buff.toString();
            }
        }

        return result;
    }

    /**
     * Unlike getParticipantsUsingChatId, a missing row gives "" instead of null, so callers cannot
     * tell a missing chat from one with no participants; null means no active user.
     */
    public String getParticipantsByChatId(String chatId) {

        String participants = "";
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }

        String whereClause = "chatID = ? AND user_id = ?";
        String[] whereClauseArgs = { String.valueOf(chatId), String.valueOf(userId)};
        String[] columns = { "participants" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                whereClause, whereClauseArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            participants = cursor.getString(0);
        }
        closeCursor(cursor);
        return participants;
    }

    /**
     * The JID version, with the same "" for a missing row and null for no active user.
     */
    public String getParticipantsByUserJId(String userJid) {
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }

        String participants = "";

        String whereClause = "user = ? AND user_id = ?";
        String[] whereClauseArgs = { String.valueOf(userJid), String.valueOf(userId)};
        String[] columns = { "participants" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                whereClause, whereClauseArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            participants = cursor.getString(0);
        }
        closeCursor(cursor);
        return participants;
    }

    /**
     * Collects the chats from getAllChats(true, isGroupChat). Any exception while reading is
     * swallowed, and the rows read so far are returned. The finally block closes the cursor on
     * every path, the early null return included.
     */
    public ArrayList<ZKChat> getAllActiveChats(boolean isGroupChat) {

        ArrayList<ZKChat> list = new ArrayList<ZKChat>();
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return list;
        }
        Cursor cursor = null;
        try {
            cursor = getAllChats(true, isGroupChat);
            if (cursor == null)
                return list;

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                list.add(readChatFromCursor(cursor));
            }
        } catch (Exception e) {

        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * Chat ids in state Leaving, newest first, without private chats.
     */
    public ArrayList<String> getAllLeavingChat() {

        return getAllChatIdsByState(ZKChat.ZKChatState.Leaving);
    }

    /**
     * Chat ids in state Deleting, newest first, without private chats.
     */
    public ArrayList<String> getAllDeletingChat() {

        return getAllChatIdsByState(ZKChat.ZKChatState.Deleting);
    }

    /**
     * Returns null when no user is active and an empty list when nothing matches; column 0 is
     * chatID, the only column requested.
     */
    private ArrayList<String> getAllChatIdsByState(ZKChat.ZKChatState state) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }
        String selection = "state == ? AND (isPrivateChat = 0 OR isPrivateChat is null) AND user_id = ?";
        String[] selectionArgs = { String.valueOf(state.ordinal()) , String.valueOf(userId)};
        String[] columns = { "chatID" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns, selection, selectionArgs,
                null, null, "lastMsgTS DESC");
        ArrayList<String> list = new ArrayList<String>();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    list.add(cursor.getString(0));
                }
            }
        }
        closeCursor(cursor);
        return list;
    }

    /**
     * Completes a pending transition for the chat: Leaving becomes Left, and Deleting removes the
     * row and its messages. The _id is found with getIdUsingChatId; if that returns -1 the later
     * update or delete matches nothing, since AUTOINCREMENT ids are positive.
     */
    public void checkAndUpdateChatState(String chatId, String profile) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }
        int chatState = getCurrentStateOfChat(chatId);
        if (chatState == -1) {
            return;
        }

        ZKChat.ZKChatState state = getChatState(chatState);
        if (state == ZKChat.ZKChatState.Leaving) {
            updateChatState(getIdUsingChatId(chatId, profile),
                    ZKChat.ZKChatState.Left);
        } else if (state == ZKChat.ZKChatState.Deleting) {
            deleteChat(getIdUsingChatId(chatId, profile));
        }
    }

    /**
     * chatArchiveID is TEXT, so DESC orders by text comparison. SQLite places NULLs last in
     * descending order, so a row with an archive id is chosen over rows without one. It returns
     * null when no user is active or no row exists.
     */
    public String getLatestArchivedId() {

        String archivedID = null;
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }
        String whereClause = "user_id = ?";
        String[] whereClauseArgs = { String.valueOf(userId) };
        String[] columns = { "chatArchiveID" };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns,
                whereClause, whereClauseArgs, null, null, "chatArchiveID DESC");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                archivedID = cursor.getString(0);
            }
        } else {
            return null;
        }
        cursor.close();
        return archivedID;
    }

    /**
     * Writes the archive id on every row with this chatID for the user; getLatestArchivedId reads
     * the highest one back.
     */
    public void updateLatestArchiveId(String chatId, String archiveId) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        String selection = "chatID = ? AND user_id = ?";
        String[] selectionArgs = { chatId, String.valueOf(userId)};
        ContentValues contentValues = new ContentValues();
        contentValues.put("chatArchiveID", archiveId);
        ZKIMDataManager.getInstance().update("Chat",
                contentValues, selection, selectionArgs);
    }

    /**
     * The caller supplies both the message and the sender, so no IMMessageDAO lookup runs.
     * lastMsgTS and the badge are never written here. A null message clears the sender and body
     * but keeps lastMsg.
     */
    public void updateLastMessageForHalfGroup(long chatPkId, ZKMessage lastMessage,
                                              String sender) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        String selection = "_id = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(chatPkId) , String.valueOf(userId)};
        ContentValues contentValues = new ContentValues();

        if (lastMessage != null) {
            contentValues.put("lastSender", sender);
            if (lastMessage.getValidFor() > 0) {
                contentValues.put("lastMsgBody",
                        "Secure Message");
            } else {
                contentValues.put("lastMsgBody",
                        lastMessage.getBody());
                if (lastMessage.getAttachmentType() != ZKMessage.ZKAttachmentType.NONE
                        && TextUtils.isEmpty(lastMessage.getBody())) {
                    contentValues.put("lastMsgBody",
                            Utility.capitalizeFirstChar(lastMessage.getAttachmentType().getValue())+ " Attachment");
                }

            }

            contentValues.put("lastMsg",
                    lastMessage.getId());
        } else {
            contentValues.put("lastSender", "");
            contentValues.put("lastMsgBody", "");
        }

        ZKIMDataManager.getInstance().update("Chat",
                contentValues, selection, selectionArgs);

    }

    /**
     * Stores the timestamp text as given. Both cursor readers parse a non-empty value with
     * Long.parseLong, so it must hold digits only.
     */
    public void updateActivatedTime(String chatId, String timeStamp) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return ;
        }
        String selection = "chatID = ? AND user_id = ?";
        String[] selectionArgs = { String.valueOf(chatId), String.valueOf(userId) };
        ContentValues contentValues = new ContentValues();

        contentValues.put("activated_time",
                    timeStamp);

        ZKIMDataManager.getInstance().update("Chat",
                contentValues, selection, selectionArgs);
    }

    /**
     * Adds one number to an IM chat and may move its state to Created. The participant is recorded
     * in IMParticipantInfoDAO before any check on the Chat row, so that record is written even
     * when the number is already listed and 0 is returned.
     */
    public int addParticipant(String chatId, String newParticipant, int chatType) {

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }

        if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(newParticipant))
            return 0;

        String profileID = "";

        BriefChatInfo briefChatInfo = readChatBriefInfo(chatId, profileID,
                ZKChat.ZKChatType.IM);
        if (briefChatInfo == null) {

            return 0;
        }

        ContentValues chatValues = new ContentValues();

        if (!newParticipant.startsWith("+")) {
            newParticipant = "+" + newParticipant;
        }

        String participantsList = getParticipantsUsingChatId(chatId);

        IMParticipantInfoDAO.getInstance().addOrUpdateParticipant(briefChatInfo.pkId, newParticipant, chatType);

        // The state rule follows updateNameAndParticipants: the account's own number moves the
        // chat to Created, while any other number only moves a Creating chat to Created.
        if (participantsList != null && !participantsList.isEmpty()) {

            if (ZKAccountManagerImpl.getInstance().isPhoneNumberUserOwned(
                    newParticipant)) {
                if (briefChatInfo.chatState != ZKChat.ZKChatState.Created) {
                    chatValues.put("state",
                            ZKChat.ZKChatState.Created.ordinal());
                }
            } else {
                if (briefChatInfo.chatState == ZKChat.ZKChatState.Creating) {
                    chatValues.put("state",
                            ZKChat.ZKChatState.Created.ordinal());
                }
            }

            // Returning here also drops any state change already put into chatValues, so an
            // already-listed number never changes the state.
            if (("," + participantsList + ",").contains("," + newParticipant + ",")) {
                return 0;
            }

            String newParticipantsList = calculateNewParticipantsString(
                    participantsList, true, newParticipant);
            if (newParticipantsList != null
                    && !newParticipantsList.equals(participantsList)) {
                chatValues.put("participants",
                        newParticipantsList);
            }
        } else {

            if (!newParticipant.startsWith("+")) {
                newParticipant = "+" + newParticipant;
            }

            // A null or empty stored list is replaced by the new number alone.
            if (newParticipant != null) {
                chatValues.put("participants",
                        newParticipant);
            }
        }

        int rowsUpdated = 0;
        // The participants cache is cleared only when a row update actually ran.
        if (chatValues.size() > 0) {
            String selection = "chatID = ? AND user_id = ?";
            String[] selectionArgs = { chatId , String.valueOf(userId)};
            rowsUpdated = ZKIMDataManager.getInstance().update(
                    "Chat", chatValues, selection,
                    selectionArgs);
            // Clear participants cache
            ZKChatImpl.clearParticipantsCache();
        }

        return rowsUpdated;
    }

    /**
     * Skips the account's own numbers. Each other number is recorded in IMParticipantInfoDAO and
     * appended to a running participants string, and the column is written once per added number.
     * Example: stored "+1" with ["2", "+1", "3"] writes "+1,+2", skips "+1", then writes
     * "+1,+2,+3".
     */
    public void addHalfGroupParticipant(String chatId, long chatPkId,
                                        String[] participantList, int chatType) {

        if (chatPkId < 0) {

            return;
        }

        if (participantList == null || participantList.length == 0) {

            return;
        }

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        String participants = getParticipantsUsingChatId(chatId);
        for (int i = 0; i < participantList.length; i++) {
            String number = participantList[i];
            if (ZKAccountManagerImpl.getInstance().isPhoneNumberUserOwned(
                    number)) {
                number = null;
            }

            if (number == null) {
                continue;
            }

            ContentValues chatValues = new ContentValues();

            if (!number.startsWith("+")) {
                number = "+" + number;
            }

            IMParticipantInfoDAO.getInstance().addOrUpdateParticipant(chatPkId, number, chatType);

            if (participants != null && !participants.isEmpty()) {

                // The already-listed check comes after the IMParticipantInfoDAO call, so that
                // record is updated even for numbers skipped here.
                if (("," + participants + ",").contains("," + number + ",")) {
                    continue;
                }

                participants = calculateNewParticipantsString(participants,
                        true, number);
                if (participants != null) {
                    chatValues.put("participants",
                            participants);
                }
            } else {

                if (!number.startsWith("+")) {
                    number = "+" + number;
                }
                chatValues.put("participants", number);
                // Carrying the value into the loop means later numbers are appended to this one
                // instead of replacing it.
                participants = number;
            }

            if (chatValues.size() > 0) {
                String selection = "chatID = ? AND user_id = ?";
                String[] selectionArgs = { String.valueOf(chatId),String.valueOf(userId) };
                ZKIMDataManager.getInstance().update(
                        "Chat", chatValues, selection,
                        selectionArgs);

            }
        }

        // Clear participants cache
        ZKChatImpl.clearParticipantsCache();
    }

    /**
     * Removes each non-own number in turn from the running participants string and writes the
     * column after every removal, clearing the cache each time. Example: "+1,+2,+3" with ["2",
     * "3"] writes "+1,+3" and then "+1".
     */
    public void removeHalfGroupParticipant(String chatId, long chatPkId,
                                           String[] participantList) {

        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        if (chatPkId < 0) {

            return;
        }

        if (participantList == null || participantList.length == 0) {

            return;
        }

        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return;
        }

        String participants = getParticipantsUsingChatId(chatId);
        for (int i = 0; i < participantList.length; i++) {
            String currentParticipant = participantList[i];
            if (ZKAccountManagerImpl.getInstance().isPhoneNumberUserOwned(
                    currentParticipant)) {
                currentParticipant = null;
            }

            if (currentParticipant == null) {
                continue;
            }

            if (!currentParticipant.startsWith("+")) {
                currentParticipant = "+" + currentParticipant;
            }
            ContentValues chatValues = new ContentValues();
            IMParticipantInfoDAO.getInstance().removeParticipant(chatPkId, currentParticipant);

            // A null list means no row with this chatID, so the number is removed only from
            // IMParticipantInfoDAO and no Chat update runs.
            if (participants != null) {
                participants = calculateNewParticipantsString(participants,
                        false, currentParticipant);
                if (participants != null) {
                    chatValues.put("participants",
                            participants);
                }
            } else {
                continue;
            }

            if (chatValues.size() > 0) {
                String selection = "chatID = ? AND user_id = ?";
                String[] selectionArgs = { chatId ,String.valueOf(userId)};
                ZKIMDataManager.getInstance().update(
                        "Chat", chatValues, selection,
                        selectionArgs);

                // Clear participants cache
                ZKChatImpl.clearParticipantsCache();
            }
        }
    }

    /**
     * participantsList holds one number, which gets a "+" if it lacks one. If that number is the
     * account's own, the chat's deletion is finished through JNIBridge when it is Deleting, or the
     * chat is marked Left. The number is always removed from the participants string.
     */
    public int removeParticipant(String chatId, String participantsList) {

        if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(participantsList))
            return 0;
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return 0;
        }
        String profileID = "";
        BriefChatInfo briefChatInfo = readChatBriefInfo(chatId, profileID,
                ZKChat.ZKChatType.IM);
        if (briefChatInfo == null) {

            return 0;
        }

        ContentValues chatValues = new ContentValues();

        if (!participantsList.startsWith("+")) {
            participantsList = "+" + participantsList;
        }

        String participants = getParticipantsUsingChatId(chatId);
        IMParticipantInfoDAO.getInstance().removeParticipant(briefChatInfo.pkId, participantsList);

        // A null participants value means the chat row has vanished since the lookup above, so 0
        // is returned after only the IMParticipantInfoDAO removal.
        if (participants != null) {

            if (ZKAccountManagerImpl.getInstance().isPhoneNumberUserOwned(
                    participantsList)) {
                if (briefChatInfo.chatState == ZKChat.ZKChatState.Deleting) {
                    JNIBridge.getBridge().deleteChat(chatId, true);
                } else {
                    chatValues.put("state",
                            ZKChat.ZKChatState.Left.ordinal());
                }
            }

            participants = calculateNewParticipantsString(participants, false,
                    participantsList);
            if (participants != null) {
                chatValues.put("participants", participants);
            }
        } else {
            return 0;
        }

        int rowsUpdated = 0;
        if (chatValues.size() > 0) {
            String selection = "chatID = ? AND user_id = ?";
            String[] selectionArgs = { chatId ,String.valueOf(userId)};
            rowsUpdated = ZKIMDataManager.getInstance().update(
                    "Chat", chatValues, selection,
                    selectionArgs);
            // Clear participants cache
            ZKChatImpl.clearParticipantsCache();
        }

        return rowsUpdated;
    }

    /**
     * Returns null for a missing row or no active user, and "" for a row whose column is empty or
     * NULL, so callers can tell a missing chat from one with no participants.
     */
    public String getParticipantsUsingChatId(String chatID) {

        String participants = null;
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1L) {
            return null;
        }
        String[] columns = { "participants" };
        String whereClause = "chatID = ? AND user_id = ?";
        String[] whereClauseArgs = { chatID ,String.valueOf(userId) };
        Cursor cursor = ZKIMDataManager.getInstance().query("Chat", columns, whereClause,
                whereClauseArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            participants = cursor.getString(0);
            if(TextUtils.isEmpty(participants)){
                participants = "";
            }
        }
        closeCursor(cursor);
        return participants;
    }

    /**
     * A negative amount returns every non-Deleting chat of the active user, newest first;
     * otherwise the number is passed as the query limit, and 0 returns no rows. Private and
     * Inactive chats are not filtered out here. The caller closes the cursor.
     */
    public Cursor getLimitedChats(int amount) {

        String selection = "state != ? AND user_id = ?";
        long userId = UserDao.getInstance().getActiveUserId();
        String[] selectionArgs = { String
                .valueOf(ZKChat.ZKChatState.Deleting.ordinal()) , String.valueOf(userId)};

        if (amount < 0) {
            // Return all chats
            return ZKIMDataManager.getInstance().query("Chat", null, selection,
                    selectionArgs, null, null, "lastMsgTS DESC");
        }

        String size = String.valueOf(amount);
        return ZKIMDataManager.getInstance().query("Chat", null, selection,
                selectionArgs, null, null, "lastMsgTS DESC", size);
    }

    /**
     * Snapshot of one Chat row built by innerReadBriefInfoFromCursor, which sets all ten fields;
     * the defaults below therefore hold only for objects built elsewhere.
     */
    public static class BriefChatInfo {
        /**
         * Long.MAX_VALUE when the row has no activated_time, so any real timestamp compares as
         * earlier.
         */
        public long activationTime;
        public String chatId;
        public boolean isGroupChat;
        /**
         * 0 when the row's lastMsgTS is empty or NULL.
         */
        public long lastMessageTime;
        public String latestArchiveId;
        /**
         * Read from countOfMsgsToBeFetched; updateLastMessageOnNewMessage writes it back lowered
         * by one for each new message.
         */
        public int messageFetchCount;
        /**
         * -1 here means "no row", the same failure value the id lookups of this class return.
         */
        public long pkId = -1L;
        public ZKChat.ZKChatType chatType = ZKChat.ZKChatType.IM;
        public ZKChat.ZKChatState chatState = ZKChat.ZKChatState.Creating;
        public ZKChat.ZKChatFetchingState fetchingState = ZKChat.ZKChatFetchingState.Initialized;
    }

}
