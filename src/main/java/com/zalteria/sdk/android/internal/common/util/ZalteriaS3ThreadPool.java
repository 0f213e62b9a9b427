/*
 * Lazily builds one process-wide pool of 10 fixed threads and passes tasks to it; getInstance uses
 * double-checked locking on the volatile field so the pool is created once.
 */
package com.zalteria.sdk.android.internal.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZalteriaS3ThreadPool {

    private ExecutorService executor = null;
    private static volatile ZalteriaS3ThreadPool instance = null;
    private static final int NO_THREADS = 10;

    private ZalteriaS3ThreadPool() {
        executor = Executors.newFixedThreadPool(NO_THREADS);
    }

    public static ZalteriaS3ThreadPool getInstance() {
        if (instance == null) {
            synchronized (ZalteriaThreadPool.class) {
                if (instance == null) {
                    instance = new ZalteriaS3ThreadPool();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        // submit wraps the task in a Future that is dropped, so an exception thrown by the task is
        // stored there and not reported.
        executor.submit(runnable);

    }
}
