/*
 * Drives the contact selection screen to build a group chat, then adds members from the chat's
 * info screen. Picking Alice toggles her row by number, and deleting her chip in the To field
 * clears the tick. The final picks are Alice's first number and Bob, and sending opens the new
 * conversation. The test checks that each member receives the message in the chat's room. It then
 * adds Carol, Dave and Erin one at a time, checking each number in the chat database. The helpers
 * pick, selected and rowOf find a contact's row by its exact visible name; numbers re-reads the
 * participants.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.pickNumber;
import static com.belbelio.android.AppDriver.startAtHome;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.ConversationInfoActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.MsgContactSelectionActivity;
import com.belbelio.android.widget.google.chips.RecipientEditTextView;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A new chat with two contacts picked on the selection screen is a group chat; its first
 * message reaches both members over the relay, and a third contact added from the chat's info
 * screen joins the group.
 */
@RunWith(RobolectricTestRunner.class)
public class NewChatTest {
    /**
     * One session per test, closed in tearDown; pick also uses it for waiting.
     */
    private final SdkSession session = new SdkSession();

    /**
     * Runs once before any test in the class.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    /**
     * Closes the session after each test, even when it fails.
     */
    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void twoPickedContactsMakeAGroupThatGetsTheMessageAndAThirdIsAddedFromTheInfoScreen() throws Exception {
        // Only alice, bob and carol are kept to read what they receive. The three users built
        // without being kept carry Dave's number, Erin's number, and Alice's second number.
        SdkSession.RemoteUser alice = new SdkSession.RemoteUser("447911126101");
        SdkSession.RemoteUser bob = new SdkSession.RemoteUser("447911126102");
        SdkSession.RemoteUser carol = new SdkSession.RemoteUser("447911126103");
        new SdkSession.RemoteUser("436641234567");
        new SdkSession.RemoteUser("43664123456");
        new SdkSession.RemoteUser("447911126104");
        // Erin's number, +43 664 123456, is Dave's +43 664 1234567 without its last digit; the
        // final loop relies on this.
        AddressBook book = AddressBook.install();
        book.add("Alice", "Member", "+44 7911 126101", "+44 7911 126104");
        book.add("Bob", "Member", "+44 7911 126102");
        book.add("Carol", "Member", "+44 7911 126103");
        book.add("Dave", "Member", "+43 664 1234567");
        book.add("Erin", "Member", "+43 664 123456");
        MainActivityVyke home = startAtHome("7911126100");
        session.waitFor(() -> ZalteriaSDK.getIMManager().hasIMConnection());
        // Syncs so the selection list can show the address book's contacts.
        ZalteriaSDK.getContactsManager().forceSyncContact();
        MainMenuItemsActivity chats = open(MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_MESSAGE_FRAGMENT, "Chats"));

        chats.findViewById(R.id.create_new_message).performClick();
        MsgContactSelectionActivity select = open(nextStarted(chats));
        // Alice has two numbers: the one picked in the popup ticks her row, taking it back clears it.
        pick(select, "Alice Member");
        pickNumber("+44 7911 126104");
        assertTrue(selected(select, "Alice Member"));
        pick(select, "Alice Member");
        pickNumber("+44 7911 126104");
        assertFalse(selected(select, "Alice Member"));
        // Her chip deleted in the To field: the number is no longer ticked, and picking it again brings her back.
        RecipientEditTextView to = select.findViewById(R.id.phone_retv);
        pick(select, "Alice Member");
        pickNumber("+44 7911 126104");
        // Deleting one character before the cursor removes her chip from the To field.
        to.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        session.waitFor(() -> !selected(select, "Alice Member"), () -> text(to));
        pick(select, "Alice Member");
        pickNumber("+44 7911 126104");
        session.waitFor(() -> selected(select, "Alice Member") && text(to).contains("Alice Member"), () -> text(to));
        // Starting ticked with 126104, this pick unticks it; the next pick ticks her again with
        // 126101. The recipients end up as Alice's 126101 and Bob.
        pick(select, "Alice Member");
        pickNumber("+44 7911 126104");
        pick(select, "Alice Member");
        pickNumber("+44 7911 126101");
        // Bob has one number, so no popup follows.
        pick(select, "Bob Member");
        ((EditText) select.findViewById(R.id.text_editor)).setText("hello group");
        select.findViewById(R.id.send_button).performClick();

