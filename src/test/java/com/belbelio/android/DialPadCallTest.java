package com.belbelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.internal.service.sip.model.SipAccountState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J12 + J14: a registered user dials another user's number on the keypad, the call screen shows
 * the call once the other side answers over the relay, and its mute and end buttons act on the call.
 */
@RunWith(RobolectricTestRunner.class)
public class DialPadCallTest {
    private static final int[] KEYS = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
            R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};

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
    public void numberDialledOnTheKeypadIsAnsweredMutedAndEnded() throws Exception {
        SdkSession.RemoteUser callee = new SdkSession.RemoteUser("447911125001");
        MainActivityVyke home = AppDriver.startAtHome("7911125000");
        session.waitFor(() -> session.sipState == SipAccountState.REG_STATE_REGISTERED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT);

        MainMenuItemsActivity keypad = Robolectric.buildActivity(MainMenuItemsActivity.class,
                MainMenuItemsActivity.getMainMenuItemIntent(home, 3, "Keypad")).setup().get();
        for (char digit : callee.number.toCharArray()) {
            press(keypad.findViewById(KEYS[digit - '0']));
        }
        press(keypad.findViewById(R.id.dialpad_keyboard_voip_call_imv));
        Intent started = AppDriver.nextStarted(keypad);
        assertEquals(CallInScreenActivity.class.getName(), started.getComponent().getClassName());
        CallInScreenActivity call = AppDriver.open(started);

        JSONObject invite = session.await(() -> callee.receive("call"));
        assertEquals("invite", invite.getJSONObject("payload").getString("action"));
        String caller = invite.getString("from");
        String callId = invite.getJSONObject("payload").getString("call_id");
        callee.send(caller, "call", callId, new JSONObject().put("action", "ringing").put("call_id", callId).put("code", 180));
        callee.send(caller, "call", callId, new JSONObject().put("action", "answer").put("call_id", callId).put("code", 200));
        View connecting = call.findViewById(R.id.rl_call_connecting_overlay);
        View options = call.findViewById(R.id.incall_screen_optionpad_view);
        session.waitFor(() -> connecting.getVisibility() == View.GONE && options.isShown());

        View mute = call.findViewById(R.id.call_option_pad_layout_mute);
        mute.performClick();
        session.waitFor(() -> true);
        assertEquals(R.drawable.btn_call_mute_selected_bg, shadowOf(mute.getBackground()).getCreatedFromResId());

        call.findViewById(R.id.incall_screen_endCall_layout).performClick();
        assertEquals("hangup", session.await(() -> callee.receive("call")).getJSONObject("payload").getString("action"));
        session.waitFor(call::isFinishing);
        assertFalse(ZalteriaCallManager.getInstance().isInCall());
    }

    /** A finger's press and release on a keypad key. */
    private static void press(View key) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
        assertTrue(key.dispatchTouchEvent(down));
        key.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
