/*
 * The start: launches the app under Robolectric with the stand-ins, reports the page load, then
 * reads page calls and host actions from standard input, one a line, and prints what the app
 * shows. Lines:
 *   NAME [JSON arguments]        a page call on CixuNative, e.g. cloudRequest ["1","/api/me","GET",""]
 *   :press positive|negative [TEXT]   press the open dialog's button, typing TEXT into its field
 *   :back                        press back; the page's navigateBack() answers false
 *   :pick FILE | :cancel         hand FILE (or nothing) to the picker the app started
 *   :job ID                      run the pending JobScheduler job ID as the system would
 *   :return                      leave the app and come back (pause, stop, restart, resume)
 *   :wait SECONDS                let time pass on the main looper
 * Run by ./start; it is only the host's part and holds no app logic.
 */
package one.aftert.cixu.preview.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobService;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private Phone phone;
    private int printed;
    private Intent picker;
    private AlertDialog dialog;

    @Test
    public void run() throws Exception {
        phone = Phone.launch();
        phone.pageFinished();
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
                settle();
                ShadowJobService shadow = Shadow.extract(service);
                System.out.println("job " + rest + ": " + (shadow.getIsJobFinished()
                        ? "finished, reschedule " + shadow.getIsRescheduleNeeded() : "running"));
                break;
            }
            case ":return":
                phone.controller.pause().stop().restart().start().resume();
                break;
            case ":wait":
                phone.later(Duration.ofMillis((long) (Double.parseDouble(rest) * 1000)));
                break;
            default:
                Object result = Phone.call(shadowOf(phone.web()).getJavascriptInterface("CixuNative"), words[0],
                        rest.isEmpty() ? new JSONArray() : new JSONArray(rest));
                if (result != null) System.out.println("returns: " + result);
        }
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

    private boolean print() {
        phone.idle();
        boolean any = false;
        for (; printed < phone.scripts.size(); printed++, any = true) System.out.println("page: " + phone.scripts.get(printed));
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
        }
        return any;
    }
}
