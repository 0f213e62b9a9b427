/*
 * Drives registration of a number whose account already has a confirmed email address, from the
 * number screen through the SMS code to the email code. accountWithVerifiedEmailOnAnotherPhone
 * builds that account through the SDK under a different ANDROID_ID, then logs out and restores
 * this phone's id, so the screens then register from a second device. smsCodeLeadsToEmailScreen
 * and continueWithEmail run twice: once on the first pass and again after the email code screen
 * switches back to SMS. Every code comes from Server.lastCodeFor, so each is read only after the
 * request that issued it.
 */
package com.belbelio.android.ui.fragments;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.belbelio.android.ui.activity.ConfirmVerificationActivity;
import com.belbelio.android.ui.activity.RegistrationActivity;
import com.belbelio.android.ui.activity.TermsActivity;
import com.belbelio.android.widget.PinView;
import com.zalteria.sdk.android.SdkSession;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.DeviceUuidHelper;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Server;

/**
 * A number whose account has a verified email address, registered on another phone, is confirmed on
 * this one by that address after the SMS code; the code screen can switch back to SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailRegistrationTest {
    /**
     * National part only; the SDK and the server see it with "44" in front, as in
     * SdkSession.register and the final assertion.
     */
    private static final String NUMBER = "7911124430";
    /**
     * The address added on the other phone, typed into the email form, and the key for looking up
     * its codes.
     */
    private static final String EMAIL = "bo.reg@example.org";

    /**
     * Runs once, before the class's test.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void theSmsCodeLeadsToTheEmailCheckWhoseCodeRegistersAndWhichCanSwitchBackToSms() throws Exception {
        // Must come before the RegistrationActivity is built, so the account and its confirmed
        // address exist and the SDK's device id is back to this phone's.
        accountWithVerifiedEmailOnAnotherPhone();

        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) registration.findViewById(R.id.registration_mobileno_mobile_number)).setText(NUMBER);
        // The continue click raises a dialog, and tapping its OK button is what starts the code
        // screen that nextStarted returns.
        registration.findViewById(R.id.registration_mobileno_btn_continue).performClick();
        tap(dialog().getWindow().getDecorView(), registration.getString(R.string.COMMON_ok));
        // Read inside out: open the SMS code screen, enter its code to reach the email form, type
        // the address, then open the email code screen.
        ConfirmVerificationActivity emailCode = open(continueWithEmail(smsCodeLeadsToEmailScreen(open(nextStarted(registration)))));
        assertTrue(text(emailCode.getWindow().getDecorView()).contains(
                emailCode.getString(R.string.EMAIL_VERIFICATION_title, "b***@example.org")));
        // The button is pressed without waiting out the 60-second countdown that enables it.
        emailCode.findViewById(R.id.btnVoiceValidation).performClick();
        // The screen it starts is the registration activity again, this time flagged for SMS.
        Intent smsAgain = nextStarted(emailCode);
        assertTrue(smsAgain.getBooleanExtra("isForSMS", false));
        // The SDK now waits for an SMS code again, so the next code entered has to be the SMS one.
        assertTrue(InnerAPI.getAccountManager().waitingForSMSOTP());

        // The SMS registration resumes at its code screen; the server still wants the address confirmed.
        RegistrationActivity sms = open(smsAgain);
        // On the second pass the SMS code must again lead to the email form, because the server
        // still wants the address confirmed.
        RegistrationActivity emailScreen = smsCodeLeadsToEmailScreen(open(nextStarted(sms)));
        // Kept so the same intent can be handed back to the email screen with the code screen's
        // result.
        Intent emailCodeIntent = continueWithEmail(emailScreen);
        ConfirmVerificationActivity confirm = open(emailCodeIntent);
        ((PinView) confirm.findViewById(R.id.secondPinView)).setText(Server.lastCodeFor(EMAIL));
        // The code screen finishes itself once the code is accepted; waitFor polls until it does.
        waitFor(confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertFalse(ZalteriaSDK.getAccountManager().userNeedsRegistration());
        // The registered number joins the country code and the national part: "44" + "7911124430"
        // = "447911124430".
        assertEquals("44" + NUMBER, ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber());
        // Robolectric does not pass results between activities, so the OK result is delivered by
        // hand; only then does the email screen start TermsActivity.
        shadowOf(emailScreen).receiveResult(emailCodeIntent, Activity.RESULT_OK, null);
        assertEquals(TermsActivity.class.getName(), nextStarted(emailScreen).getComponent().getClassName());
    }

    /** Enters the SMS code; the code screen gives way to the registration screen in its email form. */
    private static RegistrationActivity smsCodeLeadsToEmailScreen(ConfirmVerificationActivity smsCode) throws Exception {
        ((PinView) smsCode.findViewById(R.id.secondPinView)).setText(Server.lastCodeFor("44" + NUMBER));
        // Entering the SMS code makes the code screen start the registration activity in its email
        // form.
        Intent emailForm = nextStarted(smsCode);
        // The default is true, so an intent missing the extra fails the check.
        assertFalse(emailForm.getBooleanExtra("isForSMS", true));
        RegistrationActivity email = open(emailForm);
        // The email form shows the address field and hides the number field.
        assertTrue(email.findViewById(R.id.registration_emil).isShown());
        assertFalse(email.findViewById(R.id.registration_mobileno_mobile_number).isShown());
        return email;
    }

    /** Types the account's address once the country lookup is done, continues, and gives the next screen. */
    private static Intent continueWithEmail(RegistrationActivity email) {
        // Passes at once when no dialog has been shown at all, and otherwise waits until the
        // latest one has closed.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        ((EditText) email.findViewById(R.id.registration_emil)).setText(EMAIL);
        email.findViewById(R.id.registration_mobileno_btn_continue).performClick();
        return nextStarted(email);
    }

    /** The account was registered on another phone, where the address was added and confirmed. */
    private static void accountWithVerifiedEmailOnAnotherPhone() throws Exception {
        // Keeps this phone's ANDROID_ID so it can be put back once the other phone's setup is
        // done.
        String thisPhone = usePhone("0b1c2d3e4f506172");
        // Registers the account straight through the SDK, with no screens involved.
        SdkSession.register(NUMBER, "GB", "44" + NUMBER);
        AtomicReference<String> result = new AtomicReference<>();
        // Each callback writes "ok" or the error code and message into result, so a failed
        // assertion shows the server's reason.
        ZalteriaSDK.getAccountManager().updateEmail(EMAIL, 6, new ZKCallbacks.ZKGenericCallback<Integer>() {
            @Override
            public void onSuccess(Integer digits) {
                result.set("ok");
            }

            @Override
            public void onError(int code, String message) {
                result.set(code + " " + message);
            }
        });
        // Polls until one of the two callbacks has fired.
        waitFor(() -> result.get() != null);
        assertEquals("ok", result.get());
        // Cleared so the next wait can only be ended by validateEmail's answer.
        result.set(null);
        // Confirms the address with the code the server last issued for it, which is the one sent
        // by updateEmail just above.
        ZalteriaSDK.getAccountManager().validateEmail(Server.lastCodeFor(EMAIL), new ZKCallbacks.ZKCommonCallback() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onError(int code, String message) {
                result.set(code + " " + message);
            }
        });
        waitFor(() -> result.get() != null);
        assertEquals("ok", result.get());
        // Logging out leaves the app unregistered, and usePhone then returns the SDK to this
        // phone's device id.
        SdkSession.logout();
        usePhone(thisPhone);
    }

    /**
     * Gives the SDK the device id of a phone with the given ANDROID_ID (it keeps the id for the process,
     * as a phone keeps it); returns the earlier ANDROID_ID.
     */
    private static String usePhone(String androidId) throws ReflectiveOperationException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Read before the write so the caller can restore it later.
        String before = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, androidId);
        // clearUUID is called and the cached static mDeviceUuid is also set to null, so the SDK
        // must derive its id again from the new ANDROID_ID.
        DeviceUuidHelper.clearUUID();
        Field cached = DeviceUuidHelper.class.getDeclaredField("mDeviceUuid");
        cached.setAccessible(true);
        // Passing null as the target works only because mDeviceUuid is a static field.
        cached.set(null, null);
        return before;
    }
}
