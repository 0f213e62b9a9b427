/*
 * STAND-IN (test/dev only, not product code): part of the local replacement for the SDK's servers. This
 * relay stands in for the XMPP server and the SIP proxy that the native libjeventsip would reach: it stores
 * and forwards JSON events (chat messages, receipts, call announcements, system events) between registered
 * users. Its wire protocol is stubs/server/RELAY.md; the jeventsip native stand-in is its client.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Per-user event streams with long polling. Lock order: Store, then Relay. */
final class Relay {

    private static final long SESSION_IDLE_MS = 120_000L;
    private static final long ONLINE_MS = 60_000L;

    private static final class Session {
        String id;
        String userId;
        String number;
        String resource;
        long cursor;
        long lastSeen;
        /** Set by a force logout: the next poll hands out what is left, then the session ends. */
        boolean closing;
    }

    private static final class Event {
        long id;
        Map<String, Object> json;
    }

    private static final class Stream {
        final List<Event> events = new ArrayList<>();
        long lastId;
        long lastActive;
    }

    /** A group chat room (an XMPP MUC room's stand-in): its name and its members in joining order. */
    private static final class Room {
        String name = "";
        String owner;
        /** Member number -> time joined (ms). */
        final Map<String, Long> members = new LinkedHashMap<>();
    }

    private final Store store;
    private final String imDomain;
    private final Catalog catalog;
    private final String currency;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Stream> streams = new HashMap<>();
    /** Rooms by id; guarded by the Store lock. */
    private final Map<String, Room> rooms = new HashMap<>();

    Relay(Store store, String imDomain, Catalog catalog, String currency) {
        this.store = store;
        this.imDomain = imDomain;
        this.catalog = catalog;
        this.currency = currency;
    }

    String jid(String number) {
        return number + "@" + imDomain;
    }

    /** The number of an address: number, +number, or number@domain[/resource]. */
    static String numberOf(String address) {
        if (address == null) {
            return "";
        }
        String a = address;
        int at = a.indexOf('@');
        if (at >= 0) {
            a = a.substring(0, at);
        }
        return Store.digits(a);
    }

    // ----- called by the web API (caller holds the Store lock) -----

    /** Stores a system event for a user, from "server". */
    void systemEvent(String userId, String number, Map<String, Object> payload) {
        Map<String, Object> e = Json.obj("from", "server", "from_jid", "server", "to", number,
                "kind", "system", "msg_id", "", "payload", payload);
        append(userId, e);
    }

    /** Stores an event for a user from a phone number (a caller or texter who need not be a user). */
    void fromNumber(String userId, String from, String to, String kind, String msgId, Map<String, Object> payload) {
        append(userId, Json.obj("from", from, "from_jid", jid(from), "to", to, "kind", kind, "msg_id", msgId,
                "payload", payload));
    }

    /**
     * Ends all sessions of a user (after a force logout or account deletion): each gets the events
     * still waiting for it on its next poll, then the session is gone.
     */
    synchronized void endSessions(String userId) {
        for (Session s : sessions.values()) {
            if (s.userId.equals(userId)) {
                s.closing = true;
            }
        }
        notifyAll();
    }

    private synchronized long append(String userId, Map<String, Object> json) {
        Stream s = streams.computeIfAbsent(userId, k -> new Stream());
        Event e = new Event();
        e.id = ++s.lastId;
        Map<String, Object> full = new LinkedHashMap<>();
        full.put("id", e.id);
        full.putAll(json);
        full.put("ts", System.currentTimeMillis());
        e.json = full;
        s.events.add(e);
        notifyAll();
        return e.id;
    }

    // ----- HTTP -----

    Http.Reply handle(Http.Req req) throws InterruptedException {
        if (!"POST".equals(req.method)) {
            return err(405, "use POST");
        }
        Map<String, Object> b = req.json();
        if (b == null) {
            return err(400, "body must be a JSON object");
        }
        String op = req.path.substring("relay/v1/".length());
        switch (op) {
            case "connect":
                return connect(b);
            case "send":
                return send(b);
            case "poll":
                return poll(b);
            case "last_active":
                return lastActive(b);
            case "block":
                return block(b);
            case "blocklist":
                return blocklist(b);
            case "disconnect":
                return disconnect(b);
            case "room/create":
                return roomCreate(b);
            case "room/add":
                return roomAdd(b);
            case "room/leave":
                return roomLeave(b);
            case "room/rename":
                return roomRename(b);
            case "room/info":
                return roomInfo(b);
            default:
                return err(404, "unknown relay call " + op);
        }
    }

