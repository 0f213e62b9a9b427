/*
 * Drives the app through three screens that price calls from the server's rates, each reached by
 * tapping through from a home screen opened for one number. The servers start once for the class;
 * each screen is read only after a waitFor sees the asynchronously loaded data arrive. The rates
 * list and the per-country credit list are read as plain text and searched for one country's
 * block. The keypad is built directly, and digits are entered through touch events.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.CreditDetailActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Information, then Global rates, lists the server's per-minute prices by country; the keypad
 * shows the price of a call to the number typed; the credit screen's rates show what the balance buys.
 */
@RunWith(RobolectricTestRunner.class)
public class RatesTest {
    /**
     * Indexed by digit value, so KEYS[digit - '0'] turns the character '7' into R.id.btnSeven; the
     * order must stay 0 to 9.
     */
    private static final int[] KEYS = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
            R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};

    /**
     * JUnit runs this once for the whole class, before any test in it.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void globalRatesTheKeypadAndTheCreditScreenShowTheServersPrices() throws Exception {
        MainActivityVyke home = AppDriver.startAtHome("7911126506");
        home.findViewById(R.id.home_icon).performClick();
        Activity information = open(nextStarted(home));
        information.findViewById(R.id.info_global_rates).performClick();
        Activity rates = open(nextStarted(information));
        RecyclerView list = rates.findViewById(R.id.recyclerView);
        // The adapter check comes first because the adapter may not be set yet; more than 40 rows
        // means the server's list has loaded rather than a partial one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 40);
        // A country's block reads name, mobile rate, fixed-line rate, then text rate, one per
        // line.
        String shown = text(list);
        // rates.csv: Argentina 0.03 to fixed lines, 0.09 to mobiles, 0.09 a text (USD).
        assertTrue(shown, shown.contains("All countries\nArgentina\n0.09/min\n0.03/min\n0.09/SMS\n"));

        // The keypad is opened straight from its menu intent with the dial pad fragment id;
        // setup() carries it through create, start and resume.
        MainMenuItemsActivity keypad = Robolectric.buildActivity(MainMenuItemsActivity.class,
                MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_DIALPAD_FRAGMENT, "Keypad")).setup().get();
        // 00 is the international prefix and 1 the country code, which is why the price names
        // United States.
        for (char digit : "0012125550100".toCharArray()) {
            // The character's code minus '0' picks the key, so '0' selects KEYS[0].
            press(keypad.findViewById(KEYS[digit - '0']));
        }
        TextView price = keypad.findViewById(R.id.tvAmountPerCall);
        // The price appears only after the number is looked up, so the test waits until the text
        // is no longer empty.
        waitFor(() -> price.getText().length() > 0);
        assertEquals("United States - 0.01/min", price.getText().toString());

        // The credit screen's banner opens the rates with what the balance buys in each country.
        Vouchers.topUp("RATES-4.50", "4.50");
        home.findViewById(R.id.btnAdd).performClick();
        Activity menu = open(nextStarted(home));
        menu.findViewById(R.id.credits_top_up).performClick();
        Activity types = open(nextStarted(menu));
        ViewGroup methods = types.findViewById(R.id.methods_container);
        // The second method is wanted, so at least two children must exist before clicking index
        // 1.
        waitFor(() -> methods.getChildCount() > 1);
        methods.getChildAt(1).performClick();
        Activity credit = open(nextStarted(types));
        TextView balance = credit.findViewById(R.id.tv_available_amount);
        // contentEquals compares with the CharSequence as is; the balance has to read exactly
        // "4.50 USD", which proves the top-up landed.
        waitFor(() -> "4.50 USD".contentEquals(balance.getText()));
        credit.findViewById(R.id.ll_bannar).performClick();
        Activity detail = open(nextStarted(credit));
        assertEquals(CreditDetailActivity.class, detail.getClass());
        RecyclerView perCountry = detail.findViewById(R.id.recyclerView);
        waitFor(() -> perCountry.getAdapter().getItemCount() > 40);
        // 4.50 buys 50 minutes to Argentine mobiles (0.09) and 2½ hours to its fixed lines (0.03).
        String buys = text(perCountry);
        // 4.50 / 0.09 = 50 minutes, shown as 50:00; 4.50 / 0.03 = 150 minutes, shown with hours as
        // 2:30:00.
        assertTrue(buys, buys.contains("All countries\nArgentina\n50:00\n2:30:00\n"));
    }

    /** A finger's press and release on a keypad key. */
    private static void press(View key) {
        // Both events share one time as down time and event time, at point (0, 0) with no meta
        // state.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
        key.dispatchTouchEvent(down);
        key.dispatchTouchEvent(up);
        // Each event is recycled only after both dispatches are done.
        down.recycle();
        up.recycle();
    }
}
