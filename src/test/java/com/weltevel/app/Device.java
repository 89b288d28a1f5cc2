package com.weltevel.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** What a device brings that Robolectric leaves out, and the app started as Android starts it. */
final class Device {
    private Device() {}

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** Starts MainActivity with the intent, on a device with a current Android System WebView. */
    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Plays the page: calls a ZooqPush method through the bridge's androidBridge interface and
     * returns what the bridge sends back to window.Capacitor.fromNative.
     */
    static JSONObject call(MainActivity a, String method, String options) throws Exception {
        return answer(a, post(a, method, options));
    }

    /** Posts the page's message for a ZooqPush method; returns its callback id. */
    static String post(MainActivity a, String method, String options) {
        String id = method + System.nanoTime();
        ((MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\","
                        + "\"pluginId\":\"ZooqPush\",\"methodName\":\"" + method + "\","
                        + "\"options\":" + options + "}");
        return id;
    }

    /** Waits for the bridge's answer to the call with the id. */
    static JSONObject answer(MainActivity a, String id) throws Exception {
        ShadowWebView wv = shadowOf(a.getBridge().getWebView());
        String prefix = "window.Capacitor.fromNative(";
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = wv.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                if (id.equals(answer.getString("callbackId"))) return answer;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + id);
    }
}
