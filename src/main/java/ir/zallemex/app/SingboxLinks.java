/*
 * Turns one proxy share link (vless, vmess, trojan, ss, hysteria, hysteria2, tuic, wireguard,
 * anytls, socks, http, naive, ssh) into sing-box JSON objects. convert reads the scheme and
 * dispatches to a per-protocol builder. Most builders split the link into Parts with parse, start
 * from base, attach the shared tls and transport stanzas, and record the object in a Result
 * through add. WireGuard is recorded under endpoints, and an ss link with a shadow-tls plugin
 * yields two chained outbounds. Rejected links surface as BadLink with a user-facing message, and
 * JSON write failures surface as IllegalStateException through put.
 */
package ir.zallemex.app;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A static-only helper with a private constructor; nothing here keeps mutable state between calls,
 * and each conversion builds fresh objects.
 */
final class SingboxLinks {
    /**
     * The standard padded alphabet, read only by b64encode; decoding in b64bytes maps characters
     * by range instead and also accepts the URL-safe '-' and '_'.
     */
    private static final char[] B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private SingboxLinks() {
    }

    /**
     * Expects an already lower-cased scheme such as scheme() returns. It returns true for
     * shadowtls too, but convert answers that scheme with a BadLink of its own rather than the
     * unknown-type one.
     */
    static boolean handles(String scheme) {
        switch (scheme) {
            case "vless": case "vmess": case "trojan": case "ss": case "hysteria2": case "hy2": case "tuic":
            case "hysteria": case "ssh": case "naive": case "naive+https": case "naive+quic": case "anytls":
            case "socks": case "socks5": case "socks4": case "socks4a": case "http": case "https":
            case "wireguard": case "wg": case "shadowtls":
                return true;
            default:
                return false;
        }
    }

    static String scheme(String link) {
        if (link == null) return "";
        String s = link.trim();
        int i = s.indexOf("://");
        return i <= 0 || i > 16 ? "" : s.substring(0, i).toLowerCase(Locale.US);
    }

    /**
     * Yields a display name: the percent-decoded fragment after '#', else for vmess the "ps" field
     * of the base64 JSON body, cut to at most 40 characters; null gives "".
     */
    static String label(String link) {
        if (link == null) return "";
        String s = link.trim();
        int h = s.indexOf('#');
        String tag = h >= 0 ? pct(s.substring(h + 1)).trim() : "";
        if (tag.isEmpty() && "vmess".equals(scheme(s))) {
            try {
                String body = h >= 0 ? s.substring(8, h) : s.substring(8);
                // Any decode or JSON failure is swallowed and the label stays empty, so labelling
                // never fails a link.
                tag = new JSONObject(b64(body)).optString("ps", "").trim();
            } catch (Exception ignored) {
            }
        }
        // Example: a 50-character fragment keeps its first 40 characters; a 12-character one is
        // returned whole.
        return tag.length() > 40 ? tag.substring(0, 40) : tag;
    }

    static Result convert(String link, String tag) throws BadLink {
        // A null or blank link is rejected before any scheme parsing.
        if (link == null || link.trim().isEmpty()) throw new BadLink("لینک خالی");
        String raw = link.trim();
        String scheme = scheme(raw);
        Result r = new Result();
        r.tag = tag;
        // Aliases share builders (hy2 with hysteria2, wg with wireguard). The socks, http and
        // naive builders also receive the scheme, which they use to pick the SOCKS version, TLS or
        // QUIC.
        switch (scheme) {
            case "vless":
                vless(parse(raw), tag, r);
                return r;
            case "vmess":
                vmess(raw, tag, r);
                return r;
            case "trojan":
                trojan(parse(raw), tag, r);
                return r;
            case "ss":
                shadowsocks(raw, tag, r);
                return r;
            case "hysteria2": case "hy2":
                hysteria2(parse(raw), tag, r);
                return r;
            case "tuic":
                tuic(parse(raw), tag, r);
                return r;
            case "hysteria":
                hysteria(parse(raw), tag, r);
                return r;
            case "wireguard": case "wg":
                wireguard(parse(raw), tag, r);
                return r;
            case "anytls":
                anytls(parse(raw), tag, r);
                return r;
            case "socks": case "socks5": case "socks4": case "socks4a":
                socks(parse(raw), scheme, tag, r);
                return r;
            case "http": case "https":
                http(parse(raw), scheme, tag, r);
                return r;
            case "naive": case "naive+https": case "naive+quic":
                naive(parse(raw), scheme, tag, r);
                return r;
            case "ssh":
                ssh(parse(raw), tag, r);
                return r;
            case "shadowtls":
                // A bare shadowtls link has no inner shadowsocks. shadowtls is only produced as
                // the detour of an ss link with a shadow-tls plugin (see shadowsocks).
                throw new BadLink("shadowtls بدون shadowsocks قابل اجرا نیست");
            default:
                // safeScheme cuts the scheme to a short, restricted character set before it is
                // echoed into the message.
                throw new BadLink(scheme.isEmpty() ? "لینک نامعتبر" : "نوع ناشناخته (" + safeScheme(scheme) + ")");
        }
    }

    /** JSONObject.put that reports a failure as an IllegalStateException naming the key. */
    static void put(JSONObject o, String key, Object value) {
        // Catching Exception spares every caller from handling whatever org.json may throw. The
        // key becomes the message, which points at the failing field.
        try {
            o.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(key, e);
        }
    }

    /** The trimmed string form of a value; empty when it is missing or null. */
    static String str(JSONObject o, String key) {
        // A null object, an absent key and a JSON null all read as "". Numbers are stringified, so
        // a vmess "port": 443 reads as "443".
        if (o == null || !o.has(key) || o.isNull(key)) return "";
        Object v = o.opt(key);
        return v == null ? "" : String.valueOf(v).trim();
    }

    // ── VLESS ───────────────────────────────────────────────────────────────────

    private static void vless(Parts p, String tag, Result r) throws BadLink {
        // The userinfo is the UUID, percent-decoded. The encryption parameter may only be absent
        // or "none".
        String id = pct(p.user);
        if (id.isEmpty()) throw new BadLink("vless بدون شناسه");
        String enc = p.q("encryption");
        if (!enc.isEmpty() && !"none".equalsIgnoreCase(enc)) {
            throw new BadLink("رمزنگاری VLESS در sing-box نیست");
        }
        // normNet maps aliases, and an absent type becomes "tcp".
        String net = normNet(p.q("type"));
        JSONObject o = base("vless", tag, p);
        put(o, "uuid", id);
        String flow = p.q("flow");
        // flow is kept only over tcp, with any suffix dropped. "xtls-rprx-vision-udp443" with
        // type=tcp emits "xtls-rprx-vision"; with type=ws the flow is omitted.
        if (flow.startsWith("xtls-rprx-vision") && "tcp".equals(net)) {
            put(o, "flow", "xtls-rprx-vision");
        }
        put(o, "packet_encoding", "xudp");
        // An empty or "none" security returns null, and the object then gets no tls key.
        JSONObject tls = tls(p.q("security").toLowerCase(Locale.US), p, p.host);
        JSONObject tr = transport(net, p.q("headertype"), p.q("host"), p.q("path"), p.q("servicename"));
        // Must run after both stanzas exist: it sets the ALPN the transport needs and rejects
        // reality over quic. Either argument may be null.
        transportTls(tls, tr);
        if (tls != null) put(o, "tls", tls);
        if (tr != null) put(o, "transport", tr);
        add(r, "vless", o);
    }

    // ── Trojan ──────────────────────────────────────────────────────────────────

    private static void trojan(Parts p, String tag, Result r) throws BadLink {
        // The trojan password is the percent-decoded userinfo. Because pct keeps '+',
        // base64-looking passwords survive.
        String pass = pct(p.user);
        if (pass.isEmpty()) throw new BadLink("trojan بدون رمز");
        JSONObject o = base("trojan", tag, p);
        put(o, "password", pass);
        String sec = p.q("security").toLowerCase(Locale.US);
        // Unlike vless, an empty security defaults to tls. Only an explicit "security=none" leaves
        // trojan without TLS.
        JSONObject tls = tls(sec.isEmpty() ? "tls" : sec, p, p.host);
        JSONObject tr = transport(normNet(p.q("type")), p.q("headertype"), p.q("host"), p.q("path"),
                p.q("servicename"));
        transportTls(tls, tr);
        if (tls != null) put(o, "tls", tls);
        if (tr != null) put(o, "transport", tr);
        add(r, "trojan", o);
    }

