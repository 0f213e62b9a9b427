/*
 * Schedules and cancels the periodic WorkManager job that runs ZKBackgroundWork. startWork builds
 * a request from ZKConfigHelper's interval and initial delay, requires a connected network and
 * tags the request. cancelWork removes every job carrying that tag.
 */
package com.zalteria.sdk.android.internal.work;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;

import java.util.concurrent.TimeUnit;

public class ZKWorkManager {
    /**
     * Both startWork and cancelWork use this tag. If it changes, jobs queued under the old tag are
     * no longer reached by cancelWork.
     */
    private static final String WORK_MANAGER_TAG = "Zalteria-BG-Task";

    /**
     * This cancels all the background syncs scheduled
     */
    public void cancelWork(){
        WorkManager.getInstance(ZalteriaSDK.getApplicationContext()).cancelAllWorkByTag(WORK_MANAGER_TAG);
    }

    /**
     * Schedules a periodic background sync at the configured interval (minutes) that needs a connected network.
     * This background sync starts with the configured initial delay (seconds).
     */
    public void startWork(){
        // Nothing is scheduled when sync is disabled, but jobs already queued stay until
        // cancelWork runs.
        if (!ZKConfigHelper.getInstance().isBackgroundSyncEnabled()) {
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // The interval is read as minutes and the delay as seconds. WorkManager raises a periodic
        // interval below its 15-minute minimum to that minimum.
        PeriodicWorkRequest backgroundWorkRequest =
                new PeriodicWorkRequest.Builder(
                        ZKBackgroundWork.class,
                        ZKConfigHelper.getInstance().backgroundSyncInterval(), TimeUnit.MINUTES)
                        .setInitialDelay(ZKConfigHelper.getInstance().backgroundSyncInitialDelay(), TimeUnit.SECONDS)
                        .setConstraints(constraints)
                        .addTag(WORK_MANAGER_TAG)
                        .build();

        // enqueue adds a new request on each call, so every startWork call schedules another
        // periodic job under the same tag.
        WorkManager
                .getInstance(ZalteriaSDK.getApplicationContext())
                .enqueue(backgroundWorkRequest);
    }
}
