/*
 * Stand-in for the remote proxy servers that share links name: Debian's v2ray 4.34 as the server,
 * on 127.0.0.1 with vmess, vless (TLS and plain), trojan (TLS and plain) and shadowsocks inbounds.
 * It maps every name of the hosts file (jdk.net.hosts.file, stubs/hosts: the probe and trace
 * hosts) to 127.0.0.1 and refuses every other destination but loopback. TLS uses the build's
 * certificate (stubs.keystore, target/hosts.p12). start() returns the share links it accepts.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteServer {
    public static final String VMESS_ID = "6b1f2e3a-4c5d-4e6f-8a9b-0c1d2e3f4a5b";
    public static final String VLESS_ID = "7c2a3b4d-5e6f-4a7b-9c8d-1e2f3a4b5c6d";
    public static final String TROJAN_PASSWORD = "stand-in-trojan";
    public static final String SS_METHOD = "chacha20-ietf-poly1305";
    public static final String SS_PASSWORD = "stand-in-ss";
    public static final int VMESS = 20101, VLESS_TLS = 20102, VLESS = 20103, TROJAN_TLS = 20104, TROJAN = 20105, SS = 20106;

    private static Process server;

    private RemoteServer() {}

    /** The share links the server accepts, one per inbound. */
    public static List<String> links() throws Exception {
        String vmess = new JSONObject().put("v", "2").put("ps", "stand-in vmess").put("add", "127.0.0.1")
                .put("port", String.valueOf(VMESS)).put("id", VMESS_ID).put("aid", "0").put("scy", "auto")
                .put("net", "tcp").put("type", "none").put("tls", "").toString();
        return Arrays.asList(
                "vmess://" + Base64.getEncoder().encodeToString(vmess.getBytes(StandardCharsets.UTF_8)),
                "vless://" + VLESS_ID + "@127.0.0.1:" + VLESS_TLS + "?encryption=none&security=tls&sni=localhost&type=tcp#stand-in%20vless",
                "vless://" + VLESS_ID + "@127.0.0.1:" + VLESS + "?encryption=none&security=none&type=tcp#stand-in%20vless%20plain",
                "trojan://" + TROJAN_PASSWORD + "@127.0.0.1:" + TROJAN_TLS + "?security=tls&sni=localhost&type=tcp#stand-in%20trojan",
                "trojan://" + TROJAN_PASSWORD + "@127.0.0.1:" + TROJAN + "?security=none&type=tcp#stand-in%20trojan%20plain",
                "ss://" + Base64.getEncoder().encodeToString((SS_METHOD + ":" + SS_PASSWORD).getBytes(StandardCharsets.UTF_8))
                        + "@127.0.0.1:" + SS + "#stand-in%20ss");
    }

    /** Starts the server once (later calls keep it) and returns its share links. */
    public static synchronized List<String> start() throws Exception {
        if (server == null || !server.isAlive()) {
            File cfg = File.createTempFile("remote-server", ".json");
            cfg.deleteOnExit();
            Files.write(cfg.toPath(), config().toString().getBytes(StandardCharsets.UTF_8));
            File log = new File(cfg.getPath() + ".log");
            log.deleteOnExit();
            // Unlike a public proxy server, which would be started once and reached from
            // elsewhere, this runs a local v2ray process on demand and waits up to about 200 tries
            // of 50 ms per inbound port before it gives up and reports the process log.
            Process p = new ProcessBuilder("v2ray", "-config", cfg.getPath()).redirectErrorStream(true)
                    .redirectOutput(log).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroyForcibly));
            for (int port : new int[]{VMESS, VLESS_TLS, VLESS, TROJAN_TLS, TROJAN, SS}) {
                for (int i = 0; !listens(port); i++) {
                    if (!p.isAlive() || i > 200) {
                        p.destroyForcibly();
                        throw new IOException("remote server did not start: " + new String(Files.readAllBytes(log.toPath())));
                    }
                    Thread.sleep(50);
                }
            }
            server = p;
        }
        return links();
    }

    public static synchronized void stop() throws InterruptedException {
        if (server != null) server.destroyForcibly().waitFor();
        server = null;
    }

    private static JSONObject config() throws Exception {
        JSONObject hosts = new JSONObject();
        JSONArray names = new JSONArray();
        for (String line : Files.readAllLines(new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).toPath())) {
            String[] w = line.trim().split("\\s+");
            if (w.length < 2 || w[0].startsWith("#")) continue;
            for (int i = 1; i < w.length; i++) {
                hosts.put(w[i], w[0]);
                names.put("full:" + w[i]);
            }
        }
        JSONObject tls = new JSONObject().put("security", "tls").put("tlsSettings", new JSONObject()
                .put("certificates", new JSONArray().put(certificate())));
        JSONArray in = new JSONArray()
                .put(inbound(VMESS, "vmess", new JSONObject().put("clients", clients("id", VMESS_ID)), null))
                .put(inbound(VLESS_TLS, "vless", new JSONObject().put("clients", clients("id", VLESS_ID)).put("decryption", "none"), tls))
                .put(inbound(VLESS, "vless", new JSONObject().put("clients", clients("id", VLESS_ID)).put("decryption", "none"), null))
                .put(inbound(TROJAN_TLS, "trojan", new JSONObject().put("clients", clients("password", TROJAN_PASSWORD)), tls))
                .put(inbound(TROJAN, "trojan", new JSONObject().put("clients", clients("password", TROJAN_PASSWORD)), null))
                .put(inbound(SS, "shadowsocks", new JSONObject().put("method", SS_METHOD).put("password", SS_PASSWORD)
                        .put("network", "tcp,udp"), null));
        // The first outbound takes what no rule matches: blocked.
        JSONArray out = new JSONArray()
                .put(new JSONObject().put("tag", "block").put("protocol", "blackhole"))
                .put(new JSONObject().put("tag", "direct").put("protocol", "freedom")
                        .put("settings", new JSONObject().put("domainStrategy", "UseIPv4")));
        JSONArray rules = new JSONArray()
                .put(new JSONObject().put("type", "field").put("domain", names).put("outboundTag", "direct"))
                .put(new JSONObject().put("type", "field").put("ip", new JSONArray().put("127.0.0.0/8").put("::1/128"))
                        .put("outboundTag", "direct"));
        return new JSONObject().put("log", new JSONObject().put("loglevel", "warning"))
                .put("dns", new JSONObject().put("hosts", hosts))
                .put("inbounds", in).put("outbounds", out)
                .put("routing", new JSONObject().put("domainStrategy", "AsIs").put("rules", rules));
    }

    private static JSONObject inbound(int port, String protocol, JSONObject settings, JSONObject stream) throws Exception {
        JSONObject o = new JSONObject().put("listen", "127.0.0.1").put("port", port).put("protocol", protocol)
                .put("settings", settings);
        return stream == null ? o : o.put("streamSettings", stream);
    }

    private static JSONArray clients(String key, String value) throws Exception {
        return new JSONArray().put(new JSONObject().put(key, value));
    }

    /** The build's certificate and key (stubs.keystore) as v2ray's inline PEM lines. */
    private static JSONObject certificate() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/hosts.p12"))) {
            ks.load(in, pass);
        }
        String alias = ks.aliases().nextElement();
        JSONArray chain = new JSONArray();
        for (Certificate c : ks.getCertificateChain(alias)) pem(chain, "CERTIFICATE", c.getEncoded());
        return new JSONObject().put("certificate", chain)
                .put("key", pem(new JSONArray(), "PRIVATE KEY", ks.getKey(alias, pass).getEncoded()));
    }

    private static JSONArray pem(JSONArray lines, String type, byte[] der) {
        lines.put("-----BEGIN " + type + "-----");
        for (String l : Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der).split("\n")) lines.put(l);
        return lines.put("-----END " + type + "-----");
    }

    private static boolean listens(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
