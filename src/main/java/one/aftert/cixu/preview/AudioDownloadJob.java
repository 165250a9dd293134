/*
 * Keeps a per-account queue of audio download rows in a JSON file under app storage and runs it as
 * a persisted JobScheduler job. enqueue checks a batch, writes it as rows with index 0 and a wifi
 * flag, then calls schedule. onStartJob reads the file and hands the rows from index onward to
 * VoiceAudio, whose progress callback writes the advancing index back, so a stopped or timed-out
 * run resumes there. The owning account is the shared preference audio_account, and each entry
 * point refuses to act for any other account. A static active reference lets stopActive and cancel
 * end the running instance on the main thread.
 */
package one.aftert.cixu.preview;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioDownloadJob extends JobService {
    private final Handler main = new Handler(Looper.getMainLooper());
    private VoiceAudio audio;
    private JobParameters params;
    private String owner;
    /**
     * Set by clean, so end acts at most once per run even when the timeout, completion and
     * stopActive all fire.
     */
    private boolean finished;
    /**
     * The instance currently inside a run, or null; clean clears it only while it still points at
     * that instance.
     */
    private static AudioDownloadJob active;

    /**
     * Rejects an account VoiceAudio.validAccount refuses before it becomes part of a file path,
     * and creates the directory so write can go straight ahead.
     */
    static File file(Context context, String account) {
        if (!VoiceAudio.validAccount(account)) throw new IllegalArgumentException("account");
        File dir = new File(context.getFilesDir(), "audio-download-jobs");
        dir.mkdirs();
        return new File(dir, account + ".json");
    }

    /**
     * Returns null when no job file exists; synchronized with write so two callers in this process
     * never share the one .tmp file.
     */
    static synchronized JSONObject read(Context context, String account) throws Exception {
        File file = file(context, account);
        return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                : null;
    }

    // Written to a temporary file first, then moved over the original atomically.
    static synchronized void write(Context context, String account, JSONObject job) throws Exception {
        File file = file(context, account);
        File temporary = new File(file + ".tmp");
        Files.write(temporary.toPath(), job.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    static String owner(Context context) {
        return context.getSharedPreferences(BackgroundJobs.PREFERENCES, MODE_PRIVATE)
                .getString("audio_account", "");
    }

    static void enqueue(Context context, String account, String rowsText, boolean wifiOnly) throws Exception {
        // The caller's account must still be the owner; a switch since the request was made fails
        // here.
        if (!account.equals(owner(context))) throw new IOException("档案已切换");
        JSONArray rows = new JSONArray(rowsText);
        // Limits of 1000 rows and 120000 characters bound both the file size and one job's work.
        if (rows.length() > 1000 || rowsText.length() > 120000) throw new IOException("下载批次过大");
        JSONObject existing = read(context, account);
        // A job is unfinished while index is below the row count, e.g. index 3 of 5 rows throws; a
        // done job, index 5 of 5, is just overwritten.
        if (existing != null && existing.optInt("index") < existing.getJSONArray("rows").length()) {
            throw new IOException("已有下载任务，请完成或取消后再试");
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Each row needs text that VoiceAudio.normal accepts (its result is discarded, so only
            // a throw matters) and an accent of en-US or en-GB; any failure stops before the file
            // is written.
            VoiceAudio.normal(row.getString("text"));
            if (!row.getString("accent").matches("en-(US|GB)")) throw new IOException("口音无效");
        }
        JSONObject job = new JSONObject().put("rows", rows).put("index", 0).put("wifi", wifiOnly);
        write(context, account, job);
        schedule(context);
        // emit passes this to an attached page and drops it when none is attached.
        BackgroundJobs.emit("window.onVoiceAudio?.(" + new JSONObject().put("account", account)
                .put("status", "download").put("message", "下载已加入后台队列，可切换页面或应用") + ")");
    }

    /**
     * Best-effort enqueue for the background sync page: every failure, including an unfinished
     * job, becomes false, and wifiOnly is always true.
     */
    static boolean autoEnqueue(Context context, String account, String text) {
        try {
            if (!account.equals(owner(context)) || text == null || text.length() > 120000) return false;
            JSONObject existing = read(context, account);
            if (existing != null && existing.optInt("index") < existing.getJSONArray("rows").length()) {
                return false;
            }
            enqueue(context, account, text, true);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Registers the job only for the current owner and only while its file has rows left; an
     * already pending job is kept, so repeated calls never restart it.
     */
    static void schedule(Context context) {
        String account = owner(context);
        if (!VoiceAudio.validAccount(account)) return;
        try {
            JSONObject job = read(context, account);
            if (job == null || job.getInt("index") >= job.getJSONArray("rows").length()) return;
            JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            if (scheduler.getPendingJob(BackgroundJobs.AUDIO) != null) return;
            // The network condition follows the stored wifi flag, missing meaning unmetered; the
            // job survives reboot, and retries back off exponentially from 30 seconds.
            JobInfo info = new JobInfo.Builder(BackgroundJobs.AUDIO,
                    new ComponentName(context, AudioDownloadJob.class))
                    .setRequiredNetworkType(job.optBoolean("wifi", true) ? JobInfo.NETWORK_TYPE_UNMETERED :
                            JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build();
            scheduler.schedule(info);
        } catch (Exception ignored) {
            // A corrupt or unreadable file only records a status message; the file itself is kept.
            BackgroundJobs.status(context, "音频下载任务读取失败，已有音频保留");
        }
    }

    static void stopActive() {
        AudioDownloadJob job = active;
        // Posted so end runs on the main looper like the job's other callbacks, whatever thread
        // calls this.
        if (job != null) job.main.post(() -> job.end(false));
    }

    static void cancel(Context context) {
        String account = owner(context);
        stopActive();
        ((JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE)).cancel(BackgroundJobs.AUDIO);
        // Order matters: the running instance and pending job stop first, then the file goes, so a
        // later schedule finds nothing to restore.
        if (VoiceAudio.validAccount(account)) file(context, account).delete();
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        params = parameters;
        active = this;
        finished = false;
        // The owner is fixed for this run; progress compares against the live preference so a
        // later account switch stops further index writes.
        owner = owner(this);
        try {
            JSONObject job = read(this, owner);
            if (job == null) {
                // No file means nothing to do, so end(false) tells the system not to retry.
                end(false);
                return false;
            }
            int offset = job.getInt("index");
            JSONArray all = job.getJSONArray("rows");
            JSONArray rows = new JSONArray();
            // Copies only the unfinished tail, e.g. index 200 of 250 rows gives 50 rows, with
            // VoiceAudio's cursor counting from 0 again.
            for (int i = offset; i < all.length(); i++) rows.put(all.get(i));
            audio = new VoiceAudio(this, new VoiceAudio.Host() {
                @Override
                public void script(String script) { BackgroundJobs.emit(script); }
                @Override
                public byte[] request(String path, String body) throws Exception {
                    return BackgroundNetwork.audio(AudioDownloadJob.this, path, body);
                }
                @Override
                public void progress(String account, int cursor, int total) {
                    // Persist the position so a rescheduled job resumes where this one stopped.
                    try {
                        if (!account.equals(AudioDownloadJob.owner(AudioDownloadJob.this))) return;
                        JSONObject current = AudioDownloadJob.read(AudioDownloadJob.this, account);
                        if (current != null) {
                            // Converts back to an absolute position: offset 200 plus cursor 5
                            // stores index 205.
                            current.put("index", offset + cursor);
                            AudioDownloadJob.write(AudioDownloadJob.this, account, current);
                        }
                    } catch (Exception ignored) {}
                }
                @Override
                public void completed(String account, boolean succeeded) {
                    // A failed download asks the system to reschedule; success ends with no retry.
                    main.post(() -> end(!succeeded));
                }
            });
            audio.account(owner);
            audio.download(owner, rows.toString(), job.optBoolean("wifi", true));
            // Caps a run at 240 seconds; ending with reschedule lets the next run continue from
            // the saved index.
            main.postDelayed(() -> end(true), 240_000);
            // Returning true keeps the job alive until end calls jobFinished.
            return true;
        } catch (Exception ignored) {
            // A read or parse failure asks for a retry instead of dropping the queued rows; end has
            // already called jobFinished, and true keeps the system from ending the job unretried.
            end(true);
            return true;
        }
    }

    private void end(boolean reschedule) {
        if (finished) return;
        // Captured before clean so jobFinished still receives the parameters.
        JobParameters current = params;
        clean();
        if (current != null) jobFinished(current, reschedule);
    }

    private void clean() {
        finished = true;
        // Removes the pending timeout and any posted end calls so none fire after this run.
        main.removeCallbacksAndMessages(null);
        if (audio != null) {
            audio.close();
            audio = null;
        }
        if (active == this) active = null;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        clean();
        // Returning true asks the system to reschedule; the saved index lets that run resume.
        return true;
    }
}