    private static Http.Reply err(int code, String message) {
        return Http.json(code, Json.obj("result", code, "message", message));
    }

    private Http.Reply connect(Map<String, Object> b) {
        String user = Json.getStr(b, "user");
        String password = Json.getStr(b, "password");
        if (user == null || password == null) {
            return err(400, "user and password are required");
        }
        String number = numberOf(user);
        Store.User u;
        synchronized (store) {
            u = store.usersByNumber.get(number);
            boolean ok = u != null && (password.equals(u.imPassword) || password.equals(u.voipPassword));
            if (!ok) {
                return err(401, "wrong user or password");
            }
        }
        synchronized (this) {
            Session s = new Session();
            s.id = store.randomToken(24);
            s.userId = u.id;
            s.number = u.number;
            s.resource = Json.getStr(b, "resource");
            Stream st = streams.computeIfAbsent(u.id, k -> new Stream());
            s.cursor = st.lastId;
            s.lastSeen = System.currentTimeMillis();
            st.lastActive = s.lastSeen;
            sessions.put(s.id, s);
            return Http.json(200, Json.obj("result", 0, "session", s.id, "number", u.number,
                    "jid", jid(u.number), "last_id", st.lastId));
        }
    }

    /** The live session named in the body, touching it; null if unknown or idle too long. */
    private synchronized Session session(Map<String, Object> b) {
        String id = Json.getStr(b, "session");
        Session s = id == null ? null : sessions.get(id);
        long now = System.currentTimeMillis();
        if (s != null && now - s.lastSeen > SESSION_IDLE_MS) {
            sessions.remove(id);
            s = null;
        }
        if (s != null) {
            s.lastSeen = now;
            Stream st = streams.computeIfAbsent(s.userId, k -> new Stream());
            st.lastActive = now;
        }
        return s;
    }

    private Http.Reply send(Map<String, Object> b) {
        Session s = session(b);
        if (s == null) {
            return err(401, "no such session");
        }
        String kind = Json.getStr(b, "kind");
        if (kind == null || kind.isEmpty()) {
            return err(400, "kind is required");
        }
        String roomId = Json.getStr(b, "room");
        if (roomId != null) {
            return sendToRoom(s, roomId, kind, b);
        }
        List<String> targets = new ArrayList<>();
        Object to = b.get("to");
        if (to instanceof List) {
            for (Object o : (List<?>) to) {
                if (o != null) {
                    targets.add(o.toString());
                }
            }
        } else if (to != null) {
            targets.add(to.toString());
        }
        if (targets.isEmpty()) {
            return err(400, "to is required");
        }
        Object payload = b.containsKey("payload") ? b.get("payload") : Json.obj();
        String msgId = Json.getStr(b, "id");
        List<String> delivered = new ArrayList<>();
        Map<String, Object> failed = new LinkedHashMap<>();
        synchronized (store) {
            if ("message".equals(kind) && payload instanceof Map && "sms".equals(((Map<?, ?>) payload).get("chat_type"))) {
                return sms(s, targets, msgId, payload);
            }
            for (String t : targets) {
                String n = numberOf(t);
                Store.User r = store.usersByNumber.get(n);
                if (r == null) {
                    failed.put(t, 404);
                    continue;
                }
                if (r.blocked.contains(s.number)) {
                    failed.put(t, 403);
                    continue;
                }
                append(r.id, Json.obj("from", s.number, "from_jid", jid(s.number), "to", r.number,
                        "kind", kind, "msg_id", msgId == null ? "" : msgId, "payload", payload));
                append(s.userId, Json.obj("from", s.number, "from_jid", jid(s.number), "to", r.number,
                        "kind", kind, "msg_id", msgId == null ? "" : msgId, "payload", payload));
                delivered.add(r.number);
            }
        }
        return Http.json(200, Json.obj("result", 0, "ts", System.currentTimeMillis(),
                "delivered", delivered, "failed", failed));
    }

