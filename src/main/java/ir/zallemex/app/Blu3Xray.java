package ir.zallemex.app;

import java.util.Iterator;
import java.util.Locale;

import libXray.DialerController;
import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge to libXray: converts share links into an Xray outbound, pings, tests and runs the
 * Xray core.
 */
final class Blu3Xray {
    private Blu3Xray() {
    }

    /** Lock serializing use of the single Xray core. */
    static final Object CORE = new Object();

    static String coreOwner = "";

    interface Invoker {
        String invoke(String envelope);
    }

    /** Test override of the native invoke. */
    static volatile Invoker testInvoker;
    private static volatile boolean dialerRegistered;

    /**
     * Register libXray's dial-time protect callback once, so sockets dialed by libXray bypass the
     * tunnel. The service is looked up at call time.
     */
    static void ensureDialer() {
        // Double-checked on a volatile flag. The flag is set only after registration returns, so a
        // throwing registration is retried on the next call.
        if (dialerRegistered) return;
        synchronized (Blu3Xray.class) {
            if (dialerRegistered) return;
            LibXray.registerDialerController(new DialerController() {
                @Override
                public boolean protectFd(long fd) {
                    // The service is read on every dial, so a newer instance is used. The callback
                    // returns true even with no service or when protect throws.
                    Blu3VpnService s = Blu3VpnService.instance();
                    if (s != null) {
                        try {
                            s.protect((int) fd);
                        } catch (Throwable ignored) {
                        }
                    }
                    return true;
                }
            });
            dialerRegistered = true;
        }
    }

    private static JSONObject call(String method, JSONObject payload) {
        try {
            JSONObject env = new JSONObject();
            env.put("apiVersion", 1);
            env.put("method", method);
            env.put("payload", payload == null ? new JSONObject() : payload);
            // Read once, so a single invocation never mixes the override and the native path.
            Invoker invoker = testInvoker;
            String out = invoker != null
                    ? invoker.invoke(env.toString())
                    : LibXray.invoke(env.toString());
            // call() never throws. Every failure becomes {success:false, error}.
            if (out == null) return fail("پاسخی نداد");
            return new JSONObject(out);
        } catch (Throwable e) {
            // Only the exception's class name reaches the error text.
            return fail(e.getClass().getSimpleName());
        }
    }

    private static JSONObject fail(String msg) {
        JSONObject j = new JSONObject();
        try {
            j.put("success", false);
            j.put("error", msg);
        } catch (Exception ignored) {
        }
        return j;
    }

    private static boolean ok(JSONObject r) {
        // A reply without "success" counts as failure.
        return r != null && r.optBoolean("success", false);
    }

    private static String err(JSONObject r) {
        String e = r == null ? "" : SingboxLinks.str(r, "error");
        // A missing or empty error gets the generic reason.
        return e.isEmpty() ? "خطای ناشناخته" : e;
    }

    /**
     * Convert one share link into an Xray outbound (the {@code outbounds[0]} of xray's own JSON).
     * Throws {@link SingboxLinks.BadLink} with a user-facing reason.
     */
    static JSONObject convert(String line) throws SingboxLinks.BadLink {
        JSONObject payload = new JSONObject();
        try {
            payload.put("text", line);
        } catch (Exception e) {
            throw new SingboxLinks.BadLink("Xray نپذیرفت");
        }
        JSONObject r = call("convertShareLinksToXrayJson", payload);
        if (!ok(r)) {
            String e = err(r);
            String s = SingboxLinks.scheme(line);
            // xray refuses plaintext vless/trojan links; convert those via the TLS path instead.
            if (e.contains("prohibited") && ("vless".equals(s) || "trojan".equals(s))) {
                return plaintext(line, s);
            }
            throw new SingboxLinks.BadLink(classify(e));
        }
        JSONObject o = firstOutbound(r);
        if (o == null) throw new SingboxLinks.BadLink("Xray کانفیگی نساخت");
        return o;
    }

