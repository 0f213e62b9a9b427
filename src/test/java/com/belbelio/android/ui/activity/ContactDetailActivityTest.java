/*
 * Drives the contact details screen end to end under Robolectric. A second account is registered
 * and logged out so the server knows its number, two address-book contacts are added, and the home
 * screen is reached for a third number. Then the contacts are synced and the contacts screen is
 * built. details() waits on rowOf to find a contact's row, taps it, opens the details activity
 * that starts, and checks the shown name. The test then checks that Bob's invite reaches the
 * server and that Alice's message row starts a conversation.
 */
package com.belbelio.android.ui.activity;

import static com.belbelio.android.AppDriver.home;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelio.android.AddressBook;
import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.zalteria.sdk.android.SdkSession;
import com.zalteria.sdk.android.ZalteriaSDK;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Server;

/** A contact's details, with its numbers and their type, chat for an app user and an invite for anyone else. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        // StandIns.start runs once for the class before the test, so the SDK, address book and
        // server calls below find everything already started.
        StandIns.start();
    }

    @Test
    public void detailsShowTheNumbersOfferChatToAnAppUserAndInviteTheOthersThroughTheServer() throws Exception {
        // Registering 7911124731 and then logging out leaves that number known to the server as an
        // app user. That is what later makes Alice, saved as +44 7911 124731, an app user, and Bob
        // not.
        SdkSession.register("7911124731", "GB", "447911124731");
        SdkSession.logout();
        AddressBook book = AddressBook.install();
        book.add("Alice", "Friend", "+44 7911 124731");
        book.add("Bob", "Stranger", "07911 124732");
        // Home signs in as 7911124730, and the server records invites under 447911124730: the same
        // number with the GB prefix, as registration maps 7911124731 above.
        MainActivityVyke home = home("7911124730");
        // The contacts grant on the permission screen starts this sync.
        ZalteriaSDK.getContactsManager().forceSyncContact();
        MainMenuItemsActivity contacts = Robolectric.buildActivity(MainMenuItemsActivity.class,
                MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_CONTACTS_FRAGMENT, "Contacts")).setup().get();

        ContactDetailActivity bob = details(contacts, "Bob Stranger");
        String bobScreen = text(bob.getWindow().getDecorView());
        assertTrue(bobScreen, bobScreen.contains("07911 124732"));
        // 7911 numbers are Guernsey mobiles to libphonenumber, and the stand-in rate table has no
        // Guernsey row, so the number shows its type without a price.
        assertTrue(bobScreen, bobScreen.contains("Mobile"));
        View invite = bob.findViewById(R.id.contact_detail_invite);
        assertTrue(invite.isShown());
        invite.performClick();
        assertEquals("Invitation Sent", ShadowToast.getTextOfLatestToast());
        // The invite reaches the server asynchronously, so the test first waits for Bob's number
        // to appear. It then checks that the list holds that number and nothing else.
        waitFor(() -> Server.invitedBy("447911124730").contains("447911124732"));
        assertEquals(java.util.List.of("447911124732"), Server.invitedBy("447911124730"));

        ContactDetailActivity alice = details(contacts, "Alice Friend");
        // Alice's number belongs to a registered user, so her details hide the invite and the
        // message row is what starts a chat.
        assertFalse(alice.findViewById(R.id.contact_detail_invite).isShown());
        alice.findViewById(R.id.contact_detail_message_layout).performClick();
        assertEquals(ConversationActivity.class.getName(), nextStarted(alice).getComponent().getClassName());
    }

    /** Taps the contact's row in the all-contacts list and opens the details screen it starts. */
    private static ContactDetailActivity details(MainMenuItemsActivity contacts, String name) throws Exception {
        // A one-element array lets the waitFor lambda hand the found row back out. The list fills
        // only after the sync and adapter run, so the row is looked up again on each poll.
        ViewGroup[] row = new ViewGroup[1];
        waitFor(() -> (row[0] = rowOf(contacts.findViewById(R.id.contact_screen_list), name)) != null);
        row[0].findViewById(R.id.contactdetaillayout).performClick();
        ContactDetailActivity detail = open(nextStarted(contacts));
        // The details screen fills in its numbers after it opens, so the test waits for the type
        // label before reading the name.
        waitFor(() -> text(detail.getWindow().getDecorView()).contains("Mobile"));
        TextView shownName = detail.findViewById(R.id.contact_detail_contact_nametv);
        assertEquals(name, shownName.getText().toString());
        return detail;
    }

    /**
     * Scans only the list's current children, so a row not laid out yet gives null. Rows without a
     * tvContactName view are skipped, and contentEquals compares the name with whatever
     * CharSequence the view holds.
     */
    private static ViewGroup rowOf(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView shown = row.findViewById(R.id.tvContactName);
            if (shown != null && name.contentEquals(shown.getText())) {
                return (ViewGroup) row;
            }
        }
        return null;
    }
}
