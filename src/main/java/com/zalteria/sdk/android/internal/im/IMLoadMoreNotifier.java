/*
 * Each chat key holds at most one pending request in a map guarded by a read-write lock. A
 * register call stores the chat object with either a list callback or a Cursor callback, and it is
 * ignored while that key already has an entry. notifyChatDataObservers takes the entry out under
 * the write lock and then reruns the load, passing true as the second argument. A request
 * therefore fires at most once and must be registered again for the next change.
 * unregisterChatListener drops a request without running it.
 */
package com.zalteria.sdk.android.internal.im;

import android.database.Cursor;

import com.zalteria.sdk.android.ZKCallbacks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps one pending load-more request per chat and replays it when the chat data changes.
 */
public class IMLoadMoreNotifier {

    private static final String TAG = "IMLoadMoreNotifier";
    private static final boolean DBG = false;

    private static IMLoadMoreNotifier mInstance;

    /**
     * One pending request. Each register method sets exactly one of the two callbacks and leaves
     * the other null.
     */
    class MsgLoaderCatcher{
        ZKCallbacks.ZKListCallback zkListCallback;
        ZKCallbacks.ZKGenericCallback<Cursor> zkGenericCallback;
        ZKChatImpl zkChat;
    }

    private Map<String, MsgLoaderCatcher> mChatChangeListenerMap = new HashMap<String, MsgLoaderCatcher>();

    private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();

    private IMLoadMoreNotifier(){}

    public static IMLoadMoreNotifier getInstance(){
        if(mInstance == null){
            synchronized (IMLoadMoreNotifier.class){
                if(mInstance == null){
                    mInstance = new IMLoadMoreNotifier();
                }
            }
        }
        return mInstance;
    }

    /**
     * Takes only the read lock, so several threads can check at once while writers are excluded.
     */
    public boolean hasListener(String chatId){
        Lock lock = mReadWriteLock.readLock();
        lock.lock();
        try {
            return mChatChangeListenerMap.get(chatId) != null;
        }finally {
            lock.unlock();
        }
    }

    public void notifyChatDataObservers(String fullJid){
        MsgLoaderCatcher loadMore;
        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            loadMore = mChatChangeListenerMap.get(fullJid);
            // An entry with no chat or no callback stays in the map, and nothing runs. Register
            // refuses a key that already exists, so that key takes no new request until
            // unregisterChatListener removes the entry.
            if (loadMore == null || loadMore.zkChat == null
                    || (loadMore.zkListCallback == null && loadMore.zkGenericCallback == null)) {
                return;
            }
            // The entry is removed before the load runs. A callback can then register again for
            // the next change without being refused as a duplicate.
            mChatChangeListenerMap.remove(fullJid);
        }finally {
            lock.unlock();
        }

        // The load runs after the lock is released, so a slow load or a re-entrant register call
        // does not hold the write lock.
        ZKChatImpl zkChat = loadMore.zkChat;
        ZKCallbacks.ZKListCallback zkListCallback = loadMore.zkListCallback;

        if(zkChat == null){
            return;
        }
        // The list callback wins when both are set. Because each register method sets only one,
        // the else branch is reached only by Cursor registrations.
        if(zkListCallback != null){
            zkChat.loadMessage(zkListCallback, true);
        } else {
            ZKCallbacks.ZKGenericCallback<Cursor> genericCallback = loadMore.zkGenericCallback;
            if(genericCallback != null){
                zkChat.queryMessages(genericCallback, true);
            }
        }
    }

    public void registerChatListener(String chatId, ZKChatImpl zkChat, ZKCallbacks.ZKListCallback listCallback){
        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            // The first registration wins. A later call for the same chatId returns without
            // replacing the callback, even if that callback differs.
            if(mChatChangeListenerMap.get(chatId) != null){
                return;
            }
            MsgLoaderCatcher msgLoaderCatcher = new MsgLoaderCatcher();
            msgLoaderCatcher.zkChat = zkChat;
            msgLoaderCatcher.zkListCallback = listCallback;
            msgLoaderCatcher.zkGenericCallback = null;
            mChatChangeListenerMap.put(chatId, msgLoaderCatcher);
        }finally {
            lock.unlock();
        }
    }

    public void unregisterChatListener(String chatId){
        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            mChatChangeListenerMap.remove(chatId);
        }finally {
            lock.unlock();
        }
    }

    public void registerChatListener(String chatId, ZKChatImpl zkChat, ZKCallbacks.ZKGenericCallback<Cursor> genericCallback){
        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            if(mChatChangeListenerMap.get(chatId) != null){
                return;
            }
            MsgLoaderCatcher msgLoaderCatcher = new MsgLoaderCatcher();
            msgLoaderCatcher.zkChat = zkChat;
            msgLoaderCatcher.zkGenericCallback = genericCallback;
            msgLoaderCatcher.zkListCallback = null;
            mChatChangeListenerMap.put(chatId, msgLoaderCatcher);
        }finally {
            lock.unlock();
        }
    }

}