    /**
     * Converts a plaintext vless/trojan link by rewriting its security to tls, then strips the
     * TLS settings from the result and rebuilds the protocol settings by hand.
     */
    private static JSONObject plaintext(String line, String scheme) throws SingboxLinks.BadLink {
        // Keep the fragment (the link name) out of the rewrite and append it back afterwards.
        int hash = line.indexOf('#');
        // Split at the first '#', so the name is never searched or rewritten.
        String frag = hash >= 0 ? line.substring(hash) : "";
        String body = hash >= 0 ? line.substring(0, hash) : line;
        String lower = body.toLowerCase(Locale.US);
        // Matched case-insensitively. The index from the lowered copy is applied to the original
        // body.
        int at = lower.indexOf("security=none");
        String tlsBody;
        if (at >= 0) {
            // Only the first security=none is replaced.
            tlsBody = body.substring(0, at) + "security=tls" + body.substring(at + "security=none".length());
        } else if (lower.contains("security=")) {
            // Any other explicit security value is refused rather than overridden.
            throw new SingboxLinks.BadLink("Xray نپذیرفت");
        } else {
            tlsBody = body + (body.indexOf('?') >= 0 ? "&" : "?") + "security=tls";
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("text", tlsBody + frag);
        } catch (Exception e) {
            throw new SingboxLinks.BadLink("Xray نپذیرفت");
        }
        JSONObject r = call("convertShareLinksToXrayJson", payload);
        if (!ok(r)) {
            throw new SingboxLinks.BadLink(classify(err(r)));
        }
        JSONObject o = firstOutbound(r);
        if (o == null) throw new SingboxLinks.BadLink("Xray کانفیگی نساخت");
        try {
            JSONObject s = o.optJSONObject("streamSettings");
            if (s != null) {
                // TLS was forced only to get through conversion. Resetting to none and dropping
                // the tls and reality blocks restores the plaintext link.
                s.put("security", "none");
                s.remove("tlsSettings");
                s.remove("realitySettings");
            }
            JSONObject out = o.optJSONObject("settings");
            if (out == null) throw new SingboxLinks.BadLink("Xray کانفیگی نساخت");
            // The converted settings are read as flat fields (address, port, id, flow, password).
            // They are reshaped into vnext/users for vless or servers for trojan.
            JSONObject server = new JSONObject();
            server.put("address", out.opt("address"));
            server.put("port", out.opt("port"));
            JSONObject shaped = new JSONObject();
            if ("vless".equals(scheme)) {
                JSONObject user = new JSONObject();
                user.put("id", out.opt("id"));
                user.put("encryption", "none");
                String flow = SingboxLinks.str(out, "flow");
                if (!flow.isEmpty()) user.put("flow", flow);
                JSONArray users = new JSONArray();
                users.put(user);
                server.put("users", users);
                JSONArray vnext = new JSONArray();
                vnext.put(server);
                shaped.put("vnext", vnext);
            } else {
                // Trojan: the password sits directly on the server entry.
                server.put("password", out.opt("password"));
                JSONArray servers = new JSONArray();
                servers.put(server);
                shaped.put("servers", servers);
            }
            o.put("settings", shaped);
            return o;
        } catch (SingboxLinks.BadLink ble) {
            throw ble;
        } catch (Exception e) {
            throw new SingboxLinks.BadLink("Xray کانفیگی نساخت");
        }
    }

    /**
     * The first of {@code data.outbounds} with nulls stripped and the xray-only fields
     * {@code sendThrough} and {@code tag} removed; null when there is none.
     */
    private static JSONObject firstOutbound(JSONObject r) {
        JSONObject data = r.optJSONObject("data");
        JSONArray op = data == null ? null : data.optJSONArray("outbounds");
        if (op == null || op.length() == 0) return null;
        JSONObject first = op.optJSONObject(0);
        if (first == null) return null;
        // stripNulls builds new objects, so the removals below do not alter the response.
        JSONObject o = (JSONObject) stripNulls(first);
        o.remove("sendThrough");
        o.remove("tag");
        return o;
    }

