/*
 * Fans file-transfer events (started, progress, completed, failed) out to every registered
 * ZKFileTransferListener through one process-wide instance. Registration and removal change the
 * shared list under the write lock. Each event method first copies the list under the read lock
 * via snapshotListeners, then calls the listeners with no lock held. So a listener may register or
 * unregister from inside its callback without waiting on the lock, and the change applies from the
 * next event. Listeners are called in registration order.
 */
package com.zalteria.sdk.android.internal.im;

import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKFileTransferListener;
import com.zalteria.sdk.android.ZKFileTransferOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AttachmentSyncListener
{
    /**
     * volatile makes the double-checked lazy creation in getInstance hand other threads a fully
     * constructed object.
     */
    private static volatile AttachmentSyncListener mInstance = null;
    private List<ZKFileTransferListener> mFileTransferListeners;
    /**
     * Guards mFileTransferListeners: snapshots may overlap each other, while register and
     * unregister are exclusive.
     */
    private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();

    private AttachmentSyncListener()
    {
        mFileTransferListeners = new ArrayList<ZKFileTransferListener>();
    }

    public static AttachmentSyncListener getInstance()
    {
        if(mInstance == null)
        {
            synchronized (AttachmentSyncListener.class)
            {
                if(mInstance == null)
                {
                    mInstance = new AttachmentSyncListener();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns a copy, so iteration never sees a concurrent add or remove, and the lock is held
     * only for the copy, not while listener code runs.
     */
    private List<ZKFileTransferListener> snapshotListeners()
    {
        Lock readLock = mReadWriteLock.readLock();
        readLock.lock();
        try
        {
            return new ArrayList<ZKFileTransferListener>(mFileTransferListeners);
        }
        finally {
            readLock.unlock();
        }
    }

    public void onProgressChanged(final ZKFileTransferOperation operation)
    {
        for (final ZKFileTransferListener listener : snapshotListeners())
        {
            listener.onFileTransferProgress(operation);
        }
    }

    public void onTransferCompleted(final ZKFileTransferOperation operation)
    {
        for (final ZKFileTransferListener listener : snapshotListeners())
        {
            listener.onFileTransferComplete(operation);
        }
    }
    public void onTransferFailed(final ZKFileTransferOperation operation, final ZKFileTransferException ex)
    {
        for (final ZKFileTransferListener listener : snapshotListeners())
        {
            listener.onFileTransferFail(operation, ex);
        }
    }
    public void onTransferStarted(final ZKFileTransferOperation operation)
    {
        for (final ZKFileTransferListener listener : snapshotListeners())
        {
            listener.onFileTransferStarted(operation);
        }
    }
    public void registerChatListListener(final ZKFileTransferListener listener)
    {
        // Null listeners are ignored, so the list never holds null and the dispatch loops need no
        // null check.
        if( listener == null )
        {
            return;
        }

        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try
        {
            // Duplicates are not checked, so a listener added twice receives each event twice.
            mFileTransferListeners.add(listener);
        }
        finally {
            writeLock.unlock();
        }

    }
    public void unregisterChatListListener(final ZKFileTransferListener listener)
    {
        if( listener == null )
        {
            return;
        }

        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try
        {
            // remove drops only the first equal entry, so a twice-registered listener still
            // receives events once.
            mFileTransferListeners.remove(listener);
        }
        finally {
            writeLock.unlock();
        }

    }
}
