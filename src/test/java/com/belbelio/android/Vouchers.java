package com.belbelio.android;

import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.Server;

/**
 * The server's voucher page, driven as its form would be (a web view runs no forms under Robolectric),
 * and credit for the signed-in user through it.
 */
final class Vouchers {
    private Vouchers() {
    }

    /** The voucher page the SDK hands out for redeeming (product "0"), with the query the app appends. */
    static String page() {
        AtomicReference<String> url = new AtomicReference<>();
        InnerAPI.getAccountManager().getBuyProductDetailFromNetwork("0", new IAAccountManager.GetBuyProductDetailCallback() {
            @Override
            public void onSuccess(String u) {
                url.set(u);
            }

            @Override
            public void onError(int code, String text) {
                url.set("error " + code + " " + text);
            }
        });
        AppDriver.waitFor(() -> url.get() != null);
        return url.get() + "&pt=VR&ua=android";
    }

    /** Sends the page's form with a voucher code, as its Redeem button does; returns the page shown then. */
    static String submit(String pageUrl, String code) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(pageUrl).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("code=" + URLEncoder.encode(code, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Gives the signed-in user credit: a voucher worth amount, redeemed on the voucher page. */
    static void topUp(String code, String amount) throws IOException {
        Server.issueVoucher(code, amount);
        submit(page(), code);
    }
}
