/*
 * Tests SingboxLinks, Blu3Configs and SingboxProcess together. SingboxLinks turns share links into
 * sing-box outbounds or endpoints. Blu3Configs builds probe and main configs from those results.
 * SingboxProcess.classify reads sing-box's error output. The last test runs the configs in a real
 * sing-box process. convert takes a link and a tag prefix and returns a Result whose outbounds,
 * endpoints, runnable flag and retag are checked; why turns a BadLink into its message, or "" if
 * the link is accepted. Processes started into a and b are stopped after each test.
 */
package ir.zallemex.app;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Share links to sing-box JSON, the sing-box configs, and their start and error paths in the core. */
@RunWith(RobolectricTestRunner.class)
public class SingboxTest {
    private SingboxProcess a, b;

    @After
    public void stop() {
        if (a != null) a.stop();
        if (b != null) b.stop();
    }

    private static JSONObject out(String link) throws Exception {
        // Returns the first outbound of the link converted with tag prefix "p1".
        return SingboxLinks.convert(link, "p1").outbounds.get(0);
    }

    private static String why(String link) {
        try {
            SingboxLinks.convert(link, "p1");
            return "";
        } catch (SingboxLinks.BadLink e) {
            return e.getMessage();
        }
    }

    @Test
    public void linksPerScheme() throws Exception {
        JSONObject v = out("vless://id1@h.example:443?security=reality&pbk=KEY&sni=s.example&sid=ab&type=grpc"
                + "&serviceName=svc&flow=xtls-rprx-vision#My%20Link");
        assertEquals("id1", v.getString("uuid"));
        assertFalse(v.has("flow"));                                   // flow only on tcp
        assertEquals("KEY", v.getJSONObject("tls").getJSONObject("reality").getString("public_key"));
        assertEquals("svc", v.getJSONObject("transport").getString("service_name"));
        assertEquals("My Link", SingboxLinks.label("vless://x@h:1#My%20Link"));
        // The encoded path "/ws?ed=2048" is split into path "/ws" and max_early_data 2048, and the
        // host parameter becomes the TLS server name.
        JSONObject ws = out("vless://id@h:8443?security=tls&type=ws&path=%2Fws%3Fed%3D2048&host=cdn.example&alpn=h2");
        assertEquals("/ws", ws.getJSONObject("transport").getString("path"));
        assertEquals(2048, ws.getJSONObject("transport").getInt("max_early_data"));
        assertEquals("cdn.example", ws.getJSONObject("tls").getString("server_name"));
        assertEquals("http/1.1", ws.getJSONObject("tls").getJSONArray("alpn").getString(0));
        // A vmess link is base64 of a JSON object: "ps" gives the label, and the string port
        // "8080" is read as an int.
        String vm = java.util.Base64.getEncoder().encodeToString(("{\"ps\":\"VM\",\"add\":\"a.example\",\"port\":"
                + "\"8080\",\"id\":\"u\",\"scy\":\"aes-128-gcm\",\"net\":\"ws\",\"path\":\"/p\",\"tls\":\"\"}").getBytes());
        assertEquals(8080, out("vmess://" + vm).getInt("server_port"));
        assertEquals("aes-128-gcm", out("vmess://" + vm).getString("security"));
        assertEquals("VM", SingboxLinks.label("vmess://" + vm));
        // Trojan gets TLS unless security=none.
        assertTrue(out("trojan://pw@t.example:443").has("tls"));
        assertFalse(out("trojan://pw@t.example:443?security=none").has("tls"));
        // The shadow-tls plugin produces a second outbound: the ss outbound detours through
        // "<prefix>-stls", and retag("p7") renames it to "p7-stls".
        SingboxLinks.Result ss = SingboxLinks.convert("ss://" + java.util.Base64.getEncoder().encodeToString(
                "aes-256-gcm:pw".getBytes()) + "@s.example:8388?plugin=shadow-tls%3Bhost%3Dcdn.example%3Bpassword%3Dx", "p1");
        assertEquals("p1-stls", ss.outbounds.get(0).getString("detour"));
        assertEquals("p7-stls", ss.retag("p7").outbounds.get(1).getString("tag"));
        // The mport range 1000-2000 becomes "1000:2000" in server_ports, while server_port stays
        // 443.
        JSONObject hy = out("hy2://pass@h.example:443?mport=1000-2000&obfs=salamander&obfs-password=x&sni=s");
        assertEquals(443, hy.getInt("server_port"));
        assertEquals("1000:2000", hy.getJSONArray("server_ports").getString(0));
        assertEquals("salamander", hy.getJSONObject("obfs").getString("type"));
        JSONObject tu = out("tuic://uu:pw@h.example:443?congestion_control=newreno");
        // newreno maps to new_reno, and TUIC gets h3 as its default ALPN.
        assertEquals("new_reno", tu.getString("congestion_control"));
        assertEquals("h3", tu.getJSONObject("tls").getJSONArray("alpn").getString(0));
        SingboxLinks.Result wg = SingboxLinks.convert("wg://priv@w.example:51820?publickey=pub&reserved=1,2,3", "p1");
        assertTrue(wg.outbounds.isEmpty());
        assertEquals("172.16.0.2/32", wg.endpoints.get(0).getJSONArray("address").getString(0));
        assertEquals(3, wg.endpoints.get(0).getJSONArray("peers").getJSONObject(0).getJSONArray("reserved").getInt(2));
        // Socks userinfo may be base64 "user:password" or a plain user name.
        assertEquals("alice", out("socks5://" + java.util.Base64.getEncoder().encodeToString("alice:pw".getBytes())
                + "@s.example:1080").getString("username"));
        assertEquals("bob.smith", out("socks5://bob.smith@s.example:1080").getString("username"));
        // naive converts but is marked as not runnable.
        assertFalse(SingboxLinks.convert("naive+https://u:p@n.example", "p1").runnable);
    }

