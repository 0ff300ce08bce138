/*
 * Stand-in for the gomobile package libXray (no registry serves it), written from the app's calls.
 * invoke() takes {"apiVersion":1,"method":..,"payload":..} and answers {"success":true,"data":..}
 * or {"success":false,"error":..} for runXrayFromJson, stopXray, testXray, ping, pingBatch,
 * convertShareLinksToXrayJson and xrayVersion.
 *
 * The core's work goes to Debian's v2ray 4.34 (`v2ray` on the PATH) as a separate process: configs
 * are tested with `v2ray -test -config f.json` and run with `v2ray -config f.json`, after dropping
 * what 4.34 does not know ("quic" in sniffing's destOverride) and nesting the flat outbound
 * settings this file's link conversion writes (vnext/servers). The process trusts the certificates
 * of the JVM's trust store (SSL_CERT_FILE), as the app's JVM does. Delays are measured here: a
 * SOCKS5 CONNECT into the running config, then an HTTP(S) HEAD of the URL given (timeouts in
 * seconds). Share links of vless, vmess, trojan and shadowsocks are converted here; other schemes
 * are unsupported, and plaintext vless/trojan links get an error saying they are prohibited.
 *
 * The config's DNS gets the names of the JVM's hosts file as its hosts, so that the core resolves
 * them as the app does on this machine.
 *
 * The core runs in another process, so it dials its sockets itself: the registered
 * DialerController is kept but never gets a socket descriptor, and resetDNS has no DNS cache here.
 */
package libXray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers every call by launching v2ray as a child process, unlike the in-process core of the
 * libXray library. Each config is rewritten by handOn before launch. Only the process started for
 * runXrayFromJson outlives its call: it stays in core until stopXray, the next run or the shutdown
 * hook kills it.
 */
public final class LibXray {
    private LibXray() {}

    private static Process core;
    private static DialerController dialer;
    private static File caFile;
    private static boolean hooked;

    public static String invoke(String envelope) {
        try {
            JSONObject env = new JSONObject(envelope);
            JSONObject p = env.optJSONObject("payload");
            if (p == null) p = new JSONObject();
            Object data = null;
            String method = env.optString("method");
            switch (method) {
                case "runXrayFromJson": run(p.getString("configJSON")); break;
                case "stopXray": stop(); break;
                case "testXray": test(new String(Files.readAllBytes(new File(p.getString("configPath")).toPath()),
                        StandardCharsets.UTF_8)); break;
                case "ping": data = new JSONObject().put("delay", ping(p)); break;
                case "pingBatch": data = pingBatch(p); break;
                case "convertShareLinksToXrayJson": data = convert(p.getString("text")); break;
                case "xrayVersion": data = new JSONObject().put("version", version()); break;
                default: throw new IOException("unknown method: " + method);
            }
            return unslash(new JSONObject().put("success", true).put("data", data).toString());
        } catch (Exception e) {
            try {
                return unslash(new JSONObject().put("success", false).put("error", String.valueOf(e.getMessage())).toString());
            } catch (Exception never) {
                return "{\"success\":false}";
            }
        }
    }

    /** org.json escapes "/" with a backslash; the app reads errors as raw text, as Go's encoder writes them. */
    private static String unslash(String json) {
        return json.replace("\\/", "/");
    }

    public static void registerDialerController(DialerController c) { dialer = c; }

    public static void resetDNS() {}

    // ---- the core: v2ray 4.34 processes ----

    /** Runs a config as the core, replacing a running one; returns once its inbounds listen. */
    private static synchronized void run(String json) throws Exception {
        if (!hooked) Runtime.getRuntime().addShutdownHook(new Thread(LibXray::stop));
        hooked = true;
        stop();
        JSONObject cfg = handOn(json);
        core = start(cfg);
    }

    private static synchronized void stop() {
        if (core != null) kill(core);
        core = null;
    }

    /** `v2ray -test`: returns when the config is good, else throws v2ray's own message. */
    private static void test(String json) throws Exception {
        File f = write(handOn(json));
        try {
            Process p = v2ray("-test", "-config", f.getPath());
            if (!p.waitFor(20, TimeUnit.SECONDS)) { kill(p); throw new IOException("v2ray -test timed out"); }
            if (p.exitValue() != 0) throw new IOException(lastLine(new File(f.getPath() + ".log")));
        } finally {
            f.delete();
            new File(f.getPath() + ".log").delete();
        }
    }

