/*
 * Bridges Android speech recognition, text-to-speech and launcher-shortcut intents to a Capacitor
 * web layer. Shortcut intents are turned by requestFor into JSON requests, which wait in a queue
 * until the web side calls ready and are then sent as "request" events. listen starts a
 * SpeechRecognizer on the UI thread. Its listener streams "level" and "partial" events. In
 * describe mode it restarts the recognizer after each segment and banks the text in committed,
 * until stopListening, a silence timer or the restart and time caps end the session through
 * finishListening. Each speak call is tracked by a random utterance id and resolves when that
 * utterance finishes, is stopped or fails.
 */
package com.veltetec.lookup;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Registered under the JavaScript name LookupVoice; the "microphone" alias maps to RECORD_AUDIO
 * and is what requestPermission, permissionResult and listen check.
 */
@CapacitorPlugin(
    name = "LookupVoice",
    permissions = {
        @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone")
    }
)
public class LookupVoicePlugin extends Plugin {
    // Actions carried by the launcher shortcuts; requestFor maps each to a request, and any other
    // action yields no request.
    static final String ACTION_VOICE = "com.veltetec.lookup.VOICE";
    static final String ACTION_COMMAND = "com.veltetec.lookup.COMMAND";
    static final String ACTION_ADD = "com.veltetec.lookup.ADD_TO_QUOTE";
    static final String ACTION_REMOVE = "com.veltetec.lookup.REMOVE_FROM_QUOTE";
    static final String ACTION_READ = "com.veltetec.lookup.READ_QUOTE";
    static final String ACTION_DESIGNER = "com.veltetec.lookup.LAYOUT_DESIGNER";
    static final String ACTION_PICTURE = "com.veltetec.lookup.QUOTE_PICTURE";
    static final String ACTION_APPEARANCE = "com.veltetec.lookup.APPEARANCE";
    static final String ACTION_ZOHO = "com.veltetec.lookup.SEND_TO_ZOHO";

    // The single live recognizer: start destroys the previous one before creating a new one, and
    // destroyRecognizer cancels, destroys and nulls it.
    private SpeechRecognizer recognizer;
    private TextToSpeech speech;
    // The call the current session answers. Each listener callback compares it with its own
    // captured call, so callbacks from a replaced or finished recognizer are ignored. Null means
    // no session is pending.
    private PluginCall listenCall;
    // Full transcript so far: committed text joined with the latest partial or final segment.
    private String heard = "";
    private boolean describing = false;
    // Text banked from earlier describe-mode segments; each restarted recognizer starts heard from
    // here, so segments accumulate.
    private String committed = "";
    // Set by stopListening; stops keepDescribing from allowing restarts and makes a pending
    // restart finish instead.
    private boolean doneRequested = false;
    private int restarts = 0;
    // Elapsed realtime when listen began; keepDescribing stops restarting 300000 ms (five minutes)
    // after it.
    private long describeStarted = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Resolves the session with whatever was heard; it is rescheduled when new words arrive and
    // removed in finishListening.
    private final Runnable quietFinish = () -> finishListening(true);
    // Up to four other transcripts from the last final result, returned alongside the text.
    private List<String> alternatives = new ArrayList<>();
    // Time of the last level event, used to send at most one per 100 ms.
    private long levelSent = 0;
    // Cleared after an on-device language or service error with nothing new heard. Nothing sets it
    // back, so later listens on this plugin instance go straight to the default recognizer.
    private boolean onDeviceWorks = true;
    private boolean speechReady = false;
    // Pending speak calls by utterance id, guarded by their own lock because utterance progress
    // callbacks can run off the main thread.
    private final Map<String, PluginCall> speakCalls = new HashMap<>();
    private boolean webReady = false;
    // Requests held until ready is called; webReady and this list are both guarded by its lock, so
    // a request arriving while ready drains the list is neither lost nor sent twice.
    private final List<JSObject> queued = new ArrayList<>();

