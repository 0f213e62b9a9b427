/*
 * Blocks two contacts from their details screens, then works the blocked numbers list reached
 * through Settings. Each step is checked three ways: on the screen, in Server.blockedBy and in the
 * SDK's getBlockedPhoneNumbers. One SdkSession per test polls conditions and is closed in
 * tearDown. Before the first unblock, the test waits until no thread is inside the SDK's
 * block-list fetch. An answer from that fetch arriving after the tap would put the unblocked
 * number back on screen.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.startAtHome;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.ContactDetailActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Server;

/**
 * Two contacts blocked from their details show in Settings' blocked numbers list; one row's
 * unblock takes it off the list and the server's, and unblock all empties both.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockListTest {
    /**
     * The home screen is started with the national form "7911126120", and the server keys its
     * block list by this "44"-prefixed form.
     */
    private static final String ME = "447911126120";
    private final SdkSession session = new SdkSession();

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() {
        // Closed after each test so the next test starts without this one's session.
        session.close();
    }

    @Test
    public void blockedContactsAreListedAndUnblockedOneByOneOrAll() throws Exception {
        // Built only for their side effect; neither object is kept.
        new SdkSession.RemoteUser("447911126121");
        new SdkSession.RemoteUser("447911126122");
        AddressBook book = AddressBook.install();
        book.add("Fay", "Blocked", "+44 7911 126121");
        book.add("Gus", "Blocked", "+44 7911 126122");
        MainActivityVyke home = startAtHome("7911126120");
        // No block is attempted until the SDK has its IM connection.
        session.waitFor(() -> ZalteriaSDK.getIMManager().hasIMConnection());
        ZalteriaSDK.getContactsManager().forceSyncContact();
        MainMenuItemsActivity contacts = open(MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_CONTACTS_FRAGMENT, "Contacts"));
        block(contacts, "Fay Blocked");
        block(contacts, "Gus Blocked");
        // Both blocks must have reached the server before the list screen opens, or it could show
        // only one.
        session.waitFor(() -> Server.blockedBy(ME).size() == 2, () -> Server.blockedBy(ME));

        // The centre action button opens Settings, which nextStarted picks up as the next started
        // intent.
        home.findViewById(R.id.centerActionButton).performClick();
        Activity settings = open(nextStarted(home));
        settings.findViewById(R.id.block_number_layout).performClick();
        Activity list = open(nextStarted(settings));
        ViewGroup rows = list.findViewById(R.id.recyclerView);
        session.waitFor(() -> text(rows).contains("Fay Blocked") && text(rows).contains("Gus Blocked"), () -> text(rows));
        // See fetchingBlockList: the unblock tap must land after the list screen's own fetch has
        // been applied.
        session.waitFor(() -> !fetchingBlockList());

        rowOf(rows, "Fay Blocked").findViewById(R.id.unblock_btn).performClick();
        session.waitFor(() -> !text(rows).contains("Fay Blocked"), () -> text(rows));
        assertTrue(text(rows), text(rows).contains("Gus Blocked"));
        // Unblocking Fay leaves only Gus's number, both on the server and in the SDK's copy.
        assertEquals(List.of("447911126122"), Server.blockedBy(ME));
        assertEquals(List.of("447911126122"), ZalteriaSDK.getIMManager().getBlockedPhoneNumbers());

        // The list's "button" unblocks everyone at once.
        list.findViewById(R.id.button).performClick();
        session.waitFor(() -> list.findViewById(R.id.empty_text).isShown());
        session.waitFor(() -> Server.blockedBy(ME).isEmpty(), () -> Server.blockedBy(ME));
        assertTrue(ZalteriaSDK.getIMManager().getBlockedPhoneNumbers().isEmpty());
        // Once the list is empty, the screen shows only the empty text, with the rows and the
        // unblock-all button hidden.
        assertTrue(!rows.isShown() && !list.findViewById(R.id.button).isShown());
    }

    /** Opens the contact's details from the contacts list and taps its block button. */
    private void block(MainMenuItemsActivity contacts, String name) throws Exception {
        ViewGroup list = contacts.findViewById(R.id.contact_screen_list);
        View[] row = new View[1];
        // The one-slot array lets the lambda hand back the row it found; the poll repeats until
        // the contacts list has filled in that name.
        session.waitFor(() -> (row[0] = rowOf(list, name)) != null, () -> text(list));
        row[0].findViewById(R.id.contactdetaillayout).performClick();
        ContactDetailActivity detail = open(nextStarted(contacts));
        View button = detail.findViewById(R.id.contact_detail_block_btn);
        session.waitFor(button::isShown);
        button.performClick();
        // The block button's label turning to the unblock text is the sign the block has been
        // applied.
        session.waitFor(() -> ((TextView) button).getText().toString()
                .equals(detail.getString(R.string.CONVERSATION_unblock_contact_btn)), () -> ((TextView) button).getText());
    }

    /**
     * Whether the block-list fetch that the list screen starts is still running. The user taps
     * after it has answered; a tap before its answer is applied would be undone by that older list.
     */
    private static boolean fetchingBlockList() {
        // Scans every live thread's stack for a frame in a class nested in ZKIMManagerImpl, whose
        // names carry a "$" after the outer name.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(ZKIMManagerImpl.class.getName() + "$")) {
                    try {
                        // Loading with initialize false runs no static initializers;
                        // getEnclosingMethod is non-null only for local and anonymous classes, and
                        // gives the method that declares them.
                        Method in = Class.forName(frame.getClassName(), false, ZKIMManagerImpl.class.getClassLoader()).getEnclosingMethod();
                        if (in != null && in.getName().equals("getAllBlockedNumberFromVyke")) {
                            return true;
                        }
                    } catch (ClassNotFoundException e) {
                        // The name came from a running frame, so a load failure ends the test
                        // rather than reading as "not fetching".
                        throw new AssertionError(e);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first child whose text contains the name, or null when none does, which lets
     * callers poll until the row appears.
     */
    private static View rowOf(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row).contains(name)) {
                return row;
            }
        }
        return null;
    }
}