    private static Process start(JSONObject cfg) throws Exception {
        test(cfg.toString());
        File f = write(cfg);
        Process p = v2ray("-config", f.getPath());
        List<Integer> ports = new ArrayList<>();
        JSONArray in = cfg.optJSONArray("inbounds");
        for (int i = 0; in != null && i < in.length(); i++) ports.add(in.getJSONObject(i).optInt("port"));
        long deadline = System.currentTimeMillis() + 10000;
        try {
            for (int port : ports) {
                while (port > 0 && !listens(port)) {
                    if (!p.isAlive() || System.currentTimeMillis() > deadline) {
                        throw new IOException("v2ray did not start: " + lastLine(new File(f.getPath() + ".log")));
                    }
                    Thread.sleep(50);
                }
            }
        } catch (Exception e) {
            // A start that fails or is interrupted (the caller was stopped) leaves no core behind.
            kill(p);
            throw e;
        }
        f.deleteOnExit();
        new File(f.getPath() + ".log").deleteOnExit();
        return p;
    }

    private static Process v2ray(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add("v2ray");
        Collections.addAll(cmd, args);
        ProcessBuilder b = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(args[args.length - 1] + ".log"));
        File ca = trusted();
        if (ca != null) b.environment().put("SSL_CERT_FILE", ca.getPath());
        return b.start();
    }

    private static void kill(Process p) {
        p.destroy();
        try {
            if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroyForcibly().waitFor(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {}
    }

    private static boolean listens(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String lastLine(File log) {
        try {
            String out = "";
            for (String l : Files.readAllLines(log.toPath())) if (!l.trim().isEmpty()) out = l.trim();
            return out;
        } catch (IOException e) {
            return "v2ray gave no output";
        }
    }

    private static File write(JSONObject cfg) throws IOException {
        File f = File.createTempFile("v2ray", ".json");
        Files.write(f.toPath(), cfg.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The JVM's trusted certificates as a PEM file for the core's TLS; null without a trust store. */
    private static synchronized File trusted() {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (caFile != null || path == null) return caFile;
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            String pass = System.getProperty("javax.net.ssl.trustStorePassword", "");
            ks.load(in, pass.toCharArray());
            StringBuilder pem = new StringBuilder();
            Base64.Encoder b64 = Base64.getMimeEncoder(64, new byte[]{'\n'});
            for (String a : Collections.list(ks.aliases())) {
                if (ks.getCertificate(a) == null) continue;
                pem.append("-----BEGIN CERTIFICATE-----\n").append(b64.encodeToString(ks.getCertificate(a).getEncoded()))
                   .append("\n-----END CERTIFICATE-----\n");
            }
            File f = File.createTempFile("trust", ".pem");
            f.deleteOnExit();
            Files.write(f.toPath(), pem.toString().getBytes(StandardCharsets.US_ASCII));
            caFile = f;
        } catch (Exception ignored) {}
        return caFile;
    }

    /** What v2ray 4.34 does not know is dropped ("quic" sniffing); flat outbound settings are nested. */
    private static JSONObject handOn(String json) throws Exception {
        JSONObject cfg = new JSONObject(json);
        JSONArray in = cfg.optJSONArray("inbounds");
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject sn = in.getJSONObject(i).optJSONObject("sniffing");
            JSONArray dest = sn == null ? null : sn.optJSONArray("destOverride");
            for (int j = dest == null ? -1 : dest.length() - 1; j >= 0; j--) {
                if ("quic".equals(dest.optString(j))) dest.remove(j);
            }
        }
        // The core's DNS answers the names of the JVM's hosts file (jdk.net.hosts.file) from it,
        // as the system's resolver does for the app here.
        JSONObject dns = cfg.optJSONObject("dns");
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (dns != null && hostsFile != null) {
            JSONObject hosts = new JSONObject();
            for (String line : Files.readAllLines(new File(hostsFile).toPath())) {
                String[] w = line.trim().split("\\s+");
                for (int i = 1; i < w.length && !w[0].startsWith("#"); i++) hosts.put(w[i], w[0]);
            }
            dns.put("hosts", hosts);
        }
        JSONArray out = cfg.optJSONArray("outbounds");
        for (int i = 0; out != null && i < out.length(); i++) {
            JSONObject o = out.getJSONObject(i);
            JSONObject s = o.optJSONObject("settings");
            if (s == null || !s.has("address")) continue;
            String proto = o.optString("protocol");
            if (proto.equals("vless") || proto.equals("vmess")) {
                JSONObject user = new JSONObject(s.toString());
                user.remove("address");
                user.remove("port");
                JSONObject server = new JSONObject().put("address", s.get("address")).put("port", s.opt("port"))
                        .put("users", new JSONArray().put(user));
                o.put("settings", new JSONObject().put("vnext", new JSONArray().put(server)));
            } else if (proto.equals("trojan") || proto.equals("shadowsocks")) {
                o.put("settings", new JSONObject().put("servers", new JSONArray().put(s)));
            }
        }
        return cfg;
    }

    private static String version() throws Exception {
        Process p = new ProcessBuilder("v2ray", "-version").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        String[] w = out.trim().split("\\s+");
        if (p.exitValue() != 0 || w.length < 2) throw new IOException("v2ray -version: " + out.trim());
        return w[1];
    }

    // ---- delays ----

    /** ping: runs configPath (when given) and measures url through proxy (socks5://[u:p@]host:port). */
    private static long ping(JSONObject p) throws Exception {
        String path = p.optString("configPath");
        Process run = null;
        JSONObject cfg = null;
        if (!path.isEmpty()) {
            cfg = handOn(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            run = start(cfg);
        }
        try {
            String proxy = p.optString("proxy");
            String user = null, pass = null, host = "127.0.0.1";
            int port;
            if (proxy.isEmpty()) {
                // Without a proxy, the config's first SOCKS inbound (and its first account).
                JSONObject in = firstSocks(cfg);
                port = in.getInt("port");
                JSONArray acc = in.optJSONObject("settings") == null ? null
                        : in.getJSONObject("settings").optJSONArray("accounts");
                if (acc != null && acc.length() > 0) {
                    user = acc.getJSONObject(0).optString("user");
                    pass = acc.getJSONObject(0).optString("pass");
                }
            } else {
                URI u = URI.create(proxy.contains("://") ? proxy : "socks5://" + proxy);
                host = u.getHost();
                port = u.getPort();
                if (u.getRawUserInfo() != null) {
                    String[] up = u.getRawUserInfo().split(":", 2);
                    user = URLDecoder.decode(up[0], "UTF-8");
                    pass = up.length > 1 ? URLDecoder.decode(up[1], "UTF-8") : "";
                }
            }
            return delay(host, port, user, pass, p.getString("url"), 1000 * Math.max(1, p.optInt("timeout", 5)));
        } finally {
            if (run != null) kill(run);
        }
    }

    private static JSONObject firstSocks(JSONObject cfg) throws IOException {
        JSONArray in = cfg == null ? null : cfg.optJSONArray("inbounds");
        for (int i = 0; in != null && i < in.length(); i++) {
            if ("socks".equals(in.optJSONObject(i).optString("protocol"))) return in.optJSONObject(i);
        }
        throw new IOException("no proxy to measure through");
    }

    /**
     * pingBatch: per {configPath, outboundTag}, the delay to url through that outbound, from one
     * v2ray process per config with a SOCKS inbound routed to each tag. Answers an array of
     * {configPath, outboundTag, delay} (delay -1 and an error when it failed), in order.
     */
    private static JSONArray pingBatch(JSONObject p) throws Exception {
        JSONArray items = p.getJSONArray("configs");
        String url = p.getString("url");
        int timeoutMs = 1000 * Math.max(1, p.optInt("timeout", 5));
        JSONArray answer = new JSONArray();
        List<Process> procs = new ArrayList<>();
        List<Future<Long>> delays = new ArrayList<>();
        ExecutorService pool = Executors.newCachedThreadPool();
        try {
            JSONObject started = new JSONObject(); // configPath -> {tag: port}
            for (int i = 0; i < items.length(); i++) {
                String path = items.getJSONObject(i).getString("configPath");
                if (started.has(path)) continue;
                JSONObject cfg = handOn(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
                JSONObject ports = new JSONObject();
                JSONArray inbounds = new JSONArray(), rules = new JSONArray();
                for (int j = 0; j < items.length(); j++) {
                    String tag = items.getJSONObject(j).optString("outboundTag");
                    if (!items.getJSONObject(j).getString("configPath").equals(path) || ports.has(tag)) continue;
                    int port = freePort();
                    ports.put(tag, port);
                    inbounds.put(new JSONObject().put("tag", "ping" + port).put("listen", "127.0.0.1").put("port", port)
                            .put("protocol", "socks").put("settings", new JSONObject().put("udp", false)));
                    rules.put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put("ping" + port))
                            .put("outboundTag", tag));
                }
                cfg.put("inbounds", inbounds).put("routing", new JSONObject().put("rules", rules));
                procs.add(start(cfg));
                started.put(path, ports);
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                int port = started.getJSONObject(it.getString("configPath")).getInt(it.optString("outboundTag"));
                delays.add(pool.submit(() -> delay("127.0.0.1", port, null, null, url, timeoutMs)));
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                JSONObject r = new JSONObject().put("configPath", it.getString("configPath"))
                        .put("outboundTag", it.optString("outboundTag"));
                try {
                    r.put("delay", delays.get(i).get());
                } catch (Exception e) {
                    r.put("delay", -1).put("error", String.valueOf(e.getCause() == null ? e : e.getCause().getMessage()));
                }
                answer.put(r);
            }
            return answer;
        } finally {
            pool.shutdownNow();
            for (Process pr : procs) kill(pr);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Milliseconds from the SOCKS5 connect to an HTTP status line of a HEAD of url through it. */
    private static long delay(String host, int port, String user, String pass, String url, int timeoutMs)
            throws IOException {
        URI u = URI.create(url);
        boolean tls = "https".equals(u.getScheme());
        int tport = u.getPort() > 0 ? u.getPort() : tls ? 443 : 80;
        long t0 = System.nanoTime();
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            s.setSoTimeout(timeoutMs);
            OutputStream o = s.getOutputStream();
            InputStream in = s.getInputStream();
            boolean auth = user != null && !user.isEmpty();
            o.write(new byte[]{5, 1, (byte) (auth ? 2 : 0)});
            if (in.read() != 5 || in.read() != (auth ? 2 : 0)) throw new IOException("socks method refused");
            if (auth) {
                byte[] us = user.getBytes(StandardCharsets.UTF_8), ps = pass.getBytes(StandardCharsets.UTF_8);
                o.write(1); o.write(us.length); o.write(us); o.write(ps.length); o.write(ps);
                if (in.read() != 1 || in.read() != 0) throw new IOException("socks auth failed");
            }
            byte[] h = u.getHost().getBytes(StandardCharsets.US_ASCII);
            o.write(new byte[]{5, 1, 0, 3, (byte) h.length});
            o.write(h);
            o.write(new byte[]{(byte) (tport >> 8), (byte) tport});
            byte[] rep = new byte[4];
            if (in.readNBytes(rep, 0, 4) < 4 || rep[1] != 0) throw new IOException("socks connect failed: " + rep[1]);
            in.readNBytes(rep[3] == 1 ? 6 : rep[3] == 4 ? 18 : in.read() + 2);
            Socket c = tls ? ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, u.getHost(), tport, true) : s;
            String path = u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath();
            if (u.getRawQuery() != null) path += "?" + u.getRawQuery();
            c.getOutputStream().write(("HEAD " + path + " HTTP/1.1\r\nHost: " + u.getHost()
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            byte[] status = c.getInputStream().readNBytes(12);
            if (!new String(status, StandardCharsets.US_ASCII).startsWith("HTTP/")) throw new IOException("no HTTP answer");
            return Math.max(1, (System.nanoTime() - t0) / 1_000_000L);
        }
    }

    // ---- share links ----

    /** Each link line becomes an Xray outbound with flat settings; {"outbounds":[...]}. */
    private static JSONObject convert(String text) throws Exception {
        JSONArray out = new JSONArray();
        for (String line : text.split("\\r?\\n")) {
            if (!line.trim().isEmpty()) out.put(link(line.trim()));
        }
        if (out.length() == 0) throw new IOException("no share link");
        return new JSONObject().put("outbounds", out);
    }

    private static JSONObject link(String line) throws Exception {
        int i = line.indexOf("://");
        String scheme = i > 0 ? line.substring(0, i).toLowerCase(Locale.US) : "";
        String rest = line.substring(i + 3);
        int hash = rest.indexOf('#');
        String name = hash >= 0 ? URLDecoder.decode(rest.substring(hash + 1), "UTF-8") : "";
        if (hash >= 0) rest = rest.substring(0, hash);
        int q = rest.indexOf('?');
        JSONObject params = new JSONObject();
        if (q >= 0) {
            for (String kv : rest.substring(q + 1).split("&")) {
                String[] p = kv.split("=", 2);
                if (p.length == 2) params.put(p[0], URLDecoder.decode(p[1], "UTF-8"));
            }
            rest = rest.substring(0, q);
        }
        if (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
        JSONObject o = new JSONObject().put("tag", name).put("protocol", scheme);
        JSONObject s = new JSONObject();
        switch (scheme) {
            case "vless":
            case "trojan": {
                int at = rest.lastIndexOf('@');
                if (at <= 0) throw new IOException("invalid " + scheme + " link: no user");
                String security = params.optString("security", scheme.equals("vless") ? "none" : "tls");
                if (security.equals("none")) {
                    throw new IOException("plaintext " + scheme + " links are prohibited (security=none)");
                }
                address(s, rest.substring(at + 1));
                String user = URLDecoder.decode(rest.substring(0, at), "UTF-8");
                if (scheme.equals("vless")) {
                    s.put("id", user).put("encryption", params.optString("encryption", "none"));
                    if (!params.optString("flow").isEmpty()) s.put("flow", params.getString("flow"));
                } else {
                    s.put("password", user);
                }
                o.put("streamSettings", stream(params.optString("type", "tcp"), security,
                        params.optString("sni", params.optString("host")), params.optString("host"), params.optString("path"),
                        params));
                break;
            }
            case "vmess": {
                JSONObject v = new JSONObject(new String(b64(rest), StandardCharsets.UTF_8));
                address(s, v.optString("add") + ":" + v.optString("port"));
                s.put("id", v.getString("id")).put("security", v.optString("scy", "auto"));
                JSONObject params2 = new JSONObject().put("serviceName", v.optString("path"))
                        .put("fp", v.optString("fp")).put("alpn", v.optString("alpn"));
                o.put("streamSettings", stream(v.optString("net", "tcp"), v.optString("tls").isEmpty() ? "none" : "tls",
                        v.optString("sni", v.optString("host")), v.optString("host"), v.optString("path"), params2));
                break;
            }
            case "ss": {
                int at = rest.lastIndexOf('@');
                String cred = at < 0 ? new String(b64(rest), StandardCharsets.UTF_8) : rest.substring(0, at);
                String server = at < 0 ? cred.substring(cred.lastIndexOf('@') + 1) : rest.substring(at + 1);
                if (at < 0) cred = cred.substring(0, Math.max(0, cred.lastIndexOf('@')));
                else cred = URLDecoder.decode(cred, "UTF-8");
                if (!cred.contains(":")) cred = new String(b64(cred), StandardCharsets.UTF_8);
                int c = cred.indexOf(':');
                if (c <= 0) throw new IOException("invalid ss link: no method");
                address(s, server);
                s.put("method", cred.substring(0, c)).put("password", cred.substring(c + 1));
                o.put("protocol", "shadowsocks");
                break;
            }
            default:
                throw new IOException("unsupported link: " + (scheme.isEmpty() ? "no scheme" : scheme));
        }
        return o.put("settings", s);
    }

    private static void address(JSONObject s, String hostPort) throws Exception {
        int c = hostPort.lastIndexOf(':');
        if (c <= 0 || hostPort.indexOf(']') > c) throw new IOException("invalid link: no port");
        String host = hostPort.substring(0, c);
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        int port;
        try {
            port = Integer.parseInt(hostPort.substring(c + 1));
        } catch (NumberFormatException e) {
            throw new IOException("invalid link: bad port");
        }
        if (host.isEmpty() || port < 1 || port > 65535) throw new IOException("invalid link: bad address");
        s.put("address", host).put("port", port);
    }

    private static JSONObject stream(String net, String security, String sni, String host, String path, JSONObject p)
            throws Exception {
        JSONObject st = new JSONObject().put("network", net).put("security", security);
        if (security.equals("tls") || security.equals("reality")) {
            JSONObject t = new JSONObject();
            if (!sni.isEmpty()) t.put("serverName", sni);
            if (!p.optString("fp").isEmpty()) t.put("fingerprint", p.getString("fp"));
            if (security.equals("reality")) {
                t.put("publicKey", p.optString("pbk")).put("shortId", p.optString("sid")).put("spiderX", p.optString("spx"));
            } else if (!p.optString("alpn").isEmpty()) {
                t.put("alpn", new JSONArray(p.getString("alpn").split(",")));
            }
            st.put(security + "Settings", t);
        }
        if (net.equals("ws")) {
            JSONObject ws = new JSONObject().put("path", path.isEmpty() ? "/" : path);
            if (!host.isEmpty()) ws.put("headers", new JSONObject().put("Host", host));
            st.put("wsSettings", ws);
        } else if (net.equals("grpc")) {
            st.put("grpcSettings", new JSONObject().put("serviceName", p.optString("serviceName")));
        } else if (!net.equals("tcp")) {
            st.put(net + "Settings", new JSONObject().put("path", path).put("host", host));
        }
        return st;
    }

    private static byte[] b64(String s) throws IOException {
        String t = s.trim().replace('-', '+').replace('_', '/');
        while (t.length() % 4 != 0) t += "=";
        try {
            return Base64.getMimeDecoder().decode(t);
        } catch (IllegalArgumentException e) {
            throw new IOException("invalid link: bad base64");
        }
    }
}
