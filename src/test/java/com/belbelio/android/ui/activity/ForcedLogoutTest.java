/*
 * Signs in at home, opens settings from the centre action button, and waits for the IM connection
 * before the server forces a logout. It polls Robolectric's shown dialogs until two live
 * activities each show the forced-logout message. It then checks that these are home and settings
 * and that the SDK now wants registration. Finally it taps OK on the settings dialog, which must
 * finish settings and open registration with the mobile number field shown.
 */
package com.belbelio.android.ui.activity;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.startAtHome;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Server;

/** The server logs a user out; every open screen tells the user and leads back to registration. */
@RunWith(RobolectricTestRunner.class)
public class ForcedLogoutTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void aLogoutFromTheServerReachesHomeAndTheScreenAboveAndLeadsToRegistration() throws Exception {
        MainActivityVyke home = startAtHome("7911124510");
        home.findViewById(R.id.centerActionButton).performClick();
        MainMenuItemsActivity settings = open(nextStarted(home));
        waitFor(() -> ZalteriaSDK.getIMManager().hasIMConnection());

        // The logout is forced only after hasIMConnection holds, so the server does not send it
        // while the SDK is still connecting.
        Server.forceLogout("447911124510");
        Map<Activity, Dialog> told = new HashMap<>();
        waitFor(() -> {
            // The screens passed on the way here have finished; a phone would have destroyed them.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && !activityOf(d).isFinishing()
                        && text(d.getWindow().getDecorView()).contains(home.getString(R.string.HOME_force_logout))) {
                    // The map is keyed by activity, so one screen showing the message twice still
                    // counts once. The wait ends when two distinct screens have shown it.
                    told.put(activityOf(d), d);
                }
            }
            return told.size() == 2;
        });
        assertEquals(new HashSet<>(Arrays.asList(home, settings)), told.keySet());
        assertTrue(ZalteriaSDK.getAccountManager().userNeedsRegistration());

        tap(told.get(settings).getWindow().getDecorView(), home.getString(R.string.COMMON_ok));
        RegistrationActivity registration = open(nextStarted(settings));
        assertTrue(settings.isFinishing());
        assertTrue(registration.findViewById(R.id.registration_mobileno_mobile_number).isShown());
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is reached. If the chain ends in a null base
     * context, the loop stops and null is returned.
     */
    private static Activity activityOf(Dialog dialog) {
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
