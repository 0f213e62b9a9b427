package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.registerThroughScreens;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belbelio.android.db.PurchaseDAO;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.TermsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Server;

/**
 * A Play top-up the app recorded but never saw verified is taken up again when home starts: the
 * server is asked to verify it; while Google reports it unpaid it stays owned and recorded, once paid
 * the server credits it, Play consumes it, the record goes and the app says the top-up succeeded.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingPurchaseTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void aPendingTopUpIsVerifiedAtStartAndConsumedOnlyOnceItIsPaid() throws Exception {
        PlayStore play = PlayStore.install();
        TermsActivity terms = open(nextStarted(registerThroughScreens("7911126507")));
        terms.findViewById(R.id.accept).performClick();
        // A Play checkout of topup_10 finished, and the app closed before the server verified it.
        String purchase = play.own("topup_10", "pending-top-up-token");
        long id = PurchaseDAO.getInstance().initTopUpPurchase("topup_10");
        PurchaseDAO.getInstance().insertUnSuccessfulPurchasedProducts(id, "pending-top-up-token", purchase, "", false, false);

        ActivityController<MainActivityVyke> unpaid = Robolectric.buildActivity(MainActivityVyke.class).setup();
        settle();
        assertTrue(play.owns("pending-top-up-token"));
        assertNotNull(PurchaseDAO.getInstance().getUnconsumedPurchaseItem("pending-top-up-token"));
        assertEquals("0.00", Server.balanceOf("447911126507"));
        unpaid.pause().stop().destroy();

        Server.markPurchasePaid("pending-top-up-token");
        MainActivityVyke home = Robolectric.buildActivity(MainActivityVyke.class).setup().get();
        waitFor(() -> !play.owns("pending-top-up-token"));
        assertEquals("10.00", Server.balanceOf("447911126507"));
        assertNull(PurchaseDAO.getInstance().getUnconsumedPurchaseItem("pending-top-up-token"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(home.getString(R.string.CREDIT_TOPUP_payment_success, home.getString(R.string.APP_name)),
                ShadowToast.getTextOfLatestToast());
    }

    /** Lets the billing connection, the purchase query and the server's answer run their course (2 s). */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
