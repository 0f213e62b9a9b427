/*
 * Keeps one process-wide pair of fixed pools of 20 threads each, one normal and one high priority.
 * getInstance builds both on first use, callers choose a pool by calling execute or
 * executeHighPriority, and shutdown stops both.
 */
package com.zalteria.sdk.android.internal.common.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ZalteriaThreadPool {

    private final ThreadPoolExecutor executor;
    private final ThreadPoolExecutor highPriorityExecutor;
    private static volatile ZalteriaThreadPool instance = null;
    private static final int NO_THREADS = 20;

    private ZalteriaThreadPool() {
        // Thread.MAX_PRIORITY is 10, so this factory is given 5 and the high priority factory is
        // given 10.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(NO_THREADS, new PriorityThreadFactory(Thread.MAX_PRIORITY / 2));
        highPriorityExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(NO_THREADS, new PriorityThreadFactory(Thread.MAX_PRIORITY));
    }

    public static ZalteriaThreadPool getInstance() {
        if (instance == null) {
            synchronized (ZalteriaThreadPool.class) {
                if (instance == null) {
                    instance = new ZalteriaThreadPool();
                }
            }
        }

        return instance;
    }

    public void execute(Runnable runnable) {
        executor.submit(runnable);
    }

    public void executeHighPriority(Runnable runnable) {
        highPriorityExecutor.submit(runnable);
    }

    /**
     * instance is not cleared, so after this getInstance returns the same pools and any new task
     * is rejected with RejectedExecutionException.
     */
    public void shutdown() {
        executor.shutdown();
        highPriorityExecutor.shutdown();
    }

}
