/*
 * Handles the done and snooze buttons on a task notification without opening the app. onReceive
 * first cancels the notification by its tag, then checks the task and channel ids. It keeps the
 * broadcast alive with goAsync while a background thread posts to that task's endpoint with the
 * WebView session cookie. The pending result is finished once the request ends, whether it
 * succeeded or failed.
 */
package com.weltevel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.core.app.NotificationManagerCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * زرا «تم» و«تأجيل» في إشعار المهمة.
 * يُنفَّذ /tasks/:ch/:id بالجلسة المحفوظة دون فتح التطبيق.
 */
public class TaskActionReceiver extends BroadcastReceiver {

    /**
     * Action strings for the two buttons; any action other than DONE is treated as snooze.
     */
    static final String DONE = "com.weltevel.app.TASK_DONE";
    static final String SNOOZE = "com.weltevel.app.TASK_SNOOZE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String task = intent.getStringExtra("task");
        String ch = intent.getStringExtra("ch");
        String tag = intent.getStringExtra("tag");
        boolean done = DONE.equals(intent.getAction());
        // أزل الإشعار فوراً دون انتظار الشبكة
        if (tag != null) NotificationManagerCompat.from(context).cancel(tag, 1);
        // Both ids must be exactly 36 characters of lowercase hex and hyphens before they go into
        // the URL path; otherwise nothing is sent.
        if (task == null || ch == null
                || !task.matches("^[a-f0-9-]{36}$")
                || !ch.matches("^[a-f0-9-]{36}$")) return;
        // Done sends {"done":true}; any other action sends a snooze value of 60.
        final String body = done ? "{\"done\":true}" : "{\"snooze\":60}";
        final String host = context.getString(R.string.zooq_host);
        // goAsync lets onReceive return while the broadcast stays open until pending.finish is
        // called.
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                String cookie = CookieManager.getInstance().getCookie("https://" + host);
                c = (HttpURLConnection)
                        new URL("https://" + host + "/api/phase1/tasks/" + ch + "/" + task).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestProperty("content-type", "application/json");
                c.setRequestProperty("x-superapp-request", "1");
                c.setRequestProperty("origin", "https://" + host);
                if (cookie != null) c.setRequestProperty("cookie", cookie);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }
                c.getResponseCode();
            } catch (Throwable ignored) {
                // فشل الشبكة يُتجاهل
            } finally {
                if (c != null) c.disconnect();
            }
            // Reached after both success and failure, since every Throwable is caught above, so
            // the broadcast is always released.
            pending.finish();
        }).start();
    }
}
