/*
 * Checks the speech bridge on Robolectric's TextToSpeech shadow. refreshSpeech rebuilds the engine
 * and reports readiness, English voices are listed best first, and speaking picks a voice through
 * VoicePolicy, drops bad input and splits long text into queued chunks. Returning from the system
 * speech screens rebuilds the engine. voice() builds a platform Voice that carries the
 * not-installed feature when installed is false, ready() gives a page whose engine reported ready,
 * and engine() reads the shadow of the newest engine.
 */
package one.aftert.cixu.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import one.aftert.cixu.preview.stubs.Phone;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    static Voice voice(String name, Locale locale, int quality, boolean network, boolean installed) {
        Set<String> features = installed ? Collections.emptySet()
                : Collections.singleton(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
        return new Voice(name, locale, quality, Voice.LATENCY_NORMAL, network, features);
    }

    static Phone ready() throws Exception {
        Phone phone = Phone.launch();
        phone.call("refreshSpeech");
        phone.await("\"ready\":true");
        return phone;
    }

    static ShadowTextToSpeech engine() { return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()); }

    @Test
    public void refreshListsEnglishVoicesBestFirst() throws Exception {
        ShadowTextToSpeech.addVoice(voice("us-low", Locale.US, 300, false, true));
        ShadowTextToSpeech.addVoice(voice("gb-high", Locale.UK, 400, false, true));
        // The French voice is left out of the list, and gb-high, with quality 400, comes before
        // us-low, with 300.
        ShadowTextToSpeech.addVoice(voice("fr", Locale.FRANCE, 500, false, true));
        Phone phone = ready();
        JSONObject info = new JSONObject((String) phone.call("getSpeechInfo"));
        assertEquals(2, info.getJSONArray("voices").length());
        assertEquals("gb-high", info.getJSONArray("voices").getJSONObject(0).getString("name"));
        assertEquals("US", info.getJSONArray("voices").getJSONObject(1).getString("country"));
        phone.call("requestSpeechInfo");
        assertTrue(phone.scripts.get(phone.scripts.size() - 1).startsWith("window.onSpeechInfo?.({\"ready\":true"));

        // A late ERROR from the replaced engine is ignored; only callbacks from the current engine
        // change "ready".
        TextToSpeech.OnInitListener older = engine().getOnInitListener();
        phone.call("refreshSpeech");
        older.onInit(TextToSpeech.ERROR);
        phone.idle();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(new JSONObject((String) phone.call("getSpeechInfo")).getBoolean("ready"));
        engine().getOnInitListener().onInit(TextToSpeech.ERROR);
        assertFalse(new JSONObject((String) phone.call("getSpeechInfo")).getBoolean("ready"));
    }

    @Test
    public void speakPicksTheVoiceThroughThePolicy() throws Exception {
        ShadowTextToSpeech.addVoice(voice("us", Locale.US, 300, false, true));
        ShadowTextToSpeech.addVoice(voice("cloud-gb", Locale.UK, 500, true, true));
        Phone phone = ready();
        // With network allowed, the named network voice is used; when it is not allowed, a toast
        // appears and nothing new is spoken.
        phone.call("speakWithVoice", "named voice", "auto", 1.0, "cloud-gb", true);
        assertEquals("cloud-gb", engine().getCurrentVoice().getName());
        phone.call("speakWithVoice", "blocked voice", "auto", 1.0, "cloud-gb", false);
        phone.awaitToast("此前选择的声音当前不可用");
        assertEquals("named voice", engine().getLastSpokenText());

        // speakConfigured does not use the network-only GB voice here, so with no other GB voice
        // VoicePolicy keeps the whole list and "us" is used. The missing-accent toast is shown
        // once across both calls.
        phone.call("speakConfigured", "fallback one", "en-GB", 0.8);
        phone.call("speakConfigured", "fallback two", "en-GB", 0.8);
        assertEquals("us", engine().getCurrentVoice().getName());
        assertEquals(1, phone.toasts().stream().filter(t -> t.startsWith("未检测到所选独立口音")).count());
        assertEquals("fallback two", engine().getLastSpokenText());

        int spoken = engine().getSpokenTextList().size();
        // Empty text, rate 1.5 and the fr-FR mode each produce no speech, while 0.8 and 1.0 are
        // accepted above.
        phone.call("speak", "");
        phone.call("speakConfigured", "too fast", "en-US", 1.5);
        phone.call("speakConfigured", "bad mode", "fr-FR", 1.0);
        assertEquals(spoken, engine().getSpokenTextList().size());

        // 1600 copies of "word " make 8000 characters. They come out as 3 chunks of at most 3500
        // characters each; the first is cut before a space, and joined together the chunks give
        // the text back with nothing lost.
        StringBuilder text = new StringBuilder();
        while (text.length() < 8000) text.append("word ");
        phone.call("speak", text.toString());
        java.util.List<String> all = engine().getSpokenTextList();
        java.util.List<String> chunks = all.subList(spoken, all.size());
        assertEquals(3, chunks.size());
        assertEquals(text.toString(), String.join("", chunks));
        assertTrue(chunks.get(0).length() <= 3500 && chunks.get(0).endsWith("word"));
        // QUEUE_ADD plays the chunks one after another instead of each replacing the last.
        assertEquals(TextToSpeech.QUEUE_ADD, engine().getQueueMode());
        phone.call("stopSpeech");
        assertTrue(engine().isStopped());
    }

    @Test
    public void speakBeforeTheEngineIsReadyOrWithGenericEnglish() throws Exception {
        Phone phone = Phone.launch();
        phone.call("speak", "hello");
        phone.awaitToast("尚未就绪");
        phone.call("refreshSpeech");
        phone.await("\"ready\":true");
        phone.call("speak", "generic english");
        assertEquals("generic english", engine().getLastSpokenText());
        phone.awaitToast("使用引擎默认英文声音");
    }

    @Test
    public void systemSpeechScreensRebuildTheEngineOnReturn() throws Exception {
        Phone phone = ready();
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        phone.call("openSpeechSettings");
        assertEquals("com.android.settings.TTS_SETTINGS", phone.nextStarted().getAction());
        phone.call("openSpeechResources");
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, phone.nextStarted().getAction());
        // Coming back to the activity creates a new engine and shuts down the old one.
        phone.controller.pause().stop().restart().start().resume();
        assertNotSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(shadowOf(first).isShutdown());

        // With checkActivities on, starting an unresolved intent fails, so each button falls back
        // to a hint toast; once accessibility settings resolve, openSpeechSettings shows a
        // different hint.
        shadowOf(phone.activity.getApplication()).checkActivities(true);
        phone.call("openSpeechResources");
        phone.awaitToast("请在手机系统设置中搜索");
        ResolveInfo accessibility = new ResolveInfo();
        accessibility.activityInfo = new android.content.pm.ActivityInfo();
        accessibility.activityInfo.packageName = "com.android.settings";
        accessibility.activityInfo.name = "Accessibility";
        shadowOf(phone.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), accessibility);
        phone.call("openSpeechSettings");
        phone.awaitToast("请在系统设置中查找文字转语音");
    }

    @Test
    public void voicePolicyRules() {
        VoicePolicy.Candidate usLocal = new VoicePolicy.Candidate("us-local", "en", "US", 400, 200, false, true);
        VoicePolicy.Candidate usCloud = new VoicePolicy.Candidate("us-cloud", "en", "US", 400, 100, true, true);
        VoicePolicy.Candidate gb = new VoicePolicy.Candidate("gb", "eng", "GB", 300, 100, false, true);
        VoicePolicy.Candidate missing = new VoicePolicy.Candidate("missing", "en", "US", 500, 100, false, false);
        VoicePolicy.Candidate french = new VoicePolicy.Candidate("fr", "fr", "FR", 500, 100, false, true);
        java.util.List<VoicePolicy.Candidate> all = java.util.Arrays.asList(gb, usCloud, usLocal, missing, french);
        // Installed English only; at equal quality a local voice beats a faster network one.
        assertEquals("us-local", VoicePolicy.choose(all, "auto", "", true).name);
        // The three-letter language code "eng" still counts as English for en-GB.
        assertEquals("gb", VoicePolicy.choose(all, "en-GB", "", false).name);
        // Network voices only when allowed.
        assertEquals("us-cloud", VoicePolicy.choose(all, "auto", "us-cloud", true).name);
        // A named network voice gives null when network voices are not allowed, instead of some
        // other voice.
        assertEquals(null, VoicePolicy.choose(all, "auto", "us-cloud", false));
        // A named voice that is filtered out gives none.
        assertEquals(null, VoicePolicy.choose(all, "auto", "missing", true));
        assertEquals(null, VoicePolicy.choose(all, "auto", "fr", true));
        // No voice of the country: the whole usable list stays.
        assertEquals("us-local", VoicePolicy.choose(java.util.Arrays.asList(usLocal), "en-GB", "", false).name);
        // A voice that is not installed and a French voice leave nothing to choose.
        assertEquals(null, VoicePolicy.choose(java.util.Arrays.asList(missing, french), "auto", "", true));
    }
}
