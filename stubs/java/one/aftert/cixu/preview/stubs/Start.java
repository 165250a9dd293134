/*
 * The start: launches the app under Robolectric with the stand-ins, requests the page the WebView
 * loaded through the app's own WebViewClient and reports it, then reads page calls and host
 * actions from standard input, one a line, and prints what the app shows, what the speech engine
 * is given, what the media player starts and when a job ends. The phone's speech engine has two
 * local English voices, one en-US and one en-GB. Lines:
 *   NAME [JSON arguments]        a page call on CixuNative of the open page (the app's, or while the
 *                                app is closed the hidden page of a running sync job),
 *                                e.g. cloudRequest ["1","/api/me","GET",""]
 *   :press positive|negative [TEXT]   press the open dialog's button, typing TEXT into its field
 *   :back                        press back; the page's navigateBack() answers false
 *   :pick FILE | :cancel         hand FILE (or nothing) to the picker the app started
 *   :job ID                      run the pending JobScheduler job ID as the system would
 *   :return                      leave the app and come back (pause, stop, restart, resume)
 *   :close | :launch             end the app for good (finish, destroy) | open it again
 *   :wifi on|off                 put the phone on Wi-Fi or off it
 *   :allow                       switch on "install unknown apps" for the app
 *   :wait SECONDS                let time pass on the main looper
 * Run by ./start; it is only the host's part and holds no app logic.
 */
