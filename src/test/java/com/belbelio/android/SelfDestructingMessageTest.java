/*
 * Drives one friend chat, taken from the FriendChatCase fixture, through two steps in order. First
 * it sends a message with an expiry, then it receives a self-destructing one. The test method runs
 * the steps. The helper received reads the chat database, cover scans the rendered list rows, and
 * press dispatches one touch and then waits. The read time stored through
 * SelfDestructionTimeTableDAO links the two presses: it sets how long the second press must last
 * to use up the 3 seconds.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.db.SelfDestructionTimeTableDAO;
import com.zalteria.sdk.android.ZKMessage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user picks a 3 second expiry in the composer and the message goes out valid for 3
 * seconds; a self-destructing message from the friend shows covered, its text only while pressed,
 * the time it was read is kept between presses, and once its 3 seconds are used up it is deleted
 * from the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfDestructingMessageTest extends FriendChatCase {
    @Test
    public void aMessageSentWithAnExpiryCarriesItAndAReceivedOneIsReadWhilePressedThenDeleted() throws Exception {
        // Assigned to the inherited field, which received also reads through chat.chat.
        chat = new FriendChat("7911126311", "447911126312");
        ListView messages = chat.conversation.findViewById(R.id.listview_message_detail);

        // The expiry button opens an AlertDialog list. Clicking item 0 picks the first option,
        // which the next assertion shows as "3" in the composer.
        chat.conversation.findViewById(R.id.snap_chat_button).performClick();
        ListView expiries = ((AlertDialog) dialog()).getListView();
        expiries.performItemClick(expiries.getAdapter().getView(0, null, expiries), 0, 0);
        assertEquals("3", ((TextView) chat.conversation.findViewById(R.id.snap_chat_text)).getText().toString());
        ((EditText) chat.conversation.findViewById(R.id.text_editor)).setText("gone in three seconds");
        chat.conversation.findViewById(R.id.send_button).performClick();
        // The JSON the friend got carries the chosen seconds as valid_for, and lastOwn shows that
        // the stored outgoing message kept the same value.
        JSONObject sent = chat.friendReceives();
        assertEquals("gone in three seconds", sent.getString("body"));
        assertEquals(3, sent.getInt("valid_for"));
        assertEquals(3, chat.lastOwn().getValidFor());

        // The msg_id "secret" is the id that received looks up. valid_for 3 gives the message its
        // 3000 ms budget.
        chat.friend.send(chat.ownNumber, "message", "secret", new JSONObject().put("msg_id", "secret")
                .put("body", "a secret").put("chat_type", "chat").put("valid_for", 3)
                .put("created", System.currentTimeMillis()));
        // Both conditions are needed so the covered row is rendered before it is pressed. The
        // second lambda supplies the list text for the failure message.
        chat.session.waitFor(() -> received("secret") != null && cover(messages) != null, () -> text(messages));
        ZKMessage secret = received("secret");
        assertFalse(text(messages).contains("a secret"));

        // The same cover view is pressed twice, so the read time builds up on one message.
        View cover = cover(messages);
        press(cover, MotionEvent.ACTION_DOWN);
        assertTrue(text(messages), text(messages).contains("a secret"));
        // Holding for 300 ms sets the lower bound of the recorded read time. The upper bound of
        // 3000 proves the message outlived its first read.
        Thread.sleep(300);
        press(cover, MotionEvent.ACTION_UP);
        assertFalse(text(messages).contains("a secret"));
        long read = new SelfDestructionTimeTableDAO().getReadTime(secret.getId());
        assertTrue("read for " + read + " ms", read >= 300 && read < 3000);
        assertTrue(received("secret") != null);

        press(cover, MotionEvent.ACTION_DOWN);
        // The second hold is the rest of the budget. For example, a first read of 320 ms gives
        // 3000 - 320 = 2680 ms, which brings the total to 3000, so the message must then leave
        // both the database and the list.
        Thread.sleep(3000 - read);
        press(cover, MotionEvent.ACTION_UP);
        chat.session.waitFor(() -> received("secret") == null && !text(messages).contains("a secret"), () -> text(messages));
    }

    /** The friend's message with this id as the chat database holds it, or null. */
    private ZKMessage received(String messageId) {
        // Only the latest 10 messages from others are searched. A null list is treated as empty,
        // which gives null.
        List<ZKMessage> list = chat.chat.getLatestMessages(ZKMessage.ZKMessageSenderType.Others, 10);
        for (ZKMessage m : list == null ? List.<ZKMessage>of() : list) {
            if (messageId.equals(m.getMessageId())) {
                return m;
            }
        }
        return null;
    }

    /** The cover a self-destructing message shows in the list until pressed, or null. */
    private static View cover(ListView messages) {
        // Only the ListView's current children, its rendered rows, are searched. The first row
        // whose cover is VISIBLE wins.
        for (int i = 0; i < messages.getChildCount(); i++) {
            View cover = messages.getChildAt(i).findViewById(R.id.snap_chat_msg_layout);
            if (cover != null && cover.getVisibility() == View.VISIBLE) {
                return cover;
            }
        }
        return null;
    }

    private static void press(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the event is at (1, 1) inside the view.
        // recycle hands the event back to MotionEvent's pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // An already-met condition, the same settling step the other tests here use after a click.
        AppDriver.waitFor(() -> true);
    }
}