    // ── VMess ───────────────────────────────────────────────────────────────────

    private static void vmess(String raw, String tag, Result r) throws BadLink {
        // The fixed-length cut works because convert passes the trimmed link, whose scheme() is
        // "vmess".
        String body = raw.substring("vmess://".length());
        int h = body.indexOf('#');
        if (h >= 0) body = body.substring(0, h);
        JSONObject v = null;
        // An '@' marks the URI form, since the base64 alphabet has no '@'. For such links base64
        // decoding is not attempted.
        if (body.indexOf('@') < 0) {
            try {
                // Invalid base64 or text that is not a JSON object leaves v null, and the link is
                // then read as a URI.
                v = new JSONObject(b64(body));
            } catch (Exception ignored) {
            }
        }
        if (v == null) {
            // Not base64 JSON: read it as a URI-style vmess link.
            vmessUri(parse(raw), tag, r);
            return;
        }
        // Brackets around an IPv6 "add" are removed, so "[::1]" becomes "::1".
        String add = unbracket(str(v, "add"));
        // A missing, zero or out-of-range port becomes 443.
        int port = toPort(str(v, "port"), 443);
        String id = str(v, "id");
        if (add.isEmpty() || id.isEmpty()) throw new BadLink("vmess ناقص");
        JSONObject o = new JSONObject();
        put(o, "type", "vmess");
        put(o, "tag", tag);
        put(o, "server", add);
        put(o, "server_port", port);
        put(o, "uuid", id);
        put(o, "security", vmessCipher(str(v, "scy")));
        // alter_id is written only when positive; "0" or an unreadable value omits it.
        int aid = toInt(str(v, "aid"), 0);
        if (aid > 0) put(o, "alter_id", aid);
        put(o, "packet_encoding", "xudp");
        // A synthetic Parts lets tls() read the vmess JSON fields through q(). The keys must be
        // written in lower case, because q() lower-cases the key it looks up.
        Parts p = new Parts();
        p.host = add;
        p.port = String.valueOf(port);
        p.query.put("sni", str(v, "sni"));
        p.query.put("host", str(v, "host"));
        p.query.put("alpn", str(v, "alpn"));
        p.query.put("fp", str(v, "fp"));
        // allowInsecure wins over insecure; whichever is used reaches tls() under the single key
        // "allowinsecure".
        String insecure = str(v, "allowInsecure");
        if (insecure.isEmpty()) insecure = str(v, "insecure");
        p.query.put("allowinsecure", insecure);
        JSONObject tls = tls(str(v, "tls").toLowerCase(Locale.US), p, add);
        String net = normNet(str(v, "net"));
        String path = str(v, "path");
        // path is passed both as path and as service name, so for a grpc vmess link the JSON path
        // becomes the gRPC service name.
        JSONObject tr = transport(net, str(v, "type"), str(v, "host"), path, path);
        transportTls(tls, tr);
        if (tls != null) put(o, "tls", tls);
        if (tr != null) put(o, "transport", tr);
        add(r, "vmess", o);
    }

    /**
     * Handles vmess links written in URI form; the cipher comes from the "encryption" query
     * parameter.
     */
    private static void vmessUri(Parts p, String tag, Result r) throws BadLink {
        String id = pct(p.user);
        if (id.isEmpty()) throw new BadLink("vmess بدون شناسه");
        JSONObject o = base("vmess", tag, p);
        put(o, "uuid", id);
        put(o, "security", vmessCipher(p.q("encryption")));
        put(o, "packet_encoding", "xudp");
        JSONObject tls = tls(p.q("security").toLowerCase(Locale.US), p, p.host);
        JSONObject tr = transport(normNet(p.q("type")), p.q("headertype"), p.q("host"), p.q("path"),
                p.q("servicename"));
        transportTls(tls, tr);
        if (tls != null) put(o, "tls", tls);
        if (tr != null) put(o, "transport", tr);
        add(r, "vmess", o);
    }

    /**
     * Known names are kept in lower case and anything else becomes "auto": "AES-128-GCM" gives
     * "aes-128-gcm", while "" or "foo" gives "auto".
     */
    private static String vmessCipher(String scy) {
        String s = scy == null ? "" : scy.trim().toLowerCase(Locale.US);
        switch (s) {
            case "aes-128-gcm": case "chacha20-poly1305": case "aes-128-cfb":
            case "none": case "zero":
                return s;
            default:
                return "auto";
        }
    }

    // ── Shadowsocks ─────────────────────────────────────────────────────────────

    private static void shadowsocks(String raw, String tag, Result r) throws BadLink {
        // The fragment and then the query are removed before the '@' is searched for, so an '@'
        // inside the name or the plugin options cannot be taken for the userinfo separator.
        String body = raw.trim().substring("ss://".length());
        int h = body.indexOf('#');
        if (h >= 0) body = body.substring(0, h);
        String query = "";
        int q = body.indexOf('?');
        if (q >= 0) {
            query = body.substring(q + 1);
            body = body.substring(0, q);
        }
        // Drops the slash that may sit before the query, as in "host:8388/?plugin=…", so the port
        // still parses.
        if (body.endsWith("/")) body = body.substring(0, body.length() - 1);
        String method;
        String password;
        String host;
        // The last '@' is used, so an unencoded '@' inside the userinfo stays in the userinfo.
        int at = body.lastIndexOf('@');
        if (at >= 0) {
            // SIP002: the userinfo is method:password, either percent-encoded or base64.
            String userinfo = body.substring(0, at);
            String dec = pct(userinfo);
            // The percent-decoded form is tried first. When it has no ':' after index 0, the raw
            // userinfo is decoded as base64, and invalid base64 throws BadLink.
            if (dec.indexOf(':') <= 0) dec = b64(userinfo);
            int c = dec.indexOf(':');
            // The method must be non-empty. The password may be empty and may itself contain ':',
            // since only the first ':' splits.
            if (c <= 0) throw new BadLink("ss بدون رمز");
            method = dec.substring(0, c);
            password = dec.substring(c + 1);
            host = body.substring(at + 1);
        } else {
            // Legacy: the whole userinfo@host:port part is base64.
            String dec = b64(body);
            // The last '@' in the decoded text is used, so the password may contain '@'.
            int a = dec.lastIndexOf('@');
            if (a < 0) throw new BadLink("ss خوانده نشد");
            String info = dec.substring(0, a);
            int c = info.indexOf(':');
            if (c <= 0) throw new BadLink("ss بدون رمز");
            method = info.substring(0, c);
            password = info.substring(c + 1);
            host = dec.substring(a + 1);
        }
        // splitHostPort also takes bracketed IPv6, so "[::1]:8388" gives "::1" and "8388".
        String[] hp = splitHostPort(host);
        String server = hp[0];
        // Unlike base(), there is no default port here: a missing or invalid port is rejected.
        int port = toPort(hp[1], 0);
        if (server.isEmpty() || port <= 0) throw new BadLink("ss بدون آدرس");
        // The method is normalised, or rejected, before any plugin work.
        String m = ssMethod(method);
        JSONObject o = new JSONObject();
        put(o, "type", "shadowsocks");
        put(o, "tag", tag);
        put(o, "server", server);
        put(o, "server_port", port);
        put(o, "method", m);
        put(o, "password", password);
        Map<String, String> qs = parseQuery(query);
        // parseQuery has already percent-decoded the value, so an encoded "%3B" arrives here as
        // ';'.
        String plugin = qs.containsKey("plugin") ? qs.get("plugin") : "";
        if (!plugin.isEmpty()) {
            // The plugin value is name;options — the name is the part before the first ';'.
            String[] pv = plugin.split(";", 2);
            // Example: "obfs-local;obfs=http;obfs-host=a.com" gives the name "obfs-local" and the
            // options "obfs=http;obfs-host=a.com", which are passed through unchanged.
            String pname = pv[0].trim().toLowerCase(Locale.US);
            String popts = pv.length > 1 ? pv[1] : "";
            // simple-obfs is written out as obfs-local.
            if ("obfs-local".equals(pname) || "simple-obfs".equals(pname)) {
                put(o, "plugin", "obfs-local");
                put(o, "plugin_opts", popts);
            } else if ("v2ray-plugin".equals(pname)) {
                put(o, "plugin", "v2ray-plugin");
                put(o, "plugin_opts", popts);
            } else if ("shadow-tls".equals(pname) || "shadowtls".equals(pname)) {
                // Both a password and a host option are required; missing either throws BadLink.
                Map<String, String> opts = parseOpts(popts);
                String stlsPass = opts.containsKey("password") ? opts.get("password") : "";
                String stlsHost = opts.containsKey("host") ? opts.get("host") : "";
                if (stlsPass.isEmpty() || stlsHost.isEmpty()) {
                    throw new BadLink("تنظیمات shadow-tls ناقص است");
                }
                // The version defaults to 3, and unreadable or out-of-range values fall back to 3:
                // "version=5" and "version=abc" both give 3, while "version=2" stays 2.
                String ver = opts.containsKey("version") ? opts.get("version") : "3";
                int version = toInt(ver, 3);
                if (version < 1 || version > 3) version = 3;
                // The companion tag is the ss tag plus "-stls". Result.retag depends on this
                // shared prefix to rename both objects together.
                String stag = tag + "-stls";
                JSONObject stls = new JSONObject();
                put(stls, "type", "shadowtls");
                put(stls, "tag", stag);
                // The shadowtls outbound takes the ss server address and port, and the ss outbound
                // is sent through it by its detour field.
                put(stls, "server", server);
                put(stls, "server_port", port);
                put(stls, "version", version);
                // The password field is written only for versions 2 and 3.
                if (version >= 2) put(stls, "password", stlsPass);
                JSONObject stlsTls = new JSONObject();
                put(stlsTls, "enabled", true);
                put(stlsTls, "server_name", stlsHost);
                JSONObject utls = new JSONObject();
                put(utls, "enabled", true);
                // A missing fp option yields the chrome fingerprint.
                put(utls, "fingerprint", fingerprint(opts.containsKey("fp") ? opts.get("fp") : ""));
                put(stlsTls, "utls", utls);
                put(stls, "tls", stlsTls);
                put(o, "detour", stag);
                // Both objects are appended directly rather than through add, keeping the ss
                // outbound first and the detour second while r.type stays "shadowsocks".
                r.type = "shadowsocks";
                r.outbounds.add(o);
                r.outbounds.add(stls);
                return;
            } else {
                throw new BadLink("افزونهٔ ss پشتیبانی نمی‌شود (" + safeScheme(pname) + ")");
            }
        }
        add(r, "shadowsocks", o);
    }

