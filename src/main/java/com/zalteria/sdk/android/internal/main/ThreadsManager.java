/*
 * Lazily creates one shared single-thread executor and hands the same one to every caller, so
 * tasks submitted through it run one at a time in submission order.
 */
package com.zalteria.sdk.android.internal.main;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadsManager {

    private static ExecutorService mPricingExecService;

    private static final Object LOCK = new Object();

    public static ExecutorService getExecService() {
        if (mPricingExecService == null) {
            // The second null check inside the lock means callers racing past the first check
            // still create only one executor.
            synchronized (LOCK) {
                if (mPricingExecService == null) {
                    mPricingExecService = Executors.newSingleThreadExecutor();
                }
            }
        }
        return mPricingExecService;
    }

}
