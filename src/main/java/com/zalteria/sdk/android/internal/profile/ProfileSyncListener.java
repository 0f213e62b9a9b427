/*
 * Process-wide event hub for profile changes. It keeps five listener lists: new profile added,
 * expire time updated, SIM profile changed, file transfer, and profile updated. One read-write
 * lock guards all five lists. Register and unregister calls change a list under the write lock.
 * Each on* method copies the relevant list under the read lock and calls the listeners on the
 * caller's thread in registration order. The file-transfer list receives four events: started,
 * progress, completed and failed.
 */
package com.zalteria.sdk.android.internal.profile;

import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKFileTransferListener;
import com.zalteria.sdk.android.ZKFileTransferOperation;
import com.zalteria.sdk.android.ZKProfileManager;
import com.zalteria.sdk.android.ZKProfileManager.OnNewProfileAddedListener;
import com.zalteria.sdk.android.ZKProfileManager.OnProfileExpireTimeUpdateListener;
import com.zalteria.sdk.android.ZKProfileManager.OnProfileUpdateListener;
import com.zalteria.sdk.android.ZKProfileManager.OnSIMProfileChangedListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ProfileSyncListener {
    /**
     * Volatile so the unlocked null check in getInstance never sees a partly built instance.
     */
    private static volatile ProfileSyncListener mInstance;
    private List<OnNewProfileAddedListener> newProfileAddedListeners;
    private List<OnProfileExpireTimeUpdateListener> profileExpireTimeUpdateListeners;
    private List<OnSIMProfileChangedListener> simProfileChangedListeners;
    /**
     * A single lock for all five lists, so a register or unregister on any list briefly blocks the
     * copies of every list.
     */
    private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    private List<ZKFileTransferListener> mFileTransferListeners;
    private List<OnProfileUpdateListener> mProfileUpdateListeners;

    /**
     * The lists are assigned only here and never replaced, so the fields themselves need no
     * locking; only their contents do.
     */
    private ProfileSyncListener() {
        newProfileAddedListeners = new ArrayList<OnNewProfileAddedListener>();
        profileExpireTimeUpdateListeners = new ArrayList<OnProfileExpireTimeUpdateListener>();
        simProfileChangedListeners = new ArrayList<OnSIMProfileChangedListener>();
        mFileTransferListeners = new ArrayList<ZKFileTransferListener>();
        mProfileUpdateListeners = new ArrayList<ZKProfileManager.OnProfileUpdateListener>();
    }

    /**
     * Double-checked locking: the second null check under the class lock ensures that racing first
     * callers create only one instance.
     */
    public static ProfileSyncListener getInstance() {
        if (mInstance == null) {
            synchronized (ProfileSyncListener.class) {
                if (mInstance == null) {
                    mInstance = new ProfileSyncListener();
                }
            }
        }
        return mInstance;
    }

    /**
     * Dispatch walks a copy taken under the read lock, so listeners may register or unregister
     * meanwhile, from another thread or from inside a callback.
     */
    private <T> List<T> snapshot(List<T> listeners) {
        Lock readLock = mReadWriteLock.readLock();
        readLock.lock();
        try {
            return new ArrayList<T>(listeners);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * An exception thrown by a listener propagates to the caller, and the listeners after it in
     * the copy are not notified. The same holds for every dispatch method here.
     */
    public void onNewProfileAdded() {
        Iterator<OnNewProfileAddedListener> iterator = snapshot(newProfileAddedListeners).iterator();
        while (iterator.hasNext()) {
            iterator.next().onNewProfileAdded();
        }
    }

    /**
     * The dispatch name and the listener method differ: the event arrives as onExpireTimeUpdated.
     */
    public void onProfileExpireTimeUpdated() {
        Iterator<OnProfileExpireTimeUpdateListener> iterator = snapshot(profileExpireTimeUpdateListeners).iterator();
        while (iterator.hasNext()) {
            iterator.next().onExpireTimeUpdated();
        }
    }

    /**
     * Listeners receive this event through profileUpdated, which takes no arguments, so they must
     * read the new profile state themselves.
     */
    public void onProfileUpdated() {
        Iterator<OnProfileUpdateListener> iterator = snapshot(mProfileUpdateListeners).iterator();
        while (iterator.hasNext()) {
            iterator.next().profileUpdated();
        }
    }

    /**
     * Makes a fresh copy of the list on every call, so each progress tick allocates one list the
     * size of the file-transfer listener list.
     */
    public void onProgressChanged(ZKFileTransferOperation zkFileTransferOperation) {
        Iterator<ZKFileTransferListener> iterator = snapshot(mFileTransferListeners).iterator();
        while (iterator.hasNext()) {
            iterator.next().onFileTransferProgress(zkFileTransferOperation);
        }
    }

    public void onSIMProfileChanged() {
        Iterator<OnSIMProfileChangedListener> iterator = snapshot(simProfileChangedListeners).iterator();
        while (iterator.hasNext()) {
            iterator.next().onSIMProfileChanged();
        }
    }

    /**
     * Shares the file-transfer list with the started, progress and failed events, so every
     * transfer listener gets all four kinds.
     */
    public void onTransferCompleted(ZKFileTransferOperation zkFileTransferOperation) {
        Iterator<ZKFileTransferListener> iterator = snapshot(mFileTransferListeners).iterator();
        while (iterator.hasNext()) {
            iterator.next().onFileTransferComplete(zkFileTransferOperation);
        }
    }

    /**
     * The same exception object is passed to every listener.
     */
    public void onTransferFailed(ZKFileTransferOperation zkFileTransferOperation, ZKFileTransferException ex) {
        Iterator<ZKFileTransferListener> iterator = snapshot(mFileTransferListeners).iterator();
        while (iterator.hasNext()) {
            iterator.next().onFileTransferFail(zkFileTransferOperation, ex);
        }
    }

    public void onTransferStarted(ZKFileTransferOperation zkFileTransferOperation) {
        Iterator<ZKFileTransferListener> iterator = snapshot(mFileTransferListeners).iterator();
        while (iterator.hasNext()) {
            iterator.next().onFileTransferStarted(zkFileTransferOperation);
        }
    }

    /**
     * A null listener is ignored. There is no duplicate check, so a listener registered twice is
     * called twice per event.
     */
    public void registerOnNewProfileAddedListener(OnNewProfileAddedListener listener) {
        if (listener == null) {
            return;
        }
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try {
            newProfileAddedListeners.add(listener);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Adds to the list that onProfileExpireTimeUpdated walks.
     */
    public void registerOnProfileExpireTimeUpdateListener(OnProfileExpireTimeUpdateListener listener) {
        if (listener == null) {
            return;
        }
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try {
            profileExpireTimeUpdateListeners.add(listener);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Adds to the list that onSIMProfileChanged walks.
     */
    public void registerOnSIMProfileChangedListener(OnSIMProfileChangedListener listener) {
        if (listener == null) {
            return;
        }
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try {
            simProfileChangedListeners.add(listener);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Adds to the one list shared by all four file-transfer dispatch methods.
     */
    public void registerProfileImageTransferListListener(ZKFileTransferListener listener) {
        if (listener == null) {
            return;
        }
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try {
            mFileTransferListeners.add(listener);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Adds to the list that onProfileUpdated walks.
     */
    public void registerProfileUpdateListListener(OnProfileUpdateListener listener) {
        if (listener == null) {
            return;
        }
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try {
            mProfileUpdateListeners.add(listener);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * List.remove(Object) drops only the first equal entry, so one unregister undoes one register.
     * A listener that was never added is a no-op. This holds for each unregister method here.
     */
    public void unregisterOnNewProfileAddedListener(OnNewProfileAddedListener listener) {
        if (listener == null) {
            return;
        }
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try {
            newProfileAddedListeners.remove(listener);
        } finally {
            writeLock.unlock();
        }
    }

    public void unregisterOnProfileExpireTimeUpdateListener(OnProfileExpireTimeUpdateListener listener) {
        if (listener == null) {
            return;
        }
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try {
            profileExpireTimeUpdateListeners.remove(listener);
        } finally {
            writeLock.unlock();
        }
    }

    public void unregisterOnSIMProfileChangedListener(OnSIMProfileChangedListener listener) {
        if (listener == null) {
            return;
        }
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try {
            simProfileChangedListeners.remove(listener);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Removal stops all four file-transfer events at once, since they share one list.
     */
    public void unregisterProfileImageTransferListListener(ZKFileTransferListener listener) {
        if (listener == null) {
            return;
        }
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try {
            mFileTransferListeners.remove(listener);
        } finally {
            writeLock.unlock();
        }
    }

    public void unregisterProfileUpdateListListener(OnProfileUpdateListener listener) {
        if (listener == null) {
            return;
        }
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try {
            mProfileUpdateListeners.remove(listener);
        } finally {
            writeLock.unlock();
        }
    }

}
