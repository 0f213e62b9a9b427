/*
 * Covers how calls start and when the keypad refuses one. A synced address-book contact that the
 * server knows as an app user shows a free-call button on its details screen. That button opens
 * the call screen with the contact's name and sends an invite. While that call is up, dialling a
 * second number only toasts a refusal. After hangup and the call manager reporting no call, a
 * number typed with a leading 00 starts the call screen and invites the callee.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.Calls.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.ContactDetailActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.zalteria.sdk.android.ZalteriaSDK;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A contact's details call an app user on the call screen; while that call is up the keypad
 * refuses a second call with the app's message; once it has ended, a number dialled with the
 * international 00 prefix is placed rather than refused as unsupported, and reaches its callee.
 */
@RunWith(RobolectricTestRunner.class)
public class CallEntryPointsTest {
    private final SdkSession session = new SdkSession();

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void contactDetailsCallAnAppUserAndTheKeypadRefusesASecondCall() throws Exception {
        SdkSession.RemoteUser carol = new SdkSession.RemoteUser("447911126611");
        SdkSession.RemoteUser dave = new SdkSession.RemoteUser("447911126612");
        // The address book stores Carol in spaced international form while her relay user is bare
        // digits, so the free-call button below appears only if the app matches the two after
        // forceSyncContact.
        AddressBook.install().add("Carol", "Callee", "+44 7911 126611");
        MainActivityVyke home = AppDriver.startAtHome("7911126610");
        ZalteriaSDK.getContactsManager().forceSyncContact();
        // Waits for SIP registration and grants RECORD_AUDIO and BLUETOOTH_CONNECT before any call
        // is placed.
        Calls.ready(session);

        MainMenuItemsActivity contacts = open(MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_CONTACTS_FRAGMENT, "Contacts"));
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand back the row it found.
        ViewGroup[] row = new ViewGroup[1];
        session.waitFor(() -> (row[0] = rowOf(contacts.findViewById(R.id.contact_screen_list), "Carol Callee")) != null);
        row[0].findViewById(R.id.contactdetaillayout).performClick();
        ContactDetailActivity detail = open(nextStarted(contacts));
        // the server knows Carol as an app user, so she is called for free rather than invited
        session.waitFor(() -> !detail.findViewById(R.id.contact_detail_invite).isShown()
                && detail.findViewById(R.id.contact_detail_freecall_layout).isShown());
        detail.findViewById(R.id.contact_detail_freecall_layout).performClick();
        Intent started = nextStarted(detail);
        assertEquals(CallInScreenActivity.class.getName(), started.getComponent().getClassName());
        // The contact's display name travels to the call screen as an extra, and the screen's text
        // must show it.
        assertEquals("Carol Callee", started.getStringExtra(InCallFragment.ARG_CONTACT_NAME));
        CallInScreenActivity call = open(started);
        assertTrue(text(call.getWindow().getDecorView()).contains("Carol Callee"));
        assertEquals("invite", action(session.await(() -> carol.receive("call"))));

        // A second call while Carol's is up: the keypad shows the refusal toast, starts no
        // activity and stays open.
        MainMenuItemsActivity keypad = Calls.dial(home, dave.number);
        assertEquals("Secondary call is not supported", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(keypad).getNextStartedActivity());
        assertFalse(keypad.isFinishing());

        call.findViewById(R.id.incall_screen_endCall_layout).performClick();
        assertEquals("hangup", action(session.await(() -> carol.receive("call"))));
        // The next dial must wait until the call manager reports no call, or it would be refused
        // like Dave's first attempt.
        session.waitFor(() -> !ZalteriaCallManager.getInstance().isInCall());

        // the 00 international prefix is stripped before the supported prefixes are matched
        MainMenuItemsActivity international = Calls.dial(home, "00" + dave.number);
        Intent placed = nextStarted(international);
        // The latest toast is the failure message, so if the dial was refused instead of placed,
        // its text is reported.
        assertNotNull(ShadowToast.getTextOfLatestToast(), placed);
        assertEquals(CallInScreenActivity.class.getName(), placed.getComponent().getClassName());
        // The number extra keeps the digits as typed, 00 included.
        assertEquals("00" + dave.number, placed.getStringExtra(InCallFragment.ARG_MOBILE_NUMBER));
        assertEquals("invite", action(session.await(() -> dave.receive("call"))));
    }

    /**
     * Scans only the children the list has laid out now and returns null otherwise, so the
     * caller's waitFor retries until the row appears. Rows without a tvContactName view are
     * skipped, and contentEquals compares the shown CharSequence directly.
     */
    private static ViewGroup rowOf(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView shown = row.findViewById(R.id.tvContactName);
            if (shown != null && name.contentEquals(shown.getText())) {
                return (ViewGroup) row;
            }
        }
        return null;
    }
}