    @Override
    public void load() {
        // The engine initialises asynchronously; until the callback reports SUCCESS, speechReady
        // stays false and speak resolves at once without speaking.
        speech = new TextToSpeech(getContext(), status -> {
            speechReady = status == TextToSpeech.SUCCESS;
            if (!speechReady) return;
            speech.setLanguage(Locale.US);
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
            speech.setAudioAttributes(attributes);
        });
        // Every terminal utterance outcome resolves the matching speak call; finishSpeaking
        // ignores ids already removed, so a second callback for one id does nothing.
        speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { finishSpeaking(id); }
            @Override public void onError(String id) { finishSpeaking(id); }
            @Override public void onStop(String id, boolean interrupted) { finishSpeaking(id); }
        });
        // Handles the intent that launched the activity; later intents arrive through
        // handleOnNewIntent.
        handleVoiceIntent(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        handleVoiceIntent(intent);
    }

    @Override
    protected void handleOnDestroy() {
        destroyRecognizer();
        if (speech != null) speech.shutdown();
        super.handleOnDestroy();
    }

    private void handleVoiceIntent(Intent intent) {
        JSObject request = intent == null ? null : requestFor(intent);
        if (request == null) return;
        // Clear the action so the same intent is not handled again.
        intent.setAction(Intent.ACTION_MAIN);
        // A fresh random id makes two taps of the same shortcut distinct requests.
        request.put("id", UUID.randomUUID().toString());
        // Under the lock, a request either goes out at once after ready or joins the list that
        // ready drains.
        synchronized (queued) {
            if (webReady) notifyListeners("request", request);
            else queued.add(request);
        }
    }

    // Returns null for a missing or unknown action. Command and item shortcuts fall back to a
    // plain listen request when their extra is absent or blank. The quote actions build a tool
    // request with fixed display text.
    private static JSObject requestFor(Intent intent) {
        String action = intent.getAction();
        if (action == null) return null;
        JSObject request = new JSObject();
        switch (action) {
            case ACTION_VOICE:
                request.put("listen", true);
                return request;
            case ACTION_COMMAND:
                return words(request, "", extra(intent, "command", 300));
            case ACTION_ADD:
                // For example, items "  two widgets " trims to "two widgets", and the request text
                // becomes "add two widgets".
                return words(request, "add ", extra(intent, "items", 300));
            case ACTION_REMOVE:
                return words(request, "remove ", extra(intent, "items", 300));
            case ACTION_READ:
                return quoteAction(request, "Read my quote", "read back", "");
            case ACTION_DESIGNER:
                return quoteAction(request, "Open my quote in the Layout Designer", "Layout Designer", "");
            case ACTION_PICTURE: {
                // The quote name is capped at 40 characters; without one the phrase asks for the
                // quote picture and no quote argument is sent.
                String quote = extra(intent, "quote", 40);
                String phrase = quote.isEmpty() ? "Make the quote picture" : "Make a picture of " + quote;
                return quoteAction(request, phrase, "make picture", quote);
            }
            case ACTION_APPEARANCE:
                request.put("appearance", true);
                return request;
            case ACTION_ZOHO:
                return quoteAction(request, "Send my quote to Zoho", "create in Zoho", "");
            default:
                return null;
        }
    }

    // Fills the request with tool "quoteAction", an arguments object holding the action and the
    // quote when one is given, the display text, and the inApp and confirmChanges flags.
    private static JSObject quoteAction(JSObject request, String label, String action, String quote) {
        JSObject arguments = new JSObject();
        arguments.put("action", action);
        if (!quote.isEmpty()) arguments.put("quote", quote);
        request.put("tool", "quoteAction");
        request.put("arguments", arguments);
        request.put("text", label);
        request.put("inApp", true);
        request.put("confirmChanges", true);
        return request;
    }

    private static JSObject words(JSObject request, String prefix, String value) {
        // An empty value gives nothing to run, so the request becomes a plain listen request
        // instead of a text command.
        if (value.isEmpty()) {
            request.put("listen", true);
            return request;
        }
        request.put("text", prefix + value);
        request.put("inApp", true);
        request.put("confirmChanges", true);
        return request;
    }

    // Missing extras become "". Values are trimmed before the cap, so leading spaces are removed
    // first and only then is the text cut to max characters.
    private static String extra(Intent intent, String key, int max) {
        String value = intent.getStringExtra(key);
        if (value == null) return "";
        value = value.trim();
        return value.length() > max ? value.substring(0, max) : value;
    }

    @PluginMethod
    public void status(PluginCall call) {
        Context context = getContext();
        // On-device recognition needs API 31 (S) or later.
        boolean onDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && SpeechRecognizer.isOnDeviceRecognitionAvailable(context);
        JSObject result = new JSObject();
        result.put("speech", onDevice || SpeechRecognizer.isRecognitionAvailable(context));
        // Reports false once an on-device failure has cleared onDeviceWorks, even if the platform
        // still advertises on-device recognition.
        result.put("onDevice", onDevice && onDeviceWorks);
        result.put("intelligence", false);
        call.resolve(result);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Already granted: answer straight away without showing the system dialog.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            permissionResult(call);
            return;
        }
        // Capacitor calls permissionResult by name after the dialog, passing the same call.
        requestPermissionForAlias("microphone", call, "permissionResult");
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        boolean granted = getPermissionState("microphone") == PermissionState.GRANTED;
        JSObject result = new JSObject();
        result.put("granted", granted);
        if (!granted) {
            result.put("message", "Allow the microphone for Veltetec Lookup in Settings › Apps › Veltetec Lookup › Permissions.");
        }
        call.resolve(result);
    }

    @PluginMethod
    public void listen(PluginCall call) {
        // Rejects up front instead of letting the recognizer report insufficient permissions
        // later.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("Allow the microphone for Veltetec Lookup first.", "permission");
            return;
        }
        ArrayList<String> contextual = new ArrayList<>();
        JSArray strings = call.getArray("contextualStrings", new JSArray());
        // Keeps at most 100 non-empty biasing phrases; empty entries are dropped and don't count
        // toward the limit.
        for (int i = 0; i < strings.length() && contextual.size() < 100; i++) {
            String value = strings.optString(i, "");
            if (!value.isEmpty()) contextual.add(value);
        }
        // Any mode other than "describe", including a missing one, means command mode.
        final boolean describeMode = "describe".equals(call.getString("mode", "command"));
        getActivity().runOnUiThread(() -> {
            // Resolves any earlier session with empty text and destroys its recognizer before
            // state is reset, so a new listen supersedes an old one.
            finishListening(false);
            describing = describeMode;
            committed = "";
            doneRequested = false;
            restarts = 0;
            describeStarted = SystemClock.elapsedRealtime();
            // Describe mode allows 20 s for the first words; once words arrive, the deadline
            // becomes 12 s after the latest word.
            if (describing) {
                // Finish a description that never produces words.
                handler.postDelayed(quietFinish, 20000);
            }
            // Tries on-device recognition first unless an earlier failure has ruled it out.
            start(call, contextual, onDeviceWorks);
        });
    }

    // All recognizer work happens on the UI thread (callers hop there first)
    private void start(PluginCall call, ArrayList<String> strings, boolean preferOnDevice) {
        // listenCall is only set after availability is checked, so a start that rejects leaves no
        // pending session.
        destroyRecognizer();
        Context context = getContext();
        boolean onDevice = preferOnDevice
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && SpeechRecognizer.isOnDeviceRecognitionAvailable(context);
        // Falls back to the default recognizer when on-device isn't wanted or present; if neither
        // exists the call is rejected.
        if (!onDevice && !SpeechRecognizer.isRecognitionAvailable(context)) {
            listenCall = null;
            call.reject("Speech recognition isn't available on this phone.", "unavailable");
            return;
        }
        // Halts any utterance in progress before the microphone opens; its speak call resolves
        // through onStop.
        if (speech != null) speech.stop();
        recognizer = onDevice
            ? SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            : SpeechRecognizer.createSpeechRecognizer(context);
        listenCall = call;
        // A restart begins from the banked text, so partials after a restart still show the whole
        // description.
        heard = committed;
        alternatives = new ArrayList<>();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Up to five hypotheses; onResults keeps the first as heard and up to four others as
        // alternatives.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        // Mid-description pauses must not end the recording — but command
        // mode keeps its quick turnaround
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
            describing ? 4000L : 1800L);
        // Biasing strings need API 33 (TIRAMISU); on older versions the list is not sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !strings.isEmpty()) {
            intent.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, strings);
        }
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onEvent(int type, Bundle params) {}

            @Override
            public void onRmsChanged(float rmsdB) {
                long now = SystemClock.elapsedRealtime();
                // Limits level events to one per 100 ms and drops events from a superseded
                // recognizer.
                if (listenCall != call || now - levelSent < 100) return;
                levelSent = now;
                JSObject data = new JSObject();
                // Maps -2..10 dB onto 0..1 and clamps the result: 4 dB gives (4+2)/12 = 0.5, and
                // 12 dB clamps to 1.
                data.put("level", Math.min(Math.max((rmsdB + 2f) / 12f, 0f), 1f));
                notifyListeners("level", data);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                String text = firstResult(partialResults);
                if (text.isEmpty() || listenCall != call) return;
                // heard is rebuilt from committed each time, so a newer partial for the same
                // segment replaces the older one rather than appending to it.
                heard = joined(committed, text);
                if (describing) {
                    // Live words are proof the stream is alive
                    handler.removeCallbacks(quietFinish);
                    handler.postDelayed(quietFinish, 12000);
                }
                JSObject data = new JSObject();
                data.put("text", heard);
                notifyListeners("partial", data);
            }

            @Override
            public void onResults(Bundle results) {
                if (listenCall != call) return;
                String text = firstResult(results);
                // Captured before heard changes, so the alternatives are joined to the same banked
                // text as the chosen transcript.
                String base = committed;
                // An empty final result keeps the last partial as heard instead of wiping it.
                if (!text.isEmpty()) heard = joined(base, text);
                ArrayList<String> possible = results == null
                    ? null
                    : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                alternatives = new ArrayList<>();
                if (possible != null) {
                    for (String alternative : possible) {
                        String candidate = alternative == null ? "" : joined(base, alternative);
                        // Skips blanks and the chosen transcript and keeps at most four; equal
                        // entries that differ from heard are each kept.
                        if (!candidate.isEmpty() && !candidate.equals(heard) && alternatives.size() < 4) {
                            alternatives.add(candidate);
                        }
                    }
                }
                // New words move the silence deadline to 12 s after this segment.
                if (!text.isEmpty() && keepDescribing()) {
                    handler.removeCallbacks(quietFinish);
                    handler.postDelayed(quietFinish, 12000);
                }
                // Within the describe limits, the segment is banked and listening continues.
                // Otherwise, and always in command mode, the session resolves with the text and
                // alternatives.
                if (keepDescribing()) {
                    // Bank this segment and pick up where the speaker left off
                    committed = heard;
                    listenAgain(call, strings, onDevice);
                    return;
                }
                finishListening(true);
            }

            @Override
            public void onError(int error) {
                if (listenCall != call) return;
                // These error codes concern the on-device engine or its language support rather
                // than the audio.
                boolean onDeviceProblem = error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                    || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                    || error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
                    || error == SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT;
                // Falls back only while nothing new has been heard in this segment, so partial
                // text is never discarded. listenCall is cleared first so that callbacks from the
                // old recognizer are ignored, and the fallback then applies to every later listen
                // too.
                if (onDevice && onDeviceProblem && heard.equals(committed)) {
                    onDeviceWorks = false;
                    listenCall = null;
                    destroyRecognizer();
                    start(call, strings, false);
                    return;
                }
                // No match and a speech timeout count as silence, not failures.
                boolean quiet = error == SpeechRecognizer.ERROR_NO_MATCH
                    || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
                // In describe mode, silence, a busy recognizer or any error after words have been
                // heard just starts a new segment.
                if ((quiet || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY || !heard.isEmpty())
                    && keepDescribing()) {
                    // Segment ended while describing — keep waiting for more
                    committed = heard;
                    listenAgain(call, strings, onDevice);
                    return;
                }
                // Otherwise silence, or text already heard, still resolves normally, with empty
                // text when nothing was said.
                if (quiet || !heard.isEmpty()) {
                    finishListening(true);
                    return;
                }
                // Remaining errors reject with a readable message; only the permission error uses
                // the code "permission".
                listenCall = null;
                destroyRecognizer();
                call.reject(errorMessage(error), error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ? "permission" : "speech");
            }
        });
        recognizer.startListening(intent);
    }

    // True while in describe mode, with no stop requested, fewer than 60 restarts, and less than
    // 300000 ms since listen began. For example, the 61st segment end finds restarts at 60 and
    // resolves instead of restarting.
    private boolean keepDescribing() {
        return describing && !doneRequested && restarts < 60
            && SystemClock.elapsedRealtime() - describeStarted < 300000;
    }

    private void listenAgain(PluginCall call, ArrayList<String> strings, boolean useOnDevice) {
        // Counted before the posted restart runs, so keepDescribing sees the new count at once.
        restarts++;
        // Runs on a later turn of the main looper. By then the session may have been cancelled or
        // replaced, which the listenCall check catches, or a stop may have been requested, which
        // finishes with the banked text.
        handler.post(() -> {
            if (listenCall != call) return;
            if (doneRequested) {
                finishListening(true);
                return;
            }
            start(call, strings, useOnDevice);
        });
    }

    // Trims both parts and joins them with one space, so ("two boxes ", " of screws") gives "two
    // boxes of screws"; a blank side returns the other side alone.
    private static String joined(String base, String addition) {
        String first = base == null ? "" : base.trim();
        String second = addition == null ? "" : addition.trim();
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;
        return first + " " + second;
    }

    // Top hypothesis, or "" if the bundle, the list or its first entry is missing.
    private static String firstResult(Bundle results) {
        ArrayList<String> matches = results == null
            ? null
            : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return matches == null || matches.isEmpty() || matches.get(0) == null
            ? "" : matches.get(0);
    }

    // Any code not listed falls through to a generic retry message.
    private static String errorMessage(int code) {
        if (code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            return "Allow the microphone for Veltetec Lookup.";
        }
        if (code == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
            return "The speech recognizer is busy. Try again in a moment.";
        }
        if (code == SpeechRecognizer.ERROR_AUDIO) {
            return "The microphone couldn't record. Try again.";
        }
        if (code == SpeechRecognizer.ERROR_NETWORK
            || code == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
            return "Speech recognition needs a connection on this phone. Type the command instead.";
        }
        return "Speech recognition stopped. Try again.";
    }

    // With resolve false it answers with empty text and no alternatives. State is cleared and the
    // recognizer destroyed before the call resolves. When no session is pending it only does the
    // cleanup, so calling it twice is harmless.
    private void finishListening(boolean resolve) {
        PluginCall pending = listenCall;
        String result = resolve ? heard : "";
        JSArray possible = new JSArray();
        if (resolve) for (String alternative : alternatives) possible.put(alternative);
        listenCall = null;
        handler.removeCallbacks(quietFinish);
        destroyRecognizer();
        if (pending == null) return;
        JSObject data = new JSObject();
        data.put("text", result);
        data.put("alternatives", possible);
        pending.resolve(data);
    }

    // cancel comes before destroy to end any recognition in progress; nulling the field lets the
    // method run repeatedly.
    private void destroyRecognizer() {
        if (recognizer == null) return;
        recognizer.cancel();
        recognizer.destroy();
        recognizer = null;
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        // Does not end the session directly: the recognizer is asked for its final result, which
        // onResults delivers, and doneRequested prevents another describe segment.
        getActivity().runOnUiThread(() -> {
            doneRequested = true;
            if (recognizer != null) recognizer.stopListening();
            // In describe mode, a 2 s timer finishes the session if no final result arrives.
            if (describing) {
                // Give final results a moment, then finish
                handler.removeCallbacks(quietFinish);
                handler.postDelayed(quietFinish, 2000);
            }
            // This call resolves at once; the listen call resolves separately when the session
            // ends.
            call.resolve();
        });
    }

    @PluginMethod
    public void cancelListening(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // The pending listen resolves with empty text rather than being rejected.
            finishListening(false);
            call.resolve();
        });
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        // Resolves at once when the engine isn't ready or the text is empty, so callers never wait
        // on speech that won't happen.
        if (!speechReady || text.isEmpty()) {
            call.resolve();
            return;
        }
        String id = UUID.randomUUID().toString();
        synchronized (speakCalls) { speakCalls.put(id, call); }
        // QUEUE_FLUSH drops any utterance still playing or queued; its onStop callback resolves
        // that earlier call.
        int result = speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
        // A failed submission gets no progress callbacks, so the call is resolved here.
        if (result != TextToSpeech.SUCCESS) finishSpeaking(id);
    }

    @PluginMethod
    public void stopSpeaking(PluginCall call) {
        if (speech != null) speech.stop();
        List<String> ids;
        // Ids are copied under the lock so that finishSpeaking can take the lock for each id;
        // later onStop callbacks for these ids find nothing and do nothing.
        synchronized (speakCalls) { ids = new ArrayList<>(speakCalls.keySet()); }
        for (String id : ids) finishSpeaking(id);
        call.resolve();
    }

    private void finishSpeaking(String id) {
        PluginCall call;
        // Removing the call under the lock means each call resolves once, whichever path gets
        // there first.
        synchronized (speakCalls) { call = speakCalls.remove(id); }
        if (call != null) call.resolve();
    }

    @PluginMethod
    public void interpret(PluginCall call) {
        // On this platform the call always rejects with the code "unavailable".
        call.reject("Apple Intelligence is only on iPhone.", "unavailable");
    }

    @PluginMethod
    public void ready(PluginCall call) {
        // Sets webReady and sends the queued requests in arrival order under one lock, so nothing
        // queued meanwhile is stranded.
        synchronized (queued) {
            webReady = true;
            for (JSObject request : queued) notifyListeners("request", request);
            queued.clear();
        }
        call.resolve();
    }

    @PluginMethod
    public void reply(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void appearanceShortcut(PluginCall call) {
        // A missing or false "show" both hide the appearance shortcut.
        boolean show = Boolean.TRUE.equals(call.getBoolean("show", false));
        MainActivity.publishShortcuts(getContext(), show);
        call.resolve();
    }
}
