package com.jaltebex;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

/**
 * The phone's part of the start under Robolectric (which uses a class named Test + the manifest's
 * Application in its package in place of it): a phone has an ANDROID_ID, which Robolectric's
 * settings lack, and the SDK reads it at start. A phone also creates the manifest's content
 * providers as it starts the process, before the Application's onCreate; Robolectric creates each
 * only on first use. androidx.startup's makes ProcessLifecycleOwner follow the screens, which is
 * how the SDK knows whether the app is in the foreground.
 */
public class TestVykeApplication extends VykeApplication {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4086");
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
