/*
 * Runs a missed call through the SDK session and the recent calls screen. A remote user invites
 * and hangs up while the app is in the background. The test then opens what the resulting
 * notification points at and drives one list row through call back, block and delete. Each step
 * waits on state that arrives asynchronously through session.waitFor or session.await. The call
 * log is read straight from the SDK's call history cursor, so it can be compared with the list.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.ZKCallHistoryManager;
import com.zalteria.sdk.android.ZKCallLog;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.service.sip.model.SipAccountState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A call that rings out while the app is in the background is notified as missed; the
 * notification opens the recent calls (screen 4), which list it; the user calls back from the row,
 * blocks the number from the row's menu and deletes the row.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentCallsTest {
    /**
     * National form of the user's number; the caller addresses it with the 44 prefix.
     */
    private static final String USER = "7911126030";
    /**
     * One session per test, closed after each test so the next starts fresh.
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
    public void missedCallIsNotifiedListedCalledBackBlockedAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        SdkSession.RemoteUser caller = new SdkSession.RemoteUser("447911126031");
        AppDriver.startAtHome(USER);
        // The invite below is sent only once the app is registered, and registration is reached
        // before the app goes home.
        session.waitFor(() -> session.sipState == SipAccountState.REG_STATE_REGISTERED);
        AppDriver.pressHome();
        // One second of main-looper time passes so the app's move to the background is done before
        // the foreground check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ZalteriaSDK.isAppInForeground());

        // in the background the call rings as a notification, and the caller gives up
        caller.send("44" + USER, "call", "m1", new JSONObject().put("action", "invite").put("call_id", "m1")
                .put("video", false).put("headers", new JSONObject()));
        // The first event back on the call channel must be ringing, the reply to the invite. Only
        // after that does the hangup turn the call into a missed one.
        assertEquals("ringing", action(session.await(() -> caller.receive("call"))));
        caller.send("44" + USER, "call", "m1", new JSONObject().put("action", "hangup").put("call_id", "m1"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // await repeats the helper until it returns non-null, the intent behind the missed-call
        // notification.
        Intent tapped = session.await(() -> missedCallNotification(notifications));
        // Exactly one log entry must exist, and it must be of type MISSED.
        List<ZKCallLog> logs = callLogs();
        assertEquals(1, logs.size());
        assertEquals(ZKCallLog.CallLogType.MISSED, logs.get(0).getType());

        // the notification opens home, which opens the recent calls
        MainActivityVyke home = open(tapped);
        // Opening home from the notification's intent makes home start the recents screen, which
        // nextStarted returns.
        MainMenuItemsActivity recents = open(nextStarted(home));
        // back in the foreground the SDK registers again (it let go of SIP after the call in the background)
        session.waitFor(() -> session.sipState == SipAccountState.REG_STATE_REGISTERED);
        ListView list = recents.findViewById(R.id.recentcall_listView);
        // Waits for exactly one row, the missed call.
        session.waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        String shown = text(row);
        assertTrue(shown, shown.contains("447911126031"));
        TextView name = row.findViewById(R.id.recent_call_row_contact_name_tv);
        // A missed call's name is drawn in the alert red colour.
        assertEquals(recents.getColor(R.color.alert_red_text_color), name.getCurrentTextColor());
        // Showing the recents marks the missed call as seen and removes its notification; both are
        // checked.
        assertEquals(0, ZalteriaSDK.getCallHistoryManager().getAllUnseenMissedCallLogs().size());
        assertNull(missedCallNotification(notifications));

        // call back from the row
        row.findViewById(R.id.recent_call_main_row).performClick();
        // The row tap starts the call screen, and the caller must get an invite for the call back.
        CallInScreenActivity call = open(nextStarted(recents));
        assertEquals("invite", action(session.await(() -> caller.receive("call"))));
        call.findViewById(R.id.incall_screen_endCall_layout).performClick();
        assertEquals("hangup", action(session.await(() -> caller.receive("call"))));
        // Ending the call must send hangup, and then the call screen finishes.
        session.waitFor(call::isFinishing);

        // block from the row's menu
        row.findViewById(R.id.recent_call_rowadd_contact_layout).performClick();
        // The row's add-contact layout opens a popup. Its entry is found by the localized block
        // label, so the test follows the string resource.
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        String block = recents.getString(R.string.CONVERSATION_block_number_btn);
        itemLabelled(menu, block).performClick();
        // Blocking reaches the IM manager asynchronously, and the popup must be closed afterwards.
        session.waitFor(() -> ZalteriaSDK.getIMManager().isPhoneNumberBlocked("447911126031"));
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());

        // delete the row
        row.findViewById(R.id.delete_btn_container).performClick();
        // Deleting must empty both the SDK's call log and the list. Both are waited for, then
        // asserted once more so a failure names the part that differs.
        session.waitFor(() -> callLogs().isEmpty() && list.getChildCount() == 0);
        assertTrue(callLogs().isEmpty());
        assertEquals(0, list.getChildCount());
    }

    /** What the missed-call notification opens when tapped, or null while none shows. */
    private static Intent missedCallNotification(NotificationManager notifications) {
        // Scans every posted notification and returns the first whose content intent carries a
        // true intent_is_missed_call extra.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            Intent opens = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            if (opens != null && opens.getBooleanExtra("intent_is_missed_call", false)) {
                return opens;
            }
        }
        return null;
    }

    private static String action(JSONObject event) throws Exception {
        // Call events nest the action under payload.
        return event.getJSONObject("payload").getString("action");
    }

    private static List<ZKCallLog> callLogs() {
        ZKCallHistoryManager history = ZalteriaSDK.getCallHistoryManager();
        List<ZKCallLog> logs = new ArrayList<>();
        // Every cursor row is read into a list; try-with-resources closes the cursor even when
        // reading throws.
        try (Cursor c = history.queryCallLogs()) {
            while (c.moveToNext()) {
                logs.add(history.readCallLogFromCursor(c));
            }
        }
        return logs;
    }

    private static View itemLabelled(View menu, String label) {
        View found = find(menu, label);
        if (found == null) {
            // The error lists the menu's whole text so a failure shows which labels were there.
            throw new AssertionError("no item \"" + label + "\" in:\n" + text(menu));
        }
        return found;
    }

    /**
     * Depth-first search: a view is tested before its children, and the first TextView whose text
     * equals the label wins.
     */
    private static View find(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
