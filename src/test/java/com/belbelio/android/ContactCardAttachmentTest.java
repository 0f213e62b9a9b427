/*
 * Tests sharing a contact card in a chat with a friend. A contacts provider registered under the
 * system contacts authority serves both the address book and a hand-built vCard export, built from
 * the contact's data rows. The user opens the contact tab, waits for Ada's row to appear and
 * clicks it. The test then checks four results: the friend gets a message of type "contact", the
 * server stores a non-empty object for that message, the local attachment is the vCard, and the
 * chat shows Ada's name.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.ui.activity.ShareContactActivity;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Server;

/**
 * Contact card: from the composer's contact tab the user picks a contact from the address
 * book; the app takes the contact's vCard from the contacts provider, uploads it (in the app's
 * attachment encryption) to the S3 stand-in, sends the friend a contact message, and shows the
 * card's name in the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactCardAttachmentTest extends FriendChatCase {
    @Test
    public void aContactPickedFromTheAddressBookGoesAsAStoredVCard() throws Exception {
        // Contact permissions are granted before the provider is set up, so the app's reads of
        // contacts are allowed.
        FriendChat.grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // VCardBook is registered under ContactsContract.AUTHORITY, so the app's contact queries
        // and its vCard export both reach it.
        VCardBook book = Robolectric.setupContentProvider(VCardBook.class, ContactsContract.AUTHORITY);
        book.add("Ada", "Lovelace", "+44 7911 126349");
        chat = new FriendChat("7911126341", "447911126342");
        ZalteriaSDK.getContactsManager().forceSyncContact();

        chat.conversation.findViewById(R.id.msg_tab_user).performClick();
        ShareContactActivity share = open(nextStarted(chat.conversation));
        // A one-element array lets the polling lambda hand the found row back, because locals a
        // lambda captures must be effectively final.
        View[] row = new View[1];
        // The contact list may not be filled yet, so the row is polled for, with the screen's text
        // given as the report.
        chat.session.waitFor(() -> (row[0] = rowOf(share.getWindow().getDecorView(), "Ada Lovelace")) != null,
                () -> text(share.getWindow().getDecorView()));
        row[0].performClick();

        JSONObject sent = chat.friendReceives();
        assertEquals("contact", sent.getString("attachment_type"));
        assertTrue(share.isFinishing());
        ZKMessage own = chat.lastOwn();
        assertEquals(ZKMessage.ZKAttachmentType.CONTACT, own.getAttachmentType());
        // The upload is looked up on the server under the key FriendChat derives from the message
        // id; it only has to exist and be non-empty.
        byte[] stored = Server.storedObject(FriendChat.s3Key(own.getMessageId()));
        assertTrue(stored != null && stored.length > 0);
        // The local attachment path holds the card as VCardBook wrote it, so its text is checked
        // directly.
        String card = new String(Files.readAllBytes(new File(own.getAttachment()).toPath()), StandardCharsets.UTF_8);
        assertTrue(card, card.contains("FN:Ada Lovelace"));
        assertTrue(card, card.contains("+44 7911 126349"));
        // The card must end with "END:VCARD" followed by CRLF, just as VCardBook finishes it.
        assertTrue(card, card.endsWith("END:VCARD\r\n"));
        ListView messages = chat.conversation.findViewById(R.id.listview_message_detail);
        chat.session.waitFor(() -> text(messages).contains("Ada Lovelace"), () -> text(messages));
    }

    /** The contact list row showing this name, or null. */
    private static View rowOf(View view, String name) {
        // Walks the tree depth-first and returns the first group that directly holds a
        // tvContactName showing exactly this name. The parent check is needed because findViewById
        // also searches descendants, so without it an outer container would match before the row
        // itself.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            TextView shown = group.findViewById(R.id.tvContactName);
            if (shown != null && shown.getParent() == group && name.contentEquals(shown.getText())) {
                return group;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = rowOf(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The address book, with the contacts provider's vCard export (Contacts.CONTENT_VCARD_URI +
     * lookup key): a vCard 3.0 of the contact's name and phone numbers.
     */
    public static class VCardBook extends AddressBook {
        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            // A vCard URI built from CONTENT_VCARD_URI and a lookup key has the segments contacts,
            // as_vcard and then the key. Any other URI is refused, and the key is taken as the
            // last segment.
            if (!"as_vcard".equals(uri.getPathSegments().get(1))) {
                throw new FileNotFoundException(uri.toString());
            }
            // The card is vCard 3.0 and uses CRLF line ends throughout.
            StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
            // Reads every data row carrying this lookup key, taking the mimetype column and then
            // data1 to data3.
            try (Cursor c = query(ContactsContract.Data.CONTENT_URI, new String[]{"mimetype", "data1", "data2", "data3"},
                    "lookup = ?", new String[]{uri.getLastPathSegment()}, null)) {
                while (c.moveToNext()) {
                    // For a structured name, data2 is the given name and data3 the family name.
                    // "Ada" and "Lovelace" give "FN:Ada Lovelace" and "N:Lovelace;Ada;;;".
                    if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                        card.append("FN:").append(c.getString(2)).append(' ').append(c.getString(3)).append("\r\n");
                        card.append("N:").append(c.getString(3)).append(';').append(c.getString(2)).append(";;;\r\n");
                    } else if (Phone.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                        // For a phone row, data1 is the number as stored, such as "+44 7911
                        // 126349", which is the exact text the test looks for.
                        card.append("TEL;TYPE=CELL:").append(c.getString(1)).append("\r\n");
                    }
                }
            }
            card.append("END:VCARD\r\n");
            try {
                // The card is written to a temporary file and handed over read-only;
                // UNKNOWN_LENGTH lets the reader read to the end of the file.
                File file = File.createTempFile("contact", ".vcf");
                Files.write(file.toPath(), card.toString().getBytes(StandardCharsets.UTF_8));
                return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                        0, AssetFileDescriptor.UNKNOWN_LENGTH);
            } catch (IOException e) {
                // The IOException is rethrown as FileNotFoundException, the only checked exception
                // openAssetFile declares.
                throw new FileNotFoundException(e.getMessage());
            }
        }
    }
}
