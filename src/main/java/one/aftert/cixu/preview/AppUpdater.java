/*
 * Checks a remote manifest for a newer build of this app, offers it, downloads it through the
 * system DownloadManager, copies and verifies the package, and hands it to the system installer.
 * Progress survives restarts in a private SharedPreferences file: "download_id" marks a running
 * download, "manifest" holds the policy JSON, and "ready" means a verified copy exists. Network,
 * copy and verification jobs run on one background thread and post their results back to the main
 * looper, where the flags are updated. The host activity must call resume, pause and close from
 * its own lifecycle, because a download is only polled while the activity is resumed.
 */
package one.aftert.cixu.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every path into the update flow passes through visible(), so dialogs and toasts never appear
 * after pause or close. The dialogOpen flag keeps the offer dialog and the ready dialog from
 * stacking.
 */
public final class AppUpdater {
    private final Activity activity;
    private final SharedPreferences prefs;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the network check, the copy and the re-verification one after another,
     * so two of these jobs never touch the files at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean active;
    private boolean closed;
    private boolean checking;
    private boolean autoChecked;
    /**
     * Set while a copy or verification job is queued or running, and cleared only by the job's
     * posted result. It blocks a second poll or install request from starting overlapping work.
     */
    private boolean processing;
    private boolean dialogOpen;
    /**
     * Set just before opening the unknown-sources settings page, so the next resume() retries the
     * install instead of polling.
     */
    private boolean permissionReturn;
    /**
     * A single Runnable instance, so removeCallbacks(poll) can cancel any delayed poll before a
     * new one is scheduled.
     */
    private final Runnable poll = () -> pending(false);

    public AppUpdater(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("app-updates-v1", Activity.MODE_PRIVATE);
    }

    private long installed() throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // On API 28 and later the long version code is used. Older releases only have the int
        // versionCode, which is widened to long so both paths compare the same way with policy
        // codes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    private boolean visible() {
        // active follows resume and pause, and closed is permanent. Both are checked together with
        // the activity's own finishing and destroyed state.
        return active && !closed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void message(String text) {
        if (visible()) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Returning from the permission page only retries the install: it proceeds if the permission
     * is now granted and shows a hint otherwise. Any other resume restarts polling of a recorded
     * download or shows a ready package.
     */
    public void resume() {
        active = true;
        if (permissionReturn) {
            permissionReturn = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) installVerified();
            else message("尚未允许安装更新，可在检查更新里重试");
        } else pending(false);
    }

    public void pause() {
        active = false;
        // Dropping the pending poll stops DownloadManager queries while the activity is in the
        // background; resume() starts them again.
        ui.removeCallbacks(poll);
    }

    public void close() {
        closed = true;
        pause();
        // shutdownNow interrupts a running job. A result that still posts back is ignored because
        // visible() is false once closed is set.
        worker.shutdownNow();
    }

    public void loginCheck() {
        // Clearing autoChecked allows exactly one automatic check after each login, because
        // check(false) sets it again.
        autoChecked = false;
        check(false);
    }