    /**
     * The name is lower-cased. The two short chacha names are expanded to their IETF forms and
     * "plain" becomes "none". Listed names pass unchanged, and anything else, empty included,
     * throws BadLink.
     */
    private static String ssMethod(String method) throws BadLink {
        String m = method == null ? "" : method.trim().toLowerCase(Locale.US);
        switch (m) {
            case "chacha20-poly1305":
                return "chacha20-ietf-poly1305";
            case "xchacha20-poly1305":
                return "xchacha20-ietf-poly1305";
            case "plain":
                return "none";
            case "aes-128-gcm": case "aes-192-gcm": case "aes-256-gcm":
            case "chacha20-ietf-poly1305": case "xchacha20-ietf-poly1305":
            case "2022-blake3-aes-128-gcm": case "2022-blake3-aes-256-gcm":
            case "2022-blake3-chacha20-poly1305":
            case "aes-128-cfb": case "aes-192-cfb": case "aes-256-cfb":
            case "aes-128-ctr": case "aes-192-ctr": case "aes-256-ctr":
            case "chacha20-ietf": case "xchacha20":
            case "rc4-md5": case "none":
                return m;
            default:
                throw new BadLink("رمزِ ss پشتیبانی نمی‌شود");
        }
    }

    // ── SOCKS ───────────────────────────────────────────────────────────────────

    private static void socks(Parts p, String scheme, String tag, Result r) throws BadLink {
        // Like every base() user, a SOCKS link without a port gets 443.
        JSONObject o = base("socks", tag, p);
        String ver;
        // "socks" and "socks5" both map to version "5".
        if ("socks4a".equals(scheme)) ver = "4a";
        else if ("socks4".equals(scheme)) ver = "4";
        else ver = "5";
        put(o, "version", ver);
        // p.user is the raw userinfo, not yet percent-decoded.
        String auth = p.user;
        if (!auth.isEmpty()) {
            // Credentials may also come base64-encoded.
            String dec = pct(auth);
            if (dec.indexOf(':') < 0) {
                // Only a value that decodes to user:pass is taken as base64.
                try { String b = b64(auth); if (b.indexOf(':') >= 0) dec = b; } catch (BadLink plain) { /* plain username */ }
            }
            // Credentials split at the first ':', so the password may contain ':'. A value without
            // ':' becomes only the username, and an empty decoded value adds nothing.
            int c = dec.indexOf(':');
            if (c >= 0) {
                put(o, "username", dec.substring(0, c));
                put(o, "password", dec.substring(c + 1));
            } else if (!dec.isEmpty()) {
                put(o, "username", dec);
            }
        }
        add(r, "socks", o);
    }

    // ── Hysteria2 ───────────────────────────────────────────────────────────────

    private static void hysteria2(Parts p, String tag, Result r) throws BadLink {
        // The object is built without base() because the port may be a hop specification rather
        // than one number.
        String host = p.host;
        if (host.isEmpty()) throw new BadLink("hysteria2 بدون آدرس");
        JSONObject o = new JSONObject();
        put(o, "type", "hysteria2");
        put(o, "tag", tag);
        put(o, "server", host);
        List<String> ports = new ArrayList<>();
        // p.port may be a range, since splitHostPort keeps everything after a single ':'.
        // "h:20000-30000" gives server_ports ["20000:30000"] and a first port of 20000, while a
        // plain "443" adds no range.
        int single = hopPorts(p.port, ports);
        String mport = p.q("mport");
        // mport adds more ranges. Its first port is used only when the link's own port gave none.
        if (!mport.isEmpty()) {
            int m = hopPorts(mport, ports);
            if (single <= 0) single = m;
        }
        // Example: "h:443?mport=1000-2000" gives server_port 443 and server_ports ["1000:2000"];
        // with no port at all, the first mport port is used, and 443 only when both are missing.
        put(o, "server_port", single > 0 ? single : 443);
        if (!ports.isEmpty()) put(o, "server_ports", new JSONArray(ports));
        // The password is taken from the userinfo, then the auth parameter, then the password
        // parameter. When all three are empty, no password field is written.
        String pass = pct(p.user);
        if (pass.isEmpty()) pass = p.q("auth");
        if (pass.isEmpty()) pass = p.q("password");
        if (!pass.isEmpty()) put(o, "password", pass);
        // mbps gives 0 for absent or unreadable rates, so these fields are omitted rather than
        // written as zero.
        int up = mbps(p.q("up"));
        int down = mbps(p.q("down"));
        if (up > 0) put(o, "up_mbps", up);
        if (down > 0) put(o, "down_mbps", down);
        String obfs = p.q("obfs").toLowerCase(Locale.US);
        if (!obfs.isEmpty() && !"none".equals(obfs)) {
            if (!"salamander".equals(obfs)) throw new BadLink("obfs hysteria2 پشتیبانی نمی‌شود");
            JSONObject ob = new JSONObject();
            put(ob, "type", "salamander");
            put(ob, "password", p.q("obfs-password"));
            put(o, "obfs", ob);
        }
        JSONObject tls = new JSONObject();
        put(tls, "enabled", true);
        // sni is preferred over peer; with neither, server_name is left unset.
        String sni = firstNonEmpty(p.q("sni"), p.q("peer"));
        if (!sni.isEmpty()) put(tls, "server_name", sni);
        if (truthy(p.q("insecure")) || truthy(p.q("allowinsecure"))) put(tls, "insecure", true);
        List<String> alpn = list(p.q("alpn"));
        if (!alpn.isEmpty()) put(tls, "alpn", new JSONArray(alpn));
        put(o, "tls", tls);
        add(r, "hysteria2", o);
    }

