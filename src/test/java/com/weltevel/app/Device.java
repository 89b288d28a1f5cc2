/*
 * Test helpers that reproduce what a real device and Google Play services do around the app under
 * Robolectric. They start MainActivity with a WebView package present, send page messages into the
 * Capacitor bridge and read its replies, bind the messaging service, and deliver pushes. Every
 * wait goes through await, which pumps the main looper so posted work and background replies can
 * land. bindMessagingService must run before push, and forgetFirebase after each test that used
 * Firebase.
 */
package com.weltevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.google.firebase.messaging.FirebaseMessaging;

import gms.PlayServices;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** What a device brings that Robolectric leaves out, and the app started as Android starts it. */
final class Device {
    /** The gcm_defaultSenderId of the app's Firebase settings. */
    static final String SENDER = "100000000001";

    private Device() {}

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** Starts MainActivity with the intent, on a device with a current Android System WebView. */
    static ActivityController<MainActivity> launch(Intent intent) {
        // Set before setup(), which takes the activity through create, start and resume, so the
        // WebView package is already present when the bridge starts.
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
        // nanoTime makes each callback id unique, so answer can pick this call's reply out from
        // others. The message goes straight to the androidBridge JavaScript interface, as the
        // page's runtime does. options is pasted in raw and must be JSON object text.
        String id = method + System.nanoTime();
        ((MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\","
                        + "\"pluginId\":\"ZooqPush\",\"methodName\":\"" + method + "\","
                        + "\"options\":" + options + "}");
        return id;
    }

    /** Waits for the bridge's answer to the call with the id. */
    static JSONObject answer(MainActivity a, String id) throws Exception {
        // Only the most recently evaluated script is looked at. It counts only if it is a
        // fromNative call whose callbackId matches.
        String prefix = "window.Capacitor.fromNative(";
        JSONObject[] answer = new JSONObject[1];
        await("an answer to " + id, () -> {
            String js = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js == null || !js.startsWith(prefix)) return false;
            // Trims the prefix and the closing parenthesis, so fromNative({...}) becomes {...}.
            // The one-slot array lets the lambda hand the parsed reply out.
            answer[0] = new JSONObject(js.substring(prefix.length(), js.length() - 1));
            return id.equals(answer[0].getString("callbackId"));
        });
        return answer[0];
    }

    interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the main looper, as the device does, until the condition is met. */
    static void await(String what, Condition done) throws Exception {
        // Gives up after 20 seconds. Between checks it idles the main looper and sleeps 10 ms so
        // network and worker threads can make progress.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.met()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("waited in vain for " + what);
    }

    /**
     * Android's part in a push: firebase-messaging binds the app's messaging service, and this
     * one answers the binding.
     */
    static void bindMessagingService() {
        Application app = RuntimeEnvironment.getApplication();
        // The binding intent that firebase-messaging asks for, limited to the app's package.
        Intent bind = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // A real service instance, whose binder is handed back whenever that intent is bound, so
        // deliveries reach the service's own handling.
        ZooqMessagingService service = Robolectric.buildService(ZooqMessagingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ZooqMessagingService.class), service.onBind(bind));
    }

    /** Library state that outlives a test in Robolectric's sandbox, unlike on a device. */
    static void forgetFirebase() {
        // Drops the FirebaseApp instances, FirebaseMessaging's static store and the broadcast
        // processor's state. Each of these would otherwise carry into the next test.
        FirebaseApp.clearInstancesForTest();
        ReflectionHelpers.setStaticField(FirebaseMessaging.class, "store", null);
        FcmBroadcastProcessor.reset();
    }

    /** Delivers a push as Google Play services does; returns the notification it posts. */
    static Notification push(Map<String, String> data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // Snapshot taken before delivery, so only notifications posted by this push count.
        List<Notification> before = nm.getAllNotifications();
        PlayServices.deliver(app, SENDER, data);
        Notification[] posted = new Notification[1];
        await("a notification", () -> {
            // If a push posts several notifications, the last new one in the list is kept. A push
            // that posts nothing fails once the await limit runs out.
            for (Notification n : nm.getAllNotifications()) if (!before.contains(n)) posted[0] = n;
            return posted[0] != null;
        });
        return posted[0];
    }
}
