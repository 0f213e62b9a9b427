/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), whose served AAR
 * cannot start without a Firebase project and its Gradle plugin's build id, neither of which this
 * build has. Written for this project from its one call: the user id that crash reports carry.
 * There is no crash reporting service here; the id is only kept.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }
}
