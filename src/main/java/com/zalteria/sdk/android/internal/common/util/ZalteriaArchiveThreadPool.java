/*
 * Hands tasks to one lazily created, process-wide pool of ten fixed threads. getInstance is
 * synchronized so concurrent first calls share one pool, and surplus tasks wait in the pool's
 * unbounded queue.
 */
package com.zalteria.sdk.android.internal.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZalteriaArchiveThreadPool {

    private static ZalteriaArchiveThreadPool instance = null;
    private ExecutorService executor;

    private ZalteriaArchiveThreadPool() {
        executor = Executors.newFixedThreadPool(10); // 10 threads max
    }

    public static synchronized ZalteriaArchiveThreadPool getInstance() {
        if (instance == null) {
            instance = new ZalteriaArchiveThreadPool();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.submit(task);
    }
}