    // ── Hysteria (v1) ───────────────────────────────────────────────────────────

    private static void hysteria(Parts p, String tag, Result r) throws BadLink {
        // Only the udp protocol, or none given, is accepted; any other value throws BadLink.
        String proto = p.q("protocol").toLowerCase(Locale.US);
        if (!proto.isEmpty() && !"udp".equals(proto)) {
            throw new BadLink("hysteria با پروتکل " + safeScheme(proto) + " پشتیبانی نمی‌شود");
        }
        if (p.host.isEmpty()) throw new BadLink("hysteria بدون آدرس");
        JSONObject o = new JSONObject();
        put(o, "type", "hysteria");
        put(o, "tag", tag);
        put(o, "server", p.host);
        List<String> ports = new ArrayList<>();
        int single = hopPorts(p.port, ports);
        String mport = p.q("mport");
        if (!mport.isEmpty()) {
            int m = hopPorts(mport, ports);
            if (single <= 0) single = m;
        }
        put(o, "server_port", single > 0 ? single : 443);
        if (!ports.isEmpty()) put(o, "server_ports", new JSONArray(ports));
        // The long key is preferred over the short one. Unlike hysteria2, missing rates default to
        // 10 up and 50 down.
        int up = mbps(firstNonEmpty(p.q("upmbps"), p.q("up")));
        int down = mbps(firstNonEmpty(p.q("downmbps"), p.q("down")));
        put(o, "up_mbps", up > 0 ? up : 10);
        put(o, "down_mbps", down > 0 ? down : 50);
        // Here the auth parameter wins over the userinfo, the reverse of hysteria2's order.
        String auth = firstNonEmpty(p.q("auth"), pct(p.user));
        if (!auth.isEmpty()) put(o, "auth_str", auth);
        // obfsparam is preferred over obfs-password.
        String obfs = firstNonEmpty(p.q("obfsparam"), p.q("obfs-password"));
        if (!obfs.isEmpty()) put(o, "obfs", obfs);     // v1 obfs is the password itself
        JSONObject tls = new JSONObject();
        put(tls, "enabled", true);
        // peer is preferred over sni here, the reverse of hysteria2.
        String sni = firstNonEmpty(p.q("peer"), p.q("sni"));
        if (!sni.isEmpty()) put(tls, "server_name", sni);
        if (truthy(p.q("insecure")) || truthy(p.q("allowinsecure"))) put(tls, "insecure", true);
        List<String> alpn = list(p.q("alpn"));
        // With no alpn parameter, the ALPN list is ["hysteria"].
        put(tls, "alpn", new JSONArray(alpn.isEmpty() ? Collections.singletonList("hysteria") : alpn));
        put(o, "tls", tls);
        add(r, "hysteria", o);
    }

    // ── TUIC (v5 only) ──────────────────────────────────────────────────────────

    private static void tuic(Parts p, String tag, Result r) throws BadLink {
        // The userinfo is "uuid:password", split at the first ':' so the password may contain ':'.
        // Without a ':', the password comes from the query.
        String userinfo = pct(p.user);
        String uuid;
        String pass;
        int c = userinfo.indexOf(':');
        if (c >= 0) {
            uuid = userinfo.substring(0, c);
            pass = userinfo.substring(c + 1);
        } else {
            uuid = userinfo;
            pass = p.q("password");
        }
        // A link that has a UUID but no password anywhere is rejected here.
        if (uuid.isEmpty() || pass.isEmpty()) {
            throw new BadLink("tuic بدون شناسه یا رمز (فقط TUIC v5)");
        }
        JSONObject o = base("tuic", tag, p);
        put(o, "uuid", uuid);
        put(o, "password", pass);
        // Several spellings of the congestion key and of new_reno are accepted.
        String cc = firstNonEmpty(p.q("congestion_control"), p.q("congestion-control"), p.q("congestion"))
                .toLowerCase(Locale.US);
        // Example: "congestion=NewReno" lower-cases to "newreno" and is written as "new_reno". Any
        // value not listed leaves congestion_control unset.
        if ("bbr".equals(cc) || "cubic".equals(cc) || "new_reno".equals(cc)) put(o, "congestion_control", cc);
        else if ("newreno".equals(cc) || "new-reno".equals(cc)) put(o, "congestion_control", "new_reno");
        String relay = firstNonEmpty(p.q("udp_relay_mode"), p.q("udp-relay-mode")).toLowerCase(Locale.US);
        // Only "native" or "quic" is written; other relay modes are left out.
        if ("native".equals(relay) || "quic".equals(relay)) put(o, "udp_relay_mode", relay);
        // The first non-empty of the three keys decides, so "reduce_rtt=1" alone turns
        // zero_rtt_handshake on.
        if (truthy(firstNonEmpty(p.q("zero_rtt_handshake"), p.q("reduce_rtt"), p.q("reduce-rtt")))) {
            put(o, "zero_rtt_handshake", true);
        }
        JSONObject tls = new JSONObject();
        put(tls, "enabled", true);
        String sni = firstNonEmpty(p.q("sni"), p.q("peer"));
        if (!sni.isEmpty()) put(tls, "server_name", sni);
        if (truthy(firstNonEmpty(p.q("allow_insecure"), p.q("allowinsecure"), p.q("insecure")))) {
            put(tls, "insecure", true);
        }
        if (truthy(firstNonEmpty(p.q("disable_sni"), p.q("disable-sni")))) {
            put(tls, "disable_sni", true);
        }
        List<String> alpn = list(p.q("alpn"));
        // With no alpn parameter, the ALPN list is ["h3"].
        put(tls, "alpn", new JSONArray(alpn.isEmpty() ? Collections.singletonList("h3") : alpn));
        put(o, "tls", tls);
        add(r, "tuic", o);
    }

    // ── WireGuard ───────────────────────────────────────────────────────────────

    private static void wireguard(Parts p, String tag, Result r) throws BadLink {
        // The private key comes from the userinfo first, then from privatekey or secretkey. pct
        // keeps '+', so base64 keys pass unchanged.
        String priv = pct(p.user);
        if (priv.isEmpty()) priv = p.q("privatekey");
        if (priv.isEmpty()) priv = p.q("secretkey");
        // pbk is accepted as a third spelling of the peer public key.
        String pub = firstNonEmpty(p.q("publickey"), p.q("peer_public_key"), p.q("pbk"));
        if (priv.isEmpty() || pub.isEmpty()) throw new BadLink("wireguard بدون کلید");
        if (p.host.isEmpty()) throw new BadLink("wireguard بدون آدرس");
        // No base() here: the server address and port belong inside the peer object, not at the
        // top level.
        JSONObject o = new JSONObject();
        put(o, "type", "wireguard");
        put(o, "tag", tag);
        List<String> addrs = new ArrayList<>();
        for (String a : list(firstNonEmpty(p.q("address"), p.q("ip"), p.q("local_address")))) {
            if (a.indexOf('/') < 0) a += a.indexOf(':') >= 0 ? "/128" : "/32";
            addrs.add(a);
        }
        // Without any address, this fixed local address is used.
        if (addrs.isEmpty()) addrs.add("172.16.0.2/32");
        put(o, "address", new JSONArray(addrs));
        put(o, "private_key", priv);
        int mtu = toInt(p.q("mtu"), 0);
        // An MTU outside 576–9000, or an unreadable one, is left out.
        if (mtu >= 576 && mtu <= 9000) put(o, "mtu", mtu);
        JSONObject peer = new JSONObject();
        put(peer, "address", p.host);
        // The peer port defaults to 51820 when missing or out of range.
        put(peer, "port", toPort(p.port, 51820));
        put(peer, "public_key", pub);
        String psk = firstNonEmpty(p.q("presharedkey"), p.q("pre_shared_key"), p.q("psk"));
        if (!psk.isEmpty()) put(peer, "pre_shared_key", psk);
        // Route all IPv4 and IPv6 traffic through the peer.
        JSONArray allowed = new JSONArray();
        allowed.put("0.0.0.0/0");
        allowed.put("::/0");
        put(peer, "allowed_ips", allowed);
        int ka = toInt(firstNonEmpty(p.q("keepalive"), p.q("persistent_keepalive")), 0);
        // Keepalive is written only for 1–65535 seconds.
        if (ka > 0 && ka < 65536) put(peer, "persistent_keepalive_interval", ka);
        // reserved() returns null for anything but exactly three bytes, and the field is then
        // omitted.
        JSONArray reserved = reserved(p.q("reserved"));
        if (reserved != null) put(peer, "reserved", reserved);
        JSONArray peers = new JSONArray();
        peers.put(peer);
        put(o, "peers", peers);
        // sing-box takes WireGuard as an "endpoints" entry, not an outbound.
        r.type = "wireguard";
        r.endpoints.add(o);
    }

