package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.registerThroughScreens;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.TermsActivity;
import com.belbelio.android.util.Utility;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Server;


/**
 * Shared setup of the number tests: a registered user at home, credit from a voucher
 * redeemed on the payment page the app's voucher entry opens, and a virtual number bought from that
 * credit as the purchase screen buys it.
 */
final class VirtualNumbers {
    private VirtualNumbers() {
    }

    /** A new user registers and accepts the terms; home opens, under the test's control. */
    static ActivityController<MainActivityVyke> home(String ukMobileNumber) throws Exception {
        TermsActivity terms = open(nextStarted(registerThroughScreens(ukMobileNumber)));
        terms.findViewById(R.id.accept).performClick();
        return Robolectric.buildActivity(MainActivityVyke.class).setup();
    }

    /**
     * Redeems a voucher worth the amount on the page the app's voucher entry opens (product "0", with
     * the app's "&pt=VR&ua=android"), posting the page's form as a browser would, then refreshes the
     * balance as the app does.
     */
    static void credit(String amount) throws Exception {
        String code = UUID.randomUUID().toString();
        Server.issueVoucher(code, amount);
        AtomicReference<String> page = new AtomicReference<>();
        InnerAPI.getAccountManager().getBuyProductDetailFromNetwork("0", new IAAccountManager.GetBuyProductDetailCallback() {
            @Override
            public void onSuccess(String url) {
                page.set(url);
            }

            @Override
            public void onError(int resultCode, String errorCase) {
                page.set("error " + resultCode);
            }
        });
        waitFor(() -> page.get() != null);
        HttpURLConnection c = (HttpURLConnection) new URL(page.get() + "&pt=VR&ua=android").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("code=" + code).getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        assertTrue(body.toString("UTF-8"), body.toString("UTF-8").contains(" added."));
        double before = Session.getInstance().userCreditBalance;
        Utility.getUserCreditInfo();
        waitFor(() -> Session.getInstance().userCreditBalance > before);
    }

    /** Buys a one-month Manchester number from credit, as the purchase screen's credit button does. */
    static ZKProfile buyNumber(String name) {
        AtomicReference<String> outcome = new AtomicReference<>();
        new ZKProfile.ZKProfileBuilder(name).setCity("Manchester").setCityId(202).setCountry("GB").setDurationId(1)
                .setCallback(new ZKCallbacks.ZKCommonCallback() {
                    @Override
                    public void onSuccess() {
                        outcome.set("bought");
                    }

                    @Override
                    public void onError(int code, String message) {
                        outcome.set("error " + code);
                    }
                }).build();
        waitFor(() -> outcome.get() != null);
        assertEquals("bought", outcome.get());
        for (ZKProfile p : ZalteriaSDK.getProfileManager().getAllNonSimProfile()) {
            if (name.equals(p.getProfileName())) {
                return p;
            }
        }
        throw new AssertionError("no profile " + name);
    }

    /** Once the screen's progress dialog (a server call) has gone. */
    static void settled() {
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The first row of a list or strip whose text contains the label. */
    static View row(ViewGroup list, String label) {
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppDriver.text(list.getChildAt(i)).contains(label)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        assertNotNull("no row \"" + label + "\" in:\n" + AppDriver.text(list), found[0]);
        return found[0];
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    static void returnResult(Activity parent, Intent started, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The text of the dialog on top. */
    static String dialogText() {
        Dialog d = AppDriver.dialog();
        return AppDriver.text(d.getWindow().getDecorView());
    }
}
