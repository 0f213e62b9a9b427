package com.belbelio.android;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command: starts the stand-in web API server, boots the app under Robolectric
 * and shows its first screen.
 * Robolectric has no public entry point outside JUnit, so this runs FirstScreen through JUnitCore.
 * Run: mvn -q test-compile exec:exec@first-screen
 */
public final class AppMain {
    public static void main(String[] args) throws Exception {
        StandIns.start();
        Result result = new JUnitCore().run(FirstScreen.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
