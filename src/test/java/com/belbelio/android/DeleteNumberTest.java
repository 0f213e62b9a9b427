/*
 * Tests deleting a virtual number. The test buys a virtual number named "Spare line" with credit
 * and makes it the current profile. From its settings, a delete attempt with wrong last digits
 * shows an alert and leaves both profiles on the server. The right last four digits finish the
 * settings screen and remove the number on the server and in the SDK, while the account and the
 * SIM profile remain. The ActivityController lets the test pause and resume home, so home picks up
 * profile changes.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Server;

/**
 * The settings of an active virtual number delete it after its last four digits are typed;
 * wrong digits keep it. The account and its SIM number stay.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteNumberTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void wrongLastDigitsKeepTheNumberAndTheRightOnesGiveItBackButKeepTheAccount() throws Exception {
        ActivityController<MainActivityVyke> home = VirtualNumbers.home("7911126451");
        VirtualNumbers.credit("5.00");
        // The credit added first pays for the number.
        ZKProfile spare = VirtualNumbers.buyNumber("Spare line");
        String number = spare.getProfileNumber();
        // For a number ending in 1234, last4 is "1234".
        String last4 = number.substring(number.length() - 4);
        // The wrong code is always different from last4: it is "0000" unless the real digits are
        // 0000, in which case it is "1111".
        String wrong = last4.equals("0000") ? "1111" : "0000";
        ZalteriaSDK.getProfileManager().setCurrentProfile(spare);
        // Pausing and resuming home makes it take up the newly current profile before settings is
        // opened.
        home.pause().resume();
        home.get().findViewById(R.id.centerActionButton).performClick();
        MainMenuItemsActivity settings = open(nextStarted(home.get()));
        assertTrue(text(settings.findViewById(R.id.delete_profile_layout))
                .contains(settings.getString(R.string.SETTINGS_Delete_profile_title)));

        settings.findViewById(R.id.delete_profile_layout).performClick();
        Dialog ask = dialog();
        // The confirmation dialog shows the number with a leading "+".
        assertTrue(text(ask.getWindow().getDecorView()).contains("+" + number));
        ((EditText) ask.findViewById(R.id.delete_profile_row_edit_text)).setText(wrong);
        tap(ask.getWindow().getDecorView(), settings.getString(R.string.COMMON_confirm));
        assertTrue(text(dialog().getWindow().getDecorView())
                .contains(settings.getString(R.string.SETTINGS_Delete_profile_wrong_confirmation_alert_msg)));
        // After the wrong digits, the server still holds two profiles, the SIM number and the
        // spare.
        assertEquals(2, Server.profilesOf("447911126451").size());
        // Dialogs are reset so the next dialog found is the new confirmation.
        ShadowDialog.reset();

        settings.findViewById(R.id.delete_profile_layout).performClick();
        ask = dialog();
        ((EditText) ask.findViewById(R.id.delete_profile_row_edit_text)).setText(last4);
        tap(ask.getWindow().getDecorView(), settings.getString(R.string.COMMON_confirm));
        // The settings screen finishes after the deletion goes through, so the test waits for that
        // before checking the server.
        waitFor(settings::isFinishing);

        assertTrue(settings.isFinishing());
        // One profile is left on the server, and the account itself still exists.
        assertEquals(1, Server.profilesOf("447911126451").size());
        assertTrue(Server.hasAccount("447911126451"));
        // The SDK drops the virtual profile later, so the test polls until it is gone; the active
        // profile is then the SIM one.
        waitFor(() -> ZalteriaSDK.getProfileManager().getAllNonSimProfile().isEmpty());
        assertTrue(ZalteriaSDK.getProfileManager().getAllNonSimProfile().isEmpty());
        assertTrue(ZalteriaSDK.getProfileManager().getActiveProfile().isSimProfile());
        home.pause().resume();
        // After another pause and resume, home's list no longer shows the spare line's name.
        assertFalse(text(home.get().findViewById(R.id.recycler_view)).contains("Spare line"));
    }
}
