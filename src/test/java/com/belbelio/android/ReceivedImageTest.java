/*
 * A friend sends an image message whose full JPEG sits on the server under a key built from the
 * message id, while its small preview travels inline as Base64. The test first waits until the
 * message is in the chat database and its bubble shows. A first tap on that bubble must download
 * the exact bytes. A second tap opens the viewer, whose save menu copies the file into Downloads
 * and ends with a media scan broadcast. received() reads the database, image() finds the visible
 * bubble, and jpeg() builds the test images.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.belbelio.android.ui.activity.MsgImageViewActivity;
import com.belbelio.android.util.Utility;
import com.zalteria.sdk.android.ZKMessage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Server;

/**
 * Received photo: the friend's photo (uploaded to the S3 stand-in, announced over the relay)
 * shows as a preview; a tap downloads it from the store, the next tap opens it in the viewer, and
 * the viewer's save puts a copy into the public Downloads folder and has the media scanner add it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedImageTest extends FriendChatCase {
    @Test
    public void aReceivedPhotoIsDownloadedOpenedAndSavedToDownloads() throws Exception {
        chat = new FriendChat("7911126321", "447911126322");
        ListView messages = chat.conversation.findViewById(R.id.listview_message_detail);

        // The 320x240 bytes are compared byte for byte after download and save, so neither step
        // may re-encode the image.
        byte[] photo = jpeg(320, 240);
        Server.storeObject(FriendChat.s3Key("photo1"), photo, "image/jpeg");
        // attachment_uploaded is true, so the full image is only fetched from the store; the 32x24
        // preview is what the bubble shows first.
        chat.friend.send(chat.ownNumber, "message", "photo1", new JSONObject().put("msg_id", "photo1")
                .put("body", "").put("chat_type", "chat").put("attachment_type", "image")
                .put("attachment_name", "").put("attachment_uploaded", true)
                .put("attachment_preview", Base64.getEncoder().encodeToString(jpeg(32, 24)))
                .put("created", System.currentTimeMillis()));
        // Both conditions must hold: the row in the database and a visible image bubble.
        chat.session.waitFor(() -> received("photo1") != null && image(messages) != null, () -> text(messages));
        // No local file exists before the tap, so downloading starts only when the user taps.
        assertEquals(null, received("photo1").getAttachment());

        image(messages).performClick();
        // The attachment field becomes the downloaded file's path once the download finishes.
        chat.session.waitFor(() -> received("photo1").getAttachment() != null, () -> received("photo1").getState());
        assertArrayEquals(photo, Files.readAllBytes(new File(received("photo1").getAttachment()).toPath()));

        // With the file now present, the same bubble opens the viewer instead of downloading
        // again.
        image(messages).performClick();
        MsgImageViewActivity viewer = open(nextStarted(chat.conversation));
        assertTrue(shadowOf(viewer).clickMenuItem(R.id.save));
        // The saved name is the app's name, an underscore, then the downloaded file's name.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                Utility.getAppName() + "_" + new File(received("photo1").getAttachment()).getName());
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, so the scan request must be the final broadcast the
        // save sends.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        assertTrue(viewer.isFinishing());
    }

    /** The friend's message with this id as the chat database holds it, or null. */
    private ZKMessage received(String messageId) {
        // Only the ten latest messages from others are searched, and a null list counts as empty.
        List<ZKMessage> list = chat.chat.getLatestMessages(ZKMessage.ZKMessageSenderType.Others, 10);
        for (ZKMessage m : list == null ? List.<ZKMessage>of() : list) {
            if (messageId.equals(m.getMessageId())) {
                return m;
            }
        }
        return null;
    }

    /** The image bubble shown in the list, or null. */
    private static View image(ListView messages) {
        // Only the row views the list has attached are scanned, and the first visible bubble wins.
        for (int i = 0; i < messages.getChildCount(); i++) {
            View image = messages.getChildAt(i).findViewById(R.id.image_parent_layout);
            if (image != null && image.getVisibility() == View.VISIBLE) {
                return image;
            }
        }
        return null;
    }

    static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Green rises with x and blue with y: at x = 160 of a width of 320, 160 * 255 /
                // 320 = 127.
                image.setRGB(x, y, (x * 255 / width) << 8 | (y * 255 / height));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
