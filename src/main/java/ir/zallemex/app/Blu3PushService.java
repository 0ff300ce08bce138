/*
 * Runs a foreground service that long-polls {origin}/api/push/poll with a bearer token and turns
 * each returned item into a system notification. set() stores the enabled flag, origin, token and
 * cursor in private preferences and starts or stops the service. onStartCommand starts one worker
 * thread running loop(), which reads those preferences on every pass and calls show() for each
 * item. The Boot receiver restarts the service after boot or an app update when it is still
 * enabled. onDestroy and the worker coordinate through the running flag and the live connection.
 */
package ir.zallemex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * پیک (poller) اعلانِ درون‌برنامه — یک کانالِ بدون-گوگل: سرویسِ پیش‌زمینه
 * با اعلانِ دائمی که به {origin}/api/push/poll گوش می‌دهد و هر رخداد را
 * مستقیم به‌عنوانِ اعلان نشان می‌دهد.
 */
public class Blu3PushService extends Service {
    /**
     * The preferences file holds the keys on, origin, token and cursor, which set(),
     * onStartCommand, loop() and Boot all read.
     */
    private static final String PREFS = "blu3_push";
    private static final String CHANNEL = "push_link";
    /**
     * The ongoing notification uses this id, while item notifications use id 0 with a tag, so the
     * two never replace each other.
     */
    private static final int NOTIF_ID = 2878;
    // بازهٔ تأخیرِ تلاشِ دوباره پس از شکستِ یک پویش
    private static final long BACKOFF_MIN = 2_000L;
    /**
     * Retry delays after a failed poll stay between 2 and 60 seconds.
     */
    private static final long BACKOFF_MAX = 60_000L;

    /**
     * Written by the main thread in onDestroy and read by the worker, so it is volatile.
     */
    private volatile boolean running;
    private volatile Thread worker;
    /**
     * The open poll connection, published so onDestroy can disconnect it and unblock a worker
     * stuck waiting on the server.
     */
    private volatile HttpURLConnection live;

