/*
 * STAND-IN (test/dev only, not product code): part of the local replacement for the SDK's servers. This is
 * a small S3-compatible object store standing in for Amazon S3 (used by ZKAmazonS3Manager for attachments,
 * avatars and voicemail): path-style PUT/GET/HEAD/DELETE of /<bucket>/<key>, objects kept in memory.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Only the configured bucket exists. Requests must carry an AWS signature (V4, or V2) made with the
 * configured access key and secret. Chunk signatures of aws-chunked uploads are not checked, only the
 * signature of the request itself.
 */
final class ObjectStore {

    private static final class Obj {
        byte[] data;
        String contentType;
        String etag;
        long modified;
        Map<String, String> meta = new HashMap<>();
    }

    private final String bucket;
    private final String accessKey;
    private final String secretKey;
    private final Map<String, Obj> objects = new HashMap<>();

    ObjectStore(String bucket, String accessKey, String secretKey) {
        this.bucket = bucket;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    boolean owns(String path) {
        return path.equals(bucket) || path.startsWith(bucket + "/");
    }

    Http.Reply handle(Http.Req req) {
        if (!authorized(req)) {
            return error(403, "AccessDenied", "Access Denied");
        }
        String key = req.path.length() > bucket.length() + 1 ? req.path.substring(bucket.length() + 1) : "";
        if (key.isEmpty()) {
            // S3 answers a GET on the bucket itself with a listing of its objects, but this stub
            // rejects any request without a key.
            return error(400, "InvalidRequest", "This stand-in serves single objects only");
        }
        switch (req.method) {
            case "PUT":
                return put(req, key);
            case "GET":
            case "HEAD":
                return get(key);
            case "DELETE":
                synchronized (this) {
                    objects.remove(key);
                }
                return Http.empty(204);
            default:
                // S3 multipart uploads start with a POST, which gets 405 here, so only single PUT
                // uploads work.
                return error(405, "MethodNotAllowed", "The specified method is not allowed");
        }
    }

    /** Checks the AWS signature (V4 as the Android AWS SDK sends it, or V2) with the configured keys. */
    private boolean authorized(Http.Req req) {
        // Only the Authorization header is read, so a presigned URL carrying its signature in the
        // query string, which S3 accepts, gets 403 here.
        String auth = req.header("Authorization");
        if (auth == null) {
            return false;
        }
        try {
            if (auth.startsWith("AWS4-HMAC-SHA256 ")) {
                return checkV4(req, auth);
            }
            if (auth.startsWith("AWS ")) {
                return checkV2(req, auth);
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
        return false;
    }

    private boolean checkV4(Http.Req req, String auth) throws GeneralSecurityException {
        Map<String, String> parts = new HashMap<>();
        for (String kv : auth.substring("AWS4-HMAC-SHA256 ".length()).split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                parts.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
            }
        }
        String[] cred = parts.getOrDefault("Credential", "").split("/");
        String signedHeaders = parts.get("SignedHeaders");
        String signature = parts.get("Signature");
        if (cred.length != 5 || !cred[0].equals(accessKey) || signedHeaders == null || signature == null) {
            return false;
        }
        String payloadHash = req.header("x-amz-content-sha256");
        if (payloadHash == null) {
            payloadHash = hex(sha256(req.body));
        } else if (payloadHash.matches("[0-9a-f]{64}") && !payloadHash.equals(hex(sha256(req.body)))) {
            // A body whose hash differs from x-amz-content-sha256 makes the request fail as 403
            // AccessDenied here, whereas S3 answers 400 XAmzContentSHA256Mismatch.
            return false;
        }
        StringBuilder canonical = new StringBuilder();
        canonical.append(req.method).append('\n');
        canonical.append(req.ex.getRequestURI().getRawPath()).append('\n');
        canonical.append(canonicalQuery(req.ex.getRequestURI().getRawQuery())).append('\n');
        for (String h : signedHeaders.split(";")) {
            String v = req.header(h);
            canonical.append(h).append(':').append(v == null ? "" : v.trim().replaceAll(" +", " ")).append('\n');
        }
        canonical.append('\n').append(signedHeaders).append('\n').append(payloadHash);
        String amzDate = req.header("x-amz-date");
        // The date, region and service of the credential scope, like x-amz-date, only go into the
        // signature. S3 also rejects requests whose time is more than fifteen minutes off, but
        // this stub checks no time at all.
        String scope = cred[1] + "/" + cred[2] + "/" + cred[3] + "/" + cred[4];
        String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                + hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] key = hmac("HmacSHA256", ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), cred[1]);
        key = hmac("HmacSHA256", key, cred[2]);
        key = hmac("HmacSHA256", key, cred[3]);
        key = hmac("HmacSHA256", key, cred[4]);
        return MessageDigest.isEqual(hex(hmac("HmacSHA256", key, toSign)).getBytes(StandardCharsets.US_ASCII),
                signature.getBytes(StandardCharsets.US_ASCII));
    }

