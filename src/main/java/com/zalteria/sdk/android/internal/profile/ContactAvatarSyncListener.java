/*
 * Process-wide hub that passes contact avatar update results to every registered
 * ZKContactAvatarUpdateListener. Registering and unregistering change the list under the write
 * lock. Each dispatch copies the list under the read lock and then calls the listeners outside it,
 * in registration order, on the caller's thread.
 */
package com.zalteria.sdk.android.internal.profile;

import com.zalteria.sdk.android.ZKContactAvatarUpdateListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ContactAvatarSyncListener {

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully built
     * instance.
     */
    private static volatile ContactAvatarSyncListener mInstance;
    private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    private List<ZKContactAvatarUpdateListener> mAvatarUpdateListeners;

    private ContactAvatarSyncListener() {
        mAvatarUpdateListeners = new ArrayList<ZKContactAvatarUpdateListener>();
    }

    /**
     * The second null check inside the synchronized block stops two threads that both saw null
     * from creating two instances.
     */
    public static ContactAvatarSyncListener getInstance() {
        if (mInstance == null) {
            synchronized (ContactAvatarSyncListener.class) {
                if (mInstance == null) {
                    mInstance = new ContactAvatarSyncListener();
                }
            }
        }
        return mInstance;
    }

    /**
     * Dispatch walks a copy taken under the read lock, so listeners may register or unregister
     * meanwhile, from another thread or from inside a callback.
     */
    private List<ZKContactAvatarUpdateListener> snapshot() {
        Lock readLock = mReadWriteLock.readLock();
        readLock.lock();
        try {
            return new ArrayList<ZKContactAvatarUpdateListener>(mAvatarUpdateListeners);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Forwards the arguments unchanged to each listener's onContactAvatarUpdateFailed. An
     * exception thrown by one listener propagates and skips the listeners after it.
     */
    public void onAvatarUpdateFailed(String phoneNumber, long contactId, boolean isThumbnail,
            String localPath) {
        Iterator<ZKContactAvatarUpdateListener> iterator = snapshot().iterator();
        while (iterator.hasNext()) {
            iterator.next().onContactAvatarUpdateFailed(phoneNumber, contactId, isThumbnail, localPath);
        }
    }

    /**
     * The success event maps to the listener method onContactAvatarUpdateCompleted, not to a
     * method named "Success".
     */
    public void onAvatarUpdateSuccess(String phoneNumber, long contactId, boolean isThumbnail,
            String localPath) {
        Iterator<ZKContactAvatarUpdateListener> iterator = snapshot().iterator();
        while (iterator.hasNext()) {
            iterator.next().onContactAvatarUpdateCompleted(phoneNumber, contactId, isThumbnail,
                    localPath);
        }
    }

    /**
     * A null listener is ignored. There is no duplicate check, so registering the same listener
     * twice makes it receive every event twice.
     */
    public void registerAvatarUpdateListListener(ZKContactAvatarUpdateListener listener) {
        if (listener == null) {
            return;
        }
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try {
            mAvatarUpdateListeners.add(listener);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * List.remove(Object) drops only the first equal entry, so one unregister undoes one register.
     * An unknown listener is a no-op.
     */
    public void unregisterAvatarUpdateListListener(ZKContactAvatarUpdateListener listener) {
        if (listener == null) {
            return;
        }
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try {
            mAvatarUpdateListeners.remove(listener);
        } finally {
            writeLock.unlock();
        }
    }
}
