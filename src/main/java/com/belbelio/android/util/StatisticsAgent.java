package com.belbelio.android.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/***
 * Used to maintain statistics of application usage
 * Workflow:
 * 1. start(...): should be called before any other method is called.
 * 2. use other methods...
 */

public class StatisticsAgent {

  // ========================================================================================================================
  // Constants
  // ========================================================================================================================
  private static final boolean DBG = true;
  private static final String TAG = StatisticsAgent.class.getSimpleName();

   // ========================================================================================================================
  // Members
  // ========================================================================================================================
  private static FirebaseAnalytics mFirebaseAnalytics;

  // ========================================================================================================================
  // API - public
  // ========================================================================================================================
  /**
   * Starts to count and collect usage statistics. Should be called before any other invocations of statistics related methods.
   *
   */
  public static void start(Context context) {

    ZVLog.d(TAG, "Statistics agent started.");

    // Until this runs, sendScreenLog silently drops events.
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
  }


    /**
     * Logs a screen view event.
     */
    public static void sendScreenLog(String screenName, String screenClass) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);

        // The null check comes after the bundle is built. Events logged before start() are
        // discarded, not queued.
        if(mFirebaseAnalytics == null){
          return;
        }

        // The event name and both parameters use the keys Firebase reserves for screen views.
        mFirebaseAnalytics.logEvent("screen_view", bundle);
    }

}
