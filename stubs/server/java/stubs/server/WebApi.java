/*
 * STAND-IN (test/dev only, not product code): the local replacement for the SDK's web API server (the
 * "FE"/"AS" server behind WebApiClientV2: v1/rest, v1.5/rest, v3/purchase, <vendor>/v2|v3|v4). Every reply
 * has the fields and types the SDK parsers read.
 * The SMS/voice/e-mail gateway that would carry validation codes is a plain stand-in: the code is printed
 * to stdout and kept for Server.lastCodeFor(..). Google Play cannot be reached: purchase verification
 * answers "not paid" unless a test marked the token paid (Server.markPurchasePaid).
 */
package stubs.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.nio.charset.StandardCharsets;

/** Routes and answers web API calls. All state changes happen under the Store lock. */
final class WebApi {

    /** Result codes the SDK knows: 920 insufficient credit, 990 invalid product, 980/986 none found. */
    private static final int INSUFFICIENT_CREDIT = 920;
    private static final int INVALID_PRODUCT = 990;
    private static final int NO_AREAS = 980;
    private static final int NO_BUNDLES = 986;
    /** Result codes of this stand-in for cases the SDK only tests for non-zero. */
    private static final int NOT_PAID = 1;
    private static final int ALREADY_USED = 2;
    private static final int NOT_FOUND = 404;
    private static final int BAD_REQUEST = 400;

    private static final long TOKEN_VALIDITY_MS = 365L * 86_400_000L;
    private static final int CREDIT_VALIDITY_DAYS = 365;

    private final Settings settings;
    private final Catalog catalog;
    private final Store store;
    private final Relay relay;
    final CallGateway calls = new CallGateway();

    WebApi(Settings settings, Catalog catalog, Store store, Relay relay) {
        this.settings = settings;
        this.catalog = catalog;
        this.store = store;
        this.relay = relay;
    }

    // =====================================================================================
    // routing
    // =====================================================================================

    Http.Reply handle(Http.Req req) {
        if (!basicAuthOk(req.header("Authorization"))) {
            return Http.text(401, "Invalid basic authentication");
        }
        String p = req.path;
        String v = settings.vendorName;
        String v1 = "v1/rest/" + v + "/";
        String v15 = "v1.5/rest/" + v + "/";
        synchronized (store) {
            if (p.startsWith(v1)) {
                return v1(req, p.substring(v1.length()));
            }
            if (p.startsWith(v15 + "login/")) {
                String[] s = p.substring((v15 + "login/").length()).split("/", -1);
                if (s.length == 2 && "POST".equals(req.method)) {
                    return login(req, s[0], s[1]);
                }
            }
            if (p.equals("v3/purchase/getcredits") && "POST".equals(req.method)) {
                return getCredits(req);
            }
            if (p.equals("v3/purchase/getexpirationtime") && "POST".equals(req.method)) {
                return getExpirationTime(req);
            }
            if (p.startsWith(v + "/")) {
                String rest = p.substring(v.length() + 1);
                switch (rest) {
                    case "v2/signup/identifycountrybyipaddress":
                        return identifyCountry();
                    case "v2/signup/getsupportedcountries":
                        return supportedCountries();
                    case "v3/signup/getavailablevvlanguages":
                        return voiceLanguages();
                    case "v3/purchase/getcallpriceperminutetoallcountries":
                        return callRates(req);
                    case "v2/abs/syncaddressbook":
                        return syncAddressBook(req);
                    case "v4/abs/filterregisteredusers":
                        return filterRegisteredUsers(req);
                    default:
                        break;
                }
            }
        }
        return Http.text(404, "Not found");
    }

