package ir.zallemex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Over-the-air update of the web bundle. checkAsync downloads a newer bundle from the app's server
 * into files/ota/<version> and marks it pending; beforeBridge points Capacitor's local server at
 * the bundle to use (its CapWebViewSettings preference serverBasePath, read when the bridge is
 * built): a pending bundle is tried once, a tried one the page never confirmed with ready() is
 * rolled back to the last confirmed one (version 0 = the bundle built into the app).
 */
final class Blu3Ota {
    private static final String PREFS = "blu3_ota";
    private static final String ORIGIN = "https://chat.example";
    // Capacitor's own preference file and key (com.getcapacitor.plugin.WebView).
    private static final String CAP_PREFS = "CapWebViewSettings";
    private static final String CAP_PATH = "serverBasePath";

    private Blu3Ota() {}

    /** Chooses the bundle for this start; must run before the bridge is built. */
    static void beforeBridge(Activity a) {
        try {
            SharedPreferences p = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long pending = p.getLong("pending", 0), use = p.getLong("confirmed", 0);
            SharedPreferences.Editor e = p.edit();
            if (pending > 0 && p.getBoolean("tried", false)) {
                // Tried at the last start and never confirmed: roll back, and keep it from coming back.
                delete(dir(a, pending));
                e.putLong("pending", 0).putBoolean("tried", false).putLong("failed", pending);
            } else if (pending > 0) {
                e.putBoolean("tried", true);
                use = pending;
            }
            e.commit();
            File d = dir(a, use);
            a.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE).edit()
                    .putString(CAP_PATH, use > 0 && d.isDirectory() ? d.getPath() : "").commit();
        } catch (Throwable ignored) {}
    }

    /** Asks the server for its newest bundle and downloads it when it is newer than the one in use. */
    static void checkAsync(Context c) {
        final Context ctx = c.getApplicationContext();
        new Thread(() -> {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            p.edit().putString("error", "").commit();   // the error of this check only
            try {
                HttpURLConnection h = open(ORIGIN + "/api/ota/latest");
                int code = h.getResponseCode();
                if (code == 204) { h.disconnect(); return; }   // nothing offered
                if (code != 200) throw new IllegalStateException("http " + code);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                copy(h.getInputStream(), body, null);
                JSONObject o = new JSONObject(body.toString("UTF-8"));
                long v = o.getLong("version");
                if (v <= Math.max(current(ctx), p.getLong("pending", 0)) || v == p.getLong("failed", 0)) return;
                File root = new File(ctx.getFilesDir(), "ota"), zip = new File(root, v + ".zip"), d = dir(ctx, v);
                root.mkdirs();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                HttpURLConnection b = open(o.getString("url"));
                if (b.getResponseCode() != 200) throw new IllegalStateException("http " + b.getResponseCode());
                copy(b.getInputStream(), new FileOutputStream(zip), md);
                StringBuilder hex = new StringBuilder();
                for (byte x : md.digest()) hex.append(String.format("%02x", x));
                if (!hex.toString().equalsIgnoreCase(o.getString("sha256"))) {
                    zip.delete();
                    throw new IllegalStateException("digest mismatch " + v);
                }
                delete(d);
                unzip(zip, d);
                zip.delete();
                p.edit().putLong("pending", v).putBoolean("tried", false).commit();
            } catch (Throwable t) {
                p.edit().putString("error", String.valueOf(t.getMessage())).commit();
            }
        }, "blu3-ota").start();
    }

    /** The page runs fine on the bundle in use: it becomes the confirmed one. */
    static void ready(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long cur = current(c), old = p.getLong("confirmed", 0);
        SharedPreferences.Editor e = p.edit().putLong("confirmed", cur);
        if (p.getLong("pending", 0) == cur) e.putLong("pending", 0).putBoolean("tried", false);
        e.commit();
        if (old > 0 && old != cur) delete(dir(c, old));
    }

    /**
     * {"current","pending","tried","confirmed","failed","error"} for the page: versions (0 is the
     * built-in bundle), whether the pending one was tried (and awaits ready), the last check's error.
     */
    static String info(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            return new JSONObject().put("current", current(c)).put("pending", p.getLong("pending", 0))
                    .put("tried", p.getBoolean("tried", false)).put("confirmed", p.getLong("confirmed", 0))
                    .put("failed", p.getLong("failed", 0)).put("error", p.getString("error", "")).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Version of the bundle Capacitor serves (the folder named in its preference), 0 for built-in. */
    private static long current(Context c) {
        String path = c.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE).getString(CAP_PATH, "");
        if (path == null || path.isEmpty() || !new File(path).isDirectory()) return 0;
        try { return Long.parseLong(new File(path).getName()); } catch (NumberFormatException e) { return 0; }
    }

    private static File dir(Context c, long v) {
        return new File(new File(c.getFilesDir(), "ota"), Long.toString(v));
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setConnectTimeout(15_000);
        h.setReadTimeout(30_000);
        h.setUseCaches(false);
        return h;
    }

    private static void unzip(File zip, File d) throws Exception {
        String top = d.getCanonicalPath() + File.separator;
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry en; (en = z.getNextEntry()) != null; ) {
                File f = new File(d, en.getName());
                if (!f.getCanonicalPath().startsWith(top)) throw new IllegalStateException("bad entry " + en.getName());
                if (en.isDirectory()) { f.mkdirs(); continue; }
                f.getParentFile().mkdirs();
                copy(z, new FileOutputStream(f), null);
            }
        }
    }

    /** Copies and closes out (and in, unless it is a zip being walked), feeding md when given. */
    private static void copy(InputStream in, OutputStream out, MessageDigest md) throws Exception {
        try (OutputStream o = out) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                if (md != null) md.update(buf, 0, n);
                o.write(buf, 0, n);
            }
        } finally {
            if (!(in instanceof ZipInputStream)) in.close();
        }
    }

    private static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File x : in) delete(x);
        f.delete();
    }
}
