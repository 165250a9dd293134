/*
 * Stand-in for the page's JavaScript engine, which Robolectric's WebView does not have: records
 * every script the app evaluates in a WebView, in order, with its result callback, so a host can
 * read what the app sends to the page and answer as the page would. It also keeps the page that
 * is open: the last WebView handed a bridge, until it is destroyed.
 */
package one.aftert.cixu.preview.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    public static final List<String> scripts = new ArrayList<>();
    public static final List<ValueCallback<String>> callbacks = new ArrayList<>();
    /** The page whose bridge takes the page's calls; null when none is open. */
    public static WebView open;
    @RealObject private WebView page;

    @Implementation
    @Override
    protected void addJavascriptInterface(Object bridge, String name) {
        super.addJavascriptInterface(bridge, name);
        open = page;
    }

    @Implementation
    @Override
    protected void destroy() {
        super.destroy();
        if (open == page) open = null;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) {
            scripts.add(script);
            callbacks.add(callback);
        }
        super.evaluateJavascript(script, callback);
    }

    /** Takes the scripts recorded since the last call. */
    public static List<String> take() {
        synchronized (scripts) {
            List<String> out = new ArrayList<>(scripts);
            scripts.clear();
            callbacks.clear();
            return out;
        }
    }
}
