package com.belbelio.android;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belbelio.android.ui.activity.MsgVideoRecorder;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import stubs.server.Server;

/**
 * Recorded video and voice note: the media choice's video row opens the video recorder, whose
 * record button starts and stops a recording of the phone's back camera, which is then sent; the
 * composer's mic tab records a voice note (posting held back while it records), which is posted.
 * The test plays the phone's recorders, leaving a short file of each kind where the app told the
 * recorder to write; the friend gets a video and an audio message, their files in the S3 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordedVideoAndVoiceNoteTest.PhoneRecorder.class, PhoneMedia.Frames.class})
public class RecordedVideoAndVoiceNoteTest extends FriendChatCase {
    @Test
    public void aRecordedVideoAndAPostedVoiceNoteReachTheFriend() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        chat = new FriendChat("7911126351", "447911126352");
        FriendChat.grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.RECORD_AUDIO);

        chat.conversation.findViewById(R.id.msg_tab_camera).performClick();
        ListView choices = dialog().findViewById(R.id.listView);
        choices.getAdapter().getView(1, null, choices).performClick();
        MsgVideoRecorder recorder = open(nextStarted(chat.conversation));
        recorder.findViewById(R.id.record).performClick();
        // a call interrupts the recording; back in the recorder, the button records anew
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(recorder);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(recorder);
        recorder.findViewById(R.id.record).performClick();
        PhoneMedia.writeVideo(new File(PhoneRecorder.output), PhoneRecorder.width, PhoneRecorder.height, 2000);
        recorder.findViewById(R.id.record).performClick();
        assertTrue(recorder.isFinishing());
        assertStored(chat.friendReceives(), "video");

        View post = chat.conversation.findViewById(R.id.audio_post);
        chat.conversation.findViewById(R.id.msg_tab_mic).performClick();
        tap(chat.conversation.findViewById(R.id.audio_start));
        assertFalse(post.isEnabled());
        PhoneMedia.writeAudio(new File(PhoneRecorder.output));
        tap(chat.conversation.findViewById(R.id.audio_start));
        post.performClick();
        assertStored(chat.friendReceives(), "audio");
        assertEquals(View.GONE, chat.conversation.findViewById(R.id.audio_view).getVisibility());
    }

    private void assertStored(JSONObject sent, String type) throws Exception {
        assertEquals(type, sent.getString("attachment_type"));
        assertEquals(sent.getString("msg_id"), chat.lastOwn().getMessageId());
        byte[] stored = Server.storedObject(FriendChat.s3Key(sent.getString("msg_id")));
        assertTrue(stored != null && stored.length > 0);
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

    /** The phone's media recorder, which remembers where and at what size the app told it to record. */
    @Implements(MediaRecorder.class)
    public static class PhoneRecorder extends ShadowMediaRecorder {
        static String output;
        static int width;
        static int height;

        @Implementation
        @Override
        protected void setVideoSize(int width, int height) {
            super.setVideoSize(width, height);
            PhoneRecorder.width = width;
            PhoneRecorder.height = height;
        }

        @Implementation
        @Override
        protected void setOutputFile(String path) {
            super.setOutputFile(path);
            output = path;
        }
    }
}
