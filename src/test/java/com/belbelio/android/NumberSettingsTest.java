/*
 * Checks that the settings of a bought virtual number rename it and set it to do-not-disturb. The
 * test buys and selects a number, then opens its settings from home. Renaming asks for
 * confirmation, then updates the server and the settings screen. Choosing do-not-disturb shows a
 * voicemail alert, then moves the tick and stores availability 2 on the server. A full profile
 * sync, watched through an update listener, must give back both values. onServer reads this user's
 * server record for the profile.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static com.belbelio.android.VirtualNumbers.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.Server;

/**
 * The settings of the active virtual number rename it and set its availability; the server
 * keeps both, and a later sync from the server gives them back.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberSettingsTest {

    /**
     * Runs once before any test in the class.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void theNumbersSettingsRenameItAndSetItToDoNotDisturb() throws Exception {
        ActivityController<MainActivityVyke> home = VirtualNumbers.home("7911126441");
        VirtualNumbers.credit("5.00");
        ZKProfile office = VirtualNumbers.buyNumber("Office line");
        ZalteriaSDK.getProfileManager().setCurrentProfile(office);
        // Pausing and resuming home makes it pick up the number just made current.
        home.pause().resume();
        home.get().findViewById(R.id.centerActionButton).performClick();
        MainMenuItemsActivity settings = open(nextStarted(home.get()));
        // Settings shows the current number's name.
        assertEquals("Office line", text(settings.findViewById(R.id.profile_name)).trim());

        settings.findViewById(R.id.rename_layout).performClick();
        Activity rename = open(nextStarted(settings));
        EditText name = rename.findViewById(R.id.profile_rename);
        assertEquals("Office line", name.getText().toString());
        name.setText("Family line");
        // Update raises a confirmation dialog; tapping its Rename button applies the change and
        // closes the rename screen.
        rename.findViewById(R.id.update_button).performClick();
        assertTrue(dialogText().contains(rename.getString(R.string.PROFILE_RENAME_confirmation_msg)));
        tap(AppDriver.dialog().getWindow().getDecorView(), rename.getString(R.string.RENAME_Rename_text));
        assertTrue(rename.isFinishing());
        // The server's name changes first; the settings screen is checked after it.
        waitFor(() -> "Family line".equals(onServer(office).get("name")));
        assertEquals("Family line", onServer(office).get("name"));
        waitFor(() -> text(settings.findViewById(R.id.profile_name)).contains("Family line"));
        assertEquals("Family line", text(settings.findViewById(R.id.profile_name)).trim());

        settings.findViewById(R.id.availability_layout).performClick();
        Activity availability = open(nextStarted(settings));
        // A new number starts as available.
        assertTrue(availability.findViewById(R.id.availability_on_img).isShown());
        availability.findViewById(R.id.availability_dnd).performClick();
        // A new number's voicemail is on, so do-not-disturb sends calls there.
        assertTrue(dialogText().contains(availability.getString(R.string.AVAILABILITY_DND_voicemail_on_confirm_alert_msg)));
        // Confirming the alert applies the change, which moves the tick from on to do-not-disturb.
        tap(AppDriver.dialog().getWindow().getDecorView(), availability.getString(R.string.COMMON_ok));
        assertTrue(availability.findViewById(R.id.availability_dnd_img).isShown());
        assertFalse(availability.findViewById(R.id.availability_on_img).isShown());
        // The server keeps do-not-disturb as the number 2, and this check passes only when it is
        // stored as an Integer.
        waitFor(() -> Integer.valueOf(2).equals(onServer(office).get("available")));
        assertEquals(2, onServer(office).get("available"));

        // A full sync from the server keeps what the user set.
        AtomicBoolean synced = new AtomicBoolean();
        // The listener is registered before the sync starts, so its update is not missed.
        ZalteriaSDK.getProfileManager().registerProfileUpdateListener(() -> synced.set(true));
        ZalteriaSDK.getProfileManager().syncAllProfiles();
        waitFor(synced::get);
        ZKProfile now = ZalteriaSDK.getProfileManager().getActiveProfile();
        // After the sync, both values still match what the user set.
        assertEquals("Family line", now.getProfileName());
        assertEquals(ZKProfile.Availability.DoNotDisturb, now.getAvailabilityStatus());
    }

    /**
     * Server profiles are keyed by the "44"-prefixed user number, then by profile id.
     */
    private static Map<String, Object> onServer(ZKProfile profile) {
        return Server.profilesOf("447911126441").get(profile.getProfileId());
    }
}
