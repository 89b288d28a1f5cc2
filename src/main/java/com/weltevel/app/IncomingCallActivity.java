/*
 * Shows a full-screen ringing screen, built in code, over the lock screen and wakes the display.
 * onCreate leaves at once if CallState has no peer. Otherwise it records itself in a weak static
 * reference so closeIfOpen can finish it, then builds the avatar, name, subtitle and two buttons
 * from CallState. Reject delegates to CallActionReceiver.decline. Answer cancels the call UI and
 * sends the PendingIntent that ZooqMessagingService.open returns for the answer path.
 */
package com.weltevel.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * واجهة الرنين ملء الشاشة، تُعرض فوق قفل الشاشة.
 *
 * زر الرد يطلق الـ deep link (/?chat=...&call=answer) الذي يفتح المكالمة
 * في الويب؛ زر الرفض يمرّ عبر CallActionReceiver.decline.
 */
public class IncomingCallActivity extends Activity {
    /**
     * A weak reference lets a finished screen be garbage collected; each onCreate that shows a
     * call replaces it.
     */
    private static WeakReference<IncomingCallActivity> open = new WeakReference<>(null);

    /**
     * Safe to call from any thread, because finish is posted to the screen's UI thread through
     * runOnUiThread.
     */
    static void closeIfOpen() {
        IncomingCallActivity a = open.get();
        if (a != null) a.runOnUiThread(a::finish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CallState.peer == null) { // لا مكالمة جارية — لا تعرض شاشة فارغة
            finish();
            return;
        }
        open = new WeakReference<>(this);
        // API 27+ uses the Activity methods; older versions get the equivalent window flags
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = getSystemService(KeyguardManager.class);
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // d converts dp to pixels: at density 3 the 112 dp avatar is 336 px and the 24 dp side
        // padding is 72 px.
        float d = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.parseColor("#0b141a"));
        int pad = (int) (24 * d);
        root.setPadding(pad, (int) (96 * d), pad, (int) (64 * d));

        TextView avatar = new TextView(this);
        String name = CallState.name != null ? CallState.name : "";
        // offsetByCodePoints takes one whole code point, so a name starting with a surrogate pair
        // such as an emoji isn't split in half; an empty name shows ؟.
        String initial = name.isEmpty() ? "؟" : name.substring(0, name.offsetByCodePoints(0, 1));
        avatar.setText(initial);
        avatar.setTextColor(Color.WHITE);
        avatar.setTextSize(44);
        avatar.setGravity(Gravity.CENTER);
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(Color.parseColor("#1fa463"));
        avatar.setBackground(round);
        int s = (int) (112 * d);
        root.addView(avatar, new LinearLayout.LayoutParams(s, s));

        TextView who = new TextView(this);
        who.setText(name);
        who.setTextColor(Color.WHITE);
        who.setTextSize(28);
        who.setTypeface(Typeface.DEFAULT_BOLD);
        who.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams whoLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        whoLp.topMargin = (int) (20 * d);
        root.addView(who, whoLp);

        TextView sub = new TextView(this);
        sub.setText("مكالمة صوتية واردة · زووك شات");
        sub.setTextColor(Color.parseColor("#aebac1"));
        sub.setTextSize(16);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = (int) (8 * d);
        root.addView(sub, subLp);

        // فراغ يدفع الأزرار إلى أسفل الشاشة
        root.addView(new LinearLayout(this), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        // decline does the cancelling and signalling; finish closes this screen directly as well.
        actions.addView(button("رفض", "#e5484d", v -> {
            CallActionReceiver.decline(this);
            finish();
        }), weight(d));
        actions.addView(button("رد", "#1fa463", v -> {
            // peer is read before cancelCallUi, so the deep link is built from the id present at
            // the tap.
            final String peer = CallState.peer;
            ZooqMessagingService.cancelCallUi(this);
            try {
                // send can throw if the PendingIntent was cancelled; that is swallowed and the
                // screen still closes.
                ZooqMessagingService.open(this, "/?chat=" + peer + "&call=answer", 12).send();
            } catch (Exception ignored) {
            }
            finish();
        }), weight(d));
        root.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    /**
     * Width 0 with weight 1 on both buttons makes them split the row evenly, each 64 dp tall with
     * 12 dp side margins.
     */
    private LinearLayout.LayoutParams weight(float d) {
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(0, (int) (64 * d), 1f);
        int m = (int) (12 * d);
        lp.setMargins(m, 0, m, 0);
        return lp;
    }

    private Button button(String label, String color, View.OnClickListener onClick) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextColor(Color.WHITE);
        b.setTextSize(18);
        b.setAllCaps(false);
        GradientDrawable bg = new GradientDrawable();
        // A 999 px radius is larger than half the 64 dp button height at usual densities, which
        // gives fully rounded ends.
        bg.setCornerRadius(999);
        bg.setColor(Color.parseColor(color));
        b.setBackground(bg);
        b.setOnClickListener(onClick);
        return b;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // امسح المرجع إن كان يشير إلى هذه الواجهة
        if (open.get() == this) open = new WeakReference<>(null);
    }
}
