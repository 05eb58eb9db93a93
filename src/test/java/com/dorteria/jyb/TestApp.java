package com.dorteria.jyb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.luck.picture.lib.tools.DoubleUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Drives the app as its host would. The X5 web view runs on the system WebView here: its inner
 * view's shadow shows what was loaded and evaluated, and holds the adapters to the X5 clients.
 */
final class TestApp {

    /**
     * MainActivity.CheckDoubleClick and the picture selector's DoubleUtils ignore a call that comes
     * soon after the last one, by the real clock. Each test starts the app's process anew, and a
     * test lets that time pass by setting their lastClickTime (0 for a new process).
     */
    static void setLastClickTime(Class<?> owner, long time) {
        try {
            Field field = owner.getDeclaredField("lastClickTime");
            field.setAccessible(true);
            field.setLong(null, time);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // The launcher activity on a later launch, once its delayed redirect has run
    static ActivityController<MainActivity> startHome() {
        setLastClickTime(MainActivity.CheckDoubleClick.class, 0);
        setLastClickTime(DoubleUtils.class, 0);
        RuntimeEnvironment.getApplication().getSharedPreferences("jyb_info", 0).edit().putBoolean("FIRST", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(200);
        return controller;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static WebView innerView(BaseActivity activity) {
        return (WebView) activity.getWebViewFragment().getWebView().getView();
    }

    static ShadowWebView page(BaseActivity activity) {
        return shadowOf(innerView(activity));
    }

    static void loadProgress(BaseActivity activity, int progress) {
        page(activity).getWebChromeClient().onProgressChanged(innerView(activity), progress);
    }

    static boolean route(BaseActivity activity, String url) {
        return page(activity).getWebViewClient().shouldOverrideUrlLoading(innerView(activity), url);
    }

    // The page's answer to the last script that the app evaluated
    static void answer(BaseActivity activity, String value) {
        page(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle(0);
    }
}
