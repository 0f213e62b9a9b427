/*
 * Drives RegistrationActivity from the launcher. An empty number shows the format warning. A
 * number with a wrong code shows a message and leaves the user still needing registration.
 * registerThroughScreens with another number then leaves the user registered and starts
 * TermsActivity next. Last, the session, the ANDROID_ID and the SDK's cached device id are
 * cleared, and a third number is registered through SdkSession directly, showing that registration
 * works without an ANDROID_ID.
 */
package com.belbelio.android.ui.activity;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.registerThroughScreens;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.widget.EditText;

import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.belbelio.android.widget.PinView;
import com.zalteria.sdk.android.SdkSession;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.DeviceUuidHelper;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Server;

/** The launcher's registration with a phone number and the code the server sends. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void emptyNumberAndWrongCodeGetTheAppsMessagesThenTheRightCodeRegistersAndLeadsToTheTerms() throws Exception {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        registration.findViewById(R.id.registration_mobileno_btn_continue).performClick();
        assertTrue(text(dialog().getWindow().getDecorView()).contains(registration.getString(R.string.REGISTRATION_phone_number_format_warning)));
        // Forgets the dialogs seen so far, so later lookups of the latest dialog cannot return the
        // format warning.
        ShadowDialog.reset();

        ((EditText) registration.findViewById(R.id.registration_mobileno_mobile_number)).setText("7911123457");
        registration.findViewById(R.id.registration_mobileno_btn_continue).performClick();
        // The number passes a confirmation dialog before the code screen opens.
        tap(dialog().getWindow().getDecorView(), registration.getString(R.string.COMMON_ok));
        ConfirmVerificationActivity confirm = open(nextStarted(registration));
        ShadowDialog.reset();
        // Reads the code the server sent and types a different six-digit one, 111111 when the real
        // code is 000000 and 000000 otherwise, so the entry is always wrong.
        String code = Server.lastCodeFor("447911123457");
        ((PinView) confirm.findViewById(R.id.secondPinView)).setText(code.equals("000000") ? "111111" : "000000");
        // Entering the wrong code must bring up a dialog with some text and keep the confirm
        // screen open.
        assertFalse(text(dialog().getWindow().getDecorView()).isEmpty());
        assertFalse(confirm.isFinishing());
        assertTrue(ZalteriaSDK.getAccountManager().userNeedsRegistration());
        confirm.finish();

        registration = registerThroughScreens("7911123456");
        // This time the right code went through the screens, so the account manager no longer asks
        // for registration.
        assertFalse(ZalteriaSDK.getAccountManager().userNeedsRegistration());
        assertEquals(TermsActivity.class.getName(), nextStarted(registration).getComponent().getClassName());

        // A phone without an ANDROID_ID (some emulators) gets a device id all the same, and a number
        // registers on it; the id is made anew, as on a first start.
        SdkSession.logout();
        // Clears ANDROID_ID in Robolectric's settings provider, as on a device that has none.
        Settings.Secure.putString(registration.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        DeviceUuidHelper.clearUUID();
        // Besides clearUUID, the static mDeviceUuid is nulled by reflection, so the next lookup
        // builds the id anew instead of reusing the one cached for the earlier numbers.
        Field cached = DeviceUuidHelper.class.getDeclaredField("mDeviceUuid");
        cached.setAccessible(true);
        cached.set(null, null);
        // Registers with the national number, the country and the full international number,
        // bypassing the screens.
        SdkSession.register("7911123458", "GB", "447911123458");
        assertFalse(ZalteriaSDK.getAccountManager().userNeedsRegistration());
    }
}
