/*
 * Follows the first-run chain after registration: the terms link opens GeneralWebview, accepting
 * starts InitPermissionActivity, and later on that screen starts GetFreeNumberMainActivity. It
 * then starts RegistrationActivity again, as the launcher would. For this registered user, who has
 * accepted the terms, the next activity must be MainActivityVyke with NewHomeScreenFragment in its
 * content frame.
 */
package com.belbelio.android.ui.activity;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.registerThroughScreens;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.belbelio.android.ui.fragments.NewHomeScreenFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The terms, then the first-run chain, and a registered user's next start at home. */
@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void acceptedTermsLeadThroughPermissionsToTheFreeNumberOfferAndTheNextStartIsAtHome() throws Exception {
        Intent terms = nextStarted(registerThroughScreens("7911123458"));
        TermsActivity termsActivity = open(terms);
        termsActivity.findViewById(R.id.terms).performClick();
        // The webview is only checked as the next started intent; the test stays on the terms
        // screen and goes on to accept.
        assertEquals(GeneralWebview.class.getName(), nextStarted(termsActivity).getComponent().getClassName());
        termsActivity.findViewById(R.id.accept).performClick();

        InitPermissionActivity permissions = open(nextStarted(termsActivity));
        // Waits until no dialog is showing, so the later button is clicked on the screen itself.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        permissions.findViewById(R.id.later).performClick();
        // The stand-in server offers Google Play in-app purchase ("IA"), so the free-number offer comes next.
        assertEquals(GetFreeNumberMainActivity.class.getName(), nextStarted(permissions).getComponent().getClassName());

        // A new launcher activity in the same registered session skips the registration steps and
        // starts home next.
        RegistrationActivity launcher = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        MainActivityVyke home = open(nextStarted(launcher));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewHomeScreenFragment);
    }
}
