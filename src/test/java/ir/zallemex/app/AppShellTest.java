/*
 * Robolectric tests that drive MainActivity through the object its WebView exposes as "Blu3App"
 * and check what the app shell does in response: notification channels and inset variables, shared
 * files and links handed to the page, gallery saves, downloads, the call service, window flags,
 * settings screens and app facts. Each test gets a fresh activity, built in start and torn down in
 * stop. lastScript reads page-side effects after idling the main looper, so posted scripts have
 * run first. Results that appear later are polled through await.
 */
package ir.zallemex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.AppServer;
import stubs.MediaStore;
import stubs.SharedFiles;

/** The app shell's jobs (1, 3, 4, 5, 6, 13, 14, 17, 18) through MainActivity's Blu3App interface. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    private ActivityController<MainActivity> ctl;
    private MainActivity act;
    private MainActivity.Blu3Info page;

    /**
     * stubs.Start.device() runs before the activity is built, so whatever it prepares is in place
     * during setup. page is read from the WebView shadow, so it is null if the interface was never
     * registered.
     */
    @Before
    public void start() {
        stubs.Start.device();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        page = (MainActivity.Blu3Info) shadowOf(webView()).getJavascriptInterface("Blu3App");
    }

    @After
    public void stop() {
        // Walks the activity through pause, stop and destroy, so each test's activity is shut down
        // before the next one is built.
        ctl.pause().stop().destroy();
    }

    private WebView webView() { return act.getBridge().getWebView(); }

    /**
     * Only the most recent script is returned; earlier scripts from the same step are not visible,
     * so an assertion must match the last one evaluated.
     */
    private String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    /**
     * Polls up to 100 times, idling the main looper and sleeping 20 ms between tries, so it waits
     * about two seconds at most. An empty string from the supplier means not ready yet, and "" is
     * returned if it never changes.
     */
    private String await(java.util.function.Supplier<String> s) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String v = s.get();
            if (!v.isEmpty()) return v;
            Thread.sleep(20);
        }
        return "";
    }

    @Test
    public void startRegistersChannelsInterfaceAndSafeAreas() {
        NotificationManager nm = act.getSystemService(NotificationManager.class);
        for (String ch : new String[]{"call", "chat", "news"}) assertNotNull(ch, nm.getNotificationChannel(ch));
        assertNotNull(page);
        // Sets a 24 px top inset and a 48 px bottom inset on the system bars.
        ViewCompat.dispatchApplyWindowInsets(webView(), new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        float d = act.getResources().getDisplayMetrics().density;
        String css = lastScript();
        // The page receives insets in CSS pixels, which is the raw value divided by the display
        // density. For example, at density 2.0 the 24 px top inset arrives as '--sat','12.0px'.
        assertTrue(css, css.contains("'--sat','" + (24 / d) + "px'") && css.contains("'--sab','" + (48 / d) + "px'"));
    }

    @Test
    public void sharedFilesAreCopiedAndForeignOrOwnUrisRefused() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        // Only the first URI comes from the SharedFiles stub. The second points into the app's own
        // file provider and the third is a plain file URI; both are expected to be refused, hence
        // skipped is 2.
        uris.add(SharedFiles.add("a:b.txt", "text/plain", "hello"));
        uris.add(Uri.parse("content://ir.zallemex.app.fileprovider/cache/x"));
        uris.add(Uri.parse("file:///etc/hosts"));
        ctl.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).putExtra(Intent.EXTRA_TEXT, "look"));
        JSONObject r = new JSONObject(await(page::shareTake));
        assertEquals("window.dispatchEvent(new Event('blu3:share'))", lastScript());
        assertEquals(2, r.getInt("skipped"));
        assertEquals("look", r.getString("text"));
        JSONArray files = r.getJSONArray("files");
        assertEquals(1, files.length());
        File f = new File(files.getJSONObject(0).getString("path"));
        // The stored copy gets a '0-' prefix and has its ':' replaced by '_', while the name
        // reported to the page stays unchanged.
        assertEquals("0-a_b.txt", f.getName());
        assertEquals("a:b.txt", files.getJSONObject(0).getString("name"));
        assertEquals("hello", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        // A second take returns empty, so a share is handed to the page only once.
        assertEquals("", page.shareTake());
        page.shareClear();
        // shareClear removes the copies that were made for the page.
        assertFalse(f.exists());
    }

    @Test
    public void appLinksReachThePageOnce() {
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/r/42")));
        assertEquals("window.dispatchEvent(new Event('blu3:link'))", lastScript());
        assertEquals("https://chat.example/r/42", page.linkTake());
        assertEquals("", page.linkTake());
        // A host that merely begins with chat.example is not treated as an app link, so nothing
        // reaches the page.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example.evil/r")));
        assertEquals("", page.linkTake());
    }

    @Test
    public void savingWritesTheGalleryItemAndEmptyOrAbortedSavesLeaveNone() throws Exception {
        MediaStore.root = Files.createTempDirectory("media").toFile();
        // A save runs in three steps: saveStart, then base64 chunks through saveChunk, then
        // saveFinish. saveFinish returns "" on success and an error message otherwise.
        assertTrue(page.saveStart("a/b.png", "image/png"));
        assertTrue(page.saveChunk("aGVsbG8="));
        assertEquals("", page.saveFinish());
        // An image MIME type lands under Pictures/Blu3, and the '/' in the name is replaced with
        // '_'.
        File saved = new File(MediaStore.root, "Pictures/Blu3/a_b.png");
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        assertTrue(page.saveStart("e.bin", ""));
        // A save with no chunks fails with a message and leaves no file behind. With an empty MIME
        // type the folder checked is Download/Blu3.
        assertEquals("فایل خالی بود", page.saveFinish());
        assertFalse(new File(MediaStore.root, "Download/Blu3/e.bin").exists());
        assertTrue(page.saveStart("v.mp4", "video/mp4"));
        assertTrue(page.saveChunk("AAEC"));
        // After saveAbort the partial video is gone and later chunks are refused. Both saveError
        // and saveFinish then report the same failure message.
        page.saveAbort();
        assertFalse(new File(MediaStore.root, "Movies/Blu3/v.mp4").exists());
        assertFalse(page.saveChunk("AAEC"));
        assertEquals("ذخیره ناموفق بود", page.saveError());
        assertEquals("ذخیره ناموفق بود", page.saveFinish());
    }

    @Test
    public void downloadsGoToDownloadManager() {
        shadowOf(webView()).getDownloadListener().onDownloadStart("https://chat.example/d/x.apk?v=2.1", "", "", "", 0);
        shadowOf(webView()).getDownloadListener().onDownloadStart("https://chat.example/d/report.pdf", "", "", "", 0);
        ShadowDownloadManager dm = shadowOf(act.getSystemService(DownloadManager.class));
        assertEquals(2, dm.getRequestCount());
        List<ShadowDownloadManager.ShadowRequest> rs = new ArrayList<>();
        // Request ids 0 to 3 are probed and the non-null ones are collected in id order, so the
        // apk request, made first, is expected at index 0.
        for (long id = 0; id < 4; id++) if (dm.getRequest(id) != null) rs.add(shadowOf(dm.getRequest(id)));
        assertEquals("application/vnd.android.package-archive", rs.get(0).getMimeType());
        // The version taken from the query v=2.1 goes into the apk file name, while the pdf keeps
        // its own name.
        assertTrue(rs.get(0).getDestination().toString().endsWith("/Download/blu3-2.1.apk"));
        assertTrue(rs.get(1).getDestination().toString().endsWith("/Download/report.pdf"));
    }

    @Test
    public void callKeepsNotificationAndLocksUntilHangupAndLeavesOnce() throws Exception {
        AppServer.start();
        AppServer.reset();
        try {
            // The room argument contains a quote, but the expected request body below carries
            // "r1", so the quote is dropped before the request is sent.
            assertEquals("", page.callStart("Ali", false, 0, "https://chat.example/api/call/leave", "tok", "r\"1"));
            Intent started = shadowOf(act.getApplication()).getNextStartedService();
            // The service is built from the very intent the activity started, so it sees the same
            // extras.
            ServiceController<CallService> svc = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
            Notification n = shadowOf(svc.get()).getLastForegroundNotification();
            assertEquals("call_ongoing", n.getChannelId());
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

            svc.withIntent(new Intent(act, CallService.class).setAction(CallService.ACTION_HANGUP)).startCommand(0, 2);
            // The hangup action reaches the page as a guarded call to window.__blu3Hangup.
            assertEquals("window.__blu3Hangup&&window.__blu3Hangup()", lastScript());

            svc.get().onTaskRemoved(null);
            CallService.leaveCallAsync();
            // Waits up to five seconds for the first request, then 200 ms more so that a duplicate
            // would also be recorded. The single-element list shows that task removal and
            // leaveCallAsync together send only one leave request.
            for (int i = 0; i < 100 && AppServer.requests.isEmpty(); i++) Thread.sleep(50);
            Thread.sleep(200);
            assertEquals(List.of("POST /api/call/leave 204 Bearer tok {\"room\":\"r1\"}"), AppServer.requests);

            // callStop has to stop the service, and after the service is destroyed the wake lock
            // taken at call start is no longer held.
            page.callStop();
            assertNotNull(shadowOf(act.getApplication()).getNextStoppedService());
            svc.destroy();
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        } finally {
            // Resetting in finally keeps recorded requests from leaking into other tests, even
            // when an assertion fails.
            AppServer.reset();
        }
    }

    @Test
    public void callScreenHelpersSetWindowFlags() {
        int flags;
        page.keepScreenOn(true);
        page.secureOn();
        flags = act.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        page.keepScreenOn(false);
        page.secureOff();
        flags = act.getWindow().getAttributes().flags;
        assertEquals(0, flags & (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SECURE));
        page.callOverLock(true);
        assertTrue(shadowOf(act).getShowWhenLocked());
        assertTrue(shadowOf(act).getTurnScreenOn());
        assertFalse(page.keyguardLocked());
        shadowOf(act.getSystemService(PowerManager.class))
            .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        page.callProximity(true);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        page.callProximity(false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(page.moveToBack());
        // With no Bluetooth SCO output device, callBluetooth returns false. With one present and
        // BLUETOOTH_CONNECT not granted, it returns true and requests that permission.
        assertFalse(page.callBluetooth());
        shadowOf(act.getSystemService(AudioManager.class)).setOutputDevices(List.of(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()));
        assertTrue(page.callBluetooth());
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
            shadowOf(act).getLastRequestedPermission().requestedPermissions);
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertFalse(page.callBluetooth());
    }

    @Test
    public void notificationPermissionAndSettingsScreens() {
        // notifEnabled follows whether the POST_NOTIFICATIONS permission has been granted.
        assertFalse(page.notifEnabled());
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(page.notifEnabled());
        page.openNotifSettings();
        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.getAction());
        assertEquals("ir.zallemex.app", it.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        page.openAppSettings();
        assertEquals("package:ir.zallemex.app", shadowOf(act).getNextStartedActivity().getDataString());
    }

    @Test
    public void appFacts() {
        assertEquals("1.0.0", page.versionName());
        // installer is "" until an install source is set for the package.
        assertEquals("", page.installer());
        shadowOf(act.getPackageManager()).setInstallSourceInfo("ir.zallemex.app", "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", page.installer());
        assertTrue(page.onScreenshot());
    }
}
