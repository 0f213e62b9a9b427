/*
 * Checks that a chat message arriving while the app is in the background reaches the user and
 * leads them to the conversation. The test starts the app signed in at home, waits for an IM
 * connection, then sends it to the background. A remote user then sends one message. The test
 * finds the notification by its text, follows its content intent into ConversationActivity, and
 * waits for the message to appear and the badge to fall back to zero. The session field is per
 * test and is closed after each one.
 */
package com.belbelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.belbelio.android.ui.activity.ConversationActivity;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A chat message from another user while the app is in the background raises the unread
 * badge and a notification naming the message; tapping it opens that conversation, which shows
 * the message and clears the badge.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {
    /**
     * Local national number; the sender addresses it as "44" + USER.
     */
    private static final String USER = "7911126201";
    /**
     * Created fresh for each test instance and closed in tearDown.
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
     * JUnit runs this after each test, passed or failed, so the session is closed either way.
     */
    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void aMessageInTheBackgroundIsNotifiedAndTheNotificationOpensItsConversation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this runtime permission, posting notifications is refused on Android 13 and
        // later.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SdkSession.RemoteUser friend = new SdkSession.RemoteUser("447911126202");
        AppDriver.startAtHome(USER);
        // The message is sent only after the app holds an IM connection, so it arrives over that
        // connection.
        session.waitFor(() -> ZalteriaSDK.getIMManager().hasIMConnection());
        AppDriver.pressHome();
        // Lets the main looper run the tasks posted by the home press, so the SDK sees the app as
        // backgrounded before the check below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ZalteriaSDK.isAppInForeground());
        // Starting at zero means the later count of 1 comes from this one message.
        assertEquals(0, ZalteriaSDK.getIMManager().getChatAndIMBadgeCount());

        // The msg_id in the body matches the "n1" id passed alongside it. The receipt and created
        // fields go with it.
        friend.send("44" + USER, "message", "n1", new JSONObject().put("msg_id", "n1")
                .put("body", "are you there?").put("chat_type", "chat").put("receipt", true)
                .put("created", System.currentTimeMillis()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array, because the lambda cannot assign a local variable; it ends up
        // holding the matching notification.
        Notification[] shown = new Notification[1];
        // Picks the notification whose EXTRA_TEXT ends with ": are you there?". String.valueOf
        // turns a missing text into "null", so notifications without text are skipped instead of
        // throwing. The second lambda describes the badge count and every notification's text.
        session.waitFor(() -> (shown[0] = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith(": are you there?"))
                .findFirst().orElse(null)) != null, () -> ZalteriaSDK.getIMManager().getChatAndIMBadgeCount() + " "
                + shadowOf(notifications).getAllNotifications().stream()
                .map(n -> n.extras.getCharSequence(Notification.EXTRA_TEXT)).collect(java.util.stream.Collectors.toList()));
        // The text also names the sender's number before the colon.
        assertTrue(String.valueOf(shown[0].extras.getCharSequence(Notification.EXTRA_TEXT)).contains("447911126202"));
        assertEquals(1, ZalteriaSDK.getIMManager().getChatAndIMBadgeCount());
        // Notification.number counts one message, matching the badge.
        assertEquals(1, shown[0].number);

        // The shadow PendingIntent gives the intent that a tap would launch.
        Intent tapped = shadowOf(shown[0].contentIntent).getSavedIntent();
        assertEquals(ConversationActivity.class.getName(), tapped.getComponent().getClassName());
        ConversationActivity conversation = AppDriver.open(tapped);
        // The chat id comes from the intent extra; -1 is returned only if the extra is absent.
        ZKChat chat = ZalteriaSDK.getIMManager().getChatById(conversation.getIntent().getLongExtra("INTENT_DATA_CHAT_ID", -1));
        // The stored number may carry a leading "+", so it is stripped before comparing with the
        // bare digits.
        assertEquals("447911126202", chat.getParticipants().get(0).getMobileNumber().replace("+", ""));
        ListView messages = conversation.findViewById(R.id.listview_message_detail);
        // Waits until the message list has rendered the text.
        session.waitFor(() -> AppDriver.text(messages).contains("are you there?"), () -> AppDriver.text(messages));
        // Opening the conversation marks the message read, which brings the badge back to 0.
        session.waitFor(() -> ZalteriaSDK.getIMManager().getChatAndIMBadgeCount() == 0,
                () -> ZalteriaSDK.getIMManager().getChatAndIMBadgeCount());
        // Exactly one incoming message is stored, so neither the notification nor the open added a
        // duplicate.
        assertEquals(1, chat.getLatestMessages(ZKMessage.ZKMessageSenderType.Others, 10).size());
    }
}
