/*
 * Provides one lazily created, process-wide, bounded executor for message work. Threads grow from
 * availableProcessors()+1 up to 20 only after the 100-slot queue is full, and all threads, core
 * ones included, exit after 10 seconds idle. When both the pool and the queue are full, the
 * rejection handler retries the queue on the submitting thread with growing pauses instead of
 * throwing.
 */
package com.zalteria.sdk.android.internal.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ZKMessageThreadPool {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile ZKMessageThreadPool instance = null;
    private final ExecutorService executor;

    private ZKMessageThreadPool(int corePoolSize, int retryCount, long backoffDelay) {
        executor = buildExecutor(corePoolSize, retryCount, backoffDelay);
    }

    private static ExecutorService buildExecutor(int corePoolSize, final int retryCount, final long backoffDelay) {
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(corePoolSize, 20, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue(100));
        threadPool.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // With retryCount 5 and backoffDelay 1000, it sleeps 0, 1000, 2000, 3000 and 4000
                // ms before each offer, blocking the caller for up to 10 seconds. After the fifth
                // failed offer, the task is dropped without an error.
                int attempt = 0;
                while (attempt < retryCount) {
                    try {
                        Thread.sleep(backoffDelay * attempt);
                        // A shut-down pool ends the retries at once, so a task submitted after
                        // shutdown never runs.
                        if (executor.isShutdown() || executor.getQueue().offer(r)) {
                            return;
                        }
                        attempt++;
                    } catch (InterruptedException e) {
                        // Restoring the interrupt flag lets the caller see the interrupt; the task
                        // itself is dropped.
                        Thread.currentThread().interrupt();
                        return;
                    } catch (Exception e2) {
                        attempt++;
                    }
                }
            }
        });
        threadPool.setThreadFactory(new ThreadFactory() {
            private final AtomicInteger threadCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "MessageThread-" + this.threadCount.getAndIncrement());
            }
        });
        threadPool.allowCoreThreadTimeOut(true);
        return threadPool;
    }

    public static ZKMessageThreadPool getInstance() {
        if (instance == null) {
            synchronized (ZKMessageThreadPool.class) {
                if (instance == null) {
                    int corePoolSize = Runtime.getRuntime().availableProcessors() + 1;
                    instance = new ZKMessageThreadPool(corePoolSize, 5, 1000L);
                }
            }
        }
        return instance;
    }

    public void execute(Runnable command) {
        // submit wraps the task in a Future that is discarded here. An exception thrown by the
        // task is held in that Future and never reaches the thread's uncaught-exception handler.
        executor.submit(command);
    }

    /**
     * Blocks the caller for up to 60 seconds while queued and running tasks finish, then
     * interrupts whatever remains. The singleton is kept afterwards, so later execute calls are
     * dropped by the rejection handler.
     */
    public void shutdown() {
        ExecutorService executorService = executor;
        if (executorService != null) {
            executorService.shutdown();
            try {
                if (!executor.awaitTermination(60L, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                executor.shutdownNow();
            }
        }
    }
}
