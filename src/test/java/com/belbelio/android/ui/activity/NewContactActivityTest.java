/*
 * Fills in the new-contact form reached from the contacts screen's extra action, gets a photo
 * through the crop screen, and saves. It checks that AddressBook holds the name, number and photo.
 * The same contact is then opened from its details into the edit screen, whose rows field reads
 * and writes by index. An edit that empties both first name and number must leave the screen open
 * and the contact unchanged. A real edit must then save under the same id.
 */
package com.belbelio.android.ui.activity;

import static com.belbelio.android.AppDriver.home;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.belbelio.android.AddressBook;
import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.fragments.ContactDetailFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A contact made with a cropped photo on the new-contact screen, then edited from its details. */
@RunWith(RobolectricTestRunner.class)
public class NewContactActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void newContactWithPhotoGoesToTheAddressBookAndItsEditRefusesAnEmptyContact() throws Exception {
        AddressBook book = AddressBook.install();
        // Both permissions are granted before any screen opens, so the photo flow below runs with
        // them already held.
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        MainActivityVyke home = home("7911124720");
        MainMenuItemsActivity contacts = Robolectric.buildActivity(MainMenuItemsActivity.class,
                MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_CONTACTS_FRAGMENT, "Contacts")).setup().get();
        contacts.findViewById(R.id.extra_action_item).performClick();
        NewContactActivity form = open(nextStarted(contacts));

        ((EditText) form.findViewById(R.id.new_contact_first_name)).setText("Carol");
        ((EditText) form.findViewById(R.id.new_contact_last_name)).setText("Newman");
        ((EditText) form.findViewById(R.id.new_contact_mobile_number)).setText("07911124721");
        form.findViewById(R.id.edit_image_header_contactImage).performClick();
        // The crop intent is kept, because the form's result has to be delivered against that same
        // intent.
        Intent cropping = nextStarted(form);
        CropImageActivity crop = open(cropping);
        pickFromGallery(crop);
        crop.findViewById(R.id.save).performClick();
        assertTrue(crop.isFinishing());
        // Robolectric does not route a finished activity's result back to its caller by itself, so
        // the crop screen's result code and data are handed to the form by hand.
        shadowOf(form).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        form.findViewById(R.id.new_contact_layout_savebtn).performClick();
        assertTrue(form.isFinishing());

        long carol = book.contactNamed("Carol Newman");
        // contactNamed looks the saved contact up by first and last name joined with a space; a
        // positive id means the save created it.
        assertTrue(carol > 0);
        assertEquals("07911124721", book.dataOf(carol, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        assertNotNull(book.photoOf(carol));

        // Her details screen; tapping her photo opens the edit screen.
        Intent details = new Intent(contacts, Session.getInstance().getScreenResolver().getScreen(DefaultScreenResolver.ID_CONTACT_DETAIL_ACTIVITY))
                .putExtras(ContactDetailFragment.getBundle(carol));
        ContactDetailActivity detail = open(details);
        detail.findViewById(R.id.contact_detail_ContactImage).performClick();
        EditContactActivity edit = open(nextStarted(detail));
        ViewGroup rows = edit.findViewById(R.id.edit_contact_layout_dynamic_layout);
        // The editor's rows are read by position: row 0 holds the first name and row 2 the number.
        assertEquals("Carol", field(rows, 0).getText().toString());
        assertEquals("07911124721", field(rows, 2).getText().toString());

        // With no first name and no number left there is nothing to keep: the screen stays and
        // the address book is untouched.
        field(rows, 0).setText("");
        field(rows, 2).setText("");
        edit.findViewById(R.id.edit_contact_layout_savebtn).performClick();
        assertFalse(edit.isFinishing());
        assertEquals(carol, book.contactNamed("Carol Newman"));

        field(rows, 0).setText("Caroline");
        field(rows, 2).setText("07911124722");
        edit.findViewById(R.id.edit_contact_layout_savebtn).performClick();
        assertTrue(edit.isFinishing());
        // Same id after the rename, so the edit updated Carol in place. The last name row was
        // never touched and still reads Newman.
        assertEquals(carol, book.contactNamed("Caroline Newman"));
        assertEquals("07911124722", book.dataOf(carol, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
    }

    /** The user picks "gallery" in the crop screen's dialog and the gallery hands back a picture. */
    private static void pickFromGallery(CropImageActivity crop) throws Exception {
        // The crop screen shows its source dialog on start, and entry 0 is the gallery choice.
        // That entry's view is built from the adapter directly, so it does not depend on the
        // dialog's list having laid out its children.
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        View gallery = choices.getAdapter().getView(0, null, choices);
        gallery.performClick();
        // Picking the gallery must start a GET_CONTENT intent; its result is answered below with a
        // file URI.
        Intent getContent = nextStarted(crop);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());

        // A 400x300 solid-colour PNG is written to the crop screen's cache directory, so there is
        // a real image file to decode.
        File picture = new File(crop.getCacheDir(), "holiday.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // RESULT_OK with the file URI as data, the shape of a gallery pick.
        shadowOf(crop).receiveResult(getContent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picture shows only after the result is handled, so the test waits for the crop
        // view's drawable before Save is tapped.
        waitFor(() -> ((android.widget.ImageView) crop.findViewById(R.id.image)).getDrawable() != null);
    }

    /**
     * Returns the text field inside the row at index. An index with no row makes getChildAt give
     * null, and the call then throws a NullPointerException.
     */
    private static EditText field(ViewGroup rows, int index) {
        return rows.getChildAt(index).findViewById(R.id.edit_contact_row_edit_text);
    }
}
