package com.zalteria.sdk.android.internal.common.util;

import java.util.concurrent.ThreadFactory;

/**
 * This class is used to create a custom <code>Thread</code> with
 * different priority.
 */
public class PriorityThreadFactory implements ThreadFactory {

    /**
     * Only 1 and 10 are treated specially. Any other value, e.g. 5 or 7, gives NORM_PRIORITY.
     */
    private final int priority;
    private int threadCount = 0;

    /**
     * Used to create a {@link PriorityThreadFactory}
     * object with defined priority.
     *
     * @param priority Priority of the thread.
     */
    public PriorityThreadFactory(int priority) {
        this.priority = priority;
    }

    /**
     * Used to create <code>Thread</code> with defined priority.
     *
     * @param runnable Used to pass executable <code>Runnable</code>.
     * @return <code>Thread</code> object.
     */
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // Names are numbered from 1 per factory instance using a plain int counter.
        thread.setName("PriorityThread-" + (++threadCount));
        if (priority == 1) {
            thread.setPriority(Thread.MIN_PRIORITY);
        } else if (priority == 10) {
            thread.setPriority(Thread.MAX_PRIORITY);
        } else {
            thread.setPriority(Thread.NORM_PRIORITY);
        }
        return thread;
    }
}
