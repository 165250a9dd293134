/*
 * Hosts a single bundled HTML page in a locked-down WebView and gives it a JavaScript bridge for
 * cloud sync, reading-pack download, import and export, text-to-speech and audio jobs. Page calls
 * arrive on the bridge, are checked against fixed path and size rules, then run on one background
 * executor that talks to the fixed origin through request(), carrying the session cookie. Results
 * go back to the page only as calls to optional window callbacks through js(). The session cookie
 * is shared by all network paths, stored encrypted with an Android Keystore key, and dropped
 * whenever the server answers 401 or a logout succeeds. Speech state is rebuilt by initSpeech(),
 * and a generation counter makes callbacks from older engines do nothing.
 */
package one.aftert.cixu.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.InputType;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Base for every native network call; request() appends a whitelisted path to it, so no other
     * host is ever contacted.
     */
    private static final String ORIGIN = "https://service.example";
    /**
     * Only this exact URL is treated as local by local(); it is served from the APK assets and
     * never fetched from the network.
     */
    private static final String HOME =
            "https://appassets.androidplatform.net/assets/index.html";
    /**
     * Byte cap for any response or imported file (5 × 1024 × 1024 = 5,242,880), also used as a
     * character cap on exported JSON.
     */
    private static final int LIMIT = 5 * 1024 * 1024;
    /**
     * Request codes that onActivityResult uses to tell a picked import file from an export target.
     */
    private static final int IMPORT = 61;
    private static final int EXPORT = 62;
    private WebView web;
    private AppUpdater appUpdater;
    private TextToSpeech tts;
    private VoiceAudio voiceAudio;
    private boolean voiceReady = false;
    /**
     * Last speech snapshot as a JSON string; it is volatile because the bridge reads it from a
     * WebView thread while the UI thread rewrites it.
     */
    private volatile String speechInfo = "{\"ready\":false,\"voices\":[]}";
    private boolean speechSettingsOpen = false;
    /**
     * Incremented by each initSpeech(); an engine's init callback acts only while its captured
     * value still equals this.
     */
    private int speechGeneration = 0;
    /**
     * Key of the last voice warning toast, so the same warning is not repeated on every speak
     * request.
     */
    private String lastVoiceWarning = "";
    /**
     * True while fetch() has work queued or running; updateReadings() refuses to start a second
     * one meanwhile.
     */
    private volatile boolean fetching = false;
    private volatile boolean destroyed = false;
    /**
     * Whole "kaoyan_session=..." header value, or null when signed out; read on the executor
     * thread, hence volatile.
     */
    private volatile String cookie = null;
    /**
     * JSON handed over by exportProgress and held until the document picker returns to
     * onActivityResult.
     */
    private String exportData = null;
    /**
     * One worker thread, so logins, fetches, cloud requests and file reads or writes run strictly
     * one after another in submission order.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Background jobs are attached before anything else so the page's later bridge calls can
        // reach them; onDestroy detaches them.
        BackgroundJobs.attach(this);
        // A stored session is restored before the page loads, so onPageFinished can already see a
        // non-null cookie.
        cookie = loadSession();
        appUpdater = new AppUpdater(this);
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(247, 248, 242));
        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(Color.rgb(247, 248, 242));
        page.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(page);
        // The page is padded by the current insets; the insets are returned unconsumed.
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            // From API 30 the IME inset is included with system bars and the cutout, so an open
            // keyboard shrinks the page instead of covering it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs are shut off; the only page content comes from
        // shouldInterceptRequest below.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setTextZoom(100);
        WebView.setWebContentsDebuggingEnabled(false);
        // Every public @JavascriptInterface method on Bridge becomes callable from page script as
        // CixuNative.
        web.addJavascriptInterface(new Bridge(), "CixuNative");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs an update check without user request (argument false) each time the local
                // page finishes loading while a session exists.
                if (local(Uri.parse(url)) && cookie != null) {
                    appUpdater.check(false);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request
            ) {
                // Returning true for any non-local URL cancels that navigation, so links never
                // leave the bundled page and nothing else opens them.
                return !local(request.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request
            ) {
                // Anything that is not a GET of the one local URL receives an empty 403, so the
                // page cannot load remote scripts, images or frames.
                if (!local(request.getUrl()) || !"GET".equals(request.getMethod())) {
                    return blocked();
                }
                try {
                    Map<String, String> headers = new HashMap<>();
                    // The policy allows only inline script and style and data: images, and forbids
                    // connections, frames, base changes and form posts, so network access goes
                    // through the bridge only.
                    headers.put("Content-Security-Policy",
                            "default-src 'none'; script-src 'unsafe-inline'; "
                                    + "style-src 'unsafe-inline'; img-src data:; "
                                    + "connect-src 'none'; frame-src 'none'; "
                                    + "base-uri 'none'; form-action 'none'");
                    headers.put("X-Content-Type-Options", "nosniff");
                    // The asset stream is opened fresh for each request and handed to the WebView
                    // to read; a failed open falls back to the 403 reply.
                    return new WebResourceResponse("text/html", "UTF-8", 200, "OK",
                            headers, getAssets().open("index.html"));
                } catch (IOException ignored) {
                    return blocked();
                }
            }
        });
        // Adapts VoiceAudio to this activity: its requests go through request() under the /kaoyan
        // prefix, and its scripts through js().
        voiceAudio = new VoiceAudio(this, new VoiceAudio.Host() {
            @Override
            public byte[] request(String endpoint, String body) throws Exception {
                // A 200 returns the raw body; for any other status the server's JSON "error" text
                // is used as the exception message when it parses, otherwise a message containing
                // the status code.
                Reply voiceReply = MainActivity.this.request("/kaoyan" + endpoint, body);
                if (voiceReply.status == 200) return voiceReply.body;
                String message = "音频请求失败（" + voiceReply.status + "）";
                try {
                    JSONObject payload = new JSONObject(new String(
                            voiceReply.body, StandardCharsets.UTF_8));
                    message = payload.optString("error", message);
                } catch (Exception ignored) {}
                throw new IOException(message);
            }

            @Override
            public void script(String value) {
                MainActivity.this.js(value);
            }
        });
        // On API 33 and later back gestures go through this callback; earlier versions reach
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> handleBack());
        }
        web.loadUrl(HOME);
    }

    /** 重新创建语音引擎；旧实例的回调按代次忽略。 */
    private void initSpeech() {
        // Taking the new generation first means a late init callback from the engine being
        // replaced sees a mismatch and returns.
        final int generation = ++speechGeneration;
        voiceReady = false;
        speechInfo = "{\"ready\":false,\"voices\":[]}";
        // The previous engine is stopped and shut down before the new one is created, so two
        // engines never speak at once.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // The init callback runs later; only on SUCCESS are rate and pitch reset, and either way
        // the page gets a fresh snapshot.
        tts = new TextToSpeech(this, status -> {
            if (destroyed || generation != speechGeneration) return;
            voiceReady = status == TextToSpeech.SUCCESS;
            if (voiceReady) {
                tts.setSpeechRate(1.0f);
                tts.setPitch(1.0f);
            }
            updateSpeechInfo();
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) {}
            @Override public void onError(String id) {
                message("英文朗读失败，请查看发音设置中的引擎和声音");
            }
            // Maps engine error codes to a toast: missing downloaded data, network failures (both
            // plain and timeout), or a generic message carrying the numeric code.
            @Override public void onError(String id, int code) {
                String cause = code == TextToSpeech.ERROR_NOT_INSTALLED_YET
                        ? "引擎报告语音资源尚未下载完成"
                        : code == TextToSpeech.ERROR_NETWORK
                        || code == TextToSpeech.ERROR_NETWORK_TIMEOUT
                        ? "联网声音请求失败，可选本地声音或检查网络"
                        : "语音引擎播放失败（" + code + "），请在发音设置中换一个声音试听";
                message(cause);
            }
        });
    }

    /** 读取手机标记为英文的 TTS 声音，按质量从高到低排列。 */
    private List<Voice> englishVoices() {
        // Returns an empty list until the engine has reported ready, so callers can treat empty as
        // "nothing usable yet".
        List<Voice> selected = new ArrayList<>();
        if (!voiceReady || tts == null) return selected;
        try {
            Set<Voice> all = tts.getVoices();
            if (all != null) {
                for (Voice voice : all) {
                    // Both two-letter and three-letter English language codes are accepted, since
                    // a locale can report either.
                    if (voice.getLocale() != null
                            && ("en".equals(voice.getLocale().getLanguage())
                            || "eng".equals(voice.getLocale().getLanguage()))) {
                        selected.add(voice);
                    }
                }
            }
        } catch (Exception ignored) {}
        // Quality is negated so higher values sort first; for example voices with quality 400 and
        // 300 come out 400 then 300, and equal qualities are ordered by name.
        selected.sort(Comparator.comparingInt((Voice voice) -> -voice.getQuality())
                .thenComparing(Voice::getName));
        return selected;
    }

    /**
     * A voice counts as installed unless its feature set explicitly carries the not-installed
     * flag; a null feature set counts as installed.
     */
    private boolean voiceInstalled(Voice voice) {
        Set<String> features = voice.getFeatures();
        return features == null || !features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
    }

    /**
     * Rebuilds the speech snapshot from the live engine, stores it in speechInfo and pushes it to
     * window.onSpeechInfo if the page defines it.
     */
    private void updateSpeechInfo() {
        try {
            JSONObject payload = new JSONObject();
            payload.put("ready", voiceReady);
            payload.put("engine", tts == null ? "" : tts.getDefaultEngine());
            String engineLabel = "";
            if (tts != null) {
                // The default engine's package name is matched against the engine list to find its
                // display label; it stays empty when no entry matches.
                for (TextToSpeech.EngineInfo engine : tts.getEngines()) {
                    if (engine.name.equals(tts.getDefaultEngine())) engineLabel = engine.label;
                }
            }
            payload.put("engine_label", engineLabel);
            JSONArray voices = new JSONArray();
            for (Voice voice : englishVoices()) {
                JSONObject item = new JSONObject();
                item.put("id", voice.getName());
                item.put("name", voice.getName());
                item.put("lang", voice.getLocale().toLanguageTag());
                item.put("country", voice.getLocale().getCountry());
                item.put("quality", voice.getQuality());
                item.put("network", voice.isNetworkConnectionRequired());
                item.put("installed", voiceInstalled(voice));
                voices.put(item);
                // The check follows the append, so at most 300 voices are sent and the 300th is
                // included.
                if (voices.length() >= 300) break;
            }
            payload.put("voices", voices);
            // Short-circuit evaluation keeps tts from being called when the engine is not ready.
            payload.put("english_available", voiceReady
                    && tts.isLanguageAvailable(Locale.ENGLISH)
                    >= TextToSpeech.LANG_AVAILABLE);
            payload.put("active_voice", voiceReady && tts.getVoice() != null
                    ? tts.getVoice().getName() : "");
            speechInfo = payload.toString();
            js("window.onSpeechInfo?.(" + speechInfo + ")");
        } catch (Exception error) {
            // Any failure still sends a not-ready snapshot with an error field, so the page is
            // never left waiting for a reply.
            speechInfo = "{\"ready\":false,\"voices\":[],\"error\":\"语音引擎信息读取失败\"}";
            js("window.onSpeechInfo?.(" + speechInfo + ")");
        }
    }

    /** 依次尝试语音资源安装、系统 TTS 设置和无障碍设置。 */
    private void speechSystemSettings(boolean installData) {
        // Set before launching so onResume rebuilds the engine when the user comes back from
        // whichever screen opened.
        speechSettingsOpen = true;
        // The data-install intent is tried first and, when a default engine is known, limited to
        // that engine's package.
        if (installData) {
            try {
                Intent install = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                String engine = tts == null ? null : tts.getDefaultEngine();
                if (engine != null && !engine.isEmpty()) install.setPackage(engine);
                startActivity(install);
                return;
            } catch (Exception ignored) {}
        }
        // Falls back to the TTS settings screen by action string, then to accessibility settings
        // with a hint toast; if every launch throws, the flag is reset because nothing was opened.
        try {
            startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
            return;
        } catch (Exception ignored) {}
        try {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            message("请在系统设置中查找文字转语音或语音输出");
        } catch (Exception ignored) {
            speechSettingsOpen = false;
            message("请在手机系统设置中搜索：文字转语音");
        }
    }

    /** 系统语音设置返回后重新绑定默认引擎与声音。 */
    @Override protected void onResume() {
        super.onResume();
        if (appUpdater != null) appUpdater.resume();
        if (speechSettingsOpen) {
            speechSettingsOpen = false;
            initSpeech();
        }
    }

    /** 按长度分段交给 Android TTS；QUEUE_ADD 保持顺序并无需管理 Java 队列。 */
    private void speakSelected(String text, String mode, double rate, String voice, boolean network) {
        // Requests outside these bounds are dropped silently: text 1 to 30000 characters, mode
        // auto, en-US or en-GB, a non-null voice name up to 500 characters, and a finite rate from
        // 0.5 to 1.2.
        if (text == null || text.isEmpty() || text.length() > 30000
                || !("auto".equals(mode) || "en-US".equals(mode) || "en-GB".equals(mode))
                || voice == null || voice.length() > 500
                || Double.isNaN(rate) || Double.isInfinite(rate)
                || rate < 0.5 || rate > 1.2) return;
        // Engine work runs on the UI thread, since bridge calls arrive on a WebView thread.
        runOnUiThread(() -> {
            if (!voiceReady || tts == null) {
                message("英文语音引擎尚未就绪，请打开发音设置检查");
                return;
            }
            List<Voice> choices = englishVoices();
            // Each English voice is reduced to plain fields for VoicePolicy.choose; its pick is
            // then matched back to the real Voice by name.
            List<VoicePolicy.Candidate> candidates = new ArrayList<>();
            for (Voice item : choices) {
                candidates.add(new VoicePolicy.Candidate(item.getName(),
                        item.getLocale().getLanguage(),
                        item.getLocale().getCountry(),
                        item.getQuality(),
                        item.getLatency(),
                        item.isNetworkConnectionRequired(),
                        voiceInstalled(item)));
            }
            // An empty voice name means the caller did not pick a voice; a non-empty one that
            // cannot be matched stops playback instead of substituting another.
            boolean requestedSelected = !voice.isEmpty();
            VoicePolicy.Candidate selected = VoicePolicy.choose(
                    candidates, mode, voice, network);
            Voice selectedVoice = null;
            for (Voice item : choices) {
                if (selected != null && item.getName().equals(selected.name)) {
                    selectedVoice = item;
                    break;
                }
            }
            if (selectedVoice == null) {
                if (requestedSelected) {
                    message("此前选择的声音当前不可用，请重新选择");
                    return;
                }
                // When English voices are listed but none was picked, the user is told to install
                // one or allow network voices rather than falling back.
                if (!choices.isEmpty()) {
                    message("未检测到可用的本地英文声音；请安装语音资源，"
                            + "或在设置中明确允许联网声音");
                    return;
                }
                // With no English voices listed, the engine is asked for generic English and its
                // resulting language is checked, rejecting a network-only voice unless the caller
                // allowed network.
                int languageResult = tts.setLanguage(Locale.ENGLISH);
                Voice activeVoice = tts.getVoice();
                Locale active = activeVoice == null
                        ? tts.getLanguage() : activeVoice.getLocale();
                boolean englishReady = languageResult >= TextToSpeech.LANG_AVAILABLE
                        && active != null
                        && ("en".equals(active.getLanguage())
                        || "eng".equals(active.getLanguage()));
                boolean networkBlocked = !network && activeVoice != null
                        && activeVoice.isNetworkConnectionRequired();
                if (!englishReady || networkBlocked) {
                    message("引擎未确认可用英文声音，请打开系统语音设置");
                    return;
                }
                // The fixed key means the generic-voice toast appears once until a different
                // warning replaces it.
                String warning = "generic";
                if (!warning.equals(lastVoiceWarning)) {
                    message("使用引擎默认英文声音，具体口音未确认");
                    lastVoiceWarning = warning;
                }
            } else {
                if (tts.setVoice(selectedVoice) == TextToSpeech.ERROR) {
                    message("该声音启用失败，请换一个声音试听");
                    return;
                }
                // For a fixed accent mode the picked voice's country is compared with GB or US;
                // auto mode has no required country and never warns.
                String requiredCountry = "en-GB".equals(mode) ? "GB"
                        : "en-US".equals(mode) ? "US" : "";
                if (!requiredCountry.isEmpty()
                        && !requiredCountry.equals(selectedVoice.getLocale().getCountry())) {
                    // 所选口音不可用时沿用回退声音，同一组合只警告一次。
                    String warningKey = mode + selectedVoice.getName();
                    if (!warningKey.equals(lastVoiceWarning)) {
                        message("未检测到所选独立口音，使用："
                                + selectedVoice.getLocale().toLanguageTag());
                        lastVoiceWarning = warningKey;
                    }
                }
            }
            // Stops whatever is playing before the new text is queued.
            tts.stop();
            tts.setSpeechRate((float) rate);
            tts.setPitch(1.0f);
            // Chunk length is 3500 or one below the engine's input limit, whichever is smaller.
            int maximum = Math.min(3500, TextToSpeech.getMaxSpeechInputLength() - 1);
            int offset = 0;
            int part = 0;
            // Splits long text at the last space before the limit: with maximum 3500 and a
            // 8000-character text whose space at 3490 is nearest, the first chunk is 0 to 3490 and
            // the next starts at that space; a chunk with no space after its start is cut hard at
            // the limit.
            while (offset < text.length()) {
                int end = Math.min(text.length(), offset + maximum);
                if (end < text.length()) {
                    int space = text.lastIndexOf(' ', end);
                    if (space > offset) end = space;
                }
                String chunk = text.substring(offset, end);
                // The first chunk flushes the engine queue and later chunks append, keeping order;
                // ids run cixu-0, cixu-1 and so on.
                int result = tts.speak(chunk, part == 0
                                ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                        null, "cixu-" + part);
                // A failed enqueue stops the loop; chunks already queued keep playing.
                if (result == TextToSpeech.ERROR) {
                    message("英文朗读启动失败，请检查语音引擎");
                    break;
                }
                offset = end;
                part++;
            }
            // Sends a new snapshot so the page sees the now active voice.
            updateSpeechInfo();
        });
    }

    /**
     * True only for https, the asset host, the exact index path, and no port or 443; query strings
     * are not compared.
     */
    private boolean local(Uri uri) {
        return "https".equals(uri.getScheme())
                && "appassets.androidplatform.net".equals(uri.getHost())
                && "/assets/index.html".equals(uri.getPath())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Empty 403 reply used for every refused WebView request.
     */
    private WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * The destroyed flag is checked both before posting and on the UI thread, since the activity
     * may be destroyed in between.
     */
    private void message(String text) {
        if (destroyed) return;
        runOnUiThread(() -> {
            if (!destroyed) Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Package-level entry so other classes in the package can run script in the page through the
     * same destroyed checks.
     */
    void backgroundScript(String script) { js(script); }

    private void js(String script) {
        if (destroyed) return;
        runOnUiThread(() -> {
            if (!destroyed) web.evaluateJavascript(script, null);
        });
    }

    /**
     * Back is first offered to the page's navigateBack(); its result arrives as a JSON string, and
     * only the literal false closes the activity.
     */
    private void handleBack() {
        // 页面返回 false 表示已无可后退的页面，此时关闭应用。
        web.evaluateJavascript("navigateBack()", value -> {
            if ("false".equals(value)) finish();
        });
    }

    @Override
    public void onBackPressed() { handleBack(); }

    /**
     * Leaving the screen silences both the TTS engine and VoiceAudio but keeps them alive for
     * return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (tts != null) tts.stop();
        if (voiceAudio != null) voiceAudio.stop();
    }

    @Override
    protected void onPause() {
        if (appUpdater != null) appUpdater.pause();
        super.onPause();
    }

    /**
     * Marks destroyed early so already posted js and message callbacks become no-ops, then
     * releases the updater, jobs, audio, the in-memory cookie, the executor (interrupting running
     * work), the TTS engine and the WebView.
     */
    @Override
    protected void onDestroy() {
        if (appUpdater != null) appUpdater.close();
        destroyed = true;
        BackgroundJobs.detach(this);
        if (voiceAudio != null) voiceAudio.close();
        cookie = null;
        executor.shutdownNow();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (web != null) {
            // The bridge is removed before the WebView is destroyed, so no late page call reaches
            // this activity.
            web.removeJavascriptInterface("CixuNative");
            web.destroy();
        }
        super.onDestroy();
    }

    private void oldReadingLoginDialog() {
        EditText password = new EditText(this);
        password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint("输入词序口令");
        new AlertDialog.Builder(this)
                .setTitle("更新云端阅读资料")
                .setMessage("使用词序网页口令，仅下载共享阅读内容。口令不保存；"
                        + "此体验版不上传个人进度或词本。"
                        + "新口令会创建独立网页档案，请核对输入。")
                .setView(password)
                .setNegativeButton("取消", null)
                .setPositiveButton("登录并更新", (dialog, which) -> {
                    String login = password.getText().toString();
                    password.setText("");
                    if (login.trim().isEmpty() || login.length() > 128) {
                        message("请输入有效口令");
                    } else {
                        fetch(login);
                    }
                }).show();
    }

    /**
     * Creates the AES key under alias cixu-session on first use, limited to GCM without padding;
     * later calls load the same key, so stored sessions stay readable across launches.
     */
    private SecretKey sessionKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("cixu-session")) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("cixu-session",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey("cixu-session", null);
    }

    /**
     * Passing null wipes the stored session; any other value is encrypted with a new IV chosen by
     * the cipher, and the IV is stored beside the ciphertext, both Base64 without line breaks.
     */
    private void saveSession(String value) {
        SharedPreferences settings = getSharedPreferences("cloud-session", MODE_PRIVATE);
        if (value == null) {
            settings.edit().clear().apply();
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sessionKey());
            String body = Base64.encodeToString(cipher.doFinal(value
                    .getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
            settings.edit().putString("body", body).putString("iv", iv).apply();
        } catch (Exception ignored) {
            settings.edit().clear().apply();
            message("本次登录仅在当前进程保留");
        }
    }

    /**
     * Returns null when nothing is stored, decryption or the 128-bit tag check fails, or the plain
     * text is not exactly kaoyan_session= followed by 43 URL-safe Base64 characters.
     */
    private String loadSession() {
        try {
            SharedPreferences settings = getSharedPreferences("cloud-session", MODE_PRIVATE);
            String body = settings.getString("body", null);
            String iv = settings.getString("iv", null);
            if (body == null || iv == null) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, sessionKey(), new GCMParameterSpec(
                    128, Base64.decode(iv, Base64.NO_WRAP)));
            String value = new String(cipher.doFinal(Base64.decode(body, Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
            return value.matches("kaoyan_session=[A-Za-z0-9_-]{43}") ? value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Asks for the password, clears it from the field at once, and sends a form login on the
     * executor; blank input or more than 128 characters is rejected before any request.
     */
    private void loginSyncDialog() {
        EditText password = new EditText(this);
        password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint("输入与网页相同的口令");
        new AlertDialog.Builder(this)
                .setTitle("连接词序云端")
                .setMessage("相同口令同步同一学习档案。新口令会建立新档案，请核对输入。"
                        + "口令不保存，登录会话由系统密钥加密保存。")
                .setView(password)
                .setNegativeButton("取消", null)
                .setPositiveButton("登录", (dialog, which) -> {
                    String login = password.getText().toString();
                    password.setText("");
                    if (login.trim().isEmpty() || login.length() > 128) {
                        message("请输入有效口令");
                        return;
                    }
                    executor.execute(() -> {
                        try {
                            Reply reply = request("/kaoyan/api/login",
                                    "remember=1&password="
                                            + URLEncoder.encode(login, "UTF-8"));
                            // Success is signalled by a 303 redirect, which request() does not
                            // follow, so its Set-Cookie headers can be read here.
                            if (reply.status != 303) {
                                throw new IOException("登录未成功（" + reply.status + "）");
                            }
                            String nextCookie = null;
                            for (Map.Entry<String, List<String>> header
                                    : reply.headers.entrySet()) {
                                // Header names are compared case-insensitively and the null key of
                                // the HTTP status line is skipped; the last kaoyan_session cookie
                                // with a 43-character URL-safe value wins.
                                if (header.getKey() != null && header.getKey()
                                        .equalsIgnoreCase("Set-Cookie")) {
                                    for (String value : header.getValue()) {
                                        for (HttpCookie parsed : HttpCookie.parse(value)) {
                                            if ("kaoyan_session".equals(parsed.getName())
                                                    && parsed.getValue().matches(
                                                            "[A-Za-z0-9_-]{43}")) {
                                                nextCookie = "kaoyan_session="
                                                        + parsed.getValue();
                                            }
                                        }
                                    }
                                }
                            }
                            // The new cookie is used in memory, stored encrypted, announced to the
                            // page, and then the updater runs its post-login check on the UI
                            // thread.
                            if (nextCookie == null) throw new IOException("未收到有效登录会话");
                            cookie = nextCookie;
                            saveSession(nextCookie);
                            js("window.onCloudLogin?.()");
                            runOnUiThread(() -> appUpdater.loginCheck());
                        } catch (Exception ignored) {
                            message("登录未完成，请核对网络与口令后重试");
                        }
                    });
                }).show();
    }

    /**
     * Accepts only /api/dictionary with exactly one q parameter and no fragment, holding 1 to 80
     * characters that start with a letter and contain only letters, space, apostrophe and hyphen;
     * for example ?q=well-being passes, while ?q=hi&x=1 or ?q=1st fail.
     */
    private boolean dictionaryPath(String value) {
        if (value == null || value.length() > 300
                || !value.startsWith("/api/dictionary?q=")) return false;
        try {
            Uri api = Uri.parse(ORIGIN + value);
            String word = api.getQueryParameter("q");
            return api.getFragment() == null
                    && "/api/dictionary".equals(api.getPath())
                    && api.getQueryParameterNames().equals(Collections.singleton("q"))
                    && api.getQueryParameters("q").size() == 1
                    && word != null && word.matches("[A-Za-z][A-Za-z '-]{0,79}");
        } catch (Exception ignored) { return false; }
    }

    /**
     * With a POST body only the bare word-audio path passes; for a GET the path must carry an id
     * of 64 lowercase hex characters, optionally under /file.
     */
    private boolean audioPath(String path, String body) {
        return body != null ? "/kaoyan/api/word-audio".equals(path)
                : path != null && path.matches(
                        "/kaoyan/api/word-audio(?:/file)?\\?id=[a-f0-9]{64}");
    }

    /**
     * The second argument is the POST body; null makes a GET. The path must be audio, a dictionary
     * lookup under /kaoyan, or one of the listed fixed endpoints, and anything else throws before
     * a connection is opened.
     */
    private Reply request(String path, String body) throws Exception {
        boolean allowed = audioPath(path, body)
                || body == null && path.startsWith("/kaoyan/")
                && dictionaryPath(path.substring("/kaoyan".length()))
                || Arrays.asList(
                "/kaoyan/api/login",
                "/kaoyan/api/reading-library/manifest",
                "/kaoyan/api/reading-library",
                "/kaoyan/api/me",
                "/kaoyan/api/english-sync",
                "/kaoyan/api/wordbook",
                "/kaoyan/api/english-content/manifest",
                "/kaoyan/api/english-content",
                "/kaoyan/api/logout").contains(path);
        if (!allowed) throw new IOException("endpoint");
        URL address = new URL(ORIGIN + path);
        HttpURLConnection connection = (HttpURLConnection) address.openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(18_000);
        // 登录返回 303，需要自行读取其中的 Cookie。
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Origin", ORIGIN);
        connection.setRequestProperty("Accept", "application/json");
        // The session cookie is attached to every call, including the login itself.
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        try {
            // A non-null body is sent as POST with a fixed length; the login endpoint gets a form
            // encoding and every other endpoint JSON.
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        path.equals("/kaoyan/api/login")
                                ? "application/x-www-form-urlencoded"
                                : "application/json");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            Reply reply = new Reply();
            reply.status = connection.getResponseCode();
            reply.headers = connection.getHeaderFields();
            // Error statuses (400 and up) read the error stream, so a server's JSON error text
            // still reaches the caller; a missing stream becomes an empty body.
            InputStream input = reply.status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            reply.body = input == null ? new byte[0] : readLimited(input);
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the whole stream in 8 KiB steps and closes it; if a read would push the total past
     * LIMIT it throws, so exactly LIMIT bytes is still allowed.
     */
    private byte[] readLimited(InputStream input) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                if (output.size() + count > LIMIT) throw new IOException("oversize");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * A non-null login signs in first; then the manifest and the reading pack are downloaded,
     * checked against each other and handed to the page, with every failure reported as a status
     * message.
     */
    private void fetch(String login) {
        fetching = true;
        js("window.onNativeSyncStatus?.('正在读取云端阅读库…')");
        executor.execute(() -> {
            try {
                if (login != null) {
                    Reply loginReply = request("/kaoyan/api/login",
                            "remember=1&password=" + URLEncoder.encode(login, "UTF-8"));
                    if (loginReply.status != 303) {
                        throw new IOException("登录未成功，请核对口令或稍后再试"
                                + "（" + loginReply.status + "）");
                    }
                    // The old cookie is cleared before parsing, so a 303 without a usable session
                    // cookie leaves the user signed out.
                    cookie = null;
                    for (Map.Entry<String, List<String>> header
                            : loginReply.headers.entrySet()) {
                        if (header.getKey() != null && header.getKey()
                                .equalsIgnoreCase("Set-Cookie")) {
                            for (String value : header.getValue()) {
                                for (HttpCookie parsed : HttpCookie.parse(value)) {
                                    if ("kaoyan_session".equals(parsed.getName())
                                            && parsed.getValue().matches(
                                            "[A-Za-z0-9_-]{20,512}")) {
                                        cookie = "kaoyan_session=" + parsed.getValue();
                                    }
                                }
                            }
                        }
                    }
                    if (cookie == null) throw new IOException("未收到有效登录会话");
                }
                Reply manifestReply = request(
                        "/kaoyan/api/reading-library/manifest", null);
                // A 401 on the manifest drops the in-memory session and asks the user to sign in
                // again.
                if (manifestReply.status == 401) {
                    cookie = null;
                    throw new IOException("登录已过期，请再次更新并输入口令");
                }
                if (manifestReply.status != 200) {
                    throw new IOException("阅读目录读取失败（"
                            + manifestReply.status + "）");
                }
                JSONObject manifest = new JSONObject(new String(manifestReply.body,
                        StandardCharsets.UTF_8));
                // Only manifest schema version 1 is accepted; any other version makes this release
                // refuse the data.
                if (manifest.getInt("schema_version") != 1) {
                    throw new IOException("阅读数据格式需要新版APP");
                }
                Reply packReply = request("/kaoyan/api/reading-library", null);
                if (packReply.status != 200) {
                    throw new IOException("阅读内容下载失败（"
                            + packReply.status + "）");
                }
                // Builds a lowercase hex SHA-256 of the pack: each byte is masked to 0 to 255 and
                // printed as two digits, so a byte of -1 becomes ff and 32 bytes give 64
                // characters.
                StringBuilder digest = new StringBuilder();
                for (byte value : MessageDigest.getInstance("SHA-256")
                        .digest(packReply.body)) {
                    digest.append(String.format(Locale.US, "%02x", value & 255));
                }
                // Both the hash and the byte length must equal the manifest's, which rejects a
                // pack that changed between the two downloads.
                if (!digest.toString().equals(manifest.getString("sha256"))
                        || packReply.body.length != manifest.getInt("bytes")) {
                    throw new IOException("内容版本在下载中变化或校验未通过，请重试");
                }
                JSONObject pack = new JSONObject(new String(packReply.body,
                        StandardCharsets.UTF_8));
                if (!pack.getString("library_version")
                        .equals(manifest.getString("library_version"))) {
                    throw new IOException("内容版本不一致");
                }
                // The parsed object is serialised again and spliced in as a JSON literal; the
                // second argument true marks it as coming from the cloud.
                js("window.onNativeReadingPack?.(" + pack.toString() + ",true)");
            } catch (Exception error) {
                // IOException messages are written for the user and shown as they are; other
                // errors get a generic text, and the message is quoted as a JSON string before
                // splicing.
                String cause = error instanceof IOException
                        ? error.getMessage()
                        : "阅读更新未完成，请检查网络后重试";
                js("window.onNativeSyncStatus?.("
                        + JSONObject.quote(cause == null ? "网络请求未完成" : cause)
                        + ")");
            } finally {
                fetching = false;
            }
        });
    }

    /**
     * Any cancelled or empty result also discards pending export data, so a later export cannot
     * write stale content.
     */
    @Override
    protected void onActivityResult(
            int request, int result, Intent data
    ) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null || data.getData() == null) {
            exportData = null;
            return;
        }
        Uri uri = data.getData();
        executor.execute(() -> {
            try {
                // An imported file is size-capped, parsed, and passed to the page as a JSON
                // literal with false to mark it as a local import.
                if (request == IMPORT) {
                    byte[] raw = readLimited(getContentResolver()
                            .openInputStream(uri));
                    JSONObject pack = new JSONObject(new String(raw,
                            StandardCharsets.UTF_8));
                    js("window.onNativeReadingPack?.(" + pack.toString() + ",false)");
                } else if (request == EXPORT && exportData != null) {
                    // Mode wt truncates the chosen document, so an existing file is fully replaced
                    // by the export.
                    try (OutputStream output = getContentResolver()
                            .openOutputStream(uri, "wt")) {
                        output.write(exportData.getBytes(StandardCharsets.UTF_8));
                    }
                    exportData = null;
                    message("手机记录已导出");
                }
            } catch (Exception ignored) {
                exportData = null;
                message("文件操作未完成，请检查文件格式或重新选择位置");
            }
        });
    }

    /**
     * Methods here are called from page script on a WebView thread, not the UI thread; anything
     * touching views or the engine is posted with runOnUiThread.
     */
    public class Bridge {
        @JavascriptInterface
        public boolean autoDownloadAudio(
                String audioAccount, String text
        ) {
            try {
                // A null account throws inside the try and yields false, as do an account other
                // than the job owner or text over 120000 characters.
                if (!audioAccount.equals(AudioDownloadJob.owner(MainActivity.this))
                        || text == null || text.length() > 120000) return false;
                // 已有未完成的任务时不重新排队。
                JSONObject current = AudioDownloadJob.read(MainActivity.this, audioAccount);
                // A stored job whose index is still below its row count is unfinished, so no new
                // job is queued.
                if (current != null
                        && current.optInt("index")
                        < current.getJSONArray("rows").length()) return false;
                AudioDownloadJob.enqueue(MainActivity.this, audioAccount, text, true);
                return true;
            } catch (Exception ignored) { return false; }
        }

        @JavascriptInterface public void checkAppUpdate() {
            runOnUiThread(() -> appUpdater.check(true));
        }

        @JavascriptInterface public String getBackgroundSettings() {
            return BackgroundJobs.settings(MainActivity.this);
        }

        @JavascriptInterface public void configureBackground(int level) {
            BackgroundJobs.configure(MainActivity.this, level);
        }

        @JavascriptInterface
        public void finishBackgroundSync(String state) {
            SyncJobService.finish(state);
        }

        @JavascriptInterface
        public void setAudioAccount(String owner) {
            if (voiceAudio != null) voiceAudio.account(owner);
            BackgroundJobs.audioAccount(MainActivity.this, owner);
        }

        @JavascriptInterface
        public void playAudio(String account, String text, String selection,
                              double rate) {
            // NaN or infinite rates are dropped here; other checks are left to VoiceAudio.
            if (voiceAudio != null && !Double.isNaN(rate)
                    && !Double.isInfinite(rate)) {
                voiceAudio.play(account, text, selection, rate);
            }
        }

        @JavascriptInterface
        public void downloadAudio(String account, String text, boolean overwrite) {
            if (text == null || text.length() > 120000) return;
            try {
                AudioDownloadJob.enqueue(MainActivity.this, account, text, overwrite);
            } catch (Exception invalid) {
                // The exception text from a rejected enqueue is shown to the user as it is.
                message(invalid.getMessage());
            }
        }

        /**
         * Stops both the playback side and the queued download job.
         */
        @JavascriptInterface public void cancelAudioDownload() {
            if (voiceAudio != null) voiceAudio.cancel();
            AudioDownloadJob.cancel(MainActivity.this);
        }

        @JavascriptInterface
        public void audioStats(String account) {
            if (voiceAudio != null) voiceAudio.stats(account);
        }

        @JavascriptInterface
        public void clearAudio(String account, boolean current) {
            // Any queued download is cancelled before the stored audio is cleared.
            AudioDownloadJob.cancel(MainActivity.this);
            if (voiceAudio != null) voiceAudio.clear(account, current);
        }

        @JavascriptInterface
        public void stopAudio() {
            if (voiceAudio != null) voiceAudio.stop();
        }

        @JavascriptInterface
        public void loginSync() {
            runOnUiThread(() -> loginSyncDialog());
        }

        /**
         * Proxies a page request to the cloud under /kaoyan: the id must be 1 to 12 digits, the
         * body at most 100000 characters, and the method and path must match the allow lists,
         * otherwise the call is ignored without a reply.
         */
        @JavascriptInterface
        public void cloudRequest(String id, String path, String method, String body) {
            if (id == null || !id.matches("[0-9]{1,12}")
                    || body == null || body.length() > 100000) return;
            boolean getAllowed = dictionaryPath(path)
                    || Arrays.asList("/api/me", "/api/english-sync", "/api/wordbook",
                    "/api/english-content/manifest", "/api/english-content").contains(path);
            boolean postAllowed = Arrays.asList("/api/english-sync",
                    "/api/wordbook", "/api/logout").contains(path);
            if (!("GET".equals(method) && getAllowed
                    || "POST".equals(method) && postAllowed)) return;
            executor.execute(() -> {
                try {
                    Reply reply = request("/kaoyan" + path,
                            "POST".equals(method) ? body : null);
                    // A 401 on any call, or a successful logout, wipes both the in-memory and the
                    // stored session.
                    if (reply.status == 401) {
                        cookie = null;
                        saveSession(null);
                    }
                    if (path.equals("/api/logout") && reply.status == 200) {
                        cookie = null;
                        saveSession(null);
                    }
                    // The reply goes to onCloudReply with the quoted id, the status and the body
                    // text as a quoted string; a network failure is reported as status 503 with a
                    // JSON error body.
                    js("window.onCloudReply?.(" + JSONObject.quote(id)
                            + "," + reply.status + ","
                            + JSONObject.quote(new String(reply.body,
                            StandardCharsets.UTF_8)) + ")");
                } catch (Exception ignored) {
                    js("window.onCloudReply?.(" + JSONObject.quote(id)
                            + ",503,"
                            + JSONObject.quote("{\"error\":\"网络请求未完成，"
                            + "待同步记录已保留\"}") + ")");
                }
            });
        }

        /**
         * Returns the cached snapshot without touching the engine, so it is safe to call from the
         * bridge thread; requestSpeechInfo rebuilds and pushes a fresh one.
         */
        @JavascriptInterface
        public String getSpeechInfo() {
            return speechInfo;
        }

        @JavascriptInterface
        public void requestSpeechInfo() {
            runOnUiThread(() -> updateSpeechInfo());
        }

        @JavascriptInterface
        public void refreshSpeech() {
            runOnUiThread(() -> initSpeech());
        }

        @JavascriptInterface
        public void openSpeechSettings() {
            runOnUiThread(() -> speechSystemSettings(false));
        }

        @JavascriptInterface
        public void openSpeechResources() {
            runOnUiThread(() -> speechSystemSettings(true));
        }

        @JavascriptInterface
        public void speak(String text) {
            // Plain speak uses auto mode, normal rate, no chosen voice and no network voices.
            speakSelected(text, "auto", 1.0, "", false);
        }

        @JavascriptInterface
        public void speakConfigured(String text, String dialect, double rate) {
            speakSelected(text, dialect, rate, "", false);
        }

        @JavascriptInterface
        public void speakWithVoice(String text, String dialect, double rate,
                                   String voice, boolean network) {
            speakSelected(text, dialect, rate, voice, network);
        }

        @JavascriptInterface
        public void stopSpeech() {
            runOnUiThread(() -> {
                if (tts != null) tts.stop();
            });
        }

        @JavascriptInterface
        public void updateReadings() {
            runOnUiThread(() -> {
                // The flag is checked on the UI thread; with no session the login dialog is shown
                // instead of fetching.
                if (fetching) {
                    message("阅读更新正在进行");
                    return;
                }
                if (cookie == null) loginSyncDialog();
                else fetch(null);
            });
        }

        /**
         * Clears only the session in memory and storage; records kept on the phone stay.
         */
        @JavascriptInterface
        public void forgetLogin() {
            cookie = null;
            saveSession(null);
            message("云端会话已清除，本机记录保留");
        }

        @JavascriptInterface
        public void importReadingPack() {
            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("application/json");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(intent, IMPORT);
                } catch (Exception ignored) {
                    message("手机暂无可用文件选择器");
                }
            });
        }

        /**
         * The JSON is only checked for parseability and kept as sent; text longer than LIMIT
         * characters or invalid JSON is dropped silently.
         */
        @JavascriptInterface
        public void exportProgress(String json) {
            if (json == null || json.length() > LIMIT) return;
            try {
                new JSONObject(json);
            } catch (Exception invalid) {
                return;
            }
            exportData = json;
            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.setType("application/json");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // The picker opens with a suggested file name; onActivityResult writes exportData
                // to whatever document the user chooses.
                intent.putExtra(Intent.EXTRA_TITLE, "词序手机学习记录.json");
                try {
                    startActivityForResult(intent, EXPORT);
                } catch (Exception ignored) {
                    exportData = null;
                    message("手机暂无可用文件选择器");
                }
            });
        }
    }

    /**
     * Result of request(): the HTTP status, the body capped at LIMIT (empty when there is no
     * stream), and all response headers including the null-keyed status line.
     */
    private static class Reply {
        int status;
        byte[] body;
        Map<String, List<String>> headers;
    }
}
