/*
 * Robolectric tests that drive the VPN through the object the activity's WebView exposes to the
 * page as "Blu3App". They cover starting with and without consent, replacing a running config,
 * stopping, error results, config testing and pinging, and the capability and diagnostic reports.
 * setUp takes share links from Net.up() and builds a fresh activity, and tearDown destroys any
 * service the test built before calling Net.down(). deliver() turns each start request the app
 * recorded into a real onStartCommand on one shared service instance. Because state, ping, country
 * and notification text change asynchronously, the tests poll them with await() instead of reading
 * them once.
 */
package ir.zallemex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/** Jobs 7, 8 and 12 as the page drives them through Blu3App, inside the network namespace. */
@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {
    /**
     * Share links returned by Net.up(); the tests pick them by index only.
     */
    private List<String> links;
    private MainActivity activity;
    private MainActivity.Blu3Info js;
    /**
     * Built lazily on the first delivered intent and reused afterwards, so later starts and the
     * stop all reach the same service instance; tearDown destroys it only if it was built.
     */
    private ServiceController<Blu3VpnService> service;

    @Before
    public void setUp() throws Exception {
        links = Net.up();
        stubs.Start.device();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fetches the very interface object registered on the shadow WebView under "Blu3App", so
        // every call goes through the same methods the page script uses.
        js = (MainActivity.Blu3Info) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("Blu3App");
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        Net.down();
    }

    /** The intent the app handed the system, started as the system starts a service. */
    private Intent deliver() {
        // Robolectric records startService intents instead of running them, and this pops the next
        // one; null means the app started nothing, as after refused consent.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (i == null) return null;
        if (service == null) service = Robolectric.buildService(Blu3VpnService.class, i).create();
        // Passes flags 0 and startId 1 to onStartCommand, the way the system would deliver the
        // start.
        service.withIntent(i).startCommand(0, 1);
        return i;
    }

    private static void await(Callable<Boolean> c) throws Exception {
        // Polls up to 300 times at 100 ms intervals (about 30 s), then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 300 && !c.call(); i++) Thread.sleep(100);
        assertTrue(c.call());
    }

    @Test
    public void job7ConnectShowsStateAndStopTearsDown() throws Exception {
        String cfg = Net.direct(10808, Blu3Xray.convert(links.get(0)));
        // "consent" means the app asked for VPN permission through an activity for result; the
        // next line answers it with RESULT_OK, which lets the app start the service.
        assertEquals("consent", js.vpnStart(cfg, 10808, "Stand-in", "speed.cloudflare.com"));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("ir.zallemex.app.VPN_START", deliver().getAction());
        await(() -> new JSONObject(js.vpnState()).optInt("ping") >= 0 && !Blu3VpnService.country().isEmpty());
        JSONObject st = new JSONObject(js.vpnState());
        assertEquals("connected", st.getString("state"));
        assertEquals("Stand-in", st.getString("label"));
        assertEquals("XX", st.getString("country"));
        assertEquals("127.0.0.1", st.getString("exitIp"));
        assertTrue(st.has("rxBytes") && st.has("txBytes"));
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Notification 33027 shows download and upload rates plus elapsed time starting with
        // 0:00:, and its text is polled because it is refreshed while connected.
        await(() -> String.valueOf(shadowOf(nm).getNotification(33027).extras.get(Notification.EXTRA_TEXT))
                .matches("\u2193 \\d+ B/s  \u2191 \\d+ B/s  0:00:\\d\\d"));
        // The first action's intent is kept so that the check at stop time can show vpnStop sends
        // the same action as this notification button.
        Intent stopAction = shadowOf(shadowOf(nm).getNotification(33027).actions[0].actionIntent).getSavedIntent();

        // A second start while connected runs the new config in place of the first.
        ShadowVpnService.setPrepareResult(null);
        assertEquals("", js.vpnStart(Net.direct(10809, Blu3Xray.convert(links.get(5))), 10809, "Second", ""));
        deliver();
        await(() -> "connected".equals(Blu3VpnService.state()) && "Second".equals(new JSONObject(js.vpnState()).getString("label")));
        assertTrue(Blu3Probe.head(10809, null, null, Blu3Probe.LIGHT_PING_URL, 2000) > 0);

        js.vpnStop();
        assertEquals(stopAction.getAction(), deliver().getAction());
        await(() -> Blu3VpnService.state().isEmpty() && !Blu3Tun.TProxyIsRunning());
        assertEquals("", new JSONObject(js.vpnState()).getString("error"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // After the stop, nothing answers any more on the first config's port 10808.
        assertFalse(Blu3Probe.head(10808, null, null, Blu3Probe.LIGHT_PING_URL, 2000) >= 0);
    }

    @Test
    public void job7EmptyConfigRefusedCoreAndRefusedConsentEndInTheirErrors() throws Exception {
        // An empty config is refused by vpnStart itself and returns its error text, without asking
        // for consent.
        assertEquals("\u06a9\u0627\u0646\u0641\u06cc\u06af\u06cc \u062f\u0627\u062f\u0647 \u0646\u0634\u062f", js.vpnStart("", 10808, "x", ""));
        assertEquals("consent", js.vpnStart("{}", 10808, "x", ""));
        // Cancelling the consent request means no start intent is recorded, so deliver() returns
        // null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(deliver());

        ShadowVpnService.setPrepareResult(null);
        // The core refuses the unknown inbound protocol "nope", so the failure only shows up later
        // in vpnState's error, while state stays empty.
        assertEquals("", js.vpnStart("{\"inbounds\":[{\"port\":10808,\"protocol\":\"nope\"}]}", 10808, "x", ""));
        deliver();
        await(() -> !new JSONObject(js.vpnState()).getString("error").isEmpty());
        JSONObject st = new JSONObject(js.vpnState());
        assertEquals("", st.getString("state"));
        assertTrue(st.getString("error"), st.getString("error").startsWith("\u0647\u0633\u062a\u0647 \u0627\u062c\u0631\u0627 \u0646\u0634\u062f: ")
                && st.getString("error").contains("nope"));
    }

    @Test
    public void job8TestAndPingConfigs() throws Exception {
        JSONObject dead = Blu3Xray.convert(links.get(0));
        dead.getJSONObject("settings").put("port", 20199); // nothing listens there
        String cfg = Blu3Configs.xrayRun(java.util.Arrays.asList(Blu3Xray.convert(links.get(5)), dead), 0, null, null, null, false, null);
        assertEquals("", js.vpnTest(cfg));
        // vpnTest returns "" for a good config and the core's error text for a bad one.
        assertTrue(js.vpnTest("{\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{}}]}").contains("VLESS settings"));
        // Tags are passed comma-separated, and the answers come back in the same order: the
        // working outbound gets a positive delay and the dead one gets -1.
        org.json.JSONArray r = new JSONObject(js.vpnPing(cfg, "proxy, s1", 5)).getJSONArray("data");
        assertEquals("proxy", r.getJSONObject(0).getString("outboundTag"));
        assertTrue(r.getJSONObject(0).getInt("delay") > 0);
        assertEquals(-1, r.getJSONObject(1).getInt("delay"));
        // A config that does not parse gives an object with an "error" key instead of "data".
        assertTrue(new JSONObject(js.vpnPing("{", "proxy", 5)).has("error"));
    }

    @Test
    public void job12CapsDiagSupportedReportCoreTunVersionConsent() throws Exception {
        assertTrue(js.vpnSupported());
        assertTrue(new JSONObject(js.vpnCaps()).getJSONArray("cores").toString().contains("\"xray\""));
        JSONObject d = new JSONObject(js.vpnDiag());
        assertTrue(d.getBoolean("core") && d.getBoolean("tun"));
        assertEquals("4.34.0", d.getString("xray"));
        // Under the shadow's default prepare result, consent is reported as missing; clearing it
        // to null makes the report say consent is given.
        assertFalse(d.getBoolean("consent"));
        ShadowVpnService.setPrepareResult(null);
        assertTrue(new JSONObject(js.vpnDiag()).getBoolean("consent"));
    }
}