    /** Recursive null-strip over JSON objects and arrays; other values are returned as-is. */
    static Object stripNulls(Object v) {
        if (v instanceof JSONObject) {
            JSONObject src = (JSONObject) v;
            JSONObject dst = new JSONObject();
            Iterator<String> it = src.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (src.isNull(k)) continue;
                try {
                    // A value that put() refuses is dropped silently, along with its key.
                    dst.put(k, stripNulls(src.opt(k)));
                } catch (Exception ignored) {
                }
            }
            return dst;
        }
        if (v instanceof JSONArray) {
            JSONArray src = (JSONArray) v;
            JSONArray dst = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                if (!src.isNull(i)) dst.put(stripNulls(src.opt(i)));
            }
            return dst;
        }
        return v;
    }

    /** xray-core's own error strings → user-facing reasons. */
    static String classify(String e) {
        String n = e == null ? "" : e.toLowerCase(Locale.US);
        // Checks run in order and the first match wins. For example, an error mentioning both flow
        // and encryption gets the flow reason.
        if (n.contains("unsupported share format") || n.contains("unsupported link"))
            return "Xray این نوع را نمی‌شناسد";
        if (n.contains("prohibited"))
            return "Xray کانفیگ بدون TLS را نپذیرفت";
        if (n.contains("flow"))
            return "Xray: flow نامعتبر";
        if (n.contains("encryption"))
            return "Xray: رمزنگاری نامعتبر";
        if (n.contains("removed") || n.contains("allowinsecure"))
            return "Xray: گزینهٔ حذف‌شده در این هسته";
        return "Xray کانفیگ را نپذیرفت";
    }

    /** xray-core ping: delay in ms, or -1 when it failed or was out of range. */
    static int ping(String configPath, String proxy, int timeout, String url) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("configPath", configPath);
            payload.put("timeout", timeout);
            payload.put("url", url);
            payload.put("proxy", proxy);
        } catch (Exception e) {
            return -1;
        }
        JSONObject r = call("ping", payload);
        if (!ok(r)) return -1;
        JSONObject data = r.optJSONObject("data");
        long ms = data == null ? -1 : data.optLong("delay", -1);
        // Only delays from 1 to 9999 ms count, so 0 and 10000 or more become -1.
        return ms > 0 && ms < 10000 ? (int) ms : -1;
    }

    /** Start the Xray core from a JSON config; returns "" on success or the scrubbed error. */
    static String run(String configJson) {
        JSONObject p = new JSONObject();
        try {
            p.put("configJSON", configJson);
        } catch (Exception e) {
            return "config";
        }
        JSONObject r = call("runXrayFromJson", p);
        return ok(r) ? "" : scrub(err(r));
    }

    static void stop() {
        call("stopXray", null);
    }

    /** Test a config file with the Xray core; returns "" on success or the scrubbed error. */
    static String test(String configPath) {
        JSONObject p = new JSONObject();
        try {
            p.put("configPath", configPath);
        } catch (Exception e) {
            return "config";
        }
        JSONObject r = call("testXray", p);
        return ok(r) ? "" : scrub(err(r));
    }

    /** The Xray core version, or "" when it does not answer. */
    static String version() {
        JSONObject r = call("xrayVersion", null);
        // call() never returns null, so no null check is needed before reading data.
        JSONObject data = r.optJSONObject("data");
        return data == null ? "" : SingboxLinks.str(data, "version");
    }

    /** Masks UUIDs and long tokens in native error text and caps it at 200 chars. */
    static String scrub(String s) {
        if (s == null) return "";
        // UUIDs are masked first. Their hex and dashes fall inside the token class below, so the
        // token pass would otherwise swallow them as "<…>".
        s = s.replaceAll("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}", "<id>");
        s = s.replaceAll("[A-Za-z0-9+/_=-]{24,}", "<…>");
        // Capped after masking, so a cut never exposes part of an unmasked token.
        return s.length() > 200 ? s.substring(0, 200) : s;
    }
}