    /** HTTP Basic as NetworkUtility sends it: URL-safe Base64 (with padding) of "user:password". */
    private boolean basicAuthOk(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        try {
            String decoded = new String(Base64.getUrlDecoder().decode(header.substring(6).trim()),
                    StandardCharsets.UTF_8);
            return decoded.equals(settings.vendorUser + ":" + settings.vendorPassword);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private Http.Reply v1(Http.Req req, String rest) {
        boolean post = "POST".equals(req.method);
        boolean put = "PUT".equals(req.method);
        boolean get = "GET".equals(req.method);
        if (rest.equals("user") && post) {
            return requestValidation(req);
        }
        if (rest.startsWith("validate/") && post) {
            return validate(req, rest.substring("validate/".length()));
        }
        if (rest.equals("nonce") && get) {
            return Http.json(200, Json.obj("nonce", store.randomToken(24)));
        }
        if (rest.equals("version") && get) {
            if (settings.versionLatest == null || settings.versionSupported == null) {
                return Http.text(404, "No version details configured");
            }
            return Http.json(200, Json.obj("android", Json.obj("latest", settings.versionLatest,
                    "supported", settings.versionSupported)));
        }
        if (rest.startsWith("quality_rating/") && post) {
            Map<String, Object> b = req.json();
            Store.User u = authUser(rest.substring("quality_rating/".length()), b);
            if (u == null) {
                return unauthorized();
            }
            u.ratings.add(Json.obj("call_id", Json.getStr(b, "call_id"), "rating", Json.getInt(b, "rating"),
                    "ts", System.currentTimeMillis()));
            return Http.json(200, Json.obj("result", 0));
        }
        if (rest.startsWith("user/")) {
            String after = rest.substring("user/".length());
            int slash = after.indexOf('/');
            String cid = slash < 0 ? after : after.substring(0, slash);
            String sub = slash < 0 ? null : after.substring(slash + 1);
            if (sub == null && put) {
                return changeNumber(req, cid);
            }
            if ("email".equals(sub) && put) {
                return registerEmail(req, cid);
            }
            if (sub != null && sub.startsWith("profile/") && put) {
                return deleteProfile(req, cid, sub.substring("profile/".length()));
            }
            if (sub != null && post) {
                return userCall(req, cid, sub);
            }
        }
        return Http.text(404, "Not found");
    }

    private static Http.Reply unauthorized() {
        return Http.text(401, "Invalid user token");
    }

    /** The user whose id is cid and whose token is body.user.auth.token (not expired), else null. */
    private Store.User authUser(String cid, Map<String, Object> body) {
        Map<String, Object> auth = Json.getObj(Json.getObj(body, "user"), "auth");
        return userByToken(cid, Json.getStr(auth, "token"));
    }

    private Store.User userByToken(String cid, String token) {
        Store.User u = cid == null ? null : store.usersById.get(cid);
        if (u == null || token == null || !token.equals(u.token)
                || System.currentTimeMillis() > u.tokenExpire) {
            return null;
        }
        return u;
    }

    // =====================================================================================
    // registration, validation, number change, e-mail
    // =====================================================================================

    /** POST v1/rest/<vendor>/user: account creation and "send the code again". */
    private Http.Reply requestValidation(Http.Req req) {
        Map<String, Object> b = req.json();
        Map<String, Object> user = Json.getObj(b, "user");
        String number = Store.digits(Json.getStr(user, "phone_number"));
        if (number.length() < 6) {
            return Http.text(400, "Invalid phone number");
        }
        String type = Json.getStr(b, "validation_type");
        if (type == null || type.isEmpty() || "auto".equalsIgnoreCase(type)) {
            type = "sms";
        }
        type = type.toLowerCase(Locale.ROOT);
        if (!type.equals("sms") && !type.equals("voice")) {
            return Http.text(400, "Unsupported validation type");
        }
        // A resend from the same device replaces that device's pending validation of this number and keeps
        // its purpose (e.g. a number change).
        String deviceId = Json.getStr(b, "device_id");
        Store.Validation previous = null;
        for (Store.Validation v : store.validations.values()) {
            if (v.number.equals(number) && !"email".equals(v.purpose) && deviceId != null
                    && deviceId.equals(v.deviceId)) {
                previous = v;
            }
        }
        Store.Validation v = new Store.Validation();
        v.number = number;
        v.name = Json.getStr(user, "name");
        v.country = Json.getStr(b, "country_code");
        v.type = type;
        v.digits = digitsOf(b);
        v.deviceId = deviceId;
        if (previous != null) {
            store.validations.remove(previous.token);
            v.purpose = previous.purpose;
            v.userId = previous.userId;
            if (v.country == null) {
                v.country = previous.country;
            }
        } else {
            v.purpose = "register";
        }
        issue(v, number);
        Store.User existing = store.usersByNumber.get(number);
        boolean emailAllowed = existing != null && existing.emailVerified;
        Map<String, Object> r = Json.obj(
                "href", req.origin() + "/v1/rest/" + settings.vendorName + "/validate/" + v.token,
                "validation_token", v.token,
                "validation_type", v.type,
                "digits", v.digits,
                "voice_verification_allowed", true,
                "email_verification_required", false,
                "email_verification_allowed", emailAllowed);
        if (emailAllowed) {
            r.put("masked_email", mask(existing.email));
        }
        return Http.json(201, r);
    }

    private static int digitsOf(Map<String, Object> b) {
        Integer d = Json.getInt(b, "digits");
        return d == null ? 4 : Math.max(4, Math.min(8, d));
    }

    /** Gives the validation a token and a fresh random code, and hands the code to the gateway stand-in. */
    private void issue(Store.Validation v, String address) {
        v.token = store.randomToken(18);
        v.code = store.randomDigits(v.digits);
        store.validations.put(v.token, v);
        store.lastCode.put(address, v.code);
        System.out.println("[server stand-in] " + v.type + " gateway: validation code " + v.code + " for "
                + address + " (" + v.purpose + ")");
    }

    private static String mask(String email) {
        int at = email.indexOf('@');
        if (at <= 1) {
            return "***" + (at < 0 ? "" : email.substring(at));
        }
        return email.charAt(0) + "***" + email.substring(at);
    }

    /** POST v1/rest/<vendor>/validate/<validation token>. */
    private Http.Reply validate(Http.Req req, String token) {
        Map<String, Object> b = req.json();
        Store.Validation v = store.validations.get(token);
        if (v == null) {
            return Http.text(422, "Validation expired, request a new code");
        }
        String code = Json.getStr(b, "validation_code");
        if (code == null || !code.trim().equals(v.code)) {
            return Http.text(422, "Invalid validation code");
        }
        store.validations.remove(token);
        String deviceId = Json.getStr(b, "device_id");
        if ("email".equals(v.purpose)) {
            Store.User u = store.usersById.get(v.userId);
            if (u == null) {
                return Http.text(422, "Account no longer exists");
            }
            u.email = v.email;
            u.emailVerified = true;
            // A confirmed address also completes the move of the account to the device that asked.
            u.deviceId = deviceId;
            for (Store.Profile p : u.profiles.values()) {
                if (p.principal) {
                    p.email = v.email;
                }
            }
            return Http.empty(200);
        }
        Store.User u;
        // An account with a verified address that is validated on another device must confirm that
        // address too (the app's email route); until then the account stays with its earlier device.
        boolean emailCheck = false;
        if ("change".equals(v.purpose)) {
            u = store.usersById.get(v.userId);
            if (u == null) {
                return Http.text(422, "Account no longer exists");
            }
            if (store.usersByNumber.containsKey(v.number)) {
                return Http.text(409, "Phone number already in use");
            }
            store.usersByNumber.remove(u.number);
            u.number = v.number;
            store.usersByNumber.put(u.number, u);
            for (Store.Profile p : u.profiles.values()) {
                if (p.principal) {
                    p.phoneNumber = u.number;
                }
            }
        } else {
            u = store.usersByNumber.get(v.number);
            if (u == null) {
                u = new Store.User();
                u.id = store.newUserId();
                u.number = v.number;
                store.usersById.put(u.id, u);
                store.usersByNumber.put(u.number, u);
                Store.Profile sim = new Store.Profile();
                // The SDK keeps the SIM profile under the id "principal" (ConstantUtil.PRINCIPAL_PROFILE_ID).
                sim.id = "principal";
                sim.phoneNumber = u.number;
                sim.principal = true;
                sim.country = v.country == null ? "" : v.country;
                u.profiles.put(sim.id, sim);
                announceJoin(u, "contact_joined");
            } else {
                emailCheck = u.emailVerified && u.deviceId != null && !u.deviceId.equals(deviceId);
            }
            u.name = v.name;
            if (v.country != null && !v.country.isEmpty()) {
                u.country = v.country;
            }
        }
        // A validation replaces the account's credentials; an earlier device other than this one is
        // logged out.
        if (u.token != null) {
            if (u.deviceId != null && !u.deviceId.equals(deviceId)) {
                relay.systemEvent(u.id, u.number, Json.obj("event", "force_logout",
                        "reason", "The account was validated on another device"));
            }
            relay.endSessions(u.id);
        }
        if (!emailCheck) {
            u.deviceId = deviceId;
        }
        u.token = store.randomToken(24);
        u.tokenExpire = System.currentTimeMillis() + TOKEN_VALIDITY_MS;
        u.imPassword = store.randomToken(18);
        u.voipPassword = store.randomToken(18);
        String expire = Store.isoZulu(u.tokenExpire);
        return Http.json(200, Json.obj("user", u.id,
                "auth", Json.obj("token", u.token, "expire", expire),
                "expire", expire,
                "email_verification_required", emailCheck));
    }

    /** Tells every user whose last contact sync listed u's number that u joined or left. */
    private void announceJoin(Store.User u, String event) {
        for (Store.User o : store.usersById.values()) {
            if (o != u && o.contacts.contains(u.number)) {
                relay.systemEvent(o.id, o.number, Json.obj("event", event, "number", u.number));
            }
        }
    }

    /** PUT v1/rest/<vendor>/user/<cid>: asks for a code to move the account to a new number. */
    private Http.Reply changeNumber(Http.Req req, String cid) {
        Map<String, Object> b = req.json();
        Store.User u = authUser(cid, b);
        if (u == null) {
            return unauthorized();
        }
        String number = Store.digits(Json.getStr(Json.getObj(b, "user"), "phone_number"));
        if (number.length() < 6) {
            return Http.text(400, "Invalid phone number");
        }
        if (store.usersByNumber.containsKey(number)) {
            return Http.text(409, "Phone number already in use");
        }
        Store.Validation v = new Store.Validation();
        v.number = number;
        v.name = u.name;
        v.country = u.country;
        v.type = "voice".equalsIgnoreCase(Json.getStr(b, "validation_type")) ? "voice" : "sms";
        v.digits = digitsOf(b);
        v.purpose = "change";
        v.userId = u.id;
        v.deviceId = Json.getStr(b, "device_id");
        issue(v, number);
        return Http.json(201, Json.obj(
                "href", req.origin() + "/v1/rest/" + settings.vendorName + "/validate/" + v.token,
                "validation_token", v.token, "validation_type", v.type, "digits", v.digits,
                "voice_verification_allowed", true));
    }

    /** PUT v1/rest/<vendor>/user/<cid>/email: sends a code to the new address. */
    private Http.Reply registerEmail(Http.Req req, String cid) {
        Map<String, Object> b = req.json();
        Store.User u = authUser(cid, b);
        if (u == null) {
            return unauthorized();
        }
        String email = Json.getStr(Json.getObj(b, "user"), "email");
        if (email == null || email.indexOf('@') <= 0 || email.indexOf('@') == email.length() - 1) {
            return Http.text(400, "Invalid email address");
        }
        // From a device the account has not moved to yet, this is the check of the account's own
        // address, and the code may be had by SMS instead.
        boolean newDevice = !Objects.equals(Json.getStr(b, "device_id"), u.deviceId);
        if (newDevice && !email.trim().equalsIgnoreCase(u.email)) {
            return Http.text(422, "Email address does not match the account");
        }
        Store.Validation v = new Store.Validation();
        v.number = u.number;
        v.email = email.trim();
        v.type = "email";
        v.digits = digitsOf(b);
        v.purpose = "email";
        v.userId = u.id;
        issue(v, v.email);
        return Http.json(201, Json.obj("validation_token", v.token, "validation_type", "email",
                "masked_email", mask(v.email), "digits", v.digits, "voice_verification_allowed", newDevice));
    }

    // =====================================================================================
    // login
    // =====================================================================================

    /** POST v1.5/rest/<vendor>/login/<cid>/<device id>: SIP and XMPP settings for this device. */
    private Http.Reply login(Http.Req req, String cid, String deviceId) {
        Map<String, Object> b = req.json();
        Store.User u = authUser(cid, b);
        if (u == null) {
            return unauthorized();
        }
        Map<String, Object> user = Json.getObj(b, "user");
        String number = Store.digits(Json.getStr(user, "phone_number"));
        if (!number.equals(u.number) || (u.deviceId != null && !u.deviceId.equals(deviceId))) {
            return unauthorized();
        }
        String nickname = Json.getStr(user, "nickname");
        if (nickname != null) {
            u.nickname = nickname;
        }
        String country = Json.getStr(user, "country");
        if (country != null && !country.isEmpty()) {
            u.country = country;
        }
        Map<String, Object> push = Json.getObj(Json.getObj(b, "device"), "push");
        String pushToken = Json.getStr(push, "token");
        if (pushToken != null) {
            u.pushToken = pushToken;
        }
        String host = req.host();
        int port = req.port();
        Map<String, Object> voip = Json.obj(
                "auth_token", u.voipPassword,
                "user", u.number,
                "domain", settings.imDomain,
                "sip", Json.obj("local_port", 0, "server", host, "port", port, "register_interval", 1800,
                        "protocol", "tcp"),
                "stun", new ArrayList<>(),
                "ice", Json.obj("enable", false, "max_candidates", -1),
                "rtp", Json.obj("local_port", 0),
                "turn", Json.obj("enable", false, "protocol", "udp", "servers", new ArrayList<>()));
        Map<String, Object> im = Json.obj(
                "auth_token", u.imPassword,
                "user", relay.jid(u.number),
                "domain", settings.imDomain,
                "xmpp", Json.obj("server", host, "port", port, "protocol", "tcp", "fallback_port", port));
        return Http.json(200, Json.obj("voip", voip, "im", im));
    }

    // =====================================================================================
    // calls under v1/rest/<vendor>/user/<cid>/...
    // =====================================================================================

    private Http.Reply userCall(Http.Req req, String cid, String sub) {
        Map<String, Object> b = req.json();
        Store.User u = authUser(cid, b);
        if (u == null) {
            return unauthorized();
        }
        Store.settleCredit(u);
        switch (sub) {
            case "":
                return profiles(u, u.profiles.values());
            case "delete":
                return deleteAccount(u);
            case "blockednumbers/get":
                return blockedNumbers(u);
            case "blockednumbers/add": {
                String n = Store.digits(Json.getStr(b, "cli"));
                if (n.isEmpty()) {
                    return Http.json(200, Json.obj("result", BAD_REQUEST));
                }
                u.blocked.add(n);
                return Http.json(200, Json.obj("result", 0, "blockedNumber",
                        Json.obj("CLI", n, "IsUser", store.usersByNumber.containsKey(n))));
            }
            case "blockednumbers/remove": {
                boolean removed = u.blocked.remove(Store.digits(Json.getStr(b, "cli")));
                return Http.json(200, Json.obj("result", removed ? 0 : NOT_FOUND));
            }
            case "balance":
                return balance(u);
            case "bundle/types":
                return bundleTypes();
            case "bundle/areas":
                return bundleAreas(b);
            case "bundle/":
                return bundlesForArea(u, b);
            case "bundle/buy":
                return buyBundle(u, b);
            case "transfer":
                return transfer(u, b);
            case "call/callback":
            case "call/callthrough":
                return calls.request(u.number, sub.substring("call/".length()), b);
            case "call/callthroughnumber":
                return calls.accessNumber();
            case "google/products":
                return googleProducts();
            case "google/verify":
                return verifyGoogle(u, b);
            case "products":
                return webProducts();
            case "products/buy":
                return buyWebProduct(req, u, b);
            case "payment/methods":
                return paymentMethods();
            case "vn/countries":
                return vnCountries();
            case "vn/renew":
                return renew(u, b);
            case "vn/renew/durations":
                return renewDurations(u, b);
            case "invite":
                return invite(u, b);
            case "profile/":
                return createProfile(u, b);
            default:
                if (sub.startsWith("profile/")) {
                    return updateProfile(u, sub.substring("profile/".length()), b);
                }
                return Http.text(404, "Not found");
        }
    }

    private Http.Reply deleteAccount(Store.User u) {
        store.usersById.remove(u.id);
        store.usersByNumber.remove(u.number);
        store.validations.values().removeIf(v -> u.id.equals(v.userId));
        relay.endSessions(u.id);
        announceJoin(u, "contact_unjoined");
        u.token = null;
        return Http.json(200, Json.obj("result", 0));
    }

    private Http.Reply blockedNumbers(Store.User u) {
        List<Object> list = new ArrayList<>();
        for (String n : u.blocked) {
            list.add(Json.obj("CLI", n, "IsUser", store.usersByNumber.containsKey(n)));
        }
        return Http.json(200, Json.obj("result", 0, "BlockedNumbers", list));
    }

    private void balanceChanged(Store.User u) {
        relay.systemEvent(u.id, u.number, Json.obj("event", "balance_updated",
                "balance", u.balance.doubleValue(), "currency", settings.currency));
    }

    // ----- profiles -----

    Map<String, Object> profileJson(Store.Profile p) {
        return Json.obj("phone_number", p.phoneNumber, "country", p.country, "available", p.available,
                "city", p.city, "state", p.state, "expiry", p.expiry > 0 ? Store.isoLocal(p.expiry) : "",
                "email", p.email, "name", p.name, "avatar", p.avatar, "thumbnail", p.thumbnail,
                "vm_path", p.vmPath, "voice_mail", p.voiceMail, "durationID", p.durationId,
                "principal", p.principal);
    }

    private Http.Reply profiles(Store.User u, Iterable<Store.Profile> list) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Store.Profile p : list) {
            m.put(p.id, profileJson(p));
        }
        return Http.json(200, Json.obj("profiles", m));
    }

