/*
 * Tracks which user ids are typing in each chat, as a map from chat id to a set of user ids
 * guarded by a read-write lock. Reads can run together, while adds and removals are exclusive.
 * getTpingUser hands out a copy, so callers can iterate it without the lock and are not affected
 * by later changes. No chat entry is ever removed. After the last user is removed, the read
 * returns an empty set rather than null.
 */
package com.zalteria.sdk.android.internal.im;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class IMTypingCacher {
    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance once one is
     * published.
     */
    private static volatile IMTypingCacher mInstance;

    private HashMap<Long, HashSet<String>> mMsgTypeListenerMap = new HashMap<Long, HashSet<String>>();

    private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();

    private IMTypingCacher(){}

    public static IMTypingCacher getInstance(){
        if(mInstance == null){
            synchronized (IMTypingCacher.class){
                if(mInstance == null){
                    mInstance = new IMTypingCacher();
                }
            }
        }
        return mInstance;
    }

    /**
     * Adding a user id that is already present changes nothing, because a set ignores duplicates.
     */
    public void addTypingUser(long chatId, String userId){
        mReadWriteLock.writeLock().lock();
        try {
            HashSet<String> typingMap = null;
            if(mMsgTypeListenerMap.containsKey(chatId)){
                typingMap = mMsgTypeListenerMap.get(chatId);
            } else {
                typingMap = new HashSet<String>();
            }
            if(typingMap == null){
                typingMap = new HashSet<String>();
            }
            typingMap.add(userId);
            mMsgTypeListenerMap.put(chatId, typingMap);
        }finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Returns a copy of the stored set, or null when the chat has no entry.
     */
    public HashSet<String> getTpingUser(long chatId){
        mReadWriteLock.readLock().lock();
        try {
            if(mMsgTypeListenerMap.containsKey(chatId)){
                HashSet<String> typingSet = mMsgTypeListenerMap.get(chatId);
                return typingSet == null ? null : new HashSet<String>(typingSet);
            }
            return null;
        } finally {
            mReadWriteLock.readLock().unlock();
        }
    }

    public void removeTypingUser(long chatId, String userId){
        mReadWriteLock.writeLock().lock();
        try {
            // An unknown chat is left alone; this method never creates a chat's entry.
            if(mMsgTypeListenerMap.containsKey(chatId)){
                HashSet<String> typingMap = mMsgTypeListenerMap.get(chatId);
                typingMap.remove(userId);
                mMsgTypeListenerMap.put(chatId, typingMap);
            }
        }finally {
            mReadWriteLock.writeLock().unlock();
        }
    }


}
