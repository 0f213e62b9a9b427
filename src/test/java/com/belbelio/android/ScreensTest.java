/*
 * Builds each app screen inside the activity that hosts it and collects every mismatch in a list
 * instead of stopping at the first, so one run reports all broken screens. Both tests first
 * register a fresh number through the SDK's account calls. They then open hosts through check,
 * which runs the main looper, inspects the fragment in a container and tears the activity down, or
 * through closes for hosts expected to finish by themselves. SCREENS is the shared map of expected
 * classes, and the id arrays choose which ids go through which host. idle awaits SDK answers by
 * draining the main looper and sleeping in turns.
 */
package com.belbelio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.IScreenResolver;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.ContactDetailActivity;
import com.belbelio.android.ui.activity.EditContactActivity;
import com.belbelio.android.ui.activity.ImageShareActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.MyProfilePinCodeActivity;
import com.belbelio.android.ui.activity.NewContactActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.block.BlockContactListFragment;
import com.belbelio.android.ui.fragments.*;
import com.belbelio.android.ui.globalrate.GlobalRateFragmentNew;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.jaltebex.keys.KeyManager;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.model.PaymentMethod;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNCountry;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNDuration;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.Server;

/**
 * Every screen id of DefaultScreenResolver that names a class opens, for a user registered through
 * the SDK against the stand-in server, in the host the app opens it in (the home circle menu and
 * toolbar, the screens' own links, the activity starts) and shows the screen the id stands for.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** The screen each mapped id stands for (DefaultScreenResolver, R.string.id_*). */
    private static final Map<Integer, Class<?>> SCREENS = new HashMap<>();

    static {
        // Pairs of id and class in one flat array; ids not listed get no entry, so SCREENS.get
        // returns null for them.
        Object[] table = {
            1, MainActivityVyke.class, 2, NewHomeScreenFragment.class, 3, DialPadFragment.class,
            4, RecentCallListFragment.class, 5, MessagesExFragment.class, 6, ContactsFragment.class,
            7, SubContactFragment.class, 8, CreditFragment.class, 9, GlobalRateFragmentNew.class,
            12, InCallFragment.class, 13, ContactDetailActivity.class, 15, NewContactActivity.class,
            16, EditContactActivity.class, 18, SettingsSelectCountFragment.class, 19, MyProfilePinCodeActivity.class,
            24, SupportFragment.class, 25, ProfileSettingsFragment.class, 26, ProfileRenameFragment.class,
            27, SmsListFragment.class, 28, VoiceMailFragment.class, 29, InformationFragment.class,
            30, NewCreditsFragment.class, 31, CreditTransferContactSelectionFragment.class,
            32, CreditTransferFragment.class, 33, CreditBundleFragments.class, 34, CreditBundleCountryFragment.class,
            35, CreditPurchaseBundleFragment.class, 36, ProfileAvailabilityFragment.class, 37, FaqFragment.class,
            38, ProfileVoiceMailFragment.class, 39, ProfileSetVoiceMailFragment.class, 40, TermsFragment.class,
            41, ProfileRenewFragment.class, 42, ProfileRenewItemFragment.class, 43, CreditPaymentTypeFragment.class,
            44, ImportExportFragment.class, 45, BlockContactListFragment.class,
        };
        // Steps by two: i = 0 puts 1 to MainActivityVyke, i = 2 puts 2 to NewHomeScreenFragment.
        for (int i = 0; i < table.length; i += 2) {
            SCREENS.put((Integer) table[i], (Class<?>) table[i + 1]);
        }
    }

    /** Ids the home circle menu and toolbar (and the message screens' up links) open in MainMenuItemsActivity. */
    private static final int[] MAIN_MENU_IDS = {3, 4, 5, 25, 27, 28, 29, 30, 43};
    /** Ids the screens' own links open in SimpleDefaultActivity with no extras. */
    private static final int[] SIMPLE_IDS = {9, 24, 26, 30, 31, 33, 36, 38, 39, 40, 41, 43, 44, 45};

    @BeforeClass
    public static void startServer() throws Exception {
        StandIns.start();
    }

    @Test
    public void everyFragmentScreenIdOpensInItsHost() throws Exception {
        // Each test registers its own number, so the two tests use different accounts.
        register("7700900123");
        List<String> failures = new ArrayList<>();
        ActivityController<MainActivityVyke> home = Robolectric.buildActivity(MainActivityVyke.class).setup();
        // The done check is always false, so all 20 rounds run, about half a second of sleeps,
        // letting home's start work finish.
        idle(() -> false, 20);
        FragmentActivity from = home.get();

        // Each id is opened with the same placeholder title, and its fragment is expected in
        // content_frame.
        for (int id : MAIN_MENU_IDS) {
            check(failures, "MainMenuItemsActivity " + id, MainMenuItemsActivity.class,
                    MainMenuItemsActivity.getMainMenuItemIntent(from, id, "title"), id);
        }
        // 6, contacts, pages through 7, the sub contact lists
        check(failures, "MainMenuItemsActivity 6", MainMenuItemsActivity.class,
                MainMenuItemsActivity.getMainMenuItemIntent(from, 6, "title"), R.id.content_frame, SCREENS.get(6), true,
                a -> a.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager()
                        .getFragments().stream().anyMatch(f -> f.getClass() == SCREENS.get(7)) ? null : "no page of 7");
        // 30 and 43 appear in both arrays, so each is checked in both hosts.
        for (int id : SIMPLE_IDS) {
            check(failures, "SimpleDefaultActivity " + id, SimpleDefaultActivity.class, simple(from, id, null), id);
        }
        // with the extras their callers pass (CreditPaymentTypeFragment, NewCreditsFragment's links,
        // CreditTransferContactSelectionFragment, CreditBundleFragments, FaqFragment, ProfileRenewAdapter)
        check(failures, "SimpleDefaultActivity 8", SimpleDefaultActivity.class,
                simple(from, 8, CreditFragment.getBundle(firstPaymentMethod())), 8);
        check(failures, "SimpleDefaultActivity 32", SimpleDefaultActivity.class,
                simple(from, 32, CreditTransferFragment.getBundle("Ann", "447700900456")), 32);
        check(failures, "SimpleDefaultActivity 34", SimpleDefaultActivity.class,
                simple(from, 34, CreditBundleCountryFragment.getBundle(0)), 34);
        check(failures, "SimpleDefaultActivity 35", SimpleDefaultActivity.class,
                simple(from, 35, CreditPurchaseBundleFragment.getBundle(0, "GB")), 35);
        check(failures, "SimpleDefaultActivity 37", SimpleDefaultActivity.class,
                simple(from, 37, FaqFragment.getFaqBundle(FaqFragment.FAQScreen.HowItWorks)), 37);
        // The extras are built with the fragments' own getBundle methods, so the screens get the
        // same keys their callers send.
        VNDuration d = firstRentalPeriod();
        check(failures, "SimpleDefaultActivity 42", SimpleDefaultActivity.class, simple(from, 42, ProfileRenewItemFragment
                .getBundle(d.getDuration(), d.getPrice(), d.getId(), d.getUnit(), d.getGooglePurchaseId())), 42);
        // no link opens 18; it reads the list type and the count it shows as selected
        Bundle count = new Bundle();
        count.putString("SELECTED_TYPE", "TYPE_RECENT_CALL");
        count.putInt("CURRENT_SELECTED_COUNT", 3);
        // The list type and count are written under the two keys this screen reads.
        check(failures, "SimpleDefaultActivity 18", SimpleDefaultActivity.class, simple(from, 18, count), 18);
        // Home is torn down only after every host has been checked.
        home.pause().stop().destroy();

        // A single assertion reports all failures, one per line.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    @Test
    public void activityScreensOpenAsTheAppStartsThem() throws Exception {
        register("7700900124");
        List<String> failures = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        IScreenResolver resolver = Session.getInstance().getScreenResolver();
        // Each of these ids must resolve to exactly the expected activity class, compared by
        // identity.
        for (int id : new int[] {1, 13, 15, 16, 19}) {
            if (resolver.getScreen(id) != SCREENS.get(id)) {
                failures.add(id + " resolves to " + resolver.getScreen(id));
            }
        }

        // 1, home (RegistrationActivity.moveToMainView), shows 2
        check(failures, "1 home", MainActivityVyke.class, new Intent(app, resolver.getScreen(1)),
                R.id.content_frame, SCREENS.get(2), true, null);
        // 15 from DialPadFragment's "add contact"
        check(failures, "15 new contact", NewContactActivity.class, new Intent(app, resolver.getScreen(15)),
                R.id.content_frame, NewContactFragment.class, true, null);
        // 19 from ChangeMobileNumberFragment once the server has sent the code
        check(failures, "19 pin code", MyProfilePinCodeActivity.class,
                new Intent(app, resolver.getScreen(19)).putExtra(MyProfilePinCodeActivity.MOBILE_NUMBER, "7700900125")
                        .putExtra("digits", 6), R.id.fragment_container, MyProfilePinCodeFragment.class, true, null);
        // 13 and 16 open on a contact of the phone's address book (SubContactFragment.openDeatilPage,
        // ContactDetailFragment.moveToEditContact). Robolectric's phone has no contacts provider, so
        // the SDK reads no contact and both screens close themselves, as their onAttach says.
        closes(failures, "13 contact detail", ContactDetailActivity.class,
                new Intent(app, resolver.getScreen(13)).putExtras(ContactDetailFragment.getBundle(1)));
        closes(failures, "16 edit contact", EditContactActivity.class,
                new Intent(app, resolver.getScreen(16)).putExtras(EditContactFragment.getBundle(1)));
        // 12 in CallInScreenActivity, as ZalteriaBroadcastReceiver starts it for a ringing call
        check(failures, "12 in call", CallInScreenActivity.class, new Intent(app, CallInScreenActivity.class)
                        .putExtras(InCallFragment.getIncomingCallBundle("447700900456", "Ann", null, false)),
                R.id.fragment_container, SCREENS.get(12), true, null);
        // a camera photo for a new message (MediaSelectionDialogFragment row 0): a fragment with no
        // view that asks the camera for the photo
        check(failures, "image share", ImageShareActivity.class, new Intent(app, ImageShareActivity.class)
                        .putExtras(ImageShareFragment.getBundle(-1, false, -1, true, new ArrayList<ZKParticipant>())),
                R.id.fragment_container, ImageShareFragment.class, false, a -> {
                    // This fragment has no view, so withView is false; instead the next activity
                    // it starts must be an image capture request.
                    Intent next = shadowOf(a).getNextStartedActivity();
                    return next != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction())
                            ? null : "camera not asked: " + next;
                });

        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    private static Intent simple(FragmentActivity from, int id, Bundle extras) {
        Intent i = SimpleDefaultActivity.getIntent(from, id);
        // Extras are added only when given; ids without a bundle open with the intent from
        // SimpleDefaultActivity.getIntent alone.
        if (extras != null) {
            i.putExtras(extras);
        }
        return i;
    }

    private static <T extends FragmentActivity> void check(List<String> failures, String what, Class<T> host,
            Intent intent, int id) {
        // Shorthand for the common case: content_frame, the SCREENS class for the id, a made view
        // and no further check.
        check(failures, what, host, intent, R.id.content_frame, SCREENS.get(id), true, null);
    }

    /**
     * Opens the host, lets the main looper run and checks that the host stays open with the screen,
     * its view made, in the container; then runs more, a further check on the host, and closes it.
     */
    private static <T extends FragmentActivity> void check(List<String> failures, String what, Class<T> host,
            Intent intent, int container, Class<?> screen, boolean withView, Function<T, String> more) {
        // c stays null if setup throws, so teardown is skipped in that case.
        ActivityController<T> c = null;
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes on other threads are recorded instead of killing the run; the earlier handler is
        // put back only after teardown.
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> crashes.add(e));
        try {
            c = Robolectric.buildActivity(host, intent).setup();
            idle(() -> false, 20);
            T a = c.get();
            Fragment f = a.getSupportFragmentManager().findFragmentById(container);
            // The checks run in order, so a finishing host is reported before a wrong or viewless
            // fragment. more is applied a second time to build its message.
            if (a.isFinishing()) {
                failures.add(what + ": host finished");
            } else if (f == null || f.getClass() != screen || (withView && f.getView() == null)) {
                failures.add(what + ": shows " + f + ", not " + screen);
            } else if (more != null && more.apply(a) != null) {
                failures.add(what + ": " + more.apply(a));
            }
            for (Throwable e : crashes) failures.add(what + " (thread): " + trace(e));
        } catch (Throwable t) {
            // Anything thrown by setup or the checks, assertion errors included, becomes a failure
            // entry for this host.
            failures.add(what + ": " + trace(t));
        }
        if (c != null) {
            try {
                // Teardown errors are reported separately, so a screen that shows correctly but
                // fails while closing still fails the test.
                c.pause().stop().destroy();
            } catch (Throwable t) {
                failures.add(what + " (closing): " + trace(t));
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    /** Opens the host and checks that it closes itself without a crash. */
    private static <T extends FragmentActivity> void closes(List<String> failures, String what, Class<T> host,
            Intent intent) {
        // The controller is closed when the block ends, whether or not the host finished.
        try (ActivityController<T> c = Robolectric.buildActivity(host, intent).setup()) {
            idle(() -> false, 20);
            if (!c.get().isFinishing()) {
                failures.add(what + ": stays open");
            }
        } catch (Throwable t) {
            failures.add(what + ": " + trace(t));
        }
    }

    private static String trace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        String[] lines = w.toString().split("\n");
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            // Keeps non-frame lines such as the message and Caused by, plus frames from the app
            // and SDK packages. The length check comes before each append, so the text stops
            // growing once it passes 4000 characters.
            if (sb.length() < 4000 && (l.contains("com.belbelio") || l.contains("com.zalteria") || !l.startsWith("\tat"))) {
                sb.append(l).append('\n');
            }
        }
        return sb.toString();
    }

    /** Registers the phone number as RegistrationFragment and ConfirmVerificationFragment do. */
    private static void register(String number) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);
        AtomicReference<Object> sent = new AtomicReference<>();
        // The sender id is the key manager's project number string read as a long.
        long senderId = Long.parseLong(KeyManager.INSTANCE.getGoogleProjectNumber(0));
        // The callback stores either the digit count as an Integer or an error as code plus text.
        // idle stops as soon as either arrives, and only the Integer passes the assertion.
        ZalteriaSDK.getAccountManager().registerPhoneNumber(number, "GB", number, "", senderId, 6,
                new ZKCallbacks.ZKGenericCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer digits) {
                        sent.set(digits);
                    }

                    @Override
                    public void onError(int code, String text) {
                        sent.set(code + " " + text);
                    }
                });
        idle(() -> sent.get() != null, 400);
        assertTrue("code sent: " + sent.get(), sent.get() instanceof Integer);

        AtomicReference<Object> validated = new AtomicReference<>();
        // The code validated is the last one the server recorded for the full 44-prefixed number.
        ZalteriaSDK.getAccountManager().validateRegistration(Server.lastCodeFor("44" + number),
                new ZKCallbacks.ZKCommonCallback() {
                    @Override
                    public void onSuccess() {
                        validated.set(Boolean.TRUE);
                    }

                    @Override
                    public void onError(int code, String text) {
                        validated.set(code + " " + text);
                    }
                });
        idle(() -> validated.get() != null, 400);
        assertTrue("validated: " + validated.get(), Boolean.TRUE.equals(validated.get()));
        Utility.createContactList("COM.VOCA.ANDROID.COLLEAGUESGROUP_PRIVATE");
        Utility.createContactList("COM.VOCA.ANDROID.FAMILY_GROUP_PRIVATE");
        ZalteriaPreferenceUtil.getInstance().setBooleanValue("accepted_terms", true);
        // Waits for an active profile before the final check that no registration is still needed.
        idle(() -> ZalteriaSDK.getProfileManager().getActiveProfile() != null, 400);
        assertTrue("registered", !ZalteriaSDK.getAccountManager().userNeedsRegistration());
    }

    /** The payment method CreditPaymentTypeFragment offers first, from the SDK. */
    private static PaymentMethod firstPaymentMethod() throws Exception {
        AtomicReference<List<PaymentMethod>> types = new AtomicReference<>();
        InnerAPI.getAccountManager().getPaymentTypes(new IAAccountManager.GetPaymentMethodCallback() {
            @Override
            public void onSuccess(List<PaymentMethod> paymentTypes) {
                types.set(paymentTypes);
            }

            @Override
            public void onError(int resultCode, String errorCase) {
                // An error stores an empty list, so the wait ends and the assertion fails with its
                // label.
                types.set(new ArrayList<>());
            }
        });
        idle(() -> types.get() != null, 400);
        assertTrue("payment types", types.get() != null && !types.get().isEmpty());
        return types.get().get(0);
    }

    /**
     * A rental period of a virtual number, as the SDK lists them with the number countries.
     * ProfileRenewFragment lists the same periods only for a virtual number the user owns, and
     * only a paid purchase gives one (the billing stand-in answers unpaid).
     */
    private static VNDuration firstRentalPeriod() throws Exception {
        AtomicReference<List<VNCountry>> countries = new AtomicReference<>();
        InnerAPI.getVykeManager().getVirtualNumberCountries(new IAVykeModuleManager.GetVirtualNumberCallback() {
            @Override
            public void onResult(int errorCode, List<VNCountry> list) {
                // A null list is stored as empty so the wait still ends.
                countries.set(list == null ? new ArrayList<>() : list);
            }

            @Override
            public void onError(int errorCode, String otherInfo) {
                countries.set(new ArrayList<>());
            }
        });
        idle(() -> countries.get() != null, 400);
        assertTrue("number countries", countries.get() != null && !countries.get().isEmpty()
                && !countries.get().get(0).getDurations().isEmpty());
        // Takes the first period of the first country.
        return countries.get().get(0).getDurations().get(0);
    }

    private static void idle(BooleanSupplier done, int rounds) throws InterruptedException {
        // Each round runs queued main-looper tasks, then sleeps 25 ms so SDK threads can post
        // more. It stops early once done holds, so 400 rounds allow about ten seconds of sleep.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle runs tasks posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
