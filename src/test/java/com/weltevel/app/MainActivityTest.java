/*
 * Checks MainActivity under Robolectric. Launching must load the web app with the ZooqPush plugin
 * and a fixed text zoom, and the WebView's bottom margin must follow keyboard and navigation-bar
 * insets. Deep-link paths are opened on launch and on later intents, screen captures reach the
 * page only while started, and resuming marks the foreground and clears a ringing call. HOST is
 * also the server the receiver tests sign in to.
 */
package com.weltevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ScreenCaptureCallbackHandler;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String HOST = "https://localhost:8443";

    @Test
    public void launchShowsTheWebAppWithZooqPushRegistered() {
        try (ActivityController<MainActivity> c = Device.launch(Device.launcher())) {
            MainActivity a = c.get();
            assertNotNull(a.getBridge().getPlugin("ZooqPush"));
            WebView wv = a.getBridge().getWebView();
            assertEquals(100, wv.getSettings().getTextZoom());
            // The launch URL comes from the zooq_host string resource, not from HOST.
            assertEquals("https://" + a.getString(R.string.zooq_host), shadowOf(wv).getLastLoadedUrl());

            // A 48 px navigation bar, reported both as visible and ignoring visibility.
            Insets nav = Insets.of(0, 0, 0, 48);
            WindowInsetsCompat.Builder b = new WindowInsetsCompat.Builder()
                    .setInsets(WindowInsetsCompat.Type.navigationBars(), nav)
                    .setInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars(), nav);
            // With an 800 px keyboard up, the margin equals the keyboard's height.
            ViewCompat.dispatchApplyWindowInsets(wv,
                    b.setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800)).build());
            assertEquals(800, ((ViewGroup.MarginLayoutParams) wv.getLayoutParams()).bottomMargin);
            // The builder is reused with the keyboard inset cleared, so the margin falls back to
            // the navigation bar's 48.
            ViewCompat.dispatchApplyWindowInsets(wv,
                    b.setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE).build());
            assertEquals(48, ((ViewGroup.MarginLayoutParams) wv.getLayoutParams()).bottomMargin);
        }
    }

    @Test
    public void deepLinkLoadsOnLaunchAndAsksThePageOnANewIntent() {
        Intent launch = Device.launcher().putExtra("path", "/?chat=abc");
        try (ActivityController<MainActivity> c = Device.launch(launch)) {
            ShadowWebView wv = shadowOf(c.get().getBridge().getWebView());
            // BridgeActivity hands the launch intent to onNewIntent before any page has loaded,
            // so the answer is the fallback of the script.
            wv.getLastEvaluatedJavascriptCallback().onReceiveValue("\"reload\"");
            // The launch path is loaded under HOST.
            assertEquals(HOST + "/?chat=abc", wv.getLastLoadedUrl());
            // The path extra is taken off the launch intent once it has been used.
            assertFalse(launch.hasExtra("path"));

            c.newIntent(new Intent().putExtra("path", "/?chat=opened"));
            shadowOf(Looper.getMainLooper()).idle();
            // A later intent asks the page first through ZooqNativeOpen. The regex allows the
            // slash to be JSON-escaped.
            assertTrue(wv.getLastEvaluatedJavascript().matches(".*ZooqNativeOpen\\(\"\\\\?/\\?chat=opened\"\\).*"));
            // Answering true means the page opened the chat itself, so the loaded URL does not
            // change.
            wv.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
            assertEquals(HOST + "/?chat=abc", wv.getLastLoadedUrl());

            c.newIntent(new Intent().putExtra("path", "/?chat=def"));
            shadowOf(Looper.getMainLooper()).idle();
            // A reload answer makes the activity load the new path itself.
            wv.getLastEvaluatedJavascriptCallback().onReceiveValue("\"reload\"");
            assertEquals(HOST + "/?chat=def", wv.getLastLoadedUrl());

            // A full URL on another host, rather than a path, is not loaded.
            c.newIntent(new Intent().putExtra("path", "https://elsewhere/"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(HOST + "/?chat=def", wv.getLastLoadedUrl());
        }
    }

    @Test
    public void screenCaptureRunsThePageHandlerWhileStarted() throws Exception {
        try (ActivityController<MainActivity> c = Device.launch(Device.launcher())) {
            // The handler and its fields are read by reflection from Activity's private state.
            ScreenCaptureCallbackHandler h =
                    ReflectionHelpers.getField(c.get(), "mScreenCaptureCallbackHandler");
            Map<?, ?> registered = ReflectionHelpers.getField(h, "mScreenCaptureRegistrations");
            // One registration exists while the activity is started.
            assertEquals(1, registered.size());
            // What the system does on a capture.
            ((android.app.IScreenCaptureObserver) ReflectionHelpers.getField(h, "mObserver"))
                    .onScreenCaptured();
            // The capture callback is posted to the main looper, so it only runs on idle.
            shadowOf(Looper.getMainLooper()).idle();
            // The page's handler is called only if the page has defined it.
            assertEquals("window.ZooqScreenshot&&window.ZooqScreenshot()",
                    shadowOf(c.get().getBridge().getWebView()).getLastEvaluatedJavascript());

            c.pause().stop();
            // This is the live map, so stopping the activity empties it.
            assertTrue(registered.isEmpty());
        }
    }

    @Test
    public void resumeMarksTheForegroundAndClearsARingingCall() {
        try (ActivityController<MainActivity> c = Device.launch(Device.launcher())) {
            c.pause();
            // foreground is a static flag on MainActivity.
            assertFalse(MainActivity.foreground);
            NotificationManager nm = c.get().getSystemService(NotificationManager.class);
            // A ringing call's state and notification, as the messaging service leaves them.
            CallState.set("peer-1", "call-1", "Sara");
            nm.notify(ZooqMessagingService.CALL_ID, new Notification());

            c.resume();
            assertTrue(MainActivity.foreground);
            assertNull(CallState.peer);
            assertEquals(0, nm.getActiveNotifications().length);
            c.pause();
            assertFalse(MainActivity.foreground);
        }
    }
}
