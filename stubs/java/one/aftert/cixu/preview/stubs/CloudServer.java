/*
 * Stand-in for every outside server the app names, on one loopback HTTP server: the cloud API under
 * /kaoyan/api (service.example and app.example), the update catalog and package (updates.example)
 * and the core voice clips (voices.example). It answers from what the callers send: accounts derived
 * from passwords, random sessions, a JSON store per account, manifests hashed from the data files in
 * stubs/data, word-audio jobs whose ids are computed as the app computes them, and WAV tones made
 * from the text. start() also sets the "cixu.server" setting that Loopback reads.
 */
package one.aftert.cixu.preview.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class CloudServer {
    /** The model part of a server-made clip's id, as the app's VoiceAudio names it. */
    static final String MODEL = "kokoro11-int8-maple-vale-v1";
    private static CloudServer running;
    private final File data = data();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> stores = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    /** The folder of the stand-ins' data: stubs/data, or below the "cixu.stubs" setting. */
    static File data() { return new File(System.getProperty("cixu.stubs", "stubs"), "data"); }

    /** Starts the server once per process and points the https addresses at it. */
    public static synchronized void start() throws IOException {
        if (running == null) {
            CloudServer value = new CloudServer();
            value.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            value.server.createContext("/", value::handle);
            value.server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "cloud-server");
                thread.setDaemon(true);
                return thread;
            }));
            value.server.start();
            running = value;
        }
        System.setProperty("cixu.server", "http://127.0.0.1:" + running.server.getAddress().getPort());
        Loopback.install();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (path.startsWith("/kaoyan/api/")) api(exchange, path.substring(7), query, post, body);
            else if (path.equals("/downloads/cixu-latest.json")) catalog(exchange);
            else if (path.matches("/downloads/cixu-preview-[0-9.]+\\.apk")) send(exchange, 200, "application/octet-stream", file(path.substring(11)));
            else if (path.matches("/downloads/cixu-voices-v2/[a-f0-9]{64}\\.ogg")) send(exchange, 200, "audio/ogg", file("voices/" + path.substring(26)));
            else error(exchange, 404, "not found");
        } catch (NotFound missing) {
            error(exchange, 404, "not found");
        } catch (Exception failure) {
            error(exchange, 500, String.valueOf(failure));
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, String path, String query, boolean post, byte[] body) throws Exception {
        if (path.equals("/api/login") && post) {
            String password = form(new String(body, StandardCharsets.UTF_8)).optString("password");
            if (password.trim().isEmpty()) { error(exchange, 400, "口令无效"); return; }
            byte[] token = new byte[32];
            random.nextBytes(token);
            String session = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
            sessions.put(session, "u_" + sha256(("account\n" + password).getBytes(StandardCharsets.UTF_8)));
            exchange.getResponseHeaders().add("Set-Cookie", "kaoyan_session=" + session + "; Path=/; HttpOnly; Secure");
            exchange.getResponseHeaders().add("Location", "/kaoyan/");
            exchange.sendResponseHeaders(303, -1);
            return;
        }
        String session = session(exchange);
        String account = session == null ? null : sessions.get(session);
        if (account == null) { error(exchange, 401, "未登录"); return; }
        if (path.equals("/api/logout") && post) {
            sessions.remove(session);
            json(exchange, 200, new JSONObject().put("ok", true));
        } else if (path.equals("/api/me")) {
            json(exchange, 200, new JSONObject().put("account_id", account));
        } else if (path.equals("/api/english-sync") || path.equals("/api/wordbook")) {
            String key = account + path;
            if (post) stores.put(key, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            json(exchange, 200, stores.getOrDefault(key, new JSONObject()));
        } else if (path.equals("/api/english-content") || path.equals("/api/reading-library")) {
            send(exchange, 200, "application/json", file(path.substring(5) + ".json"));
        } else if (path.equals("/api/english-content/manifest") || path.equals("/api/reading-library/manifest")) {
            byte[] pack = file(path.substring(5, path.length() - 9) + ".json");
            json(exchange, 200, new JSONObject().put("schema_version", 1)
                    .put("library_version", new JSONObject(new String(pack, StandardCharsets.UTF_8)).getString("library_version"))
                    .put("bytes", pack.length).put("sha256", sha256(pack)));
        } else if (path.equals("/api/dictionary") && query != null && query.startsWith("q=")) {
            String word = URLDecoder.decode(query.substring(2), "UTF-8").toLowerCase();
            JSONObject words = new JSONObject(new String(file("dictionary.json"), StandardCharsets.UTF_8));
            if (!words.has(word)) { error(exchange, 404, "词典中没有这个词"); return; }
            json(exchange, 200, new JSONObject().put("word", word).put("definition", words.getString(word)));
        } else if (path.equals("/api/word-audio") && post) {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (!account.equals(request.getString("expected_account_id"))) { error(exchange, 403, "档案不匹配"); return; }
            String text = request.getString("text"), accent = request.getString("accent");
            String id = sha256((MODEL + "\n" + account + "\n" + accent + "\n" + text).getBytes(StandardCharsets.UTF_8));
            JSONObject job = new JSONObject().put("id", id).put("state", "queued").put("account_id", account)
                    .put("accent", accent).put("text", text);
            jobs.put(id, job);
            json(exchange, 200, job);
        } else if (path.equals("/api/word-audio") || path.equals("/api/word-audio/file")) {
            JSONObject job = query == null ? null : jobs.get(query.replace("id=", ""));
            if (job == null || !account.equals(job.getString("account_id"))) { error(exchange, 404, "没有这个音频任务"); return; }
            byte[] clip = tone(job.getString("text"), job.getString("accent"));
            if (path.endsWith("/file")) { send(exchange, 200, "audio/wav", clip); return; }
            job.put("state", "ready").put("bytes", clip.length).put("sha256", sha256(clip));
            json(exchange, 200, job);
        } else {
            error(exchange, 404, "not found");
        }
    }

    /** The update catalog, its size and digest computed from the package it names. */
    private void catalog(HttpExchange exchange) throws Exception {
        JSONObject release = new JSONObject(new String(file("update.json"), StandardCharsets.UTF_8));
        String name = release.getString("version_name");
        byte[] apk = file("cixu-preview-" + name + ".apk");
        release.put("schema_version", 1).put("package_name", "one.aftert.cixu.preview").put("bytes", apk.length)
                .put("sha256", sha256(apk)).put("url", "https://updates.example/downloads/cixu-preview-" + name + ".apk");
        json(exchange, 200, release);
    }

    /** A mono 8 kHz 16-bit WAV: one short tone per word, its pitch following the accent. */
    static byte[] tone(String text, String accent) {
        int words = Math.min(20, text.split(" ").length);
        int samples = 800 * words;
        double pitch = "en-GB".equals(accent) ? 330 : 440;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * pitch * i / 8000)));
        return wav.array();
    }

    private String session(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.startsWith("kaoyan_session=")) return part.substring(15);
        }
        return null;
    }

    private static JSONObject form(String body) throws Exception {
        JSONObject fields = new JSONObject();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return fields;
    }

    private byte[] file(String name) throws IOException {
        File file = new File(data, name);
        if (!file.isFile()) throw new NotFound();
        return Files.readAllBytes(file.toPath());
    }

    public static String sha256(byte[] value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static void json(HttpExchange exchange, int status, JSONObject value) throws IOException {
        send(exchange, status, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        json(exchange, status, new JSONObject(Map.of("error", message)));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private static final class NotFound extends IOException {}
}
