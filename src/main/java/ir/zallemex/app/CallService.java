/*
 * Keeps a call running as a foreground service: ACTION_START intents carry the call details into
 * fields, build the ongoing notification, move the service to the foreground and take CPU and
 * Wi-Fi locks, and ACTION_HANGUP intents from the notification's button end it. The leave URL,
 * token and room live in static fields so leaveCallAsync can send a single leave POST from the
 * hang-up path or when the task is removed. onDestroy clears the room and token, releases the
 * locks and removes the notification.
 */
package ir.zallemex.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Foreground service that keeps an ongoing call alive: shows the ongoing-call notification with a
 * hang-up action and holds CPU and Wi-Fi locks while the call lasts.
 */
public class CallService extends Service {

    static final String ACTION_START = "ir.zallemex.app.CALL_START";
    static final String ACTION_HANGUP = "ir.zallemex.app.CALL_HANGUP";

    static final String EXTRA_NAME = "name";
    static final String EXTRA_VIDEO = "video";
    static final String EXTRA_SINCE = "since";
    static final String EXTRA_LEAVE_URL = "leaveUrl";
    static final String EXTRA_TOKEN = "token";
    static final String EXTRA_ROOM = "room";

    private static final String CHANNEL = "call_ongoing";
    private static final int NOTIF_ID = 3233;
    /**
     * 4 h = 4 × 60 × 60 × 1000 = 14,400,000 ms; the CPU lock frees itself after this even if
     * release never runs.
     */
    private static final long MAX_HOLD_MS = 4 * 60 * 60 * 1000;

    private PowerManager.WakeLock cpu;
    private WifiManager.WifiLock wifi;
    private WifiManager.WifiLock wifiLl;

    /**
     * foreground and types record the last startForeground call, so it is repeated only when the
     * wanted service types change.
     */
    private boolean foreground;
    private int types = -1;
    private String name = "";
    private boolean video;
    private long since;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();

        // A hang-up intent carries no extras, so it never reaches the extra parsing below.
        if (ACTION_HANGUP.equals(action)) {
            // Let MainActivity hang up; if it can't, leave the call directly and stop.
            if (!MainActivity.hangupFromNotification()) {
                leaveCallAsync();
                stopSelf();
                return START_NOT_STICKY;
            }
            // safety net: if the hangup hasn't stopped the service within 3s, end it here so the
            // notification can't linger.
            Handler h = new Handler(Looper.getMainLooper());
            // stopSelf(startId) is ignored if a newer start arrived in the 3 s, so a call
            // restarted in that window is not stopped.
            h.postDelayed(() -> stopSelf(startId), 3000L);
            return START_NOT_STICKY;
        }

