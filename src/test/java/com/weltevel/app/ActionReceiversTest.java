/*
 * Runs the app's notification action receivers against a running local server and checks over HTTP
 * what the server then holds. Each test first signs in once through the web app's session cookie.
 * It then delivers pushes through Device so the messaging service posts real notifications, fires
 * their action PendingIntents, and polls the server until the expected JSON appears. Firebase
 * state is wiped after each test.
 */
package com.weltevel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import gms.PlayServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/** The receivers' posts reaching the stand-in server of stubs/, which must be running. */
@RunWith(RobolectricTestRunner.class)
public class ActionReceiversTest {
    // New ids each run, as the server keeps its state.
    static final String CH = UUID.randomUUID().toString();
    /**
     * Shared by every test: the Robolectric application and its notification manager, which the
     * dismissal checks read.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    String session;

    /** Opens the web app, which signs in and leaves its session cookie in the WebView's store. */
    @Before
    public void signIn() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(MainActivityTest.HOST + "/").openConnection();
        // Only the first segment of Set-Cookie is kept, the name=value pair, and the attributes
        // after ';' are dropped. A reply without a cookie makes this throw, so the server must be
        // up and must set one on the root path.
        session = c.getHeaderField("set-cookie").split(";")[0];
        c.disconnect();
        // Putting the session in the WebView cookie store lets the receivers' requests carry it as
        // the page's own would.
        CookieManager.getInstance().setCookie(MainActivityTest.HOST, session);
        // Play services and the messaging-service binding must both be in place before Device.push
        // can deliver a reminder or a call.
        PlayServices.install(app);
        Device.bindMessagingService();
    }

    @After
    public void forgetFirebase() {
        // Clears Firebase state held in the sandbox so the next test starts without it.
        Device.forgetFirebase();
    }

    /** What the server tells of a path, read as the signed-in app would. */
    private String state(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(MainActivityTest.HOST + path).openConnection();
        // Sends the session and the app's request header, so the reply is what the signed-in app
        // would read. The body is decoded whole as UTF-8.
        c.setRequestProperty("cookie", session);
        c.setRequestProperty("x-superapp-request", "1");
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void awaitState(String path, String expected) throws Exception {
        // expected is a regular expression that must match the whole body, which is why callers
        // escape braces and brackets. Polling lasts up to Device.await's limit.
        Device.await(path + " to hold " + expected, () -> state(path).matches(expected));
    }

    @Test
    public void taskActionsReachTheServerAndBadIdsSendNothing() throws Exception {
        // A UUID with one character appended is 37 characters long, not a well-formed id. The last
        // assertion expects the server to hold no record for it.
        String bad = UUID.randomUUID() + "7";
        String done = UUID.randomUUID().toString();
        String snoozed = UUID.randomUUID().toString();
        // Action 0 of a reminder is done and action 1 is snooze, as the two awaits below show.
        Device.push(Map.of("type", "reminder", "task", bad, "ch", CH, "tag", "bad")).actions[0].actionIntent.send();
        Notification n = Device.push(Map.of("type", "reminder", "task", done, "ch", CH, "tag", "t1"));
        n.actions[0].actionIntent.send();
        awaitState("/api/phase1/tasks/" + CH + "/" + done, "\\{\"done\":true}");
        Device.push(Map.of("type", "reminder", "task", snoozed, "ch", CH, "tag", "t2")).actions[1].actionIntent.send();
        awaitState("/api/phase1/tasks/" + CH + "/" + snoozed, "\\{\"snoozed_until\":\\d+}");
        // By now the two later actions have reached the server. The malformed id must have left
        // only an empty object.
        assertEquals("{}", state("/api/phase1/tasks/" + CH + "/" + bad));
        // Every reminder, including the one with the malformed id, is removed once its action is
        // handled.
        Device.await("the reminders dismissed", () -> nm.getActiveNotifications().length == 0);
    }

    @Test
    public void declineSendsARejectOnlyWhileACallRings() throws Exception {
        // nanoTime gives a new peer each run, so this peer's signal list starts empty.
        String peer = "peer-" + System.nanoTime();
        Notification ring = Device.push(Map.of("type", "call", "peer", peer, "call_id", "k1", "title", "Sara"));
        // Action 0 of a call notification is decline.
        ring.actions[0].actionIntent.send();
        awaitState("/api/phase1/calls/signal?peer=" + peer, "\\[\\{\"kind\":\"reject\",\"call_id\":\"k1\"}]");
        // Drains the main looper so the receiver's dismissal runs before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, nm.getActiveNotifications().length);

        // A decline sent while no call rings. The final list holds only the k1 and k2 rejects,
        // which shows this broadcast posted nothing.
        app.sendBroadcast(new Intent(app, CallActionReceiver.class).setAction("decline"));
        Device.push(Map.of("type", "call", "peer", peer, "call_id", "k2", "title", "Sara")).actions[0].actionIntent.send();
        awaitState("/api/phase1/calls/signal?peer=" + peer,
                "\\[\\{\"kind\":\"reject\",\"call_id\":\"k1\"},\\{\"kind\":\"reject\",\"call_id\":\"k2\"}]");
    }
}
