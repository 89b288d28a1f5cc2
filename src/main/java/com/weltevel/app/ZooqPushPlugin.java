/*
 * Exposes native helpers to the web layer as Capacitor plugin methods, each settling the
 * PluginCall it is given: FCM token lookup, the notification permission prompt, ringer and
 * Do-Not-Disturb checks, short in-app sounds, saving and sharing base64 files, sharing text,
 * printing the WebView and toggling FLAG_SECURE. Methods that touch activity UI switch to the UI
 * thread and resolve from there, so the promise settles only after the chooser, print job or
 * window flag has been started. The SoundPool and its two sample ids are the only state kept
 * between calls and are built lazily by the first playSound that passes the ringer checks.
 */
package com.weltevel.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Bridges push permission, the FCM token, in-app sounds, file saving/sharing,
 * printing and screen-capture blocking to the web layer.
 * Posts no notifications itself.
 */
@CapacitorPlugin(name = "ZooqPush",
    permissions = { @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }) })
public class ZooqPushPlugin extends Plugin {

    // Null until the first playSound that passes its checks; chimeId and sendId mean nothing
    // before pool is set.
    private SoundPool pool;
    private int chimeId, sendId;

    /** Fetch the current FCM registration token (rejects if Firebase isn't configured). */
    @PluginMethod
    public void getToken(PluginCall call) {
        try {
            // Initialises Firebase on demand; the second check catches the case where no Firebase
            // configuration was found, so nothing was registered.
            if (FirebaseApp.getApps(getContext()).isEmpty()) FirebaseApp.initializeApp(getContext());
            if (FirebaseApp.getApps(getContext()).isEmpty()) {
                call.reject("firebase-not-configured");
                return;
            }
            // The token arrives asynchronously, so the call settles later inside this listener;
            // the outer catch covers failures thrown synchronously while setting it up.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    JSObject o = new JSObject();
                    o.put("token", task.getResult());
                    call.resolve(o);
                } else call.reject("no-token");
            });
        } catch (Throwable t) { call.reject("firebase-not-configured"); }
    }

    /** Ask the Android 13+ notification permission. */
    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Before Android 13 there is no runtime notification permission, so the call resolves
        // granted=true directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getPermissionState("notifications") != PermissionState.GRANTED) {
                // The outcome returns through permCallback, found by this method-name string.
                requestPermissionForAlias("notifications", call, "permCallback");
                return;
            }
        }
        granted(call, true);
    }

    @PermissionCallback
    private void permCallback(PluginCall call) {
        // The state is read again after the dialog; a denial resolves granted=false rather than
        // rejecting.
        granted(call, getPermissionState("notifications") == PermissionState.GRANTED);
    }

    /** Report the device's audio mode so the web can decide which cue to play:
     *  normal → full sound, vibrate → vibrate only, silent/dnd → nothing. */
    @PluginMethod
    public void soundMode(PluginCall call) {
        String mode = "normal";
        try {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int m = am.getRingerMode();
                mode = (m == AudioManager.RINGER_MODE_SILENT) ? "silent"
                     : (m == AudioManager.RINGER_MODE_VIBRATE) ? "vibrate" : "normal";
            }
            // Do-Not-Disturb also suppresses the chime
            NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // INTERRUPTION_FILTER_ALL means no DND; the priority, alarms-only and none filters
            // have larger values, while UNKNOWN (0) is below and not treated as DND. Only a
            // "normal" mode is changed, so silent and vibrate take precedence over "dnd".
            if ("normal".equals(mode) && nm != null && nm.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL)
                mode = "dnd";
        } catch (Throwable ignored) {}
        // Any failure above leaves whatever mode was reached (at least "normal") and still
        // resolves.
        JSObject o = new JSObject();
        o.put("mode", mode);
        call.resolve(o);
    }

    /** Play an in-app cue (chime or soft send) if the notification volume is up.
     *  Respects silent/vibrate so it never overrides the deliberate mute. */
    @PluginMethod
    public void playSound(PluginCall call) {
        String which = call.getString("name", "chime");
        JSObject o = new JSObject();
        try {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            // honor silent / vibrate / Do-Not-Disturb — never chime then
            NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // No sound when there is no AudioManager, the ringer is not normal, the notification
            // stream is at 0 or DND is on; the call resolves played=false instead of rejecting.
            if (am == null || am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                    || am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0
                    || (nm != null && nm.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL)) {
                o.put("played", false); call.resolve(o); return;
            }
            // SoundPool.load is asynchronous, so on the first call the requested sample plays from
            // the load-complete listener, and only when its load succeeded (status 0); the other
            // sample's completion is ignored.
            if (pool == null) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                pool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attrs).build();
                chimeId = pool.load(getContext(), R.raw.zooq_chime, 1);
                sendId  = pool.load(getContext(), R.raw.zooq_send, 1);
                final int wanted = "send".equals(which) ? sendId : chimeId;
                pool.setOnLoadCompleteListener((sp, id, status) -> {
                    if (id == wanted && status == 0) sp.play(id, 1f, 1f, 1, 0, 1f);
                });
            } else {
                // Later calls play at once: full left/right volume, priority 1, loop 0 (a single
                // play), normal rate.
                pool.play("send".equals(which) ? sendId : chimeId, 1f, 1f, 1, 0, 1f);
            }
            // On the first call this reports true before loading finishes, so a failed load still
            // shows played=true.
            o.put("played", true);
        } catch (Throwable t) { o.put("played", false); }
        call.resolve(o);
    }

    private void granted(PluginCall call, boolean g) {
        JSObject o = new JSObject();
        o.put("granted", g);
        call.resolve(o);
    }

    // ── File save (downloads) + native share-sheet ────────────────────
    /** Save a base64 payload to Downloads (if possible) AND open Android's
     *  native share-sheet so the user can send it anywhere. */
    @PluginMethod
    public void saveFile(PluginCall call) {
        // Replaces / : * ? " < > | with "-", e.g. "a/b:c.pdf" becomes "a-b-c.pdf"; the result
        // names both the Downloads entry and the cached share file.
        String name = String.valueOf(call.getString("name", "file")).replaceAll("[\\/:*?\"<>|]", "-");
        String mime = call.getString("mime", "application/octet-stream");
        String b64  = call.getString("base64", "");
        byte[] data;
        // Base64.decode throws on malformed input, which rejects; an empty string decodes to zero
        // bytes and goes on to save an empty file.
        try { data = Base64.decode(b64, Base64.DEFAULT); } catch (Throwable t) { call.reject("save-failed"); return; }

        boolean saved = false;
        // MediaStore.Downloads exists only from Android 10, so on older versions saved stays false
        // and only the share path runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(android.provider.MediaStore.Downloads.MIME_TYPE, mime);
                // A null Uri from insert leaves saved false without an error.
                android.net.Uri u = getContext().getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (u != null) {
                    try (java.io.OutputStream os = getContext().getContentResolver().openOutputStream(u)) {
                        if (os != null) { os.write(data); saved = true; }
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Copied into a final local so the UI-thread lambda can capture it.
        final boolean wasSaved = saved;
        // always stage into the FileProvider cache for share
        try {
            // Files sit in the app cache under "shared", and a later save with the same name
            // overwrites the earlier one.
            java.io.File dir = new java.io.File(getContext().getCacheDir(), "shared"); if (!dir.exists()) dir.mkdirs();
            java.io.File f = new java.io.File(dir, name);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) { fos.write(data); }
            // getUriForFile throws when no provider with this authority covers the file; that
            // lands in the outer catch and rejects even if the Downloads save succeeded.
            android.net.Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", f);
            getActivity().runOnUiThread(() -> {
                try {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType(mime);
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    // The read grant lets the chosen app open the content Uri without storage
                    // permission.
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getActivity().startActivity(Intent.createChooser(send, name));
                } catch (Throwable t) {}
                // Resolves even if the chooser failed to open; "saved" reports only the Downloads
                // outcome.
                JSObject o = new JSObject(); o.put("saved", wasSaved); o.put("name", name); call.resolve(o);
            });
        } catch (Throwable t) { call.reject("save-failed"); }
    }

    /** Open the native share-sheet for plain text so the user can send it to
     *  any installed app. */
    @PluginMethod
    public void shareText(PluginCall call) {
        String text  = call.getString("text", "");
        String title = call.getString("title", "مشاركة");
        getActivity().runOnUiThread(() -> {
            try {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                getActivity().startActivity(Intent.createChooser(send, title));
                // Resolves once the chooser is started; it does not say whether the user actually
                // shared anything.
                call.resolve();
            } catch (Throwable t) { call.reject("share-failed"); }
        });
    }

    /** Print the current WebView content as A4 through the print framework. */
    @PluginMethod
    public void print(PluginCall call) {
        String title = call.getString("title", "زووك شات");
        getActivity().runOnUiThread(() -> {
            try {
                PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                // WebView methods must run on the UI thread, which is why this whole block is
                // posted there.
                WebView wv = getBridge().getWebView();
                pm.print(title, wv.createPrintDocumentAdapter(title),
                    new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                call.resolve();
            } catch (Throwable t) { call.reject("print-failed"); }
        });
    }

    // ── Screenshot / screen-capture prevention ────────────────────────
    /** Toggle FLAG_SECURE on the activity window — blocks screenshots, the screen
     *  recorder AND screen-sharing/casting. Black screen on recents & no capture. */
    @PluginMethod
    public void setSecure(PluginCall call) {
        // Boolean.TRUE.equals turns a missing or null "on" into false, which clears the flag.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        getActivity().runOnUiThread(() -> {
            // Window flags are changed on the UI thread; the call resolves by echoing the applied
            // state.
            if (on) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            JSObject o = new JSObject(); o.put("on", on); call.resolve(o);
        });
    }

}
