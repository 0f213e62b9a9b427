/*
 * STAND-IN (test/dev only, not product code): part of the local replacement for the SDK's web API server.
 * Request/response plumbing over the JDK's com.sun.net.httpserver.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/** One request, read in full, and the reply to send. */
final class Http {

    static final class Req {
        final HttpExchange ex;
        final String method;
        /** Decoded path without the leading '/'. */
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;

        Req(HttpExchange ex, byte[] body) {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            String p = ex.getRequestURI().getPath();
            this.path = p.startsWith("/") ? p.substring(1) : p;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(urlDecode(k), urlDecode(v));
                }
            }
            this.body = body;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object, or null if it is empty or not one. */
        Map<String, Object> json() {
            String t = bodyText().trim();
            if (t.isEmpty()) {
                return null;
            }
            try {
                return Json.parseObject(t);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /** Host name the client addressed (Host header without port), e.g. 127.0.0.1. */
        String host() {
            String h = header("Host");
            if (h == null || h.isEmpty()) {
                return ex.getLocalAddress().getAddress().getHostAddress();
            }
            if (h.startsWith("[")) {
                int end = h.indexOf(']');
                return end > 0 ? h.substring(0, end + 1) : h;
            }
            int colon = h.indexOf(':');
            return colon < 0 ? h : h.substring(0, colon);
        }

        /** Port of this server. */
        int port() {
            return ex.getLocalAddress().getPort();
        }

        /** http://host:port of this server as the client addressed it. */
        String origin() {
            return "http://" + host() + ":" + port();
        }

        boolean acceptsGzip() {
            String a = header("Accept-Encoding");
            return a != null && a.toLowerCase().contains("gzip");
        }
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        Reply header(String k, String v) {
            headers.put(k, v);
            return this;
        }
    }

    static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8",
                Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static Reply text(int status, String message) {
        return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    static Reply html(int status, String page) {
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static Reply empty(int status) {
        return new Reply(status, null, new byte[0]);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Sends the reply with a fixed Content-Length. The body is gzipped when the request asked for
     * gzip (the call-rates request does, and the SDK then gunzips whatever comes back).
     */
    static void send(Req req, Reply reply) throws IOException {
        HttpExchange ex = req.ex;
        byte[] body = reply.body;
        if (body.length > 0 && req.acceptsGzip() && !reply.headers.containsKey("ETag")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(body);
            }
            body = bos.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        if (reply.contentType != null) {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean head = "HEAD".equals(req.method);
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        ex.sendResponseHeaders(reply.status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