    /** Reserved bytes: base64 of exactly three bytes, or three comma-separated 0–255 values. */
    private static JSONArray reserved(String s) {
        // Example: "0,128,255" gives [0,128,255]; "1,2" (two values) and "1,2,300" (out of range)
        // both give null.
        if (s == null || s.trim().isEmpty()) return null;
        s = s.trim();
        if (s.indexOf(',') >= 0) {
            JSONArray a = new JSONArray();
            for (String part : s.split(",")) {
                int v = toInt(part.trim(), -1);
                if (v < 0 || v > 255) return null;
                a.put(v);
            }
            return a.length() == 3 ? a : null;
        }
        try {
            // Four base64 characters are 24 bits, which is exactly three bytes; inputs decoding to
            // any other length give null.
            byte[] b = b64bytes(s);
            if (b.length != 3) return null;
            JSONArray a = new JSONArray();
            // Java bytes are signed, so the mask turns a byte of -1 into 255.
            for (byte x : b) a.put(x & 0xff);
            return a;
        } catch (Exception ignored) {
            return null;
        }
    }

    // ── AnyTLS ──────────────────────────────────────────────────────────────────

    private static void anytls(Parts p, String tag, Result r) throws BadLink {
        // The password is required and comes from the percent-decoded userinfo.
        String pass = pct(p.user);
        if (pass.isEmpty()) throw new BadLink("anytls بدون رمز");
        JSONObject o = base("anytls", tag, p);
        put(o, "password", pass);
        // Every security value other than reality, empty and "none" included, becomes tls. tls()
        // therefore never returns null here, and anytls always carries TLS.
        JSONObject tls = tls(p.q("security").toLowerCase(Locale.US).equals("reality") ? "reality" : "tls",
                p, p.host);
        put(o, "tls", tls);
        add(r, "anytls", o);
    }

    // ── naive ───────────────────────────────────────────────────────────────────

    private static void naive(Parts p, String type, String tag, Result r) throws BadLink {
        // The outbound is built, but the result is marked not runnable: the bundled
        // sing-box has no naive support.
        JSONObject o = base("naive", tag, p);
        if (!o.has("server_port") || o.optInt("server_port") <= 0) put(o, "server_port", 443);
        // "user:pass" splits at the first ':'; a value without ':' is only the username.
        String auth = pct(p.user);
        int c = auth.indexOf(':');
        if (c >= 0) {
            put(o, "username", auth.substring(0, c));
            put(o, "password", auth.substring(c + 1));
        } else if (!auth.isEmpty()) {
            put(o, "username", auth);
        }
        // Only naive+quic sets quic; naive and naive+https stay on TCP.
        if ("naive+quic".equals(type)) put(o, "quic", true);
        JSONObject tls = new JSONObject();
        put(tls, "enabled", true);
        // server_name falls back to the server host, so it is always set.
        put(tls, "server_name", firstNonEmpty(p.q("sni"), p.q("peer"), p.host));
        put(o, "tls", tls);
        add(r, "naive", o);
        // The outbound stays in the result with type "naive", but callers must check runnable
        // before using it.
        r.runnable = false;
        r.whyNot = "naive در این نسخهٔ sing-box نیست";
    }

    // ── SSH ─────────────────────────────────────────────────────────────────────

    private static void ssh(Parts p, String tag, Result r) throws BadLink {
        JSONObject o = base("ssh", tag, p);
        if (o.optInt("server_port") <= 0) put(o, "server_port", 22);
        // Credentials come as "user:pass" in the userinfo. Without a ':', the password comes from
        // the password query parameter.
        String auth = pct(p.user);
        int c = auth.indexOf(':');
        String user = c >= 0 ? auth.substring(0, c) : auth;
        String pass = c >= 0 ? auth.substring(c + 1) : p.q("password");
        // An empty user name becomes "root".
        put(o, "user", user.isEmpty() ? "root" : user);
        if (!pass.isEmpty()) put(o, "password", pass);
        // The key may carry literal "\n" separators; it is emitted as an array of lines.
        String pk = firstNonEmpty(p.q("privatekey"), p.q("private_key"), p.q("pk"));
        if (!pk.isEmpty()) {
            JSONArray lines = new JSONArray();
            // Example: "line1\nline2", written with a literal backslash-n, becomes
            // ["line1","line2"]; empty lines are dropped.
            for (String ln : pk.replace("\\n", "\n").split("\n")) if (!ln.isEmpty()) lines.put(ln);
            put(o, "private_key", lines);
            String kp = firstNonEmpty(p.q("privatekeypassphrase"), p.q("passphrase"));
            if (!kp.isEmpty()) put(o, "private_key_passphrase", kp);
        }
        // This check runs after the key is handled: a link needs a password or a private key, or
        // it is rejected.
        if (pass.isEmpty() && pk.isEmpty()) throw new BadLink("ssh بدون رمز یا کلید");
        String hk = firstNonEmpty(p.q("hostkey"), p.q("host_key"), p.q("publickey"), p.q("hk"));
        // A single host key is wrapped in a one-element array.
        if (!hk.isEmpty()) put(o, "host_key", new JSONArray().put(hk));
        add(r, "ssh", o);
    }

    // ── HTTP / HTTPS ────────────────────────────────────────────────────────────

    private static void http(Parts p, String type, String tag, Result r) throws BadLink {
        // A path or a missing port marks a subscription URL rather than a proxy.
        String path = p.path == null ? "" : p.path;
        if (!path.isEmpty() && !"/".equals(path)) {
            throw new BadLink("لینک اشتراک است، نه کانفیگ");
        }
        if (p.port.isEmpty()) throw new BadLink("لینک اشتراک است، نه کانفیگ");
        JSONObject o = base("http", tag, p);
        String auth = pct(p.user);
        int c = auth.indexOf(':');
        if (c >= 0) {
            put(o, "username", auth.substring(0, c));
            put(o, "password", auth.substring(c + 1));
        } else if (!auth.isEmpty()) {
            put(o, "username", auth);
        }
        // Only https gets a TLS stanza, with sni or peer as server_name and the insecure flags;
        // plain http has none.
        if ("https".equals(type)) {
            JSONObject tls = new JSONObject();
            put(tls, "enabled", true);
            String sni = firstNonEmpty(p.q("sni"), p.q("peer"));
            if (!sni.isEmpty()) put(tls, "server_name", sni);
            if (truthy(firstNonEmpty(p.q("insecure"), p.q("allowinsecure")))) put(tls, "insecure", true);
            put(o, "tls", tls);
        }
        add(r, "http", o);
    }

    // ── Shared building blocks ──────────────────────────────────────────────────

