/*
 * Bridges the keysip event channel to one listener. The first constructor call starts a single
 * background thread that waits in receiveSipEvent with a 60 * 60 * 1000 timeout and passes each
 * non-null message of type KEYSIP to whichever listener is current. Commands travel the other way
 * through sendSipCommand, which prints and swallows any KeysipException.
 */
package com.zalteria.sdk.android.internal.service.sip;

import se.nordevo.keymessages.Message;
import se.nordevo.keysip.KeysipException;
import se.nordevo.keysip.app.SipEventApp;

public class SipEventAgent extends SipEventApp {

    private static final boolean DBG = false;
    private static final String TAG = "[SIP] -" + SipEventAgent.class.getSimpleName();
    private static volatile EventListenerThread mListeningThread;
    /**
     * Static, so each new agent replaces the listener for the shared thread, which reads it again
     * for every message.
     */
    private static volatile SipEventListener mEventlistener;

    static SipEventListener getEventListener() {
        return mEventlistener;
    }

    public enum SipEventType {
        CALL_STATE, ACCOUNT_STATE, CALL_DTMF, CONF_EVENT, MESSAGE_RECEIVED, ERR_EXCEPTION, VIDEO,
        VID_CALL_STARTED, APP_STARTED, APP_STOPPED, CALL_STATISTICS, CODEC_PRIO, AUDIO_MUTE, AUDIO_LEVEL, MODE, QOE,
        ERR_COMMAND_FAILED, ERR_BAD_COMMAND, INCOMING_CALL_REJECTED,
        STUN_TEST
    }

    public interface SipEventListener {
        public void onSipEventReceived(Message message);
    }


    private class EventListenerThread extends Thread {

        public EventListenerThread(String name) {
            super(name);
        }

        /**
         * Static, so a second run on any instance of this thread class returns at once.
         */
        private static volatile Boolean isStarted = false;

        public void run() {

            if(isStarted)
                return;

            isStarted = true;
            // Never exits; null results and messages of other types are dropped, and the wait
            // restarts.
            while (true) {

                Message pm = receiveSipEvent(60 * 60 * 1000);

                if (pm != null && "KEYSIP".equals(pm.getType())) {
                    SipEventListener eventListener = getEventListener();
                    if (eventListener != null) {
                        eventListener.onSipEventReceived(pm);
                    }
                }
            }
        }
    }

    public SipEventAgent(SipEventListener eventListener) throws KeysipException {
        mEventlistener = eventListener;

        // Only the first agent starts a thread; later agents just swap the listener.
        if(mListeningThread == null) {
            mListeningThread = new EventListenerThread("SIP Event reader");
            mListeningThread.start();
        }
    }

    public Message receiveSipEvent(int timeout) {
        return receiveEvent(timeout);
    }

    /**
     * Failures are only printed, so callers get no signal of them; the overload below also passes
     * a poll timeout.
     */
    void sendSipCommand(Message message) {
        try {
            sendCommand(message);
        } catch (KeysipException e) {
            e.printStackTrace();
        }
    }

    public void sendSipCommand(Message message, int pollTimeout) {
        try {
            sendCommand(message, pollTimeout);
        } catch (KeysipException e) {
            e.printStackTrace();
        }
    }
}
