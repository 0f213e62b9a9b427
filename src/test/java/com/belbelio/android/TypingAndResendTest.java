package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.startAtHome;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Typing in the composer tells the other user, and the other user's typing shows in the
 * conversation; a reply the relay could not deliver (the other user had blocked the sender) is
 * shown failed, and a tap on it sends it again once it can be delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class TypingAndResendTest {
    /**
     * The full number, with its country prefix, is what the friend addresses. The home screen is
     * started with the first two characters dropped, "7911126640".
     */
    private static final String ME = "447911126640";
    /**
     * A new session for each test instance, closed in tearDown after each test.
     */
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
    public void typingShowsOnBothSidesAndAFailedReplyIsResentByATap() throws Exception {
        SdkSession.RemoteUser friend = new SdkSession.RemoteUser("447911126641");
        MainActivityVyke home = startAtHome(ME.substring(2));
        // Waits for the IM connection before the friend sends, so the message has a connection to
        // arrive on.
        session.waitFor(() -> ZalteriaSDK.getIMManager().hasIMConnection());
        MainMenuItemsActivity chats = open(MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_MESSAGE_FRAGMENT, "Chats"));
        // The message asks for a receipt and is stamped with the current time. Its id "m1" is
        // given both as the envelope id and as msg_id.
        friend.send(ME, "message", "m1", new JSONObject().put("msg_id", "m1").put("body", "are you typing?")
                .put("chat_type", "chat").put("receipt", true).put("created", System.currentTimeMillis()));
        ListView list = chats.findViewById(R.id.recentcall_listView);
        // Row 0 is clicked next, so the wait needs at least one row and the message text somewhere
        // in the list.
        session.waitFor(() -> list.getChildCount() > 0 && text(list).contains("are you typing?"), () -> text(list));
        // The click goes to the row's front view to open the conversation.
        list.getChildAt(0).findViewById(R.id.front).performClick();
        ConversationActivity conversation = open(nextStarted(chats));
        ListView messages = conversation.findViewById(R.id.listview_message_detail);
        session.waitFor(() -> text(messages).contains("are you typing?"), () -> text(messages));
        // The chat id comes from the intent extra, or -1 if it is absent. Later state checks read
        // messages from this ZKChat rather than from the screen.
        ZKChat chat = ZalteriaSDK.getIMManager().getChatById(conversation.getIntent().getLongExtra("INTENT_DATA_CHAT_ID", -1));

        EditText editor = conversation.findViewById(R.id.text_editor);
        // A non-empty composer must send typing with active true, and clearing it must send active
        // false. Each await takes the friend's next typing event, in order.
        editor.setText("y");
        assertTrue(session.await(() -> friend.receive("typing")).getJSONObject("payload").getBoolean("active"));
        editor.setText("");
        assertFalse(session.await(() -> friend.receive("typing")).getJSONObject("payload").getBoolean("active"));

        View typing = conversation.findViewById(R.id.typingLayout);
        // The friend's typing events, t1 with active true and then t2 with active false, must show
        // and then hide the typing layout.
        friend.send(ME, "typing", "t1", new JSONObject().put("active", true));
        session.waitFor(typing::isShown);
        friend.send(ME, "typing", "t2", new JSONObject().put("active", false));
        session.waitFor(() -> !typing.isShown());

        // While the friend blocks this user, the sent reply must reach Failed in the SDK. Its row
        // must also show the failed marker.
        friend.block(ME, true);
        editor.setText("sorry, blocked?");
        conversation.findViewById(R.id.send_button).performClick();
        // lastOwn is called again in each check because every call reads the newest own message
        // afresh. The null check covers the moment before the message is stored.
        session.waitFor(() -> lastOwn(chat) != null && lastOwn(chat).getState() == ZKMessage.ZKMessageState.Failed,
                () -> lastOwn(chat) == null ? null : lastOwn(chat).getState());
        View[] failed = new View[1];
        // The matching row is kept in failed[0], so the later tap hits the same row that showed
        // the failed marker.
        session.waitFor(() -> (failed[0] = rowShowing(messages, "sorry, blocked?")) != null
                && failed[0].findViewById(R.id.failed_message).isShown(), () -> text(messages));

        // Unblocking comes before the tap so the resend can be delivered. The friend must then
        // receive the same body.
        friend.block(ME, false);
        failed[0].performClick();
        JSONObject resent = session.await(() -> friend.receive("message"));
        assertNotNull(resent);
        assertEquals("sorry, blocked?", resent.getJSONObject("payload").getString("body"));
        // After the resend, the stored state must leave Failed and the row's failed marker must
        // hide.
        session.waitFor(() -> lastOwn(chat).getState() != ZKMessage.ZKMessageState.Failed,
                () -> lastOwn(chat).getState());
        session.waitFor(() -> !rowShowing(messages, "sorry, blocked?").findViewById(R.id.failed_message).isShown());

        // A tap on the delivered reply sends nothing again: the friend's next message is the next reply.
        rowShowing(messages, "sorry, blocked?").performClick();
        editor.setText("ok");
        conversation.findViewById(R.id.send_button).performClick();
        // receive yields the friend's next message, so a second copy of the old reply would fail
        // this equality.
        assertEquals("ok", session.await(() -> friend.receive("message")).getJSONObject("payload").getString("body"));
    }

    /**
     * Scans only the children currently laid out in the list and returns the first match. It
     * returns null when no laid-out row contains the body.
     */
    private static View rowShowing(ListView messages, String body) {
        for (int i = 0; i < messages.getChildCount(); i++) {
            if (text(messages.getChildAt(i)).contains(body)) {
                return messages.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Asks the chat for at most one message sent by this user. It returns null when that list is
     * null or empty, which callers treat as not yet stored.
     */
    private static ZKMessage lastOwn(ZKChat chat) {
        List<ZKMessage> own = chat.getLatestMessages(ZKMessage.ZKMessageSenderType.Self, 1);
        return own == null || own.isEmpty() ? null : own.get(0);
    }
}