    /** Builds the tls/reality stanza: server_name, fingerprint, ALPN and ECH; null for no security. */
    static JSONObject tls(String sec, Parts p, String host) throws BadLink {
        // The value is normalised again here, so callers may pass it raw.
        sec = sec == null ? "" : sec.trim().toLowerCase(Locale.US);
        if (sec.isEmpty() || "none".equals(sec)) return null;
        // xtls is handled exactly like tls, and any other value throws BadLink.
        if (!("tls".equals(sec) || "reality".equals(sec) || "xtls".equals(sec))) {
            throw new BadLink("امنیت ناشناخته (" + safeScheme(sec) + ")");
        }
        JSONObject tls = new JSONObject();
        put(tls, "enabled", true);
        // The SNI falls back through sni, peer and servername to the first comma-separated entry
        // of host. "host=a.com,b.com" with none of the others gives server_name "a.com".
        String fallback = list(p.q("host")).isEmpty() ? "" : list(p.q("host")).get(0);
        String sni = firstNonEmpty(p.q("sni"), p.q("peer"), p.q("servername"), fallback);
        if (!sni.isEmpty()) put(tls, "server_name", sni);
        String fp = p.q("fp");
        // Reality returns early, with no insecure, ALPN or ECH fields. It always enables uTLS, so
        // an empty fp gives chrome.
        if ("reality".equals(sec)) {
            String pbk = firstNonEmpty(p.q("pbk"), p.q("publickey"));
            if (pbk.isEmpty()) throw new BadLink("reality بدون کلید عمومی");
            if (sni.isEmpty()) throw new BadLink("reality بدون sni");
            JSONObject reality = new JSONObject();
            put(reality, "enabled", true);
            put(reality, "public_key", pbk);
            String sid = p.q("sid");
            // short_id is written only when sid is present.
            if (!sid.isEmpty()) put(reality, "short_id", sid);
            put(tls, "reality", reality);
            JSONObject utls = new JSONObject();
            put(utls, "enabled", true);
            put(utls, "fingerprint", fingerprint(fp));
            put(tls, "utls", utls);
            return tls;
        }
        // The first non-empty spelling decides, so "allowinsecure=0&insecure=1" is not insecure.
        if (truthy(firstNonEmpty(p.q("allowinsecure"), p.q("insecure"), p.q("allow_insecure")))) {
            put(tls, "insecure", true);
        }
        // The link's ALPN may later be replaced by transportAlpn for grpc, ws and httpupgrade.
        List<String> alpn = list(p.q("alpn"));
        if (!alpn.isEmpty()) put(tls, "alpn", new JSONArray(alpn));
        // Only fp=none turns uTLS off; an empty fp still enables it with chrome.
        if (!"none".equalsIgnoreCase(fp)) {
            JSONObject utls = new JSONObject();
            put(utls, "enabled", true);
            put(utls, "fingerprint", fingerprint(fp));
            put(tls, "utls", utls);
        }
        String ech = p.q("ech");
        if (!ech.isEmpty()) put(tls, "ech", ech(ech));
        return tls;
    }

    /**
     * An ECH value is either base64 config bytes, emitted as a PEM block, or a host
     * name followed by '+', emitted as query_server_name.
     */
    static JSONObject ech(String body) {
        // Spaces are read as '+' before matching, so "abc def" is handled as "abc+def".
        JSONObject ech = new JSONObject();
        put(ech, "enabled", true);
        String s = body.replace(' ', '+').trim();
        byte[] raw = null;
        // Only values of 16 or more base64 or URL-safe characters are tried as config bytes. A
        // host name such as "a.example.com+" fails the pattern because of its dots.
        if (s.matches("[A-Za-z0-9+/=_-]{16,}")) {
            try {
                raw = b64bytes(s);
            } catch (Exception ignored) {
            }
        }
        // Decoded data shorter than 8 bytes is not taken as a config. Accepted bytes are
        // re-encoded with the standard padded alphabet into a three-line PEM array.
        if (raw != null && raw.length >= 8) {
            JSONArray pem = new JSONArray();
            pem.put("-----BEGIN ECH CONFIGS-----");
            pem.put(b64encode(raw));
            pem.put("-----END ECH CONFIGS-----");
            put(ech, "config", pem);
        } else {
            int plus = s.indexOf('+');
            String host = plus > 0 ? s.substring(0, plus) : "";
            if (host.matches("[A-Za-z0-9.-]{3,253}") && host.indexOf('.') > 0) {
                put(ech, "query_server_name", host);
            }
        }
        return ech;
    }

    /**
     * Known names are kept in lower case, and the two randomized variants collapse to
     * "randomized". Empty or unknown values, such as "opera", become "chrome".
     */
    static String fingerprint(String fp) {
        fp = fp == null ? "" : fp.trim().toLowerCase(Locale.US);
        switch (fp) {
            case "chrome": case "firefox": case "edge": case "safari": case "ios":
            case "android": case "qq": case "360": case "chrome_psk":
            case "chrome_psk_shuffle": case "chrome_padding_psk_shuffle":
            case "chrome_pq": case "chrome_pq_psk": case "randomized":
                return fp;
            case "randomizedalpn": case "randomizednoalpn":
                return "randomized";
            case "random":
                return "random";
            default:
                return "chrome";
        }
    }

    /** Adjusts a TLS stanza to its transport: the ALPN it needs, and no uTLS for QUIC. */
    static void transportTls(JSONObject tls, JSONObject tr) throws BadLink {
        // The ALPN is adjusted first, and quicTls may then reject the pair or drop uTLS.
        transportAlpn(tls, tr);
        quicTls(tls, tr);
    }

    /**
     * Reality is left alone. grpc forces ["h2"] and ws or httpupgrade force ["http/1.1"],
     * replacing any ALPN the link gave; other transports are untouched.
     */
    static void transportAlpn(JSONObject tls, JSONObject tr) {
        if (tls == null || tr == null || tls.has("reality")) return;
        switch (tr.optString("type")) {
            case "grpc":
                put(tls, "alpn", new JSONArray().put("h2"));
                break;
            case "ws": case "httpupgrade":
                put(tls, "alpn", new JSONArray().put("http/1.1"));
                break;
            default:
                break;
        }
    }

    /** QUIC cannot run with reality, and the uTLS fingerprint is dropped for it. */
    static void quicTls(JSONObject tls, JSONObject tr) throws BadLink {
        // Non-quic transports, and a null TLS or transport, pass through unchanged.
        if (tls == null || tr == null || !"quic".equals(tr.optString("type"))) return;
        if (tls.has("reality")) throw new BadLink("reality روی quic اجرا نمی‌شود");
        tls.remove("utls");
    }

