/*
 * Stand-in for the app's own server (https://chat.example, served on 127.0.0.1 by WebHosts):
 * - in-house push: items a run queues, long-polled at /api/push/poll?wait=..&since=.. with
 *   "Authorization: Bearer <token>"; answers {"on":true,"items":[..],"cursor":n} (waiting up to
 *   `wait` seconds for an item after `since`), {"on":false} when push is off, 401 for an unknown
 *   token, 403 for a revoked one;
 * - the call's leave POST (any path under /api/call/), recorded;
 * - web bundle update: /api/ota/latest describes the offered bundle {"version","url","sha256","size"}
 *   (204 when none), /api/ota/bundle/<version>.zip is the bundle zipped from a folder a run gives.
 * Every answered request is recorded in `requests` and handed to `onRequest`.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppServer {
    /** "METHOD path[?query] status[ note]" of each answered request, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public static volatile Consumer<String> onRequest = r -> {};
    /** token -> allowed (false: revoked, answered 403). */
    private static final Map<String, Boolean> tokens = new HashMap<>();
    /** Queued items; an item's cursor is its index + 1. */
    private static final List<JSONObject> items = new ArrayList<>();
    private static boolean pushOn = true;
    /** Bumped by reset(): polls still waiting from before are dropped unanswered. */
    private static int generation;
    private static long otaVersion;
    private static byte[] otaZip;
    private static String otaSha;

    private AppServer() {}

    public static void start() throws Exception {
        WebHosts.handle("/api/push/poll", ex -> serve(ex, AppServer::poll));
        WebHosts.handle("/api/call/", ex -> serve(ex, AppServer::leave));
        WebHosts.handle("/api/ota/", ex -> serve(ex, AppServer::ota));
    }

    /** Clears all state. */
    public static synchronized void reset() {
        tokens.clear();
        items.clear();
        requests.clear();
        pushOn = true;
        otaZip = null;
        generation++;
        AppServer.class.notifyAll();
    }

    public static synchronized void token(String token, boolean allowed) {
        tokens.put(token, allowed);
    }

    public static synchronized void pushOn(boolean on) {
        pushOn = on;
        AppServer.class.notifyAll();
    }

    /** Queues an item (JSON with title, body, channel, tag, silent, data, id; id defaults to its cursor). */
    public static synchronized long queue(String json) throws Exception {
        JSONObject it = new JSONObject(json);
        long cursor = items.size() + 1;
        if (!it.has("id")) it.put("id", cursor);
        items.add(it);
        AppServer.class.notifyAll();
        return cursor;
    }

    /** Offers the folder as bundle `version`; a damaged offer serves bytes that differ from the digest. */
    public static synchronized void offer(File folder, long version, boolean damaged) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Path root = folder.toPath();
        try (ZipOutputStream z = new ZipOutputStream(b); Stream<Path> s = Files.walk(root)) {
            for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile).sorted()::iterator) {
                z.putNextEntry(new ZipEntry(root.relativize(f).toString().replace(File.separatorChar, '/')));
                z.write(Files.readAllBytes(f));
                z.closeEntry();
            }
        }
        otaZip = b.toByteArray();
        StringBuilder h = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(otaZip)) h.append(String.format("%02x", x));
        otaSha = h.toString();
        if (damaged) otaZip[otaZip.length / 2] ^= 1;
        otaVersion = version;
    }

    private interface Handler { void handle(HttpExchange ex) throws Exception; }

    private static void serve(HttpExchange ex, Handler h) throws IOException {
        try {
            h.handle(ex);
        } catch (IOException e) {
            ex.close();                        // the client has gone
        } catch (Exception e) {
            send(ex, 500, "", e.toString());
        }
    }

    private static void poll(HttpExchange ex) throws Exception {
        String q = ex.getRequestURI().getRawQuery();
        long wait = Math.min(60, param(q, "wait", 0)), since = param(q, "since", 0);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Boolean allowed;
        JSONObject out = new JSONObject();
        synchronized (AppServer.class) {
            allowed = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            long end = System.currentTimeMillis() + wait * 1000;
            int gen = generation;
            try {
                while (allowed != null && allowed && pushOn && items.size() <= since
                        && gen == generation && System.currentTimeMillis() < end)
                    AppServer.class.wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (gen != generation) {
                ex.close();
                return;
            }
            out.put("on", pushOn);
            if (pushOn) {
                JSONArray a = new JSONArray();
                for (int i = (int) Math.max(0, since); i < items.size(); i++) a.put(items.get(i));
                out.put("items", a).put("cursor", Math.max(since, items.size()));
            }
        }
        if (allowed == null) send(ex, 401, "", null);
        else if (!allowed) send(ex, 403, "", null);
        else send(ex, 200, out.toString(), out.toString());
    }

    private static void leave(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        send(ex, 204, "", ex.getRequestHeaders().getFirst("Authorization") + " " + body);
    }

    private static void ota(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        byte[] zip;
        long v;
        String sha;
        synchronized (AppServer.class) {
            zip = otaZip;
            v = otaVersion;
            sha = otaSha;
        }
        if (zip == null) {
            send(ex, path.equals("/api/ota/latest") ? 204 : 404, "", null);
        } else if (path.equals("/api/ota/latest")) {
            String d = new JSONObject().put("version", v).put("sha256", sha).put("size", zip.length)
                    .put("url", "https://chat.example/api/ota/bundle/" + v + ".zip").toString();
            send(ex, 200, d, d);
        } else if (path.equals("/api/ota/bundle/" + v + ".zip")) {
            record(ex, 200, zip.length + " bytes");
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            ex.sendResponseHeaders(200, zip.length);
            ex.getResponseBody().write(zip);
            ex.close();
        } else {
            send(ex, 404, "", null);
        }
    }

    private static long param(String q, String name, long dflt) {
        if (q != null) for (String kv : q.split("&"))
            if (kv.startsWith(name + "=")) {
                try { return Long.parseLong(kv.substring(name.length() + 1)); } catch (NumberFormatException ignored) {}
            }
        return dflt;
    }

    private static void record(HttpExchange ex, int code, String note) {
        String r = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + code + (note == null ? "" : " " + note);
        requests.add(r);
        onRequest.accept(r);
    }

    private static void send(HttpExchange ex, int code, String body, String note) throws IOException {
        record(ex, code, note);
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }
}
