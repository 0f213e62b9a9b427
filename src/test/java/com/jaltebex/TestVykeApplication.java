package com.jaltebex;

import android.provider.Settings;

/**
 * The phone's part of the start under Robolectric (which uses a class named Test + the manifest's
 * Application in its package in place of it): a phone has an ANDROID_ID, which Robolectric's
 * settings lack, and the SDK reads it at start.
 */
public class TestVykeApplication extends VykeApplication {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4086");
        super.onCreate();
    }
}