    /** Builds the sing-box transport for a network; plain tcp without an http header yields null. */
    static JSONObject transport(String net, String headerType, String host, String path,
                                String serviceName) throws BadLink {
        // The host value is split on commas: ws and httpupgrade use only the first entry, while
        // http lists them all.
        JSONObject tr = new JSONObject();
        List<String> hosts = list(host);
        switch (net) {
            case "ws": {
                put(tr, "type", "ws");
                // Early data rides in the path as "?ed=N". "/p?ed=2048" gives path "/p" and
                // max_early_data 2048; "/p?ed=2048&x=1" gives "/p?x=1". Only the "?ed=" form is
                // recognised.
                String wsPath = path == null || path.isEmpty() ? "/" : path;
                int ed = wsPath.indexOf("?ed=");
                if (ed >= 0) {
                    String rest = wsPath.substring(ed + 4);
                    int amp = rest.indexOf('&');
                    int max = toInt(amp >= 0 ? rest.substring(0, amp) : rest, 0);
                    wsPath = wsPath.substring(0, ed) + (amp >= 0 ? "?" + rest.substring(amp + 1) : "");
                    // ed=0 or an unreadable value is still stripped from the path but adds no
                    // early-data fields.
                    if (max > 0) {
                        put(tr, "max_early_data", max);
                        put(tr, "early_data_header_name", "Sec-WebSocket-Protocol");
                    }
                }
                // A path that was only "?ed=…" becomes "/".
                put(tr, "path", wsPath.isEmpty() ? "/" : wsPath);
                if (!hosts.isEmpty()) {
                    JSONObject headers = new JSONObject();
                    put(headers, "Host", hosts.get(0));
                    put(tr, "headers", headers);
                }
                return tr;
            }
            case "grpc":
                put(tr, "type", "grpc");
                // The service name wins over the path; vmess passes its path as both, so the path
                // serves as the name.
                String sn = serviceName != null && !serviceName.isEmpty() ? serviceName
                        : (path != null ? path : "");
                if (!sn.isEmpty()) {
                    put(tr, "service_name", sn);
                }
                return tr;
            case "http":
                put(tr, "type", "http");
                if (!hosts.isEmpty()) put(tr, "host", new JSONArray(hosts));
                if (path != null && !path.isEmpty()) {
                    put(tr, "path", path);
                }
                return tr;
            case "httpupgrade":
                put(tr, "type", "httpupgrade");
                if (!hosts.isEmpty()) put(tr, "host", hosts.get(0));
                // httpupgrade defaults its path to "/".
                put(tr, "path", path == null || path.isEmpty() ? "/" : path);
                return tr;
            case "quic":
                put(tr, "type", "quic");
                return tr;
            case "tcp":
                // tcp becomes an HTTP transport only with an http header type, using the GET
                // method and the first comma-separated path. Otherwise the method returns null,
                // and callers write no transport key.
                if ("http".equalsIgnoreCase(headerType == null ? "" : headerType.trim())) {
                    put(tr, "type", "http");
                    if (!hosts.isEmpty()) put(tr, "host", new JSONArray(hosts));
                    List<String> paths = list(path);
                    if (!paths.isEmpty()) put(tr, "path", paths.get(0));
                    put(tr, "method", "GET");
                    return tr;
                }
                return null;
            // kcp, xhttp and unknown networks are rejected rather than silently dropped.
            case "kcp":
                throw new BadLink("kcp در sing-box نیست");
            case "xhttp":
                throw new BadLink("xhttp فقط با هستهٔ Xray اجرا می‌شود");
            default:
                throw new BadLink("ترابری ناشناخته (" + safeScheme(net) + ")");
        }
    }

    /**
     * Example: "WebSocket" becomes "ws", "raw" or "" becomes "tcp", "h2" becomes "http" and "gun"
     * becomes "grpc". Unknown names pass through lower-cased, and transport then rejects them.
     */
    static String normNet(String net) {
        net = net == null ? "" : net.trim().toLowerCase(Locale.US);
        switch (net) {
            case "tcp": case "raw": case "":
                return "tcp";
            case "websocket":
                return "ws";
            case "h2": case "http":
                return "http";
            case "gun":
                return "grpc";
            case "mkcp": case "kcp":
                return "kcp";
            case "splithttp": case "xhttp":
                return "xhttp";
            default:
                return net;
        }
    }

    // ── URI plumbing ────────────────────────────────────────────────────────────

    static final class Parts {
        /**
         * The raw userinfo, not percent-decoded; each builder decides whether to call pct on it.
         */
        String user = "";
        String host = "";
        /**
         * Kept as text because hysteria links may carry a port range here; "" when absent.
         */
        String port = "";
        /**
         * Percent-decoded and starting with '/', or "" when the link has no path.
         */
        String path = "";
        /**
         * Keys are lower-cased and values percent-decoded by parseQuery; a repeated key keeps its
         * last value.
         */
        final Map<String, String> query = new LinkedHashMap<>();

        /**
         * The lookup lower-cases the key, so q("serviceName") finds "servicename"; a missing key
         * gives "".
         */
        String q(String k) {
            String v = query.get(k.toLowerCase(Locale.US));
            return v == null ? "" : v;
        }
    }

    /**
     * The order matters: the fragment is cut first, so a '?' or '@' inside the name is ignored,
     * then the query, then the scheme. After that, the path starts at the first '/' and the
     * userinfo ends at the last '@'.
     */
    static Parts parse(String raw) throws BadLink {
        Parts p = new Parts();
        String s = raw.trim();
        int h = s.indexOf('#');
        if (h >= 0) s = s.substring(0, h);
        String query = "";
        int q = s.indexOf('?');
        if (q >= 0) {
            query = s.substring(q + 1);
            s = s.substring(0, q);
        }
        int scheme = s.indexOf("://");
        if (scheme >= 0) s = s.substring(scheme + 3);
        int slash = s.indexOf('/');
        String authority = slash < 0 ? s : s.substring(0, slash);
        p.path = slash < 0 ? "" : pct(s.substring(slash));
        // The last '@' is used, so an unencoded '@' in the userinfo stays in p.user.
        int at = authority.lastIndexOf('@');
        p.user = at >= 0 ? authority.substring(0, at) : "";
        String[] hp = splitHostPort(at >= 0 ? authority.substring(at + 1) : authority);
        p.host = hp[0];
        p.port = hp[1];
        p.query.putAll(parseQuery(query));
        // An empty host is rejected, but an empty port is allowed and left to each builder's
        // default.
        if (p.host.isEmpty()) throw new BadLink("لینک بدون آدرس سرور");
        return p;
    }

