/*
 * STAND-IN (test/dev only, not product code): Java half of the replacement for the native library
 * "jeventsip" as used by se.nordevo.keysip.app.SipEventApp. stubs/native/jeventsip.c hands every
 * SipEventApp native method to the static method of the same name here. In place of a SIP user
 * agent it answers the KEYSIP JSON commands with the KEYSIP events ZKSipManager reads, and carries
 * call signalling (invite / ringing / answer / reject / hangup / hold) as "call" events through the
 * relay of the web-API server stand-in (stubs/server/RELAY.md). There is no media: no RTP,
 * audio, video, SRTP or recording; DTMF digits go to the peer as "dtmf" call events (as SIP INFO
 * would carry them). While a call is in talk its statistics (the time since it was answered) are
 * reported once a second as CALL_STATISTICS, and at once when CALL_GET_STATISTICS asks.
 */
package stubs.nativeside;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import se.nordevo.keymessages.Message;
import se.nordevo.keymessages.MessageParam;
import se.nordevo.keysip.KeysipException;
import se.nordevo.keysip.app.SipEventApp;

/**
 * One process-wide stack (the real library allows one instance): commands from any SipEventApp
 * object act on it, and events queue for whichever object reads them.
 */
public final class SipStack {

    private static final String KEYSIP = "KEYSIP";

    private static final SipStack INSTANCE = new SipStack();

    /** Codes the relay gives for a recipient that cannot be reached, used as SIP status. */
    private static final int SIP_NOT_FOUND = 404;
    private static final int SIP_UNAVAILABLE = 503;

    private final LinkedBlockingQueue<Message> mEvents = new LinkedBlockingQueue<>();

