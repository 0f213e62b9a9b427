/*
 * Tests the low-credit banner after calls placed from two lists. Carol is both an address-book
 * contact and a remote user, so after a contact sync the contacts list shows a free-call button
 * for her; that call is answered through Calls, ended, and the banner checked, and then the same
 * call is placed again from the recent calls. hangUpAndBuy is shared by both paths: end the call,
 * wait for it to finish, resume the list, then check the banner's amount and Buy and the intent
 * Buy starts.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.ZalteriaSDK;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A new user (0.00 USD) back from a call placed from the contacts list, and from one called
 * back from the recent calls, sees the low-credit banner there; its Buy opens the credit menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LowCreditBannerTest {
    private final SdkSession session = new SdkSession();

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void bannerBuyInContactsAndRecentCallsOpensTheCreditMenu() throws Exception {
        SdkSession.RemoteUser carol = new SdkSession.RemoteUser("447911126901");
        AddressBook.install().add("Carol", "Callee", "+44 7911 126901");
        MainActivityVyke home = AppDriver.startAtHome("7911126900");
        // The sync lets Carol's entry show as an app user, which the wait on imgFreeCallLayout
        // below depends on.
        ZalteriaSDK.getContactsManager().forceSyncContact();
        Calls.ready(session);

        ActivityController<MainMenuItemsActivity> contacts = Robolectric.buildActivity(MainMenuItemsActivity.class,
                MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_CONTACTS_FRAGMENT, "Contacts")).setup();
        // The list's parent is used below as the root to look up the banner in.
        ViewGroup list = contacts.get().findViewById(R.id.contact_screen_list);
        session.waitFor(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.imgFreeCallLayout).isShown());
        list.getChildAt(0).findViewById(R.id.imgFreeCallLayout).performClick();
        CallInScreenActivity call = Calls.answer(session, open(nextStarted(contacts.get())), carol);
        hangUpAndBuy(contacts, (View) list.getParent(), call);

        ActivityController<MainMenuItemsActivity> recents = Robolectric.buildActivity(MainMenuItemsActivity.class,
                MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_RECENT_FRAGMENT, "Recent calls")).setup();
        ListView calls = recents.get().findViewById(R.id.recentcall_listView);
        // A new user has just the one call placed above in the recent calls.
        session.waitFor(() -> calls.getChildCount() == 1);
        calls.getChildAt(0).findViewById(R.id.recent_call_main_row).performClick();
        // Here the call screen goes straight to hangUpAndBuy without Calls.answer, and the banner
        // is looked up in the whole window.
        hangUpAndBuy(recents, recents.get().getWindow().getDecorView(), open(nextStarted(recents.get())));
    }

    /** The user ends the call the list placed, is back at the list and taps its banner's Buy. */
    private void hangUpAndBuy(ActivityController<MainMenuItemsActivity> screen, View root, CallInScreenActivity call) {
        call.findViewById(R.id.incall_screen_endCall_layout).performClick();
        // Both must hold: the call screen finishing and the call manager no longer in a call.
        session.waitFor(() -> call.isFinishing() && !ZalteriaCallManager.getInstance().isInCall());
        // Pausing and resuming runs the list's resume path again, as when the user comes back from
        // the call.
        screen.pause().resume();
        View banner = root.findViewById(R.id.home_credit_view);
        session.waitFor(banner::isShown);
        // Texts are trimmed, so surrounding whitespace doesn't matter.
        assertEquals("$0.00", AppDriver.text(banner.findViewById(R.id.tvAvailableAmount)).trim());
        assertEquals("Buy", AppDriver.text(banner.findViewById(R.id.btnAdd)).trim());
        banner.findViewById(R.id.btnAdd).performClick();
        Intent buy = nextStarted(screen.get());
        assertEquals(MainMenuItemsActivity.class.getName(), buy.getComponent().getClassName());
        // The -1 default makes an intent without an "id" extra fail.
        assertEquals(30, buy.getIntExtra("id", -1));
    }
}