    @Test
    public void linksRejected() {
        // Each case is rejected with its own reason, and the message text is compared exactly.
        assertEquals("رمزنگاری VLESS در sing-box نیست", why("vless://id@h:1?encryption=aes"));
        assertEquals("xhttp فقط با هستهٔ Xray اجرا می‌شود", why("vless://id@h:1?type=xhttp"));
        assertEquals("kcp در sing-box نیست", why("vmess://id@h:1?type=mkcp"));
        assertEquals("reality بدون کلید عمومی", why("vless://id@h:1?security=reality&sni=s"));
        assertEquals("reality روی quic اجرا نمی‌شود", why("vless://id@h:1?security=reality&sni=s&pbk=k&type=quic"));
        assertEquals("رمزِ ss پشتیبانی نمی‌شود", why("ss://bad-cipher:pw@h:1"));
        assertEquals("لینک اشتراک است، نه کانفیگ", why("https://sub.example/list"));
        assertEquals("tuic بدون شناسه یا رمز (فقط TUIC v5)", why("tuic://uu@h:443"));
        assertEquals("shadowtls بدون shadowsocks قابل اجرا نیست", why("shadowtls://x@h:1"));
        assertEquals("نوع ناشناخته (foo)", why("foo://x@h:1"));
        assertEquals("لینک نامعتبر", why("not a link"));
        assertEquals("لینک خالی", why(" "));
        assertFalse(SingboxLinks.handles("foo"));
    }

