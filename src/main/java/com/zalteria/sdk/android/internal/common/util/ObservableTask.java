/*
 * Base class for a Runnable whose run() marks the task as running and then calls the subclass's
 * execute(). The state field is read and written under a read-write lock. pause, resume and stop
 * set the state, then wait or notify on the task object itself, so their callers must hold the
 * task's monitor, as Object.wait and notify require.
 */
package com.zalteria.sdk.android.internal.common.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class ObservableTask implements Runnable {
    public static final int STATE_RUN = 1;
    public static final int STATE_PAUSE = 2;
    public static final int STATE_STOP = 3;

    private ReentrantReadWriteLock mObjectLock = new ReentrantReadWriteLock();

    private int state;

    private void setState(int state) {
        Lock objlock = mObjectLock.writeLock();
        objlock.lock();
        try {
            this.state = state;
        } finally {
            objlock.unlock();
        }
    }

    public int getState() {
        Lock objlock = mObjectLock.readLock();
        objlock.lock();
        try {
            return state;
        } finally {
            objlock.unlock();
        }
    }

    public void pause() {
        setState(STATE_PAUSE);
        try {
            wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void resume() {
        setState(STATE_RUN);
        notify();
    }

    @Override
    public final void run() {
        setState(STATE_RUN);
        execute();
    }

    protected abstract void execute();

    public void stop() {
        setState(STATE_STOP);
        notify();
    }
}