    public void check(boolean manual) {
        if (closed || !visible()) return;
        if (checking) {
            if (manual) message("正在检查更新");
            return;
        }
        // An automatic check runs at most once until loginCheck resets it; a manual check always
        // goes through.
        if (!manual && autoChecked) return;
        if (!manual) autoChecked = true;
        // If a download is recorded or a verified package is waiting, no network request is made
        // and the existing state is resumed instead.
        if (prefs.getLong("download_id", -1) > 0 || prefs.getBoolean("ready", false)) {
            pending(manual);
            return;
        }
        checking = true;
        if (manual) message("正在检查新版本…");
        worker.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        "https://updates.example/downloads/cixu-latest.json").openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                // With redirects turned off, any 3xx reply fails the status-200 check below.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache");
                String text;
                try {
                    if (connection.getResponseCode() != 200) throw new IOException("更新目录暂时不可用");
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[2048];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                            // The check runs after each write, so a body of exactly 16384 bytes is
                            // accepted and a body of 16385 bytes fails.
                            if (output.size() > 16384) throw new IOException("更新目录过大");
                        }
                        text = new String(output.toByteArray(), StandardCharsets.UTF_8);
                    }
                } finally {
                    connection.disconnect();
                }
                // The manifest is parsed on the worker thread; a parse failure reaches the catch
                // and reports a failed check.
                UpdatePolicy policy = new UpdatePolicy(text);
                long installed = installed();
                // checking is reset on the main thread, so a manual check that arrives while a
                // request is running only shows a toast.
                ui.post(() -> {
                    checking = false;
                    if (!visible()) return;
                    // Automatic checks stay silent unless there is something to offer; only manual
                    // checks report "up to date" or "OS too old".
                    if (policy.code <= installed) {
                        if (manual) message("当前已是最新版本");
                    } else if (Build.VERSION.SDK_INT < policy.minSdk) {
                        if (manual) message("新版本需要更高版本的安卓系统");
                    } else offer(policy);
                });
            } catch (Exception e) {
                ui.post(() -> {
                    checking = false;
                    if (manual) message("检查更新失败，请联网后重试");
                });
            }
        });
    }

    private void offer(UpdatePolicy policy) {
        if (dialogOpen || !visible()) return;
        dialogOpen = true;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + policy.name)
                .setMessage(policy.notes + "\n\n约 " + Math.max(1, (policy.bytes + 1023) / 1024)
                        + " KB。确认后联网下载，覆盖安装保留学习记录和收藏。")
                .setNegativeButton("暂不更新", null)
                .setPositiveButton("下载更新", (item, which) -> download(policy))
                .create();
        // The flag is cleared on every dismissal, whether the user taps a button or cancels, so
        // later offers are not blocked.
        dialog.setOnDismissListener(item -> dialogOpen = false);
        dialog.show();
    }

    private void download(UpdatePolicy policy) {
        try {
            // A second tap, or a second offer, cannot queue a duplicate download while one is
            // recorded.
            if (prefs.getLong("download_id", -1) > 0) {
                message("已有安装包正在下载");
                return;
            }
            File directory = activity.getExternalFilesDir("app-updates");
            if (directory == null) throw new IOException("下载存储不可用");
            File destination = new File(directory, "update-" + policy.code + ".apk");
            // A leftover file with the same version name is removed first, and the download aborts
            // if that fails.
            if (destination.exists() && !destination.delete())
                throw new IOException("旧下载清理失败");
            DownloadManager manager =
                    (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(policy.url))
                    .setTitle("词序 " + policy.name + " 更新")
                    .setDescription("下载完成后返回词序校验并确认安装")
                    .setMimeType("application/octet-stream")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setDestinationUri(Uri.fromFile(destination));
            long id = manager.enqueue(request);
            // commit() writes synchronously, so the download id and manifest are stored before the
            // first poll reads them.
            prefs.edit().putLong("download_id", id).putString("manifest", policy.json)
                    .putBoolean("ready", false).commit();
            message("开始后台下载，完成后会提示安装");
            // The first poll comes 1.5 s after the download is queued. Later polls are scheduled
            // by pending() every 2 s.
            ui.postDelayed(poll, 1500);
        } catch (Exception e) {
            message("启动下载失败，请检查存储空间和系统下载管理器");
        }
    }

    /**
     * Runs as a state machine over the stored keys: a ready package shows the install dialog, or
     * is discarded if it is no longer newer. A successful download starts the copy-and-verify job,
     * and a missing or failed download resets everything. Any other status schedules another poll.
     */
    private void pending(boolean manual) {
        // Removing first ensures at most one delayed poll is queued no matter how often this is
        // called.
        ui.removeCallbacks(poll);
        if (!visible() || processing) return;
        try {
            if (prefs.getBoolean("ready", false)) {
                UpdatePolicy policy = new UpdatePolicy(prefs.getString("manifest", ""));
                if (policy.code <= installed()) clearPending();
                else readyDialog(policy);
                return;
            }
            long id = prefs.getLong("download_id", -1);
            // No recorded download (-1) means there is nothing to poll.
            if (id < 0) return;
            DownloadManager manager =
                    (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // 0 means the download record was not found
            int status = 0;
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                if (cursor != null && cursor.moveToFirst())
                    status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                processing = true;
                worker.execute(() -> {
                    try {
                        UpdatePolicy policy =
                                new UpdatePolicy(prefs.getString("manifest", ""));
                        // The package is copied out of the downloader's file into private app
                        // storage, so verification and installation use a copy that only this app
                        // writes.
                        File directory = new File(activity.getFilesDir(), "app-updates");
                        if (!directory.exists() && !directory.mkdirs()) throw new IOException("storage");
                        File part = new File(directory, "update.part");
                        File ready = new File(directory, "verified.apk");
                        try (InputStream raw = new ParcelFileDescriptor.AutoCloseInputStream(
                                manager.openDownloadedFile(id));
                             FileOutputStream output = new FileOutputStream(part)) {
                            byte[] buffer = new byte[32768];
                            int read;
                            long total = 0;
                            while ((read = raw.read(buffer)) != -1) {
                                total += read;
                                // The copy is capped both by the manifest's declared size and by
                                // 50 MiB (52,428,800 bytes), and aborts as soon as the running
                                // total passes either limit.
                                if (total > policy.bytes || total > UpdatePolicy.MAX_BYTES)
                                    throw new IOException("size");
                                output.write(buffer, 0, read);
                            }
                            // sync flushes the copy to disk before it is verified and renamed.
                            output.getFD().sync();
                        }
                        verifyPackage(part, policy);
                        // The package is verified as update.part and only then renamed to
                        // verified.apk, so verified.apk only ever holds a copy that passed these
                        // checks.
                        if ((ready.exists() && !ready.delete()) || !part.renameTo(ready))
                            throw new IOException("replace");
                        // "ready" is stored and the id removed before the system download is
                        // deleted. Otherwise a later poll could see a missing download record and
                        // reset the state.
                        prefs.edit().putBoolean("ready", true).remove("download_id").commit();
                        manager.remove(id);
                        ui.post(() -> {
                            processing = false;
                            if (visible()) readyDialog(policy);
                        });
                    } catch (Exception e) {
                        ui.post(() -> {
                            processing = false;
                            // Any failure in copying or verifying discards the download, both
                            // files and all stored keys, so the next check starts over.
                            clearPending();
                            message("更新包校验失败，已停止安装；请重新检查更新");
                        });
                    }
                });
            } else if (status == 0 || status == DownloadManager.STATUS_FAILED) {
                clearPending();
                message("更新下载未完成，请检查网络后重试");
            } else {
                if (manual) message("安装包正在后台下载，完成后返回APP安装");
                // Statuses such as pending, running or paused fall through to here and are polled
                // again.
                ui.postDelayed(poll, 2000);
            }
        } catch (Exception e) {
            // Errors such as an unreadable manifest or a failed query reset the stored state.
            clearPending();
            if (manual) message("更新状态已重置，请重新检查更新");
        }
    }

    /**
     * Runs the policy's file check and version check, then reads the archive and the installed app
     * with GET_SIGNATURES. Each signature is converted to bytes and passed to verifyIdentity along
     * with the package name, version, minSdk and current SDK. Any exception from these steps means
     * the package is rejected.
     */
    private void verifyPackage(File file, UpdatePolicy policy) throws Exception {
        policy.verifyFile(file);
        if (!policy.newerThan(installed(), Build.VERSION.SDK_INT)) {
            throw new IOException("version");
        }
        PackageManager manager = activity.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        PackageInfo current = manager.getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || archive.applicationInfo == null) throw new IOException("package");
        // A missing signatures array stays null instead of becoming an empty array, and is passed
        // on that way.
        byte[][] newSignatures = archive.signatures == null ? null : new byte[archive.signatures.length][];
        byte[][] oldSignatures = current.signatures == null ? null : new byte[current.signatures.length][];
        if (newSignatures != null) {
            for (int i = 0; i < newSignatures.length; i++) {
                newSignatures[i] = archive.signatures[i].toByteArray();
            }
        }
        if (oldSignatures != null) {
            for (int i = 0; i < oldSignatures.length; i++) {
                oldSignatures[i] = current.signatures[i].toByteArray();
            }
        }
        policy.verifyIdentity(archive.packageName,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? archive.getLongVersionCode() : archive.versionCode,
                archive.versionName, archive.applicationInfo.minSdkVersion, installed(),
                Build.VERSION.SDK_INT,
                newSignatures,
                oldSignatures);
    }

    private void readyDialog(UpdatePolicy policy) {
        if (!visible() || dialogOpen) return;
        dialogOpen = true;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("更新已下载 " + policy.name)
                .setMessage("安装包完整性与签名已核对。继续将打开安卓系统安装确认，原学习数据保留。")
                .setNegativeButton("稍后安装", null)
                .setPositiveButton("安装更新", (item, which) -> installVerified())
                .create();
        dialog.setOnDismissListener(item -> dialogOpen = false);
        dialog.show();
    }

    /**
     * The package is checked again right before installing, because the file may have been sitting
     * on disk since the ready dialog was first shown.
     */
    private void installVerified() {
        if (!visible() || processing) return;
        processing = true;
        worker.execute(() -> {
            try {
                UpdatePolicy policy = new UpdatePolicy(prefs.getString("manifest", ""));
                verifyPackage(new File(activity.getFilesDir(), "app-updates/verified.apk"), policy);
                ui.post(() -> {
                    processing = false;
                    if (!visible()) return;
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        new AlertDialog.Builder(activity).setTitle("允许词序安装更新")
                                .setMessage("首次更新需要在系统页面允许词序安装应用。返回后仍需确认安装；不会卸载旧版或清理学习数据。")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("前往设置", (dialog, which) -> {
                                    try {
                                        // The flag is set before leaving, so resume() knows to
                                        // retry. It is cleared again if the settings page cannot
                                        // be opened.
                                        permissionReturn = true;
                                        activity.startActivity(new Intent(
                                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse("package:" + activity.getPackageName())));
                                    } catch (Exception e) {
                                        permissionReturn = false;
                                        message("请在系统设置中允许词序安装应用");
                                    }
                                }).show();
                        return;
                    }
                    try {
                        // The installer is given a content URI with a one-time read grant. The
                        // ClipData copy carries that grant on newer platform versions.
                        Uri uri = Uri.parse("content://" + activity.getPackageName()
                                + ".updates/package.apk");
                        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                                .setData(uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setClipData(ClipData.newRawUri("词序更新", uri));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        message("系统安装器未打开，可稍后从检查更新重试");
                    }
                });
            } catch (Exception e) {
                ui.post(() -> {
                    processing = false;
                    // A package that fails re-verification is discarded, so the user must download
                    // it again.
                    clearPending();
                    message("安装前校验未通过，请重新下载更新");
                });
            }
        });
    }

    private void clearPending() {
        long id = prefs.getLong("download_id", -1);
        if (id > 0) {
            try {
                ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE))
                        .remove(id);
            } catch (Exception ignored) {
            }
        }
        // clear() empties the whole "app-updates-v1" file; only the update keys are stored there
        // in this code.
        prefs.edit().clear().commit();
        File directory = new File(activity.getFilesDir(), "app-updates");
        // Delete results are ignored, and either file may already be missing.
        new File(directory, "verified.apk").delete();
        new File(directory, "update.part").delete();
    }
}
