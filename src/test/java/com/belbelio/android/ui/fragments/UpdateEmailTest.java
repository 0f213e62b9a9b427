/*
 * A registered user adds an address from the profile settings: the settings row opens
 * UpdateEmailActivity, the typed address leads to ConfirmEmailVerificationActivity, and the
 * emailed code confirms it. Results are handed back by hand, because Robolectric does not pass
 * them between activities. The settings screen is kept in an ActivityController and paused,
 * stopped and later restarted around the update, so the test can check that it shows the new
 * address when it comes back.
 */
package com.belbelio.android.ui.fragments;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.registerThroughScreens;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.belbelio.android.ui.activity.ConfirmEmailVerificationActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.UpdateEmailActivity;
import com.belbelio.android.widget.PinView;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.Server;

/** A registered user adds an email address to the account from the profile settings, with its code. */
@RunWith(RobolectricTestRunner.class)
public class UpdateEmailTest {

    /**
     * Runs once, before the class's test.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void theCodeSentToTheNewAddressVerifiesItAndTheSettingsShowIt() throws Exception {
        Activity terms = open(nextStarted(registerThroughScreens("7911124420")));
        terms.findViewById(R.id.accept).performClick();
        // Consumes the intent started when the terms are accepted, so it cannot be mistaken for a
        // later screen.
        nextStarted(terms);
        MainActivityVyke home = Robolectric.buildActivity(MainActivityVyke.class).setup().get();
        // The home offers the permission screen again (has_asked_permission is not set); InitPermissionActivityTest walks that path.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        home.findViewById(R.id.centerActionButton).performClick();
        Intent settingsIntent = nextStarted(home);
        assertEquals(MainMenuItemsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // Built through a controller so its lifecycle can be driven step by step later on.
        ActivityController<MainMenuItemsActivity> settings =
                Robolectric.buildActivity(MainMenuItemsActivity.class, settingsIntent).setup();
        TextView addEmail = settings.get().findViewById(R.id.change_email_text);
        // While the account has no address, the row offers to add one.
        assertEquals(home.getString(R.string.Profile_setting_add_email), addEmail.getText().toString());
        settings.get().findViewById(R.id.change_email_layout).performClick();

        Intent updateIntent = nextStarted(settings.get());
        // Leaves settings paused and stopped, as it would be behind the update screen.
        settings.pause().stop();
        UpdateEmailActivity update = open(updateIntent);
        ((EditText) update.findViewById(R.id.registration_emil)).setText("ann.change@example.org");
        update.findViewById(R.id.registration_mobileno_btn_continue).performClick();

        Intent confirmIntent = nextStarted(update);
        ConfirmEmailVerificationActivity confirm = open(confirmIntent);
        assertTrue(text(confirm.getWindow().getDecorView()).contains(
                confirm.getString(R.string.EMAIL_VERIFICATION_title, "a***@example.org")));
        ((PinView) confirm.findViewById(R.id.secondPinView)).setText(Server.lastCodeFor("ann.change@example.org"));
        waitFor(confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        // The update screen finishes once it receives the confirm screen's OK result.
        shadowOf(update).receiveResult(confirmIntent, Activity.RESULT_OK, null);
        assertTrue(update.isFinishing());
        // After confirmation, the SDK no longer waits for an update-email code.
        assertFalse(InnerAPI.getAccountManager().waitingForUpdateEmailOTP());

        // Restarting and resuming settings is what makes it show the address again.
        settings.restart().start().resume();
        TextView shownEmail = settings.get().findViewById(R.id.profile_email);
        // Polls rather than reading once, so a field that is filled after resume still passes.
        waitFor(() -> "ann.change@example.org".contentEquals(shownEmail.getText()));
        assertEquals("ann.change@example.org", shownEmail.getText().toString());
        assertTrue(InnerAPI.getAccountManager().isEmailVerified());
    }
}
