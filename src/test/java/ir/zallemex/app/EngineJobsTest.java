/*
 * Drives the VPN engine end to end the way the page and the system would. Each test gets the
 * page's "Blu3App" interface from a fresh MainActivity and calls vpnStart2, vpnStop, vpnRecheck
 * and the other page methods on it. deliver then plays the system's part by feeding the service
 * intents the app asked for into Blu3VpnService. Results are read by polling Blu3Engine.stateJson
 * and vpnState2 through await. The tests also scan child processes for sing-box and v2ray cores
 * and read the config file each v2ray core was given. setUp starts the remote server before the
 * activity exists. tearDown destroys the service before it stops the server and the cores.
 */
package ir.zallemex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Jobs 9, 10, 11 and sing-box in 12 as the page and the system drive them, inside the network namespace. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
    /**
     * A hysteria2 link that only sing-box runs; its fragment "hy2" is the label the tests expect
     * once sing-box is active.
     */
    private static final String HY2 = "hy2://pw@www.gstatic.com:443?sni=www.gstatic.com#hy2";
    private List<String> links;
    private MainActivity activity;
    private MainActivity.Blu3Info js;
    private ServiceController<Blu3VpnService> service;

    @Before
    public void setUp() throws Exception {
        // The links come back in a fixed order (vmess, vless+tls, vless, trojan+tls, trojan, ss),
        // so subList(0, 2) is vmess and vless+tls, and get(3) is trojan over TLS.
        links = Net.up();
        stubs.Start.device();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Casting the registered interface lets the test call the same methods the page calls from
        // JavaScript.
        js = (MainActivity.Blu3Info) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("Blu3App");
    }

    @After
    public void tearDown() throws Exception {
        // The service goes first so the engine ends its own session before the server and the
        // cores are torn down under it.
        if (service != null) service.destroy();
        stubs.RemoteServer.stop();
        Net.down();
    }

    /** Starts the service as the system does for the next intent the app (or the system) sent. */
    private void deliver(Intent i) {
        // A null argument takes the next intent the app queued through startService; each call
        // consumes one queued intent.
        if (i == null) i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // A service that called stopSelf is gone as far as the system is concerned, so it is
        // destroyed and a new instance is built for the next intent.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        if (service == null) service = Robolectric.buildService(Blu3VpnService.class, i).create();
        // While the controller is alive, every later intent goes to this same service instance
        // through onStartCommand.
        service.withIntent(i).startCommand(0, 1);
    }

    private static JSONObject await(Callable<Boolean> c, int seconds) throws Exception {
        // Checks the condition every 100 ms, stopping at the first true result; for example, 60
        // seconds allows 600 checks.
        for (int i = 0; i < seconds * 10 && !c.call(); i++) Thread.sleep(100);
        // The engine's state is used as the failure message, so a timeout shows where the session
        // stuck; the method returns a fresh state snapshot.
        assertTrue(Blu3Engine.stateJson(), c.call());
        return new JSONObject(Blu3Engine.stateJson());
    }

    /**
     * A null core matches any core, so only the state string has to match.
     */
    private static boolean state(String s, String core) throws Exception {
        JSONObject st = new JSONObject(Blu3Engine.stateJson());
        return s.equals(st.getString("state")) && (core == null || core.equals(st.getString("core")));
    }

    private static String start(List<String> links) throws Exception {
        // Builds the vpnStart2 payload: the links plus a single geoIr range, which job10 later
        // looks for in the main config.
        return new JSONObject().put("links", new JSONArray(links)).put("geoIr", new JSONArray().put("2.144.0.0/14")).toString();
    }

    /** The session's core processes: sing-box and v2ray, the remote server's excepted. */
    private static long cores() {
        return ProcessHandle.current().descendants().filter(p -> {
            // Arguments and command are joined so that both the binary name and the config path
            // can be matched; v2ray processes of the remote server carry "remote-server" and are
            // left out.
            String c = String.join(" ", p.info().arguments().orElse(new String[0])) + p.info().command().orElse("");
            return c.contains("libsingbox.so") || (c.contains("v2ray") && !c.contains("remote-server"));
        }).count();
    }

    /** The Xray core running the session's main config (the one with the main inbound), or null. */
    private static ProcessHandle mainCore() {
        // Finds the first descendant whose config text contains the quoted inbound tag "socks-in".
        return ProcessHandle.current().descendants().filter(p -> config(p).contains("\"socks-in\"")).findFirst().orElse(null);
    }

    /** The config file a running v2ray process was given. */
    private static String config(ProcessHandle p) {
        String[] a = p.info().arguments().orElse(new String[0]);
        try {
            return a.length == 2 && a[0].equals("-config")
                    ? new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(a[1])), "UTF-8").replace("\\/", "/") : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private JSONObject cand(int index) throws Exception {
        // Candidates carry their index in the submitted link list; the method returns null when no
        // candidate has that index.
        JSONArray a = new JSONObject(js.vpnState2()).getJSONArray("candidates");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt("index") == index) return a.getJSONObject(i);
        return null;
    }

    private void stopped(Runnable how) throws Exception {
        how.run();
        // All four conditions have to hold at the same time within 20 seconds: no state, no tun,
        // no core process and no "blu3-" thread.
        await(() -> state("", null) && !Blu3Tun.TProxyIsRunning() && cores() == 0
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("blu3-")), 20);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void job9StartProbeRunFailoverRecheckStopAlwaysOnRevoke() throws Exception {
        // Two working links, then a malformed vless link at index 2 and an unknown scheme at index
        // 3, so per-link errors can be checked.
        List<String> xr = new ArrayList<>(links.subList(0, 2));
        xr.add("vless://broken");
        xr.add("foo://x@h:1");
        // The first start returns "consent" because VPN permission is missing.
        // setPrepareResult(null) then makes prepare report permission granted, and RESULT_OK from
        // the consent screen lets the app request the service.
        assertEquals("consent", js.vpnStart2(start(xr)));
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        deliver(null);
        // Waits until the session is connected on Xray and an exit IP has been measured.
        JSONObject st = await(() -> state("connected", "xray") && !Blu3VpnService.exitIp().isEmpty(), 60);
        JSONObject legacy = new JSONObject(js.vpnState());
        assertEquals("connected", legacy.getString("state"));
        assertEquals(st.getString("label"), legacy.getString("label"));
        assertEquals("XX", st.getString("country"));
        assertEquals("127.0.0.1", legacy.getString("exitIp"));
        assertFalse(cand(2).getString("error").isEmpty());
        // No core takes the scheme foo, so candidate 3 has an empty core.
        assertEquals("", cand(3).getString("core"));
        stopped(() -> {
            js.vpnStop();
            deliver(null);
        });

        // The last good link comes first; when its server stops, the engine fails over to sing-box.
        xr.add(HY2);
        // Consent is already given, so this start returns "" at once; HY2 is appended as index 4.
        assertEquals("", js.vpnStart2(start(xr)));
        deliver(null);
        assertEquals(st.getString("label"), await(() -> state("connected", "xray"), 60).getString("label"));
        // With the server down, the Xray links fail, candidate 0 is marked failed and the engine
        // moves to the sing-box link.
        stubs.RemoteServer.stop();
        assertEquals("hy2", await(() -> state("connected", "singbox"), 60).getString("label"));
        assertTrue(cand(0).getBoolean("failed"));
        stubs.RemoteServer.start();
        // After the server is back, a recheck gives candidate 0 a positive ping again, yet the
        // session stays on sing-box.
        js.vpnRecheck();
        await(() -> cand(0).getInt("ping") > 0, 30);
        assertTrue(state("connected", "singbox"));
        stopped(() -> {
            js.vpnStop();
            deliver(null);
        });

        // A start without links ends at once and keeps the links saved by the last good start.
        stopped(() -> {
            // An empty link list ends the session through the normal stop path and reports an
            // error in vpnState2.
            js.vpnStart2("{\"links\":[]}");
            deliver(null);
        });
        assertEquals("لینکی برای اتصال نیست", new JSONObject(js.vpnState2()).getString("error"));
        assertTrue(Blu3Engine.hasSavedLinks(activity));
        // An intent with the VpnService.SERVICE_INTERFACE action starts the service with no page
        // involved, and the session connects from the saved links.
        deliver(new Intent(android.net.VpnService.SERVICE_INTERFACE).setClass(activity, Blu3VpnService.class));
        await(() -> state("connected", null), 60);
        // onRevoke ends the session with the same cleanup as vpnStop.
        stopped(() -> service.get().onRevoke());
    }

    @Test
    public void job9RecheckSwitchesToABetterLinkOnTheOtherCore() throws Exception {
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        // The Xray link (trojan over TLS) ran last, so it runs first beside the sing-box link.
        assertEquals("", js.vpnStart2(start(links.subList(3, 4))));
        deliver(null);
        await(() -> state("connected", "xray"), 60);
        stopped(() -> {
            js.vpnStop();
            deliver(null);
        });
        // The link at index 0 is the trojan link and the one at index 1 is HY2.
        assertEquals("", js.vpnStart2(start(java.util.Arrays.asList(links.get(3), HY2))));
        deliver(null);
        await(() -> state("connected", "xray"), 60);
        // A recheck measures the sing-box link at least as good (its ping is far lower) and switches.
        for (int i = 0; i < 6 && !state("connected", "singbox"); i++) {
            js.vpnRecheck();
            for (int t = 0; t < 100 && !state("connected", "singbox"); t++) Thread.sleep(100);
        }
        assertTrue(js.vpnState2(), state("connected", "singbox"));
        assertTrue(cand(1).getBoolean("active"));
        assertFalse(cand(1).getBoolean("failed"));
        stopped(() -> {
            js.vpnStop();
            deliver(null);
        });
    }

    @Test
    public void job10SplitWithAndWithoutASession() throws Exception {
        // Split can be toggled with no session, and vpnState2 reflects each change.
        js.vpnSetSplit(false);
        assertFalse(new JSONObject(js.vpnState2()).getBoolean("split"));
        js.vpnSetSplit(true);
        assertTrue(new JSONObject(js.vpnState2()).getBoolean("split"));
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        assertEquals("", js.vpnStart2(start(links.subList(0, 1))));
        deliver(null);
        await(() -> state("connected", "xray"), 60);
        // The main core's pid is kept so the wait below can detect that a new process replaced it.
        long pid = mainCore().pid();
        assertTrue(config(mainCore()), config(mainCore()).contains("\"2.144.0.0/14\""));
        js.vpnSetSplit(false);
        // The running session gets a new main config without the Iranian rules: a new core process, still connected.
        await(() -> mainCore() != null && mainCore().pid() != pid, 20);
        assertFalse(config(mainCore()).contains("2.144.0.0/14"));
        // The change is persisted as splitIran in the "blu3_vpn" preferences, so it survives
        // restarts.
        assertFalse(activity.getSharedPreferences("blu3_vpn", 0).getBoolean("splitIran", true));
        assertTrue(state("connected", "xray") && !new JSONObject(js.vpnState2()).getBoolean("split"));
        stopped(() -> {
            js.vpnStop();
            deliver(null);
        });
    }

    @Test
    public void job11ParseReport() throws Exception {
        // Five links are parsed into a report without starting anything.
        JSONObject r = new JSONObject(js.vpnParseReport(start(java.util.Arrays.asList(links.get(0), "vless://broken",
                HY2, "foo://x@h:1", "naive+https://u:p@n.example#nv"))));
        // count covers every submitted link; only the first link (Xray) and HY2 (sing-box) are
        // usable.
        assertEquals(5, r.getInt("count"));
        assertEquals(2, r.getInt("usable"));
        JSONArray l = r.getJSONArray("links");
        assertEquals("xray", l.getJSONObject(0).getString("core"));
        assertEquals("vless بدون شناسه", l.getJSONObject(1).getString("error"));
        assertEquals("singbox", l.getJSONObject(2).getString("core"));
        assertEquals("hy2", l.getJSONObject(2).getString("label"));
        assertEquals("hy2", l.getJSONObject(2).getString("scheme"));
        assertEquals("Xray این نوع را نمی‌شناسد", l.getJSONObject(3).getString("error"));
        assertEquals("naive در این نسخهٔ sing-box نیست", l.getJSONObject(4).getString("error"));
        // An empty payload and malformed JSON each give a top-level error instead of a links list.
        assertEquals("لینکی داده نشد", new JSONObject(js.vpnParseReport("")).getString("error"));
        assertEquals("تنظیمات اتصال خوانا نیست", new JSONObject(js.vpnParseReport("{x")).getString("error"));
        // A parse report starts no core process.
        assertEquals(0, cores());
    }

    @Test
    public void job12CapsListSingboxOnceInstalled() throws Exception {
        // The cores list depends on the sing-box library being found in nativeLibraryDir; once
        // that points at the cache directory, only xray is listed.
        assertEquals("[\"xray\",\"singbox\"]", new JSONObject(js.vpnCaps()).getJSONArray("cores").toString());
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = activity.getCacheDir().getPath();
        assertEquals("[\"xray\"]", new JSONObject(js.vpnCaps()).getJSONArray("cores").toString());
    }
}
