/*
 * Opens a contact that has no photo straight from a details intent, then taps the image to start
 * the editor. It types a new first name, recreates the editor as a rotation would, and saves. The
 * checks read back through AddressBook: the same contact id under the new full name, the number
 * unchanged, and still no photo.
 */
package com.belbelio.android.ui.activity;

import static com.belbelio.android.AppDriver.home;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.belbelio.android.AddressBook;
import com.belbelio.android.R;
import com.belbelio.android.StandIns;
import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.fragments.ContactDetailFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * A contact saved without a photo opens in the editor from its details with the placeholder, and
 * saves (native graphics: the platform's BitmapFactory gives null for the missing photo's stream).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditContactWithoutPhotoTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void aContactWithoutPhotoIsEditedAndSaved() throws Exception {
        AddressBook book = AddressBook.install();
        long dan = book.add("Dan", "Plain", "07911126911");
        MainActivityVyke home = home("7911126910");
        // The details activity class comes from the session's screen resolver, not a fixed class.
        // The bundle carries the contact id that book.add returned.
        Intent details = new Intent(home, Session.getInstance().getScreenResolver().getScreen(DefaultScreenResolver.ID_CONTACT_DETAIL_ACTIVITY))
                .putExtras(ContactDetailFragment.getBundle(dan));
        ContactDetailActivity detail = open(details);
        detail.findViewById(R.id.contact_detail_ContactImage).performClick();
        ActivityController<EditContactActivity> editing = Robolectric.buildActivity(EditContactActivity.class,
                nextStarted(detail)).setup();
        EditContactActivity edit = editing.get();
        // No drawable on the header image means the editor shows nothing for the missing photo
        // rather than a decoded bitmap.
        assertNull(((ImageView) edit.findViewById(R.id.edit_image_header_contactImage)).getDrawable());

        ViewGroup rows = edit.findViewById(R.id.edit_contact_layout_dynamic_layout);
        ((EditText) rows.getChildAt(0).findViewById(R.id.edit_contact_row_edit_text)).setText("Daniel");
        // the phone is turned while editing: one form stays, the restored one with the typed name
        editing.recreate();
        edit = editing.get();
        // Exactly one child in content_frame after recreate. A second child would mean the
        // restored form and a freshly added one were both attached.
        assertEquals(1, ((ViewGroup) edit.findViewById(R.id.content_frame)).getChildCount());
        edit.findViewById(R.id.edit_contact_layout_savebtn).performClick();
        assertTrue(edit.isFinishing());
        // The id is the same as before the edit, so saving updated the existing contact rather
        // than inserting a new one. The full name is the typed first name joined to the unchanged
        // last name.
        assertEquals(dan, book.contactNamed("Daniel Plain"));
        assertEquals("07911126911", book.dataOf(dan, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        assertNull(book.photoOf(dan));
    }
}
