/*
 * Tests the in-app update flow. The first three tests drive a launched Phone against the loopback
 * server through the offer dialog, the background download, verification, the install prompt and
 * the paths that reset it. The last test feeds UpdatePolicy catalogs that each differ from one
 * valid catalog in a single field, then checks its version, identity and file checks.
 * offerAndDownload is shared by the three flow tests and leaves the phone just after the download
 * has had time to finish.
 */
package one.aftert.cixu.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import one.aftert.cixu.preview.stubs.Phone;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * This path is read relative to the working directory, so it names the same file the server
     * sends only while the cixu.stubs setting is unset.
     */
    static final File PACKAGE = new File("stubs/data/cixu-preview-1.1.0.apk");
    /**
     * Accepts the offer for 1.1.0, waits for the toast confirming the background download started,
     * then lets two seconds pass before the caller looks for what follows.
     */
    static void offerAndDownload(Phone phone) throws Exception {
        phone.press(phone.awaitDialog("发现新版本 1.1.0"), DialogInterface.BUTTON_POSITIVE, null);
        phone.awaitToast("开始后台下载");
        phone.later(Duration.ofSeconds(2));
    }

    @Test
    public void loginOffersDownloadsVerifiesAndInstalls() throws Exception {
        Phone phone = Phone.launch();
        CloudTest.login(phone, "update-pass");
        offerAndDownload(phone);
        phone.press(phone.awaitDialog("更新已下载 1.1.0"), DialogInterface.BUTTON_POSITIVE, null);
        phone.press(phone.awaitDialog("允许词序安装更新"), DialogInterface.BUTTON_POSITIVE, null);
        // The package manager does not yet allow this app to request installs, so accepting the
        // permission dialog must open the unknown-sources settings screen instead of the
        // installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, phone.nextStarted().getAction());
        shadowOf(phone.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // After install permission is granted, returning to the activity alone must lead to the
        // installer, with no further press.
        phone.controller.pause().stop().restart().start().resume();
        Intent install = phone.waitFor(phone::nextStarted, "installer");
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The package goes out as a content URI with a read grant, because the installer cannot
        // read files in the app's private folder.
        assertEquals("content://one.aftert.cixu.preview.updates/package.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the URI through the app's own resolver proves that the provider serves exactly
        // the downloaded package bytes.
        try (InputStream in = phone.activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(PACKAGE.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void pageLoadChecksOnceAndReadyPackageSurvivesPause() throws Exception {
        Phone phone = Phone.launch();
        // Before any login, a finished page load plus one more second must leave no dialog
        // showing.
        phone.pageFinished();
        phone.later(Duration.ofSeconds(1));
        assertFalse(phone.newDialogs().stream().anyMatch(d -> d.isShowing()));
        CloudTest.login(phone, "ready-pass");
        offerAndDownload(phone);
        // Declining the ready dialog must not discard the package: it shows again after pause and
        // resume, and again in a fresh launch after destroy.
        phone.press(phone.awaitDialog("更新已下载"), DialogInterface.BUTTON_NEGATIVE, null);
        phone.controller.pause().resume();
        phone.awaitDialog("更新已下载").dismiss();
        phone.controller.pause().stop().destroy();

        Phone next = Phone.launch();
        next.awaitDialog("更新已下载");
        // Raising the installed version code makes the stored package no longer newer, so on
        // resume it must be deleted, and a manual check must report the app as up to date.
        shadowOf(next.activity.getPackageManager()).getInternalMutablePackageInfo(next.activity.getPackageName()).setLongVersionCode(2);
        next.controller.pause().resume();
        assertFalse(new File(next.activity.getFilesDir(), "app-updates/verified.apk").exists());
        next.call("checkAppUpdate");
        next.awaitToast("当前已是最新版本");
    }

    @Test
    public void wrongSignerOrFailedDownloadResets() throws Exception {
        Phone phone = Phone.launch();
        // Replacing the installed signature with arbitrary bytes makes the downloaded package's
        // signer mismatch. Verification must then fail, clear the update preferences and remove
        // the partial file.
        shadowOf(phone.activity.getPackageManager()).getInternalMutablePackageInfo(phone.activity.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        phone.call("checkAppUpdate");
        offerAndDownload(phone);
        phone.awaitToast("更新包校验失败");
        assertTrue(phone.activity.getSharedPreferences("app-updates-v1", 0).getAll().isEmpty());
        assertFalse(new File(phone.activity.getFilesDir(), "app-updates/update.part").exists());

        phone.call("checkAppUpdate");
        AlertDialog offer = phone.awaitDialog("发现新版本");
        // Nothing listens on port 1, so the download fails. A later catalog check through the same
        // address fails too.
        System.setProperty("cixu.server", "http://127.0.0.1:1");
        phone.press(offer, DialogInterface.BUTTON_POSITIVE, null);
        phone.later(Duration.ofSeconds(2));
        phone.awaitToast("更新下载未完成");
        phone.call("checkAppUpdate");
        phone.awaitToast("检查更新失败");
    }

    /**
     * Sixty-four lowercase hex characters, a well-formed digest that matches no real file.
     */
    static final String SHA = "ab".repeat(32);

    /**
     * Builds a catalog the policy accepts. A non-null change overrides or adds that one field, so
     * each case differs from the valid catalog in one place only.
     */
    static String catalog(String change, Object value) throws Exception {
        JSONObject o = new JSONObject().put("schema_version", 1).put("package_name", UpdatePolicy.PACKAGE)
                .put("version_code", 5).put("min_sdk", 26).put("bytes", 4096).put("version_name", "1.2.3")
                .put("url", "https://updates.example/downloads/cixu-preview-1.2.3.apk").put("sha256", SHA);
        if (change != null) o.put(change, value);
        return o.toString();
    }

    @Test
    public void updatePolicyRules() throws Exception {
        UpdatePolicy policy = new UpdatePolicy(catalog(null, null));
        // Every row must be refused. 1023 and MAX_BYTES + 1 probe both ends of the size check, the
        // url naming 9.9.9 disagrees with version_name, and the upper-case digest fails a
        // lowercase hex check.
        Object[][] refused = {{"schema_version", 2}, {"package_name", "other.app"}, {"min_sdk", 25}, {"bytes", 1023},
                {"bytes", UpdatePolicy.MAX_BYTES + 1}, {"version_name", "1.2"}, {"version_name", "1.2.3-beta"},
                {"url", "https://updates.example/downloads/cixu-preview-9.9.9.apk"}, {"sha256", SHA.toUpperCase()},
                {"release_notes", "x".repeat(2001)}, {"version_code", 0}};
        for (Object[] item : refused) {
            try {
                new UpdatePolicy(catalog((String) item[0], item[1]));
                fail(item[0] + "=" + item[1]);
            } catch (Exception expected) {}
        }
        // A long run of spaces in release_notes is also refused, separately from the
        // 2001-character row.
        try { new UpdatePolicy(catalog("release_notes", " ".repeat(16_400))); fail(); } catch (Exception expected) {}

        // The catalog holds version 5 with min_sdk 26. Installed 4 on SDK 26 is offered; installed
        // 5 is not newer; SDK 25 is below min_sdk.
        assertTrue(policy.newerThan(4, 26));
        assertFalse(policy.newerThan(5, 35));
        assertFalse(policy.newerThan(4, 25));

        byte[][] signer = {{1, 2}};
        policy.verifyIdentity(UpdatePolicy.PACKAGE, 5, "1.2.3", 26, 4, 35, signer, new byte[][] {{1, 2}});
        // Each row breaks one field: package name, version code, version name, min SDK 36 above
        // device SDK 35, signer bytes, a duplicated signer, or no signers at all.
        Object[][] wrong = {{"other", 5L, "1.2.3", 26, signer}, {UpdatePolicy.PACKAGE, 6L, "1.2.3", 26, signer},
                {UpdatePolicy.PACKAGE, 5L, "1.2.4", 26, signer}, {UpdatePolicy.PACKAGE, 5L, "1.2.3", 36, signer},
                {UpdatePolicy.PACKAGE, 5L, "1.2.3", 26, new byte[][] {{1, 3}}},
                {UpdatePolicy.PACKAGE, 5L, "1.2.3", 26, new byte[][] {{1, 2}, {1, 2}}},
                {UpdatePolicy.PACKAGE, 5L, "1.2.3", 26, null}};
        for (Object[] item : wrong) {
            try {
                policy.verifyIdentity((String) item[0], (Long) item[1], (String) item[2], (Integer) item[3], 4, 35,
                        signer, (byte[][]) item[4]);
                fail();
            } catch (Exception expected) {}
        }

        // 4096 zero bytes match the catalog's size. exact carries the file's own digest and
        // passes, policy's SHA fails, and 4095 bytes fail even against exact.
        File file = File.createTempFile("update", ".apk");
        Files.write(file.toPath(), new byte[4096]);
        UpdatePolicy exact = new UpdatePolicy(catalog("sha256", UpdatePolicy.hash(file)));
        exact.verifyFile(file);
        try { policy.verifyFile(file); fail(); } catch (Exception expected) {}
        Files.write(file.toPath(), new byte[4095]);
        try { exact.verifyFile(file); fail(); } catch (Exception expected) {}
    }
}
