/*
 * Buys a virtual number on the purchase screens with Google Play absent, paying from credit. Each
 * chooser screen is opened from the Intent its tap started. The choice then goes back through
 * returnResult from the innermost screen outward: city to state, state to country, country to
 * purchase. The purchase is confirmed twice, first at zero balance, where it is refused, and then
 * after a credit of 20.00. Each result is checked on the server, in the SDK's profiles, in the
 * cached balance and on home.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static com.belbelio.android.VirtualNumbers.dialogText;
import static com.belbelio.android.VirtualNumbers.returnResult;
import static com.belbelio.android.VirtualNumbers.row;
import static com.belbelio.android.VirtualNumbers.settled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belbelio.android.db.PurchaseDAO;
import com.belbelio.android.db.PurchaseScreenType;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.PurchaseProfileActivity;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Server;

/**
 * A virtual number is chosen on the country, state, city, duration and name screens and paid
 * from credit: without credit the server refuses it; with credit the server assigns the number and
 * takes its price, and home shows it. Google Play is not on this device, so the screen offers only
 * the credit button and the app keeps no Play purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyNumberTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void aNumberChosenOnThePurchaseScreensIsRefusedWithoutCreditAndBoughtWithItAndShowsOnHome() throws Exception {
        // VirtualNumbers.home builds home under a controller, so it can be paused and resumed at
        // the end.
        ActivityController<MainActivityVyke> home = VirtualNumbers.home("7911126401");
        PurchaseProfileActivity purchase = openPurchase(home);

        // click returns the Intent the tap started; returnResult later needs it to answer that
        // exact request.
        Intent countries = click(purchase, R.id.country_layout);
        Activity country = open(countries);
        Intent states = click(country, row(country.findViewById(R.id.list_view), "United Kingdom"));
        Activity state = open(states);
        Intent cities = click(state, row(state.findViewById(R.id.list_view), "England"));
        Activity city = open(cities);
        row(city.findViewById(R.id.list_view), "Manchester").performClick();
        // Results go back innermost first, so each screen receives its child's choice before it
        // answers its own parent.
        returnResult(state, cities, city);
        returnResult(country, states, state);
        returnResult(purchase, countries, country);

        Intent durations = click(purchase, R.id.duration_layout);
        Activity duration = open(durations);
        row(duration.findViewById(R.id.list_view), "3 months").performClick();
        returnResult(purchase, durations, duration);

        Intent naming = click(purchase, R.id.profile_layout);
        Activity name = open(naming);
        ((EditText) name.findViewById(R.id.profile_rename)).setText("Manchester line");
        name.findViewById(R.id.update_button).performClick();
        returnResult(purchase, naming, name);

        // The form shows every choice plus the 3-month price of 12.99.
        String form = text(purchase.findViewById(R.id.rootView));
        for (String shown : new String[] {"United Kingdom", "England", "Manchester", "3 months", "12.99", "Manchester line"}) {
            assertTrue(form, form.contains(shown));
        }
        // Without Google Play the Google button stays hidden, leaving only the credit purchase.
        assertFalse(purchase.findViewById(R.id.google_purchase_button).isShown());

        // Without credit the server refuses, and no number is assigned.
        confirmPurchase(purchase);
        waitFor(() -> dialogText().contains(purchase.getString(R.string.CREATE_PROFILE_InsufficientBalance)));
        assertTrue(dialogText().contains(purchase.getString(R.string.CREATE_PROFILE_InsufficientBalance)));
        tap(AppDriver.dialog().getWindow().getDecorView(), purchase.getString(R.string.COMMON_ok));
        assertFalse(purchase.isFinishing());
        // The server holds no number apart from the user's own, and the SDK has no non-SIM
        // profile.
        assertNull(virtualNumber("447911126401"));
        assertTrue(ZalteriaSDK.getProfileManager().getAllNonSimProfile().isEmpty());

        VirtualNumbers.credit("20.00");
        confirmPurchase(purchase);
        waitFor(purchase::isFinishing);

        // The success toast is formatted with the app's name.
        assertEquals(purchase.getString(R.string.VN_PURCHASE_payment_success, purchase.getString(R.string.APP_name)),
                ShadowToast.getTextOfLatestToast());
        Map<String, Object> bought = virtualNumber("447911126401");
        assertEquals("Manchester line", bought.get("name"));
        assertEquals("Manchester", bought.get("city"));
        assertEquals("GB", bought.get("country"));
        String number = (String) bought.get("phone_number");
        // The Manchester number assigned by the server begins with 44161.
        assertTrue(number, number.startsWith("44161"));
        List<ZKProfile> own = ZalteriaSDK.getProfileManager().getAllNonSimProfile();
        assertEquals(1, own.size());
        assertEquals(number, own.get(0).getProfileNumber());
        waitFor(() -> InnerAPI.getVykeManager().getCachedBalance().getBalanceValue() < 20);
        // 20.00 − 12.99 = 7.01, compared with a tolerance because the balance is a floating value.
        assertEquals(7.01, InnerAPI.getVykeManager().getCachedBalance().getBalanceValue(), 0.001);
        // Nothing was bought through Google Play, so the app keeps no purchase of its own.
        assertNull(PurchaseDAO.getInstance().getPurchaseItem("vn_3_month", PurchaseScreenType.NEW_PROFILE));

        // Pausing and resuming home makes it show the new number and the lowered credit.
        home.pause().resume();
        row(home.get().findViewById(R.id.recycler_view), "Manchester line");
        waitFor(() -> text(home.get().findViewById(R.id.home_credit_view)).contains("7.01"));
        assertTrue(text(home.get().findViewById(R.id.home_credit_view)).contains("7.01"));
    }

    /** Taps the "New" slot of the home profile strip and opens the purchase screen once its countries have come. */
    private static PurchaseProfileActivity openPurchase(ActivityController<MainActivityVyke> home) throws Exception {
        // settled() waits until the screen's countries have come before any tap on them.
        ViewGroup strip = home.get().findViewById(R.id.recycler_view);
        row(strip, home.get().getString(R.string.MENU_New_text)).findViewById(R.id.main_item).performClick();
        PurchaseProfileActivity purchase = open(nextStarted(home.get()));
        settled();
        return purchase;
    }

    /**
     * Taps the view with this id and returns the Intent that the tap started.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return nextStarted(activity);
    }

    /**
     * Same as the id form, for a row taken from a list.
     */
    private static Intent click(Activity activity, View row) {
        row.performClick();
        return nextStarted(activity);
    }

    /**
     * The reset makes dialogText() read this tap's confirmation dialog and not one left from an
     * earlier attempt.
     */
    private static void confirmPurchase(PurchaseProfileActivity purchase) {
        ShadowDialog.reset();
        purchase.findViewById(R.id.purchase_button).performClick();
        assertTrue(dialogText().contains(purchase.getString(R.string.PURCHASE_PROFILE_confirmation_msg)));
        tap(AppDriver.dialog().getWindow().getDecorView(), purchase.getString(R.string.COMMON_ok));
    }

    /** The server's record of the user's one virtual number, or null if it holds none. */
    private static Map<String, Object> virtualNumber(String user) {
        // The server flags the user's own number as principal; any other profile is the virtual
        // number, and a second one fails the assertNull.
        Map<String, Object> found = null;
        for (Map<String, Object> p : Server.profilesOf(user).values()) {
            if (!Boolean.TRUE.equals(p.get("principal"))) {
                assertNull("more than one virtual number", found);
                found = p;
            }
        }
        return found;
    }
}
