/*
 * Registers a number, accepts the terms, then cycles the home activity through stop and restart to
 * count visits, checking that the rating question appears only on the twentieth. It then answers
 * both ways. Not really leads to a rating dialog activity whose button starts an intent wrapping a
 * SENDTO mail that carries the full number. Yes leads to one whose button opens the store page for
 * the package. A freshly built home is then cycled twenty more times and must never show the
 * question, so the answer outlives the first home instance.
 */
package com.belbelio.android.ui.activity;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.registerThroughScreens;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.belbelio.android.util.Utility;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rating banner on home leads to the store or to the support mail, and is gone once answered. */
@RunWith(RobolectricTestRunner.class)
public class RatingDialogActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void theBannerAsksForARatingOnTheTwentiethVisitHomeLeadsToTheMailOrTheStoreAndThenStaysAway() throws Exception {
        TermsActivity terms = open(nextStarted(registerThroughScreens("7911124604")));
        terms.findViewById(R.id.accept).performClick();
        ActivityController<MainActivityVyke> home = Robolectric.buildActivity(MainActivityVyke.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every activity home started during setup; the body is empty because each
        // getNextStartedActivity call removes one intent from the queue.
        while (shadowOf(home.get()).getNextStartedActivity() != null) {
            // what home opened at start (the permission screen) is passed over
        }

        // The invite banner shows on every fifth visit; the fourth time it shows, it asks for a rating.
        for (int visit = 2; visit < 20; visit++) {
            home.pause().stop().restart().start().resume();
            assertNull("visit " + visit, home.get().findViewById(R.id.rating_yes));
        }
        // Visit 20 is the first to show the rating question.
        home.pause().stop().restart().start().resume();
        assertNotNull(home.get().findViewById(R.id.rating_not_really));

        home.get().findViewById(R.id.rating_not_really).performClick();
        RatingDialogActivity unhappy = open(nextStarted(home.get()));
        // The negative button's label is a format string filled with the app name, so the tap
        // looks for the formatted text.
        tap(dialog().getWindow().getDecorView(),
                String.format(unhappy.getString(R.string.RATING_NEGATIVE_POPUP_button), Utility.getAppName()));
        // The started intent carries the mail in EXTRA_INTENT; its text must hold the number with
        // the country code, 447911124604 for the entered 7911124604.
        Intent mail = nextStarted(unhappy).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("447911124604"));
        waitFor(unhappy::isFinishing);
        assertTrue(unhappy.isFinishing());

        // The happy answer is tried on the same visit, so the banner must still be on home after
        // the unhappy one.
        home.get().findViewById(R.id.rating_yes).performClick();
        RatingDialogActivity happy = open(nextStarted(home.get()));
        tap(dialog().getWindow().getDecorView(), happy.getString(R.string.RATING_POSITIVE_POPUP_button));
        Intent store = nextStarted(happy);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the package name, so it follows whatever package the test
        // runs under.
        assertEquals("market://details?id=" + happy.getPackageName(), store.getDataString());
        waitFor(happy::isFinishing);
        assertTrue(happy.isFinishing());

        // Answered: home, opened anew, asks no more in the next twenty visits.
        home.pause().stop().destroy();
        ActivityController<MainActivityVyke> again = Robolectric.buildActivity(MainActivityVyke.class).setup();
        for (int visit = 1; visit <= 20; visit++) {
            again.pause().stop().restart().start().resume();
            assertNull("visit " + visit, again.get().findViewById(R.id.rating_yes));
        }
    }
}
