/*
 * Tests the balance on home. Home first shows the server's balance of "0.00 USD". After a voucher
 * top-up raises the server's balance to 7.50, home must show "7.50 USD". Home's "+" button must
 * start the credit menu, which lists the same balance and the top-up, bundles and transfer entries
 * but no voucher entry. Top-up then must start the simple screen with screen id 43.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Server;

/**
 * Home shows the balance the server holds, follows it when the server tells of a change, and its
 * "+" opens the credit menu, which shows the same balance and offers top-up, bundles and transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditBalanceTest {
    /**
     * Shared by the waits and closed after each test.
     */
    private final SdkSession session = new SdkSession();

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void homeShowsTheServersBalanceFollowsItsChangesAndPlusOpensTheCreditMenu() throws Exception {
        MainActivityVyke home = AppDriver.startAtHome("7911126500");
        TextView balance = home.findViewById(R.id.tvAvailableAmount);
        // A new account starts at zero, shown with two decimals and the currency.
        session.waitFor(() -> "0.00 USD".contentEquals(balance.getText()), balance::getText);

        // The top-up is made on the server side, and the server's balance is checked before the
        // app's display.
        Vouchers.topUp("BALANCE-7.50", "7.50");
        assertEquals("7.50", Server.balanceOf("447911126500"));
        // The server tells the app over the relay; the app asks for the balance again and home shows it.
        session.waitFor(() -> "7.50 USD".contentEquals(balance.getText()), balance::getText);

        home.findViewById(R.id.btnAdd).performClick();
        Intent started = nextStarted(home);
        // The class of the started intent is checked before the activity is built from it.
        assertEquals(MainMenuItemsActivity.class.getName(), started.getComponent().getClassName());
        MainMenuItemsActivity menu = open(started);
        String shown = text(menu.getWindow().getDecorView());
        assertTrue(shown, shown.contains("7.50 USD"));
        assertTrue(shown, shown.contains(menu.getString(R.string.CREDITS_Top_up_text)));
        assertTrue(shown, shown.contains(menu.getString(R.string.BUNDLES_Bundles_text)));
        assertTrue(shown, shown.contains(menu.getString(R.string.CREDITS_Transfer_text)));
        // The redeem-voucher entry must be absent from this menu.
        assertFalse(shown, shown.contains(menu.getString(R.string.CREDITS_Redeem_voucher_text)));
        menu.findViewById(R.id.credits_top_up).performClick();
        Intent topUp = nextStarted(menu);
        assertEquals(SimpleDefaultActivity.class.getName(), topUp.getComponent().getClassName());
        // The default of -1 makes the assertion fail if the screen id extra is missing.
        assertEquals(43, topUp.getIntExtra(SimpleDefaultActivity.BUNDLE_SCREEN_ID, -1));
    }
}
