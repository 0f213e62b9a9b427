/*
 * Reaches the invite screen through the contacts screen's invite banner and waits for Dan's row.
 * It then takes the screen through stop and restart to check the list still holds both contacts.
 * Next it toggles the all-selection on and off, picks Dan alone, posts and confirms. Finally it
 * waits for the server to record only Dan's number under the home user's number, and for the
 * screen to finish.
 */
package com.belbelio.android.ui.activity;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.home;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.AddressBook;
import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.belbelio.android.ui.DefaultScreenResolver;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.Server;

/** The contacts screen's invite banner leads to the invite list, and the server records the invites. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void invitingChosenContactsFromTheBannerReachesTheServer() throws Exception {
        AddressBook book = AddressBook.install();
        book.add("Dan", "Mobile", "07911 124751");
        book.add("Eve", "Other", "07911 124752");
        MainActivityVyke home = home("7911124750");
        MainMenuItemsActivity contacts = Robolectric.buildActivity(MainMenuItemsActivity.class,
                MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_CONTACTS_FRAGMENT, "Contacts")).setup().get();
        ((View) contacts.findViewById(R.id.tv_invite_text).getParent()).performClick();
        ActivityController<InviteFriendActivity> screen = Robolectric.buildActivity(InviteFriendActivity.class,
                nextStarted(contacts)).setup();
        InviteFriendActivity invite = screen.get();

        ListView list = invite.findViewById(R.id.contact_screen_list);
        // A one-element array lets the waitFor lambda hand the found row out. The row is looked up
        // again on each poll until the list shows it.
        View[] dan = new View[1];
        waitFor(() -> (dan[0] = rowOf(list, "Dan Mobile")) != null);
        // the user leaves with Home and comes back: the loader hands its contacts to the list again
        screen.pause().stop().restart().start().resume();
        // Two entries after the restart, not four: the contacts handed over again replace the
        // list's content rather than adding to it.
        assertEquals(2, list.getAdapter().getCount());
        // After this first tap the post label must end in the count 2, both contacts selected. The
        // second tap clears that, so Dan can be picked alone.
        invite.findViewById(R.id.audio_cancel).performClick();
        assertTrue(((TextView) invite.findViewById(R.id.audio_post)).getText().toString().endsWith("(2)"));
        invite.findViewById(R.id.audio_cancel).performClick();
        dan[0].performClick();
        invite.findViewById(R.id.audio_post).performClick();
        // Confirms with the dialog's button found by the OK string's text.
        tap(dialog().getWindow().getDecorView(), invite.getString(R.string.COMMON_ok));

        waitFor(() -> !Server.invitedBy("447911124750").isEmpty());
        // Only Dan's number, with the 44 prefix, because Eve's selection was cleared before Dan
        // was picked.
        assertEquals(List.of("447911124751"), Server.invitedBy("447911124750"));
        assertTrue(invite.isFinishing());
    }

    /**
     * Checks only the rows the ListView currently has as children, so an off-screen row is not
     * found. Rows without a contact_name view are skipped.
     */
    private static View rowOf(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.contact_name);
            if (shown != null && name.contentEquals(shown.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
