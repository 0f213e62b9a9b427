/*
 * Buys a number through a PlayStore installed in place of Google Play, with the 3-month product on
 * sale. The purchase screens are walked as in BuyNumberTest but with no naming step, so the
 * default name "UK 1" is used. The Google button starts ProxyBillingActivity, and the app records
 * the pending purchase before checkout. The server is told the token is paid before the checkout
 * completes. The test then waits until Play no longer owns the token and the purchase screen
 * finishes, and checks the assigned number on the server, in the SDK and on home.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.waitFor;
import static com.belbelio.android.VirtualNumbers.returnResult;
import static com.belbelio.android.VirtualNumbers.row;
import static com.belbelio.android.VirtualNumbers.settled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.ProxyBillingActivity;
import com.belbelio.android.db.PurchaseDAO;
import com.belbelio.android.db.PurchaseItem;
import com.belbelio.android.db.PurchaseScreenType;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.PurchaseProfileActivity;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.Server;

/**
 * A number bought through Google Play: with Play on the phone and the chosen period's product on sale, the
 * purchase screen offers the Google button; the number is paid at Play checkout, recorded by the
 * app, verified by the server (which assigns it), consumed, and shown on home. No credit is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyNumberWithPlayTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void aNumberPaidAtPlayCheckoutIsVerifiedAssignedConsumedAndShowsOnHome() throws Exception {
        PlayStore play = PlayStore.install();
        // Play prices are in micros, so 12_990_000 is 12.99 USD.
        play.sell("vn_3_month", 12_990_000, "USD");
        ActivityController<MainActivityVyke> home = VirtualNumbers.home("7911126701");
        ViewGroup strip = home.get().findViewById(R.id.recycler_view);
        row(strip, home.get().getString(R.string.MENU_New_text)).findViewById(R.id.main_item).performClick();
        PurchaseProfileActivity purchase = open(nextStarted(home.get()));
        // Waits for the purchase screen's countries before its first tap.
        settled();

        Intent countries = click(purchase, purchase.findViewById(R.id.country_layout));
        Activity country = open(countries);
        Intent states = click(country, row(country.findViewById(R.id.list_view), "United Kingdom"));
        Activity state = open(states);
        Intent cities = click(state, row(state.findViewById(R.id.list_view), "England"));
        Activity city = open(cities);
        row(city.findViewById(R.id.list_view), "Manchester").performClick();
        returnResult(state, cities, city);
        returnResult(country, states, state);
        returnResult(purchase, countries, country);
        Intent durations = click(purchase, purchase.findViewById(R.id.duration_layout));
        Activity duration = open(durations);
        row(duration.findViewById(R.id.list_view), "3 months").performClick();
        returnResult(purchase, durations, duration);

        // The Google button appears only after the chosen period's product is found on sale, so
        // the test polls for it.
        View google = purchase.findViewById(R.id.google_purchase_button);
        waitFor(google::isShown);
        assertTrue(google.isShown());
        google.performClick();
        Intent checkoutPage = nextStarted(purchase);
        assertEquals(ProxyBillingActivity.class.getName(), checkoutPage.getComponent().getClassName());
        // The app's record is written when checkout starts, keyed by product and screen type, with
        // the default name because no name was chosen.
        PurchaseItem started = PurchaseDAO.getInstance().getPurchaseItem("vn_3_month", PurchaseScreenType.NEW_PROFILE);
        assertEquals("UK 1", started.getProfileName());
        assertEquals("202", started.getCityId());
        Activity checkout = Robolectric.buildActivity(ProxyBillingActivity.class, checkoutPage).setup().get();
        // Marked paid first, so the server's verification of this token succeeds once checkout
        // delivers it.
        Server.markPurchasePaid("buy-number-play-token");
        play.completeCheckout(checkout, "buy-number-play-token");

        // The app consumes the purchase after verification, and consumption is what removes the
        // token from PlayStore's owned set.
        waitFor(() -> !play.owns("buy-number-play-token"));
        waitFor(purchase::isFinishing);
        assertTrue(purchase.isFinishing());
        // The app's record took the purchase's token, and went once the purchase was consumed.
        assertNull(PurchaseDAO.getInstance().getPurchaseItem("vn_3_month", PurchaseScreenType.NEW_PROFILE));
        assertNull(PurchaseDAO.getInstance().getUnconsumedPurchaseItem("buy-number-play-token"));
        // The non-principal profile is the bought number.
        Map<String, Object> bought = null;
        for (Map<String, Object> p : Server.profilesOf("447911126701").values()) {
            if (!Boolean.TRUE.equals(p.get("principal"))) {
                bought = p;
            }
        }
        assertEquals("UK 1", bought.get("name"));
        assertEquals("Manchester", bought.get("city"));
        // The balance stays 0.00 because Play paid for the number.
        assertEquals("0.00", Server.balanceOf("447911126701"));
        waitFor(() -> ZalteriaSDK.getProfileManager().getAllNonSimProfile().size() == 1);
        List<ZKProfile> own = ZalteriaSDK.getProfileManager().getAllNonSimProfile();
        assertEquals(bought.get("phone_number"), own.get(0).getProfileNumber());

        // Resuming home refreshes the strip, which now holds "UK 1".
        home.pause().resume();
        row(strip, "UK 1");
    }

    /**
     * Taps the view and returns the Intent its tap started.
     */
    private static Intent click(Activity activity, View view) {
        view.performClick();
        return nextStarted(activity);
    }
}
