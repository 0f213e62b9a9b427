/*
 * Tests a credit transfer between two app users. Rita is registered as a remote user and Nora is
 * not, so once contacts sync only Rita counts as a free contact and appears on the transfer list.
 * With the balance topped up to 6.00, the test tries three amounts. "." brings a validation toast,
 * 10 brings the insufficient-balance dialog and leaves the server balance unchanged, and 2.50
 * moves credit, leaving 3.50 and 2.50 on the server.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.dialog;
import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.tap;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.zalteria.sdk.android.ZalteriaSDK;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Server;

/**
 * Transfer lists the contacts who use the app; an amount that is no number is asked for again,
 * one above the balance is refused with the buy prompt, and a smaller one moves from this user's
 * credit to the other user's on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditTransferTest {
    private final SdkSession session = new SdkSession();

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void creditMovesToAnotherUserAndAnAmountAboveTheBalanceIsRefused() throws Exception {
        // Creating the remote user registers Rita's number, so she alone matches an app user; Nora
        // stays a plain contact.
        new SdkSession.RemoteUser("447911126505");
        AddressBook book = AddressBook.install();
        book.add("Rita", "Remote", "+44 7911 126505");
        book.add("Nora", "Nouser", "+44 7911 126509");
        MainActivityVyke home = AppDriver.home("7911126504");
        ZalteriaSDK.getContactsManager().forceSyncContact();
        session.waitFor(() -> {
            // The cursor is closed on every poll by try-with-resources; exactly one free contact
            // means Rita was matched and Nora was not.
            try (Cursor free = ZalteriaSDK.getContactsManager().queryAllFreeContacts()) {
                return free != null && free.getCount() == 1;
            }
        });
        Vouchers.topUp("TRANSFER-6", "6.00");
        // The app's cached balance must reach 6 before the transfer screen is opened; 6 is exactly
        // representable, so the == check on the float holds.
        session.waitFor(() -> Session.getInstance().balanceInfo != null
                && Session.getInstance().balanceInfo.getBalanceValue() == 6f);

        home.findViewById(R.id.btnAdd).performClick();
        Activity menu = open(nextStarted(home));
        menu.findViewById(R.id.credits_transfer).performClick();
        Activity contacts = open(nextStarted(menu));
        ListView list = contacts.findViewById(R.id.list);
        // The transfer list shows only app users, so it has just Rita's row.
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The row is built straight from the adapter, so its views can be read and clicked.
        View rita = list.getAdapter().getView(0, null, list);
        assertEquals("Rita Remote", ((TextView) rita.findViewById(R.id.home_edit_group_main_row_contactname)).getText().toString());
        rita.findViewById(R.id.home_edit_group_main_row_contact_container).performClick();
        Activity transfer = open(nextStarted(contacts));
        String shown = text(transfer.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Rita Remote") && shown.contains("6.00 USD"));

        EditText amount = transfer.findViewById(R.id.credit_transfer_amount);
        // "." parses as no number and gets the validation toast.
        amount.setText(".");
        transfer.findViewById(R.id.transfer_button).performClick();
        assertEquals(transfer.getString(R.string.CREDITS_TRANSFER_validate_amount), ShadowToast.getTextOfLatestToast());

        // 10 is above the 6.00 balance, so the buy prompt appears, and cancelling it leaves the
        // server balance at 6.00.
        amount.setText("10");
        transfer.findViewById(R.id.transfer_button).performClick();
        String refused = text(dialog().getWindow().getDecorView());
        assertTrue(refused, refused.contains(transfer.getString(R.string.BUNDLES_Insufficient_balance_msg)));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), transfer.getString(R.string.COMMON_cancel));
        assertEquals("6.00", Server.balanceOf("447911126504"));

        // Dialogs are reset so the next dialog found is the transfer's confirmation.
        ShadowDialog.reset();
        // 2.50 fits the balance; after OK, the server shows 6.00 − 2.50 = 3.50 for the sender and
        // 2.50 for Rita.
        amount.setText("2.50");
        transfer.findViewById(R.id.transfer_button).performClick();
        tap(dialog().getWindow().getDecorView(), transfer.getString(R.string.COMMON_ok));
        waitFor(() -> text(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(transfer.getString(R.string.CREDITS_Successfull_transfer_msg)));
        assertEquals("3.50", Server.balanceOf("447911126504"));
        assertEquals("2.50", Server.balanceOf("447911126505"));
    }
}
