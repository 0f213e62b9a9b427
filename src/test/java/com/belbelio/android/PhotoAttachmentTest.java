package com.belbelio.android;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import com.belbelio.android.ui.activity.ImageShareActivity;
import com.zalteria.sdk.android.ZKMessage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.Server;

/**
 * Camera photo: from the composer's camera tab the user takes a photo (the test plays the
 * camera app, which writes a JPEG to the file the app hands it); the app compresses it, uploads
 * it to the S3 stand-in and sends the friend an image message naming the stored object.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoAttachmentTest extends FriendChatCase {
    @Test
    public void aPhotoFromTheCameraIsStoredAndReachesTheFriend() throws Exception {
        chat = new FriendChat("7911126301", "447911126302");
        FriendChat.grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);

        chat.conversation.findViewById(R.id.msg_tab_camera).performClick();
        ListView choices = dialog().findViewById(R.id.listView);
        choices.getAdapter().getView(0, null, choices).performClick();
        ImageShareActivity share = open(nextStarted(chat.conversation));

        ShadowActivity.IntentForResult camera = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        byte[] photo = jpeg(640, 480);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the app's FileProvider maps "cache" to its cache folder (xml/provider_paths)
        assertEquals("/cache/", output.getPath().substring(0, 7));
        Files.write(new File(share.getCacheDir(), output.getPath().substring(7)).toPath(), photo);
        shadowOf(share).receiveResult(camera.intent, Activity.RESULT_OK, null);

        JSONObject sent = chat.friendReceives();
        assertEquals("image", sent.getString("attachment_type"));
        assertTrue(share.isFinishing());
        ZKMessage own = chat.lastOwn();
        assertEquals(sent.getString("msg_id"), own.getMessageId());
        assertEquals(ZKMessage.ZKAttachmentType.IMAGE, own.getAttachmentType());
        byte[] stored = Server.storedObject(FriendChat.s3Key(own.getMessageId()));
        assertNotNull(stored);
        assertTrue(stored.length > 0);
    }

    /** A real JPEG, as a camera writes one. */
    private static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
