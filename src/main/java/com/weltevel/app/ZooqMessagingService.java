/*
 * Turns FCM data payloads into Android notifications: onMessageReceived reads the "type" key and
 * sends "call-end" to cancelCallUi (plus a missed-call entry via missed), "call" to ring, and
 * anything else to a message notification that gains done/snooze broadcast actions for complete
 * reminders. Each posting path first calls channels so both channel ids exist on Android 8+, and
 * message and missed-call taps go through open, which launches MainActivity with a "path" extra.
 * ring and cancelCallUi share CALL_ID and CallState, so a cancel removes exactly the notification
 * ring posted. The latest FCM token is kept in the "zooq" preferences under "fcm".
 */
package com.weltevel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives Firebase (FCM) pushes. It raises a full-screen incoming call
 * notification for "call", or a normal notification for a chat message or
 * reminder. Ordinary notifications are NOT created when the app is in the
 * foreground (the in-app screen already handles it).
 */
public class ZooqMessagingService extends FirebaseMessagingService {

    /**
     * Channel ids; channels() creates a channel only when its id is absent, so sound or importance
     * changes made there reach existing installs only under a new id.
     */
    static final String CH_CALLS = "calls_v1";
    static final String CH_MSGS = "messages_v1";
    /**
     * Posted with no tag, so each new ring replaces the previous call notification and
     * cancelCallUi can remove it without knowing which call it was.
     */
    static final int CALL_ID = 4242;

    @Override
    public void onNewToken(String token) {
        // apply() writes in the background, so a read right after this may still see the older
        // token.
        getSharedPreferences("zooq", Context.MODE_PRIVATE).edit().putString("fcm", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        String type = d.get("type");
        String peer = d.get("peer");

        // Checked before the foreground test below, so a hang-up clears the ringing UI even while
        // the app is open.
        if ("call-end".equals(type)) {
            // Caller hung up (or ended the ring): kill the ringing screen instead
            // of leaving it ringing until timeout. If the call was still ringing,
            // leave a missed-call entry.
            boolean wasRinging = cancelCallUi(this);
            // The missed-call entry appears only when something was actually ringing and the app
            // is in the background.
            if (wasRinging && !MainActivity.foreground) missed(d);
            return;
        }

        // Reminders are allowed to notify even while the app is open.
        boolean isTask = "reminder".equals(type) && d.get("task") != null && d.get("ch") != null;
        // A "reminder" missing "task" or "ch" counts as a normal message here and is dropped while
        // MainActivity.foreground is true.
        if (MainActivity.foreground && !isTask) return; // in-app realtime covers normal messages/calls

        if ("call".equals(type)) {
            ring(this, d);
            return;
        }

        // ── a normal message notification ──
        channels(this);
        String path = d.get("url");
        // Only in-app query paths are kept: url "/settings" with peer "42" becomes "/?chat=42",
        // and with no peer it falls back to "/?".
        if (path == null || !path.startsWith("/?")) path = peer != null ? "/?chat=" + peer : "/?";
        // The tag is the notification tag (with id 1), so a later push with the same tag replaces
        // the earlier one; its hashCode is also the request code keeping each tag's tap intent
        // separate.
        String tag = d.get("tag") != null ? d.get("tag") : "zooq";

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_MSGS)
            .setSmallIcon(R.drawable.ic_stat_zooq)
            .setContentTitle(d.get("title") != null ? d.get("title") : "زووك شات")
            .setContentText(d.get("body") != null ? d.get("body") : "")
            .setStyle(new NotificationCompat.BigTextStyle().bigText(d.get("body") != null ? d.get("body") : ""))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(open(this, path, tag.hashCode()));

        // The reminder category overrides the message category set in the builder chain above.
        if (isTask) {
            // Done / snooze straight from the notification shade (no app needed).
            b.setCategory(NotificationCompat.CATEGORY_REMINDER)
             .addAction(0, "✓ خلصت", taskAction(this, TaskActionReceiver.DONE, d, tag))
             .addAction(0, "⏰ بعد ساعة", taskAction(this, TaskActionReceiver.SNOOZE, d, tag));
        }

        Notification n = b.build();
        // A SecurityException from notify is swallowed, so the push then ends without any
        // notification.
        try { NotificationManagerCompat.from(this).notify(tag, 1, n); } catch (SecurityException ignored) {}
    }

