package com.belbelio.android;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.widget.GridView;
import android.widget.ListView;

import com.belbelio.android.ui.activity.ZalteriaGalleryActivity;
import com.zalteria.sdk.android.ZKMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.server.Server;

/**
 * Gallery: from the composer's gallery tab the user picks a picture, then a video, from the
 * phone's media store (two pictures and a video, newest first); each is sent to the friend, its
 * file stored in the S3 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneMedia.Frames.class)
public class GalleryAttachmentTest extends FriendChatCase {
    @Test
    public void aPictureAndThenAVideoFromTheGalleryReachTheFriend() throws Exception {
        PhoneMedia media = PhoneMedia.install();
        media.addPicture("IMG_0001.jpg", 640, 480);
        media.addPicture("IMG_0002.jpg", 480, 640);
        media.addVideo("VID_0001.mp4", 1280, 720, 6400);
        chat = new FriendChat("7911126361", "447911126362");
        FriendChat.grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);

        JSONObject picture = pickAndSend(0, 2);
        assertEquals("image", picture.getString("attachment_type"));
        assertEquals(ZKMessage.ZKAttachmentType.IMAGE, chat.lastOwn().getAttachmentType());
        assertStored(picture);

        JSONObject video = pickAndSend(1, 1);
        assertEquals("video", video.getString("attachment_type"));
        assertEquals(ZKMessage.ZKAttachmentType.VIDEO, chat.lastOwn().getAttachmentType());
        assertStored(video);

        // a video the phone's media framework can make no thumbnail of goes too, without a preview
        media.addVideo("VID_0002.mp4", 1280, 720, 6400);
        ShadowMediaMetadataRetriever.reset();
        JSONObject frameless = pickAndSend(1, 2);
        assertEquals("video", frameless.getString("attachment_type"));
        assertStored(frameless);
    }

    /** Opens the gallery of pictures (row 0) or videos (row 1), picks the newest and sends it. */
    private JSONObject pickAndSend(int row, int listed) throws Exception {
        chat.conversation.findViewById(R.id.msg_tab_image).performClick();
        ListView choices = dialog().findViewById(R.id.listView);
        choices.getAdapter().getView(row, null, choices).performClick();
        ZalteriaGalleryActivity gallery = open(nextStarted(open(nextStarted(chat.conversation))));
        GridView grid = gallery.findViewById(R.id.PhoneImageGrid);
        waitFor(() -> grid.getChildCount() == listed);
        assertEquals(listed, grid.getChildCount());
        grid.getChildAt(0).performClick();
        gallery.findViewById(R.id.sendButton).performClick();
        return chat.friendReceives();
    }

    private void assertStored(JSONObject sent) throws Exception {
        assertEquals(sent.getString("msg_id"), chat.lastOwn().getMessageId());
        byte[] stored = Server.storedObject(FriendChat.s3Key(sent.getString("msg_id")));
        assertTrue(stored != null && stored.length > 0);
    }
}
