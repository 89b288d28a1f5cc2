/*
 * Registers the com.google.android.gms package in Robolectric's package manager and routes binds
 * of the REGISTER intent to a main-looper Messenger, whose register handler replies through each
 * message's replyTo and keeps its arg1. deliver broadcasts RECEIVE to the app's own package, and
 * install must run before the app asks for a token.
 */
package gms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play services, the device program that issues push tokens and delivers
 * pushes, on the Robolectric device. It places the package com.google.android.gms with its
 * registration service, which answers firebase-messaging's Messenger requests with a token made
 * from the request, and it delivers a push as the c2dm RECEIVE broadcast to the app.
 */
public final class PlayServices {
    static final String PACKAGE = "com.google.android.gms";
    static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";

    private PlayServices() {}

    /** Installs the package and binds its registration service for the app. */
    public static void install(Context ctx) {
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".c2dm.RegisterService");
        PackageInfo p = new PackageInfo();
        p.packageName = PACKAGE;
        p.versionCode = 12_000_000;
        p.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
        p.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        pm.installPackage(p);
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(REGISTER));
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), PlayServices::register));
        shadowOf((Application) ctx.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(REGISTER).setPackage(PACKAGE), service, messenger.getBinder());
    }

    /**
     * Answers a registration request (what 1) with a token for its app instance and sender, and
     * a one-way message such as a push's ack (what 2) with an ack.
     */
    private static boolean register(Message msg) {
        Bundle data = new Bundle();
        if (msg.what == 2) {
            data.putBoolean("ack", true);
        } else {
            Bundle request = msg.getData().getBundle("data");
            Bundle answer = new Bundle();
            // Always the app id plus a SHA-256 of app id, sender and scope, so a repeated request
            // gets the same token, unlike Google Play services, whose tokens come from its
            // servers.
            answer.putString("registration_id", request.getString("appid") + ":"
                    + sha256(request.getString("appid") + "/" + request.getString("sender") + "/"
                            + request.getString("scope")));
            data.putBundle("data", answer);
        }
        Message reply = Message.obtain();
        reply.arg1 = msg.arg1;
        reply.setData(data);
        try {
            msg.replyTo.send(reply);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Delivers a push with the data from the sender, as Google Play services broadcasts it. */
    public static void deliver(Context ctx, String from, Map<String, String> data) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(ctx.getPackageName())
                .putExtra("from", from)
                .putExtra("google.message_id", "0:" + UUID.randomUUID())
                .putExtra("google.sent_time", System.currentTimeMillis())
                .putExtra("google.ttl", 2_419_200);
        data.forEach(push::putExtra);
        ctx.sendBroadcast(push);
    }

    private static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
