/*
 * STAND-IN (test/dev only, not product code): Java half of the replacement for the native library
 * "jeventsip" as used by com.zalteria.sdk.android.internal.main.JNIBridge (the XMPP client).
 * stubs/native/jeventsip.c hands every JNIBridge native method to the static method of the same
 * name here. In place of an XMPP connection it keeps a session with the relay of the web-API server
 * stand-in (stubs/server/RELAY.md): messages, receipts, typing states, edits, deletions and
 * calling signals are relay events; the relay's stored stream per user is the archive. Results come
 * back through the JNIBridge callbacks, as the native layer's would. Group chats (MUC rooms) are
 * relay rooms (RELAY.md "rooms"): their member changes and names come back as room events.
 *
 * Argument meanings follow the callers (ZKIMManagerImpl, ZKChatImpl, ...), which in places differ
 * from the parameter names declared in JNIBridge; values
 * handed to onMessageRecieved are in the order ZKIMManagerImpl.onMessageReceived reads them.
 */
package stubs.nativeside;

import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.common.ConstantUtil;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.internal.main.JNIBridge;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The single IM client of the process.
 */
public final class ImBridge {

    /** ZKMessage.ZKMessageState ordinals used in callbacks. */
    private static final int STATE_SENT = ZKMessage.ZKMessageState.Sent.ordinal();
    private static final int STATE_DELIVERED = ZKMessage.ZKMessageState.Delivered.ordinal();
    private static final int STATE_READ = ZKMessage.ZKMessageState.Read.ordinal();
    private static final int STATE_UNREAD = ZKMessage.ZKMessageState.Unread.ordinal();
    private static final int STATE_FAILED = ZKMessage.ZKMessageState.Failed.ordinal();
    private static final int STATE_ACKNOWLEDGED = ZKMessage.ZKMessageState.Acknowledged.ordinal();

    private static final int SENDER_SELF = ZKMessage.ZKMessageSenderType.Self.ordinal();
    private static final int SENDER_OTHERS = ZKMessage.ZKMessageSenderType.Others.ordinal();

    private static final int CONTENT_EDITED = ZKMessage.ZKMessageContentState.Edited.ordinal();

    private static final int OWNER = ZKParticipant.ZKChatAffiliation.Owner.ordinal();
    private static final int MEMBER = ZKParticipant.ZKChatAffiliation.Member.ordinal();

    /** Chat ids of group chats (relay room ids) start with this. */
    private static final String ROOM_PREFIX = "room-";

    private static final long RECONNECT_MS = 5000;

    private static final ImBridge INSTANCE = new ImBridge();