    /** Sends to the relay in command order, off the caller's thread. */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "jeventsip stand-in SIP sender");
        t.setDaemon(true);
        return t;
    });

    /** Reports the statistics of the call in talk. */
    private final ScheduledExecutorService mTicker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "jeventsip stand-in call statistics");
        t.setDaemon(true);
        return t;
    });

    private boolean mStarted;
    private Account mAccount;
    private String mRegState = "REG_STATE_NONE";
    private Relay mRelay;
    private Thread mPoller;
    private int mGeneration;
    private Call mCall;
    private boolean mMuted;

    private static final class Account {
        String registrar;
        String proxy;
        String user;
        String password;
        String instanceId;
        int retrySeconds = 20;
    }

    private static final class Call {
        String callId;
        String peer;
        String remoteUri;
        int line;
        boolean outgoing;
        boolean answered;
        boolean video;
        boolean localHold;
        boolean remoteHold;
        long startMs = System.currentTimeMillis();
        long connectMs;
        ScheduledFuture<?> statistics;
        final List<String> headers = new ArrayList<>();
    }

    private SipStack() {
    }

    // ----- SipEventApp natives -----

    public static void createNativeObject(SipEventApp app) throws KeysipException {
        // the stack is created once per process and kept
    }

    public static void destroyNativeObject(SipEventApp app) {
        INSTANCE.stop(false);
    }

    /**
     * @return the next event, or null when none arrives within timeoutMs
     */
    public static Message receiveEvent(SipEventApp app, int timeoutMs) {
        try {
            return INSTANCE.mEvents.poll(Math.max(0, timeoutMs), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public static void nativeSendCommand(SipEventApp app, String json, int callId) throws KeysipException {
        String type;
        String name;
        String id;
        List<String[]> params = new ArrayList<>();
        try {
            JSONObject o = new JSONObject(json);
            type = o.getString("type");
            name = o.getString("name");
            id = o.optString("id", "");
            JSONArray a = o.optJSONArray("params");
            if (a != null) {
                for (int i = 0; i < a.length(); i++) {
                    JSONObject p = a.optJSONObject(i);
                    if (p != null) {
                        params.add(new String[] {p.getString("name"), p.getString("value")});
                    }
                }
            }
        } catch (JSONException | NullPointerException e) {
            throw new KeysipException(1, "bad command JSON: " + e.getMessage());
        }
        if (!KEYSIP.equals(type)) {
            throw new KeysipException(1, "unknown command type " + type);
        }
        INSTANCE.command(name, id, params);
    }

    /** No video media in this stand-in: the surface is not used. */
    public static void nativesetIncomingVideoSurface(SipEventApp app, int callId, Object surface) {
    }

    /** No video media in this stand-in: the surface is not used. */
    public static void nativesetPreviewVideoSurface(SipEventApp app, int callId, Object surface) {
    }

    // ----- commands -----

    private static String param(List<String[]> params, String name) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        return null;
    }

    private static int intParam(List<String[]> params, String name, int fallback) {
        try {
            String v = param(params, name);
            return v == null ? fallback : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private synchronized void command(String name, String id, List<String[]> params) {
        switch (name) {
            case "APP_START":
                mStarted = true;
                event("APP_STARTED", id);
                if (mAccount != null) {
                    register();
                }
                break;
            case "APP_STOP":
                stop(true);
                break;
            case "APP_ADD_ACCOUNT_CONFIG": {
                Account a = new Account();
                a.registrar = param(params, "REGISTRAR");
                a.proxy = param(params, "PROXY");
                a.user = param(params, "CRED_USERNAME");
                a.password = param(params, "CRED_DATA");
                a.instanceId = param(params, "INSTANCE_ID");
                a.retrySeconds = Math.max(1, intParam(params, "REG_RETRY_INTERVAL", 20));
                unregister(false);
                mAccount = a;
                if (mStarted) {
                    register();
                }
                break;
            }
            case "APP_CLEAR_ACCOUNT_CONFIG":
                unregister(true);
                mAccount = null;
                break;
            case "APP_IP_CHANGED":
                if (mStarted && mAccount != null) {
                    unregister(false);
                    register();
                }
                break;
            case "ACCOUNT_GET_STATE":
                accountState(mRegState, 0);
                break;
            case "CALL_DIAL":
                dial(params, id);
                break;
            case "CALL_ANSWER":
                answer(intParam(params, "CODE", 200));
                break;
            case "CALL_HANGUP":
                hangup();
                break;
            case "CALL_HOLD":
                hold("1".equals(param(params, "HOLD")));
                break;
            case "CALL_SEND_DTMF":
                dtmf(param(params, "DIGITS"));
                break;
            case "CALL_GET_STATE":
                if (mCall != null) {
                    callState(mCall, currentCallState(mCall), 200);
                }
                break;
            case "CALL_GET_STATISTICS":
                if (mCall != null) {
                    statistics(mCall, id);
                }
                break;
            case "AUDIO_SET_MUTE":
                mMuted = "1".equals(param(params, "MUTE"));
                event("AUDIO_MUTE", id, "MUTED", mMuted ? "1" : "0");
                break;
            case "AUDIO_GET_MUTE":
                event("AUDIO_MUTE", id, "MUTED", mMuted ? "1" : "0");
                break;
            // accepted; they configure media, codecs, logging or transport this stand-in does not have
            case "APP_SET_LOG_CONFIG":
            case "APP_SET_MEDIA_CONFIG":
            case "APP_SET_UA_CONFIG":
            case "APP_SET_CONNECTION_TYPE":
            case "ACCOUNT_SEND_KEEP_ALIVE":
            case "AUDIO_SET_LEVEL":
            case "AUDIO_GET_LEVEL":
            case "CODEC_SET_PRIO":
            case "CODEC_GET_PRIO":
            case "CODEC_GET_LIST":
            case "VID_CODEC_SET_BW":
            case "VID_CODEC_SET_FPS":
            case "VID_SET_ORIENTATION":
            case "VID_ENABLE_PREVIEW":
            case "VID_SWITCH_DEVICE":
            case "VID_DEV_REFRESH":
            case "CALL_ENABLE_VIDEO":
            case "CALL_REINVITE":
            case "MODE_SET":
            case "START_RECORDING":
            case "STOP_RECORDING":
                break;
            default:
                event("ERR_BAD_COMMAND", id, "COMMAND", name);
                break;
        }
    }

    // ----- events -----

    private void event(String name, String id, String... nameValues) {
        Message m = new Message(KEYSIP, name, id);
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            m.addParam(new MessageParam(nameValues[i], nameValues[i + 1]));
        }
        mEvents.add(m);
    }

    private void accountState(String state, int sipStatus) {
        mRegState = state;
        event("ACCOUNT_STATE", "", "REG_STATE", state, "SIP_STATUS", String.valueOf(sipStatus));
    }

    private static String currentCallState(Call c) {
        if (c.answered) {
            return "CALL_STATE_IN_CALL";
        }
        return c.outgoing ? "CALL_STATE_CALLING" : "CALL_STATE_INCOMING";
    }

    private void callState(Call c, String state, int sipStatus) {
        String media;
        if (!"CALL_STATE_IN_CALL".equals(state)) {
            media = "MEDIA_INACTIVE";
        } else if (c.localHold) {
            media = "MEDIA_LOCAL_HOLD";
        } else if (c.remoteHold) {
            media = "MEDIA_REMOTE_HOLD";
        } else {
            media = "MEDIA_ACTIVE";
        }
        long now = System.currentTimeMillis();
        Message m = new Message(KEYSIP, "CALL_STATE", "");
        m.addParam(new MessageParam("CALL_STATE", state));
        m.addParam(new MessageParam("MEDIA_STATE", media));
        m.addParam(new MessageParam("SIP_STATUS", String.valueOf(sipStatus)));
        m.addParam(new MessageParam("REMOTE_URI", c.remoteUri));
        m.addParam(new MessageParam("REMOTE_CONTACT", c.remoteUri));
        m.addParam(new MessageParam("SIP_CALL_ID", c.callId));
        m.addParam(new MessageParam("LINE", String.valueOf(c.line)));
        m.addParam(new MessageParam("CONNECT_DURATION",
                String.valueOf(c.connectMs == 0 ? 0 : (now - c.connectMs) / 1000)));
        m.addParam(new MessageParam("TOTAL_DURATION", String.valueOf((now - c.startMs) / 1000)));
        m.addParam(new MessageParam("VID_HAS_VIDEO", c.video ? "1" : "0"));
        for (String h : c.headers) {
            m.addParam(new MessageParam("SIP_HEADER", h));
        }
        mEvents.add(m);
    }

    /** The call's durations in whole seconds; no media flows here, so there are no packet figures. */
    private void statistics(Call c, String id) {
        long now = System.currentTimeMillis();
        event("CALL_STATISTICS", id, "CONNECT_DURATION", String.valueOf(c.connectMs == 0 ? 0 : (now - c.connectMs) / 1000),
                "TOTAL_DURATION", String.valueOf((now - c.startMs) / 1000));
    }

    /** The call is answered: its statistics follow once a second while it is the current call. */
    private void answered(Call call) {
        call.answered = true;
        call.connectMs = System.currentTimeMillis();
        call.statistics = mTicker.scheduleAtFixedRate(() -> {
            synchronized (SipStack.this) {
                if (mCall == call) {
                    statistics(call, "");
                } else {
                    call.statistics.cancel(false);
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    // ----- registration (= a relay session) -----

    /** Host and port from PROXY "sip:host:port;transport=x" (default port 5060). */
    private static String[] proxyHostPort(String proxy) {
        String p = proxy == null ? "" : proxy.trim();
        if (p.startsWith("sip:") || p.startsWith("sips:")) {
            p = p.substring(p.indexOf(':') + 1);
        }
        int semi = p.indexOf(';');
        if (semi >= 0) {
            p = p.substring(0, semi);
        }
        int at = p.lastIndexOf('@');
        if (at >= 0) {
            p = p.substring(at + 1);
        }
        String host = p;
        String port = "5060";
        int colon = p.lastIndexOf(':');
        if (colon > 0 && p.indexOf(']') < colon) {
            host = p.substring(0, colon);
            port = p.substring(colon + 1);
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return new String[] {host, port};
    }

    private String sipDomain() {
        String r = mAccount == null || mAccount.registrar == null ? "" : mAccount.registrar;
        return r.startsWith("sip:") ? r.substring(4) : r;
    }

    private void register() {
        final Account account = mAccount;
        final int generation = ++mGeneration;
        accountState("REG_STATE_REGISTERING", 0);
        mPoller = new Thread(() -> pollLoop(account, generation), "jeventsip stand-in SIP registration");
        mPoller.setDaemon(true);
        mPoller.start();
    }

    /** Ends the session; emits REG_STATE_UNREGISTERED if asked and it was registered. */
    private void unregister(boolean report) {
        mGeneration++;
        final Relay relay = mRelay;
        mRelay = null;
        if (mPoller != null) {
            mPoller.interrupt();
            mPoller = null;
        }
        if (relay != null) {
            mSender.execute(relay::disconnect);
        }
        if (report && "REG_STATE_REGISTERED".equals(mRegState)) {
            accountState("REG_STATE_UNREGISTERED", 200);
        } else {
            mRegState = "REG_STATE_NONE";
        }
    }

    private synchronized boolean current(int generation) {
        return generation == mGeneration;
    }

    private void pollLoop(Account account, int generation) {
        while (current(generation)) {
            String[] hp = proxyHostPort(account.proxy);
            Relay relay;
            try {
                relay = new Relay(hp[0], Integer.parseInt(hp[1]));
                relay.connect(account.user, account.password, account.instanceId);
            } catch (IOException | RuntimeException e) {
                int status = e instanceof Relay.RelayException && ((Relay.RelayException) e).status > 0
                        ? ((Relay.RelayException) e).status : SIP_UNAVAILABLE;
                synchronized (this) {
                    if (!current(generation)) {
                        return;
                    }
                    accountState("REG_STATE_FAILURE", status);
                }
                if (!sleep(account.retrySeconds * 1000L)) {
                    return;
                }
                continue;
            }
            synchronized (this) {
                if (!current(generation)) {
                    relay.disconnect();
                    return;
                }
                mRelay = relay;
                accountState("REG_STATE_REGISTERED", 200);
            }
            try {
                while (current(generation)) {
                    JSONArray events = relay.poll(-1, 25000, 100);
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject e = events.optJSONObject(i);
                        if (e != null && "call".equals(e.optString("kind"))
                                && !relay.number().equals(e.optString("from"))) {
                            onRemote(e);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                synchronized (this) {
                    if (!current(generation)) {
                        return;
                    }
                    mRelay = null;
                    accountState("REG_STATE_REGISTERING", 0);
                }
            }
        }
    }

    private static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void stop(boolean report) {
        synchronized (this) {
            if (mCall != null) {
                signal(mCall, "hangup", 0);
                callState(mCall, "CALL_STATE_ON_HOOK", mCall.answered ? 200 : 487);
                mCall = null;
            }
            boolean wasStarted = mStarted;
            mStarted = false;
            unregister(false);
            if (report && wasStarted) {
                event("APP_STOPPED", "");
            }
        }
    }

    // ----- calls -----

    /** "sip:*2 4670...@domain" -> "4670..." : the user part without the dial prefix. */
    private static String dialledNumber(String uri) {
        String user = Relay.bareNumber(uri);
        for (String prefix : new String[] {"*300", "*3", "*2", "*1"}) {
            if (user.startsWith(prefix)) {
                return user.substring(prefix.length());
            }
        }
        return user;
    }

    private void signal(final Call call, final String action, final int code) {
        final Relay relay = mRelay;
        if (relay == null) {
            return;
        }
        final JSONObject payload = payload(call, action, code);
        mSender.execute(() -> {
            try {
                relay.send(call.peer, "call", call.callId, payload);
            } catch (IOException e) {
                // the peer learns nothing; the local state has already moved on
            }
        });
    }

    private static JSONObject payload(Call call, String action, int code) {
        JSONObject p = new JSONObject();
        try {
            p.put("action", action);
            p.put("call_id", call.callId);
            p.put("video", call.video);
            if (code != 0) {
                p.put("code", code);
            }
            if ("invite".equals(action)) {
                JSONObject headers = new JSONObject();
                for (String h : call.headers) {
                    int c = h.indexOf(':');
                    headers.put(h.substring(0, c), h.substring(c + 1));
                }
                p.put("headers", headers);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    private void dial(List<String[]> params, String id) {
        String uri = param(params, "URI");
        final Call call = new Call();
        call.callId = UUID.randomUUID().toString();
        call.remoteUri = uri == null ? "" : uri;
        call.peer = dialledNumber(call.remoteUri);
        call.line = intParam(params, "LINE", 0);
        call.outgoing = true;
        call.video = "1".equals(param(params, "VIDEO"));
        Map<String, String> headers = new LinkedHashMap<>();
        String pending = null;
        for (String[] p : params) {
            if ("HEADER_NAME".equals(p[0])) {
                pending = p[1];
            } else if ("HEADER_VALUE".equals(p[0]) && pending != null) {
                headers.put(pending, p[1]);
                pending = null;
            }
        }
        for (Map.Entry<String, String> h : headers.entrySet()) {
            call.headers.add(h.getKey() + ":" + h.getValue());
        }
        if (mCall != null) {
            // one call at a time (MAX_CALLS=1)
            event("ERR_COMMAND_FAILED", id, "COMMAND", "CALL_DIAL");
            return;
        }
        final Relay relay = mRelay;
        if (relay == null || call.peer.isEmpty()) {
            callState(call, "CALL_STATE_DECLINED", relay == null ? SIP_UNAVAILABLE : SIP_NOT_FOUND);
            return;
        }
        mCall = call;
        callState(call, "CALL_STATE_CALLING", 0);
        final JSONObject payload = payload(call, "invite", 0);
        mSender.execute(() -> {
            int failure;
            try {
                JSONObject reply = relay.send(call.peer, "call", call.callId, payload);
                JSONObject failed = reply.optJSONObject("failed");
                failure = failed != null && failed.length() > 0 ? failed.optInt(failed.keys().next(), SIP_NOT_FOUND) : 0;
            } catch (Relay.RelayException e) {
                failure = e.status > 0 ? e.status : SIP_UNAVAILABLE;
            } catch (IOException e) {
                failure = SIP_UNAVAILABLE;
            }
            if (failure != 0) {
                synchronized (SipStack.this) {
                    if (mCall == call) {
                        mCall = null;
                        callState(call, "CALL_STATE_DECLINED", failure);
                    }
                }
            }
        });
    }

    private void answer(int code) {
        Call call = mCall;
        if (call == null || call.outgoing || call.answered) {
            return;
        }
        if (code < 200) {
            signal(call, "ringing", code);
        } else if (code < 300) {
            answered(call);
            signal(call, "answer", code);
            callState(call, "CALL_STATE_IN_CALL", code);
        } else {
            mCall = null;
            signal(call, "reject", code);
            callState(call, "CALL_STATE_ON_HOOK", code);
        }
    }

    private void hangup() {
        Call call = mCall;
        if (call == null) {
            return;
        }
        mCall = null;
        signal(call, "hangup", 0);
        callState(call, "CALL_STATE_ON_HOOK", call.answered ? 200 : 487);
    }

    private void hold(boolean hold) {
        Call call = mCall;
        if (call == null || !call.answered || call.localHold == hold) {
            return;
        }
        call.localHold = hold;
        signal(call, hold ? "hold" : "unhold", 0);
        callState(call, "CALL_STATE_IN_CALL", 200);
    }

    /** Digits sent in a call that is in talk reach the peer as {"action":"dtmf","digits":".."}. */
    private void dtmf(String digits) {
        Call call = mCall;
        if (call == null || !call.answered || digits == null || digits.isEmpty()) {
            return;
        }
        final Relay relay = mRelay;
        if (relay == null) {
            return;
        }
        final JSONObject payload = payload(call, "dtmf", 0);
        try {
            payload.put("digits", digits);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mSender.execute(() -> {
            try {
                relay.send(call.peer, "call", call.callId, payload);
            } catch (IOException e) {
                // the peer hears nothing; the call goes on
            }
        });
    }

    /** A "call" event from another user, read from the relay. */
    private synchronized void onRemote(JSONObject e) {
        JSONObject p = e.optJSONObject("payload");
        if (p == null) {
            return;
        }
        String action = p.optString("action");
        String callId = p.optString("call_id", e.optString("msg_id"));
        String from = e.optString("from");
        Call call = mCall;
        boolean same = call != null && call.callId.equals(callId) && call.peer.equals(from);
        switch (action) {
            case "invite": {
                Call in = new Call();
                in.callId = callId;
                in.peer = from;
                in.remoteUri = "sip:" + from + "@" + sipDomain();
                in.line = 0;
                in.video = p.optBoolean("video", false);
                JSONObject headers = p.optJSONObject("headers");
                if (headers != null) {
                    for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                        String k = it.next();
                        in.headers.add(k + ":" + headers.optString(k));
                    }
                }
                if (call != null) {
                    // busy: one call at a time
                    signal(in, "reject", 486);
                    Message m = new Message(KEYSIP, "INCOMING_CALL_REJECTED", "");
                    m.addParam(new MessageParam("REMOTE_URI", in.remoteUri));
                    m.addParam(new MessageParam("REMOTE_CONTACT", in.remoteUri));
                    for (String h : in.headers) {
                        m.addParam(new MessageParam("SIP_HEADER", h));
                    }
                    mEvents.add(m);
                    return;
                }
                mCall = in;
                callState(in, "CALL_STATE_INCOMING", 0);
                break;
            }
            case "ringing":
                if (same && call.outgoing && !call.answered) {
                    callState(call, "CALL_STATE_CALLING", p.optInt("code", 180));
                }
                break;
            case "answer":
                if (same && call.outgoing && !call.answered) {
                    answered(call);
                    callState(call, "CALL_STATE_IN_CALL", p.optInt("code", 200));
                }
                break;
            case "reject":
                if (same && call.outgoing && !call.answered) {
                    mCall = null;
                    callState(call, "CALL_STATE_DECLINED", p.optInt("code", 603));
                }
                break;
            case "hangup":
                if (same) {
                    mCall = null;
                    callState(call, "CALL_STATE_ON_HOOK", call.answered ? 200 : 487);
                }
                break;
            case "hold":
            case "unhold":
                if (same && call.answered) {
                    call.remoteHold = "hold".equals(action);
                    callState(call, "CALL_STATE_IN_CALL", 200);
                }
                break;
            default:
                break;
        }
    }
}
