/*
 * Batches incoming archive messages and writes them to the local database in one pass per dump.
 * Producers call addMessage or updateMessage, which append to two queues under mReadWriteLock;
 * dump() swaps the queues out and, under sDumpLock, runs bulkInsertMessage and then applies the
 * queued edits and state changes. bulkInsertMessage resolves each message's profile and local chat
 * id, reading and filling the static caches. It then inserts messages and status rows, adjusts
 * chat fetch counts, flushes MessageStatusDump and passes the inserted list to updateForNewMessage
 * for badges and notifications. clear() empties the static caches and drops the singleton.
 */
package com.zalteria.sdk.android.internal.common.util;

import android.text.TextUtils;
import android.util.Base64;

import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.im.IMChangesNotifier;
import com.zalteria.sdk.android.internal.im.ZKArchiveMessage;
import com.zalteria.sdk.android.internal.im.ZKChatImpl;
import com.zalteria.sdk.android.internal.im.cache.ZKChatCacheHelper;
import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MessageDump {

    private static final String TAG = "MessageDump";
    private static final boolean DBG = false;

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance;
     * clear() sets it back to null.
     */
    private static volatile MessageDump mInstance;
    private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    /**
     * Pending inserts and pending updates; both are guarded by mReadWriteLock and replaced by
     * fresh lists when dump() takes them.
     */
    private List<ZKArchiveMessage> mMessageHandlers = new ArrayList<>();
    private List<ZKArchiveMessage> mUpdateMessageHandlers = new ArrayList<>();

    /**
     * Maps a chat key (server chat id, plus the chat type for non-IM chats) to a local chat id;
     * static, so entries outlive a dump and are reset only by clear().
     */
    private static HashMap<String, Long> mChatIdMap = new HashMap<>();
    private static ArrayList<String> mDeletedMessages = new ArrayList<>();
    /**
     * Maps a local chat id to its group flag; isGroupChat returns null for an id not recorded
     * here.
     */
    private static HashMap<Long, Boolean> mChatIdChatTypeMap = new HashMap<>();

    /**
     * Maps a message id to a local chat id. It is filled only for messages that reach the shared
     * tail of the insert loop and is read back through getChatId.
     */
    private static HashMap<String, Long> mMsgIdChatIdMap = new HashMap<>();

    /**
     * Serializes the database phase of dump() across threads, so the chat-id lookups and chat
     * creation of one batch do not interleave with another's.
     */
    private static final Object sDumpLock = new Object();

    private MessageDump() {
        // Default Consructor
    }

    public static MessageDump getInstance() {
        if (mInstance == null) {
            synchronized (MessageDump.class) {
                if (mInstance == null) {
                    mInstance = new MessageDump();
                }
            }
        }
        return mInstance;
    }

    /**
     * Clears the chat cache first so later lookups read what this batch writes.
     */
    private void bulkInsertMessage(final ArrayList<ZKArchiveMessage> objects) {

        ZKChatCacheHelper.getInstance().removeAllCache();

        // Messages per chat key in this batch, later subtracted from each chat's fetch count.
        HashMap<String, Integer> countMap = new HashMap<>();
        ZKArchiveMessage message;
        final ArrayList<ZKArchiveMessage> insertList = new ArrayList<>();

        long firstWhenInstalled = InnerZalteriaSDK.getFirstInstallTime();
        for (int i = 0; i < objects.size(); i++) {
            message = objects.get(i);
            // A message is processed when it predates the first install time, comes from the
            // System sender type, or its id is not yet in the message table; otherwise it is
            // skipped as a duplicate.
            if (firstWhenInstalled >= message.getCreationTimestamp() ||
                    message.getSenderTypeInt() == ZKMessage.ZKMessageSenderType.System.ordinal() ||
                    !IMMessageDAO.getInstance().isAlreadyExists(message.getMessageId())) {
                // Empty recipients leave the profile id empty. Otherwise the recipients string is
                // mapped through the shared cache, then through ProfileDAO, and a message with no
                // matching profile is dropped before it is counted.
                String profileId = "";
                if (!TextUtils.isEmpty(message.getRecipients())) {
                    profileId = ZKIMManagerImpl.mProfileRecipientMap.get(message.getRecipients());
                    if (TextUtils.isEmpty(profileId)) {
                        ZKProfile profile = ProfileDAO.getInstance()
                                .getProfileForPhoneNumber(message.getRecipients());
                        if (profile != null) {
                            profileId = profile.getProfileId();
                            ZKIMManagerImpl.mProfileRecipientMap.put(message.getRecipients(), profileId);
                        } else {
                            //Discard this message
                            continue;
                        }
                    }
                }

                // Store thumbnail from attachment here
                if (!TextUtils.isEmpty(message.getAttachThumbnail())) {
                    // Values are copied to finals for the worker thread. One thread per message
                    // decodes and stores the thumbnail so the insert does not wait; this starts
                    // before the chat is resolved, so a message dropped later can still leave a
                    // thumbnail.
                    final String attachmentThumbnail = message.getAttachThumbnail();
                    final String msgId = message.getMsgId();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            byte[] thumbnail_content = Base64.decode(attachmentThumbnail, Base64.NO_WRAP);
                            if (thumbnail_content != null) {
                                ZKIMManagerImpl.getInstance().storeThumbnailInExDir(
                                        thumbnail_content, msgId);
                            }
                        }
                    }).start();
                }

                message.setProfileId(profileId);
                ZKChat.ZKChatType chat_type = ZKIMManagerImpl.getChatType(message.getChatType());

                // Example: server id "abc" in an IM chat keys as "abc", while in another chat type
                // the type's string form is appended, so the same server id under two types gets
                // separate chats.
                String key = message.getServerChatId();
                if (chat_type != ZKChat.ZKChatType.IM) {
                    key += chat_type;
                }
                // Counted before chat resolution, so messages skipped below still count toward
                // their key.
                if (countMap.containsKey(key)) {
                    countMap.put(key, countMap.get(key) + 1);
                } else {
                    countMap.put(key, 1);
                }

                // Cache hit: the message falls through to the shared tail below.
                if (mChatIdMap.containsKey(key)) {
                    message.setChatId(mChatIdMap.get(key));
                } else {
                    long chatId = IMChatDAO.getInstance().getChatId(message.getServerChatId(),
                            profileId, chat_type);
                    // Chat found in the database: the id is cached, the message is added, and
                    // one-to-one chats are marked active. The continue skips the shared tail, so
                    // this message is not recorded in mMsgIdChatIdMap.
                    if (chatId >= 0) {
                        mChatIdMap.put(key, chatId);
                        message.setChatId(chatId);
                        insertList.add(message);
                        mChatIdChatTypeMap.put(message.getChatId(), message.isGroupChat());
                        if (!message.isGroupChat() && !IMChatDAO.getInstance().isActiveChat(
                                message.getServerChatId(), profileId, chat_type)) {
                            IMChatDAO.getInstance().markChatAsActive(
                                    message.getServerChatId(), profileId, chat_type);
                        }
                        continue;
                    } else if (!message.isGroupChat() && message.getSenderTypeInt() != 2) {
                        String phoneNumber;
                        // Example: server id "15551234567%x" gives "15551234567", which
                        // convertToLeadingPlusNumber turns into "+15551234567" as the chat's
                        // number.
                        int index = message.getServerChatId().indexOf("%");
                        if (index != -1) {
                            phoneNumber = message.getServerChatId().substring(0, index);
                        } else {
                            phoneNumber = message.getServerChatId();
                        }

                        phoneNumber = TelephonyUtil.convertToLeadingPlusNumber(phoneNumber);

                        chatId = IMChatDAO.getInstance().createChat(phoneNumber, message.
                                getServerChatId(), "", false, ZKChat.ZKChatState.Created,
                                ZKIMManagerImpl.getChatType(message.getChatType()), profileId);
                        if (chatId >= 0) {
                            mChatIdMap.put(key, chatId);
                            mChatIdChatTypeMap.put(chatId, false);
                            message.setChatId(chatId);
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                mMsgIdChatIdMap.put(message.getMsgId(), message.getChatId());
                insertList.add(message);
            }
        }
        // Messages go in before their status rows, and before fetch counts and badges are read or
        // changed.
        IMMessageDAO.getInstance().insertBulkMessage(insertList);

        // For each key with a local chat, the batch count is taken off the chat's fetch count.
        // With 5 pending and 3 received, 2 is stored; with 3 pending and 5 received, the count
        // clamps to 0 and one-to-one chats are set to Ready. getChatFetchCount and
        // updateFetchingState receive the key, including any type suffix.
        Set set = countMap.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry me = (Map.Entry) iterator.next();
            String ref_id = (String) me.getKey();
            Long chat_id = mChatIdMap.get(ref_id);
            if (chat_id != null && chat_id >= 0) {
                int fetchCount = IMChatDAO.getInstance().getChatFetchCount(ref_id);
                Integer msgCount = (Integer) me.getValue();
                if (msgCount == null) {
                    msgCount = 0;
                }
                fetchCount = fetchCount - msgCount;
                if (fetchCount <= 0) {
                    if (!IMChatDAO.getInstance().isGroupChat(chat_id)) {
                        IMChatDAO.getInstance().updateFetchingState(ref_id, ZKChat.ZKChatFetchingState.Ready);
                    }
                    fetchCount = 0;
                }
                IMChatDAO.getInstance().updateLastMessage(chat_id, fetchCount);
            }
        }

        IMMessageStatusDAO.getInstance().bulkInsertStatus(insertList);

        // Flushes status handlers queued elsewhere, after this batch's status rows are written.
        MessageStatusDump.getInstance().dump();
        updateForNewMessage(insertList);
    }

    /**
     * Raises badges and notifies observers for messages received from others after the first
     * install; earlier messages and messages from self or System change nothing here.
     */
    private void updateForNewMessage(ArrayList<ZKArchiveMessage> insertList) {
        ZKArchiveMessage message;
        ZKChatCacheHelper.getInstance().removeAllCache();
        long firstWhenInstalled = InnerZalteriaSDK.getFirstInstallTime();
        boolean refreshed = false;
        HashMap<Long, Long> chatIdMap = new HashMap<>();
        for (int i = 0; i < insertList.size(); i++) {
            message = insertList.get(i);
            if (firstWhenInstalled < message.getCreationTimestamp() &&
                    message.getSenderTypeInt() == ZKMessage.ZKMessageSenderType.Others.ordinal()) {

                // Chats are looked up by server chat id; a message whose chat is not found is
                // passed over entirely.
                ZKChat chat = ZKChatCacheHelper.getInstance().
                        getChat(message.getServerChatId());
                if (chat != null) {
                    // Only messages created at or after the chat's activation time, or in a chat
                    // whose activation time is Long.MAX_VALUE, add to the unread count. Observers
                    // and newMessageAdded fire for any found chat either way.
                    if (chat.getActivatedTime() == Long.MAX_VALUE ||
                            chat.getActivatedTime() <= message.getCreationTimestamp()) {
                        if (chatIdMap.containsKey(message.getChatId())) {
                            Long count = chatIdMap.get(message.getChatId());
                            if (count == null) {
                                count = 0L;
                            }
                            chatIdMap.put(message.getChatId(), count + 1L);
                        } else {
                            chatIdMap.put(message.getChatId(), 1L);
                        }
                        refreshed = true;
                    }
                    IMChangesNotifier.getInstance().notifyChatListObservers();
                    if(DBG)
                        ZKLog.d(TAG, "Chat Observer triggered : updateMessage");
                    ZKChatImpl.newMessageAdded(message.getChatId());
                }
            }
        }

        if (!refreshed) {
            return;
        }
        // Adds each chat's batch count to its stored badge; for example, a badge of 2 plus 3 new
        // messages becomes 5. The sum is narrowed to int.
        Set set = chatIdMap.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry me = (Map.Entry) iterator.next();
            Long chatId = (Long) me.getKey();
            Long count = (Long) me.getValue();
            if (count != null && count != 0) {
                long prevBadge = IMChatDAO.getInstance().getBadgeByChatId(chatId);
                int newBadge = (int) (prevBadge + count);
                IMChatDAO.getInstance().updateBadge(chatId, newBadge);
            }
        }

        if (refreshed) {
            ZKIMManagerImpl.getInstance().sendNewMessageBroadcast();
        }
    }

    /**
     * Swaps in new empty caches and nulls the singleton, so the next getInstance builds a fresh
     * instance with empty queues.
     */
    public static void clear() {
        mChatIdMap = new HashMap<>();
        mDeletedMessages = new ArrayList<>();
        mChatIdChatTypeMap = new HashMap<>();
        mMsgIdChatIdMap = new HashMap<>();
        mInstance = null;
    }

    /**
     * Returns null for a message id not recorded during an insert.
     */
    public Long getChatId(String messageId) {
        return mMsgIdChatIdMap.get(messageId);
    }

    /**
     * Discards anything queued but not yet dumped.
     */
    public void reInit() {
        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            mMessageHandlers = new ArrayList<>();
            mUpdateMessageHandlers = new ArrayList<>();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Ids here come only from addInDeleteMessage, and only clear() removes them.
     */
    public boolean isDeletedMessages(String msgId) {
        return mDeletedMessages.contains(msgId);
    }

    public void addInDeleteMessage(String msgId) {
        mDeletedMessages.add(msgId);
    }

    public Boolean isGroupChat(long chatId) {
        return mChatIdChatTypeMap.get(chatId);
    }

    /**
     * Null is ignored; the message waits until the next dump().
     */
    public void addMessage(ZKArchiveMessage object) {
        if (object == null) {
            return;
        }
        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            mMessageHandlers.add(object);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Queued for dump(), which writes these after the inserts of the same batch.
     */
    public void updateMessage(ZKArchiveMessage object) {
        if (object == null) {
            return;
        }
        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            mUpdateMessageHandlers.add(object);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Swaps the queues out under the lock so adders are not blocked during database work.
     * Concurrent dumps each get their own batch. Queued updates are written after the inserts.
     */
    public void dump() {
        List<ZKArchiveMessage> insertList = new ArrayList<>();
        List<ZKArchiveMessage> updateList = new ArrayList<>();
        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            if (mMessageHandlers != null) {
                insertList.addAll(mMessageHandlers);
            }
            if (mUpdateMessageHandlers != null) {
                updateList.addAll(mUpdateMessageHandlers);
            }
            mMessageHandlers = new ArrayList<>();
            mUpdateMessageHandlers = new ArrayList<>();
        } finally {
            lock.unlock();
        }

        // The lock is held for the whole batch, so a second dump waits here with its own snapshot
        // until this one's database work ends.
        synchronized (sDumpLock) {
            bulkInsertMessage((ArrayList<ZKArchiveMessage>) insertList);
            for (ZKArchiveMessage message : updateList) {
                // Edited text is written only when the edited state is positive. A state update is
                // written only for messages sent by self in a group chat, and one message can get
                // both.
                if (message.getEditedState() > 0) {
                    IMMessageDAO.getInstance().updateEditedMessage(message.getMsgId(),
                            message.getBody(), message.getEditedState(), message.getArchiveID());
                }
                if (message.getSenderTypeInt() == ZKMessage.ZKMessageSenderType.Self.ordinal()
                        && message.isGroupChat()) {
                    IMMessageDAO.getInstance().updateMessage(message.getMsgId(),
                            message.getStateInt(), message.getArchiveID());
                }
            }
        }
    }
}
