/*
 * Drives each ZooqPush plugin method through the Capacitor bridge as the page would. It checks
 * both the reply the page gets and the effect on the device. The effects covered are the play
 * services token, the notification permission dialog, sound mode and cues, saving to Downloads and
 * sharing, the share sheet, printing, and the secure window flag. Replies carry data on success
 * and error.message on failure, and Downloads and ShadowPrintManager let the effects be read back.
 */
package com.weltevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.print.PrintAttributes;
import android.view.WindowManager;

import gms.PlayServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ZooqPushPluginTest {

    @After
    public void forgetFirebase() {
        Device.forgetFirebase();
    }

    @Test
    public void getTokenResolvesTheTokenThatPlayServicesIssues() throws Exception {
        try (ActivityController<MainActivity> c = Device.launch(Device.launcher())) {
            JSONObject none = Device.call(c.get(), "getToken", "{}");
            // Before play services are installed no token can be issued, so the call fails with
            // no-token.
            assertFalse(none.getBoolean("success"));
            assertEquals("no-token", none.getJSONObject("error").getString("message"));

            PlayServices.install(c.get());
            JSONObject answer = Device.call(c.get(), "getToken", "{}");
            // A token is some prefix, a colon, then 64 lowercase hex digits.
            assertTrue(answer.getJSONObject("data").getString("token").matches(".+:[0-9a-f]{64}"));
        }
    }

    @Test
    public void requestPermissionAnswersTheUsersChoice() throws Exception {
        try (ActivityController<MainActivity> c = Device.launch(Device.launcher())) {
            assertTrue(answerPermission(c.get(), PackageManager.PERMISSION_GRANTED));
            // Denying afterwards puts the permission state where a user's refusal leaves it.
            shadowOf(c.get().getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
            assertFalse(answerPermission(c.get(), PackageManager.PERMISSION_DENIED));
        }
    }

    /** Calls requestPermission and answers the system's dialog as the user does. */
    private static boolean answerPermission(MainActivity a, int result) throws Exception {
        // The previous request is kept so the wait can tell a new one by reference.
        ShadowActivity.PermissionsRequest before = shadowOf(a).getLastRequestedPermission();
        String id = Device.post(a, "requestPermission", "{}");
        Device.await("the permission dialog", () -> shadowOf(a).getLastRequestedPermission() != before);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Only POST_NOTIFICATIONS is asked for.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The shadow's permission state is set to match the answer before the result is
            // delivered, as the system does.
            shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Delivering the result by hand plays the user's tap in the dialog.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
        return Device.answer(a, id).getJSONObject("data").getBoolean("granted");
    }

    @Test
    public void soundModeFollowsTheRingerAndDoNotDisturb() throws Exception {
        try (ActivityController<MainActivity> c = Device.launch(Device.launcher())) {
            AudioManager am = c.get().getSystemService(AudioManager.class);
            String[] modes = {"silent", "vibrate", "normal"};
            // Ringer modes 0, 1 and 2 are Android's silent, vibrate and normal, and map to the
            // mode names in that order.
            for (int ringer = 0; ringer < 3; ringer++) {
                am.setRingerMode(ringer);
                assertEquals(modes[ringer], mode(c.get()));
            }
            c.get().getSystemService(NotificationManager.class)
                    .setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
            // Do Not Disturb in priority mode reports dnd even though the ringer is normal.
            assertEquals("dnd", mode(c.get()));
        }
    }

    private static String mode(MainActivity a) throws Exception {
        return Device.call(a, "soundMode", "{}").getJSONObject("data").getString("mode");
    }

    @Test
    public void playSoundPlaysTheAskedCueOnlyWhenTheRingerIsHeard() throws Exception {
        try (ActivityController<MainActivity> c = Device.launch(Device.launcher())) {
            AudioManager am = c.get().getSystemService(AudioManager.class);
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
            // The call already answers played although no sound has finished loading yet.
            assertTrue(played(c.get(), "send"));
            // The plugin's SoundPool, reached by reflection so loading can be completed by hand.
            SoundPool pool = ReflectionHelpers.getField(
                    c.get().getBridge().getPlugin("ZooqPush").getInstance(), "pool");
            shadowOf(pool).notifyResourceLoaded(R.raw.zooq_chime, true);
            shadowOf(pool).notifyResourceLoaded(R.raw.zooq_send, true);
            // Once loading completes, only the requested send cue has been played.
            assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.zooq_send));
            assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.zooq_chime));
            // With both cues loaded, chime plays as well.
            assertTrue(played(c.get(), "chime"));
            assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.zooq_chime));

            // A muted notification stream means nothing is played.
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
            assertFalse(played(c.get(), "chime"));
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
            // A silent ringer still plays nothing even with the volume back up.
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            assertFalse(played(c.get(), "chime"));
        }
    }

    private static boolean played(MainActivity a, String name) throws Exception {
        return Device.call(a, "playSound", "{\"name\":\"" + name + "\"}")
                .getJSONObject("data").getBoolean("played");
    }

    @Test
    public void saveFileWritesDownloadsAndSharesTheSameBytes() throws Exception {
        // Registers Downloads under the media authority, where MediaStore inserts go.
        Downloads downloads = Robolectric.setupContentProvider(Downloads.class, "media");
        try (ActivityController<MainActivity> c = Device.launch(Device.launcher())) {
            JSONObject answer = Device.call(c.get(), "saveFile",
                    "{\"name\":\"a/b:c.txt\",\"mime\":\"text/plain\",\"base64\":\"aGVsbG8=\"}");
            // The slash and the colon in the name become dashes, so a/b:c.txt is saved as
            // a-b-c.txt.
            assertEquals("{\"saved\":true,\"name\":\"a-b-c.txt\"}", answer.getJSONObject("data").toString());
            assertEquals("a-b-c.txt", downloads.files.get(0).getName());
            // The file holds the decoded base64 bytes, here hello.
            assertEquals("hello", Files.readString(downloads.files.get(0).toPath()));

            // After saving, the plugin opens a share sheet for the same file.
            Intent send = chosen(c.get());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The shared URI comes from the app's FileProvider rather than from Downloads, yet
            // reads back the same bytes.
            assertEquals("com.weltevel.app.fileprovider", uri.getAuthority());
            try (InputStream in = c.get().getContentResolver().openInputStream(uri)) {
                assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            // Text that is not base64 fails with save-failed.
            JSONObject bad = Device.call(c.get(), "saveFile", "{\"name\":\"x\",\"base64\":\"*not base64*\"}");
            assertEquals("save-failed", bad.getJSONObject("error").getString("message"));
        }
    }

    /** The intent that the share sheet was opened for. */
    private static Intent chosen(Activity a) {
        // Takes the next started activity off the queue, so each call checks the newest share
        // sheet.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void shareTextOpensTheShareSheetWithTheText() throws Exception {
        try (ActivityController<MainActivity> c = Device.launch(Device.launcher())) {
            assertTrue(Device.call(c.get(), "shareText", "{\"text\":\"hi there\"}").getBoolean("success"));
            Intent send = chosen(c.get());
            assertEquals("text/plain", send.getType());
            assertEquals("hi there", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void printStartsAnA4JobForTheWebView() throws Exception {
        try (ActivityController<MainActivity> c = Device.launch(Device.launcher())) {
            assertTrue(Device.call(c.get(), "print", "{\"title\":\"Invoice 7\"}").getBoolean("success"));
            // The job takes the title as its name and A4 as its paper size.
            assertEquals("Invoice 7", ShadowPrintManager.jobName);
            assertEquals(PrintAttributes.MediaSize.ISO_A4, ShadowPrintManager.attributes.getMediaSize());
        }
    }

    @Test
    public void setSecureTurnsFlagSecureOnAndOff() throws Exception {
        try (ActivityController<MainActivity> c = Device.launch(Device.launcher())) {
            assertTrue(Device.call(c.get(), "setSecure", "{\"on\":true}").getJSONObject("data").getBoolean("on"));
            // FLAG_SECURE is one bit of the window flags, tested by masking.
            assertTrue((c.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
            assertFalse(Device.call(c.get(), "setSecure", "{\"on\":false}").getJSONObject("data").getBoolean("on"));
            assertEquals(0, c.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
