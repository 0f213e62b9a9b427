/*
 * Tests a received message and a reply. A remote friend's message shows up in the chat list, and
 * clicking its row opens the conversation. There the message's bubble is checked by counting
 * pixels of the others-message colour. A typed reply must reach the friend, clear the composer and
 * turn Delivered once the friend sends a delivery receipt for it. A composer holding only spaces
 * must send nothing, checked both on the relay and in the chat's own-message count.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.startAtHome;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A message from another user shows in the chat list; the user opens the chat, replies
 * from the composer, and the reply reaches the other user and turns Delivered on their receipt;
 * an empty composer sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationTest {
    /**
     * Closed after each test by tearDown.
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
    public void aReceivedChatOpensFromTheListAndAReplyIsSentAndDeliveredButAnEmptyOneIsNot() throws Exception {
        SdkSession.RemoteUser friend = new SdkSession.RemoteUser("447911125202");
        MainActivityVyke home = startAtHome("7911125201");
        session.waitFor(() -> ZalteriaSDK.getIMManager().hasIMConnection());
        // The chats screen is opened straight from its menu intent with the message fragment id,
        // rather than by navigating from home.
        MainMenuItemsActivity chats = open(MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_MESSAGE_FRAGMENT, "Chats"));

        friend.send("447911125201", "message", "m1", new JSONObject().put("msg_id", "m1")
                .put("body", "hi from a friend").put("chat_type", "chat").put("receipt", true)
                .put("created", System.currentTimeMillis()));
        ListView list = chats.findViewById(R.id.recentcall_listView);
        // The list fills asynchronously, so the test waits for a row that contains the friend's
        // text.
        session.waitFor(() -> list.getChildCount() > 0 && text(list).contains("hi from a friend"), () -> text(list));

        // The click goes to the first row's front view, which starts the conversation screen.
        list.getChildAt(0).findViewById(R.id.front).performClick();
        ConversationActivity conversation = open(nextStarted(chats));
        ListView messages = conversation.findViewById(R.id.listview_message_detail);
        session.waitFor(() -> text(messages).contains("hi from a friend"), () -> text(messages));
        // the friend's message sits on a bubble in the colour of others' messages
        Bitmap shown = Bitmap.createBitmap(messages.getWidth(), messages.getHeight(), Bitmap.Config.ARGB_8888);
        messages.draw(new Canvas(shown));
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        int others = conversation.getColor(R.color.msg_others_box_color);
        long bubble = Arrays.stream(pixels).filter(pixel -> pixel == others).count();
        assertTrue("bubble pixels: " + bubble, bubble > 100);
        // The chat id comes from the intent extra; if the extra is missing, the default of -1 is
        // used.
        ZKChat chat = ZalteriaSDK.getIMManager().getChatById(conversation.getIntent().getLongExtra("INTENT_DATA_CHAT_ID", -1));

        ((EditText) conversation.findViewById(R.id.text_editor)).setText("a reply from the composer");
        conversation.findViewById(R.id.send_button).performClick();
        session.waitFor(() -> text(messages).contains("a reply from the composer"), () -> text(messages));
        // A successful send empties the composer.
        assertEquals("", ((EditText) conversation.findViewById(R.id.text_editor)).getText().toString());
        JSONObject sent = session.await(() -> friend.receive("message"));
        JSONObject payload = sent.getJSONObject("payload");
        assertEquals("a reply from the composer", payload.getString("body"));

        // The receipt goes back to the address the reply came from and names the reply's msg_id,
        // which moves the SDK's own message to Delivered.
        friend.send(sent.getString("from"), "receipt", "r1",
                new JSONObject().put("type", "delivered").put("msg_id", payload.getString("msg_id")));
        session.waitFor(() -> lastOwn(chat) != null && lastOwn(chat).getState() == ZKMessage.ZKMessageState.Delivered,
                () -> lastOwn(chat) == null ? null : lastOwn(chat).getState());

        // Own messages are counted (up to ten) before the blank send, so the count after it can be
        // compared.
        int own = chat.getLatestMessages(ZKMessage.ZKMessageSenderType.Self, 10).size();
        ((EditText) conversation.findViewById(R.id.text_editor)).setText("   ");
        conversation.findViewById(R.id.send_button).performClick();
        // The main looper is drained ten times, and each time the friend must have received
        // nothing; receive gives null when no message is waiting.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(friend.receive("message"));
        }
        assertEquals(own, chat.getLatestMessages(ZKMessage.ZKMessageSenderType.Self, 10).size());
    }

    private static ZKMessage lastOwn(ZKChat chat) {
        // Yields null when the SDK returns no list or an empty one.
        List<ZKMessage> messages = chat.getLatestMessages(ZKMessage.ZKMessageSenderType.Self, 1);
        return messages == null || messages.isEmpty() ? null : messages.get(0);
    }
}
