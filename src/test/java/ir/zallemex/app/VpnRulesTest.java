package ir.zallemex.app;

import static org.junit.Assert.*;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules jobs 7 and 8 rest on: configs, link conversion, tunnel config, probes. */
@RunWith(RobolectricTestRunner.class)
public class VpnRulesTest {
    private List<String> links;

    @Before
    public void setUp() throws Exception {
        links = Net.up();
    }

    @After
    public void tearDown() {
        Net.down();
    }

    @Test
    public void quoteKeepsControlCharactersThroughJson() throws Exception {
        Method quote = Blu3VpnService.class.getDeclaredMethod("quote", String.class);
        quote.setAccessible(true);
        String s = "{\n\t\"a\":\r\"\\x\u0001\u001f\u00e9\"}";
        String q = (String) quote.invoke(null, s);
        assertFalse(q.chars().anyMatch(c -> c < 0x20));
        assertEquals(s, new JSONArray("[" + q + "]").getString(0));
    }

    @Test
    public void tunnelYamlCredentialsReachTheSocksInbound() throws Exception {
        String user = "u'1", pass = "p: '2'";
        assertEquals("", Blu3Xray.run(Blu3Configs.xrayPing(Blu3Xray.convert(links.get(0)), 10820, user, pass)));
        File dev = File.createTempFile("dev", null), yaml = File.createTempFile("tproxy", ".yml");
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(dev, ParcelFileDescriptor.MODE_READ_WRITE);
        Blu3VpnService.writeFile(yaml, Blu3VpnService.tunnelYaml(10820, user, "wrong"));
        assertFalse(Blu3Tun.TProxyStartService(yaml.getPath(), fd.getFd()));
        Blu3VpnService.writeFile(yaml, Blu3VpnService.tunnelYaml(10820, user, pass));
        assertTrue(Blu3Tun.TProxyStartService(yaml.getPath(), fd.getFd()));
        assertTrue(Blu3Tun.TProxyIsRunning());
        assertEquals(4, Blu3Tun.TProxyGetStats().length);
        Blu3Tun.TProxyStopService();
        fd.close();
    }

    @Test
    public void xrayRunMeshRoutesEachInboundToItsProxyAndBlocksPrivate() throws Exception {
        JSONObject dead = Blu3Xray.convert(links.get(0));
        dead.getJSONObject("settings").put("port", 20199);
        Blu3Configs.Socks mesh = new Blu3Configs.Socks("m", "k", new int[]{10821, 10822});
        String cfg = Blu3Configs.xrayRun(Arrays.asList(Blu3Xray.convert(links.get(1)), dead), 10823, "u", "p", mesh,
                true, Blu3Configs.parseGeoIr("[\"5.0.0.0/8\"]"));
        assertTrue(cfg.contains("quic"));
        assertEquals("", Blu3Xray.run(cfg));
        assertTrue(Blu3Probe.check(10821, "m", "k", false, false, false));
        assertEquals(-1, Blu3Probe.head(10822, "m", "k", Blu3Probe.LIGHT_PING_URL, 3000));
        assertEquals(-1, Blu3Probe.head(10823, "u", "p", "http://127.0.0.1/generate_204", 3000));
    }

    @Test
    public void convertKeepsTheFirstOutboundStrippedAndClassifiesRefusals() throws Exception {
        Blu3Xray.testInvoker = env -> "{\"success\":true,\"data\":{\"outbounds\":[{\"tag\":\"n\",\"sendThrough\":\"0.0.0.0\","
                + "\"protocol\":\"vmess\",\"settings\":{\"a\":null,\"b\":[null,1]}},{\"protocol\":\"x\"}]}}";
        try {
            JSONObject o = Blu3Xray.convert("vmess://e30=");
            assertEquals("vmess", o.getString("protocol"));
            assertFalse(o.has("tag") || o.has("sendThrough") || o.getJSONObject("settings").has("a"));
            assertEquals("[1]", o.getJSONObject("settings").getJSONArray("b").toString());
        } finally {
            Blu3Xray.testInvoker = null;
        }
        try {
            Blu3Xray.convert("hysteria2://pw@127.0.0.1:443#x");
            fail();
        } catch (SingboxLinks.BadLink e) {
            assertEquals(Blu3Xray.classify("unsupported link"), e.getMessage());
        }
    }