package one.aftert.cixu.preview.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobService;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private Phone phone;
    private int printed;
    private Intent picker;
    private AlertDialog dialog;
    private TextToSpeech speaking;
    private int spoken;
    private final Map<String, JobService> jobs = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        for (Locale locale : new Locale[] {Locale.US, Locale.UK}) {
            ShadowTextToSpeech.addVoice(new Voice(locale.toLanguageTag() + "-local", locale, Voice.QUALITY_HIGH,
                    Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        }
        phone = Phone.launch();
        load();
        settle();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                step(line);
            } catch (Exception failure) {
                System.out.println("host: " + failure);
            }
            settle();
        }
    }

    private void step(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case ":press": {
                String[] parts = rest.split(" ", 2);
                int which = parts[0].equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE;
                if (dialog == null || !dialog.isShowing()) throw new IllegalStateException("no dialog open");
                phone.press(dialog, which, parts.length > 1 ? parts[1] : null);
                break;
            }
            case ":back": {
                phone.activity.onBackPressed();
                answerBack();
                break;
            }
            case ":pick":
            case ":cancel": {
                if (picker == null) throw new IllegalStateException("no picker open");
                phone.pick(picker, words[0].equals(":pick") ? new File(rest).getAbsoluteFile() : null);
                picker = null;
                break;
            }
            case ":job": {
                JobService service = Phone.runJob(Integer.parseInt(rest));
                if (service == null) { System.out.println("host: no pending job " + rest); break; }
                System.out.println("job " + rest + ": started");
                jobs.put(rest, service);
                break;
            }
            case ":return":
                phone.controller.pause().stop().restart().start().resume();
                break;
            case ":close":
                phone.activity.finish();
                phone.controller.pause().stop().destroy();
                System.out.println("app: closed");
                break;
            case ":launch":
                phone = phone.relaunch();
                printed = 0;
                load();
                break;
            case ":wifi":
                Phone.wifi(rest.equals("on"));
                break;
            case ":allow":
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
                break;
            case ":wait":
                phone.later(Duration.ofMillis((long) (Double.parseDouble(rest) * 1000)));
                break;
            default:
                if (PageShadow.open == null) throw new IllegalStateException("no page open");
                Object result = Phone.call(shadowOf(PageShadow.open).getJavascriptInterface("CixuNative"), words[0],
                        rest.isEmpty() ? new JSONArray() : new JSONArray(rest));
                if (result != null) System.out.println("returns: " + result);
        }
    }

    /**
     * Requests the URL the WebView loaded through the app's WebViewClient, as the WebView does,
     * reports the reply, and then the page load to the client.
     */
    private void load() throws Exception {
        WebView web = phone.web();
        String url = shadowOf(web).getLastLoadedUrl();
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Phone.request(url, "GET"));
        byte[] body;
        try (InputStream data = page.getData()) { body = data.readAllBytes(); }
        System.out.println("page " + url + ": " + page.getStatusCode() + " " + page.getReasonPhrase() + ", "
                + body.length + " bytes, Content-Security-Policy: " + page.getResponseHeaders().get("Content-Security-Policy"));
        phone.pageFinished();
    }

    /**
     * The phone's installer: reads the package behind the intent's URI through the content
     * resolver, as the system installer does with the read grant, and reports what it read.
     */
    private void install(Uri uri) throws Exception {
        byte[] bytes;
        try (InputStream data = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            bytes = data.readAllBytes();
        }
        File copy = File.createTempFile("installer", ".apk");
        Files.write(copy.toPath(), bytes);
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo(copy.getPath(), 0);
        copy.delete();
        System.out.println("installer: " + uri + ": " + bytes.length + " bytes, SHA-256 " + CloudServer.sha256(bytes) + ", "
                + (info == null ? "not a package" : info.packageName + " " + info.versionName));
    }

    /** Answers the app's navigateBack() call with what the page's function returns. */
    private void answerBack() {
        ValueCallback<String> callback = null;
        for (int i = 0; i < PageShadow.scripts.size(); i++) {
            if (PageShadow.scripts.get(i).equals("navigateBack()")) callback = PageShadow.callbacks.get(i);
        }
        if (callback != null) callback.onReceiveValue("false");
        phone.idle();
        if (phone.activity.isFinishing()) System.out.println("app: closed");
    }

    /** Runs the main looper until the app has been quiet for a while, printing what it shows. */
    private void settle() throws Exception {
        long quiet = System.currentTimeMillis() + 1500, end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < quiet && System.currentTimeMillis() < end) {
            if (print()) quiet = System.currentTimeMillis() + 1500;
            Thread.sleep(25);
        }
    }

    private boolean print() throws Exception {
        phone.idle();
        boolean any = false;
        for (; printed < phone.scripts.size(); printed++, any = true) System.out.println("page: " + phone.scripts.get(printed));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (engine != speaking) { speaking = engine; spoken = 0; }
        List<String> texts = engine == null ? Collections.emptyList() : shadowOf(engine).getSpokenTextList();
        for (; spoken < texts.size(); spoken++, any = true) {
            Voice voice = shadowOf(engine).getCurrentVoice();
            Bundle params = ReflectionHelpers.getField(engine, "mParams");
            System.out.println("speech: " + texts.get(spoken) + " | " + (voice != null ? "voice " + voice.getName()
                    : "locale " + shadowOf(engine).getCurrentLanguage()) + " | rate "
                    + params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE, 100) / 100.0);
        }
        for (String clip : PlayerShadow.take()) { System.out.println("player: " + clip); any = true; }
        for (Iterator<Map.Entry<String, JobService>> run = jobs.entrySet().iterator(); run.hasNext(); ) {
            Map.Entry<String, JobService> job = run.next();
            ShadowJobService shadow = Shadow.extract(job.getValue());
            if (!shadow.getIsJobFinished()) continue;
            System.out.println("job " + job.getKey() + ": finished, reschedule " + shadow.getIsRescheduleNeeded());
            run.remove();
            any = true;
        }
        for (String toast : phone.newToasts()) { System.out.println("toast: " + toast); any = true; }
        for (AlertDialog shown : phone.newDialogs()) {
            dialog = shown;
            StringBuilder buttons = new StringBuilder();
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = shown.getButton(which);
                if (button != null && button.getVisibility() == android.view.View.VISIBLE) buttons.append(" [").append(button.getText()).append("]");
            }
            System.out.println("dialog: " + shadowOf(shown).getTitle() + " | " + shadowOf(shown).getMessage() + " |" + buttons);
            any = true;
        }
        for (Intent started; (started = phone.nextStarted()) != null; any = true) {
            if (Intent.ACTION_OPEN_DOCUMENT.equals(started.getAction()) || Intent.ACTION_CREATE_DOCUMENT.equals(started.getAction())) picker = started;
            System.out.println("activity: " + started + (started.getExtras() == null ? "" : " " + started.getExtras()));
            if (Intent.ACTION_INSTALL_PACKAGE.equals(started.getAction())) install(started.getData());
        }
        return any;
    }
}
