/*
 * Registers a number, accepts the terms and opens home, then goes from the center button to
 * MainMenuItemsActivity, to ChangeMobileNumberActivity and, after a new number is entered, to
 * MyProfilePinCodeActivity. The code the server sent to the new number is typed in and the success
 * dialog is confirmed. The pin screen's result is then handed back to the change screen by hand,
 * and the change screen finishes. The test checks the SDK's registered number and that home,
 * brought back through restart, shows the new number.
 */
package com.belbelio.android.ui.fragments;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.registerThroughScreens;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.belbelio.android.ui.activity.ChangeMobileNumberActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.MyProfilePinCodeActivity;
import com.belbelio.android.widget.PinView;
import com.zalteria.sdk.android.ZalteriaSDK;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Server;

/** A registered user moves the account to a new mobile number from the profile settings. */
@RunWith(RobolectricTestRunner.class)
public class ChangeMobileNumberTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void theNewNumbersCodeMovesTheAccountAndTheHomeShowsTheNewNumber() throws Exception {
        Activity terms = open(nextStarted(registerThroughScreens("7911124410")));
        terms.findViewById(R.id.accept).performClick();
        // Consumes the intent the terms screen started; home is built directly instead.
        nextStarted(terms);
        ActivityController<MainActivityVyke> home = Robolectric.buildActivity(MainActivityVyke.class).setup();
        // The home offers the permission screen again (has_asked_permission is not set); InitPermissionActivityTest walks that path.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        TextView homeNumber = home.get().findViewById(R.id.profile_number);
        // The label is filled after setup, so the test waits for it; it shows the number with a
        // leading plus, unlike the SDK's 447911124410 form.
        waitFor(() -> "+447911124410".contentEquals(homeNumber.getText()));
        assertEquals("+447911124410", homeNumber.getText().toString());

        home.get().findViewById(R.id.centerActionButton).performClick();
        Intent settingsIntent = nextStarted(home.get());
        assertEquals(MainMenuItemsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // Home is paused and stopped as it would be under the settings screen, so the later
        // restart and resume take its return path.
        home.pause().stop();
        Activity settings = open(settingsIntent);
        settings.findViewById(R.id.change_number_layout).performClick();

        ChangeMobileNumberActivity change = open(nextStarted(settings));
        // Waits until no dialog is showing, so the number is typed into the screen itself.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        ((EditText) change.findViewById(R.id.tv_mobile_number)).setText("7911124411");
        change.findViewById(R.id.btn_continue).performClick();

        Intent pinIntent = nextStarted(change);
        MyProfilePinCodeActivity pin = open(pinIntent);
        ((PinView) pin.findViewById(R.id.secondPinView)).setText(Server.lastCodeFor("447911124411"));
        // The expected success message is the resource formatted with the new number in its plus
        // form.
        String changed = pin.getString(R.string.CHANGE_NUMBER_success_message, "+447911124411");
        waitFor(() -> text(dialog().getWindow().getDecorView()).contains(changed));
        tap(dialog().getWindow().getDecorView(), pin.getString(R.string.COMMON_ok));
        assertTrue(pin.isFinishing());
        // The pin screen's result code and data are handed to the change screen through its
        // shadow, as the system would deliver them; the change screen must finish on receiving
        // them.
        shadowOf(change).receiveResult(pinIntent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        assertTrue(change.isFinishing());

        // The SDK keeps the number with the country code but without the plus.
        assertEquals("447911124411", ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber());
        // Home resumes from stopped, and its label must change to the new number.
        home.restart().start().resume();
        waitFor(() -> "+447911124411".contentEquals(homeNumber.getText()));
        assertEquals("+447911124411", homeNumber.getText().toString());
    }
}
