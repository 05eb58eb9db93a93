/*
 * Shared base for the app's activities. Once attached to a window it asks NotchUtil whether the
 * display has a cutout; if it does, it drops fullscreen and lays the window out into the short
 * edges. It also offers an exit dialog and a one-button message dialog, pins Resources to a
 * default Configuration and can hide the system bars. Subclasses are expected to assign
 * mWebViewFragment and api themselves.
 */
package com.dorteria.jyb;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dorteria.jyb.notch.NotchUtil;
import com.dorteria.jyb.notch.i.OnCutoutListener;
import com.dorteria.jyb.utils.ActionSheetDialog;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class BaseActivity extends AppCompatActivity {
    public IWXAPI api;
    /**
     * Written by the cutout listener after attachment, so it reads false until NotchUtil reports
     * back.
     */
    protected boolean isHasCutout;
    /**
     * Null until a subclass creates and assigns its web fragment.
     */
    protected WebViewFragment mWebViewFragment;

    public WebViewFragment getWebViewFragment() {
        return this.mWebViewFragment;
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The answer arrives through a callback. Only a positive result changes the window: it
        // clears FLAG_FULLSCREEN, which a subclass may have set, and passes the short-edges cutout
        // mode.
        NotchUtil.isHasCutout(this, new OnCutoutListener() {
            public void isHasCutout(boolean result) {
                BaseActivity.this.isHasCutout = result;
                if (result) {
                    BaseActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    NotchUtil.setImmersiveWithNotch(BaseActivity.this, false, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                }
            }
        });
    }

    public void showExit() {
        new ActionSheetDialog(this).builder().setTitle(String.format("确定退出 %s 程序吗？", getString(R.string.app_name))).setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem("确认退出", null, new ActionSheetDialog.OnSheetItemClickListener() {
            public void onClick(int which) {
                BaseActivity.this.finish();
                // finish alone would leave the process running; System.exit(1) ends it right
                // after.
                System.exit(1);
            }
        }).addSheetItem("取消", null, new ActionSheetDialog.OnSheetItemClickListener() {
            public void onClick(int which) {
            }
        }).show();
    }

    public void showDialog(String msg) {
        // msg is used as a format string, and a %s in it is replaced by the app name. Choosing the
        // single confirm item finishes this activity.
        new ActionSheetDialog(this).builder().setTitle(String.format(msg, getString(R.string.app_name))).setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem("确认", null, new ActionSheetDialog.OnSheetItemClickListener() {
            public void onClick(int which) {
                BaseActivity.this.finish();
            }
        }).show();
    }

    // Use the default configuration, ignoring the system font scale
    public Resources getResources() {
        Resources res = super.getResources();
        // A fresh Configuration reset to defaults is applied on every call, so any font scale or
        // other setting on the shared Resources is overwritten each time resources are fetched.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    protected void hideBottomUIMenu() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
