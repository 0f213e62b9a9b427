/*
 * Walks through the top-up flows from the home screen: add button, then credits menu, then payment
 * types. It first follows the card path, then the Google Play path, and checks the server's
 * balance after each. PlayStore is installed before the app starts and sells three products. The
 * Play path ends when the server verifies the paid token and the app consumes the purchase. row
 * picks a payment-type row by its exact text. words reads a list row that is not laid out, and get
 * fetches the payment page as a plain HTTP client would.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProxyBillingActivity;
import com.belbelio.android.db.PurchaseDAO;
import com.belbelio.android.ui.activity.GeneralWebview;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Server;

/**
 * Top up lists the server's payment types; a card top-up opens the server's payment page for the
 * chosen package in the web view (the page charges nothing here); a Google Play top-up lists the server's
 * products at Play's prices, and once paid at Play checkout it is verified by the server, which adds the
 * credit, and consumed.
 */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void paymentTypesComeFromTheServerCardOpensItsPaymentPageAndAPaidPlayTopUpIsCreditedAndConsumed() throws Exception {
        PlayStore play = PlayStore.install();
        // Prices are given in micros: 5_000_000 is 5.00 USD, as the row text checked later shows.
        play.sell("topup_5", 5_000_000, "USD");
        play.sell("topup_10", 10_000_000, "USD");
        play.sell("topup_20", 20_000_000, "USD");
        MainActivityVyke home = AppDriver.startAtHome("7911126501");
        home.findViewById(R.id.btnAdd).performClick();
        Activity menu = open(nextStarted(home));
        menu.findViewById(R.id.credits_top_up).performClick();
        SimpleDefaultActivity types = open(nextStarted(menu));
        ViewGroup methods = types.findViewById(R.id.methods_container);
        waitFor(() -> methods.getChildCount() == 4);
        // text ends each row's label with a newline, so the four types read in their server order.
        assertEquals("Google Play\nVoucher\nCredit or debit card\nPayPal\n", text(methods));

        row(methods, types.getString(R.string.CREDITS_Top_up_Credit_Debit_text)).performClick();
        SimpleDefaultActivity card = open(nextStarted(types));
        ListView packages = card.findViewById(R.id.lv_credit_home);
        // The card path lists three packages. The first one is the 5 package.
        waitFor(() -> packages.getAdapter().getCount() == 3);
        View cheapest = packages.getAdapter().getView(0, null, packages);
        assertEquals("Add Top up 5", ((TextView) cheapest.findViewById(R.id.btn_amount)).getText().toString());
        cheapest.findViewById(R.id.top_layout).performClick();
        GeneralWebview page = open(nextStarted(card));
        String url = shadowOf((WebView) page.findViewById(R.id.generalwebview)).getLastLoadedUrl();
        // The page is on the local server under /pay/, and its query names product 5, the card
        // payment type and the user agent.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + Server.port() + "/pay/") && url.endsWith("?product=5&pt=CC&ua=android"));
        assertTrue(get(url).contains("Nothing was charged"));
        // Opening the card page adds no credit, so the balance is still 0.00.
        assertEquals("0.00", Server.balanceOf("447911126501"));

        row(methods, types.getString(R.string.CREDITS_Top_up_google_inapp_purcahse)).performClick();
        SimpleDefaultActivity google = open(nextStarted(types));
        RecyclerView products = google.findViewById(R.id.credit_recyclerview);
        waitFor(() -> products.getAdapter().getItemCount() == 3);
        // The holder is created and bound by hand because the RecyclerView may not have laid out
        // any row yet.
        RecyclerView.ViewHolder five = products.getAdapter().createViewHolder(products, 0);
        products.getAdapter().bindViewHolder(five, 0);
        assertEquals("topup_5 5.00 USD ", words(five.itemView));
        five.itemView.performClick();
        Intent checkoutPage = nextStarted(google);
        assertEquals(ProxyBillingActivity.class.getName(), checkoutPage.getComponent().getClassName());
        // Building the billing proxy activity gives PlayStore a checkout screen to complete.
        Activity checkout = Robolectric.buildActivity(ProxyBillingActivity.class, checkoutPage).setup().get();
        // Google is asked by the server and answers unpaid unless told: the buyer pays, so it is told.
        Server.markPurchasePaid("top-up-play-token");
        play.completeCheckout(checkout, "top-up-play-token");
        // The token is no longer owned once the app has consumed it, which happens after the
        // server's check.
        waitFor(() -> !play.owns("top-up-play-token"));
        String paid = text(dialog().getWindow().getDecorView());
        assertTrue(paid, paid.contains(google.getString(R.string.CREDIT_TOPUP_payment_success, google.getString(R.string.APP_name))));
        // The server added exactly the 5.00 of the bought product.
        assertEquals("5.00", Server.balanceOf("447911126501"));
        // No purchase waits for a retry in the local purchase table.
        assertTrue(PurchaseDAO.getInstance().getAllPurchaseItems().isEmpty());
    }

    /** The row of the payment-type list that shows this label. */
    private static View row(ViewGroup methods, String label) {
        for (int i = 0; i < methods.getChildCount(); i++) {
            // text gives a row's label followed by a newline, so only an exact match counts, not a
            // prefix.
            if (text(methods.getChildAt(i)).equals(label + "\n")) {
                return methods.getChildAt(i);
            }
        }
        // Fails the test at once, with the list's text, rather than returning null.
        throw new AssertionError("no row " + label + " in " + text(methods));
    }

    /** The texts of a list row not yet on screen, each followed by a space. */
    private static String words(View view) {
        // Each TextView adds its text and a space. For example, three texts make "topup_5 5.00 USD
        // ".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder out = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(words(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static String get(String url) throws Exception {
        // try-with-resources closes the stream after the whole body is read as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