        // Sending opens the conversation for the chat that was just created.
        ConversationActivity conversation = open(nextStarted(select));
        ZKChat chat = ZalteriaSDK.getIMManager().getChatById(conversation.getIntent().getLongExtra("INTENT_DATA_CHAT_ID", -1));
        assertTrue(chat.isGroupChat());
        // Stored numbers are in +44 form.
        session.waitFor(() -> numbers(chat).containsAll(List.of("+447911126101", "+447911126102")), () -> numbers(chat));
        // Each member must get the same body, in a room whose id is the chat's id.
        for (SdkSession.RemoteUser member : List.of(alice, bob)) {
            JSONObject got = session.await(() -> member.receive("message"));
            assertEquals("hello group", got.getJSONObject("payload").getString("body"));
            assertEquals(chat.getChatId(), got.getString("room"));
        }

        shadowOf(conversation).clickMenuItem(R.id.conversation_info);
        ConversationInfoActivity info = open(nextStarted(conversation));
        String shown = text(info.findViewById(R.id.participant_list));
        assertTrue(shown, shown.contains("Alice Member") && shown.contains("Bob Member"));
        ((View) info.findViewById(R.id.im_info_add_new_participant).getParent()).performClick();
        MsgContactSelectionActivity add = open(nextStarted(info));
        pick(add, "Carol Member");
        add.findViewById(R.id.add_more_participant).performClick();

        // Carol is told she joined, with the room set to the same chat id.
        JSONObject joined = session.await(() -> carol.receive("room"));
        assertEquals("joined", joined.getJSONObject("payload").getString("action"));
        assertEquals(chat.getChatId(), joined.getString("room"));
        session.waitFor(() -> numbers(chat).contains("+447911126103"), () -> numbers(chat));
        session.waitFor(() -> text(info.findViewById(R.id.participant_list)).contains("Carol Member"),
                () -> text(info.findViewById(R.id.participant_list)));

        // Erin's number is the start of Dave's, who is a member when she is added: she joins all the same.
        for (String[] member : new String[][] {{"Dave Member", "+436641234567"}, {"Erin Member", "+43664123456"}}) {
            ((View) info.findViewById(R.id.im_info_add_new_participant).getParent()).performClick();
            MsgContactSelectionActivity more = open(nextStarted(info));
            pick(more, member[0]);
            more.findViewById(R.id.add_more_participant).performClick();
            session.waitFor(() -> numbers(chat).contains(member[1]), () -> numbers(chat));
        }
        session.waitFor(() -> text(info.findViewById(R.id.participant_list)).contains("Erin Member"),
                () -> text(info.findViewById(R.id.participant_list)));
    }

    /** Taps the contact's row on the selection screen, once the list shows it. */
    private void pick(Activity select, String name) {
        ViewGroup list = select.findViewById(R.id.listview_select_contacts);
        View[] row = new View[1];
        session.waitFor(() -> (row[0] = rowOf(list, name)) != null, () -> text(list));
        row[0].performClick();
    }

    /**
     * Expects the row to be on screen; rowOf returns null when it is not.
     */
    private static boolean selected(Activity select, String name) {
        return ((CheckBox) rowOf(select.findViewById(R.id.listview_select_contacts), name).findViewById(R.id.select_contact)).isChecked();
    }

    /**
     * Scans only the list's current child views, which are the laid-out rows. It matches the name
     * exactly through contentEquals and returns null when nothing matches.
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

    /** The participants' numbers the chat database holds for the chat. */
    private static List<String> numbers(ZKChat chat) {
        List<String> out = new ArrayList<>();
        for (ZKParticipant p : ZalteriaSDK.getIMManager().getChatById(chat.getId()).getParticipants()) {
            out.add(p.getMobileNumber());
        }
        return out;
    }
}
