/*
 * STAND-IN (test/dev only, not product code): part of the replacement for the native library
 * "jeventsip" (SIP + XMPP stack). This is the HTTP client of the relay that the web-API server
 * stand-in (stubs/server) offers in place of the XMPP server and the SIP proxy; the protocol is
 * written down in stubs/server/RELAY.md. Plain HTTP on the host and port the login reply
 * named (this machine), JSON bodies.
 */
package stubs.nativeside;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One relay session: connect, then send / poll / block / last_active / disconnect. A reply with a
 * status other than 200 raises {@link RelayException} carrying that status.
 */
final class Relay {

    /** HTTP status or -1 for a transport failure. */
    static final class RelayException extends IOException {
        final int status;
        final JSONObject reply;

        RelayException(int status, String message, JSONObject reply) {
            super(message);
            this.status = status;
            this.reply = reply;
        }
    }

    private final String mBaseUrl;
    private volatile String mSession;
    private String mNumber;
    private String mJid;
    private long mLastId;

    /**
     * @param host relay host as given by the login reply
     * @param port relay port as given by the login reply
     */
    Relay(String host, int port) {
        String h = host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
        mBaseUrl = "http://" + h + ":" + port + "/relay/v1/";
    }

    String number() {
        return mNumber;
    }

    String jid() {
        return mJid;
    }

    long lastIdAtConnect() {
        return mLastId;
    }

    boolean isConnected() {
        return mSession != null;
    }

    /** Opens the session with the login reply's user and auth token. */
    void connect(String user, String password, String resource) throws IOException {
        JSONObject req = new JSONObject();
        put(req, "user", user);
        put(req, "password", password);
        put(req, "resource", resource == null ? "" : resource);
        JSONObject reply = call("connect", req, 30000);
        mSession = reply.optString("session", null);
        mNumber = reply.optString("number", "");
        mJid = reply.optString("jid", "");
        mLastId = reply.optLong("last_id", 0);
        if (mSession == null) {
            throw new RelayException(-1, "relay connect: no session in reply", reply);
        }
    }

    /** Ends the session; errors are ignored. */
    void disconnect() {
        String session = mSession;
        mSession = null;
        if (session == null) {
            return;
        }
        JSONObject req = new JSONObject();
        put(req, "session", session);
        try {
            call("disconnect", req, 5000);
        } catch (IOException e) {
            // the session ends on the server after 120 s without a poll anyway
        }
    }

    /**
     * Sends one event to one or more addresses.
     *
     * @return the reply: {@code ts}, {@code delivered[]}, {@code failed{address:code}}
     */
    JSONObject send(Object to, String kind, String id, JSONObject payload) throws IOException {
        JSONObject req = session();
        put(req, "to", to);
        put(req, "kind", kind);
        put(req, "id", id == null ? "" : id);
        put(req, "payload", payload == null ? new JSONObject() : payload);
        return call("send", req, 30000);
    }

    /**
     * Long poll.
     *
     * @param after event id to read after, or a negative value for the session cursor
     * @return the events, oldest first
     */
    JSONArray poll(long after, int waitMs, int max) throws IOException {
        JSONObject req = session();
        if (after >= 0) {
            put(req, "after", after);
        }
        put(req, "wait_ms", waitMs);
        put(req, "max", max);
        JSONObject reply = call("poll", req, waitMs + 30000);
        JSONArray events = reply.optJSONArray("events");
        return events == null ? new JSONArray() : events;
    }

    JSONObject lastActive(String who) throws IOException {
        JSONObject req = session();
        put(req, "who", who);
        return call("last_active", req, 30000);
    }

    void block(String who, boolean block) throws IOException {
        JSONObject req = session();
        put(req, "who", who);
        put(req, "block", block);
        call("block", req, 30000);
    }

    JSONArray blocklist() throws IOException {
        JSONObject reply = call("blocklist", session(), 30000);
        JSONArray list = reply.optJSONArray("blocked");
        return list == null ? new JSONArray() : list;
    }

    /** Sends one event to every other member of a room. */
    JSONObject sendToRoom(String room, String kind, String id, JSONObject payload) throws IOException {
        JSONObject req = session();
        put(req, "room", room);
        put(req, "kind", kind);
        put(req, "id", id == null ? "" : id);
        put(req, "payload", payload == null ? new JSONObject() : payload);
        return call("send", req, 30000);
    }

    /**
     * A room call: create (members), add (members), leave, rename (name) or info.
     *
     * @param extra the call's other fields, or null
     */
    JSONObject room(String op, String room, JSONObject extra) throws IOException {
        JSONObject req = session();
        put(req, "room", room);
        if (extra != null) {
            for (java.util.Iterator<String> it = extra.keys(); it.hasNext(); ) {
                String k = it.next();
                put(req, k, extra.opt(k));
            }
        }
        return call("room/" + op, req, 30000);
    }

    private JSONObject session() throws IOException {
        String session = mSession;
        if (session == null) {
            throw new RelayException(401, "relay: not connected", null);
        }
        JSONObject req = new JSONObject();
        put(req, "session", session);
        return req;
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private JSONObject call(String path, JSONObject body, int readTimeoutMs) throws IOException {
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = (HttpURLConnection) new URL(mBaseUrl + path).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(15000);
            c.setReadTimeout(readTimeoutMs);
            c.setUseCaches(false);
            c.setRequestProperty("Content-Type", "application/json");
            // Buffered body (no streaming mode): HttpURLConnection then sets Content-Length and can
            // resend the request once when a kept-alive connection to the same host:port (shared with
            // the web API) turns out to be closed.
            try (OutputStream os = c.getOutputStream()) {
                os.write(out);
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = in == null ? "" : read(in);
            JSONObject reply;
            try {
                reply = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new RelayException(status == 200 ? -1 : status, "relay " + path + ": bad reply", null);
            }
            if (status != 200) {
                if (status == 401) {
                    mSession = null;
                }
                throw new RelayException(status, "relay " + path + ": HTTP " + status + " "
                        + reply.optString("message", ""), reply);
            }
            return reply;
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = s.read(buf)) > 0) {
                b.write(buf, 0, n);
            }
            return b.toString("UTF-8");
        }
    }

    /**
     * The relay address for a chat id, JID or SIP user: text before '@', '/' or '%', without a
     * leading '+'.
     */
    static String bareNumber(String address) {
        if (address == null) {
            return "";
        }
        String a = address.trim();
        if (a.startsWith("sip:")) {
            a = a.substring(4);
        }
        for (char stop : new char[] {'@', '/', '%'}) {
            int i = a.indexOf(stop);
            if (i >= 0) {
                a = a.substring(0, i);
            }
        }
        if (a.startsWith("+")) {
            a = a.substring(1);
        }
        return a;
    }
}
