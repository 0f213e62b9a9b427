/*
 * First checks that starting at home moves three files from the legacy shared folder into the app
 * folder and leaves the legacy folder empty. Then it sets the server's latest and supported
 * versions around the app's 1.20.3. With 1.20.4 supported, home starts
 * AppVersionNotSupportActivity and finishes, and that screen's upgrade button opens the store
 * page. With 1.20.0 supported and 1.21.0 latest, home stays open and shows an offer dialog whose
 * upgrade button opens the same page.
 */
package com.belbelio.android.ui.activity;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.startAtHome;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.belbelio.android.util.ConfigurationUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Server;

/**
 * Home asks the server for the latest and the supported versions of the app (1.20.3, from the
 * manifest) each time it starts, until a check lets the version pass.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void anUnsupportedVersionIsBlockedAtHomeAndAnOlderButSupportedOneIsOfferedTheUpgrade() throws Exception {
        // The files an earlier version kept in the shared storage folder move into the app's own folder.
        String app = RuntimeEnvironment.getApplication().getString(R.string.APP_name);
        // Both folder paths come from ConfigurationUtils with the app name as both arguments, so
        // the test writes where the app looks and checks where it moves files to.
        File legacy = new File(ConfigurationUtils.constructLegacyFolderString(app, app));
        legacy.mkdirs();
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            // Each file holds its own name as ASCII bytes; afterwards only its presence is
            // checked.
            Files.write(new File(legacy, name).toPath(), name.getBytes(StandardCharsets.US_ASCII));
        }
        startAtHome("7911124520");
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            assertTrue(name, new File(ConfigurationUtils.constructFolderString(app, app), name).isFile());
        }
        // The legacy folder must still exist but be empty; list() returns null for a folder that
        // is gone.
        assertEquals(0, legacy.list().length);

        // Latest 1.21.0, supported 1.20.4: 1.20.3 is below the supported version, so home must
        // block it.
        Server.setVersions("1.21.0", "1.20.4");
        MainActivityVyke home = openHome();
        Intent blocked = nextStarted(home);
        assertEquals(AppVersionNotSupportActivity.class.getName(), blocked.getComponent().getClassName());
        assertTrue(home.isFinishing());
        AppVersionNotSupportActivity notSupported = open(blocked);
        notSupported.findViewById(R.id.upgrade).performClick();
        assertEquals("market://details?id=com.belbelio.android", nextStarted(notSupported).getDataString());

        // 1.20.0 ≤ 1.20.3 < 1.21.0: supported but not the latest, so home only offers the upgrade.
        Server.setVersions("1.21.0", "1.20.0");
        // Forgets earlier dialogs so the wait below only sees dialogs opened by this home.
        ShadowDialog.reset();
        home = openHome();
        String offer = home.getString(R.string.VERSION_latest_version_message);
        // The offer dialog arrives after the version check, so the wait checks for the dialog and
        // for its message text.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(offer));
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(text(upgrade.getWindow().getDecorView()).contains(offer));
        tap(upgrade.getWindow().getDecorView(), home.getString(R.string.COMMON_upgrade));
        assertEquals("market://details?id=com.belbelio.android", nextStarted(home).getDataString());
    }

    /** Starts the app again from the launcher; a registered user who accepted the terms lands at home. */
    private static MainActivityVyke openHome() throws Exception {
        // Builds and sets up a fresh launcher activity and opens whatever it starts next.
        return open(nextStarted(Robolectric.buildActivity(RegistrationActivity.class).setup().get()));
    }
}
