/*
 * Drives one friend chat through four incoming messages (two images, a location and a contact
 * card) and checks what the conversation list and the activities it starts make of them. Two
 * helpers read state that changes while the app works. received looks a message up among the
 * chat's stored incoming messages. shown finds a row's view in the list and scrolls to it first,
 * so both are polled inside session.waitFor rather than read once. Every tap is followed by
 * nextStarted, so each launched activity is checked in the order the taps happen.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import com.belbelio.android.ui.activity.VCFDetailActivity;
import com.zalteria.sdk.android.ZKMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Server;

/**
 * Received location and contact card: after two photos, a tap on the friend's location opens
 * it in the maps app at its coordinates; the friend's contact card, the fifth message of the open
 * conversation, is fetched from the S3 stand-in by itself, shows the contact's name in its row,
 * opens in the card screen, and its save hands the vCard file to the system's contacts app.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedLocationAndCardTest extends FriendChatCase {
    @Test
    public void aReceivedLocationOpensInMapsAndAReceivedCardIsShownAndSaved() throws Exception {
        AddressBook.install();
        // An activity under an example package is added so the package manager can resolve the map
        // tap's VIEW intent; the filter built next makes it answer default-category VIEW requests
        // with http data.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter viewWeb = new IntentFilter(Intent.ACTION_VIEW);
        viewWeb.addCategory(Intent.CATEGORY_DEFAULT);
        viewWeb.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps, viewWeb);
        chat = new FriendChat("7911126331", "447911126332");
        ListView messages = chat.conversation.findViewById(R.id.listview_message_detail);

        // Each image payload is marked as already uploaded and carries its 32 by 24 jpeg preview
        // inline as Base64, so no download is needed for these rows.
        for (String photo : new String[]{"photo1", "photo2"}) {
            chat.friend.send(chat.ownNumber, "message", photo, new JSONObject().put("msg_id", photo)
                    .put("body", "").put("chat_type", "chat").put("attachment_type", "image")
                    .put("attachment_name", "").put("attachment_uploaded", true)
                    .put("attachment_preview", Base64.getEncoder().encodeToString(ReceivedImageTest.jpeg(32, 24)))
                    .put("created", System.currentTimeMillis()));
        }
        // A location message carries its coordinates as plain lat and lon numbers in the payload
        // and has no attachment file.
        chat.friend.send(chat.ownNumber, "message", "place1", new JSONObject().put("msg_id", "place1")
                .put("body", "").put("chat_type", "chat").put("attachment_type", "location")
                .put("lat", 51.5072).put("lon", -0.1276).put("created", System.currentTimeMillis()));
        // Both parts are needed: the message must be stored and its row must be laid out with the
        // image layout visible. The second lambda supplies the list text for the failure message.
        chat.session.waitFor(() -> received("place1") != null
                && shown(messages, "place1", R.id.image_parent_layout) != null, () -> text(messages));
        shown(messages, "place1", R.id.image_parent_layout).performClick();
        Intent map = nextStarted(chat.conversation);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("maps.google.com", map.getData().getHost());
        // startsWith allows more text after the coordinates in the q parameter; the full URI is
        // the failure message.
        assertTrue(map.getData().toString(), map.getData().getQueryParameter("q").startsWith("51.5072,-0.1276"));

        // The card uses CRLF line ends, and the downloaded file is later compared byte for byte
        // with this string, so any edit must keep both in step.
        String card = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ada Lovelace\r\nN:Lovelace;Ada;;;\r\n"
                + "TEL;TYPE=CELL:+447911126339\r\nEND:VCARD\r\n";
        // The object is stored under the key for msg id card1 before the message is sent, so the
        // app's download finds it as soon as the message arrives.
        Server.storeObject(FriendChat.s3Key("card1"), card.getBytes(StandardCharsets.UTF_8), "text/x-vcard");
        chat.friend.send(chat.ownNumber, "message", "card1", new JSONObject().put("msg_id", "card1")
                .put("body", "").put("chat_type", "chat").put("attachment_type", "contact")
                .put("attachment_name", "").put("attachment_uploaded", true)
                .put("created", System.currentTimeMillis()));
        // getAttachment turning non-null marks the finished download, and the row text must show
        // the name read from the card.
        chat.session.waitFor(() -> received("card1") != null && received("card1").getAttachment() != null
                && text(messages).contains("Ada Lovelace"), () -> text(messages));
        File vcf = new File(received("card1").getAttachment());
        assertArrayEquals(card.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(vcf.toPath()));

        // The tap is given to the enclosing view with id mainLayout, found by walking up the
        // parents from the contact layout.
        View cardBubble = shown(messages, "card1", R.id.contact_layout);
        while (cardBubble.getId() != R.id.mainLayout) {
            cardBubble = (View) cardBubble.getParent();
        }
        cardBubble.performClick();
        VCFDetailActivity detail = open(nextStarted(chat.conversation));
        // The number is matched by its national digits only, so any prefix or spacing the screen
        // adds does not matter.
        chat.session.waitFor(() -> text(detail.getWindow().getDecorView()).contains("Ada Lovelace")
                && text(detail.getWindow().getDecorView()).contains("7911126339"),
                () -> text(detail.getWindow().getDecorView()));
        detail.findViewById(R.id.save_btn).performClick();
        Intent save = nextStarted(detail);
        assertEquals(Intent.ACTION_VIEW, save.getAction());
        // The save hands over a content URI from the app's own provider, named after the
        // downloaded file, with read permission granted so the contacts app can open it.
        assertEquals("com.belbelio.android.provider", save.getData().getAuthority());
        assertEquals(vcf.getName(), save.getData().getLastPathSegment());
        assertTrue((save.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("text/x-vcard", save.getType());
    }

    /** The friend's message with this id as the chat database holds it, or null. */
    private ZKMessage received(String messageId) {
        // Only the ten latest incoming messages are searched, which covers the four the friend
        // sends here; a null list counts as empty.
        List<ZKMessage> list = chat.chat.getLatestMessages(ZKMessage.ZKMessageSenderType.Others, 10);
        for (ZKMessage m : list == null ? List.<ZKMessage>of() : list) {
            if (messageId.equals(m.getMessageId())) {
                return m;
            }
        }
        return null;
    }

    /** The view with this id in the row of the message with this id once the user has scrolled to it, or null. */
    private static View shown(ListView messages, String messageId, int id) {
        for (int p = 0; p < messages.getCount(); p++) {
            Object message = messages.getItemAtPosition(p);
            if (message instanceof ZKMessage && messageId.equals(((ZKMessage) message).getMessageId())) {
                // If the row is off screen, setSelection scrolls to it and null is returned, so
                // the caller's poll tries again after layout. Example: card1 at position 4 with
                // rows 0 to 3 visible is scrolled to, then found on a later poll.
                if (p < messages.getFirstVisiblePosition() || p > messages.getLastVisiblePosition()) {
                    messages.setSelection(p);
                    return null;
                }
                // Children are indexed from the first visible row: position 4 with first visible 2
                // is child 2. Only a VISIBLE view is returned.
                View view = messages.getChildAt(p - messages.getFirstVisiblePosition()).findViewById(id);
                return view.getVisibility() == View.VISIBLE ? view : null;
            }
        }
        return null;
    }
}