    /** Returns [host, port], bracketed hosts included ("[::1]:443" → "::1", "443"). */
    static String[] splitHostPort(String authority) {
        // Bracketed hosts lose their brackets: "[::1]" gives "::1" and ""; a '[' without ']' falls
        // through to the colon rules.
        String s = authority == null ? "" : authority.trim();
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            if (end > 0) {
                return new String[]{s.substring(1, end),
                        s.length() > end + 1 && s.charAt(end + 1) == ':' ? s.substring(end + 2) : ""};
            }
        }
        // Only a single ':' is read as a port separator. "h:443" gives ["h","443"], while a bare
        // IPv6 such as "fe80::1" gives the whole text as host and "" as port.
        int c = s.lastIndexOf(':');
        if (c > -1 && s.indexOf(':') == c) return new String[]{s.substring(0, c), s.substring(c + 1)};
        return new String[]{s, ""};
    }

    /**
     * Pairs split on '&', empty pairs are skipped, and a key without '=' gets "": "a=1&&B" gives
     * {a:"1", b:""}. Keys are lower-cased after decoding, and a later duplicate overwrites an
     * earlier one.
     */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> m = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return m;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(pct(k).toLowerCase(Locale.US), pct(v));
        }
        return m;
    }

    /** ss plugin options are "key=value;key=value"; keys are lower-cased, both sides trimmed. */
    private static Map<String, String> parseOpts(String opts) {
        // Parts without '=' or with an empty key are skipped. Only the first '=' splits, so
        // "password=a=b" keeps "a=b".
        Map<String, String> m = new LinkedHashMap<>();
        if (opts == null) return m;
        for (String part : opts.split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            m.put(part.substring(0, eq).trim().toLowerCase(Locale.US), part.substring(eq + 1).trim());
        }
        return m;
    }

    /** Unlike URLDecoder this keeps '+' literal. */
    static String pct(String s) {
        // Text with no '%' is returned as it is, and null becomes "".
        if (s == null || s.indexOf('%') < 0) return s == null ? "" : s;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
        // Collect raw bytes so percent-encoded UTF-8 sequences decode as a whole.
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            // A malformed escape such as "%zz" or a trailing "%4" is copied literally. Several
            // escapes that together form one UTF-8 character decode to that single character.
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                bytes.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 3;
                continue;
            }
            // A surrogate pair is encoded together so it does not turn into '?'.
            byte[] enc = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            if (Character.isHighSurrogate(c) && i + 1 < s.length()) {
                enc = s.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
                i++;
            }
            bytes.write(enc, 0, enc.length);
            i++;
        }
        // Bytes that are not valid UTF-8 become replacement characters rather than an error.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Turns the IllegalArgumentException from b64bytes into a BadLink and reads the bytes as
     * UTF-8.
     */
    static String b64(String s) throws BadLink {
        try {
            return new String(b64bytes(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new BadLink("base64 نامعتبر");
        }
    }

    /** Lenient base64: skips whitespace and '=', accepts both alphabets. */
    static byte[] b64bytes(String s) {
        // Each character adds 6 bits, and a byte is written whenever 8 are pending. Four
        // characters give 24 bits and 3 bytes; three give 2 bytes with 2 bits left over; a single
        // trailing character leaves 6 bits and is rejected.
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        int acc = 0;
        int bits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int v;
            if (c >= 'A' && c <= 'Z') v = c - 'A';
            else if (c >= 'a' && c <= 'z') v = c - 'a' + 26;
            else if (c >= '0' && c <= '9') v = c - '0' + 52;
            else if (c == '+' || c == '-') v = 62;
            else if (c == '/' || c == '_') v = 63;
            else if (c == '=' || c == '\n' || c == '\r' || c == ' ' || c == '\t') continue;
            else throw new IllegalArgumentException("base64");
            // Old bits shifting past 32 do no harm, since only the low bits still pending are
            // read.
            acc = (acc << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((acc >> bits) & 0xff);
            }
        }
        // Six or more leftover bits mean a truncated stream.
        if (bits >= 6) throw new IllegalArgumentException("base64");
        return out.toByteArray();
    }

    static String b64encode(byte[] b) {
        // Each 3-byte group becomes 4 characters, padded with '='. Four bytes give 8 characters
        // ending in "==", and five give 8 ending in "=".
        StringBuilder sb = new StringBuilder((b.length + 2) / 3 * 4);
        for (int i = 0; i < b.length; i += 3) {
            int v = (b[i] & 0xff) << 16;
            if (i + 1 < b.length) v |= (b[i + 1] & 0xff) << 8;
            if (i + 2 < b.length) v |= b[i + 2] & 0xff;
            sb.append(B64[(v >> 18) & 63]).append(B64[(v >> 12) & 63])
                    .append(i + 1 < b.length ? B64[(v >> 6) & 63] : '=')
                    .append(i + 2 < b.length ? B64[v & 63] : '=');
        }
        return sb.toString();
    }

    /**
     * Returns -1 for a non-hex character, which pct uses to leave a malformed escape as literal
     * text.
     */
    private static int hex(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    /**
     * The shared fields of most outbounds. The port defaults to 443 when it is missing,
     * non-numeric, 0 or above 65535.
     */
    private static JSONObject base(String type, String tag, Parts p) throws BadLink {
        JSONObject o = new JSONObject();
        put(o, "type", type);
        put(o, "tag", tag);
        put(o, "server", p.host);
        put(o, "server_port", toPort(p.port, 443));
        return o;
    }

    /**
     * Overwrites r.type and appends the object; builders call it once, as their last step.
     */
    private static void add(Result r, String type, JSONObject o) {
        r.type = type;
        r.outbounds.add(o);
    }

    /**
     * "[::1]" gives "::1"; text without both brackets is only trimmed.
     */
    static String unbracket(String h) {
        h = h == null ? "" : h.trim();
        return h.startsWith("[") && h.endsWith("]") ? h.substring(1, h.length() - 1) : h;
    }

    /**
     * Only 1–65535 passes, so "0", "70000" and "abc" all give def.
     */
    static int toPort(String s, int def) {
        int p = toInt(s, -1);
        return p > 0 && p < 65536 ? p : def;
    }

    /**
     * The text is trimmed, and a leading '+' parses. "12.5", "" and null give def.
     */
    static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Rates like "50", "50 Mbps" or "400 mbps", returned as megabits; 0 when unreadable. */
    static int mbps(String s) {
        // Example: "100 MBPS" becomes "100mbps", then "100". "1.5" and negative values give 0.
        if (s == null) return 0;
        String v = s.trim().toLowerCase(Locale.US).replace(" ", "");
        if (v.endsWith("mbps")) v = v.substring(0, v.length() - 4);
        return Math.max(0, toInt(v, 0));
    }

    /** A port spec like "1000-2000,3000" or a single port. Ranges go to out; returns the first port. */
    static int hopPorts(String spec, List<String> out) {
        // Blank gives -1. A plain number returns that port, or -1 when out of range, without
        // adding any range to out.
        if (spec == null || spec.trim().isEmpty()) return -1;
        spec = spec.trim();
        if (spec.matches("[0-9]+")) return toPort(spec, -1);
        int first = -1;
        for (String part : spec.split(",")) {
            part = part.trim();
            if (part.isEmpty()) continue;
            // '-' or ':' separates a range, a lone port becomes "p:p", reversed bounds are
            // swapped, and invalid parts are skipped. "1000-2000,3000" adds "1000:2000" and
            // "3000:3000" and returns 1000.
            String[] ab = part.split("[-:]");
            int a = toPort(ab[0], -1);
            int b = ab.length > 1 ? toPort(ab[1], -1) : a;
            if (a <= 0 || b <= 0) continue;
            if (b < a) {
                int t = a;
                a = b;
                b = t;
            }
            if (first <= 0) first = a;
            out.add(a + ":" + b);
        }
        return first;
    }

    /**
     * Only "1", "true" or "yes" count, in any case; "on" and "0" are false.
     */
    static boolean truthy(String s) {
        if (s == null) return false;
        s = s.trim().toLowerCase(Locale.US);
        return "1".equals(s) || "true".equals(s) || "yes".equals(s);
    }

    /**
     * Entries are trimmed and empties dropped, so " a, ,b" gives ["a","b"]; null gives an empty
     * list.
     */
    static List<String> list(String csv) {
        List<String> out = new ArrayList<>();
        if (csv == null) return out;
        for (String p : csv.split(",")) {
            p = p.trim();
            if (!p.isEmpty()) out.add(p);
        }
        return out;
    }

    /**
     * Blank values count as empty, and the winner is returned trimmed; with no winner the result
     * is "".
     */
    static String firstNonEmpty(String... vs) {
        for (String v : vs) if (v != null && !v.trim().isEmpty()) return v.trim();
        return "";
    }

    /**
     * Characters outside letters, digits and "+._-" are removed, and the result is cut to 16
     * characters.
     */
    static String safeScheme(String s) {
        s = s == null ? "" : s.replaceAll("[^A-Za-z0-9+._-]", "");
        return s.length() > 16 ? s.substring(0, 16) : s;
    }

    /**
     * The outcome of convert. outbounds and endpoints hold the built objects, type is the last
     * builder's type, and runnable with whyNot tells callers whether the result can be started.
     */
    static final class Result {
        final List<JSONObject> outbounds = new ArrayList<>();
        final List<JSONObject> endpoints = new ArrayList<>();  // wireguard
        String type = "";
        String tag = "";        // the tag inside `outbounds` / `endpoints`
        /**
         * Only the naive builder clears this flag.
         */
        boolean runnable = true;
        String whyNot = "";

        /**
         * Builds a renamed copy and leaves this result unchanged. With tag "a" and newTag "b",
         * "a-stls" becomes "b-stls" and the ss detour "a-stls" becomes "b-stls", so the shadow-tls
         * chain stays linked.
         */
        Result retag(String newTag) {
            Result r = new Result();
            r.type = type;
            r.runnable = runnable;
            r.whyNot = whyNot;
            r.tag = newTag;
            // Only tags and detours that start with this result's tag are rewritten.
            try {
                for (JSONObject o : outbounds) r.outbounds.add(renameTags(o, tag, newTag));
                for (JSONObject e : endpoints) r.endpoints.add(renameTags(e, tag, newTag));
                return r;
            } catch (Exception e) {
                // Failures while copying or writing are rethrown unchecked.
                throw new IllegalStateException("retag", e);
            }
        }

        /** A copy of the object with its tag and detour prefix renamed. */
        private static JSONObject renameTags(JSONObject o, String oldTag, String newTag) throws Exception {
            // The JSON text round-trip makes a deep copy, so the original objects are not changed.
            o = new JSONObject(o.toString());
            String t = o.optString("tag", "");
            // Matching is by prefix, and an empty old tag matches every tag, which then gets
            // newTag prefixed.
            if (t.startsWith(oldTag)) o.put("tag", newTag + t.substring(oldTag.length()));
            String detour = o.optString("detour", "");
            if (!detour.isEmpty() && detour.startsWith(oldTag)) {
                o.put("detour", newTag + detour.substring(oldTag.length()));
            }
            return o;
        }
    }

    /**
     * A checked exception whose message is shown to the user; it carries no cause.
     */
    static final class BadLink extends Exception {
        BadLink(String msg) {
            super(msg);
        }
    }
}
