/*
 * Walks a user from home through the credit menu's Top up and the second payment method to the
 * credit screen. It then opens the first package's page in the app's web view and checks that it
 * is the voucher page with the app's query suffix. The voucher is submitted twice to that URL,
 * outside the web view. Success must come first, then refusal, then a balance of 4.00 both on the
 * server and on screen.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.ui.activity.GeneralWebview;
import com.belbelio.android.ui.activity.MainActivityVyke;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Server;

/**
 * A voucher is redeemed on the server's voucher page, reached through Top up and the server's
 * "Voucher" payment type (the credit menu's own voucher row is hidden by the app); the credit screen
 * then shows the balance raised by the voucher's value, and the voucher cannot be used twice.
 */
@RunWith(RobolectricTestRunner.class)
public class VoucherTest {
    /**
     * A new session for each test instance, closed after each test.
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
    public void aVoucherRedeemedOnTheVoucherPageRaisesTheBalanceOnce() throws Exception {
        MainActivityVyke home = AppDriver.startAtHome("7911126502");
        home.findViewById(R.id.btnAdd).performClick();
        Activity menu = open(nextStarted(home));
        menu.findViewById(R.id.credits_top_up).performClick();
        Activity types = open(nextStarted(menu));
        ViewGroup methods = types.findViewById(R.id.methods_container);
        // Waiting for exactly four methods means child 1 exists before the click.
        waitFor(() -> methods.getChildCount() == 4);
        methods.getChildAt(1).performClick();
        Activity credit = open(nextStarted(types));
        TextView balance = credit.findViewById(R.id.tv_available_amount);
        // The new user's balance on this screen starts at 0.00 USD.
        session.waitFor(() -> "0.00 USD".contentEquals(balance.getText()), balance::getText);
        ListView packages = credit.findViewById(R.id.lv_credit_home);
        waitFor(() -> packages.getAdapter().getCount() > 0);
        // The row is built straight from the adapter, so the click does not depend on the list
        // having laid out its children.
        View row = packages.getAdapter().getView(0, null, packages);
        row.findViewById(R.id.top_layout).performClick();
        GeneralWebview page = open(nextStarted(credit));
        // The first line of the page's text must be its title, Voucher.
        assertEquals("Voucher", text(page.getWindow().getDecorView()).split("\n")[0]);
        String url = shadowOf((WebView) page.findViewById(R.id.generalwebview)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("&pt=VR&ua=android"));

        Server.issueVoucher("VOUCHER-4", "4.00");
        // The same code must be accepted once and refused the second time. The server balance must
        // then equal the voucher's 4.00.
        assertTrue(Vouchers.submit(url, "VOUCHER-4").contains("4.00 USD added"));
        assertTrue(Vouchers.submit(url, "VOUCHER-4").contains("not valid"));
        assertEquals("4.00", Server.balanceOf("447911126502"));
        // The open credit screen must show the new balance without being reopened.
        session.waitFor(() -> "4.00 USD".contentEquals(balance.getText()), balance::getText);
    }
}
