/*
 * Registers the app's push notification channels when the application process starts.
 */
package ir.zallemex.app;

import android.app.Application;

public class Blu3App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PushChannels.ensure(this);
    }
}
