/*
 * Starts a registered user at home, opens the settings from the center button and tries to delete
 * the account twice. The first attempt types 4502, which is not the number's last four digits, so
 * an error dialog appears and the server still has the account. The second types 4501; a
 * confirmation dialog names the full number, and yes starts RegistrationActivity, finishes the
 * settings and removes the account from the server.
 */
package com.belbelio.android.ui.fragments;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.startAtHome;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.RegistrationActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Server;

/** A registered user deletes the account from the number's settings. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void wrongLastDigitsKeepTheAccountAndTheRightOnesDeleteItAndLeadToRegistration() throws Exception {
        MainActivityVyke home = startAtHome("7911124501");
        home.findViewById(R.id.centerActionButton).performClick();
        MainMenuItemsActivity settings = open(nextStarted(home));

        settings.findViewById(R.id.delete_profile_layout).performClick();
        // The row expects the last four digits of 7911124501; 4502 differs only in the last one.
        Dialog ask = dialog();
        ((EditText) ask.findViewById(R.id.delete_profile_row_edit_text)).setText("4502");
        tap(ask.getWindow().getDecorView(), settings.getString(R.string.COMMON_confirm));
        assertTrue(text(dialog().getWindow().getDecorView())
                .contains(settings.getString(R.string.SETTINGS_Delete_profile_wrong_confirmation_alert_msg)));
        // The wrong digits must not reach the server's delete: the account still exists.
        assertTrue(Server.hasAccount("447911124501"));
        // Forgets the error dialog so the next lookup finds the new question dialog.
        ShadowDialog.reset();

        settings.findViewById(R.id.delete_profile_layout).performClick();
        ask = dialog();
        ((EditText) ask.findViewById(R.id.delete_profile_row_edit_text)).setText("4501");
        tap(ask.getWindow().getDecorView(), settings.getString(R.string.COMMON_confirm));
        Dialog sure = dialog();
        // The final question shows the number in its plus form with the country code.
        assertTrue(text(sure.getWindow().getDecorView()).contains("+447911124501"));
        tap(sure.getWindow().getDecorView(), settings.getString(R.string.COMMON_yes));

        RegistrationActivity registration = open(nextStarted(settings));
        assertTrue(settings.isFinishing());
        // The number field being shown means registration starts over from its first step.
        assertTrue(registration.findViewById(R.id.registration_mobileno_mobile_number).isShown());
        assertFalse(Server.hasAccount("447911124501"));
    }
}