    /** A room message: one event for each other member and a copy for the sender, each naming the room. */
    private Http.Reply sendToRoom(Session s, String roomId, String kind, Map<String, Object> b) {
        Object payload = b.containsKey("payload") ? b.get("payload") : Json.obj();
        String msgId = Json.getStr(b, "id");
        List<String> delivered = new ArrayList<>();
        synchronized (store) {
            Room room = rooms.get(roomId);
            if (room == null || !room.members.containsKey(s.number)) {
                return err(403, "not a member of the room");
            }
            for (String n : room.members.keySet()) {
                Store.User r = store.usersByNumber.get(n);
                if (r == null) {
                    continue;
                }
                // In an XMPP MUC room a groupchat message arrives from the room's address with the
                // sender's nickname. Here each event keeps the sender's own from and from_jid and
                // names the room in a separate field.
                Map<String, Object> e = Json.obj("from", s.number, "from_jid", jid(s.number), "to", r.number,
                        "room", roomId, "kind", kind, "msg_id", msgId == null ? "" : msgId, "payload", payload);
                append(r.id, e);
                if (!n.equals(s.number)) {
                    delivered.add(n);
                }
            }
        }
        return Http.json(200, Json.obj("result", 0, "ts", System.currentTimeMillis(),
                "delivered", delivered, "failed", Json.obj()));
    }

    // ----- rooms (group chats); caller holds the Store lock for the helpers -----

    /** Stores a room event for every member of the room, from the member who acted. */
    private void roomEvent(String roomId, Room room, String actor, Map<String, Object> payload) {
        payload.put("room", roomId);
        for (String n : room.members.keySet()) {
            Store.User r = store.usersByNumber.get(n);
            if (r != null) {
                append(r.id, Json.obj("from", actor, "from_jid", jid(actor), "to", n, "room", roomId,
                        "kind", "room", "msg_id", "", "payload", payload));
            }
        }
    }

    /** Adds the registered numbers among the addresses as members and tells every member. */
    private List<String> join(String roomId, Room room, String actor, List<Object> addresses) {
        List<String> added = new ArrayList<>();
        for (Object a : addresses) {
            String n = numberOf(String.valueOf(a));
            if (store.usersByNumber.containsKey(n) && !room.members.containsKey(n)) {
                room.members.put(n, System.currentTimeMillis());
                added.add(n);
                roomEvent(roomId, room, actor, Json.obj("action", "joined", "number", n,
                        "affiliation", n.equals(room.owner) ? "owner" : "member"));
            }
        }
        return added;
    }

    private Http.Reply roomCreate(Map<String, Object> b) {
        Session s = session(b);
        if (s == null) {
            return err(401, "no such session");
        }
        String roomId = Json.getStr(b, "room");
        List<Object> members = Json.getArr(b, "members");
        if (roomId == null || roomId.isEmpty() || members == null) {
            return err(400, "room and members are required");
        }
        synchronized (store) {
            if (rooms.containsKey(roomId)) {
                return err(409, "room exists");
            }
            Room room = new Room();
            room.owner = s.number;
            rooms.put(roomId, room);
            List<Object> all = new ArrayList<>();
            all.add(s.number);
            all.addAll(members);
            List<String> added = join(roomId, room, s.number, all);
            return Http.json(200, Json.obj("result", 0, "room", roomId, "members", added));
        }
    }

    /** The room named in the body if the session's user is a member of it, else null. */
    private Room memberRoom(Session s, Map<String, Object> b) {
        Room room = rooms.get(Json.getStr(b, "room"));
        return room != null && room.members.containsKey(s.number) ? room : null;
    }

    private Http.Reply roomAdd(Map<String, Object> b) {
        Session s = session(b);
        if (s == null) {
            return err(401, "no such session");
        }
        List<Object> members = Json.getArr(b, "members");
        if (members == null) {
            return err(400, "members are required");
        }
        synchronized (store) {
            Room room = memberRoom(s, b);
            if (room == null) {
                return err(403, "not a member of the room");
            }
            List<String> added = join(Json.getStr(b, "room"), room, s.number, members);
            return Http.json(200, Json.obj("result", 0, "added", added));
        }
    }

