package com.jaltebex;

import android.app.Application;

import com.belbelio.android.BuildConfig;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.ZalteriaNotificationMgr;
import com.belbelio.android.config.DemoAppConfig;
import com.belbelio.android.util.StatisticsAgent;
import com.belbelio.android.util.VersionManager;
import com.melbezo.logger.DebugLogTree;
import com.melbezo.logger.ReleaseLogTree;
import com.zalteria.sdk.android.ZalteriaSDK;

import timber.log.Timber;

/**
 * The application class named in the manifest. It starts the SDK and the app-wide singletons
 * before any activity runs, and hands out the application context to code that has none.
 */
public class VykeApplication extends Application {

    private static VykeApplication sApplication;

    /**
     * Null until onCreate has run; every component starts after that.
     */
    public static VykeApplication getApplication() {
        return sApplication;
    }

    /**
     * Runs on the main thread. The SDK is started first, because the call manager registers its
     * telephony receiver with the SDK and the notification manager reads SDK state.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;

        // Debug builds log everything with line numbers; release builds keep warnings and errors.
        if (BuildConfig.DEBUG) {
            Timber.plant(new DebugLogTree());
        } else {
            Timber.plant(new ReleaseLogTree());
        }

        ZalteriaSDK.start(this, new DemoAppConfig().getConfig());
        ZalteriaCallManager.init(this);
        ZalteriaNotificationMgr.init(this);
        StatisticsAgent.start(this);

        // The server version check in VersionManager stays off until the application is up.
        VersionManager.canHandleRequest = true;
    }
}
