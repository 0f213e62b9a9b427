/*
 * STAND-IN (test/dev only, not product code): part of the local replacement for the servers the app
 * reaches. A small Google Drive (REST v3) with the calls the app's DriveHelper makes through the served
 * Drive client: files.create of a folder or of a file with its content (the client's resumable upload),
 * files.list by the query DriveHelper sends, and files.get of a file's content (alt=media). Files are kept
 * in memory per account; the account is the one the bearer token names, as the Google sign-in stand-in
 * (stubs/java com.google.android.gms.auth.GoogleAuthUtil) issues it.
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

final class GoogleDrive {

    private static final class File {
        final String id = UUID.randomUUID().toString();
        String name;
        String mimeType;
        List<Object> parents;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
    }

    /** A query term: name contains 'x', 'id' in parents, name = 'x', or trashed = false (nothing here is trashed). */
    private static final Pattern TERM = Pattern.compile("name contains '([^']*)'|'([^']*)' in parents|name = '([^']*)'|trashed = false");

    private final Map<String, Map<String, File>> files = new HashMap<>();
    /** Resumable uploads begun and not yet complete, by upload id. */
    private final Map<String, File> uploads = new HashMap<>();

    boolean owns(String path) {
        return path.startsWith("drive/v3/files") || path.equals("upload/drive/v3/files");
    }

    synchronized Http.Reply handle(Http.Req req) {
        String auth = req.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer account:")) {
            return error(401, "Login Required");
        }
        Map<String, File> mine = files.computeIfAbsent(auth.substring("Bearer account:".length()),
                a -> new LinkedHashMap<>());
        byte[] body = req.body;
        if ("gzip".equals(req.header("Content-Encoding"))) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(req.body))) {
                body = in.readAllBytes();
            } catch (IOException e) {
                return error(400, "Bad gzip body");
            }
        }
        if (req.path.startsWith("upload/")) {
            return upload(req, body, mine);
        }
        if (req.path.equals("drive/v3/files")) {
            if ("POST".equals(req.method)) {
                File f = metadata(body);
                mine.put(f.id, f);
                return Http.json(200, json(f));
            }
            return list(req.query.get("q"), req.query.get("pageSize"), mine);
        }
        File f = mine.get(req.path.substring("drive/v3/files/".length()));
        if (f == null) {
            return error(404, "File not found");
        }
        if (!"media".equals(req.query.get("alt"))) {
            return Http.json(200, json(f));
        }
        byte[] data = f.content.toByteArray();
        String range = req.header("Range");
        if (range == null || data.length == 0) {
            return new Http.Reply(200, f.mimeType, data);
        }
        // the client downloads in chunks: Range bytes=<first>-<last>
        String[] r = range.substring("bytes=".length()).split("-");
        int first = Integer.parseInt(r[0]);
        int last = Math.min(r.length > 1 ? Integer.parseInt(r[1]) : data.length - 1, data.length - 1);
        byte[] part = Arrays.copyOfRange(data, first, last + 1);
        return new Http.Reply(206, f.mimeType, part).header("Content-Range",
                "bytes " + first + "-" + last + "/" + data.length);
    }

    /**
     * A resumable upload: POST ?uploadType=resumable with the metadata answers the upload's URL; the
     * content is PUT there, in one or more chunks (Content-Range bytes first-last/total).
     */
    private Http.Reply upload(Http.Req req, byte[] body, Map<String, File> mine) {
        if ("POST".equals(req.method) && "resumable".equals(req.query.get("uploadType"))) {
            File f = metadata(body);
            uploads.put(f.id, f);
            return Http.empty(200).header("Location",
                    req.origin() + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + f.id);
        }
        File f = uploads.get(req.query.get("upload_id"));
        if (!"PUT".equals(req.method) || f == null) {
            return error(400, "Unsupported upload");
        }
        f.content.write(body, 0, body.length);
        String range = req.header("Content-Range");
        String total = range == null ? "*" : range.substring(range.indexOf('/') + 1);
        if (!total.equals("*") && f.content.size() < Long.parseLong(total)) {
            return Http.empty(308).header("Range", "bytes=0-" + (f.content.size() - 1));
        }
        uploads.remove(f.id);
        mine.put(f.id, f);
        return Http.json(200, json(f));
    }

    private static File metadata(byte[] body) {
        Map<String, Object> m = body.length == 0 ? null : Json.parseObject(new String(body, StandardCharsets.UTF_8));
        File f = new File();
        f.name = Json.getStr(m, "name");
        f.mimeType = Json.getStr(m, "mimeType");
        f.parents = Json.getArr(m, "parents") == null ? new ArrayList<>() : Json.getArr(m, "parents");
        return f;
    }

    /** files.list: the files matching every term of the query joined by "and", at most pageSize. */
    private static Http.Reply list(String q, String pageSize, Map<String, File> mine) {
        List<Object> out = new ArrayList<>();
        int max = pageSize == null ? 100 : Integer.parseInt(pageSize);
        for (File f : mine.values()) {
            boolean match = true;
            for (String term : q == null ? new String[0] : q.split(" and ")) {
                Matcher m = TERM.matcher(term.trim());
                if (!m.matches()) {
                    return error(400, "Invalid Value");
                }
                match &= m.group(1) != null ? f.name != null && f.name.contains(m.group(1))
                        : m.group(2) != null ? f.parents.contains(m.group(2))
                        : m.group(3) == null || m.group(3).equals(f.name);
            }
            if (match && out.size() < max) {
                out.add(json(f));
            }
        }
        return Http.json(200, Json.obj("kind", "drive#fileList", "incompleteSearch", false, "files", out));
    }

    private static Map<String, Object> json(File f) {
        return Json.obj("kind", "drive#file", "id", f.id, "name", f.name, "mimeType", f.mimeType);
    }

    private static Http.Reply error(int code, String message) {
        return Http.json(code, Json.obj("error", Json.obj("code", code, "message", message)));
    }

    /** The names of the account's files that have content (not folders), in the order they were made. */
    synchronized List<String> fileNames(String account) {
        List<String> names = new ArrayList<>();
        for (File f : files.getOrDefault(account, new HashMap<>()).values()) {
            if (!"application/vnd.google-apps.folder".equals(f.mimeType)) {
                names.add(f.name);
            }
        }
        return names;
    }
}
