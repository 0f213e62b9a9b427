/*
 * Checks the in-call speaker button against the audio routes the shadowed AudioManager offers.
 * With only the built-in outputs, two clicks turn the speakerphone on and then off. Each state is
 * checked both on the AudioManager and by the drawable the button was inflated from. Once a
 * Bluetooth SCO output is registered, the same click opens a chooser dialog. Its Bluetooth row
 * turns SCO on, leaves the speaker off, closes the dialog and keeps the option pad showing.
 */
package com.belbelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.View;

import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

/**
 * With the earpiece and the speaker as the only routes the speaker button toggles the
 * speaker; with a Bluetooth headset connected it opens the route chooser, whose Bluetooth row
 * moves the call audio to the headset.
 */
@RunWith(RobolectricTestRunner.class)
public class CallAudioRouteTest {
    private final SdkSession session = new SdkSession();

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void speakerButtonTogglesTheSpeakerOrOffersTheBluetoothHeadset() throws Exception {
        SdkSession.RemoteUser callee = new SdkSession.RemoteUser("447911126621");
        MainActivityVyke home = AppDriver.startAtHome("7911126620");
        // Calls.answered waits for SIP registration, dials the callee from a fresh keypad and
        // opens the call screen that keypad started. It then has the callee answer, returning once
        // the back icon is visible.
        CallInScreenActivity call = Calls.answered(session, home, callee);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        View speaker = call.findViewById(R.id.call_option_pad_layout_speaker);

        speaker.performClick();
        session.waitFor(audio::isSpeakerphoneOn);
        // The background is identified by the resource it was created from,
        // btn_call_option_pad_selected_bg when on and btn_dialpad_bg when off, and is polled like
        // the route itself.
        session.waitFor(() -> shadowOf(speaker.getBackground()).getCreatedFromResId() == R.drawable.btn_call_option_pad_selected_bg);
        speaker.performClick();
        session.waitFor(() -> !audio.isSpeakerphoneOn());
        session.waitFor(() -> shadowOf(speaker.getBackground()).getCreatedFromResId() == R.drawable.btn_dialpad_bg);

        // Adding a Bluetooth SCO output device is what turns the next click into the route chooser
        // instead of another toggle.
        shadowOf(audio).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), false);
        speaker.performClick();
        Dialog chooser = AppDriver.dialog();
        assertTrue(chooser.findViewById(R.id.bluetooth_layout).isShown());
        chooser.findViewById(R.id.bluetooth_layout).performClick();
        session.waitFor(audio::isBluetoothScoOn);
        // Choosing Bluetooth must also take the speaker off, and the chooser must already be
        // closed once SCO is on.
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(chooser.isShowing());
        // While the audio is on Bluetooth, the button stays drawn as selected.
        session.waitFor(() -> shadowOf(speaker.getBackground()).getCreatedFromResId() == R.drawable.btn_call_option_pad_selected_bg);
        assertEquals(View.VISIBLE, call.findViewById(R.id.incall_screen_optionpad_view).getVisibility());
    }
}