    /** POST .../profile/: buys a virtual number, paid from credit. */
    private Http.Reply createProfile(Store.User u, Map<String, Object> b) {
        String country = Json.getStr(b, "country");
        Catalog.Duration d = catalog.duration(Json.getInt(b, "durationID"));
        Catalog.VnCity city = country == null ? null : catalog.city(country, Json.getStr(b, "cityID"));
        if (d == null || city == null) {
            return Http.json(422, Json.obj("result", INVALID_PRODUCT));
        }
        if (!Store.debit(u, d.price)) {
            return Http.json(422, Json.obj("result", INSUFFICIENT_CREDIT));
        }
        Store.Profile p = newVirtualProfile(u, city, d, Json.getStr(b, "name"));
        balanceChanged(u);
        return profiles(u, java.util.Collections.singletonList(p));
    }

    private Store.Profile newVirtualProfile(Store.User u, Catalog.VnCity city, Catalog.Duration d, String name) {
        Catalog.Country c = catalog.countries.get(city.country);
        String prefix = (c == null ? "" : c.callingCode) + city.prefix;
        Store.Profile p = new Store.Profile();
        p.id = store.newProfileId(u);
        p.phoneNumber = store.newVirtualNumber(prefix);
        p.country = city.country;
        p.state = city.stateName;
        p.city = city.cityName;
        p.name = name == null ? "" : name;
        p.email = u.email == null ? "" : u.email;
        p.durationId = d.id;
        p.expiry = Store.plus(System.currentTimeMillis(), d.duration, d.unit);
        u.profiles.put(p.id, p);
        return p;
    }

