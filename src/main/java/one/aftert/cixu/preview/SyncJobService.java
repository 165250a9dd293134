/*
 * Runs the periodic sync job by driving the app's web page. With an activity attached it asks that
 * page to sync; otherwise it loads the bundled index.html into a hidden WebView whose own network
 * loads are blocked and whose server calls go through the CixuNative bridge to BackgroundNetwork
 * on one worker thread. The page ends the run through finishBackgroundSync, and a 150-second
 * timeout covers a page that never does. end records a status message, releases the WebView and
 * executor, and tells JobScheduler whether to retry.
 */
package one.aftert.cixu.preview;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class SyncJobService extends JobService {
    private final Handler main = new Handler(Looper.getMainLooper());
    private JobParameters params;
    private WebView worker;
    private ExecutorService io;
    /**
     * Read on the JavaScript bridge thread in cloudRequest as well as on the main thread.
     */
    private volatile boolean finished;
    private static SyncJobService active;

    /**
     * A headless run ends without retry since the page now syncs in the foreground; a run handed
     * to the page has no worker and keeps going.
     */
    static void cancelHeadless() {
        if (active != null && active.worker != null) {
            active.end(false, "应用已打开，继续前台静默同步");
        }
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        params = parameters;
        active = this;
        finished = false;
        io = Executors.newSingleThreadExecutor();
        // The timeout ends with a retry, so a stalled page doesn't block the next attempt.
        main.postDelayed(() -> end(true, "后台同步超时，待处理记录已保留"), 150_000);
        MainActivity page = BackgroundJobs.main.get();
        if (page != null) {
            // This run ends when SyncJobService.finish is called or the timeout fires.
            page.backgroundScript("window.runBackgroundSync?.()");
            return true;
        }
        try {
            worker = new WebView(this);
            worker.getSettings().setJavaScriptEnabled(true);
            worker.getSettings().setDomStorageEnabled(true);
            worker.getSettings().setAllowFileAccess(false);
            worker.getSettings().setAllowContentAccess(false);
            // The page cannot load from the network itself; server traffic has to go through
            // cloudRequest.
            worker.getSettings().setBlockNetworkLoads(true);
            worker.addJavascriptInterface(new Bridge(), "CixuNative");
            worker.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                    // Returning true cancels every navigation away from the loaded page.
                    return true;
                }
            });
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = getAssets().open("index.html")) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            }
            // Flag the page as running headless before its first script executes.
            String html = new String(output.toByteArray(), StandardCharsets.UTF_8)
                    .replace("<script>", "<script>window.CixuBackground=true;");
            // The https base URL gives the page a fixed origin for its DOM storage.
            worker.loadDataWithBaseURL("https://appassets.androidplatform.net/assets/index.html", html,
                    "text/html", "UTF-8", null);
        } catch (Exception ignored) {
            // end has already called jobFinished here, so the true below keeps no job open.
            end(true, "后台任务启动失败，记录保留");
        }
        return true;
    }

    public class Bridge {
        @JavascriptInterface
        public boolean autoDownloadAudio(String account, String text) {
            return AudioDownloadJob.autoEnqueue(SyncJobService.this, account, text);
        }

        @JavascriptInterface
        public void cloudRequest(String id, String path, String method, String body) {
            // Calls after the run ended, ids that aren't 1 to 12 digits, and methods other than
            // GET or POST are ignored with no reply.
            if (finished || id == null || !id.matches("[0-9]{1,12}") ||
                    (!"GET".equals(method) && !"POST".equals(method))) return;
            // The single-thread executor sends requests one at a time in call order.
            io.execute(() -> {
                try {
                    BackgroundNetwork.Reply reply = BackgroundNetwork.request(SyncJobService.this, path,
                            "POST".equals(method) ? body : null);
                    reply(id, reply.status, new String(reply.body, StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                    // Any failure, including a path the allow-list rejects, reaches the page as
                    // status 503 with a JSON error body.
                    reply(id, 503, "{\"error\":\"后台网络未完成，待同步记录保留\"}");
                }
            });
        }

        @JavascriptInterface
        public void finishBackgroundSync(String result) {
            SyncJobService.finish(result);
        }
    }

    private void reply(String id, int status, String body) {
        main.post(() -> {
            // Replies that arrive after clean are dropped.
            if (finished || worker == null) return;
            // quote turns id and body into JavaScript string literals, so response text cannot end
            // the call early.
            worker.evaluateJavascript("window.onCloudReply?.(" + JSONObject.quote(id) + "," + status +
                    "," + JSONObject.quote(body) + ")", null);
        });
    }

    /**
     * Static so a page bridge can end whichever run is active; success false, or a payload that
     * isn't JSON, reschedules.
     */
    public static void finish(String payload) {
        SyncJobService service = active;
        if (service == null) return;
        service.main.post(() -> {
            try {
                JSONObject result = new JSONObject(payload);
                service.end(!result.optBoolean("success"), result.optString("message", "后台同步结束"));
            } catch (Exception ignored) {
                service.end(true, "后台同步待重试");
            }
        });
    }

    private void end(boolean reschedule, String message) {
        // Makes end act once, whether the timeout, the page or cancelHeadless fires first.
        if (finished) return;
        BackgroundJobs.status(this, message);
        JobParameters current = params;
        clean();
        if (current != null) jobFinished(current, reschedule);
    }

    private void clean() {
        finished = true;
        main.removeCallbacksAndMessages(null);
        if (worker != null) {
            worker.removeJavascriptInterface("CixuNative");
            worker.destroy();
            worker = null;
        }
        // shutdownNow interrupts a request in flight; any reply it still posts is dropped by the
        // finished check.
        if (io != null) io.shutdownNow();
        if (active == this) active = null;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        clean();
        // Returning true asks the system to retry this run later.
        return true;
    }
}
