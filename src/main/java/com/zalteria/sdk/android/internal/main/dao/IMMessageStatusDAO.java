/*
 * Keeps the per-message status history in the message_status table, one row per message, sender
 * and state, each row tagged with the active user's id. Nearly every method first reads the active
 * user id and does nothing, or returns an empty or -1 result, when it is -1; getStatusForMessageId
 * takes the id from its caller instead. The bulk methods write inside one transaction on the
 * shared ZKIMDataManager database. For status codes 2 and 3 in group chats they compare the number
 * of Delivered or Read rows for a message with the group's participant count to decide when
 * IMMessageDAO should update the message itself. Reads map each cursor row through
 * readStatusFromCursor, which uses fixed column positions.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKMessageStatus;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.util.MessageDump;
import com.zalteria.sdk.android.internal.im.ZKArchiveMessage;
import com.zalteria.sdk.android.internal.im.ZKChatImpl;
import com.zalteria.sdk.android.internal.im.ZKIMDataManager;
import com.zalteria.sdk.android.internal.im.ZKMessageStatusHandler;
import com.zalteria.sdk.android.model.ZKMessageStatusImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class IMMessageStatusDAO {

    private static final String TAG = "[SDK_IM] -" + IMMessageStatusDAO.class.getSimpleName();

    private static final boolean DBG = false;

    /**
     * Column positions used by readStatusFromCursor; queries pass a null projection, so positions
     * 0 to 5 must follow the column order of SQL_CREATE_MSG_STATUS_TABLE.
     */
    private static final String FIELD_STATUS_ID = "_id";
    private static final int FIELD_STATUS_ID_INDEX = 0;

    private static final String FIELD_STATUS_MSG_ID = "msgID";
    private static final int FIELD_STATUS_MSG_ID_INDEX = 1;

    private static final String FIELD_STATUS_ARCHIVE_ID = "archiveID";
    private static final int FIELD_STATUS_ARCHIVE_ID_INDEX = 2;

    private static final String FIELD_STATUS_SENDER = "sender";
    private static final int FIELD_STATUS_SENDER_INDEX = 3;

    private static final String FIELD_STATUS_STATE = "state";
    private static final int FIELD_STATUS_STATE_INDEX = 4;

    private static final String FIELD_STATUS_TIMESTAMP = "stateTS";
    private static final int FIELD_STATUS_TIMESTAMP_INDEX = 5;

    public static final String FIELD_USER_ID = "user_id";
    public static final int FIELD_USER_ID_INDEX = 2;

    public static final String TABLE_MSG_STATUS = "message_status";

    /**
     * The timestamp column is VARCHAR holding epoch milliseconds as text, which
     * readStatusFromCursor turns back into a long with Long.parseLong; state holds an enum ordinal
     * as an INTEGER.
     */
    private static final String SQL_CREATE_MSG_STATUS_TABLE = "CREATE TABLE IF NOT EXISTS " +
        TABLE_MSG_STATUS + "( " + FIELD_STATUS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        FIELD_STATUS_MSG_ID + " VARCHAR, " + FIELD_STATUS_ARCHIVE_ID + " VARCHAR, " +
        FIELD_STATUS_SENDER + " VARCHAR, " + FIELD_STATUS_STATE +
        " INTEGER, " + FIELD_STATUS_TIMESTAMP + " VARCHAR, " +  FIELD_USER_ID + " INTEGER )";

    /**
     * Returns the DDL only; the caller runs it, and IF NOT EXISTS lets it run again without
     * failing.
     */
    public static String createMessageStatusTbl() {
        return SQL_CREATE_MSG_STATUS_TABLE;
    }

    /**
     * Migration for an SQLCipher database: adds the user_id column, then stamps every existing row
     * with userId. If the ALTER throws SQLiteException, the update is skipped as well, so rows
     * that already exist keep their current user_id.
     */
    public static void addUserId(SQLiteDatabase db, long userId) {

        try {

           db.execSQL("ALTER TABLE " +  TABLE_MSG_STATUS + " ADD " + FIELD_USER_ID + " INTEGER");

            ContentValues values = new ContentValues();
            values.put(FIELD_USER_ID, userId);
            db.update(TABLE_MSG_STATUS, values, null, null);

        } catch ( SQLiteException ex ) {
            // Do nothing, throws the exception in case of field exists
        }
    }

    /**
     * Shared instance, created on the first getInstance call; the constructor is private so all
     * callers share it.
     */
    private static IMMessageStatusDAO mInstance = null;

    private IMMessageStatusDAO() {
    }

    public static IMMessageStatusDAO getInstance() {

        if (mInstance == null) {
            mInstance = new IMMessageStatusDAO();
        }

        return mInstance;
    }

    /**
     * Builds the common columns of a row; the caller still adds user_id. A null or empty timeStamp
     * becomes the current time in milliseconds, so rows built here never have an empty timestamp.
     */
    private ContentValues getValues(String msgId, String archiveId, String sender, int state,
                            String timeStamp) {
        ContentValues values = new ContentValues();

        values.put(FIELD_STATUS_MSG_ID, msgId);
        values.put(FIELD_STATUS_ARCHIVE_ID, archiveId);
        values.put(FIELD_STATUS_SENDER, sender);
        values.put(FIELD_STATUS_STATE, state);
        if (TextUtils.isEmpty(timeStamp)) {
            values.put(FIELD_STATUS_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        } else {
            values.put(FIELD_STATUS_TIMESTAMP, timeStamp);
        }

        return values;
    }

    /**
     * Maps the row the cursor is on to a status object. It returns null for a null cursor or an
     * empty timestamp, and the list readers skip null results. A non-numeric timestamp makes
     * Long.parseLong throw NumberFormatException.
     */
    private ZKMessageStatusImpl readStatusFromCursor(Cursor cusrsor) {

        if ( cusrsor == null ) {
            return null;
        }

        ZKMessageStatusImpl status = new ZKMessageStatusImpl();
        status.setArchiveId(cusrsor.getString(FIELD_STATUS_ARCHIVE_ID_INDEX));
        status.setId(cusrsor.getLong(FIELD_STATUS_ID_INDEX));
        status.setMessageId(cusrsor.getString(FIELD_STATUS_MSG_ID_INDEX));
        status.setMessageState(IMMessageDAO.convertMessageState(cusrsor.getInt
            (FIELD_STATUS_STATE_INDEX)));
        // Rows with an empty timestamp are dropped here rather than given a zero time; rows
        // written by insertMessageStatus with an empty timestamp therefore never reach callers.
        if(TextUtils.isEmpty(cusrsor.getString(FIELD_STATUS_TIMESTAMP_INDEX))){
            return null;
        }else {
            status.setTimestamp(Long.parseLong(cusrsor.getString(FIELD_STATUS_TIMESTAMP_INDEX)));
        }

        // Senders are looked up with a leading "+" added, so the stored sender is expected without
        // it; an empty sender yields a null sender instead of a lookup.
        String senderStr = cusrsor.getString(FIELD_STATUS_SENDER_INDEX);

        if (!TextUtils.isEmpty(senderStr)) {
            status.setSender(IMMessageDAO.getParticipant("+" + senderStr));
        } else {
            status.setSender(null);
        }

        return status;
    }

    /**
     * Writes the statuses of an archive batch in one transaction. Messages with sender type 1 get
     * two rows: one with the Sent ordinal at the creation time, then one with the Received ordinal
     * at the current time. All other messages get one row with their own state and creation time.
     */
    public void bulkInsertStatus(ArrayList<ZKArchiveMessage> archive) {

        // -1 means there is no active user; nothing is written and no transaction is opened.
        Long userId = UserDao.getInstance().getActiveUserId();

        if (userId == -1L) {
            return;
        }

        ZKIMDataManager.getInstance().getDatabase().beginTransaction();

        for (int i = 0; i < archive.size(); i++) {

            ZKArchiveMessage message = archive.get(i);
            if (message.getSenderTypeInt() == 1) {

                ContentValues values = getValues(message.getMsgId(), message.getArchiveID(),
                    message.getSenderStr(), ZKMessage.ZKMessageState.Sent.ordinal(), String
                        .valueOf(message.getCreationTimestamp()));
                values.put(FIELD_USER_ID, userId);
                ZKIMDataManager.getInstance().getDatabase().insert(
                    TABLE_MSG_STATUS, null, values);

                // The same ContentValues is reused, so the second row differs from the first only
                // in state and timestamp.
                values.put(FIELD_STATUS_STATE, ZKMessage.ZKMessageState.Received.ordinal());
                values.put(FIELD_STATUS_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
                ZKIMDataManager.getInstance().getDatabase().insert(
                    TABLE_MSG_STATUS, null, values);

            } else {

                ContentValues values = getValues(message.getMsgId(), message.getArchiveID(),
                    message.getSenderStr(), message.getStateInt(), String
                        .valueOf(message.getCreationTimestamp()));
                values.put(FIELD_USER_ID, userId);
                ZKIMDataManager.getInstance().getDatabase().insert(
                    TABLE_MSG_STATUS, null, values);
            }
        }

        ZKIMDataManager.getInstance().getDatabase().setTransactionSuccessful();
        ZKIMDataManager.getInstance().getDatabase().endTransaction();
    }

    /**
     * Records incoming status updates in one transaction and, where enough rows have built up,
     * promotes the message state through IMMessageDAO. Chat id and group flag come from the
     * MessageDump cache when it has them and from IMMessageDAO and IMChatDAO otherwise. Status 2
     * in a group inserts a row and checks the Delivered count. Status 3 also marks earlier
     * messages. Any other status inserts the row and, for one-to-one chats, may update the
     * message.
     */
    public void bulkInsertStatusHandler(ArrayList<ZKMessageStatusHandler> archive) {

        // Keys are msgId + sender + status for the status-3 rows written during this call, so two
        // handlers whose earlier-message lists overlap do not insert the same row twice. For
        // example, message "m1", sender "s" and status 3 give the key "m1s3", and a later handler
        // skips m1.
        Map<String, String> map = new HashMap<String, String>();

        Long userId = UserDao.getInstance().getActiveUserId();

        if (userId == -1L) {
            return;
        }

        ZKIMDataManager.getInstance().getDatabase().beginTransaction();
        try {

        // Fetched once per batch; it is compared with a "+" prefix against participant mobile
        // numbers so that the own account can be left out of the group count.
        String ourPhoneNumber = ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber();

        for (int i = 0; i < archive.size(); i++) {

            ZKMessageStatusHandler message = archive.get(i);

            ContentValues values = getValues(message.getMsgId(), message.getArchiveId(), message
                .getSender(), message.getStatus(), message.getTimestamp());
            values.put(FIELD_USER_ID, userId);

            boolean isGroupChat = false;

            long chatId = -1l;

            // A null from the cache means the message is not cached, so the chat id is read from
            // the message table; the group flag follows the same cache-then-DAO order in both
            // branches.
            if (MessageDump.getInstance().getChatId(message.getMsgId()) == null) {

                chatId = IMMessageDAO.getInstance().getChatIdUsingMessageId(message.getMsgId());
                if (MessageDump.getInstance().isGroupChat(chatId) == null) {
                    isGroupChat = IMChatDAO.getInstance().isGroupChat(chatId);
                } else {
                    isGroupChat = MessageDump.getInstance().isGroupChat(chatId);
                }

            } else {

                chatId = MessageDump.getInstance().getChatId(message.getMsgId());

                if (MessageDump.getInstance().isGroupChat(chatId) == null) {
                    isGroupChat = IMChatDAO.getInstance().isGroupChat(chatId);
                } else {
                    isGroupChat = MessageDump.getInstance().isGroupChat(chatId);
                }
            }

            // The row is inserted before counting, so getTotalMessageStatus sees it in the same
            // transaction when its state is the one counted.
            if (message.getStatus() == 2 && isGroupChat) {

                ZKIMDataManager.getInstance().getDatabase().insert(
                    TABLE_MSG_STATUS, null, values);

                String ourNumber = "+" + ourPhoneNumber;

                ZKChatImpl chatImpl = IMChatDAO.getInstance().getChatById(chatId);
                // The status row is already inserted when the chat is missing; only the count
                // check and the message update are skipped.
                if (chatImpl == null) {
                    continue;
                }

                boolean contains = false;
                List<ZKParticipant> participants = chatImpl.getParticipants();
                for (int j = 0; j < participants.size(); j++) {

                    if (participants.get(j).getMobileNumber().equalsIgnoreCase(ourNumber)) {
                        contains = true;
                        break;
                    }
                }

                // The threshold is the participant count minus one when the own number is among
                // the participants. For example, 4 participants including the own number give 3,
                // so the message is updated when exactly 3 Delivered rows exist.
                int grpParticipantCount = 0;
                grpParticipantCount = participants.size();
                if (contains) {
                    grpParticipantCount = grpParticipantCount - 1;
                }

                // The check is for equality, so the update fires only when the count exactly
                // matches, not when it exceeds the threshold.
                if (grpParticipantCount == getTotalMessageStatus(message.getMsgId(),
                    ZKMessage.ZKMessageState.Delivered.ordinal())) {

                    IMMessageDAO.getInstance().updateMessage(message.getMsgId(),
                        message.getStatus(), message.getArchiveId(),
                        message.getTimestamp());
                }

            } else {

                // For status 3, the triggering message's creation time selects earlier messages in
                // the same chat, so a single update can cover a run of messages.
                if (message.getStatus() == 3) {

                    if (isGroupChat) {

                        String timestamp = IMMessageDAO.getInstance().getCreatedTimeStampForMsgId
                            (message.getMsgId());

                        ArrayList<String> messageIds = IMMessageDAO.getInstance()
                            .getNonReadMessageBefore(chatId, timestamp);

                        ArrayList<String> msgIds = new ArrayList<String>();

                        for (int index = 0; index < messageIds.size(); index++) {

                            String msgId = messageIds.get(index);

                            // True when this sender already has a Delivered row for msgId; only
                            // those ids get a new row, and ids already recorded in this call are
                            // skipped through the map.
                            boolean isRead = isStateAlreadyExists(msgId, message.getSender(),
                                ZKMessage.ZKMessageState.Delivered.ordinal());
                            if (isRead == true) {

                                String sender = message.getSender();

                                if (map.containsKey(msgId + sender + message.getStatus())) {
                                    continue;
                                }

                                msgIds.add(msgId);

                            }
                        }

                        for (int k = 0; k < msgIds.size(); k++) {

                            String msgId = msgIds.get(k);

                            String sender = message.getSender();

                            // Only the message id in the shared values is swapped, so each
                            // inserted row keeps the triggering handler's archive id, sender,
                            // state and timestamp.
                            values.put(FIELD_STATUS_MSG_ID, msgId);

                            map.put(msgId + sender + message.getStatus(), msgId + sender + message
                                .getStatus());

                            ZKIMDataManager.getInstance().getDatabase().insert(
                                TABLE_MSG_STATUS, null, values);

                        }

                        String ourNumber = "+" + ourPhoneNumber;

                        ZKChatImpl chatImpl = IMChatDAO.getInstance().getChatById(chatId);

                        boolean contains = false;

                        // When the chat cannot be found, the rows above stay inserted but no
                        // message is updated.
                        if (chatImpl != null) {

                            List<ZKParticipant> participants = chatImpl.getParticipants();
                            for (int participant = 0; participant < participants.size();
                                 participant++) {

                                if (participants.get(participant).getMobileNumber()
                                    .equalsIgnoreCase(ourNumber)) {
                                    contains = true;
                                    break;
                                }
                            }

                            int grpParticipantCount = 0;
                            grpParticipantCount = participants.size();
                            if (contains) {
                                grpParticipantCount = grpParticipantCount - 1;
                            }

                            // The Read count is taken for the triggering message only; when it
                            // matches the threshold, every id from getNonReadMessageBefore is
                            // updated, including ids that were skipped above.
                            if (grpParticipantCount == getTotalMessageStatus(message.getMsgId(),
                                ZKMessage.ZKMessageState.Read.ordinal())) {

                                for (int j = 0; j < messageIds.size(); j++) {
                                    String msgId = messageIds.get(j);
                                    IMMessageDAO.getInstance().updateMessage(msgId, message
                                        .getStatus(), message.getArchiveId(),
                                        message.getTimestamp());
                                }
                            }
                        }

                    } else {

                        // In one-to-one chats no participant count is needed; each id from
                        // getDeliveryStatusBefore has its message updated and gets its own status
                        // row. A null or empty list writes nothing for this handler.
                        String timestamp = IMMessageDAO.getInstance().getCreatedTimeStampForMsgId(
                            message.getMsgId());

                        ArrayList<String> messageIds = IMMessageDAO.getInstance()
                            .getDeliveryStatusBefore(chatId, timestamp);

                        if (messageIds != null && messageIds.size() > 0) {

                            for (int j = 0; j < messageIds.size(); j++) {

                                String msgId = messageIds.get(j);
                                values.put(FIELD_STATUS_MSG_ID, msgId);

                                IMMessageDAO.getInstance().updateMessage(msgId, message
                                    .getStatus(), message.getArchiveId(),
                                    message.getTimestamp());

                                ZKIMDataManager.getInstance().getDatabase().insert(
                                    TABLE_MSG_STATUS, null, values);
                            }
                        }
                    }

                } else {

                    // For other statuses, a one-to-one message is updated only when MessageDump
                    // reports it through isDeletedMessages; the status row is inserted in every
                    // case.
                    if (!isGroupChat) {

                        if (MessageDump.getInstance().isDeletedMessages(message.getMsgId())) {
                            IMMessageDAO.getInstance().updateMessage(message.getMsgId(),
                                message.getStatus(), message.getArchiveId(),
                                message.getTimestamp());
                        }

                    }

                    ZKIMDataManager.getInstance().getDatabase().insert(
                        TABLE_MSG_STATUS, null, values);
                }

            }
        }

        // Reached only if the whole loop completes; the finally block ends the transaction either
        // way, so an exception rolls back every row of the batch.
        ZKIMDataManager.getInstance().getDatabase().setTransactionSuccessful();
        } finally {
            ZKIMDataManager.getInstance().getDatabase().endTransaction();
        }
    }

    /**
     * Import path that inserts one row per handler with no counting or message updates;
     * isGroupChat and chatId are not read. Exceptions are printed instead of being passed to the
     * caller.
     */
    public void bulkInsertStatusHandlerWhileImport(ArrayList<ZKMessageStatusHandler> archive,
                                                   boolean isGroupChat, long chatId) {

        Long userId = UserDao.getInstance().getActiveUserId();

        if (userId == -1L) {
            return;
        }

        try {
            ZKIMDataManager.getInstance().getDatabase().beginTransaction();

            for (int i = 0; i < archive.size(); i++) {
                ZKMessageStatusHandler message = archive.get(i);

                ContentValues values = getValues(message.getMsgId(), message.getArchiveId(),
                    message.getSender(), message.getStatus(), message.getTimestamp());
                values.put(FIELD_USER_ID, userId);

                ZKIMDataManager.getInstance().getDatabase().insert(
                    TABLE_MSG_STATUS, null, values);

            }

            ZKIMDataManager.getInstance().getDatabase().setTransactionSuccessful();
            ZKIMDataManager.getInstance().getDatabase().endTransaction();
        } catch (Exception exp) {
            exp.printStackTrace();
        }

    }

    /**
     * Same flow as bulkInsertStatusHandler, except that the chat id and group flag come from the
     * caller instead of being resolved per message, and the fallthrough branch inserts the row
     * without the deleted-message check. The group branches call getParticipants on the
     * getChatById result directly, so the chat must exist.
     */
    public void bulkupdateStatusHandlerWhileImport(ArrayList<ZKMessageStatusHandler> archive,
                                                   boolean isGroupChat, long chatId) {

        // Guards against duplicate status-3 rows within this call, with the same msgId + sender +
        // status keys used in bulkInsertStatusHandler.
        Map<String, String> map = new HashMap<String, String>();
        Long userId = UserDao.getInstance().getActiveUserId();

        if (userId == -1L) {
            return;
        }

        ZKIMDataManager.getInstance().getDatabase().beginTransaction();
        try {

        String ourPhoneNumber = ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber();

        for (int i = 0; i < archive.size(); i++) {

            ZKMessageStatusHandler message = archive.get(i);

            ContentValues values = getValues(message.getMsgId(), message.getArchiveId(), message
                .getSender(), message.getStatus(), message.getTimestamp());
            values.put(FIELD_USER_ID, userId);


            // The row is inserted before the Delivered count so the count can include it, then the
            // message is updated when the count equals the participant count minus the own number.
            if (message.getStatus() == 2 && isGroupChat) {

                ZKIMDataManager.getInstance().getDatabase().insert(
                    TABLE_MSG_STATUS, null, values);

                String ourNumber = "+" + ourPhoneNumber;

                boolean contains = false;
                ZKChatImpl chatImpl = IMChatDAO.getInstance().getChatById(chatId);
                List<ZKParticipant> participants = chatImpl.getParticipants();
                for (int j = 0; j < participants.size(); j++) {

                    if (participants.get(j).getMobileNumber().equalsIgnoreCase(ourNumber)) {
                        contains = true;
                        break;
                    }
                }

                int grpParticipantCount = 0;
                grpParticipantCount = participants.size();
                if (contains) {
                    grpParticipantCount = grpParticipantCount - 1;
                }

                if (grpParticipantCount == getTotalMessageStatus(message.getMsgId(),
                    ZKMessage.ZKMessageState.Delivered.ordinal())) {

                    IMMessageDAO.getInstance().updateMessage(message.getMsgId(),
                        message.getStatus(), message.getArchiveId(),
                        message.getTimestamp());
                }
            } else {

                // The status-3 handling is the same as in bulkInsertStatusHandler, but it uses the
                // given chatId for every handler in the batch.
                if (message.getStatus() == 3) {

                    if (isGroupChat) {

                        String timestamp = IMMessageDAO.getInstance().getCreatedTimeStampForMsgId
                            (message.getMsgId());

                        ArrayList<String> messageIds = IMMessageDAO.getInstance()
                            .getNonReadMessageBefore(chatId, timestamp);

                        ArrayList<String> msgIds = new ArrayList<String>();

                        for (int index = 0; index < messageIds.size(); index++) {

                            String msgId = messageIds.get(index);

                            boolean isRead = isStateAlreadyExists(msgId, message.getSender(),
                                ZKMessage.ZKMessageState.Delivered.ordinal());
                            if (isRead == true) {

                                String sender = message.getSender();

                                if (map.containsKey(msgId + sender + message.getStatus())) {
                                    continue;
                                }

                                msgIds.add(msgId);
                            }
                        }

                        for (int k = 0; k < msgIds.size(); k++) {

                            String msgId = msgIds.get(k);

                            String sender = message.getSender();

                            values.put(FIELD_STATUS_MSG_ID, msgId);

                            map.put(msgId + sender + message.getStatus(), msgId + sender + message
                                .getStatus());

                            ZKIMDataManager.getInstance().getDatabase().insert(
                                TABLE_MSG_STATUS, null, values);
                        }

                        String ourNumber = "+" + ourPhoneNumber;

                        boolean contains = false;
                        ZKChatImpl chatImpl = IMChatDAO.getInstance().getChatById(chatId);
                        List<ZKParticipant> participants = chatImpl.getParticipants();
                        for (int participant = 0; participant < participants.size(); participant++) {

                            if (participants.get(participant).getMobileNumber()
                                .equalsIgnoreCase(ourNumber)) {
                                contains = true;
                                break;
                            }
                        }

                        int grpParticipantCount = 0;
                        grpParticipantCount = participants.size();
                        if (contains) {
                            grpParticipantCount = grpParticipantCount - 1;
                        }

                        if (grpParticipantCount == getTotalMessageStatus(message.getMsgId(),
                            ZKMessage.ZKMessageState.Read.ordinal())) {

                            for (int j = 0; j < messageIds.size(); j++) {
                                String msgId = messageIds.get(j);
                                IMMessageDAO.getInstance().updateMessage(msgId, message
                                    .getStatus(), message.getArchiveId(),
                                    message.getTimestamp());
                            }
                        }
                    } else {

                        String timestamp = IMMessageDAO.getInstance().getCreatedTimeStampForMsgId(
                            message.getMsgId());

                        ArrayList<String> messageIds = IMMessageDAO.getInstance()
                            .getDeliveryStatusBefore(chatId, timestamp);

                        if (messageIds != null && messageIds.size() > 0) {

                            for (int j = 0; j < messageIds.size(); j++) {

                                String msgId = messageIds.get(j);
                                values.put(FIELD_STATUS_MSG_ID, msgId);

                                IMMessageDAO.getInstance().updateMessage(msgId, message
                                    .getStatus(), message.getArchiveId(),
                                    message.getTimestamp());

                                ZKIMDataManager.getInstance().getDatabase().insert(
                                    TABLE_MSG_STATUS, null, values);
                            }
                        }

                    }

                } else {

                    ZKIMDataManager.getInstance().getDatabase().insert(
                        TABLE_MSG_STATUS, null, values);
                }

            }
        }

        // Commit happens only after the full loop; the finally block always ends the transaction,
        // so a failure part-way rolls back the whole batch.
        ZKIMDataManager.getInstance().getDatabase().setTransactionSuccessful();
        } finally {
            ZKIMDataManager.getInstance().getDatabase().endTransaction();
        }
    }

    /**
     * Removes every status row belonging to the active user; rows of other users stay in place.
     */
    void deleteAllMessageStatus() {

        long userId = UserDao.getInstance().getActiveUserId();

        if (userId == -1L) {
            return;
        }

        final String WHERE_CLAUSE = FIELD_USER_ID + " = ?";
        final String[] WHERE_ARGS = new String[]{String.valueOf(userId)};

        ZKIMDataManager.getInstance().delete(TABLE_MSG_STATUS, WHERE_CLAUSE, WHERE_ARGS);
    }

    /**
     * Returns the number of rows deleted for this message, or -1 when there is no active user.
     */
    public int deleteStatus(String messageId) {

        long userId = UserDao.getInstance().getActiveUserId();

        if (userId == -1L) {
            return -1;
        }

        final String WHERE_CLAUSE = FIELD_STATUS_MSG_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        final String[] WHERE_ARGS = new String[]{messageId, String.valueOf(userId)};
        return ZKIMDataManager.getInstance().delete(TABLE_MSG_STATUS, WHERE_CLAUSE, WHERE_ARGS);
    }

    /**
     * Returns the rows for a message whose sender is either the given sender or the registered
     * number as returned, without the "+" that other methods add, limited to the active user. Rows
     * with an empty timestamp are left out.
     */
    public ArrayList<ZKMessageStatus> getAllStatusForMessageId(String messageId, String sender) {

        ArrayList<ZKMessageStatus> messageStatus = new ArrayList<ZKMessageStatus>();

        long userId = UserDao.getInstance().getActiveUserId();

        if (userId == -1L) {
            return messageStatus;
        }

        String ourNumber = ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber();

        final String WHERE_CLAUSE = FIELD_STATUS_MSG_ID + " = ? " + "AND (" + FIELD_STATUS_SENDER
            + " = ? OR " + FIELD_STATUS_SENDER + " = ? ) AND " + FIELD_USER_ID + " = ?";
        final String[] WHERE_ARGS = new String[]{messageId, sender, ourNumber,
            String.valueOf(userId)};

        Cursor cursor = null;

        // Passing null columns returns every column, which the fixed positions in
        // readStatusFromCursor rely on.
        cursor = ZKIMDataManager.getInstance().query(TABLE_MSG_STATUS, null, WHERE_CLAUSE,
            WHERE_ARGS, null, null, null);

        if (cursor != null) {
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                ZKMessageStatusImpl status = readStatusFromCursor(cursor);

                if (status != null) {
                    messageStatus.add(status);
                }
            }
            cursor.close();
        }

        return messageStatus;
    }

    /**
     * Uses the caller's userId instead of the active user, so it can read rows for any user; -1
     * yields an empty list.
     */
    public ArrayList<ZKMessageStatusImpl> getStatusForMessageId(String messageId, long userId) {

        ArrayList<ZKMessageStatusImpl> messageStatus = new ArrayList<ZKMessageStatusImpl>();

        if (userId == -1L) {
            return messageStatus;
        }

        final String WHERE_CLAUSE = FIELD_STATUS_MSG_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        final String[] WHERE_ARGS = new String[]{messageId, String.valueOf(userId)};

        Cursor cursor = null;

        cursor = ZKIMDataManager.getInstance().query(TABLE_MSG_STATUS, null, WHERE_CLAUSE,
            WHERE_ARGS, null, null, null);

        if (cursor != null) {
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                ZKMessageStatusImpl status = readStatusFromCursor(cursor);
                if (status != null) {
                    messageStatus.add(status);
                }
            }
            cursor.close();
        }

        return messageStatus;
    }

    /**
     * Counts rows for the message in the given state for the active user. It returns 0 when the
     * query gives no cursor and -1 when there is no active user, which never equals a group
     * threshold of zero or more.
     */
    public int getTotalMessageStatus(String messageId, int state) {

        int count = 0;

        long userId = UserDao.getInstance().getActiveUserId();

        if (userId == -1L) {
            return -1;
        }

        final String WHERE_CLAUSE = FIELD_STATUS_MSG_ID + " =? AND " + FIELD_STATUS_STATE + " = ?"
            + " AND " + FIELD_USER_ID + " = ?";

        final String[] WHERE_ARGS = new String[]{messageId, String.valueOf(state),
            String.valueOf(userId)};

        Cursor cursor = null;

        cursor = ZKIMDataManager.getInstance().query(TABLE_MSG_STATUS, null, WHERE_CLAUSE,
            WHERE_ARGS, null, null, null);

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * Inserts one row unless the same message, sender and state already exist for the active user;
     * it returns -1 for a duplicate or for no active user, and otherwise the new row id. The
     * timestamp is stored as given, with no current-time default, and insertOrThrow throws on
     * failure instead of returning -1.
     */
    public long insertMessageStatus(String messageId, String archiveId, String sender, int state,
                                    String timeStamp) {
        long userId = UserDao.getInstance().getActiveUserId();

        if (userId == -1L) {
            return -1;
        }

        boolean isStateAlreadyExists = isStateAlreadyExists(messageId, sender, state);

        if (isStateAlreadyExists == true) {
            return -1;
        }

        // Values are bound, not concatenated into the SQL
        ContentValues values = new ContentValues();
        values.put(FIELD_STATUS_MSG_ID, messageId);
        values.put(FIELD_STATUS_ARCHIVE_ID, archiveId);
        values.put(FIELD_STATUS_SENDER, sender);
        values.put(FIELD_STATUS_STATE, state);
        values.put(FIELD_USER_ID, userId);
        values.put(FIELD_STATUS_TIMESTAMP, timeStamp);

        return ZKIMDataManager.getInstance().getDatabase().insertOrThrow(TABLE_MSG_STATUS, null,
            values);
    }

    /**
     * Adds up to two state rows for the same message and sender with a single multi-row INSERT,
     * including only the states not already stored. If both exist, it returns without running SQL.
     */
    public void insertTwoMessageStatus(String messageId, String archiveId, String sender, int
        state1, String timeStamp, int state2) {

        long userId = UserDao.getInstance().getActiveUserId();

        if (userId == -1L) {
            return;
        }

        boolean isStateAlreadyExists1 = isStateAlreadyExists(messageId, sender, state1);
        boolean isStateAlreadyExists2 = isStateAlreadyExists(messageId, sender, state2);

        if (isStateAlreadyExists1 == true && isStateAlreadyExists2 == true) {
            return;
        }

        List<Object> bindArgs = new ArrayList<Object>();

        StringBuilder sb = new StringBuilder("INSERT INTO ").append(TABLE_MSG_STATUS);
        sb.append(" (");
        sb.append(FIELD_STATUS_MSG_ID);
        sb.append(", ");
        sb.append(FIELD_STATUS_ARCHIVE_ID);
        sb.append(", ");
        sb.append(FIELD_STATUS_SENDER);
        sb.append(", ");
        sb.append(FIELD_STATUS_STATE);
        sb.append(", ");
        sb.append(FIELD_USER_ID);
        sb.append(", ");
        sb.append(FIELD_STATUS_TIMESTAMP);
        sb.append(" )");
        sb.append(" VALUES ");

        // A comma goes between the value groups only when both rows are written. For example, if
        // state1 exists and state2 does not, the statement ends with one value group and six bind
        // arguments for state2.
        if (isStateAlreadyExists1 == false) {

            sb.append("( ?, ?, ?, ?, ?, ? )");
            bindArgs.add(messageId);
            bindArgs.add(archiveId);
            bindArgs.add(sender);
            bindArgs.add(state1);
            bindArgs.add(userId);
            bindArgs.add(timeStamp);

            if (isStateAlreadyExists2 == false) {
                sb.append(",");
            }
        }

        if (isStateAlreadyExists2 == false) {

            sb.append("( ?, ?, ?, ?, ?, ? ) ");
            bindArgs.add(messageId);
            bindArgs.add(archiveId);
            bindArgs.add(sender);
            bindArgs.add(state2);
            bindArgs.add(userId);
            bindArgs.add(timeStamp);

        }

        ZKIMDataManager.getInstance().getDatabase().execSQL(sb.toString(), bindArgs.toArray());
    }

    /**
     * True when at least one matching row exists; false when there is no active user or the query
     * returns no cursor. The cursor is closed in every path.
     */
    public boolean isStateAlreadyExists(String messageId, String sender, int state) {

        long userId = UserDao.getInstance().getActiveUserId();

        if (userId == -1L) {
            return false;
        }

        boolean isStateAlreadyExists = false;

        final String WHERE_CLAUSE = FIELD_STATUS_MSG_ID + " = ? AND " + FIELD_STATUS_SENDER +
            " = ? AND " + FIELD_STATUS_STATE + " = ? AND " + FIELD_USER_ID + " = ?";

        final String[] WHERE_ARGS = new String[]{messageId, sender, String.valueOf(state),
            String.valueOf(userId)
        };

        Cursor cursor = null;

        cursor = ZKIMDataManager.getInstance().query(TABLE_MSG_STATUS, null, WHERE_CLAUSE,
            WHERE_ARGS, null, null, null);

        if (cursor != null && (cursor.getCount() > 0)) {
            isStateAlreadyExists = true;
        }

        if (cursor != null) {
            cursor.close();
        }

        return isStateAlreadyExists;
    }

    /**
     * Rewrites every row of the message for the active user, whatever its sender, setting them all
     * to the same state and the current time.
     */
    public void updateMessageStatus(String messageId, int state) {
        long userId = UserDao.getInstance().getActiveUserId();

        if (userId == -1L) {
            return;
        }

        final String whereClause = FIELD_STATUS_MSG_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        final String[] whereArgs = new String[]{messageId, String.valueOf(userId)};

        ContentValues values = new ContentValues();
        values.put(FIELD_STATUS_MSG_ID, messageId);
        values.put(FIELD_STATUS_STATE, state);
        values.put(FIELD_STATUS_TIMESTAMP, ""+ System.currentTimeMillis());


        ZKIMDataManager.getInstance().update(TABLE_MSG_STATUS, values, whereClause, whereArgs);
    }

    /**
     * Same migration as the SQLCipher overload, for a framework SQLiteDatabase.
     */
    public static void addUserId(android.database.sqlite.SQLiteDatabase db, long userId) {

        try {

           db.execSQL("ALTER TABLE " +  TABLE_MSG_STATUS + " ADD " + FIELD_USER_ID + " INTEGER");

            ContentValues values = new ContentValues();
            values.put(FIELD_USER_ID, userId);
            db.update(TABLE_MSG_STATUS, values, null, null);

        } catch ( SQLiteException ex ) {
            // Do nothing, throws the exception in case of field exists
        }
    }

   /**
    * Returns all rows of the message for the active user regardless of sender, dropping rows whose
    * timestamp is empty.
    */
   public ArrayList<ZKMessageStatus> getAllStatusForMessageId(String messageId) {

    ArrayList<ZKMessageStatus> messageStatus = new ArrayList<ZKMessageStatus>();

    long userId = UserDao.getInstance().getActiveUserId();

    if (userId == -1L) {
        return messageStatus;
    }

    final String WHERE_CLAUSE = FIELD_STATUS_MSG_ID + " = ? AND " +
        FIELD_USER_ID + " = ?";

    final String[] WHERE_ARGS = new String[]{messageId, String.valueOf(userId)};

    Cursor cursor = null;

    cursor = ZKIMDataManager.getInstance().query(TABLE_MSG_STATUS, null, WHERE_CLAUSE,
        WHERE_ARGS, null, null, null);

    if (cursor != null) {
        int count = cursor.getCount();
        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(i);
            ZKMessageStatusImpl status = readStatusFromCursor(cursor);

            if (status != null) {
                messageStatus.add(status);
            }
        }
        cursor.close();
    }

    return messageStatus;
}
}
