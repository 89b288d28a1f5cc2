/*
 * Hosts the Capacitor web app, fits its WebView to the screen and passes native events into the
 * page. onCreate registers ZooqPushPlugin before super.onCreate. It then sets edge-to-edge insets
 * and colours, enables WebAuthn where supported and opens any path extra from the launch intent;
 * onNewIntent handles paths that arrive later. onStart and onStop register and unregister a
 * screenshot callback on Android 14+. onResume and onPause keep the static foreground flag that
 * other classes in the package can read.
 */
package com.weltevel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    // إشارة «لقطة شاشة» (Android 14+) تُمرَّر إلى الويب عبر window.ZooqScreenshot
    private Activity.ScreenCaptureCallback shotCb;

    @Override
    public void onCreate(Bundle sis) {
        // Capacitor plugins must be registered before super.onCreate builds the bridge, or the web
        // side won't see them.
        registerPlugin(ZooqPushPlugin.class);
        super.onCreate(sis);
        fitScreen();
        passkeys();
        openPath(getIntent(), true);
    }

    // تفعيل مفاتيح الدخول (WebAuthn) داخل الويب
    private void passkeys() {
        // Any failure, including a WebView that lacks the feature API, is swallowed so startup
        // continues.
        try {
            if (getBridge() == null) return;
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
                WebSettingsCompat.setWebAuthenticationSupport(
                        getBridge().getWebView().getSettings(),
                        WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // The callback is created once and reused, so onStop unregisters the same instance
                // that onStart registered.
                if (shotCb == null) {
                    shotCb = () -> {
                        if (getBridge() == null) return;
                        WebView wv = getBridge().getWebView();
                        // Posted to the WebView's thread; the && guard makes the script do nothing
                        // when the page defines no ZooqScreenshot.
                        wv.post(() -> wv.evaluateJavascript(
                                "window.ZooqScreenshot&&window.ZooqScreenshot()", null));
                    };
                }
                registerScreenCaptureCallback(getMainExecutor(), shotCb);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onStop() {
        // shotCb stays null if onStart never created it, for example below Android 14, so there is
        // nothing to unregister.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && shotCb != null) {
            try {
                unregisterScreenCaptureCallback(shotCb);
            } catch (Throwable ignored) {
            }
        }
        super.onStop();
    }

    private void fitScreen() {
        if (getBridge() == null) return;
        WebView wv = getBridge().getWebView();
        boolean dark = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // Opaque black in night mode, white otherwise, set on both window and WebView so no other
        // colour shows in the inset margins.
        int bg = dark ? 0xFF000000 : 0xFFFFFFFF;
        getWindow().getDecorView().setBackgroundColor(bg);
        wv.setBackgroundColor(bg);

        // ثبّت حجم الخط ولا تترك إعداد خط النظام يكبّر الويب.
        wv.getSettings().setTextZoom(100);

        // The window draws under the system bars; the inset listener below adds margins so content
        // isn't hidden beneath them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat ctrl =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // true asks for dark bar icons suited to the light background, so the icons are dark in
        // light mode and light in dark mode.
        ctrl.setAppearanceLightStatusBars(!dark);
        ctrl.setAppearanceLightNavigationBars(!dark);

        // الحواف:
        // - الجانبان والأعلى: أشرطة النظام وقصّة الشاشة
        // - الأسفل: الأكبر بين شريط التنقل ولوحة المفاتيح فلا تختفي الكتابة
        //   خلف الكيبورد
        ViewCompat.setOnApplyWindowInsetsListener(wv, (v, insets) -> {
            Insets sys = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Ignoring visibility keeps the navigation-bar height even while the bar is hidden.
            Insets nav = insets.getInsetsIgnoringVisibility(
                    WindowInsetsCompat.Type.navigationBars());
            // E.g. system bottom 0 and a hidden 48 px nav bar give 48; with an 800 px keyboard
            // open the bottom margin below becomes 800, otherwise it stays 48.
            int bottom = Math.max(sys.bottom, nav.bottom);
            Insets safe = Insets.of(sys.left, sys.top, sys.right, bottom);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            lp.leftMargin = safe.left;
            lp.rightMargin = safe.right;
            lp.topMargin = safe.top;
            lp.bottomMargin = Math.max(safe.bottom, ime.bottom);
            v.setLayoutParams(lp);
            // CONSUMED stops the insets from reaching child views, since the margins already
            // account for them.
            return WindowInsetsCompat.CONSUMED;
        });
        // Triggers a first inset pass now that the listener is in place.
        ViewCompat.requestApplyInsets(wv);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // false: the page that is already loaded is first asked to open the path itself.
        openPath(intent, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
        // التطبيق في الواجهة: أغلق واجهة الرنين وإشعارها
        ZooqMessagingService.cancelCallUi(this);
        // أعد حساب الحواف عند العودة
        if (getBridge() != null) {
            ViewCompat.requestApplyInsets(getBridge().getWebView());
        }
    }

    // هل التطبيق في الواجهة الآن
    static volatile boolean foreground;
    @Override
    public void onPause() {
        super.onPause();
        foreground = false;
    }

    /**
     * Only paths starting with /? are accepted, e.g. /?chat=abc&call=answer; the extra is removed
     * so the same intent isn't handled twice.
     */
    private void openPath(Intent intent, boolean launch) {
        if (intent == null) return;
        String path = intent.getStringExtra("path");
        if (path == null || !path.startsWith("/?")) return;
        intent.removeExtra("path");
        if (getBridge() == null) return;

        final WebView wv = getBridge().getWebView();
        // Full URL on the configured host, loaded whenever the page can't open the path itself.
        final String fallback = "https://" + getString(R.string.zooq_host) + path;
        wv.post(() -> {
            // At launch the path is loaded directly as a full URL, without asking the page.
            if (launch) {
                wv.loadUrl(fallback);
                return;
            }
            // إن لم يفتح الويب المسار بنفسه عبر ZooqNativeOpen يُعاد تحميل الصفحة
            wv.evaluateJavascript(
                    "(window.ZooqNativeOpen&&window.ZooqNativeOpen(" + JSONObject.quote(path) + "))||'reload'",
                    r -> {
                        // evaluateJavascript returns the result JSON-encoded, so 'reload' arrives
                        // as "reload" and contains matches it; a null result also falls back to
                        // loading the URL.
                        if (r == null || r.contains("reload")) {
                            wv.loadUrl(fallback);
                        }
                    });
        });
    }
}
