package com.solnenix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;
import com.solnenix.mobile.stubs.AndroidKeyStoreProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the web layer and the phone around MainActivity on the real bridge: posts calls to its
 * androidBridge interface as native-bridge.js does and collects the replies the bridge evaluates.
 */
class WebLayer {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    final ActivityController<MainActivity> controller;
    private final Map<String, JSONObject> replies = new HashMap<>();
    private int callbackId;

    WebLayer() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        AndroidKeyStoreProvider.install();
        // FileProvider keeps each authority's paths for the process; each test has its own cache dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screenLock(true);
        pdfApp(true);
    }

    MainActivity activity() {
        return controller.get();
    }

    void screenLock(boolean on) {
        shadowOf((KeyguardManager) activity().getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(on);
    }

    /** Without an app that opens PDFs, starting an activity throws ActivityNotFoundException. */
    void pdfApp(boolean installed) {
        shadowOf(activity().getApplication()).checkActivities(!installed);
    }

    /** Posts a call and returns its callback id. */
    String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", options);
        ((MessageHandler) shadowOf(activity().getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** Runs the app's threads until the reply to this call comes, and returns it, or null when none came. */
    JSONObject reply(String id) throws Exception {
        for (int round = 0; round < 100 && !replies.containsKey(id); round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            var main = shadowOf(Looper.getMainLooper());
            while (!main.isIdle()) {
                main.runOneTask();
                String script = shadowOf(activity().getBridge().getWebView()).getLastEvaluatedJavascript();
                if (script != null && script.startsWith(FROM_NATIVE)) {
                    JSONObject reply = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                    replies.putIfAbsent(reply.getString("callbackId"), reply);
                }
            }
            Thread.sleep(5);
        }
        return replies.get(id);
    }

    /** The rejection message of a reply. */
    static String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }

    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return reply(post(pluginId, methodName, options));
    }
}