        // A null intent (for example a restart by the system) or an unknown action stops the
        // service instead of showing a notification without call details.
        if (!ACTION_START.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String n = intent.getStringExtra(EXTRA_NAME);
        name = n == null ? "" : n;
        video = intent.getBooleanExtra(EXTRA_VIDEO, false);
        since = intent.getLongExtra(EXTRA_SINCE, 0);
        String leave = intent.getStringExtra(EXTRA_LEAVE_URL);
        String token = intent.getStringExtra(EXTRA_TOKEN);
        String room = intent.getStringExtra(EXTRA_ROOM);
        // Missing or empty extras keep the previous values, so a restart intent that carries only
        // the name and since leaves the leave target intact.
        if (leave != null && !leave.isEmpty()) sLeaveUrl = leave;
        if (token != null && !token.isEmpty()) sToken = token;
        if (room != null && !room.isEmpty()) {
            sRoom = room;
            // Only a non-empty room resets sLeaving; without one, a leave already sent for this
            // call blocks any further leave.
            sLeaving.set(false); // a fresh call → a fresh leave is allowed again
        }

        Notification notification = build();
        int wanted = wantedTypes();

        try {
            // For example, if camera permission is granted mid video call, wanted goes from
            // MICROPHONE to MICROPHONE|CAMERA and the service re-enters the foreground with both
            // types; otherwise the notification is just reposted.
            if (!foreground || wanted != types) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    startForeground(NOTIF_ID, notification, wanted);
                } else {
                    startForeground(NOTIF_ID, notification);
                }
                foreground = true;
                types = wanted;
            } else {
                post(notification);
            }
        } catch (Throwable t) {
            // startForeground was refused: give up unless we are already in the foreground.
            if (!foreground) {
                stopSelf();
                return START_NOT_STICKY;
            }
            post(notification);
        }
        hold();
        return START_NOT_STICKY;
    }

    private int wantedTypes() {
        // Returns a bitmask built only from permissions held right now; an audio call with
        // microphone granted gives MICROPHONE alone, and a video call without camera permission
        // still gets no CAMERA bit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return 0; // pre-API-30: type not used
        int t = 0;
        if (granted(Manifest.permission.RECORD_AUDIO)) {
            t |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        if (video && granted(Manifest.permission.CAMERA)) {
            t |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
        return t;
    }

    private boolean granted(String perm) {
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    private Notification build() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only once; later calls find it and skip creation.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm != null &&
            nm.getNotificationChannel(CHANNEL) == null
        ) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "تماس در جریان", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setDescription("تا وقتی تماس برقرار است نمایش داده می‌شود");
            nm.createNotificationChannel(ch);
        }

        Intent openIntent = new Intent(this, MainActivity.class);
        // Request codes 0 and 2 keep the open and hang-up PendingIntents distinct; FLAG_IMMUTABLE
        // is required for PendingIntents from API 31.
        PendingIntent open = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent hangup = new Intent(this, CallService.class).setAction(ACTION_HANGUP);
        PendingIntent hang = PendingIntent.getService(
            this,
            2,
            hangup,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL)
            : new Notification.Builder(this);
        b
            .setContentTitle(video ? "تماس تصویری در جریان" : "تماس صوتی در جریان")
            .setContentText(name.isEmpty() ? "Blu3" : name)
            .setSmallIcon(R.drawable.ic_stat_call)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_CALL)
            .addAction(new Notification.Action.Builder(null, "پایان تماس", hang).build());

        // With since > 0 the notification shows a chronometer counting from since; with 0 it shows
        // no time at all.
        if (since > 0) {
            b.setWhen(since).setShowWhen(true).setUsesChronometer(true);
        } else {
            b.setShowWhen(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 the system may delay showing a foreground-service notification; this
            // asks for it to appear at once.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    private void post(Notification n) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, n);
        } catch (Throwable ignored) {}
    }

    /**
     * Safe to call on every start: locks are created once, are not reference counted so one
     * release frees them, and are re-acquired only when not held, for example after the 4-hour CPU
     * timeout.
     */
    private void hold() {
        try {
            if (cpu == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "blu3:call");
                cpu.setReferenceCounted(false);
            }
            if (!cpu.isHeld()) cpu.acquire(MAX_HOLD_MS);
        } catch (Throwable ignored) {}
        try {
            if (wifi == null) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // From API 34 only the low-latency mode is used; on API 29 to 33 a second
                // low-latency lock is held alongside the high-performance one.
                int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifi = wm.createWifiLock(mode, "blu3:call");
                wifi.setReferenceCounted(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    wifiLl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "blu3:call-ll");
                    wifiLl.setReferenceCounted(false);
                }
            }
            if (!wifi.isHeld()) wifi.acquire();
            if (wifiLl != null && !wifiLl.isHeld()) wifiLl.acquire();
        } catch (Throwable ignored) {}
    }

    private void release() {
        // Each lock is released in its own try so a failure on one does not leave the others held.
        try {
            if (cpu != null && cpu.isHeld()) cpu.release();
        } catch (Throwable ignored) {}
        try {
            if (wifi != null && wifi.isHeld()) wifi.release();
        } catch (Throwable ignored) {}
        try {
            if (wifiLl != null && wifiLl.isHeld()) wifiLl.release();
        } catch (Throwable ignored) {}
    }

    // Leave-request state taken from the call intent. Static so leaveCallAsync can run without a
    // service instance; volatile for cross-thread visibility. The leave thread never writes these.
    private static volatile String sLeaveUrl;
    private static volatile String sToken;
    private static volatile String sRoom;
    private static final AtomicBoolean sLeaving = new AtomicBoolean();

    /**
     * Fire-and-forget POST telling the server that we are leaving the room, sent at most once per
     * call. Failures are ignored.
     */
    static void leaveCallAsync() {
        // The statics are copied into locals first, so onDestroy nulling sRoom and sToken later
        // cannot affect a request already under way.
        String url = sLeaveUrl;
        String token = sToken;
        String room = sRoom;
        if (url == null || room == null || room.isEmpty()) return;
        // compareAndSet lets exactly one caller through per call, even if hang-up and task removal
        // both trigger a leave.
        if (!sLeaving.compareAndSet(false, true)) return;

        new Thread(
            () -> {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    // Connect and read each time out after 4000 ms, so a dead server ties up the
                    // thread for at most about 8 s.
                    c.setConnectTimeout(4000);
                    c.setReadTimeout(4000);
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    if (token != null && !token.isEmpty()) {
                        c.setRequestProperty("Authorization", "Bearer " + token);
                    }
                    // Backslashes and double quotes are removed so the room cannot end the JSON
                    // string early; a room a"b is sent as {"room":"ab"}.
                    String payload = "{\"room\":\"" + room.replace("\\", "").replace("\"", "") + "\"}";
                    try (OutputStream os = c.getOutputStream()) {
                        os.write(payload.getBytes(StandardCharsets.UTF_8));
                    }
                    // Reading the response code makes the request actually complete; the code
                    // itself is discarded.
                    c.getResponseCode();
                } catch (Throwable ignored) {} finally {
                    if (c != null) c.disconnect();
                }
            },
            "blu3-call-leave"
        ).start();
    }

    /**
     * User swiped the app out of recents mid-call: send the leave request and stop the service
     * after a short grace.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        leaveCallAsync();
        Handler h = new Handler(Looper.getMainLooper());
        // The 2500 ms delay gives the leave thread time to start before the service stops itself.
        h.postDelayed(this::stopSelf, 2500L);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // sLeaveUrl is kept, but with sRoom null any later leaveCallAsync returns without sending.
        sRoom = null;
        sToken = null;
        release();
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {}
        foreground = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
}
