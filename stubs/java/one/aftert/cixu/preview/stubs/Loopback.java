/*
 * The setting that points the app's https://*.example addresses at the loopback server: a URL
 * stream handler factory, installed once per JVM, that sends those hosts to the address in the
 * "cixu.server" system property and leaves every other https address to the JDK's own handler.
 */
package one.aftert.cixu.preview.stubs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class Loopback extends URLStreamHandler {
    private final URL plain;

    private Loopback() throws MalformedURLException {
        // Made before the factory is set, so it keeps the JDK's https handler.
        plain = new URL("https://localhost/");
    }

    static synchronized void install() throws IOException {
        // A JVM-wide mark, since each Robolectric sandbox loads this class anew.
        if (System.getProperty("cixu.loopback") != null) return;
        Loopback handler = new Loopback();
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? handler : null);
        System.setProperty("cixu.loopback", "on");
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (url.getHost().endsWith(".example")) {
            return new URL(System.getProperty("cixu.server") + url.getFile()).openConnection();
        }
        return new URL(plain, url.toExternalForm()).openConnection();
    }
}
