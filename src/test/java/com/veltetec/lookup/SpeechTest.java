/*
 * Tests the LookupVoice plugin's speech features under Robolectric: status, microphone permission,
 * listening in command and describe modes, cancelling, and text to speech. Tests grant
 * RECORD_AUDIO and add a fake recognition service as needed. They start a listen, fire callbacks
 * on the newest ShadowSpeechRecognizer, and compare the JSON the web side receives. Main-looper
 * timers are advanced with idleFor, so describe-mode timeouts are checked without real waiting.
 */
package com.veltetec.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * JUnit creates a new instance for each test method, so every test starts with a freshly
     * launched activity.
     */
    private final Web web = Web.launch(null);

    {
        // Robolectric's phone has an on-device recognizer unless told otherwise.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
    }

    /**
     * Without this grant, listen rejects with the permission error before it looks for a
     * recognizer.
     */
    private void microphone() {
        shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Installs a recognition service, as a phone with a network recognizer has. */
    private void recognitionService() {
        // A resolvable service for RecognitionService.SERVICE_INTERFACE is what makes status
        // report speech as true; the package and class names are arbitrary.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new android.content.pm.ServiceInfo();
        service.serviceInfo.packageName = "com.example.speech";
        service.serviceInfo.name = "Recognizer";
        shadowOf(web.activity.getPackageManager())
            .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
    }

    /**
     * An error object is returned in place of data, and an answer with neither becomes "{}"; for
     * example, speak resolves that way.
     */
    private String result(String id) throws Exception {
        JSONObject answer = web.answer(id);
        if (answer.has("error")) return answer.getJSONObject("error").toString();
        return answer.has("data") ? answer.getJSONObject("data").toString() : "{}";
    }

    private String call(String method, String options) throws Exception {
        return result(web.call("LookupVoice", method, options));
    }

    /** Starts listen; returns its callback id once the recognizer is listening. */
    private String listen(String options) throws Exception {
        // listen stays unanswered until recognition ends, so its id is kept and its result is read
        // later.
        String id = web.call("LookupVoice", "listen", options);
        // Calls run in order on the plugin thread: once reply is answered, listen has reached the UI thread.
        web.answer(web.call("LookupVoice", "reply", "{}"));
        return id;
    }

    /**
     * Fallbacks and describe-mode segments create new recognizers, so each trigger goes to the
     * newest one.
     */
    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * The first word is the best match, and any words after it are alternatives.
     */
    private static Bundle words(String... words) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        return bundle;
    }

    /**
     * This moves the main looper's clock forward and runs timers that fall due, without sleeping
     * for real.
     */
    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void statusReportsTheRecognizersTheDeviceHas() throws Exception {
        // speech follows whether a recognition service exists, onDevice follows the shadow's flag,
        // and intelligence stays false.
        assertEquals("{\"speech\":false,\"onDevice\":false,\"intelligence\":false}", call("status", "{}"));
        recognitionService();
        assertEquals("{\"speech\":true,\"onDevice\":false,\"intelligence\":false}", call("status", "{}"));
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        assertEquals("{\"speech\":true,\"onDevice\":true,\"intelligence\":false}", call("status", "{}"));
    }

    @Test
    public void requestPermissionAsksAndPassesOnTheAnswer() throws Exception {
        // The call stays pending until the permission result arrives; idle lets the activity show
        // the request.
        String refused = web.call("LookupVoice", "requestPermission", "{}");
        web.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(web.activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        // A denial resolves with granted false and a Settings hint; it doesn't reject.
        web.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("{\"granted\":false,\"message\":\"Allow the microphone for Veltetec Lookup in Settings › Apps › "
            + "Veltetec Lookup › Permissions.\"}", result(refused));
        // Once the microphone is already granted, the call resolves at once with granted true.
        microphone();
        assertEquals("{\"granted\":true}", call("requestPermission", "{}"));
    }

    @Test
    public void listenInCommandModeSendsLevelsAndPartialsAndResolvesWithAlternatives() throws Exception {
        microphone();
        recognitionService();
        String level = web.listen("level"), partial = web.listen("partial");
        String id = listen("{\"contextualStrings\":[\"cable\"]}");
        // An RMS of 4 reaches the level listener as 0.5.
        recognizer().triggerOnRmsChanged(4f);
        recognizer().triggerOnPartialResults(words("two"));
        // The expected alternatives leave out the second "two cables", which repeats the text, and
        // the seventh entry, "two cable", so four remain.
        recognizer().triggerOnResults(words("two cables", "to cables", "two cables", "too cables", "two tables", "do cables",
            "two cable"));
        assertEquals("{\"level\":0.5}", web.answers(level).get(0).getJSONObject("data").toString());
        assertEquals("{\"text\":\"two\"}", web.answers(partial).get(0).getJSONObject("data").toString());
        assertEquals("{\"text\":\"two cables\",\"alternatives\":[\"to cables\",\"too cables\",\"two tables\",\"do cables\"]}",
            result(id));
    }

    @Test
    public void listenRejectsWithoutMicrophoneOrRecognizer() throws Exception {
        // The permission check comes before the recognizer check: with neither present, the code
        // is "permission".
        assertEquals("{\"message\":\"Allow the microphone for Veltetec Lookup first.\",\"code\":\"permission\"}",
            call("listen", "{}"));
        microphone();
        assertEquals("{\"message\":\"Speech recognition isn't available on this phone.\",\"code\":\"unavailable\"}",
            call("listen", "{}"));
    }

    @Test
    public void listenErrorsResolveOnSilenceAndRejectOtherwise() throws Exception {
        microphone();
        recognitionService();
        // ERROR_NO_MATCH is treated as silence and resolves with empty text; the other errors
        // reject with code "speech" and their own message.
        Object[][] table = {
            { SpeechRecognizer.ERROR_NO_MATCH, "{\"text\":\"\",\"alternatives\":[]}" },
            { SpeechRecognizer.ERROR_RECOGNIZER_BUSY, "{\"message\":\"The speech recognizer is busy. Try again in a moment.\",\"code\":\"speech\"}" },
            { SpeechRecognizer.ERROR_AUDIO, "{\"message\":\"The microphone couldn't record. Try again.\",\"code\":\"speech\"}" },
            { SpeechRecognizer.ERROR_NETWORK, "{\"message\":\"Speech recognition needs a connection on this phone. "
                + "Type the command instead.\",\"code\":\"speech\"}" },
        };
        for (Object[] row : table) {
            String id = listen("{}");
            recognizer().triggerOnError((Integer) row[0]);
            assertEquals(row[1], result(id));
        }
        String id = listen("{}");
        recognizer().triggerOnPartialResults(words("two"));
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        // Once a partial result has been heard, a network error resolves with that partial text
        // instead of rejecting.
        assertEquals("{\"text\":\"two\",\"alternatives\":[]}", result(id));
    }

    @Test
    public void onDeviceLanguageErrorFallsBackToTheOtherRecognizer() throws Exception {
        microphone();
        recognitionService();
        // With both recognizers present, listen starts the on-device one first.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        String id = listen("{}");
        SpeechRecognizer onDevice = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        web.idle();
        // A new recognizer replaces the on-device one, and its result resolves the same listen;
        // after that, status reports onDevice as false.
        assertNotSame(onDevice, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer().triggerOnResults(words("two cables"));
        assertEquals("{\"text\":\"two cables\",\"alternatives\":[]}", result(id));
        assertEquals("{\"speech\":true,\"onDevice\":false,\"intelligence\":false}", call("status", "{}"));
    }

    @Test
    public void describeModeJoinsSegmentsUntilStopped() throws Exception {
        microphone();
        recognitionService();
        // Describe mode keeps one listen open across segments and joins their results with spaces.
        String id = listen("{\"mode\":\"describe\"}");
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        web.idle();
        recognizer().triggerOnResults(words("a white kitchen"));
        web.idle();
        SpeechRecognizer third = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A network error in describe mode starts a new recognizer instead of ending the listen.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        web.idle();
        assertNotSame(third, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer().triggerOnResults(words("with oak doors"));
        web.idle();
        call("stopListening", "{}");
        // A result that arrives after stopListening is still joined onto the text before the
        // listen resolves.
        recognizer().triggerOnResults(words("and a sink"));
        assertEquals("{\"text\":\"a white kitchen with oak doors and a sink\",\"alternatives\":[]}", result(id));
    }

    @Test
    public void describeModeTimersFinishWithWhatWasHeard() throws Exception {
        microphone();
        recognitionService();
        String id = listen("{\"mode\":\"describe\"}");
        recognizer().triggerOnResults(words("a white kitchen"));
        web.idle();
        call("stopListening", "{}");
        // After stopListening with no further result, the listen resolves within 2 seconds with
        // what was heard.
        wait(2);
        assertEquals("{\"text\":\"a white kitchen\",\"alternatives\":[]}", result(id));
        id = listen("{\"mode\":\"describe\"}");
        recognizer().triggerOnPartialResults(words("oak"));
        // With only a partial result, nothing is answered at 11 seconds, and the listen resolves
        // with the partial at 12.
        wait(11);
        assertEquals(0, web.answers(id).size());
        wait(1);
        assertEquals("{\"text\":\"oak\",\"alternatives\":[]}", result(id));
        id = listen("{\"mode\":\"describe\"}");
        // With no speech at all, the listen resolves empty within 20 seconds.
        wait(20);
        assertEquals("{\"text\":\"\",\"alternatives\":[]}", result(id));
    }

    @Test
    public void cancelListeningResolvesThePendingListenEmpty() throws Exception {
        microphone();
        recognitionService();
        String id = listen("{}");
        recognizer().triggerOnPartialResults(words("two"));
        // Cancelling throws away the partial "two" and resolves the listen empty.
        call("cancelListening", "{}");
        assertEquals("{\"text\":\"\",\"alternatives\":[]}", result(id));
    }

    @Test
    public void speakResolvesWhenTheUtteranceEndsOrIsStopped() throws Exception {
        // The engine is taken from the instance the plugin created at launch, before any speak
        // call.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Before onInit reports success, speak resolves without speaking anything.
        assertEquals("{}", call("speak", "{\"text\":\"Quote sent\"}"));
        assertNull(engine.getLastSpokenText());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        call("speak", "{\"text\":\"Quote sent\"}");
        assertEquals("Quote sent", engine.getLastSpokenText());
        // Empty text resolves without speaking; the last spoken text stays the same.
        assertEquals("{}", call("speak", "{\"text\":\"\"}"));
        assertEquals("Quote sent", engine.getLastSpokenText());
        // stopSpeaking reaches the plugin before the utterance's own end, so it resolves the speak.
        String speak = web.call("LookupVoice", "speak", "{\"text\":\"Reading your quote\"}");
        String stop = web.call("LookupVoice", "stopSpeaking", "{}");
        // The real sleep lets the plugin thread handle both calls; idle then flushes the main
        // looper, so the last two answers can be checked in order.
        Thread.sleep(200);
        web.idle();
        List<String> order = new ArrayList<>();
        for (JSONObject message : web.messages()) order.add(message.getString("callbackId"));
        assertEquals(Arrays.asList(speak, stop), order.subList(order.size() - 2, order.size()));
    }

    @Test
    public void interpretIsUnavailable() throws Exception {
        // On Android, interpret always rejects as unavailable.
        assertEquals("{\"message\":\"Apple Intelligence is only on iPhone.\",\"code\":\"unavailable\"}",
            call("interpret", "{}"));
    }

    @Test
    public void replyResolves() throws Exception {
        // reply resolves at once with no data, which is why the listen helper uses it as a
        // barrier.
        assertEquals("{}", call("reply", "{}"));
    }
}
