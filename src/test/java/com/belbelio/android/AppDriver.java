package com.belbelio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belbelio.android.ui.activity.ConfirmVerificationActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.RegistrationActivity;
import com.belbelio.android.ui.activity.TermsActivity;
import com.belbelio.android.widget.PinView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Server;

/** Drives the app's screens as a person would, and waits for what the SDK does on its threads. */
public final class AppDriver {
    /** The screens opened here since the app's start, for the system's part when the user leaves. */
    private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<>();

    private AppDriver() {
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top, once one shows. */
    public static Dialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** All the text a view tree shows, for asserting what a person reads. */
    /** Taps the number in the open popup of a contact's numbers. */
    public static void pickNumber(String number) {
        ViewGroup numbers = dialog().findViewById(R.id.dialoglist);
        for (int i = 0; i < numbers.getChildCount(); i++) {
            if (text(numbers.getChildAt(i)).contains(number)) {
                numbers.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no " + number + " in:\n" + text(numbers));
    }

    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps the button labelled with the given text in a view tree. */
    public static void tap(View root, CharSequence label) {
        Button button = find(root, label);
        if (button == null) {
            throw new AssertionError("no button \"" + label + "\" in:\n" + text(root));
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button find(View view, CharSequence label) {
        if (view instanceof Button && label.toString().contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The next activity the given one starts, once it has; the system's permission asks are passed over. */
    public static Intent nextStarted(Activity activity) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            do {
                started[0] = shadowOf(activity).getNextStartedActivity();
            } while (started[0] != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started[0].getAction()));
            return started[0] != null;
        });
        return started[0];
    }

    /**
     * A new user registers through the launcher's registration and code screens, with the code the
     * stand-in server issued; returns the launcher once the code screen has handed back its result.
     */
    public static RegistrationActivity registerThroughScreens(String ukMobileNumber) throws Exception {
        OPENED.clear();
        RegistrationActivity registration = show(RegistrationActivity.class, null);
        ((EditText) registration.findViewById(R.id.registration_mobileno_mobile_number)).setText(ukMobileNumber);
        registration.findViewById(R.id.registration_mobileno_btn_continue).performClick();
        tap(dialog().getWindow().getDecorView(), registration.getString(R.string.COMMON_ok));

        Intent verification = nextStarted(registration);
        ConfirmVerificationActivity confirm = open(verification);
        // the code is typed once the phone has it: the screen may open before the request is answered
        waitFor(() -> Server.lastCodeFor("44" + ukMobileNumber) != null);
        ((PinView) confirm.findViewById(R.id.secondPinView)).setText(Server.lastCodeFor("44" + ukMobileNumber));
        waitFor(confirm::isFinishing);
        shadowOf(registration).receiveResult(verification, shadowOf(confirm).getResultCode(), null);
        return registration;
    }

    /**
     * A new user registers through the screens, accepts the terms, and starts the app again from the
     * launcher, which leads home; returns home, with the screens home offered by itself at start passed over.
     */
    public static MainActivityVyke startAtHome(String ukMobileNumber) throws Exception {
        TermsActivity terms = open(nextStarted(registerThroughScreens(ukMobileNumber)));
        terms.findViewById(R.id.accept).performClick();
        MainActivityVyke home = open(nextStarted(show(RegistrationActivity.class, null)));
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the permission screen offered once, and the system's permission asks
        }
        return home;
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        return show((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    private static <T extends Activity> T show(Class<T> cls, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        OPENED.add(screen);
        return screen.get();
    }

    /**
     * The user leaves the app with the Home button: the screens opened here stop, finished or not
     * (the system would have stopped those that finished), and the app is in the background unless
     * a test holds other screens.
     */
    public static void pressHome() {
        OPENED.forEach(screen -> screen.pause().stop());
        OPENED.clear();
    }

    /**
     * A new user registers, accepts the terms and arrives at home, as a registered user does on the
     * next start.
     */
    public static MainActivityVyke home(String ukMobileNumber) throws Exception {
        TermsActivity terms = open(nextStarted(registerThroughScreens(ukMobileNumber)));
        terms.findViewById(R.id.accept).performClick();
        return show(MainActivityVyke.class, null);
    }
}