    @Test
    public void configs() throws Exception {
        // p0 gives an outbound and p1 gives a WireGuard endpoint.
        SingboxLinks.Result p0 = SingboxLinks.convert("hy2://pw@www.gstatic.com:443", "p0");
        SingboxLinks.Result p1 = SingboxLinks.convert("wg://k@w.example?publickey=pub", "p1");
        Blu3Configs.Socks mesh = new Blu3Configs.Socks("u", "p", new int[]{1081, 1082});
        JSONObject probe = new JSONObject(Blu3Configs.sbProbe(Arrays.asList(p0, p1), mesh, " "));
        JSONArray rules = probe.getJSONObject("route").getJSONArray("rules");
        // Rule 1 sends inbound m1 (the second mesh port) to p1, and rule 2 rejects everything
        // else.
        assertEquals("p1", rules.getJSONObject(1).getString("outbound"));
        assertEquals("m1", rules.getJSONObject(1).getJSONArray("inbound").getString(0));
        assertEquals("reject", rules.getJSONObject(2).getString("action"));
        assertEquals(1082, probe.getJSONArray("inbounds").getJSONObject(1).getInt("listen_port"));
        assertEquals(1, probe.getJSONArray("endpoints").length());
        // A blank DNS argument falls back to IR_DNS.
        assertEquals(Blu3Configs.IR_DNS, probe.getJSONObject("dns").getJSONArray("servers").getJSONObject(0).getString("server"));
        // With no WireGuard link, the config has no endpoints key.
        assertFalse(new JSONObject(Blu3Configs.sbProbe(Arrays.asList(p0), mesh, "9.9.9.9")).has("endpoints"));
        try {
            // Three links with two mesh ports throws, so the mesh needs at least one port per
            // link.
            Blu3Configs.sbProbe(Arrays.asList(p0, p1, p0), mesh, null);
            fail("a mesh with too few ports");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        List<String> geo = Blu3Configs.parseGeoIr("{\"geoIr\":[\"2.144.0.0/14\",\"x\",\"5.0.0.0/8\"]}");
        // With split on, the first link (p1) is the route's final outbound. The rules hijack DNS,
        // match private IPs and list the geo ranges. DNS goes out through p1, and the first DNS
        // rule uses dns-ir.
        JSONObject run = new JSONObject(Blu3Configs.sbRun(Arrays.asList(p1, p0), 1080, "u", "p", null, true, geo, null));
        assertEquals("p1", run.getJSONObject("route").getString("final"));
        String r = run.getJSONObject("route").getJSONArray("rules").toString();
        assertTrue(r.contains("\"hijack-dns\"") && r.contains("\"ip_is_private\":true") && r.contains("\"5.0.0.0"));
        JSONObject dns = run.getJSONObject("dns");
        assertEquals("p1", dns.getJSONArray("servers").getJSONObject(0).getString("detour"));
        assertEquals("dns-ir", dns.getJSONArray("rules").getJSONObject(0).getString("server"));
        // With split off, the geo ranges are left out.
        JSONObject plain = new JSONObject(Blu3Configs.sbRun(Arrays.asList(p0), 1080, "u", "p", null, false, geo, null));
        assertFalse(plain.getJSONObject("route").getJSONArray("rules").toString().contains("5.0.0.0"));
        // Port 0 with no user and a mesh gives no final outbound, and the two inbounds are the
        // mesh ports.
        JSONObject meshOnly = new JSONObject(Blu3Configs.sbRun(Arrays.asList(p0, p1), 0, null, null, mesh, true, geo, null));
        assertFalse(meshOnly.getJSONObject("route").has("final"));
        assertEquals(2, meshOnly.getJSONArray("inbounds").length());
    }

    @Test
    public void classify() {
        // "outbound[3]/tuic[p17-stls]" yields index 3 and the tag "p17", with the -stls suffix
        // dropped.
        SingboxProcess.StartError e = SingboxProcess.classify(
                "FATAL start service: initialize outbound[3]/tuic[p17-stls]: json: unknown field");
        assertEquals("sing-box کانفیگ را نپذیرفت", e.getMessage());
        assertEquals(3, e.outboundIndex);
        assertEquals("p17", e.tag);
        assertFalse(e.portBusy);
        // "endpoints[2]" sets endpointIndex, outboundIndex stays -1 when no outbound is named, and
        // "address already in use" sets portBusy.
        e = SingboxProcess.classify("decode config: endpoints[2]: x\nlisten tcp: bind: address already in use");
        assertTrue(e.portBusy);
        assertEquals(2, e.endpointIndex);
        assertEquals(-1, e.outboundIndex);
        // null output gives the generic start failure.
        assertEquals("sing-box اجرا نشد", SingboxProcess.classify(null).getMessage());
    }

    @Test
    public void configsRunInTheCore() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Points nativeLibraryDir at java.library.path so available() finds the sing-box binary.
        ctx.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        assertTrue(SingboxProcess.available(ctx));
        // Answers /generate_204 with 204 and an empty body.
        stubs.WebHosts.handle("/generate_204", x -> {
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        // Two ports serve the mesh; the third is used for the busy-port case and then for the main
        // config.
        int[] ports = Blu3Engine.freePorts(3);
        SingboxLinks.Result hy = SingboxLinks.convert("hy2://pw@www.gstatic.com:443", "p0");
        SingboxLinks.Result gone = SingboxLinks.convert("tuic://u:p@nowhere.example:443", "p1");
        Blu3Configs.Socks mesh = new Blu3Configs.Socks("u", "p", new int[]{ports[0], ports[1]});
        a = new SingboxProcess(ctx, "Probe-1");
        a.start(Blu3Configs.sbProbe(Arrays.asList(hy, gone), mesh, null), mesh.ports, 10000, null);
        assertTrue(Blu3Probe.head(ports[0], "u", "p", Blu3Probe.LIGHT_PING_URL, 5000) > 0);
        assertEquals(-1, Blu3Probe.head(ports[1], "u", "p", Blu3Probe.LIGHT_PING_URL, 5000));   // server unresolvable
        assertEquals(-1, Blu3Probe.head(ports[0], "u", "x", Blu3Probe.LIGHT_PING_URL, 5000));   // wrong user
        b = new SingboxProcess(ctx, "probe-2");
        // Holding the third port bound makes sing-box fail to listen, which shows up as portBusy
        // with no live process.
        try (java.net.Socket taken = new java.net.Socket()) {
            taken.bind(new java.net.InetSocketAddress("127.0.0.1", ports[2]));
            b.start(Blu3Configs.sbProbe(Arrays.asList(hy), new Blu3Configs.Socks("u", "p", new int[]{ports[2]}), null),
                    new int[]{ports[2]}, 5000, null);
            fail("port taken");
        } catch (SingboxProcess.StartError e) {
            assertTrue(e.portBusy);
            assertFalse(b.alive());
        }
        SingboxLinks.Result naive = SingboxLinks.convert("naive+https://u:p@n.example", "p4");
        try {
            // This sing-box build rejects the naive outbound at index 1, and the error points at
            // that index.
            b.start(Blu3Configs.sbProbe(Arrays.asList(hy, naive), mesh, null), new int[]{ports[2]}, 5000, null);
            fail("naive is not in this sing-box");
        } catch (SingboxProcess.StartError e) {
            assertEquals("sing-box کانفیگ را نپذیرفت", e.getMessage());
            assertEquals(1, e.outboundIndex);
        }
        // The main config: hijacked DNS answers, private destinations are refused, the rest goes out.
        a.start(Blu3Configs.sbRun(Arrays.asList(hy), ports[2], "u", "p", null, false, null, null),
                new int[]{ports[2]}, 10000, null);
        assertTrue(Blu3Probe.dns(ports[2], "u", "p", Blu3Probe.DNS_NAME, 5000));
        assertTrue(Blu3Probe.head(ports[2], "u", "p", Blu3Probe.LIGHT_PING_URL, 5000) > 0);
        assertEquals(-1, Blu3Probe.head(ports[2], "u", "p", "http://127.0.0.1/generate_204", 5000));
        // After stop, the process is no longer alive.
        a.stop();
        assertFalse(a.alive());
    }
}