    private static String canonicalQuery(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return "";
        }
        TreeMap<String, String> sorted = new TreeMap<>();
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String k = Http.urlDecode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : Http.urlDecode(pair.substring(eq + 1));
            sorted.put(awsEncode(k), awsEncode(v));
        }
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (b.length() > 0) {
                b.append('&');
            }
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        return b.toString();
    }

    /** RFC 3986 encoding as AWS signs it: unreserved characters stay, everything else is %XX. */
    private static String awsEncode(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (x & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                b.append(c);
            } else {
                b.append('%').append(String.format("%02X", x & 0xff));
            }
        }
        return b.toString();
    }

    private boolean checkV2(Http.Req req, String auth) throws GeneralSecurityException {
        String rest = auth.substring(4);
        int colon = rest.lastIndexOf(':');
        if (colon < 0 || !rest.substring(0, colon).equals(accessKey)) {
            return false;
        }
        TreeMap<String, String> amz = new TreeMap<>();
        for (Map.Entry<String, java.util.List<String>> h : req.ex.getRequestHeaders().entrySet()) {
            String k = h.getKey().toLowerCase(Locale.ROOT);
            if (k.startsWith("x-amz-")) {
                amz.put(k, String.join(",", h.getValue()).trim());
            }
        }
        StringBuilder toSign = new StringBuilder();
        toSign.append(req.method).append('\n');
        toSign.append(nz(req.header("Content-MD5"))).append('\n');
        toSign.append(nz(req.header("Content-Type"))).append('\n');
        toSign.append(amz.containsKey("x-amz-date") ? "" : nz(req.header("Date"))).append('\n');
        for (Map.Entry<String, String> e : amz.entrySet()) {
            toSign.append(e.getKey()).append(':').append(e.getValue()).append('\n');
        }
        // S3's V2 string to sign also appends sub-resources from the query, such as ?acl, but here
        // it ends at the raw path.
        toSign.append(req.ex.getRequestURI().getRawPath());
        String expected = Base64.getEncoder().encodeToString(hmac("HmacSHA1",
                secretKey.getBytes(StandardCharsets.UTF_8), toSign.toString()));
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                rest.substring(colon + 1).getBytes(StandardCharsets.US_ASCII));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static byte[] hmac(String alg, byte[] key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(key, alg));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] d) {
        StringBuilder b = new StringBuilder();
        for (byte x : d) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    private Http.Reply put(Http.Req req, String key) {
        byte[] data = req.body;
        String sha = req.header("x-amz-content-sha256");
        String enc = req.header("Content-Encoding");
        if ((sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"))) {
            data = dechunk(data);
            if (data == null) {
                return error(400, "IncompleteBody", "Bad aws-chunked body");
            }
        }
        // Content-MD5 is not compared with the body, whereas S3 rejects a mismatch with BadDigest.
        Obj o = new Obj();
        o.data = data;
        o.contentType = req.header("Content-Type");
        o.etag = md5Hex(data);
        o.modified = System.currentTimeMillis();
        for (Map.Entry<String, java.util.List<String>> h : req.ex.getRequestHeaders().entrySet()) {
            if (h.getKey().toLowerCase(Locale.ROOT).startsWith("x-amz-meta-") && !h.getValue().isEmpty()) {
                o.meta.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            }
        }
        synchronized (this) {
            objects.put(key, o);
        }
        return Http.empty(200).header("ETag", "\"" + o.etag + "\"");
    }

    /** The bytes stored under key, or null. */
    synchronized byte[] data(String key) {
        Obj o = objects.get(key);
        return o == null ? null : o.data.clone();
    }

    /** Stores an object as a PUT from another client would. */
    synchronized void store(String key, byte[] data, String contentType) {
        Obj o = new Obj();
        o.data = data.clone();
        o.contentType = contentType;
        o.etag = md5Hex(o.data);
        o.modified = System.currentTimeMillis();
        objects.put(key, o);
    }

    private Http.Reply get(String key) {
        Obj o;
        synchronized (this) {
            o = objects.get(key);
        }
        if (o == null) {
            return error(404, "NoSuchKey", "The specified key does not exist.");
        }
        // Range and conditional headers such as If-None-Match are ignored, so the whole object
        // always comes back with 200, where S3 would answer 206 or 304.
        Http.Reply r = new Http.Reply(200, o.contentType != null ? o.contentType : "application/octet-stream",
                o.data);
        r.header("ETag", "\"" + o.etag + "\"");
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        r.header("Last-Modified", f.format(new Date(o.modified)));
        for (Map.Entry<String, String> m : o.meta.entrySet()) {
            r.header(m.getKey(), m.getValue());
        }
        return r;
    }

    /** Decodes an aws-chunked body: "hex-size;chunk-signature=...\r\n<data>\r\n" ... "0;...\r\n\r\n". */
    private static byte[] dechunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int eol = indexOfCrlf(in, i);
            if (eol < 0) {
                return null;
            }
            String line = new String(in, i, eol - i, StandardCharsets.US_ASCII);
            int semi = line.indexOf(';');
            int size;
            try {
                size = Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
            } catch (NumberFormatException e) {
                return null;
            }
            i = eol + 2;
            if (size == 0) {
                return out.toByteArray();
            }
            if (i + size > in.length) {
                return null;
            }
            out.write(in, i, size);
            i += size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOfCrlf(byte[] b, int from) {
        for (int i = from; i + 1 < b.length; i++) {
            if (b[i] == '\r' && b[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private static String md5Hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Http.Reply error(int status, String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>0</RequestId><HostId>stand-in</HostId></Error>";
        return new Http.Reply(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
}
