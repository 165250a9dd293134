/*
 * Makes authenticated HTTPS calls to the app's server for background jobs, without a WebView. The
 * session cookie is decrypted from preferences with an Android Keystore key, each path and method
 * is checked against a fixed allow-list, and the response is read into memory under a size cap.
 * audio wraps request for VoiceAudio, turning any reply other than 200 into an IOException
 * carrying the server's error text when it can be parsed.
 */
package one.aftert.cixu.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class BackgroundNetwork {
    /**
     * Status code plus the raw response body, which is empty rather than null when the server
     * sends none.
     */
    public static class Reply {
        public int status;
        public byte[] body;
    }

    /**
     * Any missing value or failure gives null, which request reports as needing a new login.
     */
    static String token(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("cloud-session", Context.MODE_PRIVATE);
            String body = preferences.getString("body", null);
            String vector = preferences.getString("iv", null);
            if (body == null || vector == null) return null;
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The stored iv is the GCM nonce with a 128-bit tag; altered ciphertext makes doFinal
            // throw and the method return null.
            cipher.init(Cipher.DECRYPT_MODE, (SecretKey) store.getKey("cixu-session", null),
                    new GCMParameterSpec(128, Base64.decode(vector, Base64.NO_WRAP)));
            String value = new String(cipher.doFinal(Base64.decode(body, Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
            // Returned only when it is exactly the expected cookie name followed by 43 URL-safe
            // Base64 characters.
            return value.matches("kaoyan_session=[A-Za-z0-9_-]{43}") ? value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A non-null body means POST, allowed on three paths; a GET is allowed on the fixed list plus
     * word-audio lookups whose id is 64 lowercase hex digits.
     */
    static boolean allowed(String path, String body) {
        if (body != null) return path.equals("/api/english-sync") || path.equals("/api/wordbook")
                || path.equals("/api/word-audio");
        return Arrays.asList("/api/me", "/api/english-sync", "/api/wordbook",
                "/api/english-content", "/api/english-content/manifest")
                .contains(path)
                || path.matches("/api/word-audio(?:/file)?\\?id=[a-f0-9]{64}");
    }

    public static Reply request(Context context, String path, String post) throws Exception {
        // A disallowed path or method, or a body over 120,000 characters, fails before any
        // connection opens.
        if (path == null || !allowed(path, post) || (post != null && post.length() > 120_000)) throw new IOException("endpoint");
        String cookie = token(context);
        if (cookie == null) throw new IOException("请重新登录；待同步记录与下载任务保留");
        HttpURLConnection connection = (HttpURLConnection) new URL("https://app.example/kaoyan" + path)
                .openConnection();
        try {
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(18_000);
            // Redirects are not followed, so a 3xx comes back as the status and the cookie goes
            // nowhere else.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Origin", "https://app.example");
            connection.setRequestProperty("Accept", "application/json");
            if (post != null) {
                byte[] data = post.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Uses the encoded byte count, which differs from post.length() for non-ASCII
                // text.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(data);
                }
            }
            Reply result = new Reply();
            result.status = connection.getResponseCode();
            // Statuses of 400 and up read the error stream, which may be null; then the body stays
            // empty.
            InputStream input = result.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (input != null) {
                try (InputStream source = input) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = source.read(buffer)) != -1) {
                        // Checked before each chunk is appended, so the body never exceeds 5 MiB,
                        // 5,242,880 bytes.
                        if (output.size() + count > 5 * 1024 * 1024) throw new IOException("response too large");
                        output.write(buffer, 0, count);
                    }
                }
            }
            result.body = output.toByteArray();
            return result;
        } finally {
            // Runs on every path, including the size-limit throw.
            connection.disconnect();
        }
    }

    public static byte[] audio(Context context, String path, String body) throws Exception {
        Reply reply = request(context, path, body);
        if (reply.status == 200) return reply.body;
        String message = "音频请求失败（" + reply.status + "）";
        try {
            // Prefers the JSON error field; a body that isn't JSON keeps the status-code message.
            message = new JSONObject(new String(reply.body, StandardCharsets.UTF_8)).optString("error", message);
        } catch (Exception ignored) {}
        throw new IOException(message);
    }

}