    private Http.Reply roomLeave(Map<String, Object> b) {
        Session s = session(b);
        if (s == null) {
            return err(401, "no such session");
        }
        synchronized (store) {
            Room room = memberRoom(s, b);
            if (room == null) {
                return err(403, "not a member of the room");
            }
            String roomId = Json.getStr(b, "room");
            roomEvent(roomId, room, s.number, Json.obj("action", "left", "number", s.number,
                    "affiliation", s.number.equals(room.owner) ? "owner" : "member"));
            room.members.remove(s.number);
            if (room.members.isEmpty()) {
                rooms.remove(roomId);
            }
            return Http.json(200, Json.obj("result", 0));
        }
    }

    private Http.Reply roomRename(Map<String, Object> b) {
        Session s = session(b);
        if (s == null) {
            return err(401, "no such session");
        }
        String name = Json.getStr(b, "name");
        if (name == null) {
            return err(400, "name is required");
        }
        synchronized (store) {
            Room room = memberRoom(s, b);
            if (room == null) {
                return err(403, "not a member of the room");
            }
            room.name = name;
            roomEvent(Json.getStr(b, "room"), room, s.number, Json.obj("action", "renamed", "name", name));
            return Http.json(200, Json.obj("result", 0));
        }
    }

    private Http.Reply roomInfo(Map<String, Object> b) {
        Session s = session(b);
        if (s == null) {
            return err(401, "no such session");
        }
        synchronized (store) {
            Room room = memberRoom(s, b);
            if (room == null) {
                return err(403, "not a member of the room");
            }
            List<Object> members = new ArrayList<>();
            for (Map.Entry<String, Long> m : room.members.entrySet()) {
                members.add(Json.obj("number", m.getKey(), "joined", m.getValue(),
                        "affiliation", m.getKey().equals(room.owner) ? "owner" : "member"));
            }
            return Http.json(200, Json.obj("result", 0, "room", Json.getStr(b, "room"), "name", room.name,
                    "members", members));
        }
    }

    /**
     * The SMS gateway (caller holds the Store lock): a text message (chat_type "sms") goes to each phone
     * number it names, charged to the sender at the SMS price of the number's country (rates.csv; a
     * number of a country without a price fails with 404, too little credit with 402). A number this
     * server gives out (a user's own number or one of its virtual numbers) gets the text from the sending
     * profile's number (payload sender_alias, when the sender owns it) addressed to the number it was
     * sent to ("to"), so it lands in that profile's SMS. No phone network is reachable from here: a text
     * to any other number is printed and kept, as the validation codes are (Server.textsTo).
     */
    private Http.Reply sms(Session s, List<String> targets, String msgId, Object payload) {
        Store.User sender = store.usersById.get(s.userId);
        String alias = Store.digits(String.valueOf(((Map<?, ?>) payload).get("sender_alias")));
        String from = sender != null && sender == store.ownerOf(alias) ? alias : s.number;
        List<String> delivered = new ArrayList<>();
        Map<String, Object> failed = new LinkedHashMap<>();
        boolean charged = false;
        for (String t : targets) {
            String n = numberOf(t);
            Store.User r = store.ownerOf(n);
            Catalog.Country c = catalog.countryOf(n);
            if (sender == null || c == null) {
                failed.put(t, 404);
                continue;
            }
            if (r != null && r.blocked.contains(from)) {
                failed.put(t, 403);
                continue;
            }
            if (!Store.debit(sender, c.sms)) {
                failed.put(t, 402);
                continue;
            }
            charged = true;
            if (r == null) {
                String body = String.valueOf(((Map<?, ?>) payload).get("body"));
                store.textsOut.computeIfAbsent(n, k -> new ArrayList<>()).add(body);
                System.out.println("[server stand-in] sms gateway: text from " + from + " to " + n + ": " + body);
            } else {
                append(r.id, Json.obj("from", from, "from_jid", jid(from), "to", n,
                        "kind", "message", "msg_id", msgId == null ? "" : msgId, "payload", payload));
            }
            append(s.userId, Json.obj("from", s.number, "from_jid", jid(s.number), "to", n,
                    "kind", "message", "msg_id", msgId == null ? "" : msgId, "payload", payload));
            delivered.add(n);
        }
        if (charged) {
            systemEvent(sender.id, sender.number, Json.obj("event", "balance_updated",
                    "balance", sender.balance.doubleValue(), "currency", currency));
        }
        return Http.json(200, Json.obj("result", 0, "ts", System.currentTimeMillis(),
                "delivered", delivered, "failed", failed));
    }

