/*
 * The start: launches the app as the system does (Blu3App, then MainActivity with a launcher
 * intent, under Robolectric) and plays the parts that are not in this repository: the web page,
 * which calls the Blu3App JavaScript interface, and the system, which delivers intents, answers
 * its dialogs, runs the services the app starts and shows what the app posts. One command a line
 * from standard input; see README.md for the commands.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import ir.zallemex.app.MainActivity;
import ir.zallemex.app.PushService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebView.class, HostActivity.class})
public class Start {
    public static void main(String[] args) {
        org.junit.runner.Result r = new JUnitCore().run(Request.method(Start.class, "run"));
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    static synchronized void out(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private Application app;
    private ActivityController<MainActivity> activity;
    private Object page;
    private ShadowActivity.IntentForResult dialog;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, String> shown = new LinkedHashMap<>();
    private final Map<String, StatusBarNotification> active = new HashMap<>();
    private final Set<Long> downloads = new HashSet<>();
    private final Map<PowerManager.WakeLock, Boolean> wakeLocks = new LinkedHashMap<>();
    private String window = "window -";
    private boolean headset;
    private int startId;

    /**
     * The device's part, for the start and the tests: the system's WebView package, the app's
     * native library folder (the JVM's library path, where the build puts the native stand-ins),
     * the sharing app's provider and the media store.
     */
    public static void device() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        // The WebView package always reports this one name and version here, whereas on a device
        // it is whatever WebView the system has installed.
        wv.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(wv);
        Robolectric.setupContentProvider(SharedFiles.class, SharedFiles.AUTHORITY);
        Robolectric.setupContentProvider(MediaStore.class, "media");
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        device();
        installed();
        MediaStore.root = new File(System.getProperty("start.dir", "target/start"), "media");
        MediaStore.onSaved = f -> out("saved " + f.getPath() + " (" + f.length() + " bytes)");
        AppServer.start();
        AppServer.onRequest = r -> out("server " + r);
        launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out("> " + line);
            try {
                if (!command(line)) break;
            } catch (Throwable t) {
                out("error " + t);
            }
            settle(300);
        }
        if (activity != null) activity.pause().stop().destroy();
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        settle(100);
        RemoteServer.stop();
    }

    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity.class);
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        opened();
        out("started " + activity.get().getClass().getName() + " with Blu3App " + (page != null)
            + ", web bundle " + activity.get().getBridge().getServerBasePath());
        settle(300);
    }

    /** The system installed the app signed with the build's certificate (target/hosts.p12). */
    private void installed() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/hosts.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(own.signingInfo))
            .setSignatures(new Signature[]{new Signature(ks.getCertificate("hosts").getEncoded())});
    }

    /**
     * A new activity: the page finds Blu3App, the activity's system services know the device and
     * the system's bars reach the app's views as window insets, a 24 dp status bar at the top and a
     * 48 dp navigation bar at the bottom.
     */
    private void opened() {
        MainActivity a = activity.get();
        page = shadowOf(a.getBridge().getWebView()).getJavascriptInterface("Blu3App");
        hardware();
        float d = a.getResources().getDisplayMetrics().density;
        // The bars always arrive as a fixed 24 dp top and 48 dp bottom, sent once per new
        // activity, while a real system sends sizes that depend on the device and sends them again
        // when the bars or orientation change.
        ViewCompat.dispatchApplyWindowInsets(a.findViewById(android.R.id.content), new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, Math.round(24 * d), 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, Math.round(48 * d))).build());
    }

    /** The device as the activity's system services see it: a proximity sensor, a Bluetooth headset once connected. */
    private void hardware() {
        MainActivity a = activity.get();
        shadowOf(a.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        if (headset) shadowOf(a.getSystemService(AudioManager.class)).setOutputDevices(List.of(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()));
    }

    /** Runs one command; false ends the run. */
    private boolean command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "call": call(rest); break;
            case "share-files": shareFiles(rest); break;
            case "share-text": deliver(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, rest)); break;
            case "share-uri": deliver(new Intent(Intent.ACTION_SEND).setType("*/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(rest))); break;
            case "view": deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(rest))); break;
            case "download":
                // The download always reports this fixed user agent, an empty content disposition
                // and MIME type and a length of 0, where a real WebView passes what the page's
                // request and response carried.
                shadowOf(activity.get().getBridge().getWebView()).getDownloadListener()
                    .onDownloadStart(rest, "Mozilla/5.0", "", "", 0);
                break;
            case "grant": shadowOf(app).grantPermissions(rest); break;
            case "bluetooth-headset": headset = true; if (activity != null) hardware(); break;
            case "lock": case "unlock":
                shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked("lock".equals(w[0]));
                break;
            case "installed-by": shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), rest, rest); break;
            case "consent": consent("yes".equals(rest)); break;
            case "notif": notif(rest); break;
            case "boot": app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName())); break;
            case "remove-task":
                for (ServiceController<? extends Service> s : new ArrayList<>(services.values())) {
                    s.get().onTaskRemoved(activity == null ? null : activity.getIntent());
                }
                break;
            case "finish":
                if (activity != null) { activity.get().finish(); activity.pause().stop().destroy(); activity = null; page = null; }
                break;
            case "launch": if (activity == null) launch(); break;
            case "wait": settle(Long.parseLong(rest)); break;
            case "remote-server":
                if ("stop".equals(rest)) { RemoteServer.stop(); break; }
                ProbeEndpoints.install();
                for (String link : RemoteServer.start()) out("link " + link);
                break;
            case "always-on":
                app.startService(new Intent(android.net.VpnService.SERVICE_INTERFACE).setClass(app, ir.zallemex.app.Blu3VpnService.class));
                break;
            case "revoke":
                for (ServiceController<? extends Service> s : services.values()) {
                    if (s.get() instanceof android.net.VpnService) ((android.net.VpnService) s.get()).onRevoke();
                }
                break;
            case "reboot":
                // Unlike a real reboot, the process keeps running here, so the application object
                // and any static state survive into the boot broadcast that follows.
                if (activity != null) { activity.pause().stop().destroy(); activity = null; page = null; }
                for (Class<?> c : new ArrayList<>(services.keySet())) stop(c.getName());
                app.getSystemService(NotificationManager.class).cancelAll();
                notifications();
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
                break;
            case "push-token": AppServer.token(rest.split("\\s+")[0], !rest.endsWith(" revoked")); break;
            case "push-item": out("queued at cursor " + AppServer.queue(rest)); break;
            case "push-server": AppServer.pushOn("on".equals(rest)); break;
            case "ota-offer": {
                String[] a = rest.split("\\s+");
                AppServer.offer(new File(a[0]), Long.parseLong(a[1]), rest.endsWith(" damaged"));
                break;
            }
            case "fcm": fcm(rest); break;
            case "listen": listen(rest); break;
            case "quit": return false;
            default: out("unknown command " + w[0]);
        }
        return true;
    }

    /** call <method> [json array of arguments]: calls the Blu3App interface as the page does. */
    private void call(String rest) throws Exception {
        String[] w = rest.split("\\s+", 2);
        JSONArray args = w.length > 1 ? new JSONArray(w[1]) : new JSONArray();
        if (page == null) { out("< no page"); return; }
        for (Method m : page.getClass().getMethods()) {
            if (!m.getName().equals(w[0]) || m.getParameterCount() != args.length()) continue;
            Object[] a = new Object[args.length()];
            Class<?>[] t = m.getParameterTypes();
            for (int i = 0; i < a.length; i++) {
                if (t[i] == int.class) a[i] = args.getInt(i);
                else if (t[i] == long.class) a[i] = args.getLong(i);
                else if (t[i] == double.class) a[i] = args.getDouble(i);
                else if (t[i] == boolean.class) a[i] = args.getBoolean(i);
                else a[i] = args.isNull(i) ? null : args.get(i).toString();
            }
            Object r = m.invoke(page, a);
            out("< " + (m.getReturnType() == void.class ? "(void)" : String.valueOf(r)));
            return;
        }
        out("< no method " + w[0] + " with " + args.length() + " arguments");
    }

    /** share-files <mime> <name>=<content> ...: another app shares files with the app. */
    private void shareFiles(String rest) {
        String[] w = rest.split("\\s+");
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 1; i < w.length; i++) {
            int eq = w[i].indexOf('=');
            uris.add(SharedFiles.add(w[i].substring(0, eq), w[0], w[i].substring(eq + 1)));
        }
        Intent it = uris.size() == 1
            ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
            : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        deliver(it.setType(w[0]));
    }

    private void deliver(Intent it) {
        it.setClass(app, MainActivity.class);
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class, it).setup();
            opened();
        } else {
            activity.newIntent(it);
        }
    }

    /** fcm <key>=<value> ...: Firebase delivers a data message to the app's messaging service. */
    private void fcm(String rest) {
        Intent it = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "fcm-" + (++startId));
        for (String kv : rest.split("\\s+")) {
            int eq = kv.indexOf('=');
            if (eq > 0) it.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
        ServiceController<PushService> s = Robolectric.buildService(PushService.class, it).create();
        s.get().handleIntent(it);
        s.destroy();
    }

    /** listen <plugin> <event>: the page adds a listener to a Capacitor plugin through the bridge. */
    private void listen(String rest) throws Exception {
        String[] a = rest.split("\\s+");
        Object bridge = shadowOf(activity.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, new org.json.JSONObject()
            .put("type", "message").put("callbackId", "listen-" + (++startId)).put("pluginId", a[0])
            .put("methodName", "addListener").put("options", new org.json.JSONObject().put("eventName", a[1])).toString());
    }

    /** consent yes|no: the user's answer to the system's VPN dialog. */
    private void consent(boolean yes) {
        if (dialog == null) { out("no dialog"); return; }
        if (yes) ShadowVpnService.setPrepareResult(null);
        shadowOf(activity.get()).receiveResult(dialog.intent, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        dialog = null;
    }

    /** notif <tag or id> [action <n>]: the user taps a notification or one of its actions. */
    private void notif(String rest) throws Exception {
        String[] w = rest.split("\\s+");
        for (StatusBarNotification sbn : active.values()) {
            if (!w[0].equals(sbn.getTag()) && !w[0].equals(String.valueOf(sbn.getId()))) continue;
            Notification n = sbn.getNotification();
            PendingIntent pi = w.length > 2 ? n.actions[Integer.parseInt(w[2])].actionIntent : n.contentIntent;
            pi.send();
            Intent fired = shadowOf(pi).getSavedIntent();
            if (shadowOf(pi).isActivity() && MainActivity.class.getName().equals(
                    fired.getComponent() == null ? null : fired.getComponent().getClassName())) {
                deliver(new Intent(fired));
            }
            return;
        }
        out("no notification " + w[0]);
    }

    /** Lets time pass while the system does its part and prints what the user would see. */
    void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            system();
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        system();
    }

    private void system() {
        for (Intent it; (it = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> c = Class.forName(it.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> s = services.get(c);
                if (s == null) {
                    s = Robolectric.buildService(c, it).create();
                    services.put(c, s);
                }
                // startId comes from one counter shared by every service and by the fcm and listen
                // ids, so a service sees gaps between its ids, unlike Android, which counts start
                // ids per service.
                s.withIntent(it).startCommand(0, ++startId);
            } catch (Throwable t) {
                out("service start failed " + t);
            }
        }
        for (Intent it; (it = shadowOf(app).getNextStoppedService()) != null; ) {
            stop(it.getComponent().getClassName());
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) stop(e.getKey().getName());
        }
        if (activity != null) {
            ShadowActivity sa = shadowOf(activity.get());
            for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; ) {
                // Only the system's own dialogs: the app's own activity (a notification's) is delivered.
                if (r.requestCode < 0 || own(r.intent)) continue;
                dialog = r;
                out("dialog " + r.intent);
            }
            windowAndLocks(sa);
        }
        for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null; ) {
            if ((dialog == null || it != dialog.intent) && !own(it)) out("activity " + it.getAction() + " " + it.getDataString()
                + (it.getExtras() == null ? "" : " " + it.getExtras()));
        }
        notifications();
        downloads();
    }

    private boolean own(Intent it) {
        return it.getComponent() != null && app.getPackageName().equals(it.getComponent().getPackageName());
    }

    /** The activity window's flags that the app sets and the screen-off (proximity) wake locks. */
    private void windowAndLocks(ShadowActivity sa) {
        int f = activity.get().getWindow().getAttributes().flags;
        String w = "window" + ((f & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0 ? " KEEP_SCREEN_ON" : "")
            + ((f & WindowManager.LayoutParams.FLAG_SECURE) != 0 ? " SECURE" : "")
            + (sa.getShowWhenLocked() || (f & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0 ? " show-when-locked" : "")
            + (sa.getTurnScreenOn() || (f & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0 ? " turn-screen-on" : "");
        if (w.equals("window")) w = "window -";
        if (!w.equals(window)) out(window = w);
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        if (wl != null && !wakeLocks.containsKey(wl) && (ReflectionHelpers.<Integer>getField(wl, "mFlags")
                & PowerManager.WAKE_LOCK_LEVEL_MASK) == PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) wakeLocks.put(wl, false);
        for (Map.Entry<PowerManager.WakeLock, Boolean> e : wakeLocks.entrySet()) {
            if (e.getKey().isHeld() == e.getValue()) continue;
            e.setValue(e.getKey().isHeld());
            out("wakelock " + shadowOf(e.getKey()).getTag() + (e.getValue() ? " held" : " released"));
        }
    }

    private void stop(String cls) {
        for (Class<?> c : new ArrayList<>(services.keySet())) {
            // The service is destroyed at once, even where Android would keep a stopped service
            // alive until its bound clients unbind, since bindings are not tracked here.
            if (c.getName().equals(cls)) services.remove(c).destroy();
        }
    }

    private void notifications() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Set<String> now = new HashSet<>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            String key = sbn.getTag() + "#" + sbn.getId();
            now.add(key);
            active.put(key, sbn);
            Notification n = sbn.getNotification();
            StringBuilder b = new StringBuilder("notify [").append(n.getChannelId()).append("] ").append(key)
                .append(" \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                .append("\" \"").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('"');
            if (n.actions != null) for (Notification.Action a : n.actions) b.append(" [").append(a.title).append(']');
            if (n.fullScreenIntent != null) b.append(" full-screen");
            if (n.getSmallIcon() != null) b.append(" icon ").append(app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
            String line = b.toString();
            if (!line.equals(shown.get(key))) { shown.put(key, line); out(line); }
        }
        for (String key : new ArrayList<>(shown.keySet())) {
            if (!now.contains(key)) { shown.remove(key); active.remove(key); out("cancel " + key); }
        }
    }

    private void downloads() {
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(DownloadManager.class));
        for (long id = 0; id <= downloads.size() + dm.getRequestCount() + 1; id++) {
            DownloadManager.Request r = dm.getRequest(id);
            if (r == null || !downloads.add(id)) continue;
            ShadowDownloadManager.ShadowRequest s = shadowOf(r);
            out("download " + s.getUri() + " -> " + s.getDestination() + " (" + s.getMimeType() + ", \"" + s.getTitle() + "\")");
        }
    }
}
