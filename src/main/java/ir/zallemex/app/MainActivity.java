/*
 * Hosts the Capacitor web view and connects the page to native Android features. At creation it
 * wires a download handler, an interface object exposed to page JavaScript as Blu3App, and CSS
 * variables that carry the system-bar and cutout insets. View and share intents are parsed; shared
 * files are copied into a cache folder on a background thread, and the page is then signalled with
 * a window event so it pulls the data through read-once take methods. The inner interface class
 * streams saves into shared storage, starts, stops and reports the VPN through Blu3VpnService and
 * Blu3Engine, controls call-related window behaviour, and opens settings screens. VPN consent is a
 * round trip: the start methods park the request in fields, launch the system consent screen, and
 * onActivityResult replays the parked request.
 */
package ir.zallemex.app;

import android.app.PictureInPictureParams;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Request code for the VPN consent screen; onActivityResult uses it to tell that result apart
     * from the results it passes on to super.
     */
    private static final int REQ_VPN = 33027;
    /**
     * Set by callPip on the JavaScript bridge thread and read on the UI thread by applyPipParams
     * and onUserLeaveHint, hence volatile.
     */
    private volatile boolean pipWanted = false;
    /**
     * Created lazily by applyProximity and made non-reference-counted, so one release drops it no
     * matter how often it was acquired.
     */
    private android.os.PowerManager.WakeLock proximity;
    /**
     * What the page asked for through callProximity; the lock is held only while this and resumed
     * are both true.
     */
    private volatile boolean proximityWanted = false;
    private boolean resumed = false;

    /**
     * On API 31 and up, auto-enter follows pipWanted, so the system enters picture-in-picture by
     * itself when the user leaves. On API 26 to 30 this only sets the aspect ratio and
     * onUserLeaveHint does the entering. Below 26 it does nothing.
     */
    private void applyPipParams() {
        if (android.os.Build.VERSION.SDK_INT < 26) return;
        try {
            // A 9:16 ratio gives a portrait window.
            PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                .setAspectRatio(new android.util.Rational(9, 16));
            if (android.os.Build.VERSION.SDK_INT >= 31) b.setAutoEnterEnabled(pipWanted);
            setPictureInPictureParams(b.build());
        } catch (Throwable ignored) {}
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Entry is done by hand only on API 26 to 30, which lack auto-enter; on 31 and up the
        // auto-enter flag set by applyPipParams already covers it.
        if (pipWanted && android.os.Build.VERSION.SDK_INT >= 26 && android.os.Build.VERSION.SDK_INT < 31) {
            try { enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new android.util.Rational(9, 16)).build()); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        // The boolean concatenates to the JavaScript literal true or false, so the page receives a
        // 'blu3:pip' CustomEvent whose detail is the new mode.
        try { getBridge().getWebView().evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('blu3:pip',{detail:" + inPip + "}))", null); } catch (Throwable ignored) {}
    }

    private void releaseProximity() {
        // RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY defers the release until the sensor reports nothing
        // close, so the screen stays off while the phone is still at the ear.
        try { if (proximity != null && proximity.isHeld()) proximity.release(android.os.PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY); } catch (Throwable ignored) {}
    }

    /**
     * Brings the lock in line with proximityWanted && resumed. It is called from onResume and, on
     * the UI thread, from callProximity; onPause releases the lock directly.
     */
    private void applyProximity() {
        try {
            if (proximityWanted && resumed) {
                android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
                // On devices without the proximity screen-off level, the request is silently
                // ignored.
                if (pm == null || !pm.isWakeLockLevelSupported(android.os.PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
                if (proximity == null) {
                    proximity = pm.newWakeLock(android.os.PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "blu3:proximity");
                    proximity.setReferenceCounted(false);
                }
                // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms, which is four hours.
                if (!proximity.isHeld()) proximity.acquire(4 * 60 * 60 * 1000L);
            } else releaseProximity();
        } catch (Throwable ignored) {}
    }

    @Override
    public void onResume() { super.onResume(); resumed = true; applyProximity(); }

    @Override
    public void onPause() { resumed = false; releaseProximity(); super.onPause(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, which is where BridgeActivity builds the bridge that
        // getBridge() returns below.
        Blu3Ota.beforeBridge(this);
        super.onCreate(savedInstanceState);
        // Receives the application context, so the asynchronous check holds no reference to this
        // activity.
        Blu3Ota.checkAsync(this.getApplicationContext());
        // Replaced on every create, so hangupFromNotification reaches the newest instance without
        // keeping a destroyed one alive.
        current = new java.lang.ref.WeakReference<>(this);
        try {
            WebView wv = getBridge().getWebView();
            // Every web view download goes to download(url); the user agent, content disposition,
            // MIME type and length are dropped.
            wv.setDownloadListener((url, ua, cd, mime, len) -> download(url));
            // Page scripts see this object as window.Blu3App. WebView calls interface methods on a
            // background thread, which is why many of them post their work with runOnUiThread.
            wv.addJavascriptInterface(new Blu3Info(), "Blu3App");
            feedSafeAreasToCss(wv);
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // Passing false means the renderer keeps the important priority even while the
                // view is not visible.
                wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
            }
        } catch (Exception ignored) {}
        // The launch intent is handled only on a fresh start. A restore from saved state, or a
        // launch from recents that would replay an old intent, is skipped; handleIncoming also
        // swaps the stored intent for a plain MAIN one.
        if (savedInstanceState == null && (getIntent().getFlags() & android.content.Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            handleIncoming(getIntent());
        }
    }

    /**
     * Filled by handleIncoming or its copy thread and emptied by shareTake or linkTake. Because
     * these are static, a value stays pending across activity recreation within the process.
     */
    private static volatile String pendingShare;
    private static volatile String pendingLink;
    /**
     * 600 × 1024 × 1024 = 629,145,600 bytes, the limit for each shared file, checked both against
     * the declared size and while copying.
     */
    private static final long SHARE_MAX = 600L * 1024 * 1024;

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current until handleIncoming replaces it with a bare MAIN
        // intent.
        setIntent(intent);
        handleIncoming(intent);
    }

    /**
     * Fires a plain Event on window. WebView must be driven from the UI thread, and callers such
     * as the share copy thread are not on it. The name is placed inside a quoted JavaScript
     * string, so callers pass fixed names only.
     */
    private void notifyPage(String eventName) {
        runOnUiThread(() -> {
            try {
                getBridge().getWebView().evaluateJavascript(
                    "window.dispatchEvent(new Event('" + eventName + "'))", null);
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Prefers the provider's DISPLAY_NAME, then the last path segment, then "file". For example, a
     * content URI ending in /docs/42 whose provider has no display name yields "42". SIZE is
     * requested but only column 0 is read.
     */
    private String sharedName(android.net.Uri u) {
        try (android.database.Cursor c = getContentResolver().query(u,
            new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE},
            null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String n = c.getString(0);
                if (n != null && !n.isEmpty()) return n;
            }
        } catch (Throwable ignored) {}
        String seg = u.getLastPathSegment();
        return seg == null || seg.isEmpty() ? "file" : seg;
    }

    /**
     * Returns -1 when the provider gives no size or the query fails. Since -1 never exceeds
     * SHARE_MAX, files of unknown size are still copied and the cap is enforced during the copy.
     */
    private long sharedSize(android.net.Uri u) {
        try (android.database.Cursor c = getContentResolver().query(u,
            new String[]{android.provider.OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Throwable ignored) {}
        return -1;
    }

    /**
     * Cache for ownAuthorities; it stays null until the first share is processed.
     */
    private java.util.Set<String> ownAuth;

    /**
     * Collects this app's content provider authorities, so shared URIs served by the app itself
     * are refused. One provider entry can list several authorities separated by ';'. If the
     * package declares no providers, the array is null, the loop throws, and the catch leaves only
     * the fileprovider name, which is added in every case.
     */
    private java.util.Set<String> ownAuthorities() {
        if (ownAuth != null) return ownAuth;
        java.util.Set<String> s = new java.util.HashSet<>();
        try {
            for (android.content.pm.ProviderInfo p : getPackageManager()
                    .getPackageInfo(getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers) {
                if (p.authority != null) for (String a : p.authority.split(";")) s.add(a);
            }
        } catch (Throwable ignored) {}
        s.add(getPackageName() + ".fileprovider");
        ownAuth = s;
        return s;
    }

    /**
     * Handles two intent kinds. ACTION_VIEW stores a matching link and returns. SEND or
     * SEND_MULTIPLE gathers stream URIs, text and subject, then copies the files off the UI
     * thread. Any other action is ignored.
     */
    private void handleIncoming(android.content.Intent it) {
        if (it == null) return;
        String action = it.getAction();
        if (android.content.Intent.ACTION_VIEW.equals(action) && it.getData() != null) {
            String url = it.getData().toString();
            // Only URLs that start with the fixed https prefix are kept and announced; others are
            // dropped without notice, though the intent is still reset below.
            if (url.startsWith("https://chat.example/")) { pendingLink = url; notifyPage("blu3:link"); }
            // A bare MAIN intent replaces this one, so a later getIntent, for example after
            // recreation, cannot process the link a second time.
            setIntent(new android.content.Intent(this, MainActivity.class).setAction(android.content.Intent.ACTION_MAIN));
            return;
        }
        if (!android.content.Intent.ACTION_SEND.equals(action)
                && !android.content.Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
        java.util.ArrayList<android.net.Uri> uris = new java.util.ArrayList<>();
        try {
            if (android.content.Intent.ACTION_SEND.equals(action)) {
                android.net.Uri single = it.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
                if (single != null) uris.add(single);
            } else {
                java.util.ArrayList<android.net.Uri> many =
                    it.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM);
                if (many != null) uris.addAll(many);
            }
            // ClipData is read only when EXTRA_STREAM gave nothing, so a sender that fills both
            // does not get its files copied twice.
            if (uris.isEmpty() && it.getClipData() != null) {
                for (int i = 0; i < it.getClipData().getItemCount(); i++) {
                    android.net.Uri u = it.getClipData().getItemAt(i).getUri();
                    if (u != null) uris.add(u);
                }
            }
        } catch (Throwable ignored) {}
        // Text is read as a CharSequence because senders may put styled text there; a missing
        // value becomes "". A null subject is turned into "" when the JSON is built.
        CharSequence cs = it.getCharSequenceExtra(android.content.Intent.EXTRA_TEXT);
        String text = cs == null ? "" : cs.toString();
        String subject = it.getStringExtra(android.content.Intent.EXTRA_SUBJECT);
        setIntent(new android.content.Intent(this, MainActivity.class).setAction(android.content.Intent.ACTION_MAIN));

        // Copy shared content into the cache so the page can pick it up via shareTake()
        new Thread(() -> {
            try {
                // Each new share first empties the staging folder, which removes files from an
                // earlier share that the page never cleared.
                java.io.File dir = new java.io.File(getCacheDir(), "share");
                java.io.File[] old = dir.listFiles();
                if (old != null) for (java.io.File f : old) f.delete();
                dir.mkdirs();
                org.json.JSONArray files = new org.json.JSONArray();
                int kept = 0, skipped = 0;
                for (android.net.Uri uri : uris) {
                    // kept counts only successful copies, so failures do not use up slots. With 25
                    // valid URIs, 20 are copied and skipped ends at 5.
                    if (kept >= 20) { skipped++; continue; }
                    String authority = uri.getAuthority();
                    // Only content: URIs from other apps' authorities pass. file: URIs, URIs
                    // without an authority, and the app's own providers are logged and counted as
                    // skipped.
                    if (!"content".equals(uri.getScheme())
                            || authority == null || ownAuthorities().contains(authority)) {
                        android.util.Log.w("Blu3Share", "refused " + uri.getScheme() + "://" + authority);
                        skipped++;
                        continue;
                    }
                    String name = sharedName(uri);
                    String type = getContentResolver().getType(uri);
                    long declared = sharedSize(uri);
                    // The declared size lets a file that is too large be skipped without opening
                    // it; an unknown size of -1 passes on to the capped copy.
                    if (declared > SHARE_MAX) { skipped++; continue; }
                    // The kept index keeps names unique when two files share a display name. The
                    // pattern turns backslash, slash, colon, * ? " < > | # % and control
                    // characters into _, so "a/b:c.txt" at index 0 becomes "0-a_b_c.txt".
                    java.io.File out = new java.io.File(dir, kept + "-" +
                        name.replaceAll("[\\\\/:*?\"<>|#%\\x00-\\x1f]", "_"));
                    long total = 0;
                    try (java.io.InputStream in = getContentResolver().openInputStream(uri);
                         java.io.OutputStream os = new java.io.FileOutputStream(out)) {
                        if (in == null) throw new java.io.IOException("no stream");
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        // The running total enforces SHARE_MAX even when the declared size was
                        // missing or wrong; going over it throws, and the catch removes the
                        // partial file.
                        while ((n = in.read(buf)) > 0) {
                            total += n;
                            if (total > SHARE_MAX) throw new java.io.IOException("too big");
                            os.write(buf, 0, n);
                        }
                    } catch (Throwable e) {
                        android.util.Log.w("Blu3Share", "copy failed: " + e);
                        out.delete();
                        skipped++;
                        continue;
                    }
                    // The entry holds the cache path, the original display name rather than the
                    // sanitised one, the MIME type or "", and the byte count actually copied.
                    org.json.JSONObject f = new org.json.JSONObject();
                    f.put("path", out.getAbsolutePath());
                    f.put("name", name);
                    f.put("mime", type != null ? type : "");
                    f.put("size", total);
                    files.put(f);
                    kept++;
                }
                // The result has the shape {files:[...], text, subject, skipped}. A share the page
                // has not yet taken is overwritten.
                org.json.JSONObject r = new org.json.JSONObject();
                r.put("files", files);
                r.put("text", text);
                r.put("subject", subject != null ? subject : "");
                r.put("skipped", skipped);
                // pendingShare is set before the event fires, so a 'blu3:share' listener that
                // calls shareTake finds it.
                pendingShare = r.toString();
                notifyPage("blu3:share");
            } catch (Throwable ignored) {}
        }).start();
    }

    /**
     * Feeds the combined system-bar and cutout insets into the CSS variables --sat, --sab, --sal
     * and --sar on the root element. Pixels are divided by density to give CSS pixels: a 96 px top
     * inset at density 3.0 becomes "32.0px".
     */
    private void feedSafeAreasToCss(WebView wv) {
        final float d = getResources().getDisplayMetrics().density;
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(wv, (v, insets) -> {
            androidx.core.graphics.Insets b = insets.getInsets(
                androidx.core.view.WindowInsetsCompat.Type.systemBars()
                | androidx.core.view.WindowInsetsCompat.Type.displayCutout());
            final String css = "(function(s){s.setProperty('--sat','" + (b.top / d)
                + "px');s.setProperty('--sab','" + (b.bottom / d)
                + "px');s.setProperty('--sal','" + (b.left / d)
                + "px');s.setProperty('--sar','" + (b.right / d) + "px');})(document.documentElement.style)";
            // Posting to the view runs the script on the view's thread after the inset pass
            // finishes.
            v.post(() -> { try { ((WebView) v).evaluateJavascript(css, null); } catch (Throwable ignored) {} });
            // The insets are returned unconsumed, so the default inset handling still runs.
            return insets;
        });
        // Triggers the first inset dispatch now instead of waiting for the next layout change.
        androidx.core.view.ViewCompat.requestApplyInsets(wv);
    }

    /**
     * Starts Blu3VpnService with the single-config extras; a null label or probe host is sent as
     * "". From API 26 a foreground-service start is used because plain background service starts
     * are restricted there.
     */
    private void launchVpn(String cfg, int socksPort, String label, String probeHost) {
        android.content.Intent i = new android.content.Intent(this, Blu3VpnService.class)
            .setAction(Blu3VpnService.ACTION_START)
            .putExtra(Blu3VpnService.EXTRA_CONFIG, cfg)
            .putExtra(Blu3VpnService.EXTRA_SOCKS_PORT, socksPort)
            .putExtra(Blu3VpnService.EXTRA_LABEL, label == null ? "" : label)
            .putExtra(Blu3VpnService.EXTRA_PROBE_HOST, probeHost == null ? "" : probeHost);
        if (android.os.Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
    }

    /**
     * The second start path passes the entire start description as one JSON extra.
     */
    private void launchVpn2(String startJson) {
        android.content.Intent i = new android.content.Intent(this, Blu3VpnService.class)
            .setAction(Blu3VpnService.ACTION_START2)
            .putExtra(Blu3VpnService.EXTRA_JSON, startJson);
        if (android.os.Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
    }

    /**
     * These fields park a VPN request while the consent screen is open. Each start path clears the
     * other's field, so at most one of pendingConfig and pendingStart2 is set.
     */
    private int pendingPort;
    private String pendingLabel;
    private String pendingProbe = "";
    private String pendingConfig;
    private String pendingStart2;
    /**
     * Written on the UI thread when the consent screen cannot be opened and read by vpnDiag on the
     * bridge thread, hence volatile.
     */
    private volatile String consentError;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        if (requestCode == REQ_VPN) {
            // The parked values are taken and cleared first, so each result launches at most once.
            // The JSON path wins if both are somehow set, and a declined consent drops the request
            // silently.
            String config = pendingConfig, start2 = pendingStart2;
            pendingConfig = null; pendingStart2 = null;
            if (resultCode == RESULT_OK && start2 != null) {
                launchVpn2(start2);
            } else if (resultCode == RESULT_OK && config != null) {
                launchVpn(config, pendingPort, pendingLabel, pendingProbe);
            }
            return;
        }
        // Codes other than REQ_VPN go to BridgeActivity, which passes them on to its plugins.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * The object exposed to page JavaScript as Blu3App. A save runs as saveStart, then any number
     * of saveChunk calls, then saveFinish, or saveAbort instead. The save state lives in the
     * fields below, so only one save can be in progress, and saveStart discards any unfinished
     * one. Error returns are user-facing messages.
     */
    public class Blu3Info {
        /**
         * Request code for the WRITE_EXTERNAL_STORAGE prompt shown on the pre-API-29 save path.
         */
        private final int REQ_STORAGE = 33028;
        private java.io.OutputStream saveOut;
        /**
         * During an active save, saveItem is set on the MediaStore path (API 29+) and saveFile on
         * the direct-file path; closeSave uses whichever is set to remove the partial output.
         */
        private android.net.Uri saveItem;
        private java.io.File saveFile;
        /**
         * Counts decoded bytes, so saveFinish can refuse an empty file.
         */
        private long saveBytes;
        private String saveName;
        private String saveMime;
        /**
         * An empty string means no error; saveChunk and saveFinish keep an earlier message instead
         * of overwriting it with a generic one.
         */
        private String saveErr = "";

        @android.webkit.JavascriptInterface public void otaReady() { Blu3Ota.ready(getApplicationContext()); }
        @android.webkit.JavascriptInterface public String otaInfo() { return Blu3Ota.info(getApplicationContext()); }

        /**
         * Read-once: returns the pending share JSON and clears it, and returns "" when nothing is
         * pending.
         */
        @android.webkit.JavascriptInterface public String shareTake() {
            String s = pendingShare; pendingShare = null; return s == null ? "" : s;
        }
        @android.webkit.JavascriptInterface public String linkTake() {
            String s = pendingLink; pendingLink = null; return s == null ? "" : s;
        }
        /**
         * Lets the page delete the staged copies after it has used them; the folder itself stays.
         */
        @android.webkit.JavascriptInterface public void shareClear() {
            java.io.File dir = new java.io.File(getCacheDir(), "share");
            java.io.File[] old = dir.listFiles();
            if (old != null) for (java.io.File f : old) f.delete();
        }

        @android.webkit.JavascriptInterface public String saveError() {
            return saveErr == null ? "" : saveErr;
        }

        /**
         * Closes the stream and deletes the partial output.
         */
        @android.webkit.JavascriptInterface public void saveAbort() { closeSave(true); }

        /**
         * Always closes the stream and clears the item and file fields. With delete set, it also
         * removes the unfinished MediaStore row or partial file; every failure path and saveStart
         * call it with true.
         */
        private void closeSave(boolean delete) {
            try { if (saveOut != null) saveOut.close(); } catch (Throwable ignored) {}
            saveOut = null;
            if (delete) {
                try { if (saveItem != null) getContentResolver().delete(saveItem, null, null); } catch (Throwable ignored) {}
                try { if (saveFile != null) saveFile.delete(); } catch (Throwable ignored) {}
            }
            saveItem = null; saveFile = null;
        }

        @android.webkit.JavascriptInterface
        public boolean saveStart(String filename, String mime) {
            closeSave(true);
            saveErr = ""; saveBytes = 0;
            // A missing name becomes blu3-<current millis>. Slashes and backslashes turn into _,
            // so "a/b.png" is saved as "a_b.png" and cannot point into a subfolder.
            saveName = (filename == null || filename.isEmpty())
                ? "blu3-" + System.currentTimeMillis()
                : filename.replaceAll("[/\\\\]", "_");
            saveMime = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
            boolean isImg = saveMime.startsWith("image/");
            boolean isVid = saveMime.startsWith("video/");
            String relDir = isImg ? android.os.Environment.DIRECTORY_PICTURES :
                            isVid ? android.os.Environment.DIRECTORY_MOVIES : android.os.Environment.DIRECTORY_DOWNLOADS;
            try {
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    android.content.ContentValues cv = new android.content.ContentValues();
                    cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, saveName);
                    cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, saveMime);
                    cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, relDir + "/Blu3");
                    // IS_PENDING = 1 keeps the new item hidden from other apps until saveFinish
                    // clears it.
                    cv.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);
                    android.net.Uri col = isImg ? android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : isVid ? android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    saveItem = getContentResolver().insert(col, cv);
                    if (saveItem == null) { saveErr = "ذخیره ناموفق بود"; return false; }
                    saveOut = getContentResolver().openOutputStream(saveItem);
                    if (saveOut == null) { closeSave(true); saveErr = "ذخیره ناموفق بود"; return false; }
                    return true;
                }
                // Before API 29, writing the public directory needs WRITE_EXTERNAL_STORAGE. When
                // it is missing, the prompt is shown asynchronously and false is returned with a
                // message asking the user to tap save again, so the page must call saveStart again
                // once permission is granted.
                if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(() -> {
                        try { requestPermissions(
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE); }
                        catch (Throwable ignored) {}
                    });
                    saveErr = "برای ذخیره، اجازهٔ دسترسی به حافظه را بده و دوباره «ذخیره» را بزن";
                    return false;
                }
                java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(relDir);
                if (!dir.exists()) dir.mkdirs();
                java.io.File f = new java.io.File(dir, saveName);
                String base = saveName, ext = "";
                int dot = saveName.lastIndexOf('.');
                // dot > 0 keeps a name that starts with a dot, such as ".nomedia", whole as the
                // base.
                if (dot > 0) { base = saveName.substring(0, dot); ext = saveName.substring(dot); }
                int n = 1;
                // An existing "x.jpg" leads to "x (1).jpg", then "x (2).jpg", and so on, trying
                // suffixes up to 999.
                while (f.exists() && n < 1000) { f = new java.io.File(dir, base + " (" + n + ")" + ext); n++; }
                saveFile = f;
                saveOut = new java.io.FileOutputStream(f);
                return true;
            } catch (SecurityException e) {
                closeSave(true);
                saveErr = "اجازهٔ ذخیره در گالری داده نشده";
                return false;
            } catch (Throwable e) {
                closeSave(true);
                saveErr = "ذخیره ناموفق بود";
                return false;
            }
        }

        @android.webkit.JavascriptInterface
        public boolean saveChunk(String b64) {
            try {
                if (saveOut == null) { if (saveErr.isEmpty()) saveErr = "ذخیره ناموفق بود"; return false; }
                byte[] b = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
                saveOut.write(b);
                saveBytes += b.length;
                return true;
            } catch (Throwable e) {
                closeSave(true);
                saveErr = "ذخیره ناموفق بود — فضای خالیِ گوشی کافی است؟";
                return false;
            }
        }

        @android.webkit.JavascriptInterface
        public String saveFinish() {
            try {
                if (saveOut == null) return saveErr.isEmpty() ? "چیزی برای ذخیره نبود" : saveErr;
                if (saveBytes == 0) { closeSave(true); return "فایل خالی بود"; }
                saveOut.close(); saveOut = null;
                if (saveItem != null) {
                    android.content.ContentValues cv = new android.content.ContentValues();
                    cv.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(saveItem, cv, null, null);
                } else if (saveFile != null) {
                    sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        android.net.Uri.fromFile(saveFile)));
                }
                // The fields are cleared without deleting anything, so a later saveStart leaves
                // the finished file in place.
                saveItem = null; saveFile = null;
                return "";
            } catch (SecurityException e) {
                closeSave(true);
                return "اجازهٔ ذخیره در گالری داده نشده";
            } catch (Throwable e) {
                closeSave(true);
                return "ذخیره ناموفق بود";
            }
        }

        @android.webkit.JavascriptInterface
        public String installer() {
            try {
                android.content.pm.PackageManager pm = getPackageManager();
                String src;
                if (android.os.Build.VERSION.SDK_INT >= 30) {
                    src = pm.getInstallSourceInfo(getPackageName()).getInstallingPackageName();
                } else {
                    src = pm.getInstallerPackageName(getPackageName());
                }
                return src == null ? "" : src;
            } catch (Exception e) { return ""; }
        }

        @android.webkit.JavascriptInterface
        public String signature() {
            try {
                android.content.pm.PackageManager pm = getPackageManager();
                android.content.pm.Signature[] sigs;
                if (android.os.Build.VERSION.SDK_INT >= 28) {
                    android.content.pm.SigningInfo si = pm.getPackageInfo(getPackageName(),
                        android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                    sigs = si.hasMultipleSigners() ? si.getApkContentsSigners()
                                                   : si.getSigningCertificateHistory();
                } else {
                    sigs = pm.getPackageInfo(getPackageName(),
                        android.content.pm.PackageManager.GET_SIGNATURES).signatures;
                }
                if (sigs == null || sigs.length == 0) return "";
                byte[] h = java.security.MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray());
                StringBuilder sb = new StringBuilder();
                // %02x formats a negative byte as unsigned, so the byte -1 becomes "ff" and each
                // byte always yields two characters.
                for (byte x : h) sb.append(String.format("%02x", x));
                return sb.toString();
            } catch (Exception e) { return ""; }
        }

        @android.webkit.JavascriptInterface
        public void secureOn() {
            runOnUiThread(() -> {
                try { getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                    android.view.WindowManager.LayoutParams.FLAG_SECURE); }
                catch (Exception ignored) {}
            });
        }

        @android.webkit.JavascriptInterface
        public void secureOff() {
            runOnUiThread(() -> {
                try { getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE); }
                catch (Exception ignored) {}
            });
        }

        @android.webkit.JavascriptInterface
        public String vpnStart(String config, int socksPort, String label, String probeHost) {
            try {
                if (config == null || config.isEmpty()) return "کانفیگی داده نشد";
                android.content.Intent consent = android.net.VpnService.prepare(MainActivity.this);
                if (consent != null) {
                    pendingStart2 = null; consentError = null;
                    pendingConfig = config; pendingPort = socksPort; pendingLabel = label; pendingProbe = probeHost;
                    runOnUiThread(() -> {
                        try { startActivityForResult(consent, REQ_VPN); }
                        catch (Exception e) { pendingConfig = null; consentError = e.getMessage() == null ? "اجازهٔ VPN باز نشد" : e.getMessage(); }
                    });
                    return "consent";
                }
                launchVpn(config, socksPort, label, probeHost);
                return "";
            } catch (Exception e) {
                return e.getMessage() == null ? "شروع نشد" : e.getMessage();
            }
        }

        @android.webkit.JavascriptInterface
        public void vpnStop() {
            try {
                startService(new android.content.Intent(MainActivity.this, Blu3VpnService.class)
                    .setAction(Blu3VpnService.ACTION_STOP));
            } catch (Exception ignored) {}
        }

        /**
         * Builds the status JSON by hand. Label, error, country and exit IP pass through jsSafe,
         * while state, since and ping are appended raw. Traffic counters come from stats() entries
         * 1 (tx) and 3 (rx) and are included only when that array has at least four entries.
         */
        @android.webkit.JavascriptInterface public String vpnState() {
            long[] s = Blu3VpnService.stats();
            StringBuilder b = new StringBuilder(160);
            b.append("{\"state\":\"").append(Blu3VpnService.state())
             .append("\",\"label\":\"").append(jsSafe(Blu3VpnService.label()))
             .append("\",\"error\":\"").append(jsSafe(Blu3VpnService.error()))
             .append("\",\"since\":").append(Blu3VpnService.since())
             .append(",\"country\":\"").append(jsSafe(Blu3VpnService.country()))
             .append("\",\"exitIp\":\"").append(jsSafe(Blu3VpnService.exitIp()))
             .append("\",\"ping\":").append(Blu3VpnService.ping());
            if (s != null && s.length >= 4) {
                b.append(",\"txBytes\":").append(s[1]).append(",\"rxBytes\":").append(s[3]);
            }
            return b.append('}').toString();
        }

        /**
         * Returns whatever Blu3VpnService.testConfig reports for the given config.
         */
        @android.webkit.JavascriptInterface public String vpnTest(String cfg) {
            return Blu3VpnService.testConfig(MainActivity.this, cfg);
        }

        /**
         * Returns whatever Blu3VpnService.pingAll reports for the given JSON, tags and timeout in
         * seconds.
         */
        @android.webkit.JavascriptInterface public String vpnPing(String json, String tags, int timeoutSec) {
            return Blu3VpnService.pingAll(MainActivity.this, json, tags, timeoutSec);
        }

        /**
         * core is true when the libXray class can be found; passing false to Class.forName loads
         * it without running its initialisers.
         */
        @android.webkit.JavascriptInterface public String vpnDiag() {
            StringBuilder b = new StringBuilder(200).append("{\"core\":");
            boolean core = false;
            try { Class.forName("libXray.LibXray", false, getClassLoader()); core = true; } catch (Throwable ignored) {}
            b.append(core);
            b.append(",\"tun\":").append(Blu3Tun.available());
            b.append(",\"geo\":").append(true);
            b.append(",\"abi\":\"").append(android.os.Build.SUPPORTED_ABIS.length > 0 ? android.os.Build.SUPPORTED_ABIS[0] : "?").append("\",\"sdk\":").append(android.os.Build.VERSION.SDK_INT);
            String ver = "";
            try {
                String r = libXray.LibXray.invoke("{\"apiVersion\":1,\"method\":\"xrayVersion\",\"payload\":{}}");
                int i = r.indexOf("\"version\":\"");
                // 11 is the length of "version":" including its quotes, so for a reply containing
                // "version":"x.y" the substring between that marker and the next quote is x.y. If
                // the marker is absent, ver stays "".
                if (i >= 0) { int j = r.indexOf('"', i + 11); if (j > i) ver = r.substring(i + 11, j); }
            } catch (Throwable ignored) {}
            b.append(",\"xray\":\"").append(jsSafe(ver)).append('"');
            boolean consent = false;
            // Consent counts as granted when prepare returns null, meaning no consent screen is
            // needed.
            try { consent = android.net.VpnService.prepare(MainActivity.this) == null; } catch (Throwable ignored) {}
            b.append(",\"consent\":").append(consent);
            b.append(",\"consentError\":\"").append(jsSafe(consentError == null ? "" : consentError)).append("\"}");
            return b.toString();
        }

        /**
         * Both the libXray class and Blu3Tun.available() are required; either failure gives false.
         */
        @android.webkit.JavascriptInterface public boolean vpnSupported() {
            try {
                Class.forName("libXray.LibXray", false, getClassLoader());
                return Blu3Tun.available();
            } catch (Throwable t) { return false; }
        }

        /**
         * Reports engine 2 plus the usable cores. "xray" needs the libXray class and the tun
         * layer, and "singbox" is listed only when xray is usable and SingboxProcess.available
         * also holds. On error the result has an empty core list.
         */
        @android.webkit.JavascriptInterface public String vpnCaps() {
            try {
                org.json.JSONArray cores = new org.json.JSONArray();
                boolean xs = false;
                try { Class.forName("libXray.LibXray", false, getClassLoader()); xs = Blu3Tun.available(); } catch (Throwable ignored) {}
                if (xs) cores.put("xray");
                if (xs && SingboxProcess.available(MainActivity.this)) cores.put("singbox");
                return new org.json.JSONObject().put("engine", 2).put("cores", cores)
                    .put("abi", android.os.Build.SUPPORTED_ABIS.length > 0 ? android.os.Build.SUPPORTED_ABIS[0] : "?").toString();
            } catch (Exception e) { return "{\"engine\":2,\"cores\":[]}"; }
        }

        @android.webkit.JavascriptInterface
        public String vpnStart2(String startJson) {
            try {
                if (startJson == null || startJson.isEmpty()) return "تنظیمات اتصال داده نشد";
                // The JSON is parsed only to reject malformed input before consent is asked; the
                // parsed object is discarded and the original string is sent on.
                new org.json.JSONObject(startJson);
                // Unlike vpnStart, this path refuses to start when Blu3Tun is unavailable.
                if (!Blu3Tun.available()) return "این نسخه از برنامه موتور VPN ندارد";
                android.content.Intent consent = android.net.VpnService.prepare(MainActivity.this);
                // Same consent round trip as vpnStart, but parked in pendingStart2, which
                // onActivityResult checks first.
                if (consent != null) {
                    pendingConfig = null;
                    pendingStart2 = startJson; consentError = null;
                    runOnUiThread(() -> {
                        try { startActivityForResult(consent, REQ_VPN); }
                        catch (Exception e) { pendingStart2 = null; consentError = e.getMessage() == null ? "اجازهٔ VPN باز نشد" : e.getMessage(); }
                    });
                    return "consent";
                }
                launchVpn2(startJson);
                return "";
            } catch (org.json.JSONException e) {
                return "تنظیمات اتصال خوانا نیست";
            } catch (Exception e) {
                return e.getMessage() == null ? "شروع نشد" : e.getMessage();
            }
        }

        @android.webkit.JavascriptInterface
        public String vpnState2() {
            if (Blu3VpnService.instance() == null) Blu3Engine.seedSplit(MainActivity.this);
            return Blu3Engine.stateJson();
        }

        @android.webkit.JavascriptInterface
        public void vpnSetSplit(boolean on) {
            try {
                Blu3VpnService s = Blu3VpnService.instance();
                Blu3Engine eng = s == null ? null : s.engine();
                if (eng != null) { eng.setSplit(on); }
                else {
                    getSharedPreferences("blu3_vpn", MODE_PRIVATE).edit().putBoolean("splitIran", on).apply();
                    Blu3Engine.seedSplit(MainActivity.this);
                }
            } catch (Exception ignored) {}
        }

        @android.webkit.JavascriptInterface
        public void vpnRecheck() {
            try {
                Blu3VpnService s = Blu3VpnService.instance();
                Blu3Engine eng = s == null ? null : s.engine();
                if (eng != null) eng.recheck();
            } catch (Exception ignored) {}
        }

        @android.webkit.JavascriptInterface
        public String vpnParseReport(String json) {
            return Blu3Engine.parseReport(MainActivity.this, json);
        }

        /**
         * Escapes text for a JSON string value. Backslashes are doubled first, so the backslashes
         * added for quotes are not doubled again; line breaks become spaces. a"b\c becomes
         * a\"b\\c, and null becomes "".
         */
        private String jsSafe(String s) {
            if (s == null) return "";
            return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ");
        }

        @android.webkit.JavascriptInterface
        public String callStart(String peer, boolean video, double since, String leaveUrl, String token, String room) {
            try {
                startService(new android.content.Intent(MainActivity.this, CallService.class)
                    .setAction(CallService.ACTION_START)
                    .putExtra(CallService.EXTRA_NAME, peer == null ? "" : peer)
                    .putExtra(CallService.EXTRA_VIDEO, video)
                    .putExtra(CallService.EXTRA_SINCE, (long) since)
                    .putExtra(CallService.EXTRA_LEAVE_URL, leaveUrl == null ? "" : leaveUrl)
                    .putExtra(CallService.EXTRA_TOKEN, token == null ? "" : token)
                    .putExtra(CallService.EXTRA_ROOM, room == null ? "" : room));
                return "";
            } catch (Exception e) {
                return e.getMessage() == null ? "شروع نشد" : e.getMessage();
            }
        }

        @android.webkit.JavascriptInterface
        public void callPip(boolean on) {
            // The flag is set before the UI post, so applyPipParams reads the new value.
            pipWanted = on;
            runOnUiThread(() -> applyPipParams());
        }

        @android.webkit.JavascriptInterface
        public void callStop() {
            try { stopService(new android.content.Intent(MainActivity.this, CallService.class)); }
            catch (Exception ignored) {}
        }

        @android.webkit.JavascriptInterface
        public void callProximity(boolean on) {
            // applyProximity holds the lock only while the activity is resumed, so a request made
            // in the background waits for onResume.
            proximityWanted = on;
            runOnUiThread(() -> applyProximity());
        }

        @android.webkit.JavascriptInterface
        public void keepScreenOn(boolean on) {
            // Adds or clears FLAG_KEEP_SCREEN_ON on the UI thread.
            runOnUiThread(() -> {
                try {
                    if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable ignored) {}
            });
        }

        @android.webkit.JavascriptInterface
        public void callOverLock(boolean on) {
            runOnUiThread(() -> {
                try {
                    if (android.os.Build.VERSION.SDK_INT >= 27) {
                        setShowWhenLocked(on);
                        setTurnScreenOn(on);
                    } else if (on) {
                        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    } else {
                        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    }
                } catch (Throwable ignored) {}
            });
        }

        @android.webkit.JavascriptInterface
        public boolean keyguardLocked() {
            try {
                android.app.KeyguardManager km = (android.app.KeyguardManager) getSystemService(android.content.Context.KEYGUARD_SERVICE);
                return km != null && km.isKeyguardLocked();
            } catch (Throwable t) { return false; }
        }

        @android.webkit.JavascriptInterface
        public boolean callBluetooth() {
            return CallAudio.askIfBlocked(MainActivity.this);
        }

        @android.webkit.JavascriptInterface
        public boolean moveToBack() {
            runOnUiThread(() -> { try { moveTaskToBack(true); } catch (Throwable ignored) {} });
            return true;
        }

        @android.webkit.JavascriptInterface
        public boolean onScreenshot() {
            return true;
        }

        @android.webkit.JavascriptInterface
        public boolean notifEnabled() {
            try {
                if (android.os.Build.VERSION.SDK_INT >= 33
                        && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
                return NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled();
            } catch (Throwable t) { return true; }
        }

        @android.webkit.JavascriptInterface
        public void openNotifSettings() {
            runOnUiThread(() -> {
                try {
                    android.content.Intent it;
                    if (android.os.Build.VERSION.SDK_INT >= 26) {
                        it = new android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    } else {
                        it = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            android.net.Uri.parse("package:" + getPackageName()));
                    }
                    startActivity(it);
                } catch (Throwable t) {
                    try { startActivity(new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        android.net.Uri.parse("package:" + getPackageName()))); } catch (Throwable ignored) {}
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void openAppSettings() {
            runOnUiThread(() -> {
                try { startActivity(new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:" + getPackageName()))); } catch (Throwable ignored) {}
            });
        }

        @android.webkit.JavascriptInterface
        public String pushInhouse(boolean on, String url, String token) {
            return Blu3PushService.set(MainActivity.this, on, url, token);
        }

        @android.webkit.JavascriptInterface
        public String versionName() {
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) { return ""; }
        }
    }
    /**
     * Paths ending in .apk are fetched by DownloadManager under the name blu3[-v].apk, where v
     * keeps only letters, digits, dots and hyphens: v=1.2 beta gives "blu3-1.2beta.apk". If the
     * request throws or no DownloadManager exists, the URL is opened with ACTION_VIEW. Other paths
     * go to downloadPlain.
     */
    private void download(String url) {
        try {
            android.net.Uri uri = android.net.Uri.parse(url);
            String path = (uri.getPath() == null) ? "" : uri.getPath();
            if (!path.endsWith(".apk")) { downloadPlain(uri); return; }
            String v = uri.getQueryParameter("v");
            String base = "blu3" + (v != null && !v.isEmpty() ? "-" + v.replaceAll("[^0-9A-Za-z.\\-]", "") : "") + ".apk";
            try {
                java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
                java.io.File taken = new java.io.File(dir, base);
                if (taken.exists()) {
                    // A name already taken gets an hour-minute stamp, so at 14:05 it becomes
                    // "blu3-1.2beta-1405.apk".
                    String stamp = new java.text.SimpleDateFormat("HHmm", java.util.Locale.US).format(new java.util.Date());
                    base = base.replace(".apk", "-" + stamp + ".apk");
                }
            } catch (Exception ignored) {}
            android.app.DownloadManager.Request req = new android.app.DownloadManager.Request(uri);
            // The APK MIME type lets the completed download be opened by the package installer.
            req.setMimeType("application/vnd.android.package-archive");
            req.setTitle("Blu3");
            req.setDescription("دریافتِ نسخهٔ جدید");
            req.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, base);
            android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (dm != null) { dm.enqueue(req); return; }
        } catch (Exception ignored) { }
        try {
            startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        } catch (Exception ignored) { }
    }

    /**
     * The name is the last path segment, or blu3-<millis> when there is none. Unlike the APK path,
     * failures are swallowed with no ACTION_VIEW fallback.
     */
    private void downloadPlain(android.net.Uri uri) {
        try {
            String name = uri.getLastPathSegment();
            if (name == null || name.isEmpty()) name = "blu3-" + System.currentTimeMillis();
            android.app.DownloadManager.Request rq = new android.app.DownloadManager.Request(uri);
            rq.setTitle(name);
            rq.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            rq.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, name);
            android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (dm != null) dm.enqueue(rq);
        } catch (Exception ignored) { }
    }

    @Override
    public void onDestroy() {
        if (isFinishing()) CallService.leaveCallAsync();
        try { stopService(new android.content.Intent(this, CallService.class)); } catch (Exception ignored) {}
        releaseProximity();
        super.onDestroy();
    }

    /**
     * Weak so that a destroyed activity can still be collected; set in onCreate.
     */
    private static java.lang.ref.WeakReference<MainActivity> current;

    /**
     * Returns false when no live activity is available. true means only that the page hook call
     * was posted; the && guard skips it when the page has not defined window.__blu3Hangup.
     */
    static boolean hangupFromNotification() {
        MainActivity a = current == null ? null : current.get();
        if (a == null || a.isFinishing()) return false;
        a.runOnUiThread(() -> {
            try { a.getBridge().getWebView().evaluateJavascript(
                "window.__blu3Hangup&&window.__blu3Hangup()", null); } catch (Throwable ignored) {}
        });
        return true;
    }
}
