package com.belbelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J24, voice note, as far as it runs here: the composer's mic tab opens the recorder; a tap starts
 * recording (the MediaRecorder is set up in the order it demands) with posting held back, a second
 * tap stops it and offers posting, and cancel closes the recorder. Robolectric's MediaRecorder
 * records no sound and writes no file, so no voice note can be posted and sent here.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {
    private FriendChat chat;

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() {
        if (chat != null) {
            chat.close();
        }
    }

    @Test
    public void theMicTabRecordsAndStopsAndCancelClosesTheRecorder() throws Exception {
        chat = new FriendChat("7911126351", "447911126352");
        FriendChat.grant(Manifest.permission.RECORD_AUDIO);
        View audio = chat.conversation.findViewById(R.id.audio_view);
        View post = chat.conversation.findViewById(R.id.audio_post);

        chat.conversation.findViewById(R.id.msg_tab_mic).performClick();
        assertEquals(View.VISIBLE, audio.getVisibility());
        assertFalse(post.isEnabled());

        tap(chat.conversation.findViewById(R.id.audio_start));
        assertFalse(post.isEnabled());
        tap(chat.conversation.findViewById(R.id.audio_start));
        assertTrue(post.isEnabled());

        chat.conversation.findViewById(R.id.audio_cancel).performClick();
        assertEquals(View.GONE, audio.getVisibility());
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        AppDriver.waitFor(() -> true);
    }
}
