package com.veltetec.lookup;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the web side: starts MainActivity as the launcher does, sends the bridge the plugin calls
 * the web app sends through "androidBridge", and reads what comes back to the web view.
 */
class Web {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final RecordingWebView webView;
    private int nextId = 0;

    Web(Intent intent) {
        // The phone's installed WebView, which Capacitor's Bridge checks.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "135.0.7049.111";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        WebView view = activity.getBridge().getWebView();
        webView = Shadow.extract(view);
    }

    static Web launch(String action, String... extras) {
        Intent intent = new Intent(action == null ? Intent.ACTION_MAIN : action);
        if (action == null) intent.addCategory(Intent.CATEGORY_LAUNCHER);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return new Web(intent);
    }

    /** Sends one plugin call and returns its callback id. */
    String call(String plugin, String method, String options) {
        String id = String.valueOf(++nextId);
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    String listen(String event) {
        return call("LookupVoice", "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** Every message the web side got for this callback id, in order, after letting the app run. */
    List<JSONObject> answers(String id) throws Exception {
        idle();
        List<JSONObject> answers = new ArrayList<>();
        for (JSONObject message : messages()) {
            if (message.getString("callbackId").equals(id)) answers.add(message);
        }
        return answers;
    }

    /** The one answer to a call, waiting a bounded while for the plugin thread. */
    JSONObject answer(String id) throws Exception {
        for (int i = 0; i < 200; i++) {
            List<JSONObject> answers = answers(id);
            if (!answers.isEmpty()) return answers.get(answers.size() - 1);
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to call " + id);
    }

    List<JSONObject> messages() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (String script : webView.scripts) {
            if (!script.startsWith("window.Capacitor.fromNative(")) continue;
            messages.add(new JSONObject(script.substring(28, script.length() - 1)));
        }
        return messages;
    }

    void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
