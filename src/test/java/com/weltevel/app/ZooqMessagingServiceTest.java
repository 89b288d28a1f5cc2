/*
 * Checks what ZooqMessagingService does with each kind of push. It stores a new token, posts chat
 * messages that open their chat and replace one another, posts reminders with done and snooze
 * actions, and rings calls full screen that end as missed calls. Pushes go through Device.push,
 * and the PendingIntents on the posted notifications are unwrapped to the intents they carry. Each
 * test installs play services and binds the service first, and wipes Firebase state after.
 */
package com.weltevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.TextView;

import gms.PlayServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZooqMessagingServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void bindService() {
        PlayServices.install(app);
        Device.bindMessagingService();
    }

    @After
    public void forgetFirebase() {
        Device.forgetFirebase();
    }

    /** Delivers the push and returns the notifications shown then. */
    private StatusBarNotification[] push(Map<String, String> data) throws Exception {
        Device.push(data);
        // The active notifications at the moment this push's own notification appeared.
        return nm.getActiveNotifications();
    }

    private static Intent target(PendingIntent p) {
        // The Intent the PendingIntent was created with, read from its shadow.
        return shadowOf(p).getSavedIntent();
    }

    @Test
    public void aNewTokenIsStoredUnderFcm() throws Exception {
        try (ActivityController<MainActivity> c = Device.launch(Device.launcher())) {
            // Asking for a token through the bridge makes Firebase issue one. The service must
            // then save it in the zooq preferences under the key fcm.
            String token = Device.call(c.get(), "getToken", "{}").getJSONObject("data").getString("token");
            Device.await("the stored token", () -> token.equals(
                    app.getSharedPreferences("zooq", Context.MODE_PRIVATE).getString("fcm", null)));
        }
    }

    @Test
    public void aMessageOpensItsChatAndIsReplacedByItsTag() throws Exception {
        // peer p1 without a url gives the path /?chat=p1.
        StatusBarNotification[] shown = push(Map.of("title", "Sara", "body", "hi", "peer", "p1"));
        assertEquals(1, shown.length);
        Notification n = shown[0].getNotification();
        assertEquals(ZooqMessagingService.CH_MSGS, n.getChannelId());
        assertEquals("Sara", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = target(n.contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/?chat=p1", open.getStringExtra("path"));

        // A second message for the same chat, now with a url, replaces the first notification
        // instead of adding one. The url is used as the path exactly as given.
        shown = push(Map.of("title", "Sara", "body", "again", "url", "/?chat=p1&m=9"));
        assertEquals(1, shown.length);
        assertEquals("/?chat=p1&m=9", target(shown[0].getNotification().contentIntent).getStringExtra("path"));

        // With MainActivity launched, the app is in the foreground.
        try (ActivityController<MainActivity> c = Device.launch(Device.launcher())) {
            // In the foreground a message posts nothing: the reminder after it shows it was handled.
            PlayServices.deliver(app, Device.SENDER, Map.of("title", "Sara", "body", "live", "peer", "p1"));
            shown = push(Map.of("type", "reminder", "task", "t", "ch", "c", "tag", "r"));
            // Two notifications: the earlier chat message and the reminder. The live message added
            // none.
            assertEquals(2, shown.length);
            for (StatusBarNotification s : shown) {
                assertNotEquals("live", s.getNotification().extras.getString(Notification.EXTRA_TEXT));
            }
        }
    }

    @Test
    public void aReminderInTheForegroundCarriesDoneAndSnooze() throws Exception {
        try (ActivityController<MainActivity> c = Device.launch(Device.launcher())) {
            // A reminder is still posted while the app is in the foreground.
            Notification n = push(Map.of("type", "reminder", "task", "t1", "ch", "c1", "tag", "task-t1",
                    "title", "Pay rent"))[0].getNotification();
            assertEquals(2, n.actions.length);
            // Action order on the notification: done first, snooze second, each carrying the task,
            // ch and tag extras.
            String[] actions = {TaskActionReceiver.DONE, TaskActionReceiver.SNOOZE};
            for (int i = 0; i < 2; i++) {
                Intent sent = target(n.actions[i].actionIntent);
                assertEquals(TaskActionReceiver.class.getName(), sent.getComponent().getClassName());
                assertEquals(actions[i], sent.getAction());
                assertEquals("t1", sent.getStringExtra("task"));
                assertEquals("c1", sent.getStringExtra("ch"));
                assertEquals("task-t1", sent.getStringExtra("tag"));
            }
        }
    }

    @Test
    public void aCallRingsFullScreenAndItsEndLeavesAMissedCall() throws Exception {
        Notification n = push(Map.of("type", "call", "peer", "p1", "call_id", "k1", "title", "Sara"))[0]
                .getNotification();
        assertEquals(ZooqMessagingService.CH_CALLS, n.getChannelId());
        // Ringing records the peer and call id in CallState.
        assertEquals("p1", CallState.peer);
        assertEquals("k1", CallState.callId);
        Intent ring = target(n.fullScreenIntent);
        assertEquals(IncomingCallActivity.class.getName(), ring.getComponent().getClassName());
        Intent decline = target(n.actions[0].actionIntent);
        assertEquals(CallActionReceiver.class.getName(), decline.getComponent().getClassName());
        Intent answer = target(n.actions[1].actionIntent);
        // Answering opens the chat with call=answer added to the path.
        assertEquals("/?chat=p1&call=answer", answer.getStringExtra("path"));

        IncomingCallActivity screen = ringScreen(n);
        // call-end for the ringing peer clears CallState and finishes the open ring screen. It
        // replaces the call with a missed-call notification tagged missed- plus the peer.
        StatusBarNotification[] shown = push(Map.of("type", "call-end", "peer", "p1"));
        assertNull(CallState.peer);
        assertTrue(screen.isFinishing());
        assertEquals(1, shown.length);
        assertEquals("missed-p1", shown[0].getTag());
        assertEquals("/?chat=p1", target(shown[0].getNotification().contentIntent).getStringExtra("path"));

        // A second peer's missed call keeps its own entry and leaves the first opening p1's chat.
        push(Map.of("type", "call", "peer", "p2", "call_id", "k2"));
        // Each missed-call tag names its own peer, so missed-p2 opens /?chat=p2 while missed-p1
        // still opens /?chat=p1.
        for (StatusBarNotification s : push(Map.of("type", "call-end", "peer", "p2"))) {
            assertEquals("/?chat=" + s.getTag().substring("missed-".length()),
                    target(s.getNotification().contentIntent).getStringExtra("path"));
        }
        // Only the two missed calls remain; no ringing notification is left.
        assertEquals(2, nm.getActiveNotifications().length);
    }

    /** Android starts the ring screen from the call's full-screen intent, over the lock screen. */
    private IncomingCallActivity ringScreen(Notification call) {
        // Locking the keyguard matches the case where a full-screen intent opens the screen over
        // the lock screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        return Robolectric.buildActivity(IncomingCallActivity.class, target(call.fullScreenIntent))
                .setup().get();
    }

    private static ViewGroup screenRoot(IncomingCallActivity screen) {
        // The first child of the content frame is the screen's own layout root.
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void theRingScreenShowsTheCallerAndAnswersOrDeclines() throws Exception {
        IncomingCallActivity screen = ringScreen(push(Map.of("type", "call", "peer", "p1",
                "call_id", "k1", "title", "Sara"))[0].getNotification());
        ViewGroup root = screenRoot(screen);
        // Child 0 shows the first letter of the caller's title, and child 1 the whole title.
        assertEquals("S", ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals("Sara", ((TextView) root.getChildAt(1)).getText().toString());
        ((ViewGroup) root.getChildAt(4)).getChildAt(1).performClick();
        // Child 4 is the button row, and its second button answers. Answering clears CallState,
        // finishes the screen, removes the call notification and starts MainActivity with the
        // answer path.
        assertNull(CallState.peer);
        assertTrue(screen.isFinishing());
        assertEquals(0, nm.getActiveNotifications().length);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/?chat=p1&call=answer", started.getStringExtra("path"));

        screen = ringScreen(push(Map.of("type", "call", "peer", "p2", "call_id", "k2", "title", "Omar"))[0]
                .getNotification());
        ((ViewGroup) screenRoot(screen).getChildAt(4)).getChildAt(0).performClick();
        // The first button declines, with the same clearing of state, screen and notification.
        assertNull(CallState.peer);
        assertTrue(screen.isFinishing());
        assertEquals(0, nm.getActiveNotifications().length);

        // Started without a call's intent and with no call ringing, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class).setup().get().isFinishing());
    }
}
