/*
 * Checks that the launched activity opens its WebView on the bundled asset page with the
 * CixuNative bridge attached and schedules the SYNC job hourly. Its WebViewClient answers only a
 * GET of that exact HTTPS URL, with status 200, a Content-Security-Policy starting default-src
 * 'none' and the bytes of assets/index.html, and answers every other request tried here with 403.
 * The back key runs navigateBack() in the page, and the activity finishes only when the page's
 * callback answers "false".
 */
package one.aftert.cixu.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

import one.aftert.cixu.preview.stubs.PageShadow;
import one.aftert.cixu.preview.stubs.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    static final String HOME = "https://appassets.androidplatform.net/assets/index.html";

    @Test
    public void startServesOnlyTheBundledPageAndSchedulesSync() throws Exception {
        Phone phone = Phone.launch();
        WebView web = phone.web();
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("CixuNative"));
        WebViewClient client = shadowOf(web).getWebViewClient();

        WebResourceResponse page = client.shouldInterceptRequest(web, Phone.request(HOME, "GET"));
        assertEquals(200, page.getStatusCode());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'"));
        byte[] expected;
        try (InputStream asset = phone.activity.getAssets().open("index.html")) { expected = asset.readAllBytes(); }
        assertEquals(new String(expected, "UTF-8"), new String(page.getData().readAllBytes(), "UTF-8"));

        // Another host, a POST and plain http to the same path each get 403, so the check covers
        // host, method and scheme, not only the path.
        assertEquals(403, client.shouldInterceptRequest(web, Phone.request("https://service.example/x.js", "GET")).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(web, Phone.request(HOME, "POST")).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(web, Phone.request("http://appassets.androidplatform.net/assets/index.html", "GET")).getStatusCode());
        // Returning true stops the WebView from navigating to an outside site, while the bundled
        // page itself is left to load.
        assertTrue(client.shouldOverrideUrlLoading(web, Phone.request("https://service.example/", "GET")));
        assertFalse(client.shouldOverrideUrlLoading(web, Phone.request(HOME, "GET")));

        // 3,600,000 ms is one hour, which matches the default of 1 hour that BackgroundTest reads
        // from getBackgroundSettings.
        assertEquals(3_600_000L, BackgroundTest.scheduler(phone.activity).getPendingJob(BackgroundJobs.SYNC).getIntervalMillis());
    }

    @Test
    public void backAsksThePageAndClosesOnlyOnFalse() throws Exception {
        Phone phone = Phone.launch();
        phone.activity.onBackPressed();
        assertEquals("navigateBack()", PageShadow.scripts.get(PageShadow.scripts.size() - 1));
        // The newest callback is taken from the end of the list because each press adds one;
        // "true" means the page handled back itself.
        PageShadow.callbacks.get(PageShadow.callbacks.size() - 1).onReceiveValue("true");
        assertFalse(phone.activity.isFinishing());
        phone.activity.onBackPressed();
        PageShadow.callbacks.get(PageShadow.callbacks.size() - 1).onReceiveValue("false");
        assertTrue(phone.activity.isFinishing());
    }
}
