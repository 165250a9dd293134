/*
 * Covers the SYNC job. The hours setting reschedules or cancels it and stays that way across
 * launches. A run while the page is open asks the page to sync and ends when the page reports
 * back. A run with no activity loads a headless WebView whose bridge goes through
 * BackgroundNetwork and ends by its report, by a timeout or by the app being launched.
 * BackgroundNetwork refuses a session whose stored body was altered. scheduler() is also used by
 * AppStartTest and AudioTest.
 */
package one.aftert.cixu.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.webkit.WebView;

import java.time.Duration;

import one.aftert.cixu.preview.stubs.PageShadow;
import one.aftert.cixu.preview.stubs.Phone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    static JobScheduler scheduler(Context context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void settingReschedulesOrCancelsTheSyncJob() throws Exception {
        Phone phone = Phone.launch();
        JSONObject settings = new JSONObject((String) phone.call("getBackgroundSettings"));
        // The default is 1 hour, which is why AppStartTest finds an hourly job.
        assertEquals(1, settings.getInt("hours"));
        assertTrue(settings.getString("message").startsWith("已安排"));
        phone.call("configureBackground", 24);
        // 24 hours is 86,400,000 ms.
        assertEquals(86_400_000L, scheduler(phone.activity).getPendingJob(BackgroundJobs.SYNC).getIntervalMillis());
        // 5 is not taken: hours stays at 24.
        phone.call("configureBackground", 5);
        assertEquals(24, new JSONObject((String) phone.call("getBackgroundSettings")).getInt("hours"));
        // 0 cancels the job, and the relaunch below does not bring it back.
        phone.call("configureBackground", 0);
        assertNull(scheduler(phone.activity).getPendingJob(BackgroundJobs.SYNC));
        phone.controller.pause().stop().destroy();
        Phone.launch();
        assertNull(scheduler(phone.activity).getPendingJob(BackgroundJobs.SYNC));
    }

    @Test
    public void openPageRunsTheSyncAndEndsIt() throws Exception {
        Phone phone = Phone.launch();
        ShadowJobService run = Shadow.extract(Phone.runJob(BackgroundJobs.SYNC));
        // With the page open, the run is handed to the page's runBackgroundSync.
        phone.await("window.runBackgroundSync?.()");
        // A success report ends the job with no reschedule and stores its message as the settings
        // message.
        phone.call("finishBackgroundSync", "{\"success\":true,\"message\":\"后台同步完成\"}");
        assertTrue(run.getIsJobFinished());
        assertFalse(run.getIsRescheduleNeeded());
        assertEquals("后台同步完成", new JSONObject((String) phone.call("getBackgroundSettings")).getString("message"));

        run = Shadow.extract(Phone.runJob(BackgroundJobs.SYNC));
        // A failure report ends the job with a reschedule.
        phone.call("finishBackgroundSync", "{\"success\":false,\"message\":\"后台同步未完成（503）\"}");
        assertTrue(run.getIsRescheduleNeeded());
    }

    @Test
    public void headlessPageSyncsThroughBackgroundNetwork() throws Exception {
        Phone phone = Phone.launch();
        String account = AudioTest.owner(phone, "headless-pass");
        // With the activity destroyed, the run below has no page and opens a separate WebView.
        phone.controller.pause().stop().destroy();

        JobService service = Phone.runJob(BackgroundJobs.SYNC);
        ShadowJobService run = Shadow.extract(service);
        WebView worker = PageShadow.open;
        String html = shadowOf(worker).getLastLoadDataWithBaseURL().data;
        // The worker's HTML sets window.CixuBackground, and network loads are blocked, so its only
        // way out is the bridge.
        assertTrue(html.contains("<script>window.CixuBackground=true;"));
        assertTrue(worker.getSettings().getBlockNetworkLoads());
        Object bridge = shadowOf(worker).getJavascriptInterface("CixuNative");
        // english-sync is allowed and gets 200, while logout is refused with a 503 reply rather
        // than with silence.
        Phone.call(bridge, "cloudRequest", new JSONArray().put("1").put("/api/english-sync").put("POST").put("{\"words\":[]}"));
        Phone.call(bridge, "cloudRequest", new JSONArray().put("2").put("/api/logout").put("POST").put("{}"));
        phone.await("(\"1\",200,");
        phone.await("(\"2\",503,");
        String rows = "[{\"text\":\"apple\",\"accent\":\"en-US\"}]";
        assertEquals(true, Phone.call(bridge, "autoDownloadAudio", new JSONArray().put(account).put(rows)));
        Phone.call(bridge, "finishBackgroundSync", new JSONArray().put("{\"success\":true,\"message\":\"done\"}"));
        assertTrue(run.getIsJobFinished());
        assertFalse(run.getIsRescheduleNeeded());

        run = Shadow.extract(Phone.runJob(BackgroundJobs.SYNC));
        // After 151 s with no report the run times out: it asks for a reschedule and records a
        // timeout message in the settings.
        phone.later(Duration.ofSeconds(151));
        assertTrue(run.getIsRescheduleNeeded());
        assertTrue(BackgroundJobs.settings(phone.activity).contains("后台同步超时"));

        run = Shadow.extract(Phone.runJob(BackgroundJobs.SYNC));
        // Launching the app while a headless run is pending ends that run with no reschedule.
        Phone.launch();
        assertTrue(run.getIsJobFinished());
        assertFalse(run.getIsRescheduleNeeded());
    }

    @Test
    public void backgroundNetworkNeedsAnIntactSession() throws Exception {
        Phone phone = Phone.launch();
        CloudTest.login(phone, "tamper-pass");
        Context context = phone.activity;
        assertEquals(200, BackgroundNetwork.request(context, "/api/me", null).status);
        android.content.SharedPreferences session = context.getSharedPreferences("cloud-session", Context.MODE_PRIVATE);
        String body = session.getString("body", "");
        // Changing the first character between 'A' and 'B' always alters the stored body, whatever
        // it held.
        session.edit().putString("body", (body.charAt(0) == 'A' ? "B" : "A") + body.substring(1)).commit();
        try {
            BackgroundNetwork.request(context, "/api/me", null);
            fail();
        } catch (java.io.IOException expected) {
            assertTrue(expected.getMessage().startsWith("请重新登录"));
        }
    }
}