    /** POST .../profile/<id>: name, avatar (+thumbnail), vm_path, voice_mail, available. The expiry is the server's. */
    private Http.Reply updateProfile(Store.User u, String id, Map<String, Object> b) {
        Store.Profile p = u.profiles.get(id);
        if (p == null) {
            return Http.text(404, "No such profile");
        }
        String s;
        if ((s = Json.getStr(b, "name")) != null) {
            p.name = s;
        }
        if ((s = Json.getStr(b, "avatar")) != null) {
            p.avatar = s;
        }
        if ((s = Json.getStr(b, "thumbnail")) != null) {
            p.thumbnail = s;
        }
        if ((s = Json.getStr(b, "vm_path")) != null) {
            p.vmPath = s;
        }
        Integer vm = Json.getInt(b, "voice_mail");
        if (vm != null) {
            p.voiceMail = vm;
        }
        Integer available = Json.getInt(b, "available");
        if (available != null) {
            p.available = available;
        }
        return profiles(u, java.util.Collections.singletonList(p));
    }

    /** PUT .../profile/<id>: gives a virtual number back. The SIM profile cannot be deleted. */
    private Http.Reply deleteProfile(Http.Req req, String cid, String id) {
        Map<String, Object> b = req.json();
        Store.User u = authUser(cid, b);
        if (u == null) {
            return unauthorized();
        }
        Store.Profile p = u.profiles.get(id);
        if (p == null) {
            return Http.text(404, "No such profile");
        }
        if (p.principal) {
            return Http.json(422, Json.obj("result", BAD_REQUEST));
        }
        u.profiles.remove(id);
        return Http.json(200, Json.obj("result", 0));
    }

