package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.Server;

/**
 * The voicemail of the active virtual number is switched off and on again, and a greeting is
 * recorded and posted as its custom voicemail; the SDK uploads it to the S3 store and the server
 * keeps the setting and the greeting's path. Robolectric's microphone gives silence, so the
 * greeting is a silent WAV file.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMailSettingsTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void voicemailIsSwitchedOffAndOnAndARecordedGreetingBecomesTheCustomVoicemail() throws Exception {
        // onServer reads this user's profiles under "44" followed by this number.
        ActivityController<MainActivityVyke> home = VirtualNumbers.home("7911126461");
        // Credit comes first because buyNumber pays for the number from credit.
        VirtualNumbers.credit("5.00");
        ZKProfile desk = VirtualNumbers.buyNumber("Desk line");
        // Makes the bought number current. Pausing and resuming home then cycles it through its
        // lifecycle before the settings menu opens.
        ZalteriaSDK.getProfileManager().setCurrentProfile(desk);
        home.pause().resume();
        home.get().findViewById(R.id.centerActionButton).performClick();
        MainMenuItemsActivity settings = open(nextStarted(home.get()));

        settings.findViewById(R.id.voice_mail_layout).performClick();
        Activity voicemail = open(nextStarted(settings));
        // The first row must read the app's On string before anything is changed.
        assertEquals(voicemail.getString(R.string.COMMON_On), text(voicemail.findViewById(R.id.voice_mail_row_1_txt)).trim());
        voicemail.findViewById(R.id.voice_mail_row_1).performClick();
        Activity onOff = open(nextStarted(voicemail));
        // Rows 1 and 2 each have a check image. Picking row 2 must move the check from row 1 to
        // row 2.
        assertTrue(onOff.findViewById(R.id.voice_mail_row_1_img).isShown());
        onOff.findViewById(R.id.voice_mail_row_2).performClick();
        assertTrue(onOff.findViewById(R.id.voice_mail_row_2_img).isShown());
        assertFalse(onOff.findViewById(R.id.voice_mail_row_1_img).isShown());
        // The server update is asynchronous, so the test waits for voice_mail 1 before asserting
        // it and the SDK's Off setting.
        waitFor(() -> Integer.valueOf(1).equals(onServer(desk).get("voice_mail")));
        assertEquals(1, onServer(desk).get("voice_mail"));
        assertEquals(ZKProfile.VoiceMailSetting.Off, ZalteriaSDK.getProfileManager().getActiveProfile().getVoiceMailSetting());
        // Choosing row 1 again must store 0 on the server.
        onOff.findViewById(R.id.voice_mail_row_1).performClick();
        waitFor(() -> Integer.valueOf(0).equals(onServer(desk).get("voice_mail")));
        assertEquals(0, onServer(desk).get("voice_mail"));

        voicemail.findViewById(R.id.voice_mail_row_2).performClick();
        Activity greeting = open(nextStarted(voicemail));
        // RECORD_AUDIO is granted before the custom row is picked and recording starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        greeting.findViewById(R.id.voice_mail_row_2_top).performClick();
        assertTrue(greeting.findViewById(R.id.voice_mail_row_2_img).isShown());
        greeting.findViewById(R.id.record).performClick();
        assertTrue(greeting.findViewById(R.id.record_layout).isShown());
        // Post stays disabled until a recording exists. The two taps on the record layout start
        // and then stop it.
        assertFalse(greeting.findViewById(R.id.audio_post).isEnabled());
        greeting.findViewById(R.id.audio_record_layout).performClick();
        greeting.findViewById(R.id.audio_record_layout).performClick();
        assertTrue(greeting.findViewById(R.id.audio_post).isEnabled());
        greeting.findViewById(R.id.audio_post).performClick();

        // Posting the greeting must store 2 on the server before the upload path is checked.
        waitFor(() -> Integer.valueOf(2).equals(onServer(desk).get("voice_mail")));
        assertEquals(2, onServer(desk).get("voice_mail"));
        // The SDK keeps the greeting under its own name, as the file it uploads, once it is up.
        ZKProfile[] now = new ZKProfile[1];
        // Waits until the server's vm_path equals the active profile's path. The profile read in
        // the passing check is kept in now[0] for the assertions after the wait.
        waitFor(() -> {
            Object uploaded = onServer(desk).get("vm_path");
            return uploaded != null && uploaded.equals((now[0] = ZalteriaSDK.getProfileManager().getActiveProfile()).getVoiceMailPath());
        });
        assertEquals(ZKProfile.VoiceMailSetting.Custom, now[0].getVoiceMailSetting());
        String name = now[0].getVoiceMailPath();
        // The stored name must begin with the profile id followed by "_vm_" and end in ".wav".
        assertTrue(name, name.startsWith(desk.getProfileId() + "_vm_") && name.endsWith(".wav"));
        assertEquals(name, onServer(desk).get("vm_path"));
        // The store must hold a non-empty object under that name.
        assertTrue(Server.storedObject(name).length > 0);
        // After posting, the recording controls hide and the record button shows again.
        assertFalse(greeting.findViewById(R.id.record_layout).isShown());
        assertTrue(greeting.findViewById(R.id.record).isShown());
    }

    /**
     * Returns the server's fields for this profile, looked up by profile id among the profiles of
     * the number with its "44" prefix.
     */
    private static Map<String, Object> onServer(ZKProfile profile) {
        return Server.profilesOf("447911126461").get(profile.getProfileId());
    }
}
