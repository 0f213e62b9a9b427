/*
 * Walks a contact through assign and unassign with one bought virtual number. Setup runs
 * AddressBook, VirtualNumbers and a contact sync before the contacts screen opens, so both the
 * contact row and the number exist when the screens look for them. Each tap on the assign button
 * opens the dialog, and a tap on the number's row toggles the contact's membership. The test then
 * waits for the dialog fragment to go before it checks the profile manager and the description
 * view. Membership checks use the contact id taken from the dialog's own arguments, so they ask
 * about the same contact the dialog acted on.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static com.belbelio.android.VirtualNumbers.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.ContactDetailActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.fragments.AssignToProfileDialogFragment;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * From a contact's details the user assigns the contact to a virtual number and takes it off
 * again; the dialog ticks the number the contact is in, and the details name it.
 */
@RunWith(RobolectricTestRunner.class)
public class AssignContactToNumberTest {

    /**
     * Runs once before the test, so the servers the app and SDK call are up before any activity is
     * built.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void aContactIsAssignedToAVirtualNumberFromItsDetailsAndTakenOffAgain() throws Exception {
        AddressBook.install().add("Carol", "Client", "+44 7911 126412");
        ActivityController<MainActivityVyke> home = VirtualNumbers.home("7911126411");
        // The number is paid from credit, and BuyNumberTest shows a purchase without credit is
        // refused, so the balance is topped up before buyNumber.
        VirtualNumbers.credit("5.00");
        ZKProfile work = VirtualNumbers.buyNumber("Work line");
        // Copies the installed address book into the SDK so the contacts list has a "Carol Client"
        // row for row() to find.
        ZalteriaSDK.getContactsManager().forceSyncContact();
        MainMenuItemsActivity contacts = open(MainMenuItemsActivity.getMainMenuItemIntent(home.get(), DefaultScreenResolver.ID_CONTACTS_FRAGMENT, "Contacts"));
        row(contacts.findViewById(R.id.contact_screen_list), "Carol Client").findViewById(R.id.contactdetaillayout)
                .performClick();
        ContactDetailActivity detail = open(nextStarted(contacts));
        View description = detail.findViewById(R.id.contact_detail_contact_descriptiontv);
        // While the contact is in no virtual number, the details hide the line that names one.
        assertFalse(description.isShown());

        View assign = detail.findViewById(R.id.contact_detail_addtolist_btn);
        assertEquals(detail.getString(R.string.CONTACT_DETAIL_assign_to_profile), text(assign).trim());
        assign.performClick();
        View line = row(numbers(detail), "Work line");
        assertFalse(line.findViewById(R.id.selected_item).isShown());
        // Read while the dialog is open, because the fragment is removed once a number is picked.
        long contactId = ((AssignToProfileDialogFragment) detail.getSupportFragmentManager()
                .findFragmentByTag(AssignToProfileDialogFragment.class.getName())).getArguments().getLong("contact_id");
        line.performClick();
        // Picking a row dismisses the dialog; waiting for its fragment to go makes the checks
        // below run after the assignment has been applied.
        waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag(AssignToProfileDialogFragment.class.getName()) == null);
        assertTrue(ZalteriaSDK.getProfileManager().isContactInProfile(work, contactId));
        assertEquals(List.of("Work line"), ZalteriaSDK.getProfileManager().getAllProfileNamesForContact(contactId));
        assertTrue(description.isShown());
        assertEquals("Work line", text(description).trim());

        assign.performClick();
        line = row(numbers(detail), "Work line");
        // On the second opening the row is ticked because the contact is now in "Work line", and
        // tapping it takes the contact off again.
        assertTrue(line.findViewById(R.id.selected_item).isShown());
        line.performClick();
        waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag(AssignToProfileDialogFragment.class.getName()) == null);
        assertFalse(ZalteriaSDK.getProfileManager().isContactInProfile(work, contactId));
        assertFalse(description.isShown());
    }

    /** The virtual numbers the assign dialog lists. */
    private static ViewGroup numbers(ContactDetailActivity detail) {
        // AppDriver.dialog() gives the dialog on screen; its list_view holds one row per virtual
        // number.
        Dialog dialog = AppDriver.dialog();
        return dialog.findViewById(R.id.list_view);
    }
}