    private Map<String, Object> durationJson(Catalog.Duration d) {
        return Json.obj("id", d.id, "duration", d.duration, "unit", d.unit, "price", Store.money(d.price),
                "iapid", d.iapid);
    }

    private Http.Reply vnCountries() {
        Map<String, Map<String, Object>> byCountry = new LinkedHashMap<>();
        Map<String, Map<String, Object>> byState = new LinkedHashMap<>();
        List<Object> durations = new ArrayList<>();
        for (Catalog.Duration d : catalog.durations) {
            durations.add(durationJson(d));
        }
        for (Catalog.VnCity c : catalog.vnCities) {
            Map<String, Object> country = byCountry.computeIfAbsent(c.country, k -> Json.obj("code", k,
                    "freeVN", false, "msg", "", "states", new ArrayList<>(), "durations", durations));
            Map<String, Object> state = byState.get(c.country + "/" + c.stateCode);
            if (state == null) {
                state = Json.obj("code", c.stateCode, "name", c.stateName, "cities", new ArrayList<>());
                byState.put(c.country + "/" + c.stateCode, state);
                list(country, "states").add(state);
            }
            list(state, "cities").add(Json.obj("code", c.cityCode, "name", c.cityName,
                    "id", Integer.parseInt(c.cityId)));
        }
        return Http.json(200, Json.obj("countries", new ArrayList<>(byCountry.values())));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String k) {
        return (List<Object>) m.get(k);
    }

    private Store.Profile virtualProfile(Store.User u, String vn) {
        String n = Store.digits(vn);
        for (Store.Profile p : u.profiles.values()) {
            if (!p.principal && p.phoneNumber.equals(n)) {
                return p;
            }
        }
        return null;
    }

    private Http.Reply renewDurations(Store.User u, Map<String, Object> b) {
        if (virtualProfile(u, Json.getStr(b, "vn")) == null) {
            return Http.json(422, Json.obj("result", INVALID_PRODUCT));
        }
        List<Object> durations = new ArrayList<>();
        for (Catalog.Duration d : catalog.durations) {
            durations.add(durationJson(d));
        }
        return Http.json(200, Json.obj("durations", durations));
    }

    /** POST .../vn/renew: extends a virtual number, paid from credit. */
    private Http.Reply renew(Store.User u, Map<String, Object> b) {
        Store.Profile p = virtualProfile(u, Json.getStr(b, "vn"));
        Catalog.Duration d = catalog.duration(Json.getInt(b, "durationID"));
        if (p == null || d == null) {
            return Http.json(200, Json.obj("result", INVALID_PRODUCT));
        }
        if (!Store.debit(u, d.price)) {
            return Http.json(200, Json.obj("result", INSUFFICIENT_CREDIT));
        }
        extend(p, d);
        balanceChanged(u);
        return Http.json(200, Json.obj("result", 0, "expiry", Store.isoLocal(p.expiry)));
    }

