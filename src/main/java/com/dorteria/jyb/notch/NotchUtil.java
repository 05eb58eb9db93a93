package com.dorteria.jyb.notch;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.dorteria.jyb.notch.i.OnCutoutListener;

public class NotchUtil {

    /**
     * The cutout is read from the window insets, which are there once the decor view is attached.
     * Before Android 9 there is no cutout API, so the answer is false.
     */
    public static void isHasCutout(Activity activity, final OnCutoutListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            listener.isHasCutout(false);
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        decorView.post(new Runnable() {
            public void run() {
                WindowInsets insets = decorView.getRootWindowInsets();
                listener.isHasCutout(insets != null && insets.getDisplayCutout() != null);
            }
        });
    }

    // mode is a WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_* value, 1 for short edges
    public static void setImmersiveWithNotch(Activity activity, boolean fullScreen, int mode) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = mode;
            window.setAttributes(params);
        }
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
