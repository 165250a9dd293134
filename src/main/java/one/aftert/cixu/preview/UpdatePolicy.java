/*
 * Parses an update catalog JSON into read-only fields and rejects it unless every field passes its
 * format and range checks. Later calls check a downloaded package against those fields. verifyFile
 * compares the file's size and its SHA-256 from hash with the catalog values. verifyIdentity
 * compares the package's name, version and signer with the catalog and the installed app, and
 * calls newerThan. No state changes after construction, so the calls can run in any order.
 */
package one.aftert.cixu.preview;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public final class UpdatePolicy {
    public static final String PACKAGE = "one.aftert.cixu.preview";
    public static final long MAX_BYTES = 50L * 1024 * 1024;
    public final int code, minSdk;
    public final long bytes;
    public final String name, url, sha, notes, json;

    public UpdatePolicy(String raw) throws Exception {
        // The size cap is checked before parsing, so oversized input never reaches the JSON
        // parser.
        if (raw == null || raw.length() > 16_384) throw new IOException("更新目录过大");
        JSONObject o = new JSONObject(raw);
        if (o.getInt("schema_version") != 1 || !PACKAGE.equals(o.getString("package_name"))) throw new IOException("更新目录不匹配");
        code = o.getInt("version_code"); minSdk = o.getInt("min_sdk"); bytes = o.getLong("bytes");
        name = o.getString("version_name"); url = o.getString("url");
        // json keeps the re-serialized object, not the raw text, so key order and spacing may
        // differ from the input.
        sha = o.getString("sha256"); notes = o.optString("release_notes", ""); json = o.toString();
        // A name such as "1.2.3" passes but "1.2" or "1.2.3-beta" fails. The url must equal a
        // fixed address built from that name, so the download location always follows the version.
        if (code < 1 || minSdk < 26 || bytes < 1024 || bytes > MAX_BYTES || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || !url.equals("https://updates.example/downloads/cixu-preview-" + name + ".apk")
                || !sha.matches("[a-f0-9]{64}") || notes.length() > 2000) throw new IOException("更新目录校验未通过");
    }

    /**
     * Only a strictly greater code counts, so an equal code returns false.
     */
    public boolean newerThan(long current, int sdk) { return code > current && sdk >= minSdk; }

    public void verifyIdentity(String packageName, long version, String versionName, int minSdk, long currentCode,
                        int currentSdk, byte[][] downloaded, byte[][] installed) throws Exception {
        // The minSdk parameter shadows the field: it is the package's own declared minimum, while
        // newerThan still checks the catalog's minimum.
        if (!PACKAGE.equals(packageName) || version != code || !name.equals(versionName) || minSdk > currentSdk
                || !newerThan(currentCode, currentSdk)) throw new IOException("安装包版本或包名不匹配");
        // Each side must list exactly one signer, and the two are compared byte for byte, so
        // packages with several signers are rejected.
        if (installed == null || downloaded == null || installed.length != 1 || downloaded.length != 1
                || !Arrays.equals(installed[0], downloaded[0])) throw new IOException("安装包签名不匹配");
    }

    public void verifyFile(File file) throws Exception {
        // The size check runs before hashing, so a file of the wrong length is never read.
        if (!file.isFile() || file.length() != bytes || !sha.equals(hash(file))) throw new IOException("安装包完整性校验未通过，请重新下载");
    }

    public static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024]; int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder out = new StringBuilder();
        // Masking with 0xff keeps negative bytes as two lowercase hex digits, giving the
        // 64-character form the constructor requires.
        for (byte b : digest.digest()) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }
}
