/*
 * Drives word audio through the page bridge against the server named by the cixu.server property.
 * Playing fetches a clip, checks it, caches it in a folder per account and plays it. Download
 * requests become a queue saved by AudioDownloadJob and run by the AUDIO job. Clearing and size
 * trimming treat downloaded and pinned clips apart from played ones. The job-file and
 * BackgroundNetwork helpers refuse bad input. The static helpers are shared with BackgroundTest,
 * and owner must come first, because audio calls need a logged-in page with its audio account set.
 */
package one.aftert.cixu.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import one.aftert.cixu.preview.stubs.Phone;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /** A logged-in page whose account owns audio, and that account. */
    static String owner(Phone phone, String password) throws Exception {
        // Logs in, then reads account_id from the reply to request id "100" and passes it to
        // setAudioAccount; the id only has to differ from other replies the scripts may hold.
        CloudTest.login(phone, password);
        phone.call("cloudRequest", "100", "/api/me", "GET", "");
        String account = CloudTest.reply(phone, "100").getJSONObject("body").getString("account_id");
        phone.call("setAudioAccount", account);
        return account;
    }

    static File folder(Phone phone, String account) {
        return new File(phone.activity.getFilesDir(), "voice-audio-v1/" + account);
    }

    static JSONObject stats(Phone phone, String account) throws Exception {
        // Scripts are cleared first so that await matches this call's report and not an older one;
        // for a script of the form f({...}) the substring from the first '{' to the last ')' keeps
        // just the object.
        phone.scripts.clear();
        phone.call("audioStats", account);
        String script = phone.await("onVoiceAudioStats");
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf(')')));
    }

    static ShadowJobService run(Phone phone, int job) throws Exception {
        // Waits until the shadow reports the job finished, so callers can read
        // getIsRescheduleNeeded safely.
        JobService service = Phone.runJob(job);
        assertNotNull(service);
        ShadowJobService shadow = Shadow.extract(service);
        phone.waitFor(() -> shadow.getIsJobFinished() ? shadow : null, "job end");
        return shadow;
    }

    @Test
    public void playFetchesChecksCachesAndPlays() throws Exception {
        Phone phone = Phone.launch();
        String account = owner(phone, "play-pass");
        phone.call("playAudio", account, "Hello", "en-GB", 1.0);
        phone.await("\"status\":\"loading\"");
        phone.await("\"status\":\"playing\"");
        phone.scripts.clear();
        phone.call("playAudio", account, "good morning", "en-US", 1.0);
        phone.await("\"status\":\"playing\"");
        // Two different texts give two cached .wav files, one per clip.
        assertEquals(2, folder(phone, account).listFiles((dir, name) -> name.endsWith(".wav")).length);

        // Served from the cache with no server, and a clip whose digest no longer matches is fetched again.
        String server = System.getProperty("cixu.server");
        // The test expects connections to this address to fail, so the play that follows can only
        // succeed from the cache.
        System.setProperty("cixu.server", "http://127.0.0.1:1");
        phone.scripts.clear();
        phone.call("playAudio", account, "good morning", "en-US", 1.0);
        phone.await("\"status\":\"playing\"");
        File clip = folder(phone, account).listFiles((dir, name) -> name.endsWith(".wav"))[0];
        byte[] good = Files.readAllBytes(clip.toPath());
        // Zeros of the same length keep the file size but make its content differ from the saved
        // digest.
        Files.write(clip.toPath(), new byte[good.length]);
        System.setProperty("cixu.server", server);
        // With the server back, both clips play again, and the zeroed one has to be fetched anew.
        for (String text : new String[] {"Hello", "good morning"}) {
            phone.scripts.clear();
            phone.call("playAudio", account, text, text.equals("Hello") ? "en-GB" : "en-US", 1.0);
            phone.await("\"status\":\"playing\"");
        }
        phone.scripts.clear();
        // Non-English text is refused with a message instead of being fetched.
        phone.call("playAudio", account, "你好", "en-US", 1.0);
        phone.await("本版支持500字符以内");
        assertEquals(2, stats(phone, account).getInt("cached"));
        // The clip at the same path holds the original bytes again, so the refetch replaced the
        // zeroed file in place.
        assertArrayEquals(good, Files.readAllBytes(clip.toPath()));
        phone.call("stopAudio");
    }

    @Test
    public void downloadQueueRunsAsAPersistedJob() throws Exception {
        Phone phone = Phone.launch();
        String account = owner(phone, "download-pass");
        String rows = "[{\"text\":\"apple\",\"accent\":\"en-US\"},{\"text\":\"study hard\",\"accent\":\"en-GB\"},{\"text\":\"hello\",\"accent\":\"en-US\"}]";
        // An account id that is not the page's current audio account is refused with a toast.
        phone.call("downloadAudio", "u_" + "0".repeat(64), rows, true);
        phone.awaitToast("档案已切换");
        phone.call("downloadAudio", account, "[{\"text\":\"apple\",\"accent\":\"fr-FR\"}]", true);
        phone.awaitToast("口音无效");
        phone.call("downloadAudio", account, "[{\"text\":\"苹果\",\"accent\":\"en-US\"}]", true);
        phone.awaitToast("本版支持");
        // The first valid batch is queued; a second one while it is pending is refused, and
        // autoDownloadAudio returns false.
        phone.call("downloadAudio", account, rows, true);
        phone.await("下载已加入后台队列");
        phone.call("downloadAudio", account, rows, true);
        phone.awaitToast("已有下载任务");
        assertEquals(false, phone.call("autoDownloadAudio", account, rows));

        Phone.wifi(false);
        // With Wi-Fi off the run asks to be rescheduled, and the saved index stays at 0, so no row
        // was counted as done.
        assertTrue(run(phone, BackgroundJobs.AUDIO).getIsRescheduleNeeded());
        phone.await("仅Wi-Fi下载");
        assertEquals(0, AudioDownloadJob.read(phone.activity, account).getInt("index"));

        // A run stopped after the first row resumes from the saved index.
        AudioDownloadJob.write(phone.activity, account, AudioDownloadJob.read(phone.activity, account).put("index", 1));
        // Starting from index 1 skips "apple", so the run ends at index 3 with 2 clips downloaded,
        // the two remaining rows.
        Phone.wifi(true);
        assertFalse(run(phone, BackgroundJobs.AUDIO).getIsRescheduleNeeded());
        assertEquals(3, AudioDownloadJob.read(phone.activity, account).getInt("index"));
        JSONObject counts = stats(phone, account);
        assertEquals(2, counts.getInt("downloaded"));
        assertTrue(counts.getLong("bytes") > 0);

        // Once the queue has finished, autoDownloadAudio is accepted and schedules the AUDIO job;
        // cancelAudioDownload then removes both the pending job and the saved queue.
        assertEquals(true, phone.call("autoDownloadAudio", account, rows));
        JobScheduler scheduler = BackgroundTest.scheduler(phone.activity);
        assertNotNull(scheduler.getPendingJob(BackgroundJobs.AUDIO));
        phone.call("cancelAudioDownload");
        assertNull(scheduler.getPendingJob(BackgroundJobs.AUDIO));
        assertNull(AudioDownloadJob.read(phone.activity, account));
    }

    @Test
    public void clearKeepsDownloadsUnlessAskedAndTrimSparesPinned() throws Exception {
        Phone phone = Phone.launch();
        String account = owner(phone, "clear-pass");
        // One clip is downloaded and a different one played, so stats shows 1 cached clip besides
        // the download.
        phone.call("downloadAudio", account, "[{\"text\":\"apple\",\"accent\":\"en-GB\"}]", false);
        run(phone, BackgroundJobs.AUDIO);
        phone.call("playAudio", account, "study", "en-US", 1.0);
        phone.await("\"status\":\"playing\"");
        assertEquals(1, stats(phone, account).getInt("cached"));

        // 70 MiB of pinned clips and 65 MiB of old unpinned ones: the next new clip trims only those.
        File folder = folder(phone, account);
        big(folder, "pinned", 70, true);
        big(folder, "old", 65, false);
        // Playing a new clip after 135 MiB of extra files has been added removes the old unpinned
        // file and keeps the pinned one.
        phone.call("playAudio", account, "hello", "en-GB", 1.0);
        phone.await("正在播放英式");
        assertTrue(new File(folder, "pinned.wav").exists());
        assertFalse(new File(folder, "old.wav").exists());
        // The pinned file is removed by hand so that it does not count in the stats below.
        new File(folder, "pinned.wav").delete();
        new File(folder, "pinned.json").delete();

        // With false, only played clips go (cached 0, downloaded 1); with true, downloads go too.
        phone.call("clearAudio", account, false);
        phone.await("音频已清理");
        JSONObject counts = stats(phone, account);
        assertEquals(0, counts.getInt("cached"));
        assertEquals(1, counts.getInt("downloaded"));
        phone.call("clearAudio", account, true);
        assertEquals(0, stats(phone, account).getInt("downloaded"));
    }

    /**
     * Makes a .wav file of the given size through setLength, without writing any data, plus its
     * .json metadata. The metadata's modification time of 1000 ms after the epoch makes it older
     * than any clip written during the test.
     */
    private static void big(File folder, String name, int mebibytes, boolean pinned) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(new File(folder, name + ".wav"), "rw")) {
            file.setLength(mebibytes * 1024L * 1024L);
        }
        File meta = new File(folder, name + ".json");
        Files.write(meta.toPath(), new JSONObject().put("sha256", "0".repeat(64)).put("pinned", pinned).toString().getBytes());
        meta.setLastModified(1000);
    }

    @Test
    public void jobFileAndBackgroundNetworkRules() throws Exception {
        Phone phone = Phone.launch();
        Context context = phone.activity;
        try {
            // A name with "../" is refused, so a job file cannot lie outside its folder.
            AudioDownloadJob.file(context, "../escape");
            fail();
        } catch (IllegalArgumentException expected) {}
        phone.call("setAudioAccount", "legacy");
        StringBuilder many = new StringBuilder("[");
        // 1001 empty rows raise the batch-size error, so the row count alone is enough to refuse a
        // batch.
        for (int i = 0; i < 1001; i++) many.append(i == 0 ? "" : ",").append("{}");
        try {
            AudioDownloadJob.enqueue(context, "legacy", many.append("]").toString(), true);
            fail();
        } catch (java.io.IOException expected) {
            assertEquals("下载批次过大", expected.getMessage());
        }
        // Only a word-audio id of lowercase letters passes, with no body; logout, /api/me with a
        // body and the reading library are refused.
        assertTrue(BackgroundNetwork.allowed("/api/word-audio?id=" + "a".repeat(64), null));
        assertFalse(BackgroundNetwork.allowed("/api/word-audio?id=" + "A".repeat(64), null));
        assertFalse(BackgroundNetwork.allowed("/api/logout", "{}"));
        assertFalse(BackgroundNetwork.allowed("/api/me", "{}"));
        assertFalse(BackgroundNetwork.allowed("/api/reading-library", null));
        try {
            // Before any login, a background request fails with the log-in-again message.
            BackgroundNetwork.request(context, "/api/me", null);
            fail();
        } catch (java.io.IOException expected) {
            assertTrue(expected.getMessage().startsWith("请重新登录"));
        }
        owner(phone, "network-pass");
        try {
            // The expected_account_id differs from the logged-in account, so the call fails with
            // the account-mismatch message.
            BackgroundNetwork.audio(context, "/api/word-audio", "{\"expected_account_id\":\"u_" + "1".repeat(64) + "\",\"text\":\"hi\",\"accent\":\"en-US\"}");
            fail();
        } catch (java.io.IOException expected) {
            assertEquals("档案不匹配", expected.getMessage());
        }
    }
}
