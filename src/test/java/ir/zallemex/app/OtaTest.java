/*
 * Tests the page-bundle update flow against AppServer. offer publishes a bundle containing one
 * index.html that names its version, optionally damaged. start destroys the previous activity,
 * launches a new one, waits for the "blu3-ota" thread and returns otaInfo. A bundle is downloaded
 * on one launch (pending) and served on the next (current). It is kept only if the page calls
 * otaReady (confirmed); otherwise the launch after that rolls back to the earlier bundle. fetches
 * counts successful downloads in the server's request log.
 */
package ir.zallemex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AppServer;

/** Job 2 against the stand-in of the app's server (run inside the network namespace). */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    /**
     * Unpacked bundles live under files/ota/<version>.
     */
    private final File ota = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ota");
    private ActivityController<MainActivity> last;
    private MainActivity.Blu3Info js;

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        AppServer.reset();
        stubs.Start.device();
    }

    @After
    public void tearDown() {
        if (last != null) last.pause().stop().destroy();
        AppServer.reset();
    }

    /** Offers a bundle whose page names its version. */
    private void offer(long version, boolean damaged) throws Exception {
        File d = Files.createTempDirectory("bundle").toFile();
        Files.writeString(new File(d, "index.html").toPath(), "<p>bundle " + version + "</p>");
        AppServer.offer(d, version, damaged);
    }

    /** Starts the app anew and waits for its update check; returns otaInfo. */
    private JSONObject start() throws Exception {
        if (last != null) last.pause().stop().destroy();
        last = Robolectric.buildActivity(MainActivity.class).setup();
        js = (MainActivity.Blu3Info) shadowOf(last.get().getBridge().getWebView()).getJavascriptInterface("Blu3App");
        // Each update-check thread gets up to 20 seconds to finish; if no such thread exists, the
        // loop ends at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("blu3-ota")) t.join(20_000);
        return new JSONObject(js.otaInfo());
    }

    private static long fetches(long version) {
        // Counts successful GET requests for the version's zip, working over a copy of the request
        // log.
        return new ArrayList<>(AppServer.requests).stream().filter(r -> r.startsWith("GET /api/ota/bundle/" + version + ".zip 200")).count();
    }

    private String served() {
        return last.get().getBridge().getServerBasePath();
    }

    @Test
    public void bundleIsDownloadedTriedConfirmedAndKept() throws Exception {
        offer(1, false);
        // The first launch only downloads and unpacks the bundle, leaving it pending.
        assertEquals(1, start().getLong("pending"));
        assertEquals("<p>bundle 1</p>", Files.readString(new File(ota, "1/index.html").toPath()));
        JSONObject i = start();
        // The second launch serves the bundle from its directory but leaves it unconfirmed until
        // the page calls otaReady.
        assertEquals(new File(ota, "1").getPath(), served());
        assertEquals(1, i.getLong("current"));
        assertEquals(0, i.getLong("confirmed"));
        js.otaReady();
        assertEquals(1, new JSONObject(js.otaInfo()).getLong("confirmed"));
        i = start();
        assertEquals(new File(ota, "1").getPath(), served());
        assertEquals(0, i.getLong("pending"));
        // The confirmed bundle is kept on later launches and downloaded only once.
        assertEquals(1, fetches(1));
    }

    @Test
    public void unconfirmedBundleRollsBackAndIsNotFetchedAgain() throws Exception {
        offer(1, false);
        start();
        start();
        js.otaReady();
        offer(2, false);
        assertEquals(2, start().getLong("pending"));
        // Bundle 2 is tried on this launch, but otaReady is never called for it.
        assertEquals(2, start().getLong("current"));
        JSONObject i = start();
        assertEquals(new File(ota, "1").getPath(), served());
        assertEquals(1, i.getLong("current"));
        assertEquals(0, i.getLong("pending"));
        // The launch after the untried confirmation rolls back to bundle 1, records 2 as failed,
        // deletes its directory and does not download it again.
        assertEquals(2, i.getLong("failed"));
        assertFalse(new File(ota, "2").exists());
        assertEquals(1, fetches(2));
    }

    @Test
    public void bundleWithWrongDigestIsRefused() throws Exception {
        // A damaged bundle fails its digest check: nothing stays pending, nothing is unpacked and
        // the current version stays 0.
        offer(1, true);
        JSONObject i = start();
        assertEquals(0, i.getLong("pending"));
        assertTrue(i.getString("error").contains("digest"));
        assertFalse(new File(ota, "1").exists());
        assertEquals(0, start().getLong("current"));
    }
}
