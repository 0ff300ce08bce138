/*
 * Registers the incoming-call, message and announcement notification channels in one batch, with
 * ring and vibration set only on the call channel and importance chosen per kind. Call it before
 * posting to these channel IDs; repeated calls are harmless.
 */
package ir.zallemex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import java.util.Arrays;

/**
 * Creates the three push notification channels: incoming calls, chat messages and news.
 */
final class PushChannels {

    static final String CALL = "call";
    static final String CHAT = "chat";
    static final String NEWS = "news";

    private PushChannels() {}

    static void ensure(Context ctx) {
        // Any exception below is swallowed, so a failure leaves the channels missing without
        // telling the caller.
        if (Build.VERSION.SDK_INT < 26) return; // pre-8.0: no notification channels

        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm == null) return;

            // CALL: IMPORTANCE_HIGH with the ringtone and a vibration pattern.
            NotificationChannel call = new NotificationChannel(
                    CALL,
                    "تماس‌های ورودی",
                    NotificationManager.IMPORTANCE_HIGH
            );
            call.setDescription("وقتی کسی با تو تماس می‌گیرد");
            // Once a channel exists, the platform keeps its importance, sound and vibration;
            // changing these values here does not affect installs that already created the
            // channel, only name and description are updated.
            call.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
            );
            call.enableVibration(true);
            // Pattern starts with 0 ms of delay, then vibrates 700 ms and pauses 500 ms, three
            // times over.
            call.setVibrationPattern(new long[]{0L, 700L, 500L, 700L, 500L, 700L});

            // CHAT: HIGH too.
            NotificationChannel chat = new NotificationChannel(
                    CHAT,
                    "پیام‌ها",
                    NotificationManager.IMPORTANCE_HIGH
            );
            chat.setDescription("پیام‌های تازه و تماس‌های بی‌پاسخ");
            chat.enableVibration(true);

            // NEWS: DEFAULT importance.
            NotificationChannel news = new NotificationChannel(
                    NEWS,
                    "اطلاع‌رسانی‌ها",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            news.setDescription("کیف پول، تمدید سرویس و خبرهای Blu3");

            // Creating all three in one call means an exception in the builder code above leaves
            // none of them registered.
            nm.createNotificationChannels(Arrays.asList(call, chat, news));
        } catch (Throwable ignored) {}
    }
}
