package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.startAtHome;
import static com.belbelio.android.AppDriver.text;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * A registered user at home, and a friend on another phone who said hello over the relay; the user
 * opened that chat from the chat list, as in ConversationTest. Shared by the attachment tests.
 */
final class FriendChat {
    final SdkSession session = new SdkSession();
    final SdkSession.RemoteUser friend;
    final String ownNumber;
    ConversationActivity conversation;
    ZKChat chat;

    FriendChat(String ukMobileNumber, String friendNumber) throws Exception {
        friend = new SdkSession.RemoteUser(friendNumber);
        ownNumber = "44" + ukMobileNumber;
        MainActivityVyke home = startAtHome(ukMobileNumber);
        session.waitFor(() -> ZalteriaSDK.getIMManager().hasIMConnection());
        MainMenuItemsActivity chats = open(MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_MESSAGE_FRAGMENT, "Chats"));
        friend.send(ownNumber, "message", "hello", new JSONObject().put("msg_id", "hello")
                .put("body", "hello from a friend").put("chat_type", "chat").put("receipt", true)
                .put("created", System.currentTimeMillis()));
        ListView list = chats.findViewById(R.id.recentcall_listView);
        session.waitFor(() -> list.getChildCount() > 0 && text(list).contains("hello from a friend"), () -> text(list));
        list.getChildAt(0).findViewById(R.id.front).performClick();
        conversation = open(nextStarted(chats));
        chat = ZalteriaSDK.getIMManager().getChatById(conversation.getIntent().getLongExtra("INTENT_DATA_CHAT_ID", -1));
    }

    /** Grants runtime permissions, as the user does when the system asks. */
    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The newest message the user sent in the chat, or null. */
    ZKMessage lastOwn() {
        List<ZKMessage> messages = chat.getLatestMessages(ZKMessage.ZKMessageSenderType.Self, 1);
        return messages == null || messages.isEmpty() ? null : messages.get(0);
    }

    /** Waits for the friend to get a chat message from the user and returns its relay payload. */
    JSONObject friendReceives() throws Exception {
        return session.await(() -> friend.receive("message")).getJSONObject("payload");
    }

    /** Where the SDK keeps a message's attachment in the S3 store: the MD5 of the message id, in hex. */
    static String s3Key(String messageId) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(messageId.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    void close() {
        session.close();
    }
}
