package ir.zallemex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startRegistersChannelsAndInterface() {
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(wv);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("call"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object js = shadowOf(a.getBridge().getWebView()).getJavascriptInterface("Blu3App");
        assertTrue(js instanceof MainActivity.Blu3Info);
    }
}
