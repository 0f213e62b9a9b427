/*
 * Relays block-state events to registered ZKBlockStateChangeListener callbacks. Registering and
 * unregistering take the write lock. Each dispatch copies the list under the read lock and then
 * calls listeners with no lock held, so a listener can register or unregister during a callback
 * without a deadlock or a ConcurrentModificationException.
 */
package com.zalteria.sdk.android.internal.block;

import com.zalteria.sdk.android.ZKIMManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BlockSyncListener {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile BlockSyncListener mInstance;
    private ReentrantReadWriteLock mReadWriteLock;
    private List<ZKIMManager.ZKBlockStateChangeListener> mListeners;

    private BlockSyncListener() {
        mReadWriteLock = new ReentrantReadWriteLock();
        mListeners = new ArrayList<>();
    }

    public static BlockSyncListener getInstance() {

        if (mInstance == null) {
            synchronized (BlockSyncListener.class) {
                if (mInstance == null) {
                    mInstance = new BlockSyncListener();
                }
            }
        }

        return mInstance;
    }


    public void blockStatusChanged(String destinationUserID, boolean status) {
        // Iterates over a copy, so a listener added during this dispatch is not called for this
        // event.
        for (ZKIMManager.ZKBlockStateChangeListener listener : snapshotListeners()) {
            listener.blockStatusChanged(destinationUserID, status);
        }
    }

    private List<ZKIMManager.ZKBlockStateChangeListener> snapshotListeners() {
        Lock readLock = mReadWriteLock.readLock();
        readLock.lock();
        try {
            // The copy is made while the read lock is held, so writers cannot change the list
            // partway through copying.
            return new ArrayList<>(mListeners);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * It used to register the Block user list change's listeners..
     *
     * @param listener {@link ZKIMManager.ZKBlockStateChangeListener} instance.
     */
    public void registerListListener(ZKIMManager.ZKBlockStateChangeListener listener) {

        if (listener == null) {
            return;
        }

        Lock writeLock = mReadWriteLock.writeLock();

        writeLock.lock();

        try {
            // Duplicates are not checked, so a listener added twice is called twice for each
            // event.
            mListeners.add(listener);

        } finally {
            writeLock.unlock();
        }
    }

    public void unblockedAllNumbers() {

        for (ZKIMManager.ZKBlockStateChangeListener listener : snapshotListeners()) {
            listener.unblockedAllNumbers();
        }

    }

    public void unregisterListListener(ZKIMManager.ZKBlockStateChangeListener listener) {
        if (listener == null) {
            return;
        }

        Lock writeLoc = mReadWriteLock.writeLock();

        writeLoc.lock();

        try {
            // Removes only the first equal entry; removing a listener that was never added changes
            // nothing.
            mListeners.remove(listener);
        } finally {
            writeLoc.unlock();
        }

    }
}
