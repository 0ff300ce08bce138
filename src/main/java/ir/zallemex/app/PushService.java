/*
 * Intercepts call-ended pushes to clear the matching incoming-call notification by its tag and
 * show nothing else; every other message goes to the Capacitor push handler unchanged.
 */
package ir.zallemex.app;

import android.app.NotificationManager;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String tag = data.get("tag");

        if ("done".equals(data.get("call_end")) && tag != null && tag.startsWith("call-")) {
            try {
                NotificationManager nm = getSystemService(NotificationManager.class);
                // Cancels the notification posted with this tag and id 0; the early return keeps
                // the parent from showing a notification for this message.
                if (nm != null) nm.cancel(tag, 0);
            } catch (Throwable ignored) {}
            return;
        }

        super.onMessageReceived(remoteMessage);
    }
}
