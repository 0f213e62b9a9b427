/*
 * Places a free call from a contact's details and has the callee's phone turn it down twice.
 * reply() plays the callee: it takes the SDK's invite from the RemoteUser, answers ringing (180),
 * then rejects it with the given SIP code. After the 486 the call screen stays open, showing the
 * busy status and the Redial button, with its result already set. Its Redial starts a second call
 * screen, and the 480 on that one opens FreeCallFailDialogActivity. Finally the SDK's call history
 * is read back through a cursor, and both attempts count as sub-logs of one outgoing free call
 * log.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.ContactDetailActivity;
import com.belbelio.android.ui.activity.FreeCallFailDialogActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.ZKCallHistoryManager;
import com.zalteria.sdk.android.ZKCallLog;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.service.sip.model.SipAccountState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A free call to a contact from the contact's details screen. The callee's phone answers busy
 * (486): the call screen says so, with Redial and End. The redial fails (480): the call screen
 * opens FreeCallFailDialogActivity with the contact's free numbers. The SDK logs both calls.
 */
@RunWith(RobolectricTestRunner.class)
public class BusyOrFailedCallTest {
    /**
     * Besides polling, the session exposes sipState, which the test watches for registration.
     */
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
    public void busyCalleeIsRedialledAndTheFailedRedialOffersTheContactsFreeNumbers() throws Exception {
        // Only 126001 and 126002 get remote users; the offer after the failure is expected to list
        // those two and not 126003.
        SdkSession.RemoteUser callee = new SdkSession.RemoteUser("447911126001");
        new SdkSession.RemoteUser("447911126002");
        AddressBook.install().add("Carol", "Friend", "+44 7911 126001", "+44 7911 126002", "+44 7911 126003");
        MainActivityVyke home = AppDriver.startAtHome("7911126000");
        // The call is placed only once the SDK's SIP account is registered.
        session.waitFor(() -> session.sipState == SipAccountState.REG_STATE_REGISTERED);
        // Granted before any call screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT);
        ZalteriaSDK.getContactsManager().forceSyncContact();

        // Built and set up directly from the contacts menu intent, rather than through
        // AppDriver.open.
        MainMenuItemsActivity contacts = Robolectric.buildActivity(MainMenuItemsActivity.class,
                MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_CONTACTS_FRAGMENT, "Contacts")).setup().get();
        // One-slot array so the polling lambda can hand back the row it finds.
        ViewGroup[] row = new ViewGroup[1];
        session.waitFor(() -> (row[0] = rowOf(contacts.findViewById(R.id.contact_screen_list), "Carol Friend")) != null);
        row[0].findViewById(R.id.contactdetaillayout).performClick();
        ContactDetailActivity details = open(nextStarted(contacts));
        // "Mobile" appearing shows the contact's numbers are on screen before the free-call tap.
        session.waitFor(() -> text(details.getWindow().getDecorView()).contains("Mobile"));

        // busy: the screen stays with the busy status, Redial and End, and the number as its result
        details.findViewById(R.id.contact_detail_freecall_layout).performClick();
        CallInScreenActivity call = open(nextStarted(details));
        reply(callee, 486);
        String busy = call.getString(R.string.CALL_is_busy_title);
        View screen = call.getWindow().getDecorView();
        session.waitFor(() -> text(screen).contains(busy), () -> text(screen));
        assertTrue(text(screen), text(screen).contains(call.getString(R.string.CALL_redial_button)));
        assertFalse(call.isFinishing());
        // While still open after the busy reply, the screen has already set RESULT_OK with the
        // dialled number as its result.
        assertEquals(Activity.RESULT_OK, shadowOf(call).getResultCode());
        assertEquals("+44 7911 126001", shadowOf(call).getResultIntent().getStringExtra("PARAM_PHONE_NUMBER"));

        // the redial fails: its call screen closes and the contact's free numbers are offered
        call.findViewById(R.id.incall_screen_answerCall_layout).performClick();
        assertTrue(call.isFinishing());
        CallInScreenActivity again = open(nextStarted(call));
        reply(callee, 480);
        // A 480 makes the second call screen start the free-call fail dialog and finish.
        Intent failed = nextStarted(again);
        assertEquals(FreeCallFailDialogActivity.class.getName(), failed.getComponent().getClassName());
        assertTrue(again.isFinishing());
        FreeCallFailDialogActivity offer = open(failed);
        View dialog = AppDriver.dialog().getWindow().getDecorView();
        // The offered numbers fill in after the dialog shows, so the test polls for one of them.
        session.waitFor(() -> text(dialog).contains("126002"), () -> text(dialog));
        String offered = text(dialog);
        assertTrue(offered, offered.contains("126001"));
        assertFalse(offered, offered.contains("126003"));
        assertFalse(offer.isFinishing());

        // One outgoing FREE log with two sub-logs: the busy call and the failed redial.
        List<ZKCallLog> logs = callLogs();
        assertEquals(1, logs.size());
        assertEquals(ZKCallLog.CallLogType.OUTGOING, logs.get(0).getType());
        assertEquals(ZKTelephony.CallDestinationType.FREE, logs.get(0).getDestinationType());
        assertEquals(2, logs.get(0).getNumberOfSubCallLog());
    }

    /** The callee's phone rings and then turns the call down with the given SIP code. */
    private void reply(SdkSession.RemoteUser callee, int code) throws Exception {
        // Waits for the invite the SDK sent to the callee; its "from" and call_id address the
        // replies.
        JSONObject invite = session.await(() -> callee.receive("call"));
        assertEquals("invite", invite.getJSONObject("payload").getString("action"));
        String caller = invite.getString("from");
        String callId = invite.getJSONObject("payload").getString("call_id");
        // Each reply reuses the invite's call id, first ringing with 180 and then the reject
        // carrying the given code.
        callee.send(caller, "call", callId, new JSONObject().put("action", "ringing").put("call_id", callId).put("code", 180));
        callee.send(caller, "call", callId, new JSONObject().put("action", "reject").put("call_id", callId).put("code", code));
    }

    private static List<ZKCallLog> callLogs() {
        ZKCallHistoryManager history = ZalteriaSDK.getCallHistoryManager();
        List<ZKCallLog> logs = new ArrayList<>();
        // Try-with-resources closes the cursor; each row becomes one ZKCallLog.
        try (Cursor c = history.queryCallLogs()) {
            while (c.moveToNext()) {
                logs.add(history.readCallLogFromCursor(c));
            }
        }
        return logs;
    }

    /**
     * Matches the contact name view exactly, not by contains, skips rows without that view, and
     * returns null while the row is absent so callers can poll.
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
