package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.startAtHome;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.server.Server;

/**
 * A caller who was not answered leaves a voicemail; the user is notified, sees it in the
 * voicemail list with the badge, opens it, the recording is fetched from the store into the
 * voicemail folder, and its play button plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMailTest {
    /**
     * Given without the country prefix. The server is addressed with "44" + USER.
     */
    private static final String USER = "7911126220";
    private static final String CALLER = "447700900321";
    /**
     * A new session for each test instance, closed in tearDown.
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
    public void aVoiceMailIsNotifiedListedFetchedAndPlayed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Notification permission is granted before home starts, so the app may post the
        // notification read back below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivityVyke home = startAtHome(USER);
        session.waitFor(() -> ZalteriaSDK.getIMManager().hasIMConnection());
        // Voicemails are counted under the SIM profile, so its id is used for the badge and list
        // checks.
        ZKProfile sim = ZalteriaSDK.getProfileManager().getSimProfile();

        byte[] recording = "a recorded voicemail".getBytes(StandardCharsets.UTF_8);
        // leaveVoiceMail returns the name the recording is stored under. The same name is the file
        // name in the voicemail folder later on.
        String name = Server.leaveVoiceMail("44" + USER, CALLER, recording);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification text must end with the caller, then ": ", then the app's voicemail
        // string. await keeps polling until a matching notification exists.
        String said = CALLER + ": " + app.getString(R.string.MENU_VoiceMail_text);
        Notification shown = session.await(() -> shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith(said))
                .findFirst().orElse(null));
        // Tapping the notification must lead to ConversationActivity.
        assertEquals(ConversationActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Before the user opens anything, the badge is 1 and the stored list holds exactly one
        // voicemail. The cursor is closed by try-with-resources.
        assertEquals(1, ZalteriaSDK.getProfileManager().getVoiceMailBadgeCount(sim.getProfileId()));
        try (Cursor all = ZalteriaSDK.getProfileManager().getAllVoiceMail(sim.getProfileId())) {
            assertEquals(1, all.getCount());
        }

        MainMenuItemsActivity voiceMails = open(MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_PROFILE_VOICE_MAIL, "Voicemail"));
        ListView list = voiceMails.findViewById(R.id.voice_mail_listView);
        // The list must hold exactly one row showing the caller without its first two characters,
        // "7700900321".
        session.waitFor(() -> list.getChildCount() == 1 && text(list).contains(CALLER.substring(2)), () -> text(list));
        list.getChildAt(0).findViewById(R.id.front).performClick();
        ConversationActivity conversation = open(nextStarted(voiceMails));
        ZKChat chat = ZalteriaSDK.getIMManager().getChatById(conversation.getIntent().getLongExtra("INTENT_DATA_CHAT_ID", -1));
        // The row opens a chat of type VoiceMail, found by the id in the intent extra.
        assertEquals(ZKChat.ZKChatType.VoiceMail, chat.getChatType());

        // the recording is fetched from the store into the voicemail folder (the file is there
        // from the download's start)
        File file = new File(ZKProfileManagerImpl.getInstance().getVoiceMailFolder() + name);
        // The wait requires the full length before the bytes are compared. It also requires the
        // newest received message to have its attachment set, and that attachment must be this
        // file's path.
        session.waitFor(() -> file.length() == recording.length && received(chat) != null && received(chat).getAttachment() != null);
        assertArrayEquals(recording, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), received(chat).getAttachment());
        // Opening the voicemail must bring the badge back to 0.
        session.waitFor(() -> ZalteriaSDK.getProfileManager().getVoiceMailBadgeCount(sim.getProfileId()) == 0);

        // the platform's decoder reads it as four seconds of audio
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // Registers the duration with both shadows for this path. The shadow player needs media
        // info for a data source before it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ListView messages = conversation.findViewById(R.id.listview_message_detail);
        View[] play = new View[1];
        // Waits until the shown play button has a click listener, since the click below must reach
        // one.
        session.waitFor(() -> (play[0] = playButton(messages)) != null && play[0].hasOnClickListeners());
        play[0].performClick();
        // playing: the button turns to pause
        assertEquals(R.drawable.grey_pause, shadowOf(play[0].getBackground()).getCreatedFromResId());

        // paused, then a second voicemail's play button plays that one, not the paused first
        play[0].performClick();
        // A second voicemail arrives while the first is paused. The wait needs its file and a
        // second playable button.
        String secondName = Server.leaveVoiceMail("44" + USER, CALLER, "a second voicemail".getBytes(StandardCharsets.UTF_8));
        File second = new File(ZKProfileManagerImpl.getInstance().getVoiceMailFolder() + secondName);
        session.waitFor(() -> second.isFile() && playButtons(messages).size() == 2,
                () -> second.isFile() + ", shown play buttons " + playButtons(messages).size() + " of rows " + messages.getChildCount());
        ShadowMediaMetadataRetriever.addMetadata(second.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Every MediaPlayer created from here on is collected, so the check can find the one
        // playing the second file.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Index 1 is the second playable button from the top.
        playButtons(messages).get(1).performClick();
        // Some collected player must be playing, with the second file as its data source.
        assertTrue(players.stream().anyMatch(p -> p.isPlaying()
                && DataSource.toDataSource(second.getPath()).equals(shadowOf(p).getDataSource())));
    }

    /** The shown play buttons of the list's rows, top to bottom. */
    private static List<View> playButtons(ListView messages) {
        // Only shown buttons that have a click listener are counted, so rows not yet wired are
        // left out.
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < messages.getChildCount(); i++) {
            View button = messages.getChildAt(i).findViewById(R.id.play_button);
            if (button != null && button.isShown() && button.hasOnClickListeners()) {
                buttons.add(button);
            }
        }
        return buttons;
    }

    /** The play button of the voicemail's row. */
    private static View playButton(ListView messages) {
        // Unlike playButtons, this takes the first shown button even before it has a listener. The
        // caller's wait checks for the listener.
        for (int i = 0; i < messages.getChildCount(); i++) {
            View button = messages.getChildAt(i).findViewById(R.id.play_button);
            if (button != null && button.isShown()) {
                return button;
            }
        }
        return null;
    }

    /**
     * Newest message from others in the chat, or null when none is stored yet.
     */
    private static ZKMessage received(ZKChat chat) {
        List<ZKMessage> messages = chat.getLatestMessages(ZKMessage.ZKMessageSenderType.Others, 1);
        return messages == null || messages.isEmpty() ? null : messages.get(0);
    }
}
