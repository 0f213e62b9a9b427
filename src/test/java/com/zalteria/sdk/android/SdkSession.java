package com.zalteria.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalteria.sdk.android.internal.common.SettingsManager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.server.Server;

/**
 * Signs a number in and out through the SDK's account manager, with the arguments the app's
 * RegistrationFragment and ConfirmVerificationFragment pass, against the stand-in server.
 * The SDK keeps its state for the whole JVM, so tests that sign in sign out again when done.
 */
public final class SdkSession {
    private SdkSession() {
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** Asks for a code for a national number of the region; returns "ok" or the error. */
    public static String requestCode(String nationalNumber, String region) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        ZalteriaSDK.getAccountManager().registerPhoneNumber(nationalNumber, region, nationalNumber, "", 1L, 6,
                new ZKCallbacks.ZKGenericCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer digits) {
                        result.set("ok");
                    }

                    @Override
                    public void onError(int code, String message) {
                        result.set(code + " " + message);
                    }
                });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Enters a code; returns "ok" or the error. */
    public static String enterCode(String code) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        ZalteriaSDK.getAccountManager().validateRegistration(code, new ZKCallbacks.ZKCommonCallback() {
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
        return result.get();
    }

    /** Registers the number with the code the server sent to its international form. */
    public static void register(String nationalNumber, String region, String international) throws InterruptedException {
        assertEquals("ok", requestCode(nationalNumber, region));
        assertEquals("ok", enterCode(Server.lastCodeFor(international)));
        // the SDK clears the registration's validation id only after it has reported success; a
        // code asked for before that (e-mail, number change) would lose its id
        String validationId = "ValidationIdForChangingPhoneNumber";
        waitFor(() -> SettingsManager.getInstance().fetchString(validationId).isEmpty());
    }

    /**
     * Drops the SDK's SettingsManager, as a new process would: the next getInstance builds a new
     * one, which reads every setting back from the stored preferences.
     */
    public static void restartSettingsManager() throws ReflectiveOperationException {
        Field instance = SettingsManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static void logout() throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        ZalteriaSDK.getAccountManager().logout(new ZKCallbacks.ZKCommonCallback() {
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
    }
}
