/*
 * Runs one background sync pass for WorkManager. Each run re-checks ZKConfigHelper and, if
 * background sync is enabled, starts the SDK's work foreground service through ServiceCommander.
 * Every run returns success, so WorkManager never retries it.
 */
package com.zalteria.sdk.android.internal.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ServiceCommander;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;

public class ZKBackgroundWork extends Worker {

    /**
     *
     * @param context - Context
     * @param workerParams - worker parameters.
     */
    public ZKBackgroundWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Starts the work foreground service when background sync is enabled.
     * @return {@link ListenableWorker.Result#success()}
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // The flag is read again on every run, so turning sync off after scheduling makes later
        // runs do nothing until the job is cancelled.
        if ( ! ZKConfigHelper.getInstance().isBackgroundSyncEnabled()) {
            return ListenableWorker.Result.success();
        }
        ServiceCommander.startWorkForegroundService(ZalteriaSDK.getApplicationContext());
        return ListenableWorker.Result.success();
    }
}
