/*
 * Checks VersionManager's decision between the app's version and the server's latest and minimum
 * supported versions. Each listener appends the name of the callback it hears to a StringBuilder,
 * so every result is the name of the callback that fired. decide calls handleVersionResponse with
 * the two versions directly and idles the main looper before reading that name. The static flag
 * VersionManager.canHandleRequest is checked along the way, so the order of the calls matters.
 */
package com.belbelio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.belbelio.android.StandIns;
import com.zalteria.sdk.android.SdkSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The version gate MainActivityVyke runs at start, for the app's own version (1.20.3 in the
 * manifest) against the server's latest and minimum supported versions.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {

    /**
     * Runs once, before the class's test.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void versionsCompareAsNumbersAndOnlyAnAnswerAtOrAboveTheSupportedVersionLiftsTheGate() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The flag is static, so its value carries over between the calls below.
        assertTrue("the application turns the check on", VersionManager.canHandleRequest);

        // The stand-in server has no version details here: the check fails and stays armed.
        StringBuilder heard = new StringBuilder();
        // The full check goes through the SDK and reports asynchronously, so SdkSession.waitFor
        // polls until a callback has written something.
        new VersionManager().handleVersionCheck(activity, listener(heard));
        SdkSession.waitFor(() -> heard.length() > 0);
        assertEquals("failed", heard.toString());

        // Versions compare part by part as numbers, so a supported 1.20.10 is above the app's
        // 1.20.3, even though it sorts below it as text.
        assertEquals("unsupported", decide(activity, "1.21.0", "1.20.10"));
        assertTrue(VersionManager.canHandleRequest);
        // Empty versions give skip and leave the flag set.
        assertEquals("skip", decide(activity, "", ""));
        assertTrue(VersionManager.canHandleRequest);

        // latest 1.20.4 is above the app and supported 1.20.3 equals it, which gives deprecated
        // and clears the flag.
        assertEquals("deprecated", decide(activity, "1.20.4", "1.20.3"));
        assertFalse(VersionManager.canHandleRequest);
        // latest 1.20.10 is above 1.20.3 as numbers, and supported 1.9 is below the app, so a new
        // version is offered.
        assertEquals("new version", decide(activity, "1.20.10", "1.9"));
        // When latest equals the app's own version, the result is skip.
        assertEquals("skip", decide(activity, "1.20.3", "1.2"));
    }

    private static String decide(Activity activity, String latest, String supported) {
        StringBuilder heard = new StringBuilder();
        new VersionManager().handleVersionResponse(activity, listener(heard), latest, supported);
        // Runs the listener calls posted to the main thread before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return heard.toString();
    }

    private static VersionManager.VersionStateListener listener(StringBuilder heard) {
        // Each callback appends its own name, so the string shows which one fired, and in what
        // order if several did.
        return new VersionManager.VersionStateListener() {
            @Override
            public void onDeprecated() {
                heard.append("deprecated");
            }

            @Override
            public void onFailed() {
                heard.append("failed");
            }

            @Override
            public void onNewVersionAvailable() {
                heard.append("new version");
            }

            @Override
            public void unSupported() {
                heard.append("unsupported");
            }

            @Override
            public void onSkip() {
                heard.append("skip");
            }
        };
    }
}
