/*
 * Stand-in for the part of the phone's package manager that reads a package file, which
 * Robolectric's package manager does not do: getPackageArchiveInfo takes the package name,
 * version and minimum SDK from Debian's aapt ("aapt dump badging"), and with GET_SIGNATURES the
 * signers from the file's v1 (JAR) signature, checked by the JDK. A file that aapt cannot read,
 * or whose signature does not verify, gives null, as on a phone.
 */
package one.aftert.cixu.preview.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageArchives extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try {
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", path).redirectErrorStream(true).start();
            String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (aapt.waitFor() != 0) return null;
            Matcher name = Pattern.compile("package: name='([^']*)' versionCode='([0-9]+)' versionName='([^']*)'").matcher(badging);
            Matcher sdk = Pattern.compile("sdkVersion:'([0-9]+)'").matcher(badging);
            if (!name.find()) return null;
            PackageInfo info = new PackageInfo();
            info.packageName = name.group(1);
            info.setLongVersionCode(Long.parseLong(name.group(2)));
            info.versionName = name.group(3);
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.minSdkVersion = sdk.find() ? Integer.parseInt(sdk.group(1)) : 1;
            if ((flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers(path);
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** The certificates that signed every entry, or null for an unsigned file. */
    private static Signature[] signers(String path) throws Exception {
        Set<Certificate> common = null;
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null) return null;
                Set<Certificate> these = new LinkedHashSet<>(java.util.Arrays.asList(certificates));
                if (common == null) common = these; else common.retainAll(these);
            }
        }
        if (common == null || common.isEmpty()) return null;
        Signature[] signatures = new Signature[common.size()];
        int i = 0;
        for (Certificate certificate : common) signatures[i++] = new Signature(certificate.getEncoded());
        return signatures;
    }
}
