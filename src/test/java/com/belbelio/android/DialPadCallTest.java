package com.belbelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A registered user dials another user's number on the keypad, the call screen shows
 * it ringing and, once the other side answers over the relay, the call's running time; its mute and
 * end buttons act on the call, and the next number dialled then reaches its callee too.
 */
@RunWith(RobolectricTestRunner.class)
public class DialPadCallTest {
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
        Calls.ready(session);

        Intent started = AppDriver.nextStarted(Calls.dial(home, callee.number));
        assertEquals(CallInScreenActivity.class.getName(), started.getComponent().getClassName());
        CallInScreenActivity call = AppDriver.open(started);
        // the keypad's call goes out as a phone-network call, so it is not labelled free
        TextView keypadStatus = call.findViewById(R.id.call_keypad_callduration_tv);
        assertEquals(call.getString(R.string.CALL_progress_connecting), keypadStatus.getText().toString());

        JSONObject invite = session.await(() -> callee.receive("call"));
        assertEquals("invite", invite.getJSONObject("payload").getString("action"));
        String caller = invite.getString("from");
        String callId = invite.getJSONObject("payload").getString("call_id");
        callee.send(caller, "call", callId, new JSONObject().put("action", "ringing").put("call_id", callId).put("code", 180));
        TextView status = call.findViewById(R.id.call_header_callduration_tv);
        String ringing = call.getString(R.string.CALL_ringing_status);
        session.waitFor(() -> ringing.contentEquals(status.getText()));
        callee.send(caller, "call", callId, new JSONObject().put("action", "answer").put("call_id", callId).put("code", 200));
        View connecting = call.findViewById(R.id.rl_call_connecting_overlay);
        View options = call.findViewById(R.id.incall_screen_optionpad_view);
        View back = call.findViewById(R.id.home_icon); // shows once the call is up
        session.waitFor(() -> connecting.getVisibility() == View.GONE && options.isShown()
                && back.getVisibility() == View.VISIBLE);
        // the status gives way to the call's running time
        session.waitFor(() -> status.getText().toString().matches("00:0[2-9]"), status::getText);

        View mute = call.findViewById(R.id.call_option_pad_layout_mute);
        mute.performClick();
        session.waitFor(() -> true);
        assertEquals(R.drawable.btn_call_mute_selected_bg, shadowOf(mute.getBackground()).getCreatedFromResId());

        call.findViewById(R.id.incall_screen_endCall_layout).performClick();
        assertEquals("hangup", session.await(() -> callee.receive("call")).getJSONObject("payload").getString("action"));
        session.waitFor(call::isFinishing);
        assertFalse(ZalteriaCallManager.getInstance().isInCall());

        // the next call from the keypad reaches the next callee
        SdkSession.RemoteUser next = new SdkSession.RemoteUser("447911125002");
        AppDriver.nextStarted(Calls.dial(home, next.number));
        assertEquals("invite", Calls.action(session.await(() -> next.receive("call"))));
    }
}
