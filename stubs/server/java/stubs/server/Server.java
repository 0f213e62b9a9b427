/*
 * STAND-IN (test/dev only, not product code): a small working replacement, on this machine only, for the
 * servers the SDK talks to and that cannot be had here: the web API server behind WebApiClientV2, the
 * XMPP/SIP servers (as a relay for the jeventsip native stand-in), the SMS/voice/e-mail code gateway (prints
 * the code), and Amazon S3 (path-style object store). Plain JDK com.sun.net.httpserver, bound to 127.0.0.1.
 * Settings: stubs/server/SETTINGS.md. Relay protocol: stubs/server/RELAY.md.
 */
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start in-process with {@link #start(int)} (port 0 = any free port, see {@link #port()}) and
 * {@link #stop()}, or run {@link #main(String[])}.
 */
public final class Server {

    private static Server running;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final WebApi api;
    private final Relay relay;
    private final ObjectStore objects;
    private final GoogleDrive drive = new GoogleDrive();
    private final Settings settings;

    private Server(int port) throws IOException {
        settings = Settings.load();
        Catalog catalog = Catalog.load(settings.dataDir);
        store = new Store();
        relay = new Relay(store, settings.imDomain, catalog, settings.currency);
        api = new WebApi(settings, catalog, store, relay);
        objects = new ObjectStore(settings.bucket, settings.s3AccessKey, settings.s3SecretKey);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            Http.Req req = new Http.Req(ex, Http.readAll(ex.getRequestBody()));
            Http.Reply reply;
            try {
                reply = dispatch(req);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                reply = Http.text(503, "Server stopping");
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Http.text(500, "Internal server error");
            }
            Http.send(req, reply);
        });
        http.start();
    }

    private Http.Reply dispatch(Http.Req req) throws InterruptedException {
        if (req.path.startsWith("relay/v1/")) {
            return relay.handle(req);
        }
        if (req.path.startsWith("pay/")) {
            return api.payPage(req);
        }
        if (objects.owns(req.path)) {
            return objects.handle(req);
        }
        if (drive.owns(req.path)) {
            return drive.handle(req);
        }
        return api.handle(req);
    }

    /**
     * Starts the server on 127.0.0.1 (port 0 = a free port). Reads the settings now; throws
     * IllegalStateException if a required one is missing, IOException if the data files are missing.
     */
    public static synchronized void start(int port) throws IOException {
        if (running != null) {
            throw new IllegalStateException("server stand-in already running on port " + port());
        }
        running = new Server(port);
        System.out.println("[server stand-in] listening on http://127.0.0.1:" + port());
    }

    /** Stops the server and forgets all state. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.pool.shutdownNow();
            running = null;
        }
    }

    /** The bound port of the running server. */
    public static synchronized int port() {
        return current().http.getAddress().getPort();
    }

    private static synchronized Server current() {
        if (running == null) {
            throw new IllegalStateException("server stand-in not started");
        }
        return running;
    }

    /**
     * The last validation code the gateway stand-in "sent" to a phone number (digits, as registered) or
     * e-mail address; null if none.
     */
    public static String lastCodeFor(String numberOrEmail) {
        Server s = current();
        synchronized (s.store) {
            String code = s.store.lastCode.get(numberOrEmail);
            if (code == null) {
                code = s.store.lastCode.get(Store.digits(numberOrEmail));
            }
            return code;
        }
    }

    /** The numbers (digits) a registered user has asked the server to invite, in order; empty if none. */
    public static List<String> invitedBy(String number) {
        Server s = current();
        synchronized (s.store) {
            Store.User u = s.store.usersByNumber.get(Store.digits(number));
            return u == null ? new ArrayList<>() : new ArrayList<>(u.invited);
        }
    }

    /** The numbers (digits) a registered user has blocked, in the order blocked; empty if none. */
    public static List<String> blockedBy(String number) {
        Server s = current();
        synchronized (s.store) {
            Store.User u = s.store.usersByNumber.get(Store.digits(number));
            return u == null ? new ArrayList<>() : new ArrayList<>(u.blocked);
        }
    }

    /** For tests only: marks a Google Play purchase token as paid (Google cannot be asked from here). */
    public static void markPurchasePaid(String purchaseToken) {
        Server s = current();
        synchronized (s.store) {
            s.store.paidPurchaseTokens.add(purchaseToken);
        }
    }

    /** For tests only: whether the server holds an account for the phone number (digits, as registered). */
    public static boolean hasAccount(String number) {
        Server s = current();
        synchronized (s.store) {
            return s.store.usersByNumber.containsKey(Store.digits(number));
        }
    }

    /**
     * For tests only: the user's profiles (the SIM profile and the virtual numbers), keyed by profile id, each
     * with the fields the profile calls answer; empty if the server holds no account for the number.
     */
    public static Map<String, Map<String, Object>> profilesOf(String number) {
        Server s = current();
        synchronized (s.store) {
            Map<String, Map<String, Object>> out = new LinkedHashMap<>();
            Store.User u = s.store.usersByNumber.get(Store.digits(number));
            if (u != null) {
                for (Store.Profile p : u.profiles.values()) {
                    out.put(p.id, s.api.profileJson(p));
                }
            }
            return out;
        }
    }

    /**
     * For tests only: logs a user out from the server side, as a validation on another device does: the
     * user's relay sessions get a force_logout system event and end, and the user's credentials lapse.
     */
    public static void forceLogout(String number) {
        Server s = current();
        synchronized (s.store) {
            Store.User u = s.store.usersByNumber.get(Store.digits(number));
            if (u == null) {
                throw new IllegalArgumentException("no account for " + number);
            }
            s.relay.systemEvent(u.id, u.number, Json.obj("event", "force_logout",
                    "reason", "Logged out by the server"));
            s.relay.endSessions(u.id);
            u.token = null;
        }
    }

    /**
     * For tests only: the versions the version call answers from now on (the settings belbelio.version.latest
     * and belbelio.version.supported are read only at start).
     */
    public static void setVersions(String latest, String supported) {
        Server s = current();
        s.settings.versionLatest = latest;
        s.settings.versionSupported = supported;
    }

    /**
     * For tests only: the call-through access number the call gateway hands out from now on, null for none
     * (the setting belbelio.callthrough.number is read only at start).
     */
    public static void setCallThroughNumber(String number) {
        current().api.calls.accessNumber = number;
    }

    /**
     * The call-back and call-through requests the call gateway kept for a user (digits), in order, each with
     * kind ("callback" or "callthrough"), user, orig, dest and cli (digits).
     */
    public static List<Map<String, String>> callRequestsOf(String number) {
        return current().api.calls.requestsOf(Store.digits(number));
    }

    /** For tests only: the bytes the S3 stand-in holds under key (in the configured bucket), or null. */
    public static byte[] storedObject(String key) {
        return current().objects.data(key);
    }

    /** For tests only: stores an object in the S3 stand-in, as another user's phone uploading it would. */
    public static void storeObject(String key, byte[] data, String contentType) {
        current().objects.store(key, data, contentType);
    }

    /** For tests only: the names of the files (not folders) the Google Drive stand-in holds for an account. */
    public static List<String> driveFilesOf(String account) {
        return current().drive.fileNames(account);
    }

    /** For tests only: the credit balance the server holds for a phone number (digits, as registered), e.g. "5.00". */
    public static String balanceOf(String number) {
        Server s = current();
        synchronized (s.store) {
            Store.User u = s.store.usersByNumber.get(Store.digits(number));
            if (u == null) {
                throw new IllegalArgumentException("no account for " + number);
            }
            Store.settleCredit(u);
            return Store.money(u.balance);
        }
    }

    /** For tests only: the ids of the bundles a phone number's account has bought and not used up yet. */
    public static List<String> bundlesOf(String number) {
        Server s = current();
        synchronized (s.store) {
            Store.User u = s.store.usersByNumber.get(Store.digits(number));
            List<String> ids = new ArrayList<>();
            if (u != null) {
                long now = System.currentTimeMillis();
                for (Store.OwnedBundle b : u.bundles) {
                    if (b.expiry > now) {
                        ids.add(b.offer.id);
                    }
                }
            }
            return ids;
        }
    }

    /** Issues a single-use voucher worth the given amount of the account currency (e.g. "5.00"). */
    public static void issueVoucher(String code, String amount) {
        Server s = current();
        synchronized (s.store) {
            s.store.vouchers.put(code, new BigDecimal(amount));
        }
    }

    /** The texts the SMS gateway handed to the phone network for a number (digits), in order; empty if none. */
    public static List<String> textsTo(String number) {
        Server s = current();
        synchronized (s.store) {
            List<String> texts = s.store.textsOut.get(Store.digits(number));
            return texts == null ? new ArrayList<>() : new ArrayList<>(texts);
        }
    }

    /**
     * For tests only: a text message from the phone network (a phone that need not belong to a user) to a
     * number this server gives out (a user's own number or one of its virtual numbers), as the SMS gateway
     * hands it on: the number's owner gets an "sms" message from the sender addressed to that number.
     */
    public static void textFromPhone(String fromNumber, String toNumber, String body) {
        Server s = current();
        String to = Store.digits(toNumber);
        String from = Store.digits(fromNumber);
        synchronized (s.store) {
            Store.User u = s.store.ownerOf(to);
            if (u == null) {
                throw new IllegalArgumentException("no account for " + toNumber);
            }
            if (u.blocked.contains(from)) {
                return;
            }
            String id = s.store.randomToken(12);
            s.relay.fromNumber(u.id, from, to, "message", id, Json.obj("msg_id", id, "body", body,
                    "chat_type", "sms", "receipt", false, "created", System.currentTimeMillis()));
        }
    }

    /**
     * For tests only: a caller who was not answered leaves a voicemail on a number (a user's own number or
     * one of its virtual numbers): the recording goes into the S3 bucket under a new name, and the number's
     * owner gets a "voicemail" message from the caller naming it, as the voicemail system sends it.
     *
     * @param audio the recording (MPEG-4 audio, which the app plays)
     * @return the recording's name in the bucket
     */
    public static String leaveVoiceMail(String calledNumber, String callerNumber, byte[] audio) {
        Server s = current();
        String called = Store.digits(calledNumber);
        String caller = Store.digits(callerNumber);
        synchronized (s.store) {
            Store.User u = s.store.ownerOf(called);
            if (u == null) {
                throw new IllegalArgumentException("no account for " + calledNumber);
            }
            String id = s.store.randomToken(12);
            String name = "vm" + s.store.randomDigits(12) + ".mp4";
            s.objects.store(name, audio, "audio/mp4");
            s.relay.fromNumber(u.id, caller, called, "message", id, Json.obj("msg_id", id, "body", "",
                    "chat_type", "voicemail", "receipt", false, "created", System.currentTimeMillis(),
                    "attachment_type", "audio", "attachment_name", name, "attachment_uploaded", true));
            return name;
        }
    }

    /** Runs the server until the process is killed. Port from belbelio.server.port / BELBELIO_SERVER_PORT. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(Settings.get("belbelio.server.port", "8080"));
        start(port);
        Thread.currentThread().join();
    }
}
