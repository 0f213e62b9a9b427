/*
 * Tests a message's long-press menu. A friend on another phone sends one message over the relay,
 * and the test opens it from the Chats list into the conversation. For each of Copy, Share and
 * Delete, menuItem long-presses the visible bubble and returns the matching row of the popup that
 * opens. After each click the test checks the clipboard and toast, the share chooser and the
 * intent it wraps, and for Delete that the message is gone from both the list and the SDK's chat.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.startAtHome;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A long press on a message opens its menu, whose Copy puts the text on the clipboard, Share
 * hands it to another app, and Delete, once confirmed, takes it off the conversation and the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageMenuTest {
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
    public void aMessageIsCopiedSharedAndDeletedFromItsMenu() throws Exception {
        SdkSession.RemoteUser friend = new SdkSession.RemoteUser("447911126631");
        MainActivityVyke home = startAtHome("7911126630");
        // The friend sends only once the app has its IM connection.
        session.waitFor(() -> ZalteriaSDK.getIMManager().hasIMConnection());
        MainMenuItemsActivity chats = open(MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_MESSAGE_FRAGMENT, "Chats"));
        // The event id and the payload's msg_id are both "m1".
        friend.send("447911126630", "message", "m1", new JSONObject().put("msg_id", "m1")
                .put("body", "keep this text").put("chat_type", "chat").put("receipt", true)
                .put("created", System.currentTimeMillis()));
        ListView list = chats.findViewById(R.id.recentcall_listView);
        session.waitFor(() -> list.getChildCount() > 0 && text(list).contains("keep this text"), () -> text(list));
        // With a single chat, the first row is the friend's; clicking its front view opens the
        // conversation.
        list.getChildAt(0).findViewById(R.id.front).performClick();
        ConversationActivity conversation = open(nextStarted(chats));
        ListView messages = conversation.findViewById(R.id.listview_message_detail);
        session.waitFor(() -> text(messages).contains("keep this text"), () -> text(messages));
        // The chat id comes from the intent that opened the conversation, -1 if it is missing, so
        // the SDK check after Delete looks at the same chat.
        ZKChat chat = ZalteriaSDK.getIMManager().getChatById(conversation.getIntent().getLongExtra("INTENT_DATA_CHAT_ID", -1));

        menuItem(messages, "keep this text", "Copy").performClick();
        ClipboardManager clipboard = (ClipboardManager) conversation.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("keep this text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to Clipboard!", ShadowToast.getTextOfLatestToast());

        menuItem(messages, "keep this text", "Share").performClick();
        // Share starts a chooser, and the ACTION_SEND intent is read from its EXTRA_INTENT.
        Intent chooser = shadowOf(conversation).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("keep this text", send.getStringExtra(Intent.EXTRA_TEXT));

        menuItem(messages, "keep this text", "Delete").performClick();
        // Delete asks first; the dialog's "yes" button is found by its label from the app's
        // strings.
        AppDriver.tap(AppDriver.dialog().getWindow().getDecorView(), conversation.getString(R.string.COMMON_yes));
        session.waitFor(() -> !text(messages).contains("keep this text"), () -> text(messages));
        // The SDK must drop the message too: no messages from others left among the latest 10.
        session.waitFor(() -> chat.getLatestMessages(ZKMessage.ZKMessageSenderType.Others, 10).isEmpty());
    }

    /** Long-presses the message showing the text and returns the row of its menu with the label. */
    private TextView menuItem(ListView messages, String message, String label) {
        // Only a bubble on screen counts, so a hidden view with the same text is not pressed.
        View bubble = find(messages, message, true);
        assertNotNull(text(messages), bubble);
        bubble.performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        // Popup rows are matched whether or not they are shown.
        View row = find(popup.getContentView(), label, false);
        assertNotNull(label, row);
        return (TextView) row;
    }

    /**
     * Depth first, children in index order, it returns the first TextView whose text equals shown
     * exactly, or null; with onScreen set, only views that are shown can match.
     */
    private static View find(View view, String shown, boolean onScreen) {
        if (view instanceof TextView && (view.isShown() || !onScreen) && shown.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), shown, onScreen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
