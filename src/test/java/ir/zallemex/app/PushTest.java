/*
 * Tests in-house push polling and Firebase message handling. The page turns polling on or off with
 * pushInhouse(on, origin, token), which asks the system to start Blu3PushService; run plays the
 * system and starts that service from the queued intent. The service polls AppServer, which holds
 * queued items, token validity and whether push is on. Items become notifications keyed by tag,
 * and the "blu3_push" preferences keep on, token and cursor. tearDown destroys every started
 * service and waits for "blu3-push" threads, so a poll does not run into the next test.
 */
package ir.zallemex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.AppServer;

/** Jobs 15 and 16 against the stand-in of the app's server (run inside the network namespace). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String ORIGIN = "https://chat.example";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final SharedPreferences prefs = app.getSharedPreferences("blu3_push", 0);
    /**
     * Every started service is collected here so tearDown can destroy each one.
     */
    private final List<ServiceController<Blu3PushService>> services = new ArrayList<>();
    private WebView web;

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        AppServer.reset();
        // Registers "tok" as a valid token on the server.
        AppServer.token("tok", true);
        stubs.Start.device();
    }

    @After
    public void tearDown() throws InterruptedException {
        for (ServiceController<Blu3PushService> s : services) s.destroy();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("blu3-push")) t.join(10_000);
        AppServer.reset();
    }

    private MainActivity.Blu3Info page() {
        // The WebView is kept because the Firebase test reads its bridge and the JavaScript it
        // evaluated.
        web = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
        return (MainActivity.Blu3Info) shadowOf(web).getJavascriptInterface("Blu3App");
    }

    /** Runs the service the app asked the system to start, as the system would. */
    private Blu3PushService run() {
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(Blu3PushService.class.getName(), i.getComponent().getClassName());
        // startCommand(0, 1) delivers the intent the way the system would after create.
        ServiceController<Blu3PushService> s = Robolectric.buildService(Blu3PushService.class, i).create().startCommand(0, 1);
        services.add(s);
        return s.get();
    }

    private static void await(BooleanSupplier c) throws InterruptedException {
        // Up to 150 checks 100 ms apart, about 15 seconds.
        for (int i = 0; i < 150 && !c.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(c.getAsBoolean());
    }

    private Notification shown(String tag) {
        // Notifications are looked up by tag, always with id 0.
        return shadowOf(nm).getNotification(tag, 0);
    }

    @Test
    public void inhousePushShowsCallItemFullScreenAndStops() throws Exception {
        AppServer.queue("{\"title\":\"Sara\",\"body\":\"calling\",\"channel\":\"call\",\"tag\":\"call-7\",\"data\":{\"room\":\"r7\"}}");
        MainActivity.Blu3Info js = page();
        assertEquals("", js.pushInhouse(true, ORIGIN, "tok"));
        run();
        await(() -> shown("call-7") != null);
        Notification n = shown("call-7");
        assertEquals("call", n.getChannelId());
        assertEquals("Sara", n.extras.getString(Notification.EXTRA_TITLE));
        // Call items use the call icon, get a full-screen intent and carry the item's data extras
        // (room) into the content intent.
        assertEquals(R.drawable.ic_stat_call, n.getSmallIcon().getResId());
        assertNotNull(n.fullScreenIntent);
        assertEquals("r7", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("room"));
        // Turning push off returns "" and asks the system to stop the service.
        assertEquals("", js.pushInhouse(false, ORIGIN, "tok"));
        assertEquals(Blu3PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void itemChannelPicksChatNewsOrChat() throws Exception {
        AppServer.queue("{\"title\":\"m\",\"channel\":\"chat\",\"tag\":\"a\"}");
        AppServer.queue("{\"title\":\"n\",\"channel\":\"news\",\"tag\":\"b\"}");
        // "promo" is not a known channel and falls back to chat with the generic push icon.
        AppServer.queue("{\"title\":\"x\",\"channel\":\"promo\",\"tag\":\"c\"}");
        page().pushInhouse(true, ORIGIN, "tok");
        run();
        // Waits on "c" because it is the last item queued.
        await(() -> shown("c") != null);
        assertEquals("chat", shown("a").getChannelId());
        // Chat items get the message category; news items get no category.
        assertEquals(Notification.CATEGORY_MESSAGE, shown("a").category);
        assertEquals("news", shown("b").getChannelId());
        assertNull(shown("b").category);
        assertEquals("chat", shown("c").getChannelId());
        assertEquals(R.drawable.ic_stat_push, shown("c").getSmallIcon().getResId());
    }

    @Test
    public void cursorCarriesAndTagIsShownOnceUntilSilentClearsIt() throws Exception {
        AppServer.queue("{\"title\":\"A\",\"tag\":\"t1\"}");
        page().pushInhouse(true, ORIGIN, "tok");
        run();
        // The cursor advances by one for each item received.
        await(() -> prefs.getLong("cursor", -1) == 1);
        AppServer.queue("{\"title\":\"B\",\"tag\":\"t1\"}");
        await(() -> prefs.getLong("cursor", -1) == 2);
        // A second item with the same tag leaves the first notification in place, so the title is
        // still "A".
        assertEquals("A", shown("t1").extras.getString(Notification.EXTRA_TITLE));
        // A silent item with the same tag clears the notification.
        AppServer.queue("{\"tag\":\"t1\",\"silent\":1}");
        await(() -> prefs.getLong("cursor", -1) == 3);
        assertNull(shown("t1"));
        List<String> polls = new ArrayList<>();
        // The second space-separated field of each logged request is its path; the first poll has
        // no since, and each later poll carries the last cursor.
        for (String r : new ArrayList<>(AppServer.requests)) polls.add(r.split(" ")[1]);
        assertTrue(polls.toString(), polls.containsAll(List.of("/api/push/poll?wait=50",
                "/api/push/poll?wait=50&since=1", "/api/push/poll?wait=50&since=2")));
    }

    @Test
    public void unknownOrRevokedTokenOrServerOffStopsThePoll() throws Exception {
        MainActivity.Blu3Info js = page();
        // "old" is registered but revoked; "nobody" is not registered at all.
        AppServer.token("old", false);
        for (String token : new String[]{"nobody", "old"}) {
            js.pushInhouse(true, ORIGIN, token);
            Blu3PushService s = run();
            await(() -> shadowOf(s).isStoppedBySelf());
            // An unknown or revoked token stops the poll, turns push off and forgets the token.
            assertFalse(prefs.getBoolean("on", true));
            assertFalse(prefs.contains("token"));
        }
        AppServer.pushOn(false);
        js.pushInhouse(true, ORIGIN, "tok");
        Blu3PushService s = run();
        await(() -> shadowOf(s).isStoppedBySelf());
        // With push switched off on the server, the poll stops and push is turned off, but the
        // token is kept.
        assertFalse(prefs.getBoolean("on", true));
        assertEquals("tok", prefs.getString("token", ""));
    }

    @Test
    public void bootRestartsThePollOnlyWhileOn() {
        MainActivity.Blu3Info js = page();
        for (boolean on : new boolean[]{true, false}) {
            js.pushInhouse(on, ORIGIN, "tok");
            shadowOf(app).clearStartedServices();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // Idling the main looper delivers the boot broadcast so the receiver can start the
            // service.
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(on, started != null && started.getComponent().getClassName().equals(Blu3PushService.class.getName()));
        }
    }

    @Test
    public void firebaseCallEndClearsCallNotificationOtherMessagesReachThePage() throws Exception {
        page();
        // A call notification is posted first so that call_end with the matching tag has something
        // to cancel.
        nm.notify("call-9", 0, new Notification.Builder(app, "call").setSmallIcon(R.drawable.ic_stat_call).build());
        PushService fcm = Robolectric.buildService(PushService.class).create().get();
        fcm.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m1")
                .putExtra("call_end", "done").putExtra("tag", "call-9"));
        assertNull(shown("call-9"));
        // A call_end message whose tag names no call notification is passed on to the page
        // instead.
        fcm.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m2")
                .putExtra("call_end", "done").putExtra("tag", "chat-3"));
        Object bridge = shadowOf(web).getJavascriptInterface("androidBridge");
        // Registers a pushNotificationReceived listener through the bridge after the message was
        // handled, so the message must be held until the page listens.
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "{\"callbackId\":\"7\",\"pluginId\":\"PushNotifications\","
                + "\"methodName\":\"addListener\",\"options\":{\"eventName\":\"pushNotificationReceived\"},\"type\":\"message\"}");
        // Each check idles the main looper so JavaScript posted to the main thread gets evaluated.
        await(() -> { ShadowLooper.idleMainLooper(); return shadowOf(web).getLastEvaluatedJavascript() != null; });
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"id\":\"m2\"") && js.contains("\"tag\":\"chat-3\""));
    }
}