    /**
     * فعال/غیرفعال‌سازی: توکن را در پرفرنسِ ساده (متنی) ذخیره می‌کند و
     * سرویس را بالا می‌آورد یا می‌خواباند. خروجی: متنِ خطا یا «» در موفقیت.
     */
    static String set(Context ctx, boolean on, String origin, String token) {
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
            // Disabling clears the token, so Boot and onStartCommand will not restart polling
            // until set() is called again with a token.
            if (!on) {
                p.edit().putBoolean("on", false).remove("token").apply();
                ctx.stopService(new Intent(ctx, Blu3PushService.class));
                return "";
            }
            // Only an origin starting with "http" and a non-empty token are accepted, and nothing
            // is stored on rejection.
            if (origin == null || !origin.startsWith("http") || token == null || token.isEmpty())
                return "نشانی یا توکن نیست";
            SharedPreferences.Editor e = p.edit().putBoolean("on", true)
                    .putString("origin", origin);
            // اگر توکن عوض شده، cursor هم پاک شود؛ همان توکن cursor را نگه می‌دارد.
            if (!token.equals(p.getString("token", ""))) e.putLong("cursor", -1L);
            e.putString("token", token).apply();
            // apply() updates the in-memory preferences at once, so the service started here
            // already sees the new origin and token.
            start(ctx);
            return "";
        } catch (Throwable t) {
            // Any failure, including a rejected service start, comes back as text instead of an
            // exception.
            String m = t.getMessage();
            return m == null ? "شروع نشد" : m;
        }
    }

    private static void start(Context ctx) {
        Intent i = new Intent(ctx, Blu3PushService.class);
        // On API 26 and above, a service started this way must call startForeground soon, which
        // onStartCommand does first.
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // startForeground runs before the enabled check, so the foreground obligation is met
            // even when the service stops right away.
            if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIF_ID, build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            else startForeground(NOTIF_ID, build());
        } catch (Throwable t) {
            // شروعِ سرویسِ پیش‌زمینه ممکن است رد شود
            stopSelf();
            return START_NOT_STICKY;
        }
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (!p.getBoolean("on", false) || p.getString("token", "").isEmpty()) {
            // حالتِ خاموش/نیمه‌ناقص: هیچ حلقه‌ای بالا نیاید
            stopSelf();
            return START_NOT_STICKY;
        }
        // Repeated start commands reuse a live worker, so only one poll loop runs at a time.
        if (worker == null || !worker.isAlive()) {
            running = true;
            worker = new Thread(this::loop, "blu3-push");
            worker.start();
        }
        return START_STICKY; // پس از کشته‌شدنِ سیستمی، دوباره بالا بیاید
    }

    @Override
    public void onDestroy() {
        // Clearing running first makes the worker's checks after a response or an exception leave
        // the loop instead of retrying.
        running = false;
        Thread w = worker;                 // روی متغیرِ محلی
        // The interrupt wakes the worker if it is sleeping out a backoff.
        if (w != null) w.interrupt();
        HttpURLConnection c = live;
        if (c != null) {                   // قطعِ اتصال بیرون از نخِ اصلی
            // Disconnecting makes a blocked getResponseCode or read throw, and the catch then sees
            // running is false and breaks.
            new Thread(() -> { try { c.disconnect(); } catch (Throwable ignored) {} }).start();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void loop() {
        final SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Starts at 50 seconds and drops to 25 for the rest of this loop once a long poll is cut
        // off.
        int wait = 50;                       // ثانیه‌های long-poll
        long backoff = 0;
        while (running) {
            String origin = p.getString("origin", "");
            String token = p.getString("token", "");
            if (!p.getBoolean("on", false) || token.isEmpty()) {
                // حالتِ خاموش: حلقه تمام شود
                break;
            }
            // A cursor of -1, set when the token changes, omits since so the server picks the
            // starting point.
            long since = p.getLong("cursor", -1);
            HttpURLConnection c = null;
            long tPoll = SystemClock.elapsedRealtime();
            try {
                // For example, with wait 50 and cursor 12 this gives
                // {origin}/api/push/poll?wait=50&since=12.
                String url = origin + "/api/push/poll?wait=" + wait
                        + (since >= 0 ? "&since=" + since : "");
                c = (HttpURLConnection) new URL(url).openConnection();
                live = c;
                c.setConnectTimeout(15_000);
                // The read timeout exceeds the server's wait by 15 seconds, 65 s for wait 50, so a
                // normal empty long poll returns before it fires.
                c.setReadTimeout((wait + 15) * 1000);
                c.setUseCaches(false);
                c.setRequestProperty("Authorization", "Bearer " + token);
                c.setRequestProperty("Accept", "application/json");
                int code = c.getResponseCode();
                // The service may have been destroyed while the request was blocked.
                if (!running) break;
                if (code == 401 || code == 403) {
                    // توکنِ حذف‌شده/نشست‌پایان‌یافته: کاربر باید دوباره فعال کند
                    p.edit().putBoolean("on", false).remove("token").apply();
                    break;
                }
                // Any other status goes to the catch and is retried with backoff.
                if (code != 200) throw new IllegalStateException("http " + code);
                JSONObject root = new JSONObject(read(c.getInputStream()));
                if (!root.optBoolean("on", false)) {       // سرور push را خاموش گزارش کرده
                    p.edit().putBoolean("on", false).apply();
                    break;
                }
                JSONArray items = root.optJSONArray("items");
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it != null) show(it);
                }
                // Items are shown before the cursor is saved, and if the response has no cursor
                // the old value is kept.
                p.edit().putLong("cursor", root.optLong("cursor", since)).apply();
                backoff = 0;
            } catch (Throwable t) {
                if (!running) break;
                // پویشِ بلندی که پس از دست‌کم ۲۰ ثانیه بی‌جواب بریده شد: از این
                // پس با ۲۵ ثانیه و بی‌تأخیر دوباره پویش شود.
                if (wait > 25 && SystemClock.elapsedRealtime() - tPoll >= 20_000L) {
                    wait = 25;
                    continue;
                }
                // خطای دیگر: تأخیرِ دوبرابرشونده میان تلاش‌ها
                backoff = Math.min(BACKOFF_MAX, Math.max(BACKOFF_MIN, backoff * 2));
                try { Thread.sleep(backoff); }
                catch (InterruptedException ignored) { break; }
            } finally {
                // Cleared on every pass, so onDestroy never disconnects a connection that is
                // already finished.
                live = null;
                if (c != null) {
                    try { c.disconnect(); } catch (Throwable ignored) {}
                }
            }
        }
        // stopSelf فقط وقتی که حلقه خودش تمام شده، نه پس از onDestroy
        boolean unexpected = running;
        running = false;
        if (unexpected) stopSelf();
    }

    /**
     * Reads the whole body as UTF-8, stopping once more than 1 MiB has been collected, and closes
     * the stream.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream src = in; ByteArrayOutputStream b = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = src.read(buf)) > 0) {
                b.write(buf, 0, n);
                if (b.size() > (1 << 20)) break;   // سقفِ حدودِ ۱MB برای بدنه
            }
            return b.toString(StandardCharsets.UTF_8.name());
        }
    }

    private void show(JSONObject it) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Items without a tag get one from their id, for example id 17 gives "q17", so repeats of
        // the same item map to one notification.
        String tag = it.optString("tag", "");
        if (tag.isEmpty()) tag = "q" + it.optLong("id");
        // A silent item only withdraws the shown notification with that tag and posts nothing.
        if (it.optInt("silent", 0) == 1) {
            // بی‌صدا: فقط اعلانِ بازِ همین tag بسته شود
            try { nm.cancel(tag, 0); } catch (Throwable ignored) {}
            return;
        }
        // اعلانی با همین tag هنوز نمایش داده می‌شود: دوباره نشان داده نشود
        try {
            // Only tagged notifications with id 0, the ones show() posts, count as duplicates.
            for (StatusBarNotification sb : nm.getActiveNotifications())
                if (sb.getId() == 0 && tag.equals(sb.getTag())) return;
        } catch (Throwable ignored) {}
        // Unknown or missing channel names fall back to the chat channel.
        String ch = it.optString("channel", PushChannels.CHAT);
        if (!PushChannels.CALL.equals(ch) && !PushChannels.NEWS.equals(ch)) ch = PushChannels.CHAT;
        PushChannels.ensure(this);
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // extraها به شکلِ پیامِ FCM: شناسهٔ پیام و بارِ data
        open.putExtra("google.message_id", "inhouse-" + it.optLong("id"));
        JSONObject d = it.optJSONObject("data");
        if (d != null) for (Iterator<String> k = d.keys(); k.hasNext();) {
            String key = k.next();
            open.putExtra(key, d.optString(key, ""));
        }
        // The request code is the id's low 31 bits, so items with different ids keep separate
        // pending intents, and FLAG_UPDATE_CURRENT refreshes the extras when a code repeats.
        PendingIntent pi = PendingIntent.getActivity(this, (int) (it.optLong("id") & 0x7fffffff),
                open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, ch) : new Notification.Builder(this);
        String txt = it.optString("body", "");
        b.setContentTitle(it.optString("title", "Blu3"))
                .setContentText(txt)
                .setStyle(new Notification.BigTextStyle().bigText(txt)) // متنِ بلند کوتاه نشه
                .setSmallIcon(PushChannels.CALL.equals(ch) ? R.drawable.ic_stat_call : R.drawable.ic_stat_push)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());
        // تماس: اعلانِ تمام‌صفحه
        if (PushChannels.CALL.equals(ch)) {
            // Call items also get a full-screen intent, which opens the same activity as tapping
            // the notification.
            b.setCategory(Notification.CATEGORY_CALL);
            b.setFullScreenIntent(pi, true);
        } else {
            if (PushChannels.CHAT.equals(ch)) b.setCategory(Notification.CATEGORY_MESSAGE);
        }
        // Before API 26 there are no channels, so priority and sound and vibration defaults are
        // set on each notification.
        if (Build.VERSION.SDK_INT < 26) {
            b.setPriority(PushChannels.NEWS.equals(ch) ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL);
        }
        try { nm.notify(tag, 0, b.build()); } catch (Throwable ignored) {}
    }

    private Notification build() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created only once, at minimum importance, so the ongoing notification
        // stays quiet.
        if (Build.VERSION.SDK_INT >= 26 && nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    "اتصالِ اعلان‌ها", NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            ch.setDescription("در روزهای قطعیِ اینترنت، اعلان‌ها را مستقیم از سرورِ Blu3 می‌گیرد. می‌توانی این یکی را پنهان کنی.");
            nm.createNotificationChannel(ch);
        }
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        b.setContentTitle("اعلان‌ها روشن است")
                .setContentText("دریافتِ اعلان از سرورِ Blu3 — بدونِ نیاز به گوگل")
                .setSmallIcon(R.drawable.ic_stat_push)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // Before API 26, minimum priority gives the same low visibility the channel gives on newer
        // versions.
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_MIN);
        return b.build();
    }

    /** استارتِ سرویس پس از بوت/به‌روزرسانی برنامه */
    public static class Boot extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent in) {
            // A null intent or any other action is ignored.
            String a = in == null ? null : in.getAction();
            if (Intent.ACTION_BOOT_COMPLETED.equals(a)
                    || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
                try {
                    SharedPreferences p = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
                    // The service is restarted only when it is enabled and a token is stored, the
                    // same check onStartCommand makes.
                    if (p.getBoolean("on", false) && !p.getString("token", "").isEmpty())
                        start(ctx);
                } catch (Throwable ignored) {}   // رد شدنِ استارت نادیده گرفته می‌شود
            }
        }
    }
}
