/*
 * Keeps two timers for the SDK's background service. A main-thread Handler reposts a runnable that
 * sends a watchdog command through ServiceCommander. An AlarmManager alarm fires a broadcast to
 * StopXMPPBroadcastReceiver. The mHasStarted flag is shared by the start and stop methods, so a
 * stop is needed before a foreground start can reschedule the timer.
 */
package com.zalteria.sdk.android.internal.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ServiceCommander;
import com.zalteria.sdk.android.internal.service.xmpp.StopXMPPBroadcastReceiver;

public class WatchDogUtility {

    private static final String TAG = "WatchDogUtility";

    private static final boolean DBG = false;

    /**
     * Bound to the main looper, so watchdog runs happen on the main thread whichever thread
     * started them.
     */
    private static final Handler timerHandler = new Handler(Looper.getMainLooper());

    public static final long ZALTERIA_SERVICE_WATCH_DOG_INTERVAL = 15000;

    public static final long PLINGM_SERVICE_WATCH_DOG_INTERVAL = 30000;

    public static final long PLINGM_SERVICE_WATCH_DOG_CALL_INTERVAL = 30000;

    /**
     * Set by the start method and cleared by the stop method; read only to skip restarts while the
     * app is in the foreground.
     */
    private static boolean mHasStarted = false;

    static Handler getTimerHandler() {
        return timerHandler;
    }

    static Runnable getWatchDogRunnable() {
        return watchDogRunnable;
    }

    // Reschedules itself and pings the service on every run
    private static final Runnable watchDogRunnable = new Runnable() {

        @Override
        public void run() {
            // The next run is posted before the command is sent. After the first delay, the ping
            // repeats every 30000 ms, whichever interval was given to start.
            getTimerHandler().postDelayed(getWatchDogRunnable(), PLINGM_SERVICE_WATCH_DOG_INTERVAL);
            ServiceCommander.sendWatchDogCommand(ZalteriaSDK.getApplicationContext());
        }
    };

    /**
     * Replaces any pending disconnect alarm with one set to go off the given number of
     * milliseconds from now. Returns false only for a null context.
     */
    public static boolean startAlarmToDisconnectXMPP(Context context, long milliseconds) {
        if (context == null) return false;

        Intent mAlarmIntent = new Intent(context,StopXMPPBroadcastReceiver.class);
        PendingIntent pendingIntent = null;

        int version = android.os.Build.VERSION.SDK_INT;

        if(version >= android.os.Build.VERSION_CODES.M) {
            // The request code is 0 and the intent is the same in both alarm methods, so they
            // build matching PendingIntents and cancel affects the alarm set here.
            pendingIntent = PendingIntent.getBroadcast(context, 0, mAlarmIntent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getBroadcast(context, 0, mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // Cancelling first leaves at most one disconnect alarm pending.
        alarmManager.cancel(pendingIntent);

        if(version >= android.os.Build.VERSION_CODES.M) {
            // The alarm may fire anywhere in a 5000 ms window. For example, with milliseconds =
            // 60000 it goes off between 60 and 65 seconds from now, waking the device if needed.
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliseconds, 5000, pendingIntent);
        }else{
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliseconds, pendingIntent);
        }

        return true;
    }

    /**
     * Builds the same PendingIntent as the start method so that cancel matches the pending alarm.
     */
    public static boolean stopAlarmToDisconnectXMPP(Context context) {
        if (context == null) return false;

        Intent mAlarmIntent = new Intent(context,StopXMPPBroadcastReceiver.class);
        PendingIntent pendingIntent = null;

        int version = android.os.Build.VERSION.SDK_INT;

        if(version >= android.os.Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, mAlarmIntent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getBroadcast(context, 0, mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        return true;
    }


    public static boolean startWatchDogForCallService(Context context) {
        // Both wrappers pass the same 30000 ms first delay; later runs use
        // PLINGM_SERVICE_WATCH_DOG_INTERVAL anyway.
        return startWatchDogForPlingmService(context, PLINGM_SERVICE_WATCH_DOG_CALL_INTERVAL);
    }

    public static boolean startWatchDogForService(Context context) {
        return startWatchDogForPlingmService(context, PLINGM_SERVICE_WATCH_DOG_INTERVAL);
    }

    /**
     * The milliseconds value sets only the first delay; the runnable then fixes the period itself.
     * Returns false only for a null context.
     */
    public static boolean startWatchDogForPlingmService(Context context, long milliseconds) {
        if (context == null) return false;

        // Skips only when the watchdog has already started and the app is in the foreground.
        // Otherwise any pending run is replaced by a new delayed run.
        if (mHasStarted && InnerZalteriaSDK.isAppInForeground()) return true;

        mHasStarted = true;

        // Removing first means a restart never leaves two runs queued, which would double the ping
        // rate.
        timerHandler.removeCallbacks(watchDogRunnable);
        timerHandler.postDelayed(watchDogRunnable, milliseconds);

        return true;
    }

    public static boolean stopWatchDogForPlingmService(Context context) {
        if (context == null) return false;

        // Removes the pending run and clears the flag, so the next start always schedules again,
        // even in the foreground.
        timerHandler.removeCallbacks(watchDogRunnable);
        mHasStarted = false;
        return true;
    }

}
