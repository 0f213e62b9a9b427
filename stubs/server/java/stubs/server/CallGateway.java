/*
 * STAND-IN (test/dev only, not product code): part of the local replacement for the SDK's web API server.
 * The operator's call-back and call-through gateway, which sets up calls over the telephone network and
 * cannot be had here: it hands out the call-through access number of the setting belbelio.callthrough.number
 * (none: 404, and call-throughs are refused), and keeps and prints each call-back and call-through request
 * a user makes (Server.callRequestsOf) instead of placing a call.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CallGateway {

    private static final int BAD_REQUEST = 400;
    private static final int NOT_AVAILABLE = 3;

    /** Changed only through Server.setCallThroughNumber. */
    volatile String accessNumber = Settings.get("belbelio.callthrough.number", null);
    private final List<Map<String, String>> requests = new ArrayList<>();

    /** call/callthroughnumber: the number a call-through is dialled on. */
    Http.Reply accessNumber() {
        String number = accessNumber;
        return number == null ? Http.text(404, "No call-through access number") : Http.json(200, Json.obj("number", number));
    }

    /**
     * call/callback (orig: the number to call back, dest, cli: the caller id shown) and call/callthrough
     * (dest, cli) from the user with the given number; result 0 once kept.
     */
    synchronized Http.Reply request(String user, String kind, Map<String, Object> b) {
        String dest = Store.digits(Json.getStr(b, "dest"));
        if ("callthrough".equals(kind) && accessNumber == null) {
            return Http.json(200, Json.obj("result", NOT_AVAILABLE));
        }
        if (dest.isEmpty()) {
            return Http.json(200, Json.obj("result", BAD_REQUEST));
        }
        Map<String, String> r = new LinkedHashMap<>();
        r.put("kind", kind);
        r.put("user", user);
        r.put("orig", Store.digits(Json.getStr(b, "orig")));
        r.put("dest", dest);
        r.put("cli", Store.digits(Json.getStr(b, "cli")));
        requests.add(r);
        System.out.println("[server stand-in] call gateway: " + r);
        return Http.json(200, Json.obj("result", 0));
    }

    /** The requests of the user with the given number (digits), in order. */
    synchronized List<Map<String, String>> requestsOf(String user) {
        List<Map<String, String>> of = new ArrayList<>();
        for (Map<String, String> r : requests) {
            if (r.get("user").equals(user)) {
                of.add(new LinkedHashMap<>(r));
            }
        }
        return of;
    }
}
