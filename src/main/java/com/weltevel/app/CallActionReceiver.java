/*
 * Declines the ringing call. onReceive and the ringing screen's reject button both go through
 * decline. decline takes the peer and call id from CallState, asks ZooqMessagingService to cancel
 * the call UI, and then, only if both ids exist, posts a reject signal to the host's calls signal
 * endpoint on a background thread. The request carries the WebView's cookie for the host, so it
 * runs under the web session.
 */
package com.weltevel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * رفض المكالمة من الإشعار: يغلق واجهة الرنين ويرسل إشارة reject للنظير
 * عبر endpoint إشارات الاتصال.
 */
public class CallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        decline(context);
    }

    /** يُستدعى أيضاً من زر الرفض في واجهة الرنين. */
    static void decline(Context context) {
        // Both fields are copied into locals before cancelCallUi runs, so the request body uses
        // the values present when decline began.
        final String peer = CallState.peer;
        final String callId = CallState.callId;
        ZooqMessagingService.cancelCallUi(context);
        // With no peer or call id there is nothing to signal, but the call UI has still been
        // cancelled.
        if (peer == null || callId == null) return;
        final String host = context.getString(R.string.zooq_host);
        // The network I/O runs on its own thread, away from the receiver or click thread that
        // called decline.
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                String cookie = CookieManager.getInstance().getCookie("https://" + host);
                c = (HttpURLConnection)
                        new URL("https://" + host + "/api/phase1/calls/signal").openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestProperty("content-type", "application/json");
                c.setRequestProperty("x-superapp-request", "1");
                c.setRequestProperty("origin", "https://" + host);
                if (cookie != null) c.setRequestProperty("cookie", cookie);
                // JSONObject.quote escapes and quotes each id, so quotes or backslashes inside an
                // id can't break the hand-built JSON.
                String body = "{\"peer_id\":" + JSONObject.quote(peer)
                        + ",\"call_id\":" + JSONObject.quote(callId)
                        + ",\"kind\":\"reject\"}";
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }
                // Reading the response code makes the request complete; the code itself is not
                // checked.
                c.getResponseCode();
            } catch (Throwable ignored) {
                // فشل الشبكة يُتجاهل: الرنين أُغلق هنا على أي حال.
            } finally {
                if (c != null) c.disconnect();
            }
        }).start();
    }
}