    private Http.Reply poll(Map<String, Object> b) throws InterruptedException {
        Session s = session(b);
        if (s == null) {
            return err(401, "no such session");
        }
        Integer waitMs = Json.getInt(b, "wait_ms");
        long wait = waitMs == null ? 25_000L : Math.max(0, Math.min(60_000, waitMs));
        Integer maxN = Json.getInt(b, "max");
        int max = maxN == null ? 100 : Math.max(1, Math.min(500, maxN));
        java.math.BigDecimal afterDec = Json.getDec(b, "after");
        long deadline = System.currentTimeMillis() + wait;
        synchronized (this) {
            long after = afterDec != null ? afterDec.longValue() : s.cursor;
            while (true) {
                if (!sessions.containsKey(s.id)) {
                    return err(401, "session ended");
                }
                Stream st = streams.computeIfAbsent(s.userId, k -> new Stream());
                List<Object> out = new ArrayList<>();
                long last = after;
                for (Event e : st.events) {
                    if (e.id > after && out.size() < max) {
                        out.add(e.json);
                        last = e.id;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (s.closing) {
                    sessions.remove(s.id);
                }
                if (!out.isEmpty() || left <= 0 || s.closing) {
                    s.cursor = Math.max(s.cursor, last);
                    s.lastSeen = System.currentTimeMillis();
                    st.lastActive = s.lastSeen;
                    return Http.json(200, Json.obj("result", 0, "events", out, "last_id", last));
                }
                wait(left);
            }
        }
    }

    private Http.Reply lastActive(Map<String, Object> b) {
        Session s = session(b);
        if (s == null) {
            return err(401, "no such session");
        }
        String n = numberOf(Json.getStr(b, "who"));
        Store.User u;
        synchronized (store) {
            u = store.usersByNumber.get(n);
        }
        if (u == null) {
            return err(404, "not a registered user");
        }
        synchronized (this) {
            Stream st = streams.get(u.id);
            long last = st == null ? 0 : st.lastActive;
            boolean online = false;
            long now = System.currentTimeMillis();
            for (Session o : sessions.values()) {
                if (o.userId.equals(u.id) && now - o.lastSeen <= ONLINE_MS) {
                    online = true;
                }
            }
            return Http.json(200, Json.obj("result", 0, "number", u.number, "online", online,
                    "last_active", last));
        }
    }

    private Http.Reply block(Map<String, Object> b) {
        Session s = session(b);
        if (s == null) {
            return err(401, "no such session");
        }
        String n = numberOf(Json.getStr(b, "who"));
        if (n.isEmpty()) {
            return err(400, "who is required");
        }
        boolean block = !"false".equals(Json.getStr(b, "block"));
        synchronized (store) {
            Store.User u = store.usersById.get(s.userId);
            if (u == null) {
                return err(401, "account deleted");
            }
            if (block) {
                u.blocked.add(n);
            } else {
                u.blocked.remove(n);
            }
        }
        return Http.json(200, Json.obj("result", 0));
    }

    private Http.Reply blocklist(Map<String, Object> b) {
        Session s = session(b);
        if (s == null) {
            return err(401, "no such session");
        }
        synchronized (store) {
            Store.User u = store.usersById.get(s.userId);
            if (u == null) {
                return err(401, "account deleted");
            }
            return Http.json(200, Json.obj("result", 0, "blocked", new ArrayList<>(u.blocked)));
        }
    }

    private synchronized Http.Reply disconnect(Map<String, Object> b) {
        String id = Json.getStr(b, "session");
        if (id != null) {
            sessions.remove(id);
        }
        notifyAll();
        return Http.json(200, Json.obj("result", 0));
    }
}
