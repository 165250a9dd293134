/*
 * Holds the state shared by the app's two background jobs: their ids, one preferences file, and a
 * weak reference to the foreground MainActivity that receives scripts. It keeps the periodic sync
 * job in step with the stored interval in hours, records status messages that settings returns to
 * the page, and stores which account owns audio downloads, stopping and rescheduling the audio job
 * when that owner changes.
 */
package one.aftert.cixu.preview;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class BackgroundJobs {
    /**
     * Weak so a destroyed activity is not kept alive; when empty, emit drops scripts and
     * SyncJobService runs headless.
     */
    static WeakReference<MainActivity> main = new WeakReference<>(null);
    static final String PREFERENCES = "background-jobs";
    static final int SYNC = 53101;
    static final int AUDIO = 53102;

    static void attach(MainActivity activity) {
        // A headless sync run is ended first because the attached page now syncs itself.
        SyncJobService.cancelHeadless();
        main = new WeakReference<>(activity);
        schedule(activity);
    }

    static void detach(MainActivity activity) {
        // Clears only when this activity is still the attached one, so an older activity's detach
        // cannot undo a newer attach.
        if (main.get() == activity) main.clear();
    }

    static void emit(String script) {
        MainActivity activity = main.get();
        if (activity != null) activity.backgroundScript(script);
    }

    static int hours(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt("hours", 1);
    }

    static void configure(Context context, int value) {
        // Only 0, 1 and 24 are accepted; 0 leaves sync cancelled because schedule returns early.
        if (value != 0 && value != 1 && value != 24) return;
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt("hours", value).apply();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelling first forces schedule to build a fresh job with the new interval.
        scheduler.cancel(SYNC);
        schedule(context);
    }

    static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int hours = hours(context);
        if (hours == 0) return;
        JobInfo existing = scheduler.getPendingJob(SYNC);
        // A pending job with the same interval is kept so its timing isn't reset; e.g. 24 hours
        // compares as 86,400,000 ms.
        if (existing != null && existing.getIntervalMillis() == hours * 3_600_000L) return;
        // The 15-minute flex lets the system run each period's job anywhere in that period's last
        // quarter hour.
        JobInfo info = new JobInfo.Builder(SYNC, new ComponentName(context, SyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(hours * 3_600_000L, 15 * 60_000L)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        if (scheduler.schedule(info) != JobScheduler.RESULT_SUCCESS) {
            status(context, "系统未接受后台任务，请检查后台限制");
        }
    }

    static void status(Context context, String message) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("message", message).apply();
    }

    static String settings(Context context) {
        try {
            return new JSONObject().put("hours", hours(context)).put("message",
                    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                            .getString("message", "已安排联网后台同步，执行时间由系统调度")).toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    static void audioAccount(Context context, String account) {
        if (!context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("audio_account", "")
                .equals(account)) {
            // commit writes synchronously so AudioDownloadJob.owner sees the new account at once;
            // the old owner's running and pending downloads then stop, while its job file stays.
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString("audio_account", account).commit();
            AudioDownloadJob.stopActive();
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                    .cancel(AUDIO);
        }
        // Runs even when the owner is unchanged, resuming any unfinished job for the current
        // owner.
        AudioDownloadJob.schedule(context);
    }

}
