/*
 * Fans out two kinds of events through one process-wide instance: file-transfer events to
 * ZKFileTransferListener entries, and avatar update results to ZKAvatarUpdateListener entries.
 * Both lists share one read-write lock. Register and unregister change a list under the write
 * lock. Each event method copies the relevant list under the read lock via snapshot, then calls
 * the listeners after the lock is released. Because no lock is held during callbacks, a listener
 * can register or unregister while an event is being delivered, and the change takes effect from
 * the next event.
 */
package com.zalteria.sdk.android.internal.im;

import com.zalteria.sdk.android.ZKAvatarUpdateListener;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKFileTransferListener;
import com.zalteria.sdk.android.ZKFileTransferOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AvatarSyncListener
{
    /**
     * volatile lets the double-checked creation in getInstance hand other threads a fully
     * constructed object.
     */
    private static volatile AvatarSyncListener mInstance = null;
    private List<ZKFileTransferListener> mFileTransferListeners;
    private List<ZKAvatarUpdateListener> mAvatarUpdateListeners;
    /**
     * One lock covers both lists, so a write to either list briefly blocks snapshots of both.
     */
    private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();

    private AvatarSyncListener()
    {
        mFileTransferListeners = new ArrayList<ZKFileTransferListener>();
        mAvatarUpdateListeners = new ArrayList<ZKAvatarUpdateListener>();
    }

    public static AvatarSyncListener getInstance()
    {
        if(mInstance == null)
        {
            synchronized (AvatarSyncListener.class)
            {
                if(mInstance == null)
                {
                    mInstance = new AvatarSyncListener();
                }
            }
        }
        return mInstance;
    }

    /**
     * Works for either list and returns a copy, so iteration is unaffected by later adds or
     * removes.
     */
    private <T> List<T> snapshot(List<T> listeners)
    {
        Lock readLock = mReadWriteLock.readLock();
        readLock.lock();
        try
        {
            return new ArrayList<T>(listeners);
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * Failures carry the error text unchanged to every avatar update listener, in registration
     * order.
     */
    public void onAvatarUpdateFailed(String groupName, boolean isGroupImage, String error)
    {
        for (final ZKAvatarUpdateListener listener : snapshot(mAvatarUpdateListeners))
        {
            listener.onAvatarUpdateFailed(groupName, isGroupImage, error);
        }
    }

    /**
     * Success is reported through onGroupAvatarUpdateCompleted, carrying the url it was given.
     */
    public void onAvatarUpdateSuccess(String groupName, boolean isGroupImage, String url)
    {
        for (final ZKAvatarUpdateListener listener : snapshot(mAvatarUpdateListeners))
          listener.onGroupAvatarUpdateCompleted(groupName, isGroupImage, url);
    }

    public void onProgressChanged(final ZKFileTransferOperation operation)
    {
        for (final ZKFileTransferListener listener : snapshot(mFileTransferListeners))
        {
            listener.onFileTransferProgress(operation);
        }
    }

    public void onTransferCompleted(final ZKFileTransferOperation operation)
    {
        for (final ZKFileTransferListener listener : snapshot(mFileTransferListeners))
        {
            listener.onFileTransferComplete(operation);
        }
    }
    public void onTransferFailed(final ZKFileTransferOperation operation, final ZKFileTransferException ex)
    {
        for (final ZKFileTransferListener listener : snapshot(mFileTransferListeners))
        {
            listener.onFileTransferFail(operation, ex);
        }
    }
    public void onTransferStarted(final ZKFileTransferOperation operation)
    {
        for (final ZKFileTransferListener listener : snapshot(mFileTransferListeners))
        {
            listener.onFileTransferStarted(operation);
        }
    }
    public void registerListListener(final ZKFileTransferListener listener)
    {
        // Null listeners are dropped here, so the dispatch loops need no null check.
        if( listener == null )
        {
            return;
        }

        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try
        {
            // No duplicate check, so a listener registered twice is called twice per event.
            mFileTransferListeners.add(listener);
        }
        finally {
            writeLock.unlock();
        }

    }

    public void registerAvatarUpdateListListener(final ZKAvatarUpdateListener listener)
    {
        if( listener == null )
        {
            return;
        }

        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try
        {
            // Same rules as registerListListener: no nulls, duplicates allowed.
            mAvatarUpdateListeners.add(listener);
        }
        finally {
            writeLock.unlock();
        }

    }

    public void unregisterAvatarUpdateListListener(final ZKAvatarUpdateListener listener)
    {
        if( listener == null )
        {
            return;
        }

        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try
        {
            // Removes only the first equal entry.
            mAvatarUpdateListeners.remove(listener);
        }
        finally {
            writeLock.unlock();
        }

    }

    public void unregisterListListener(final ZKFileTransferListener listener)
    {
        if( listener == null )
        {
            return;
        }

        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try
        {
            // Removes only the first equal entry, so a twice-registered listener stays once.
            mFileTransferListeners.remove(listener);
        }
        finally {
            writeLock.unlock();
        }

    }
}
