/*
 * The phone, as far as the app needs one here: Robolectric is the host, and this class does the
 * host's part around it. It installs the key store and server stand-ins, starts the launcher
 * activity from the manifest, makes the page's calls on the CixuNative bridge object the WebView
 * was handed, runs the main looper while the app works, and reads back what the app shows: the
 * scripts it sends to the page, toasts, dialogs and started activities. It also runs pending
 * JobScheduler jobs as the system would. No app logic lives here.
 */
package one.aftert.cixu.preview.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public final class Phone {
    public final ActivityController<? extends Activity> controller;
    public final Activity activity;
    /** Every script the app has sent to a page, in order. */
    public final List<String> scripts = new ArrayList<>();
    private int toastsSeen, dialogsSeen;
    private TextToSpeech connected;

    private Phone(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Installs the stand-ins; safe to call more than once. */
    public static void install() throws Exception {
        // The device's media player plays any clip it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The phone's speech engine has its generic English installed.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        HardwareKeyStore.install();
        CloudServer.start();
        // The installed app carries its developer's signing certificate.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature(Files.readAllBytes(new File(CloudServer.data(), "signer.der").toPath()))};
    }

    /** Starts the app from the manifest's launcher intent. */
    public static Phone launch() throws Exception {
        install();
        PageShadow.take();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return new Phone(Robolectric.buildActivity(type, launcher).setup());
    }

    /** Opens the app again from its launcher intent; what was shown before stays seen. */
    public Phone relaunch() throws Exception {
        Phone next = launch();
        next.toastsSeen = toastsSeen;
        next.dialogsSeen = dialogsSeen;
        return next;
    }

    /** Puts the phone on Wi-Fi, or on a network without it. */
    public static void wifi(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    public WebView web() { return find(activity.getWindow().getDecorView(), WebView.class); }

    /** Reports the page load to the WebView's client, as the WebView does when the page is shown. */
    public void pageFinished() {
        WebView web = web();
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle();
    }

    /** A request the WebView makes for a URL, as its client is handed it. */
    public static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Makes a page call on the bridge: a method name and its arguments, as the page passes them. */
    public Object call(String name, Object... args) throws Exception {
        return call(shadowOf(web()).getJavascriptInterface("CixuNative"), name, new JSONArray(args));
    }

    public static Object call(Object bridge, String name, JSONArray args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length()) continue;
            Object[] values = new Object[args.length()];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < values.length; i++) {
                Object value = args.isNull(i) ? null : args.get(i);
                if (types[i] == int.class) value = args.getInt(i);
                else if (types[i] == double.class) value = args.getDouble(i);
                else if (types[i] == boolean.class) value = args.getBoolean(i);
                else if (value != null) value = String.valueOf(value);
                values[i] = value;
            }
            Object result = method.invoke(bridge, values);
            ShadowLooper.idleMainLooper();
            return result;
        }
        throw new NoSuchMethodException(name + "/" + args.length());
    }

    /**
     * Runs what is due on the main looper and collects the scripts it sent. A text-to-speech
     * engine the app created since is reported connected, as the phone's speech service does
     * once it is bound.
     */
    public void idle() {
        ShadowLooper.idleMainLooper();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (engine != null && engine != connected) {
            connected = engine;
            shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            ShadowLooper.idleMainLooper();
        }
        scripts.addAll(PageShadow.take());
    }

    /** Lets time pass on the main looper's clock, running what falls due. */
    public void later(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        idle();
    }

    /** Waits, running the main looper, until the app sends a script containing the text. */
    public String await(String text) throws Exception {
        return waitFor(() -> {
            for (String script : scripts) if (script.contains(text)) return script;
            return null;
        }, "script " + text);
    }

    /** Waits until a toast with the text has been shown. */
    public void awaitToast(String text) throws Exception {
        waitFor(() -> toasts().stream().anyMatch(t -> t.contains(text)) ? "" : null, "toast " + text);
    }

    /** Waits until a dialog with the title is showing, and returns it. */
    public AlertDialog awaitDialog(String title) throws Exception {
        return waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && String.valueOf(shadowOf((AlertDialog) dialog).getTitle()).contains(title)) return (AlertDialog) dialog;
            }
            return null;
        }, "dialog " + title);
    }

    /** Waits until the condition gives a value, for at most 20 seconds. */
    public <T> T waitFor(java.util.function.Supplier<T> condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            T value = condition.get();
            if (value != null) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + " in " + scripts + " " + toasts());
            Thread.sleep(20);
        }
    }

    /** Presses a dialog's button (DialogInterface.BUTTON_*), typing into its field first. */
    public void press(AlertDialog dialog, int which, String typed) {
        EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
        if (typed != null && field != null) field.setText(typed);
        dialog.getButton(which).performClick();
        idle();
    }

    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        return texts;
    }

    /** Toasts shown since the last call. */
    public List<String> newToasts() {
        List<String> all = toasts();
        List<String> fresh = new ArrayList<>(all.subList(Math.min(toastsSeen, all.size()), all.size()));
        toastsSeen = all.size();
        return fresh;
    }

    /** Dialogs shown since the last call. */
    public List<AlertDialog> newDialogs() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        List<AlertDialog> fresh = new ArrayList<>();
        for (Dialog dialog : all.subList(Math.min(dialogsSeen, all.size()), all.size())) {
            if (dialog instanceof AlertDialog) fresh.add((AlertDialog) dialog);
        }
        dialogsSeen = all.size();
        return fresh;
    }

    public Intent nextStarted() { return shadowOf(activity).getNextStartedActivity(); }

    /**
     * Answers a document picker the app started: null cancels it, a file is handed back as the
     * picked document, behind a content URI as the system's document provider gives one.
     */
    public void pick(Intent picker, File file) {
        if (file == null) {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        } else {
            Uri document = Uri.parse("content://com.android.externalstorage.documents/document/"
                    + Uri.encode(file.getAbsolutePath()));
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(document, () -> {
                try { return new FileInputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
            });
            shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(document, () -> {
                try { return new FileOutputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
            });
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        }
        idle();
    }

    /** Runs a pending JobScheduler job as the system would; null when none is pending. */
    public static JobService runJob(int id) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JobInfo info = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(id);
        if (info == null) return null;
        Class<? extends Service> type = Class.forName(info.getService().getClassName()).asSubclass(Service.class);
        JobService service = (JobService) Robolectric.setupService(type);
        JobParameters parameters = Shadow.newInstanceOf(JobParameters.class);
        ReflectionHelpers.setField(parameters, "jobId", id);
        service.onStartJob(parameters);
        ShadowLooper.idleMainLooper();
        return service;
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
