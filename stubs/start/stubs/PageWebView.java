/*
 * Part of the start's stand-in for the web page: prints each script the app evaluates in the
 * WebView, which is what the page would receive.
 */
package stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        Start.out("script " + script);
        super.evaluateJavascript(script, callback);
    }
}
