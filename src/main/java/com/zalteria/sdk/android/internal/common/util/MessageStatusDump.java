/*
 * Queues message status handlers and writes them to the status table in batches. addMessage
 * appends under the write lock. dump() moves the queue into a local list and into
 * mCacheMessageHandlers in one locked step, then writes the batch with bulkInsertStatusHandler
 * outside the lock. isStatusExists searches the cached list, so it only sees handlers that have
 * been through a dump.
 */
package com.zalteria.sdk.android.internal.common.util;

import com.zalteria.sdk.android.internal.im.ZKMessageStatusHandler;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MessageStatusDump {
    private static final String TAG = "MessageStatusDump";
    private static final boolean DBG = false;

    private static volatile MessageStatusDump mInstance;
    private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    private List<ZKMessageStatusHandler> mMessageHandlers = new ArrayList<>();
    /**
     * Every dumped handler is appended here and kept; this list backs isStatusExists.
     */
    private List<ZKMessageStatusHandler> mCacheMessageHandlers = new ArrayList<>();

    private static HashMap<String, Long> mChatIdMap = new HashMap<>();

    private MessageStatusDump() {
        // Default Consructor
    }

    public static MessageStatusDump getInstance() {
        if (mInstance == null) {
            synchronized (MessageStatusDump.class) {
                if (mInstance == null) {
                    mInstance = new MessageStatusDump();
                }
            }
        }
        return mInstance;
    }

    private void bulkInsertMessage(final ArrayList<ZKMessageStatusHandler> statusList) {
        IMMessageStatusDAO.getInstance().bulkInsertStatusHandler(statusList);
    }

    public void addMessage(ZKMessageStatusHandler object) {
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
     * messageId and sender must be non-null, since equalsIgnoreCase is called on them. Ids and
     * senders match ignoring case, the status must match exactly, and the scan covers the whole
     * list even after a hit.
     */
    public boolean isStatusExists(String messageId, String sender, int status) {
        // Works on a copy taken under the read lock, so a dump() running at the same time may or may
        // not be seen.
        ArrayList<ZKMessageStatusHandler> cacheHandler;
        Lock lock = mReadWriteLock.readLock();
        lock.lock();
        try {
            cacheHandler = new ArrayList<>(mCacheMessageHandlers);
        } finally {
            lock.unlock();
        }
        boolean bRet = false;
        for (int i = 0; i < cacheHandler.size(); i++) {
            ZKMessageStatusHandler obj = cacheHandler.get(i);
            if (messageId.equalsIgnoreCase(obj.getMsgId()) &&
                    sender.equalsIgnoreCase(obj.getSender())) {
                if (status == obj.getStatus()) {
                    bRet = true;
                }
            }
        }
        cacheHandler.clear();
        return bRet;
    }

    /**
     * Copying to the cache and resetting the queue under one write lock puts each queued handler
     * in exactly one batch. An empty queue still calls the bulk insert, with an empty list.
     */
    public void dump() {
        List<ZKMessageStatusHandler> statusList = new ArrayList<>();
        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            statusList.addAll(mMessageHandlers);
            mCacheMessageHandlers.addAll(statusList);
            mMessageHandlers = new ArrayList<>();
        } finally {
            lock.unlock();
        }

        bulkInsertMessage((ArrayList<ZKMessageStatusHandler>) statusList);
    }
}
