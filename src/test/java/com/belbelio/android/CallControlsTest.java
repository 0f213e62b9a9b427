/*
 * Drives an answered call through its option pad and keypad. Each control is checked by the relay
 * "call" event the callee receives, and then by local state or drawables. The hold button sends
 * hold and unhold and flips the call manager's local-hold flag. The keypad sends one dtmf event
 * per key. After the call screen is left, the contacts screen's call bar starts a new call screen
 * that still controls the same call, and its end button hangs up.
 */
package com.belbelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * In an answered call the hold button puts the other side on hold and takes it off again,
 * the keypad's keys reach the other side as DTMF digits, and the call bar of another screen leads
 * back to a call screen whose controls still act on the call.
 */
@RunWith(RobolectricTestRunner.class)
public class CallControlsTest {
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
    public void holdKeypadDigitsAndTheCallBarActOnTheAnsweredCall() throws Exception {
        SdkSession.RemoteUser callee = new SdkSession.RemoteUser("447911126601");
        MainActivityVyke home = AppDriver.startAtHome("7911126600");
        CallInScreenActivity call = Calls.answered(session, home, callee);

        View hold = call.findViewById(R.id.call_option_pad_layout_hold);
        hold.performClick();
        // Each click must yield exactly one "call" event at the callee. Calls.action reads
        // payload.action, so the request is seen leaving the app before the local hold flag is
        // polled.
        assertEquals("hold", Calls.action(session.await(() -> callee.receive("call"))));
        session.waitFor(() -> ZalteriaCallManager.getInstance().isCallLocalHold());
        // The selected background marks the held state, and unhold returns the button to
        // btn_dialpad_bg.
        assertEquals(R.drawable.btn_call_option_pad_selected_bg, shadowOf(hold.getBackground()).getCreatedFromResId());
        hold.performClick();
        assertEquals("unhold", Calls.action(session.await(() -> callee.receive("call"))));
        session.waitFor(() -> !ZalteriaCallManager.getInstance().isCallLocalHold());
        assertEquals(R.drawable.btn_dialpad_bg, shadowOf(hold.getBackground()).getCreatedFromResId());

        call.findViewById(R.id.call_option_pad_layout_keypad).performClick();
        assertTrue(call.findViewById(R.id.incall_screen_keypadpad_view).isShown());
        // Calls.press sends a real down/up touch pair and asserts the down is consumed, while the
        // hash key is clicked instead. Each key produces its own dtmf event with a single digit,
        // while the field above the keypad accumulates them, here "1", "2", "#" into "12#".
        Calls.press(call.findViewById(R.id.callBtnOne));
        assertEquals("1", digits(session.await(() -> callee.receive("call"))));
        Calls.press(call.findViewById(R.id.callBtnTwo));
        assertEquals("2", digits(session.await(() -> callee.receive("call"))));
        call.findViewById(R.id.dialpad_keyboard_hash).performClick();
        assertEquals("#", digits(session.await(() -> callee.receive("call"))));
        assertEquals("12#", ((TextView) call.findViewById(R.id.call_keypad_dialnumbertv)).getText().toString());
        call.findViewById(R.id.btnHideKeypad).performClick();
        assertTrue(call.findViewById(R.id.incall_screen_optionpad_view).isShown());

        // the back icon leaves the call screen; the bar of another screen brings it back
        call.findViewById(R.id.home_icon).performClick();
        // Finishing the call screen does not end the call: the contacts screen built next still
        // shows the call bar with the callee's number.
        assertTrue(call.isFinishing());
        MainMenuItemsActivity contacts = Robolectric.buildActivity(MainMenuItemsActivity.class,
                MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_CONTACTS_FRAGMENT, "Contacts")).setup().get();
        View bar = contacts.findViewById(R.id.call_top_bar_view);
        assertTrue(bar.isShown());
        // The bar's full text is the failure message, so a missing number shows what the bar held
        // instead.
        assertTrue(AppDriver.text(bar), AppDriver.text(bar).contains(callee.number));
        bar.performClick();
        Intent back = AppDriver.nextStarted(contacts);
        assertEquals(CallInScreenActivity.class.getName(), back.getComponent().getClassName());
        CallInScreenActivity again = AppDriver.open(back);
        // A call screen reopened for a call already up must hide the connecting overlay and show
        // the option pad straight away. Its hold button must still reach the callee.
        assertEquals(View.GONE, again.findViewById(R.id.rl_call_connecting_overlay).getVisibility());
        assertTrue(again.findViewById(R.id.incall_screen_optionpad_view).isShown());
        again.findViewById(R.id.call_option_pad_layout_hold).performClick();
        assertEquals("hold", Calls.action(session.await(() -> callee.receive("call"))));

        // Ending the call sends hangup; the reopened screen then finishes on its own, so it is
        // polled.
        again.findViewById(R.id.incall_screen_endCall_layout).performClick();
        assertEquals("hangup", Calls.action(session.await(() -> callee.receive("call"))));
        session.waitFor(again::isFinishing);
    }

    /** The digits of a relay "dtmf" call event. */
    private static String digits(JSONObject event) throws Exception {
        // Fails on any event other than dtmf, so a hold or hangup arriving out of order is
        // reported rather than read as digits.
        assertEquals("dtmf", Calls.action(event));
        return event.getJSONObject("payload").getString("digits");
    }
}