    private static void extend(Store.Profile p, Catalog.Duration d) {
        p.expiry = Store.plus(Math.max(System.currentTimeMillis(), p.expiry), d.duration, d.unit);
        p.durationId = d.id;
    }

    // ----- credit, bundles -----

    private Http.Reply balance(Store.User u) {
        List<Object> bundles = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Store.OwnedBundle ob : u.bundles) {
            if (ob.expiry > now) {
                bundles.add(ownedBundleJson(ob));
            }
        }
        return Http.json(200, Json.obj("tariff", "standard", "currency", settings.currency,
                "balance", u.balance.setScale(2, java.math.RoundingMode.HALF_UP),
                "formatted", Store.money(u.balance) + " " + settings.currency,
                "isUsim", false, "emailVerified", u.emailVerified, "email", u.email == null ? "" : u.email,
                "bundles", bundles));
    }

    private static Map<String, Object> ownedBundleJson(Store.OwnedBundle ob) {
        Catalog.BundleOffer o = ob.offer;
        List<Object> areas = new ArrayList<>();
        areas.add(Json.obj("area", o.area));
        return Json.obj("name", o.name, "expiry", Store.isoLocal(ob.expiry), "minutes", o.minutes,
                "sms", o.sms, "data", o.data, "originalMinutes", o.minutes, "type", o.type,
                "originalSMS", o.sms, "originalData", o.data, "areas", areas);
    }

    private Http.Reply bundleTypes() {
        List<Object> types = new ArrayList<>();
        for (Catalog.BundleOffer o : catalog.bundles) {
            if (!types.contains(o.type)) {
                types.add(o.type);
            }
        }
        return Http.json(200, Json.obj("result", 0, "types", types));
    }

    private Http.Reply bundleAreas(Map<String, Object> b) {
        Integer type = Json.getInt(b, "type");
        List<Object> areas = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Catalog.BundleOffer o : catalog.bundles) {
            if (type != null && o.type == type && !seen.contains(o.area)) {
                seen.add(o.area);
                areas.add(Json.obj("area", o.area));
            }
        }
        return Http.json(200, Json.obj("result", areas.isEmpty() ? NO_AREAS : 0, "areas", areas));
    }

    private Http.Reply bundlesForArea(Store.User u, Map<String, Object> b) {
        Integer type = Json.getInt(b, "type");
        String area = Json.getStr(b, "area");
        List<Object> offers = new ArrayList<>();
        for (Catalog.BundleOffer o : catalog.bundles) {
            if (type != null && o.type == type && o.area.equals(area)) {
                // "unit" is the unit of "validity": D = days (the app reads any other as months).
                offers.add(Json.obj("id", o.id, "price", Store.money(o.price), "unit", "D",
                        "minutes", o.minutes, "sms", o.sms, "data", o.data, "type", o.type,
                        "validity", o.validityDays));
            }
        }
        List<Object> owned = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Store.OwnedBundle ob : u.bundles) {
            if (ob.expiry > now) {
                owned.add(ownedBundleJson(ob));
            }
        }
        return Http.json(200, Json.obj("result", offers.isEmpty() ? NO_BUNDLES : 0, "bundles", offers,
                "balance", owned));
    }

    private Http.Reply buyBundle(Store.User u, Map<String, Object> b) {
        Catalog.BundleOffer o = catalog.bundle(Json.getStr(b, "id"));
        if (o == null) {
            return Http.json(200, Json.obj("result", INVALID_PRODUCT));
        }
        if (!Store.debit(u, o.price)) {
            return Http.json(200, Json.obj("result", INSUFFICIENT_CREDIT));
        }
        Store.OwnedBundle ob = new Store.OwnedBundle();
        ob.offer = o;
        ob.expiry = System.currentTimeMillis() + o.validityDays * 86_400_000L;
        u.bundles.add(ob);
        balanceChanged(u);
        return Http.json(200, Json.obj("result", 0));
    }

    /** POST .../transfer: moves credit to another registered user. */
    private Http.Reply transfer(Store.User u, Map<String, Object> b) {
        Store.User to = store.usersByNumber.get(Store.digits(Json.getStr(b, "recipient")));
        BigDecimal amount = Json.getDec(b, "amount");
        String currency = Json.getStr(b, "currency");
        if (to == null) {
            return Http.json(200, Json.obj("result", NOT_FOUND));
        }
        if (to == u || amount == null || amount.signum() <= 0
                || !settings.currency.equalsIgnoreCase(currency)) {
            return Http.json(200, Json.obj("result", BAD_REQUEST));
        }
        if (!Store.debit(u, amount)) {
            return Http.json(200, Json.obj("result", INSUFFICIENT_CREDIT));
        }
        Store.addCredit(to, amount, CREDIT_VALIDITY_DAYS);
        balanceChanged(u);
        balanceChanged(to);
        return Http.json(200, Json.obj("result", 0));
    }

    // ----- purchases -----

    private Http.Reply googleProducts() {
        List<Object> products = new ArrayList<>();
        for (Catalog.Product p : catalog.products) {
            if (p.kind.equals("google")) {
                products.add(Json.obj("id", p.id, "currency", p.currency, "value", p.value));
            }
        }
        return Http.json(200, Json.obj("products", products));
    }

    /**
     * POST .../google/verify. Google Play cannot be reached from here, so a purchase token counts as paid
     * only if Server.markPurchasePaid(token) was called; otherwise the answer is "not paid". A paid token
     * is used once: a top-up adds credit, a number purchase adds or renews a virtual number.
     */
    private Http.Reply verifyGoogle(Store.User u, Map<String, Object> b) {
        String productId = Json.getStr(b, "ProductID");
        String token = Json.getStr(b, "Token");
        if (token == null || !store.paidPurchaseTokens.contains(token)) {
            return Http.json(200, Json.obj("result", NOT_PAID, "message", "Purchase not verified"));
        }
        if (store.usedPurchaseTokens.contains(token)) {
            return Http.json(200, Json.obj("result", ALREADY_USED, "message", "Purchase already used"));
        }
        Catalog.Product topUp = catalog.product("google", productId);
        Catalog.Duration d = catalog.durationByIap(productId);
        if (topUp != null) {
            Store.addCredit(u, topUp.value, CREDIT_VALIDITY_DAYS);
            balanceChanged(u);
        } else if (d != null && Json.getStr(b, "VN") != null) {
            Store.Profile p = virtualProfile(u, Json.getStr(b, "VN"));
            if (p == null) {
                return Http.json(200, Json.obj("result", INVALID_PRODUCT));
            }
            extend(p, d);
        } else if (d != null) {
            Catalog.VnCity city = catalog.city(String.valueOf(Json.getStr(b, "Country")), Json.getStr(b, "CityID"));
            if (city == null) {
                return Http.json(200, Json.obj("result", INVALID_PRODUCT));
            }
            newVirtualProfile(u, city, d, Json.getStr(b, "ProfileName"));
        } else {
            return Http.json(200, Json.obj("result", INVALID_PRODUCT));
        }
        store.usedPurchaseTokens.add(token);
        relay.systemEvent(u.id, u.number, Json.obj("event", "profiles_updated"));
        return Http.json(200, Json.obj("result", 0));
    }

    private Http.Reply webProducts() {
        List<Object> products = new ArrayList<>();
        for (Catalog.Product p : catalog.products) {
            if (p.kind.equals("web")) {
                products.add(Json.obj("id", p.id, "description", p.description, "currency", p.currency,
                        "value", Store.money(p.value)));
            }
        }
        return Http.json(200, Json.obj("result", 0, "products", products));
    }

    /**
     * POST .../products/buy: the payment web page for a top-up product, or id "0" for redeeming a voucher.
     * The page is served by PayPage on this server; the app appends "&pt=..&ua=android".
     */
    private Http.Reply buyWebProduct(Http.Req req, Store.User u, Map<String, Object> b) {
        String id = Json.getStr(b, "id");
        if (id == null || (!id.equals("0") && catalog.product("web", id) == null)) {
            return Http.json(200, Json.obj("result", INVALID_PRODUCT));
        }
        Store.PayTicket t = new Store.PayTicket();
        t.userId = u.id;
        t.productId = id;
        String ticket = store.randomToken(18);
        store.payTickets.put(ticket, t);
        return Http.json(200, Json.obj("result", 0, "url", req.origin() + "/pay/" + ticket + "?product=" + id));
    }

    private Http.Reply paymentMethods() {
        List<Object> methods = new ArrayList<>();
        for (Map.Entry<String, String> m : catalog.paymentMethods.entrySet()) {
            methods.add(Json.obj("id", m.getKey(), "description", m.getValue()));
        }
        return Http.json(200, Json.obj("methods", methods));
    }

    private Http.Reply invite(Store.User u, Map<String, Object> b) {
        List<Object> r = Json.getArr(b, "recipients");
        int n = 0;
        if (r != null) {
            for (Object o : r) {
                String d = Store.digits(o == null ? null : o.toString());
                if (!d.isEmpty()) {
                    u.invited.add(d);
                    n++;
                }
            }
        }
        return Http.json(200, Json.obj("result", 0, "invited", n));
    }

    // =====================================================================================
    // v3 purchase (userContainer auth), signup lists, rates, address book
    // =====================================================================================

    /** The user named by userContainer{customerId, userToken}, else null. */
    private Store.User containerUser(Map<String, Object> b) {
        Map<String, Object> c = Json.getObj(b, "userContainer");
        return userByToken(Json.getStr(c, "customerId"), Json.getStr(c, "userToken"));
    }

    private Http.Reply getCredits(Http.Req req) {
        Store.User u = containerUser(req.json());
        if (u == null) {
            return unauthorized();
        }
        Store.settleCredit(u);
        List<Object> content = new ArrayList<>();
        content.add(Json.obj("credits", Store.money(u.balance), "currencyCode", settings.currency));
        return Http.json(200, Json.obj("statusCode", 0, "content", content));
    }

    /** The day the credit lapses: validity restarts with every top-up or incoming transfer. */
    private Http.Reply getExpirationTime(Http.Req req) {
        Store.User u = containerUser(req.json());
        if (u == null) {
            return unauthorized();
        }
        if (u.creditExpiry == 0) {
            return Http.json(200, Json.obj("statusCode", "1000", "errorMessage", "No credit yet"));
        }
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return Http.json(200, Json.obj("statusCode", "0000", "content",
                Json.obj("expirationTime", f.format(new java.util.Date(u.creditExpiry)))));
    }

    private Http.Reply identifyCountry() {
        Catalog.Country c = settings.country == null ? null
                : catalog.countries.get(settings.country.toUpperCase(Locale.ROOT));
        if (c == null) {
            return Http.text(404, "Country unknown");
        }
        return Http.json(200, Json.obj("statusCode", 0, "content", Json.obj("countryContainer",
                Json.obj("countryISOCode", c.iso, "countryCode", c.callingCode))));
    }

    private Http.Reply supportedCountries() {
        List<Object> list = new ArrayList<>();
        for (Catalog.Country c : catalog.countries.values()) {
            list.add(Json.obj("countryName", c.name, "countryCode", c.callingCode, "countryISOCode", c.iso));
        }
        return Http.json(200, Json.obj("statusCode", 0, "content", Json.obj("country", list)));
    }

    private Http.Reply voiceLanguages() {
        List<Object> list = new ArrayList<>();
        for (String tag : settings.voiceLanguages.split(",")) {
            String t = tag.trim();
            if (!t.isEmpty()) {
                list.add(Json.obj("name", Locale.forLanguageTag(t).getDisplayName(Locale.ENGLISH), "code", t));
            }
        }
        return Http.json(200, Json.obj("statusCode", 0, "content", Json.obj("languageList", list)));
    }

    /** Per-minute prices from rates.csv, in the account currency. The client asks for gzip. */
    private Http.Reply callRates(Http.Req req) {
        if (containerUser(req.json()) == null) {
            return unauthorized();
        }
        List<Object> countries = new ArrayList<>();
        for (Catalog.Country c : catalog.countries.values()) {
            List<Object> prices = new ArrayList<>();
            prices.add(Json.obj("destinationType", "FIXED", "price", c.fixed.toPlainString()));
            prices.add(Json.obj("destinationType", "MOBILE", "price", c.mobile.toPlainString()));
            prices.add(Json.obj("destinationType", "SMS", "price", c.sms.toPlainString()));
            countries.add(Json.obj("countryISOCode", c.iso, "prices", prices));
        }
        return Http.json(200, Json.obj("currencyCode", settings.currency, "denomination", "",
                "multiplicant", 1, "countries", countries));
    }

    /** The user named by {username: customer id, userToken}, else null. */
    private Store.User absUser(Map<String, Object> b) {
        return userByToken(Json.getStr(b, "username"), Json.getStr(b, "userToken"));
    }

    /** Remembers the user's address book numbers (for contact-joined notices). */
    private Http.Reply syncAddressBook(Http.Req req) {
        Map<String, Object> b = req.json();
        Store.User u = absUser(b);
        if (u == null) {
            return unauthorized();
        }
        List<Object> book = Json.getArr(b, "addressBook");
        int n = 0;
        if (book != null) {
            for (Object o : book) {
                String d = o instanceof Map ? Store.digits(Json.getStr(asMap(o), "number")) : "";
                if (!d.isEmpty()) {
                    u.contacts.add(d);
                    n++;
                }
            }
        }
        return Http.json(200, Json.obj("statusCode", 0, "content", Json.obj("noOfContacts", n)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    /** Answers which of the given numbers belong to registered users. */
    private Http.Reply filterRegisteredUsers(Http.Req req) {
        Map<String, Object> b = req.json();
        Store.User u = absUser(b);
        if (u == null) {
            return unauthorized();
        }
        List<Object> out = new ArrayList<>();
        List<Object> book = Json.getArr(b, "addressBook");
        if (book != null) {
            for (Object o : book) {
                if (!(o instanceof Map)) {
                    continue;
                }
                String sent = Json.getStr(asMap(o), "number");
                String d = Store.digits(sent);
                if (d.isEmpty()) {
                    continue;
                }
                u.contacts.add(d);
                Store.User other = store.usersByNumber.get(d);
                if (other != null && other != u) {
                    String avatar = "";
                    for (Store.Profile p : other.profiles.values()) {
                        if (p.principal) {
                            avatar = p.avatar;
                        }
                    }
                    Map<String, Object> e = Json.obj("number", sent, "capSame", 1, "capOther", 0, "avatar", avatar);
                    String refer = Json.getStr(asMap(o), "referId");
                    if (refer != null) {
                        e.put("referId", refer);
                    }
                    out.add(e);
                }
            }
        }
        return Http.json(200, Json.obj("statusCode", 0, "content", Json.obj("addressBook", out)));
    }

    // =====================================================================================
    // payment web page (opened by the app in a web view from products/buy)
    // =====================================================================================

    /**
     * GET /pay/<ticket>?product=..&pt=VR|CC|PP: vouchers can be redeemed (POST back with code=...); card
     * and PayPal payments need a payment provider this stand-in does not have, so nothing is charged.
     */
    Http.Reply payPage(Http.Req req) {
        String ticket = req.path.substring("pay/".length());
        synchronized (store) {
            Store.PayTicket t = store.payTickets.get(ticket);
            Store.User u = t == null ? null : store.usersById.get(t.userId);
            if (u == null) {
                return Http.html(404, page("Payment", "<p>This payment link is not valid.</p>"));
            }
            String pt = req.query.getOrDefault("pt", "VR");
            if (!"VR".equalsIgnoreCase(pt)) {
                return Http.html(200, page("Payment", "<p>Card and PayPal payments are not available "
                        + "on this server. Nothing was charged.</p>"));
            }
            String form = "<form method=\"post\"><label>Voucher code <input name=\"code\"></label>"
                    + "<button type=\"submit\">Redeem</button></form>";
            if ("POST".equals(req.method)) {
                String code = null;
                for (String pair : req.bodyText().split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && pair.substring(0, eq).equals("code")) {
                        code = Http.urlDecode(pair.substring(eq + 1)).trim();
                    }
                }
                BigDecimal value = code == null ? null : store.vouchers.remove(code);
                if (value == null) {
                    return Http.html(200, page("Voucher", "<p>This voucher code is not valid.</p>" + form));
                }
                Store.addCredit(u, value, CREDIT_VALIDITY_DAYS);
                balanceChanged(u);
                return Http.html(200, page("Voucher", "<p>" + Store.money(value) + " " + settings.currency
                        + " added. Your balance is " + Store.money(u.balance) + " " + settings.currency + ".</p>"));
            }
            return Http.html(200, page("Voucher", form));
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }
}
