/*
 * Buys minute bundles from a balance of 5.00 through the menu, bundles and areas screens. The
 * first buy costs 3.00 and leaves 2.00 on the server. The second, at 8.00, is refused with the
 * low-balance prompt, and the prompt's Buy button leads to MainMenuItemsActivity. The offers
 * screen is opened twice from the same saved intent. ShadowDialog is reset in between, so the
 * dialog checks see only the second screen's dialogs.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Server;

/**
 * Bundles, then Buy minutes, lists the server's areas; a bundle of one area is bought from the
 * balance, and one that costs more than is left gives the app's "balance too low, buy credit?" prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class BundlePurchaseTest {
    /**
     * Closed after the test in close().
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
    public void aBundleIsPaidFromTheBalanceAndOneCostingMoreThanIsLeftGivesTheBuyPrompt() throws Exception {
        MainActivityVyke home = AppDriver.startAtHome("7911126503");
        // The top-up reaches the app only when Session's cached balance turns 5, so the test waits
        // for that before opening the screens that read it.
        Vouchers.topUp("BUNDLES-5", "5.00");
        session.waitFor(() -> Session.getInstance().balanceInfo != null
                && Session.getInstance().balanceInfo.getBalanceValue() == 5f);
        home.findViewById(R.id.btnAdd).performClick();
        Activity menu = open(nextStarted(home));
        menu.findViewById(R.id.credits_bundle).performClick();
        Activity bundles = open(nextStarted(menu));
        bundles.findViewById(R.id.buy_min_button).performClick();
        Activity areas = open(nextStarted(bundles));
        ListView list = areas.findViewById(R.id.list_view);
        // The areas come from the server, so the test waits until all three rows are in the
        // adapter.
        waitFor(() -> list.getAdapter().getCount() == 3);
        // A row built straight from the adapter with no convertView; clicking it fires the row's
        // own click listener.
        View uk = list.getAdapter().getView(0, null, list);
        assertEquals("United Kingdom", ((TextView) uk.findViewById(R.id.country_name)).getText().toString());

        uk.performClick();
        // Kept so the same area's offers screen can be opened again for the second purchase.
        Intent ukBundles = nextStarted(areas);
        Activity offers = open(ukBundles);
        ViewGroup buttons = offers.findViewById(R.id.bundle_layout);
        waitFor(() -> buttons.getChildCount() == 2);
        // text() gives each button's label followed by a newline, so this pins both offers and
        // their order.
        assertEquals("Add 100 minutes for 3.00\nAdd 300 minutes for 8.00\n", text(buttons));
        tap(buttons, "Add 100 minutes for 3.00");
        tap(dialog().getWindow().getDecorView(), offers.getString(R.string.COMMON_ok));
        waitFor(offers::isFinishing);
        // 5.00 − 3.00 leaves 2.00 on the server, which records bundle B100.
        assertEquals("2.00", Server.balanceOf("447911126503"));
        assertEquals(List.of("B100"), Server.bundlesOf("447911126503"));

        // Clears the shadow's record of dialogs already shown, so dialog() and getLatestDialog()
        // find the new screen's dialogs.
        ShadowDialog.reset();
        Activity again = open(ukBundles);
        ViewGroup buttonsAgain = again.findViewById(R.id.bundle_layout);
        waitFor(() -> buttonsAgain.getChildCount() == 2);
        tap(buttonsAgain, "Add 300 minutes for 8.00");
        tap(dialog().getWindow().getDecorView(), again.getString(R.string.COMMON_ok));
        // 8.00 exceeds the 2.00 left, so the test waits until the latest dialog carries the
        // insufficient-balance message.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains(again.getString(R.string.BUNDLES_Insufficient_balance_msg)));
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The refused purchase changes neither the balance nor the owned bundles.
        assertEquals("2.00", Server.balanceOf("447911126503"));
        assertEquals(List.of("B100"), Server.bundlesOf("447911126503"));
        tap(prompt.getWindow().getDecorView(), again.getString(R.string.COMMON_Buy));
        Intent buy = nextStarted(again);
        assertEquals(MainMenuItemsActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(43, buy.getIntExtra("id", -1));
    }
}
