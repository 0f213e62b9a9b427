/*
 * Checks that the number a code was sent to survives in the preferences: a second
 * RegistrationActivity, built before the code is entered, goes straight to
 * ConfirmVerificationActivity with the same extras and a filled-in number field. codeScreen pops
 * started intents until it finds the code screen, and tap and find press a dialog button by its
 * label. SdkSession.logout runs both at the start of the test and after it, so the test starts
 * unregistered and leaves nothing saved behind.
 */
package com.belbelio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.belbelio.android.ui.activity.ConfirmVerificationActivity;
import com.belbelio.android.ui.activity.RegistrationActivity;
import com.zalteria.sdk.android.SdkSession;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's preferences as registration uses them: the number a code was sent to is kept, so
 * opening the app again before the code is entered goes straight back to the code screen for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ZalteriaPreferenceUtilTest {

    /**
     * Runs once, before the class's test.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @After
    public void signOut() throws Exception {
        SdkSession.logout();
    }

    @Test
    public void aPendingCodeReopensTheCodeScreenForTheSavedNumberWhenTheAppIsOpenedAgain() throws Exception {
        // Logged out first so the first screen starts with no saved number.
        SdkSession.logout();
        RegistrationActivity first = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) first.findViewById(R.id.registration_mobileno_mobile_number)).setText("7911123464");
        // Reset so getLatestDialog can only return the dialog raised by this click.
        ShadowDialog.reset();
        first.findViewById(R.id.registration_mobileno_btn_continue).performClick();
        SdkSession.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        tap(ShadowDialog.getLatestDialog(), first.getString(R.string.COMMON_ok));
        // Only after OK is tapped does the first screen send the code and start the code screen.
        Intent sent = codeScreen(first);

        // Built in the same process with the preferences intact, so it reopens the code screen for
        // the saved number.
        RegistrationActivity again = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Intent resumed = codeScreen(again);
        // full_number is "+", "44" and the national part: "+447911123464".
        assertEquals("+447911123464", sent.getStringExtra("full_number"));
        for (String extra : new String[] {"full_number", "username", "isoCode", "isdCode"}) {
            // The extra's name is the failure message, so a mismatch names the extra that differs.
            assertEquals(extra, sent.getStringExtra(extra), resumed.getStringExtra(extra));
        }
        // The reopened screen also puts the saved national number back in its field.
        assertEquals("7911123464",
                ((EditText) again.findViewById(R.id.registration_mobileno_mobile_number)).getText().toString());
    }

    /** The code screen the registration screen opens, once it has. */
    private static Intent codeScreen(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it finds.
        Intent[] found = new Intent[1];
        SdkSession.waitFor(() -> {
            Intent next;
            // Pops started intents and drops every one that is not the code screen; it stops once
            // a match is found, so later intents stay queued.
            while (found[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() != null
                        && ConfirmVerificationActivity.class.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            // Returning false makes SdkSession.waitFor call the lambda again until the code screen
            // has been started.
            return found[0] != null;
        });
        assertNotNull(found[0]);
        return found[0];
    }

    /**
     * Clicks the dialog button with this label and then idles the main looper so the click's
     * posted work has run.
     */
    private static void tap(Dialog dialog, String label) {
        Button button = find(dialog.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth first in child order and returns the first Button whose text equals the
     * label, or null when there is none.
     */
    private static Button find(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
