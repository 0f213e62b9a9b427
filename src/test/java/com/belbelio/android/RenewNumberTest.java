/*
 * Buys a virtual number for a fresh account that has credit, renews it from home and checks the
 * renewal in four places. These are the server's stored expiry, the SDK's profile, the home
 * dashboard text and the cached balance. expiryOnServer reads the server's profile records for the
 * user's full number. shown formats an expiry the way home prints it, so the dashboard checks
 * compare like with like.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static com.belbelio.android.VirtualNumbers.dialogText;
import static com.belbelio.android.VirtualNumbers.row;
import static com.belbelio.android.VirtualNumbers.settled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belbelio.android.ui.activity.MainActivityVyke;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Server;

/**
 * The home Renew button of the active virtual number leads to the renewal periods; one is paid
 * from credit, the server moves the expiry on by that period, and home shows the new date.
 */
@RunWith(RobolectricTestRunner.class)
public class RenewNumberTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void renewingFromHomeExtendsTheNumberByThePeriodPaidFromCredit() throws Exception {
        // The home number here is the national form of the 447911126421 key that expiryOnServer
        // reads.
        ActivityController<MainActivityVyke> home = VirtualNumbers.home("7911126421");
        VirtualNumbers.credit("20.00");
        ZKProfile travel = VirtualNumbers.buyNumber("Travel line");
        // The expiry before renewal is kept to compute the expected date and to check that home no
        // longer shows it.
        String bought = expiryOnServer(travel);
        ZalteriaSDK.getProfileManager().setCurrentProfile(travel);
        // Home is paused and resumed so its content is built again for the profile just made
        // current.
        home.pause().resume();
        assertTrue(text(home.get().findViewById(R.id.content_frame)).contains("Expires " + shown(bought)));

        home.get().findViewById(R.id.btnRenew).performClick();
        Activity periods = open(nextStarted(home.get()));
        settled();
        row(periods.findViewById(R.id.list_view), "3 months - 12.99").findViewById(R.id.purchase_view).performClick();
        Activity item = open(nextStarted(periods));
        assertTrue(text(item.getWindow().getDecorView()).contains("3 months - 12.99"));
        item.findViewById(R.id.purchase_button).performClick();
        assertTrue(dialogText().contains(item.getString(R.string.PURCHASE_PROFILE_confirmation_msg)));
        tap(AppDriver.dialog().getWindow().getDecorView(), item.getString(R.string.COMMON_ok));
        waitFor(item::isFinishing);

        assertTrue(periods.isFinishing());
        assertEquals(item.getString(R.string.VN_RENEW_payment_success, item.getString(R.string.APP_name)),
                ShadowToast.getTextOfLatestToast());
        String renewed = expiryOnServer(travel);
        // Expected expiry is the bought expiry plus three calendar months in UTC. The result is
        // formatted back in the same pattern and compared as a string with the server's value.
        SimpleDateFormat utc = format();
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expected.setTime(utc.parse(bought));
        expected.add(Calendar.MONTH, 3);
        assertEquals(utc.format(expected.getTime()), renewed);
        assertEquals(renewed, ZalteriaSDK.getProfileManager().getProfileForPhoneNumber(travel.getProfileNumber()).getExpire());
        // After the purchase, 20 minus 4.99 leaves 15.01, so the balance drops below 15 only once
        // the renewal charge is in.
        waitFor(() -> InnerAPI.getVykeManager().getCachedBalance().getBalanceValue() < 15);
        // 20 - 4.99 - 12.99 = 2.02, within 0.001.
        assertEquals(20 - 4.99 - 12.99, InnerAPI.getVykeManager().getCachedBalance().getBalanceValue(), 0.001);
        home.pause().resume();
        String dashboard = text(home.get().findViewById(R.id.content_frame));
        assertTrue(dashboard, dashboard.contains("Expires " + shown(renewed)));
        assertFalse(dashboard, dashboard.contains("Expires " + shown(bought)));
    }

    private static String expiryOnServer(ZKProfile profile) {
        for (Map<String, Object> p : Server.profilesOf("447911126421").values()) {
            if (profile.getProfileNumber().equals(p.get("phone_number"))) {
                return (String) p.get("expiry");
            }
        }
        throw new AssertionError("no such number on the server");
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    /** The date as home shows it (the app reads the server's time as the phone's). */
    private static String shown(String expiry) throws Exception {
        // The server string is parsed and formatted in the phone's default zone, so the date is
        // day, short month and year as written, with no zone shift.
        return new SimpleDateFormat("dd MMM yyyy").format(format().parse(expiry));
    }
}