    /** Work that talks to the relay, in call order, off the caller's thread. */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "jeventsip stand-in IM worker");
        t.setDaemon(true);
        return t;
    });

    private String mJid;
    private String mPassword;
    private String mResource;
    private String mDomain;
    private String mHost;
    private int mPort;
    private boolean mStarted;
    private boolean mNetworkAvailable = true;
    private volatile Relay mRelay;
    private Thread mReader;
    private int mGeneration;
    private volatile boolean mInitInProgress;
    private String mOpenChat;

    private ImBridge() {
    }

    private static JNIBridge bridge() {
        return JNIBridge.getBridge();
    }

    // ===== connection =====

    /**
     * Arguments as ZKIMManagerImpl.startIMService passes them: (jid, username, password, resource,
     * domain, server, port, sdkDomainName, fallbackPort, isSSL, caFilePath). The relay is plain HTTP on
     * server:port, so the TLS arguments and the fallback port are not used.
     *
     * @return true when the client was started (the connection follows in the background)
     */
    public static boolean startIMService(JNIBridge self, String jid, String username, String password,
            String resource, String domain, String server, int port, String sdkDomainName,
            int fallbackPort, boolean isSSL, String caFilePath) {
        if (jid == null || password == null || server == null) {
            return false;
        }
        synchronized (INSTANCE) {
            INSTANCE.stopLocked();
            INSTANCE.mJid = jid;
            INSTANCE.mPassword = password;
            INSTANCE.mResource = resource;
            INSTANCE.mDomain = domain;
            INSTANCE.mHost = server;
            INSTANCE.mPort = port;
            INSTANCE.mStarted = true;
            INSTANCE.startReaderLocked();
        }
        return true;
    }

    public static void stopIMService(JNIBridge self) {
        boolean wasConnected;
        synchronized (INSTANCE) {
            wasConnected = INSTANCE.stopLocked();
        }
        if (wasConnected) {
            bridge().onXMPPDisconnected(System.currentTimeMillis());
        }
    }

    /** Clears the client; a new startIMService starts afresh. */
    public static boolean resetZKIMController(JNIBridge self) {
        boolean wasConnected;
        synchronized (INSTANCE) {
            wasConnected = INSTANCE.stopLocked();
            INSTANCE.mJid = null;
            INSTANCE.mPassword = null;
            INSTANCE.mOpenChat = null;
            INSTANCE.mInitInProgress = false;
        }
        if (wasConnected) {
            bridge().onXMPPDisconnected(System.currentTimeMillis());
        }
        return true;
    }

    public static void changeNetworkState(JNIBridge self, boolean isNetworkAvailable) {
        boolean wasConnected = false;
        synchronized (INSTANCE) {
            INSTANCE.mNetworkAvailable = isNetworkAvailable;
            if (!INSTANCE.mStarted) {
                return;
            }
            if (!isNetworkAvailable) {
                wasConnected = INSTANCE.mRelay != null;
                INSTANCE.dropLocked();
            } else if (INSTANCE.mReader == null) {
                INSTANCE.startReaderLocked();
            }
        }
        if (wasConnected) {
            bridge().onXMPPDisconnected(System.currentTimeMillis());
        }
    }

    /** @return 0 when the relay answers for this session, -1 otherwise */
    public static int sendPingToServer(JNIBridge self) {
        Relay relay = INSTANCE.mRelay;
        if (relay == null) {
            return -1;
        }
        try {
            relay.lastActive(relay.number());
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private void startReaderLocked() {
        final int generation = ++mGeneration;
        final String jid = mJid;
        final String password = mPassword;
        final String resource = mResource;
        final String host = mHost;
        final int port = mPort;
        mReader = new Thread(() -> readLoop(generation, jid, password, resource, host, port),
                "jeventsip stand-in IM reader");
        mReader.setDaemon(true);
        mReader.start();
    }

    /** Ends the session and the reader; the client stays started. */
    private void dropLocked() {
        mGeneration++;
        final Relay relay = mRelay;
        mRelay = null;
        if (mReader != null) {
            mReader.interrupt();
            mReader = null;
        }
        if (relay != null) {
            mWorker.execute(relay::disconnect);
        }
    }

    /** @return whether a session was open */
    private boolean stopLocked() {
        boolean wasConnected = mRelay != null;
        mStarted = false;
        dropLocked();
        return wasConnected;
    }

    private synchronized boolean current(int generation) {
        return generation == mGeneration && mStarted && mNetworkAvailable;
    }

    private void readLoop(int generation, String jid, String password, String resource, String host, int port) {
        while (current(generation)) {
            Relay relay = new Relay(host, port);
            try {
                relay.connect(jid, password, resource);
            } catch (IOException | RuntimeException e) {
                if (!pause()) {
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
            }
            bridge().onXMPPConnected();
            try {
                while (current(generation)) {
                    JSONArray events = relay.poll(-1, 25000, 100);
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject e = events.optJSONObject(i);
                        if (e != null) {
                            deliver(relay, e, false);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                boolean report;
                synchronized (this) {
                    report = mRelay == relay;
                    if (report) {
                        mRelay = null;
                    }
                }
                if (report) {
                    bridge().onXMPPDisconnected(System.currentTimeMillis());
                }
                if (!pause()) {
                    return;
                }
            }
        }
    }

    private static boolean pause() {
        try {
            Thread.sleep(RECONNECT_MS);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    // ===== archive ids and history =====

    /**
     * Archive id of a relay event: base 36 of ((time in microseconds + event id mod 1000) &lt;&lt; 8),
     * the scale of the seed ZKIMManagerImpl builds from the install time (ms * 1000 &lt;&lt; 8), so
     * ids grow with time and compare correctly as strings for times of the same magnitude.
     */
    static String archiveId(JSONObject e) {
        long ts = e.optLong("ts", 0);
        long id = e.optLong("id", 0);
        return Long.toString((ts * 1000 + id % 1000) << 8, 36);
    }

    private static long archiveValue(String archiveId) {
        if (archiveId == null || archiveId.isEmpty()) {
            return -1;
        }
        try {
            return Long.parseLong(archiveId.trim().toLowerCase(java.util.Locale.ROOT), 36);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The whole stored stream of this user, read through a separate short session so the live
     * session's cursor is not moved.
     */
    private List<JSONObject> history() throws IOException {
        String jid;
        String password;
        String host;
        int port;
        synchronized (this) {
            jid = mJid;
            password = mPassword;
            host = mHost;
            port = mPort;
        }
        if (jid == null) {
            throw new IOException("IM client not started");
        }
        Relay relay = new Relay(host, port);
        relay.connect(jid, password, UUID.randomUUID().toString());
        List<JSONObject> all = new ArrayList<>();
        try {
            long after = 0;
            while (true) {
                JSONArray events = relay.poll(after, 0, 500);
                if (events.length() == 0) {
                    break;
                }
                for (int i = 0; i < events.length(); i++) {
                    JSONObject e = events.optJSONObject(i);
                    if (e != null) {
                        all.add(e);
                        after = Math.max(after, e.optLong("id", after));
                    }
                }
            }
        } finally {
            relay.disconnect();
        }
        return all;
    }

    /** The other party of a 1:1 event seen from this user. */
    private static String peerOf(Relay relay, JSONObject e) {
        String from = e.optString("from");
        return from.equals(relay.number()) ? e.optString("to") : from;
    }

    private static boolean isOwn(Relay relay, JSONObject e) {
        return e.optString("from").equals(relay.number());
    }

    // ===== incoming events =====

    /**
     * Hands one relay event to the matching JNIBridge callback.
     *
     * @param fromArchive true when read from history (archive fetch), false when live
     */
    private void deliver(Relay relay, JSONObject e, boolean fromArchive) {
        String kind = e.optString("kind");
        JSONObject p = e.optJSONObject("payload");
        if (p == null) {
            p = new JSONObject();
        }
        String aid = archiveId(e);
        double ts = e.optLong("ts", System.currentTimeMillis());
        boolean own = isOwn(relay, e);
        String peer = peerOf(relay, e);
        JNIBridge b = bridge();
        switch (kind) {
            case "room":
                room(relay, e, p, aid, ts, own, fromArchive);
                break;
            case "message":
                message(relay, e, p, aid, ts, own, peer, 0, fromArchive);
                break;
            case "edit":
                message(relay, e, p, aid, ts, own, peer, CONTENT_EDITED, fromArchive);
                if (own) {
                    b.notifyMessageEditedState(peer, p.optString("msg_id"), aid, ts, CONTENT_EDITED);
                }
                break;
            case "receipt":
                if (!own) {
                    int state = receiptState(p.optString("type"));
                    if (state >= 0) {
                        b.onMessageStateChanged(peer, p.optString("msg_id"), aid, ts, state);
                    }
                }
                break;
            case "typing":
                if (!own && !fromArchive) {
                    if (p.optBoolean("active", false)) {
                        b.onTypingStatusActiveReceived(peer, peer);
                    } else {
                        b.onTypingStatusInactiveReceived(peer, peer);
                    }
                }
                break;
            case "signal":
                if (!own && !fromArchive) {
                    b.onReceiveXmppCallingSignal(p.optString("signal"), peer);
                }
                break;
            case "delete":
                onDelete(relay, p.optString("msg_id"), aid);
                break;
            case "system":
                system(p, aid, ts);
                break;
            default:
                // "call" belongs to the SIP side (SipStack); other kinds are not ours
                break;
        }
    }

    /**
     * A room event: a member joined (for this user, joined by someone else: an invitation), left,
     * or the room was renamed.
     */
    private void room(Relay relay, JSONObject e, JSONObject p, String aid, double ts, boolean own,
            boolean fromArchive) {
        String room = e.optString("room");
        String number = p.optString("number");
        int affiliation = "owner".equals(p.optString("affiliation")) ? OWNER : MEMBER;
        JNIBridge b = bridge();
        switch (p.optString("action")) {
            case "joined":
                if (number.equals(relay.number()) && !own) {
                    if (!fromArchive) {
                        b.onGroupInvitationReceived(room);
                    }
                } else {
                    b.onParticipantJoinedTheGroup(room, number, ts, aid, affiliation);
                }
                break;
            case "left":
                b.onParticipantLeftTheGroup(room, number, ts, aid, affiliation);
                break;
            case "renamed":
                b.onGroupNameUpdated(room, p.optString("name"), ts, aid);
                break;
            default:
                break;
        }
    }

    private static int receiptState(String type) {
        switch (type) {
            case "delivered":
                return STATE_DELIVERED;
            case "displayed":
                return STATE_READ;
            case "acked":
                return STATE_ACKNOWLEDGED;
            default:
                return -1;
        }
    }

    private void message(Relay relay, JSONObject e, JSONObject p, String aid, double ts, boolean own,
            String peer, int editState, boolean fromArchive) {
        String room = e.optString("room", "");
        String chatId = p.optString("chat_id", "");
        if (!room.isEmpty()) {
            chatId = room;
        } else if (chatId.isEmpty() || !own) {
            chatId = peer;
        }
        String sender = own ? relay.number() : e.optString("from");
        bridge().onMessageRecieved(
                chatId,                                   // chatId
                !room.isEmpty(),                          // isGroupChat
                p.optString("msg_id", e.optString("msg_id")), // msgId
                aid,                                      // archiveId
                p.optString("body", ""),                  // body
                p.optString("custom_field1", ""),         // customField1
                own ? STATE_SENT : STATE_UNREAD,          // state
                own ? SENDER_SELF : SENDER_OTHERS,        // senderType
                sender,                                   // sender
                ts,                                       // timestamp
                0,                                        // timeToLive
                0,                                        // validityTS
                p.optDouble("lat", 0),                    // lat
                p.optDouble("lon", 0),                    // lon
                p.optString("attachment_name", ""),       // attachmentName
                p.optString("attachment_type", ""),       // attachmentType
                p.optBoolean("attachment_uploaded", false), // isAttachmentUploaded
                !own && !fromArchive,                     // soundNotify
                p.optInt("valid_for", 0),                 // validFor
                p.optDouble("delivery_ts", 0),            // deliveryTS
                p.optString("attachment_preview", ""),    // thumbnail (Base64)
                p.optString("attachment_enc_algo", ""),   // attachmentEncryptedName
                own ? p.optString("recipients", "")       // recipients; a received SMS or voicemail:
                        : "chat".equals(p.optString("chat_type", "chat")) ? p.optString("sender_alias", "")
                        : e.optString("to", ""),          // the own number it was sent to
                p.optString("chat_type", "chat"),         // chatType
                !own && editState == 0 && p.optBoolean("receipt", false), // deliveryReceipt
                editState,                                // editState
                "",                                       // profileJid
                "");                                      // serverjid
    }

    private void system(JSONObject p, String aid, double ts) {
        JNIBridge b = bridge();
        switch (p.optString("event")) {
            case "force_logout":
                b.onForceLogoutReceived(mResource == null ? "" : mResource, ts, aid);
                break;
            case "contact_joined":
                b.onContactJoined(p.optString("number"), aid, ts);
                break;
            case "contact_unjoined":
                b.onContactUnJoined(p.optString("number"), aid, ts);
                break;
            case "balance_updated":
                b.notifyBalanceUpdated(ts);
                break;
            case "profiles_updated":
                b.notifyProfilesUpdated(ts);
                break;
            default:
                break;
        }
    }

    /** A deletion: the message with that id is removed under the archive id it has here. */
    private void onDelete(Relay relay, String msgId, String deleteAid) {
        if (msgId.isEmpty()) {
            return;
        }
        mWorker.execute(() -> {
            try {
                for (JSONObject m : history()) {
                    JSONObject p = m.optJSONObject("payload");
                    if ("message".equals(m.optString("kind")) && p != null && msgId.equals(p.optString("msg_id"))) {
                        bridge().onMessageDeletedOnServer(archiveId(m), deleteAid);
                        return;
                    }
                }
            } catch (IOException e) {
                // the deletion is not applied locally
            }
        });
    }

    // ===== sending =====

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Sends one chat message. Arguments as ZKChatImpl / ZKIMManagerImpl pass them: (chat id or user
     * JID, message id, builder, isGroupChat, isSMS). An SMS goes to the comma-separated numbers in
     * the builder's recipients, a half-group message to each of the builder's participants, any other
     * message to the chat's user. The server's acceptance comes back as state Sent (from the IM
     * domain), an unreachable recipient as state Failed.
     */
    public static void sendMessage(JNIBridge self, String chatId, String messageId,
            ZKMessage.ZKMessageBuilder builder, boolean isGroupChat, boolean isSMS) {
        final List<String> to = new ArrayList<>();
        if (isGroupChat) {
            to.add(chatId);
        } else if (isSMS && builder.getRecipients() != null) {
            for (String r : builder.getRecipients().split(",")) {
                if (!r.trim().isEmpty()) {
                    to.add(Relay.bareNumber(r));
                }
            }
        } else if (builder.getChatType() == ZKChat.ZKChatType.HalfGroup && participants(builder) != null) {
            for (String r : participants(builder)) {
                to.add(Relay.bareNumber(r));
            }
        } else {
            to.add(Relay.bareNumber(chatId));
        }
        final JSONObject payload = new JSONObject();
        put(payload, "msg_id", messageId);
        put(payload, "body", builder.getBody() == null ? "" : builder.getBody());
        if (builder.getCustomField1() != null) {
            put(payload, "custom_field1", builder.getCustomField1());
        }
        put(payload, "chat_type", isSMS ? "sms" : "chat");
        if (builder.getChatType() == ZKChat.ZKChatType.HalfGroup) {
            put(payload, "chat_id", chatId);
        }
        put(payload, "receipt", builder.isShouldSendReceipt());
        put(payload, "created", builder.getCreatedTimeStamp());
        ZKMessage.ZKAttachmentType type = builder.getAttachmentType();
        if (type != null && type != ZKMessage.ZKAttachmentType.NONE) {
            put(payload, "attachment_type", type.getValue());
            put(payload, "attachment_name", builder.getAttachmentName() == null ? "" : builder.getAttachmentName());
            put(payload, "attachment_uploaded", true);
            if (builder.getAttachmentPreview() != null) {
                put(payload, "attachment_preview", builder.getAttachmentPreview());
            }
            if (builder.isAttachmentEncryptionEnable()) {
                put(payload, "attachment_enc_algo", ConstantUtil.ATTACHMENT_ENCODING_TYPE);
            }
        }
        if (builder.getLat() != 0 || builder.getLon() != 0) {
            put(payload, "lat", builder.getLat());
            put(payload, "lon", builder.getLon());
        }
        if (builder.getValidFor() != 0) {
            put(payload, "valid_for", builder.getValidFor());
        }
        if (builder.getDeliveryTS() != 0) {
            put(payload, "delivery_ts", builder.getDeliveryTS());
        }
        if (builder.getRecipients() != null) {
            put(payload, "recipients", builder.getRecipients());
        }
        if (builder.getSenderAlias() != null) {
            put(payload, "sender_alias", builder.getSenderAlias());
        }
        if (isGroupChat) {
            INSTANCE.mWorker.execute(() -> INSTANCE.sendToRoom(chatId, messageId, payload));
        } else {
            INSTANCE.mWorker.execute(() -> INSTANCE.sendNow(to, "message", messageId, payload, true));
        }
    }

    /** A group message goes to the room; the relay's acceptance is reported as Sent, a refusal as Failed. */
    private void sendToRoom(String room, String msgId, JSONObject payload) {
        Relay relay = mRelay;
        JNIBridge b = bridge();
        try {
            if (relay == null) {
                throw new IOException("not connected");
            }
            JSONObject reply = relay.sendToRoom(room, "message", msgId, payload);
            b.onMessageStateChanged(mDomain == null ? "" : mDomain, msgId, "",
                    reply.optLong("ts", System.currentTimeMillis()), STATE_SENT);
        } catch (IOException e) {
            b.onMessageStateChanged(room, msgId, "", System.currentTimeMillis(), STATE_FAILED);
        }
    }

    /** The builder's half-group participants (a private field with no getter; the native layer reads it the same way). */
    private static String[] participants(ZKMessage.ZKMessageBuilder builder) {
        try {
            Field f = ZKMessage.ZKMessageBuilder.class.getDeclaredField("participants");
            f.setAccessible(true);
            return (String[]) f.get(builder);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Sends on the worker thread; with reportState, reports Sent / Failed for msgId.
     */
    private void sendNow(List<String> to, String kind, String msgId, JSONObject payload, boolean reportState) {
        Relay relay = mRelay;
        JNIBridge b = bridge();
        if (to.isEmpty() || relay == null) {
            if (reportState) {
                String who = to.isEmpty() ? "" : to.get(0);
                b.onMessageStateChanged(who, msgId, "", System.currentTimeMillis(), STATE_FAILED);
            }
            return;
        }
        try {
            JSONObject reply = relay.send(to.size() == 1 ? to.get(0) : new JSONArray(to), kind, msgId, payload);
            if (!reportState) {
                return;
            }
            double ts = reply.optLong("ts", System.currentTimeMillis());
            JSONObject failed = reply.optJSONObject("failed");
            JSONArray delivered = reply.optJSONArray("delivered");
            if (delivered != null && delivered.length() > 0) {
                b.onMessageStateChanged(mDomain == null ? "" : mDomain, msgId, "", ts, STATE_SENT);
            }
            if (failed != null) {
                for (java.util.Iterator<String> it = failed.keys(); it.hasNext(); ) {
                    b.onMessageStateChanged(Relay.bareNumber(it.next()), msgId, "", ts, STATE_FAILED);
                }
            }
        } catch (IOException e) {
            if (reportState) {
                for (String who : to) {
                    b.onMessageStateChanged(who, msgId, "", System.currentTimeMillis(), STATE_FAILED);
                }
            }
        }
    }

    private static void sendAsync(String to, String kind, String msgId, JSONObject payload) {
        if (to == null || to.isEmpty()) {
            return;
        }
        final List<String> list = new ArrayList<>();
        list.add(Relay.bareNumber(to));
        INSTANCE.mWorker.execute(() -> INSTANCE.sendNow(list, kind, msgId, payload, false));
    }

    private static void receipt(String to, String type, String messageId) {
        JSONObject p = new JSONObject();
        put(p, "type", type);
        put(p, "msg_id", messageId);
        sendAsync(to, "receipt", UUID.randomUUID().toString(), p);
    }

    /** Callers pass (message id, chat id, sender number in a group chat, isGroupChat, archive id). */
    public static void sendDeliveryReceipt(JNIBridge self, String messageId, String chatId, String groupSender,
            boolean isGroupChat, String archiveId) {
        receipt(isGroupChat ? groupSender : chatId, "delivered", messageId);
    }

    /** (sender, message id, date-time, isGroupChat): the delivery receipt again. */
    public static void resendDeliveryReceipt(JNIBridge self, String from, String messageId, String dateTime,
            boolean isGroupChat) {
        receipt(from, "delivered", messageId);
    }

    /** Callers pass (chat id, message id, archive id, time s, isGroupChat, sender number in a group chat). */
    public static void sendDisplayOrReadReceipt(JNIBridge self, String to, String messageId, String archiveId,
            double timeout, boolean isGroupChat, String groupSender) {
        receipt(isGroupChat ? groupSender : to, "displayed", messageId);
    }

    public static void sendAckedReceipt(JNIBridge self, String to, String messageId, String archiveId,
            double timeout, boolean isGroupChat, String groupSender) {
        receipt(isGroupChat ? groupSender : to, "acked", messageId);
    }

    public static void sendExpiredReceipt(JNIBridge self, String to, String messageId, String originalMessageId,
            double timeout) {
        receipt(to, "expired", messageId);
    }

    public static void sendReserved1Receipt(JNIBridge self, String to, String messageId, String originalMessageId,
            double timeout) {
        receipt(to, "reserved1", messageId);
    }

    public static void sendReserved2Receipt(JNIBridge self, String to, String messageId, String originalMessageId,
            double timeout) {
        receipt(to, "reserved2", messageId);
    }

    public static void sendComposingChatState(JNIBridge self, String to, boolean isGroupChat) {
        typing(to, isGroupChat, true);
    }

    public static void sendFinishedComposingChatState(JNIBridge self, String to, boolean isGroupChat) {
        typing(to, isGroupChat, false);
    }

    private static void typing(String to, boolean isGroupChat, boolean active) {
        if (isGroupChat) {
            return;
        }
        JSONObject p = new JSONObject();
        put(p, "active", active);
        sendAsync(to, "typing", "", p);
    }

    /**
     * @return 0 when the relay took the signal, -1 otherwise
     */
    public static int sendSignalForCalling(JNIBridge self, String to, String sid) {
        Relay relay = INSTANCE.mRelay;
        if (relay == null || to == null) {
            return -1;
        }
        JSONObject p = new JSONObject();
        put(p, "signal", sid);
        try {
            JSONObject reply = relay.send(Relay.bareNumber(to), "signal", UUID.randomUUID().toString(), p);
            JSONArray delivered = reply.optJSONArray("delivered");
            return delivered != null && delivered.length() > 0 ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Callers pass (chat id, message id, archive id of the message, isGroupChat, builder with the new
     * body).
     */
    public static void editMessage(JNIBridge self, String chatJid, String messageId, String archiveId,
            boolean isGroupChat, ZKMessage.ZKMessageBuilder builder) {
        if (isGroupChat) {
            return;
        }
        JSONObject p = new JSONObject();
        put(p, "msg_id", messageId);
        put(p, "body", builder == null || builder.getBody() == null ? "" : builder.getBody());
        sendAsync(chatJid, "edit", UUID.randomUUID().toString(), p);
    }

    /** Deletes the message with this archive id for both parties. */
    public static void deleteMessage(JNIBridge self, final String archiveId) {
        INSTANCE.mWorker.execute(() -> {
            try {
                Relay relay = INSTANCE.mRelay;
                if (relay == null) {
                    return;
                }
                for (JSONObject m : INSTANCE.history()) {
                    JSONObject p = m.optJSONObject("payload");
                    if ("message".equals(m.optString("kind")) && p != null && archiveId.equals(archiveId(m))) {
                        JSONObject d = new JSONObject();
                        put(d, "msg_id", p.optString("msg_id"));
                        relay.send(peerOf(relay, m), "delete", UUID.randomUUID().toString(), d);
                        return;
                    }
                }
            } catch (IOException e) {
                // not deleted
            }
        });
    }

    // ===== archive =====

    /**
     * Delivers every stored event newer than lastArchivedId (all of them when it is empty), then
     * reports the fetch as complete and ends a running initialisation.
     */
    public static void getUpdatedArchives(JNIBridge self, final String lastArchivedId) {
        INSTANCE.mWorker.execute(() -> {
            Relay relay = INSTANCE.mRelay;
            long after = archiveValue(lastArchivedId);
            try {
                if (relay != null) {
                    for (JSONObject e : INSTANCE.history()) {
                        if (archiveValue(archiveId(e)) > after) {
                            INSTANCE.deliver(relay, e, true);
                        }
                    }
                }
            } catch (IOException e) {
                // nothing fetched; the next connect asks again
            } finally {
                INSTANCE.mInitInProgress = false;
                bridge().onAllArchivedChatsFetched();
            }
        });
    }

    /** Callers pass (archive id to read before or null, isGroupChat, chat id, count). */
    public static void requestArchiveMessages(JNIBridge self, String before, boolean isGroupChat, String chatId,
            int count) {
        fetchChat(before, isGroupChat, chatId, count);
    }

    /** Callers pass (archive id to read before, isGroupChat, chat id, count). */
    public static void getArchivedMessagesBefore(JNIBridge self, String before, boolean isGroupChat,
            String chatId, int count) {
        fetchChat(before, isGroupChat, chatId, count);
    }

    /**
     * Delivers up to count messages of a chat older than the given archive id (the newest ones
     * when it is empty), then onMessagesFetchedForChat with the first and last archive id delivered
     * ("" when none). A group chat's messages are those of its room.
     */
    private static void fetchChat(final String before, final boolean isGroupChat, final String chatId,
            final int count) {
        INSTANCE.mWorker.execute(() -> {
            String first = "";
            String last = "";
            Relay relay = INSTANCE.mRelay;
            try {
                if (relay != null && chatId != null) {
                    String peer = Relay.bareNumber(chatId);
                    long limit = archiveValue(before);
                    List<JSONObject> picked = new ArrayList<>();
                    for (JSONObject e : INSTANCE.history()) {
                        String kind = e.optString("kind");
                        boolean ofChat = isGroupChat ? chatId.equals(e.optString("room"))
                                || "receipt".equals(kind) : e.optString("room").isEmpty() && peer.equals(peerOf(relay, e));
                        if (("message".equals(kind) || "receipt".equals(kind)) && ofChat
                                && (limit < 0 || archiveValue(archiveId(e)) < limit)) {
                            picked.add(e);
                        }
                    }
                    List<JSONObject> messages = new ArrayList<>();
                    for (JSONObject e : picked) {
                        if ("message".equals(e.optString("kind"))) {
                            messages.add(e);
                        }
                    }
                    int from = count > 0 ? Math.max(0, messages.size() - count) : 0;
                    List<JSONObject> chosen = messages.subList(from, messages.size());
                    Set<String> ids = new LinkedHashSet<>();
                    for (JSONObject m : chosen) {
                        INSTANCE.deliver(relay, m, true);
                        JSONObject p = m.optJSONObject("payload");
                        if (p != null) {
                            ids.add(p.optString("msg_id"));
                        }
                    }
                    for (JSONObject e : picked) {
                        JSONObject p = e.optJSONObject("payload");
                        if ("receipt".equals(e.optString("kind")) && p != null && ids.contains(p.optString("msg_id"))) {
                            INSTANCE.deliver(relay, e, true);
                        }
                    }
                    if (!chosen.isEmpty()) {
                        first = archiveId(chosen.get(0));
                        last = archiveId(chosen.get(chosen.size() - 1));
                    }
                }
            } catch (IOException e) {
                // reported as an empty fetch below
            }
            bridge().onMessagesFetchedForChat(chatId, isGroupChat, first, last);
        });
    }

    /** Delivers the one stored event with this archive id. */
    public static void getArchivedMessage(JNIBridge self, final String archiveId) {
        INSTANCE.mWorker.execute(() -> {
            Relay relay = INSTANCE.mRelay;
            try {
                if (relay != null) {
                    for (JSONObject e : INSTANCE.history()) {
                        if (archiveId(e).equalsIgnoreCase(archiveId)) {
                            INSTANCE.deliver(relay, e, true);
                            return;
                        }
                    }
                }
            } catch (IOException e) {
                // not fetched
            }
        });
    }

    /** Messages of a chat in the archive (blocking), -1 when the archive cannot be read. */
    public static int getNumberOfMessagesForChat(JNIBridge self, String chatIdentifier) {
        Relay relay = INSTANCE.mRelay;
        if (relay == null) {
            return -1;
        }
        try {
            String peer = Relay.bareNumber(chatIdentifier);
            int n = 0;
            for (JSONObject e : INSTANCE.history()) {
                String room = e.optString("room");
                if ("message".equals(e.optString("kind"))
                        && (room.isEmpty() ? peer.equals(peerOf(relay, e)) : room.equals(chatIdentifier))) {
                    n++;
                }
            }
            return n;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Distinct chats in the archive (blocking), -1 when the archive cannot be read. */
    public static int getTotalNumberOfChats(JNIBridge self) {
        Relay relay = INSTANCE.mRelay;
        if (relay == null) {
            return -1;
        }
        try {
            Set<String> peers = new LinkedHashSet<>();
            for (JSONObject e : INSTANCE.history()) {
                if ("message".equals(e.optString("kind"))) {
                    String room = e.optString("room");
                    peers.add(room.isEmpty() ? peerOf(relay, e) : room);
                }
            }
            return peers.size();
        } catch (IOException e) {
            return -1;
        }
    }

    public static void markIMInitializationAsStarted(JNIBridge self, boolean markInitStarted) {
        INSTANCE.mInitInProgress = markInitStarted;
    }

    public static boolean isIMInitializationInProgress(JNIBridge self) {
        return INSTANCE.mInitInProgress;
    }

    /** This client keeps no local IM storage of its own, so nothing marks a reinstall. */
    public static boolean isUserReinstalling(JNIBridge self) {
        return false;
    }

    public static void setCurrentOpenChat(JNIBridge self, String openedChatId) {
        synchronized (INSTANCE) {
            INSTANCE.mOpenChat = openedChatId;
        }
    }

    /** No native log file in this stand-in. */
    public static void setLogFilePath(JNIBridge self, String path) {
    }

    /** No native local storage in this stand-in. */
    public static void initializeIMLocalStorage(JNIBridge self, String storagePath) {
    }

    public static boolean testCanOpenFile(JNIBridge self, String path) {
        return path != null && new File(path).canRead();
    }

    // ===== blocking and presence =====

    public static boolean blockUser(JNIBridge self, String userId) {
        return block(userId, true);
    }

    public static boolean unblockUser(JNIBridge self, String userId) {
        return block(userId, false);
    }

    private static boolean block(final String userId, final boolean block) {
        if (INSTANCE.mRelay == null || userId == null) {
            return false;
        }
        INSTANCE.mWorker.execute(() -> {
            Relay relay = INSTANCE.mRelay;
            if (relay == null) {
                return;
            }
            try {
                relay.block(Relay.bareNumber(userId), block);
                bridge().onBlockedUser(Relay.bareNumber(userId), "", block);
            } catch (IOException e) {
                // block state unchanged
            }
        });
        return true;
    }

    /** Reports each number on the server's block list through onBlockedUser. */
    public static boolean requestBlocklist(JNIBridge self) {
        if (INSTANCE.mRelay == null) {
            return false;
        }
        INSTANCE.mWorker.execute(() -> {
            Relay relay = INSTANCE.mRelay;
            if (relay == null) {
                return;
            }
            try {
                JSONArray list = relay.blocklist();
                for (int i = 0; i < list.length(); i++) {
                    bridge().onBlockedUser(list.optString(i), "", true);
                }
            } catch (IOException e) {
                // list not fetched
            }
        });
        return true;
    }

    public static boolean unblockAll(JNIBridge self) {
        if (INSTANCE.mRelay == null) {
            return false;
        }
        INSTANCE.mWorker.execute(() -> {
            Relay relay = INSTANCE.mRelay;
            if (relay == null) {
                return;
            }
            try {
                JSONArray list = relay.blocklist();
                for (int i = 0; i < list.length(); i++) {
                    relay.block(list.optString(i), false);
                }
                bridge().onUnBlockAllUser("");
            } catch (IOException e) {
                // some numbers may stay blocked
            }
        });
        return true;
    }

    /**
     * Asks the relay when the user was last active; the answer goes to onLastActiveStatus as
     * (jid, last active ms, "online" or the last active ms): ZKIMManagerImpl forwards the third
     * value as the status.
     */
    public static boolean getLastActive(JNIBridge self, final String jid) {
        if (INSTANCE.mRelay == null || jid == null) {
            return false;
        }
        INSTANCE.mWorker.execute(() -> {
            Relay relay = INSTANCE.mRelay;
            if (relay == null) {
                return;
            }
            try {
                JSONObject r = relay.lastActive(Relay.bareNumber(jid));
                String when = String.valueOf(r.optLong("last_active", 0));
                bridge().onLastActiveStatus(jid, when, r.optBoolean("online", false) ? "online" : when);
            } catch (IOException e) {
                // no status
            }
        });
        return true;
    }

    // ===== 1:1 and half-group chat ids =====

    /** A 1:1 chat is addressed by the other user's number. */
    public static String createPeerToPeerChat(JNIBridge self, String destId) {
        return Relay.bareNumber(destId);
    }

    /** A half group (broadcast list) is local: messages go to each participant as 1:1 messages. */
    public static String createHalfChatId(JNIBridge self, String[] participants) {
        return "half_" + UUID.randomUUID();
    }

    // ===== group chats (relay rooms) =====

    /**
     * Names a new room and has the relay create it with the participants, once the SDK has stored
     * the chat it creates under the returned id; the room's joins come back as room events, then
     * the chat is reported created.
     *
     * @return the new chat id, or null when there is no IM connection
     */
    public static String createGroupChat(JNIBridge self, String[] participants) {
        if (INSTANCE.mRelay == null || participants == null) {
            return null;
        }
        final String room = ROOM_PREFIX + UUID.randomUUID();
        final JSONObject extra = new JSONObject();
        put(extra, "members", bareNumbers(participants));
        INSTANCE.mWorker.execute(() -> {
            // ZKIMManagerImpl writes the chat row right after this call returns.
            for (int i = 0; i < 200 && !IMChatDAO.getInstance().isChatAvailable(room); i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            Relay relay = INSTANCE.mRelay;
            try {
                if (relay != null) {
                    relay.room("create", room, extra);
                    bridge().onChatCreated(room, "", true, ZKChat.ZKChatState.Created.ordinal());
                }
            } catch (IOException e) {
                // the chat stays in Creating
            }
        });
        return room;
    }

    private static JSONArray bareNumbers(String[] numbers) {
        JSONArray list = new JSONArray();
        for (String n : numbers) {
            if (n != null) {
                list.put(Relay.bareNumber(n));
            }
        }
        return list;
    }

    /** Runs a room call on the worker; the relay's room events report what changed. */
    private static void roomCall(final String op, final String room, final JSONObject extra) {
        if (room == null) {
            return;
        }
        INSTANCE.mWorker.execute(() -> {
            Relay relay = INSTANCE.mRelay;
            try {
                if (relay != null) {
                    relay.room(op, room, extra);
                }
            } catch (IOException e) {
                // nothing changed
            }
        });
    }

    public static void addParticipantsToGroupChat(JNIBridge self, String chatId, String[] participants) {
        if (participants == null) {
            return;
        }
        JSONObject extra = new JSONObject();
        put(extra, "members", bareNumbers(participants));
        roomCall("add", chatId, extra);
    }

    /** Callers pass (first archive id, last archive id, group chat id): the receipts of those messages. */
    public static void getReceiptsForGroupchatsBetween(JNIBridge self, final String first, final String last,
            final String chatId) {
        INSTANCE.mWorker.execute(() -> {
            Relay relay = INSTANCE.mRelay;
            try {
                if (relay != null) {
                    long from = archiveValue(first);
                    long to = archiveValue(last);
                    Set<String> ids = new LinkedHashSet<>();
                    List<JSONObject> all = INSTANCE.history();
                    for (JSONObject e : all) {
                        long v = archiveValue(archiveId(e));
                        JSONObject p = e.optJSONObject("payload");
                        if ("message".equals(e.optString("kind")) && chatId.equals(e.optString("room"))
                                && v >= from && v <= to && p != null) {
                            ids.add(p.optString("msg_id"));
                        }
                    }
                    for (JSONObject e : all) {
                        JSONObject p = e.optJSONObject("payload");
                        if ("receipt".equals(e.optString("kind")) && p != null && ids.contains(p.optString("msg_id"))) {
                            INSTANCE.deliver(relay, e, true);
                        }
                    }
                }
            } catch (IOException e) {
                // reported as fetched below; the receipts come with later events
            }
            bridge().onReceiptsFetchedForGroupChat(chatId, true, first, last);
        });
    }

    /**
     * A group chat is left first (see leaveChat); then, as a 1:1 chat, it is removed: the relay
     * keeps no per-chat archive, so the deletion is reported at once.
     */
    public static void deleteChat(JNIBridge self, final String chatId, boolean deleteArchiveMessages) {
        if (chatId == null) {
            return;
        }
        INSTANCE.mWorker.execute(() -> bridge().onChatDeletedOnServer(chatId, System.currentTimeMillis(), ""));
    }

    public static void changeAffiliationForParticipant(JNIBridge self, String chatId, String user, int affiliation) {
    }

    public static void removeUserFromChat(JNIBridge self, String chatId, String user) {
    }

    public static void banUserFromChat(JNIBridge self, String chatId, String user) {
    }

    /** Leaves the room; the relay's "left" event for this user tells the SDK. */
    public static void leaveChat(JNIBridge self, String chatId) {
        roomCall("leave", chatId, null);
    }

    /** An invitation is taken by joining: the room is reported as a created chat, whose details the SDK then fetches. */
    public static void acceptGroupInvitation(JNIBridge self, final String groupId) {
        if (groupId == null) {
            return;
        }
        INSTANCE.mWorker.execute(() -> bridge().onChatCreated(groupId, "", true, ZKChat.ZKChatState.Created.ordinal()));
    }

    /** Renames a room; 1:1 chats have no name on the server. */
    public static void setNameForChat(JNIBridge self, String chatId, String name) {
        if (chatId == null || !chatId.startsWith(ROOM_PREFIX)) {
            return;
        }
        JSONObject extra = new JSONObject();
        put(extra, "name", name == null ? "" : name);
        roomCall("rename", chatId, extra);
    }

    public static void setAvatarForChat(JNIBridge self, String chatId, String avatarUrl) {
    }

    public static void setDescriptionForChat(JNIBridge self, String chatId, String description) {
    }

    /**
     * The room's name (as a name update) and configuration; a room this user is not in answers
     * with error 403. The arguments of onRoomConfigurationReceived are, as ZKIMManagerImpl reads
     * them: (chat id, time, description, avatar, error code).
     */
    public static void getRoomConfiguration(JNIBridge self, final String chatJid) {
        INSTANCE.mWorker.execute(() -> {
            Relay relay = INSTANCE.mRelay;
            if (relay == null || chatJid == null) {
                return;
            }
            long now = System.currentTimeMillis();
            try {
                JSONObject info = relay.room("info", chatJid, null);
                if (!info.optString("name").isEmpty()) {
                    bridge().onGroupNameUpdated(chatJid, info.optString("name"), now, "");
                }
                bridge().onRoomConfigurationReceived(chatJid, now, "", "", "");
            } catch (Relay.RelayException e) {
                if (e.status == 403) {
                    bridge().onRoomConfigurationReceived(chatJid, now, "", "", "403");
                }
            } catch (IOException e) {
                // not fetched
            }
        });
    }

    /** Reports each member of the room as joined, then the end of the list. */
    public static void getRoomParticipants(JNIBridge self, final String chatJid) {
        INSTANCE.mWorker.execute(() -> {
            Relay relay = INSTANCE.mRelay;
            if (relay == null || chatJid == null) {
                return;
            }
            try {
                JSONArray members = relay.room("info", chatJid, null).optJSONArray("members");
                for (int i = 0; members != null && i < members.length(); i++) {
                    JSONObject m = members.optJSONObject(i);
                    bridge().onParticipantJoinedTheGroup(chatJid, m.optString("number"), m.optLong("joined"), "",
                            "owner".equals(m.optString("affiliation")) ? OWNER : MEMBER);
                }
            } catch (IOException e) {
                // no members reported
            }
            bridge().onParticipantsFetchedCompleted(chatJid);
        });
    }

    public static void deleteGroupChatMessage(JNIBridge self, String archiveId, String chatId) {
    }
}
