package com.belbelio.android;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.startAtHome;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.ConversationInfoActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Server;

/**
 * From a chat's menu, its info screen blocks the participant of a one-to-one chat and deletes
 * the chat with its messages; for a group chat it renames the group and leaves it, and the other member hears both.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatInfoTest {
    /**
     * Shared by the test's waits and awaits; tearDown closes it after every test.
     */
    private final SdkSession session = new SdkSession();

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() {
        // Being an @After method, this runs even when the test fails, so the session is always
        // closed.
        session.close();
    }

    @Test
    public void theInfoScreenBlocksAndDeletesAOneToOneChatAndRenamesAndLeavesAGroup() throws Exception {
        // Remote users are addressed in international form, while the home user logs in with the
        // national digits "7911126110" and is reached as "447911126110".
        SdkSession.RemoteUser dan = new SdkSession.RemoteUser("447911126111");
        SdkSession.RemoteUser erin = new SdkSession.RemoteUser("447911126112");
        // Only Dan is put in the address book, so "Dan Peer" is the name infoOf expects in the
        // participant list of both the single chat and the group.
        AddressBook.install().add("Dan", "Peer", "+44 7911 126111");
        MainActivityVyke home = startAtHome("7911126110");
        // The chat is composed only after the IM connection is up, and contacts are synced so that
        // Dan's number resolves to his address-book name.
        session.waitFor(() -> ZalteriaSDK.getIMManager().hasIMConnection());
        ZalteriaSDK.getContactsManager().forceSyncContact();

        long single = ZalteriaSDK.getIMManager().composeChatWithParticipants(participants("+447911126111"));
        // Dan's message gives the chat a message, so deleting the chat also has messages to
        // delete.
        dan.send("447911126110", "message", "d1", new JSONObject().put("msg_id", "d1").put("body", "hi, it's Dan")
                .put("chat_type", "chat").put("created", System.currentTimeMillis()));
        session.waitFor(() -> "hi, it's Dan".equals(chat(single).getLastMsgBody()), () -> chat(single).getLastMsgBody());
        ConversationInfoActivity info = infoOf(home, single);
        Button block = info.findViewById(R.id.im_info__block_btn);
        // The button first reads as block and, once the block is done, flips to unblock.
        assertEquals(info.getString(R.string.CONVERSATION_block_contact_btn), block.getText().toString());
        block.performClick();
        // The block is checked on the server's list for this user before it is checked in the SDK.
        session.waitFor(() -> Server.blockedBy("447911126110").contains("447911126111"));
        assertTrue(ZalteriaSDK.getIMManager().isPhoneNumberBlocked("+447911126111"));
        assertEquals(info.getString(R.string.CONVERSATION_unblock_contact_btn), block.getText().toString());
        // The screen finishes as soon as the button is clicked, but the chat goes away later, so
        // its removal is polled rather than asserted.
        info.findViewById(R.id.im_info_remove_conversation).performClick();
        assertTrue(info.isFinishing());
        session.waitFor(() -> ZalteriaSDK.getIMManager().getChatById(single) == null);

        long group = ZalteriaSDK.getIMManager().composeChatWithParticipants(participants("+447911126111", "+447911126112"));
        ZKChat chat = ZalteriaSDK.getIMManager().getChatById(group);
        // state() yields null while the chat is missing, so the wait keeps polling instead of
        // throwing before the group is Created with at least two participants.
        session.waitFor(() -> state(group) == ZKChat.ZKChatState.Created && chat(group).getParticipants().size() >= 2,
                () -> state(group));
        // Erin's "joined" event is read off first, so the next room event she receives is the
        // rename.
        assertEquals("joined", session.await(() -> erin.receive("room")).getJSONObject("payload").getString("action"));
        info = infoOf(home, group);
        EditText name = info.findViewById(R.id.info_conversation_name);
        // Pressing Done on the name field brings up a dialog; the rename is only sent once Save is
        // tapped in it.
        name.setText("Weekend plans");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        tap(dialog().getWindow().getDecorView(), info.getString(R.string.COMMON_save));
        JSONObject renamed = session.await(() -> erin.receive("room"));
        assertEquals("Weekend plans", renamed.getJSONObject("payload").getString("name"));
        session.waitFor(() -> "Weekend plans".equals(chat(group).chatName()), () -> chat(group).chatName());

        // Leaving also finishes the screen at once; Erin is then told who left, as the home user's
        // number in international form.
        info.findViewById(R.id.im_info_leave_conversation).performClick();
        assertTrue(info.isFinishing());
        JSONObject left = session.await(() -> erin.receive("room"));
        assertEquals("left", left.getJSONObject("payload").getString("action"));
        assertEquals("447911126110", left.getJSONObject("payload").getString("number"));
        session.waitFor(() -> state(group) == ZKChat.ZKChatState.Left, () -> state(group));
        // The chat captured before leaving supplies the room id that Erin's leave event must name.
        assertEquals(chat.getChatId(), left.getString("room"));
    }

    /** Opens the chat as the chat list does, then its info screen from the chat's menu. */
    private static ConversationInfoActivity infoOf(MainActivityVyke home, long chatId) throws Exception {
        // The three false flags are passed exactly as shown, and the next started intent is the
        // conversation screen.
        ZalteriaUIUtil.startConversationActivity(home, chatId, false, false, false);
        ConversationActivity conversation = open(nextStarted(home));
        // The menu item is clicked through the Robolectric shadow, since the test does not open
        // the options menu itself.
        shadowOf(conversation).clickMenuItem(R.id.conversation_info);
        ConversationInfoActivity info = open(nextStarted(conversation));
        // The participant text doubles as the failure message, so a failed match shows what was
        // listed.
        assertTrue(text(info.findViewById(R.id.participant_list)), text(info.findViewById(R.id.participant_list)).contains("Dan Peer"));
        return info;
    }

    /**
     * Only the mobile number is set on each participant, which is the form
     * composeChatWithParticipants receives here.
     */
    private static ArrayList<ZKParticipant> participants(String... numbers) {
        ArrayList<ZKParticipant> list = new ArrayList<>();
        for (String n : numbers) {
            ZKParticipant p = new ZKParticipant();
            p.setMobileNumber(n);
            list.add(p);
        }
        return list;
    }

    private static ZKChat chat(long id) {
        return ZalteriaSDK.getIMManager().getChatById(id);
    }

    /**
     * Returns null once the chat is gone, such as after a delete, so pollers never dereference a
     * missing chat.
     */
    private static ZKChat.ZKChatState state(long id) {
        ZKChat c = chat(id);
        return c == null ? null : c.getChatState();
    }
}
