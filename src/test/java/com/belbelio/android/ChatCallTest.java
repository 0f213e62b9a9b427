/*
 * Calls the other user of a one-to-one chat from that chat's info screen. The friend's incoming
 * message creates the chat, whose row in the Chats list opens the conversation. Its info menu item
 * opens the participant list, which must show the friend's number. The info screen's call button
 * then starts the call screen. The test checks that the screen shows the number and that the
 * friend receives an invite.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.startAtHome;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.Calls.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.ConversationInfoActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.fragments.InCallFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The other user of a chat is called from the chat: its info action lists the participant,
 * whose call button opens the call screen and rings the other user.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatCallTest {
    private static final String ME = "447911126650";
    private final SdkSession session = new SdkSession();

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void theParticipantOfAChatIsCalledFromTheChatInfo() throws Exception {
        SdkSession.RemoteUser friend = new SdkSession.RemoteUser("447911126651");
        // The home screen is started with ME minus its first two characters, the same short form
        // the other tests pass to startAtHome.
        MainActivityVyke home = startAtHome(ME.substring(2));
        // SIP must be registered and call permissions granted before the call button can place the
        // call.
        Calls.ready(session);
        MainMenuItemsActivity chats = open(MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_MESSAGE_FRAGMENT, "Chats"));
        // The friend's incoming message is what makes a chat appear in the Chats list opened just
        // before.
        friend.send(ME, "message", "m1", new JSONObject().put("msg_id", "m1").put("body", "call me")
                .put("chat_type", "chat").put("receipt", true).put("created", System.currentTimeMillis()));
        ListView list = chats.findViewById(R.id.recentcall_listView);
        // Polled until the list has a row with the message text, and the list's text is the
        // failure detail.
        session.waitFor(() -> list.getChildCount() > 0 && text(list).contains("call me"), () -> text(list));
        // The click goes to the front view of the first row, the row the wait above required to
        // exist.
        list.getChildAt(0).findViewById(R.id.front).performClick();
        ConversationActivity conversation = open(nextStarted(chats));

        // Selects the conversation's info menu item as a tap in the action bar would.
        shadowOf(conversation).clickMenuItem(R.id.conversation_info);
        ConversationInfoActivity info = open(nextStarted(conversation));
        session.waitFor(() -> text(info.findViewById(R.id.participant_list)).contains(friend.number));
        info.findViewById(R.id.im_info_call).performClick();
        Intent started = nextStarted(info);
        assertEquals(CallInScreenActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(text(open(started).getWindow().getDecorView()).contains(friend.number));
        assertEquals("invite", action(session.await(() -> friend.receive("call"))));
        // Only the end of the number extra is compared, so any prefix ahead of the friend's digits
        // still passes.
        assertTrue(started.getStringExtra(InCallFragment.ARG_MOBILE_NUMBER).endsWith(friend.number));
    }
}
