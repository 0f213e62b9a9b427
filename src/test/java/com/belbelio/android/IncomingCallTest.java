/*
 * Tests an incoming voice call end to end from the caller's side: a remote user sends "invite" and
 * "hangup" events over the relay, the test plays the user on the started call screen or on the
 * notification, and it checks each step by the call event the caller gets back ("ringing",
 * "answer", "reject"). StandIns.start() runs once for the class, while each test gets its own
 * SdkSession, closed after it. Invites are sent only after the SIP account has registered, and the
 * second call comes only after the first has ended and the app has gone to the background.
 */
package com.belbelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.service.sip.model.SipAccountState;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A registered user at home is called by a user on another phone through the stand-in relay: the
 * invite goes through ZalteriaBroadcastReceiver and ZalteriaCallManager to the call screen, which
 * the user answers and the caller ends; with the app in the background a second call rings as a
 * heads-up notification, whose Decline button declines it.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * The user's UK mobile number without the country code; the relay address is "44" + USER, as
     * invite and the hangup build it.
     */
    private static final String USER = "7911125100";
    /**
     * Gives the test its waitFor and await and the SIP state it watches; a new one for each test
     * instance.
     */
    private final SdkSession session = new SdkSession();

    @BeforeClass
    public static void startServer() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void callIsAnsweredOnTheCallScreenAndTheNextIsDeclinedFromTheNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the app starts, as the user does when the system asks.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        SdkSession.RemoteUser caller = new SdkSession.RemoteUser("447911125101");
        AppDriver.startAtHome(USER);
        // No invite is sent until the SIP account is registered.
        session.waitFor(() -> session.sipState == SipAccountState.REG_STATE_REGISTERED);

        // in the foreground the receiver opens the call screen with the incoming call's extras
        invite(caller, "c1");
        // A one-element array lets the lambda keep the intent it pulled, since a lambda may only
        // capture effectively final locals; each poll takes one started activity, so any started
        // before the call screen is passed over.
        Intent[] next = new Intent[1];
        session.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && CallInScreenActivity.class.getName().equals(next[0].getComponent().getClassName()));
        Intent started = next[0];
        assertEquals(CallInScreenActivity.class.getName(), started.getComponent().getClassName());
        // The default is false, so an intent without the extra fails here.
        assertTrue(started.getBooleanExtra(InCallFragment.ARG_IS_INCOMING, false));
        // On the invite the app tells the caller it is ringing; await waits for the caller's next
        // "call" event.
        assertEquals("ringing", action(session.await(() -> caller.receive("call"))));
        // The screen is built from the started intent so it gets the same extras as the launch the
        // receiver made.
        ActivityController<CallInScreenActivity> call = Robolectric.buildActivity(CallInScreenActivity.class, started).setup();
        CallInScreenActivity screen = call.get();
        View answer = screen.findViewById(R.id.incall_screen_answerCall_layout);
        assertEquals(View.VISIBLE, answer.getVisibility());

        answer.performClick();
        assertEquals("answer", action(session.await(() -> caller.receive("call"))));
        View connecting = screen.findViewById(R.id.rl_call_connecting_overlay);
        // The connecting overlay going away marks the answered call as connected; only then are
        // the answer and end buttons checked.
        session.waitFor(() -> connecting.getVisibility() == View.GONE);
        assertEquals(View.GONE, answer.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.incall_screen_endCall_layout).getVisibility());

        // the phone is turned during the call: the recreated screen keeps the one restored call view
        call.recreate();
        screen = call.get();
        assertEquals(1, ((FrameLayout) screen.findViewById(R.id.fragment_container)).getChildCount());

        // The hangup carries the same call id "c1" as the invite it ends.
        caller.send("44" + USER, "call", "c1", new JSONObject().put("action", "hangup").put("call_id", "c1"));
        session.waitFor(screen::isFinishing);
        assertFalse(ZalteriaCallManager.getInstance().isInCall());

        // in the background the call rings as a heads-up notification instead
        call.pause().stop().destroy();
        AppDriver.pressHome();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ZalteriaSDK.isAppInForeground());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        invite(caller, "c2");
        // Only a notification with a heads-up view counts; await waits until one is posted.
        Notification ringing = session.await(() -> shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> n.headsUpContentView != null).findFirst().orElse(null));
        assertEquals("ringing", action(session.await(() -> caller.receive("call"))));

        // the heads-up view's Decline button sends its broadcast to CallCallReceiverReceiver
        View headsUp = ringing.headsUpContentView.apply(app, new FrameLayout(app));
        headsUp.findViewById(R.id.decline_btn).performClick();
        // Idling the main looper delivers the broadcast the click sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reject", action(session.await(() -> caller.receive("call"))));
        // After the decline the heads-up notification must be gone and no call left active.
        session.waitFor(() -> shadowOf(notifications).getAllNotifications().stream().noneMatch(n -> n.headsUpContentView != null));
        assertFalse(ZalteriaCallManager.getInstance().isInCall());
    }

    /**
     * An audio-only invite (video false) with empty headers; the call id keeps the two calls
     * apart.
     */
    private static void invite(SdkSession.RemoteUser caller, String callId) throws Exception {
        caller.send("44" + USER, "call", callId, new JSONObject().put("action", "invite").put("call_id", callId)
                .put("video", false).put("headers", new JSONObject()));
    }

    /**
     * Reads payload.action from a relay event; a missing key throws.
     */
    private static String action(JSONObject event) throws Exception {
        return event.getJSONObject("payload").getString("action");
    }
}