    private static PendingIntent taskAction(Context ctx, String action, Map<String, String> d, String tag) {
        Intent i = new Intent(ctx, TaskActionReceiver.class).setAction(action)
            .putExtra("task", d.get("task"))
            .putExtra("ch", d.get("ch"))
            .putExtra("tag", tag);
        // The action+tag request code keeps done and snooze separate per reminder, and
        // FLAG_UPDATE_CURRENT refreshes task/ch extras when the same tag fires again.
        return PendingIntent.getBroadcast(ctx, (action + tag).hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Missed call → a regular message-channel notification that opens the chat. */
    private void missed(Map<String, String> d) {
        channels(this);
        String peer = d.get("peer");
        Notification n = new NotificationCompat.Builder(this, CH_MSGS)
            .setSmallIcon(R.drawable.ic_stat_zooq)
            .setContentTitle("مكالمة فائتة")
            .setContentText(CallState.name != null ? CallState.name : "")
            .setAutoCancel(true)
            .setContentIntent(open(this, "/?chat=" + peer, ("missed-" + peer).hashCode()))
            .build();
        // Tag "missed-"+peer with id 1 collapses repeated missed calls from one peer into one
        // entry.
        try { NotificationManagerCompat.from(this).notify("missed-" + peer, 1, n); } catch (SecurityException ignored) {}
    }

    /** Full-screen incoming call notification with answer / decline actions. */
    static void ring(Context ctx, Map<String, String> d) {
        channels(ctx);
        String peer = d.get("peer");
        String name = d.get("title") != null ? d.get("title") : "مكالمة";
        // Recorded before posting; cancelCallUi later treats a non-null CallState.peer as a call
        // that was still ringing.
        CallState.set(peer, d.get("call_id"), name);

        // Request codes 11, 12 and 13 are fixed, so each new ring overwrites the previous call's
        // full-screen, answer and decline intents through FLAG_UPDATE_CURRENT.
        PendingIntent full = PendingIntent.getActivity(ctx, 11,
            new Intent(ctx, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Answering opens MainActivity at the chat with "&call=answer" appended to the path.
        PendingIntent answer = open(ctx, "/?chat=" + peer + "&call=answer", 12);
        PendingIntent decline = PendingIntent.getBroadcast(ctx, 13,
            new Intent(ctx, CallActionReceiver.class).setAction("decline"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Person caller = new Person.Builder().setName(name).setImportant(true).build();

        Notification n = new NotificationCompat.Builder(ctx, CH_CALLS)
            .setSmallIcon(R.drawable.ic_stat_zooq)
            .setContentTitle(name)
            .setContentText(d.get("body") != null ? d.get("body") : "مكالمة صوتية واردة")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setTimeoutAfter(45_000) // auto-stop ringing at ~45s
            .setFullScreenIntent(full, true)   // rings straight over the lock screen
            .setContentIntent(full)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer))
            .build();
        // Set on the built Notification because the flag is applied to the object itself; the
        // sound repeats until the notification is cancelled or the 45s timeout removes it.
        n.flags |= Notification.FLAG_INSISTENT;   // loop the in-call ringtone until handled

        try { NotificationManagerCompat.from(ctx).notify(CALL_ID, n); } catch (SecurityException ignored) {}
    }

    /** Clear the ringing UI (notification + full-screen call activity).
     *  Returns true if there WAS a pending incoming call. */
    static boolean cancelCallUi(Context ctx) {
        // Read before CallState.clear() below, otherwise the result would never reflect a pending
        // ring.
        boolean wasRinging = CallState.peer != null;
        NotificationManagerCompat.from(ctx).cancel(CALL_ID);
        IncomingCallActivity.closeIfOpen();
        CallState.clear();
        return wasRinging;
    }

    /**
     * Intent equality ignores extras, so req is what keeps PendingIntents with different paths
     * apart; SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking a new
     * one.
     */
    static PendingIntent open(Context ctx, String path, int req) {
        Intent i = new Intent(ctx, MainActivity.class)
            .putExtra("path", path)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(ctx, req, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void channels(Context ctx) {
        // Channels do not exist below Android 8; there the channel id given to the builder is
        // ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Created only when missing, so a user's later changes to the channel are never
        // overwritten.
        if (nm.getNotificationChannel(CH_CALLS) == null) {
            NotificationChannel c = new NotificationChannel(CH_CALLS, "المكالمات", NotificationManager.IMPORTANCE_HIGH);
            Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            c.setSound(ring, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            c.enableVibration(true);
            // Timings in milliseconds: no delay, vibrate 800, pause 600, vibrate 800, pause 600.
            c.setVibrationPattern(new long[]{ 0, 800, 600, 800, 600 });
            c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(c);
        }
        if (nm.getNotificationChannel(CH_MSGS) == null) {
            NotificationChannel c = new NotificationChannel(CH_MSGS, "الرسائل", NotificationManager.IMPORTANCE_HIGH);
            c.enableVibration(true);
            nm.createNotificationChannel(c);
        }
    }
}