    @Test
    public void plaintextLinksBecomeTlsFreeOutboundsThatCarryTraffic() throws Exception {
        String bare = "vless://" + stubs.RemoteServer.VLESS_ID + "@127.0.0.1:" + stubs.RemoteServer.VLESS + "#a%20b";
        for (String link : new String[]{bare, links.get(4)}) {
            JSONObject o = Blu3Xray.convert(link);
            JSONObject st = o.getJSONObject("streamSettings");
            assertEquals("none", st.getString("security"));
            assertFalse(st.has("tlsSettings"));
            assertTrue(o.getJSONObject("settings").has(link.startsWith("vless") ? "vnext" : "servers"));
            File f = File.createTempFile("ping", ".json");
            Blu3VpnService.writeFile(f, Blu3Configs.xrayPing(o, 10824, "u", "p"));
            assertTrue(Blu3Xray.ping(f.getPath(), "socks5://u:p@127.0.0.1:10824", 5, Blu3Probe.PING_URL) > 0);
        }
    }

    @Test
    public void classifyTakesTheFirstMatchAndScrubMasksSecrets() {
        assertEquals(Blu3Xray.classify("bad flow"), Blu3Xray.classify("flow and encryption"));
        assertNotEquals(Blu3Xray.classify("bad flow"), Blu3Xray.classify("encryption"));
        assertEquals(Blu3Xray.classify("allowInsecure is removed"), Blu3Xray.classify("removed"));
        assertEquals(Blu3Xray.classify(null), Blu3Xray.classify("something else"));
        String s = Blu3Xray.scrub("id " + stubs.RemoteServer.VLESS_ID + " key abcdefghijklmnopqrstuvwxyz0123 " + "x ".repeat(150));
        assertTrue(s.startsWith("id <id> key <\u2026> "));
        assertEquals(200, s.length());
    }

    @Test
    public void probesSpeakSocksAndHttpToTheEndpoints() throws Exception {
        assertEquals("", Blu3Xray.run(Blu3Configs.xrayPing(Blu3Xray.convert(links.get(3)), 10825, "u", "p")));
        assertArrayEquals(new String[]{"XX", "127.0.0.1"}, Blu3Probe.trace(10825, "u", "p", "speed.cloudflare.com", 5000));
        assertArrayEquals(new String[]{"", ""}, Blu3Probe.trace(10825, "u", "x", "speed.cloudflare.com", 5000));
        Blu3Probe.Dl d = Blu3Probe.download(10825, "u", "p", Blu3Probe.dlUrl(false, 1 << 20), 65536, 5000);
        assertEquals(206, d.status);
        assertEquals(65536, d.bytes);
        assertTrue(Blu3Probe.check(10825, "u", "p", true, false, false));
        assertEquals(-1, Blu3Probe.head(10825, "u", "p", "http://www.gstatic.com/cdn-cgi/trace", 3000));
        assertTrue(Blu3Probe.head(10825, "u", "p", "https://www.gstatic.com/cdn-cgi/trace", 3000) >= 0);
        stubs.WebHosts.handle("/__down", x -> { x.sendResponseHeaders(503, -1); x.close(); });
        try {
            assertEquals("http 503", Blu3Probe.download(10825, "u", "p", Blu3Probe.dlUrl(false, 1000), 1000, 5000).err);
            assertTrue(Blu3Probe.check(10825, "u", "p", false, false, false));
        } finally {
            stubs.ProbeEndpoints.install();
        }
    }
}
