package com.belbelio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.internal.service.sip.model.SipAccountState;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Places calls from the keypad as the user does, for the tests of the call screens. */
final class Calls {
    private static final int[] KEYS = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
            R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};

    private Calls() {
    }

    /** Waits for SIP registration and grants the call permissions the system would ask for. */
    static void ready(SdkSession session) {
        session.waitFor(() -> session.sipState == SipAccountState.REG_STATE_REGISTERED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Clears the number a new keypad screen shows again (the last one dialled) with a long press on
     * delete, types the digits and presses its call key; returns the keypad.
     */
    static MainMenuItemsActivity dial(MainActivityVyke home, String digits) {
        MainMenuItemsActivity keypad = Robolectric.buildActivity(MainMenuItemsActivity.class,
                MainMenuItemsActivity.getMainMenuItemIntent(home, DefaultScreenResolver.ID_DIALPAD_FRAGMENT, "Keypad")).setup().get();
        keypad.findViewById(R.id.dialpad_keyboard_delete_number).performLongClick();
        for (char digit : digits.toCharArray()) {
            press(keypad.findViewById(KEYS[digit - '0']));
        }
        press(keypad.findViewById(R.id.dialpad_keyboard_voip_call_imv));
        shadowOf(Looper.getMainLooper()).idle();
        return keypad;
    }

    /** Dials the callee from home, lets the callee answer, and returns the call screen once the call is up. */
    static CallInScreenActivity answered(SdkSession session, MainActivityVyke home, SdkSession.RemoteUser callee)
            throws Exception {
        ready(session);
        return answer(session, AppDriver.open(AppDriver.nextStarted(dial(home, callee.number))), callee);
    }

    /** Lets the callee answer the call the call screen placed; returns the call screen once the call is up. */
    static CallInScreenActivity answer(SdkSession session, CallInScreenActivity call, SdkSession.RemoteUser callee)
            throws Exception {
        JSONObject invite = session.await(() -> callee.receive("call"));
        String callId = invite.getJSONObject("payload").getString("call_id");
        callee.send(invite.getString("from"), "call", callId,
                new JSONObject().put("action", "answer").put("call_id", callId).put("code", 200));
        // the back icon shows once the call is up
        View back = call.findViewById(R.id.home_icon);
        session.waitFor(() -> back.getVisibility() == View.VISIBLE);
        return call;
    }

    /** The action of a relay "call" event. */
    static String action(JSONObject event) throws Exception {
        return event.getJSONObject("payload").getString("action");
    }

    /** A finger's press and release on a key. */
    static void press(View key) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
        assertTrue(key.dispatchTouchEvent(down));
        key.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
