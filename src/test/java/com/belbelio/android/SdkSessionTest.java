package com.belbelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.belbelio.android.util.Utility;
import com.jaltebex.VykeApplication;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZKTelephonyHelper;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.service.sip.model.SipAccountState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as the app starts it (VykeApplication runs ZalteriaSDK.start), with the stand-in server
 * and the jeventsip stand-in: a user registers and logs in through the SDK's account manager,
 * then calls and chats with a user on another phone, whose side talks to the server's relay.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest {
    private final CallEvents events = new CallEvents();
    private SdkSession session;

    @BeforeClass
    public static void startServer() throws Exception {
        StandIns.start();
    }

    @Before
    public void setUp() {
        session = new SdkSession();
        // the user grants the microphone, as the call screens ask before the first call
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        ZalteriaCallManager.getInstance().unRegisterCallStateListener(events);
        session.close();
    }

    @Test
    public void loginRegistersSipAndConnectsChat() {
        assertSame(RuntimeEnvironment.getApplication(), VykeApplication.getApplication());
        assertSame(RuntimeEnvironment.getApplication(), ZalteriaSDK.getApplicationContext());

        session.registerAndLogIn("46701110001", "SE");

        session.waitFor(() -> session.sipState == SipAccountState.REG_STATE_REGISTERED
                && ZalteriaSDK.getIMManager().hasIMConnection());
        assertEquals("46701110001", ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber());
    }

    @Test
    public void callIsAnsweredByTheRemoteUserAndEnded() throws Exception {
        SdkSession.RemoteUser callee = new SdkSession.RemoteUser("46701110003");
        session.registerAndLogIn("46701110002", "SE");
        session.waitFor(() -> session.sipState == SipAccountState.REG_STATE_REGISTERED);
        ZalteriaCallManager calls = ZalteriaCallManager.getInstance();
        calls.registerCallStateListener(events);

        calls.makeCall(callee.number, false);
        JSONObject invite = session.await(() -> callee.receive("call"));
        assertEquals("invite", invite.getJSONObject("payload").getString("action"));
        String caller = invite.getString("from");
        String callId = invite.getJSONObject("payload").getString("call_id");
        callee.send(caller, "call", callId, new JSONObject().put("action", "ringing").put("call_id", callId).put("code", 180));
        session.waitFor(() -> events.last(ZKTelephony.TelephonyEventType.StartRinging) != null, events::types);
        callee.send(caller, "call", callId, new JSONObject().put("action", "answer").put("call_id", callId).put("code", 200));
        session.waitFor(() -> events.last(ZKTelephony.TelephonyEventType.InCall) != null, events::types);
        assertEquals(ZKTelephony.MediaState.ACTIVE, ZKTelephonyHelper.getMediaState(events.last(ZKTelephony.TelephonyEventType.InCall)));
        assertTrue(calls.isInCall());

        calls.endCall();
        session.waitFor(() -> events.last(ZKTelephony.TelephonyEventType.CallEnded) != null, events::types);
        assertEquals("hangup", session.await(() -> callee.receive("call")).getJSONObject("payload").getString("action"));
        assertFalse(calls.isInCall());
    }

    @Test
    public void incomingCallIsAnsweredAndEndedByTheCaller() throws Exception {
        SdkSession.RemoteUser caller = new SdkSession.RemoteUser("46701110007");
        session.registerAndLogIn("46701110006", "SE");
        session.waitFor(() -> session.sipState == SipAccountState.REG_STATE_REGISTERED);
        ZalteriaCallManager calls = ZalteriaCallManager.getInstance();
        calls.registerCallStateListener(events);

        // the invite as the caller's SIP stack sends it; the app's broadcast receiver takes the call
        caller.send("46701110006", "call", "c1", new JSONObject().put("action", "invite").put("call_id", "c1")
                .put("video", false).put("headers", new JSONObject()));
        session.waitFor(calls::isInCall);
        assertEquals("ringing", session.await(() -> caller.receive("call")).getJSONObject("payload").getString("action"));

        calls.answerCall();
        assertEquals("answer", session.await(() -> caller.receive("call")).getJSONObject("payload").getString("action"));
        session.waitFor(() -> events.last(ZKTelephony.TelephonyEventType.InCall) != null, events::types);
        assertEquals(ZKTelephony.MediaState.ACTIVE, ZKTelephonyHelper.getMediaState(events.last(ZKTelephony.TelephonyEventType.InCall)));

        caller.send("46701110006", "call", "c1", new JSONObject().put("action", "hangup").put("call_id", "c1"));
        session.waitFor(() -> events.last(ZKTelephony.TelephonyEventType.CallEnded) != null, events::types);
        assertFalse(calls.isInCall());
    }

    @Test
    public void chatMessageIsSentAndOneIsReceived() throws Exception {
        SdkSession.RemoteUser friend = new SdkSession.RemoteUser("46701110005");
        session.registerAndLogIn("46701110004", "SE");
        session.waitFor(() -> ZalteriaSDK.getIMManager().hasIMConnection());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utility.sendMessage(activity, 0, "Friend", "+" + friend.number, "hello over the relay", true);

        JSONObject sent = session.await(() -> friend.receive("message"));
        JSONObject payload = sent.getJSONObject("payload");
        assertEquals("hello over the relay", payload.getString("body"));
        // the chat the app's sendMessage composed: composing it again gives the same one
        ZKParticipant participant = new ZKParticipant();
        participant.setDisplayName("Friend");
        participant.setMobileNumber("+" + friend.number);
        ArrayList<ZKParticipant> participants = new ArrayList<>();
        participants.add(participant);
        ZKChat chat = ZalteriaSDK.getIMManager().getChatById(ZalteriaSDK.getIMManager().composeChatWithParticipants(participants));
        assertNotNull(chat);
        session.waitFor(() -> state(chat, ZKMessage.ZKMessageSenderType.Self) == ZKMessage.ZKMessageState.Sent,
                () -> state(chat, ZKMessage.ZKMessageSenderType.Self));

        friend.send(sent.getString("from"), "receipt", "r1",
                new JSONObject().put("type", "delivered").put("msg_id", payload.getString("msg_id")));
        session.waitFor(() -> state(chat, ZKMessage.ZKMessageSenderType.Self) == ZKMessage.ZKMessageState.Delivered,
                () -> state(chat, ZKMessage.ZKMessageSenderType.Self));

        friend.send(sent.getString("from"), "message", "m2", new JSONObject().put("msg_id", "m2")
                .put("body", "hello back").put("chat_type", "chat").put("receipt", true)
                .put("created", System.currentTimeMillis()));
        session.waitFor(() -> {
            List<ZKMessage> in = chat.getLatestMessages(ZKMessage.ZKMessageSenderType.Others, 5);
            return in != null && !in.isEmpty() && "hello back".equals(in.get(0).getBody());
        });
    }

    private static ZKMessage.ZKMessageState state(ZKChat chat, ZKMessage.ZKMessageSenderType sender) {
        List<ZKMessage> messages = chat.getLatestMessages(sender, 1);
        return messages == null || messages.isEmpty() ? null : messages.get(0).getState();
    }

    /** The telephony events as ZalteriaCallManager hands them to the call screens. */
    private static final class CallEvents implements ZalteriaCallManager.CallStatusListener {
        private final List<Intent> seen = new ArrayList<>();

        @Override
        public void statusChange(Intent intent) {
            seen.add(intent);
        }

        @Override
        public void updateCallTime(String time) {
        }

        @Override
        public void receivedSecondaryCall(String phoneNumber) {
        }

        Intent last(ZKTelephony.TelephonyEventType type) {
            Intent found = null;
            for (Intent i : seen) {
                if (ZKTelephonyHelper.getEventType(i) == type) {
                    found = i;
                }
            }
            return found;
        }

        List<String> types() {
            List<String> names = new ArrayList<>();
            for (Intent i : seen) {
                names.add(ZKTelephonyHelper.getEventType(i) + "/" + ZKTelephonyHelper.getMediaState(i));
            }
            return names;
        }
    }
}
