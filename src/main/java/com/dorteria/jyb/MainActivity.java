/*
 * Launcher activity. It goes fullscreen, asks for storage permissions and, after 200 ms, shows the
 * introduction on the first launch or loads the main WebViewFragment. It fetches a startup image
 * URL from the ad endpoint and caches it under "startImage" in the "jyb_info" preferences. The
 * back key is handed to the web page once it has fully loaded; otherwise it opens the exit dialog.
 * It also handles the return from the unknown-sources setting by starting the APK installer.
 */
package com.dorteria.jyb;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.dorteria.jyb.version.UpdataUtil;
import com.luck.picture.lib.tools.ToastUtils;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity {
    /**
     * Posted with an empty JSON body. The reply is expected to hold data.url.
     */
    private static final String AD_URL = "https://portal.example/file-server/info/ad";
    public static final String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private IntentFilter intentFilter;
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Set by isShowIntroPage: true only on the launch that shows the introduction.
     */
    public boolean isFirst = false;
    /**
     * Starts from the cached preference value and may be replaced from the OkHttp callback thread.
     */
    public String startImageUrl;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // BaseActivity clears this flag again if it detects a display cutout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            // Request code 100. The result comes back through onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this, getString(R.string.app_name) + "需要使用权限, 您是否同意?", 100, permissions);
        }
        // The delayed Runnable runs on the main thread, where the fragment transactions in
        // redirectTo are committed.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                MainActivity.this.redirectTo();
            }
        }, 200);
        // Read before adRequest so the cached URL is available while the request is still in
        // flight.
        this.startImageUrl = getSharedPreferences("jyb_info", MODE_PRIVATE).getString("startImage", "");
        adRequest();
        this.api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER", false);
        this.api.registerApp("WECHAT_REGISTER_APP_ID_PLACEHOLDER");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    protected void onRestart() {
        super.onRestart();
        if (this.mWebViewFragment != null) {
            // Runs on every return to the foreground once the web fragment exists.
            this.mWebViewFragment.evaluateJsWillEnterForeground();
        }
    }

    private void initFragment() {
        // Calls within two seconds of the last accepted one are dropped, so a second request such
        // as a repeated goHome tap does not replace the fragment twice.
        if (!CheckDoubleClick.isFastDoubleClick()) {
            Log.i("AppLog", " 111重新加载");
            this.mWebViewFragment = WebViewFragment.newInstance();
            // Replacing the container swaps out the introduction fragment, tagged "f0", if it is
            // showing.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, this.mWebViewFragment, "f1").commit();
        }
    }

    private void redirectTo() {
        if (isShowIntroPage()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, IntroductionFragment.newInstance("hello world"), "f0").commit();
        } else {
            initFragment();
        }
    }

    // Shows the introduction only on the first launch
    private boolean isShowIntroPage() {
        SharedPreferences localPref = getSharedPreferences("jyb_info", MODE_PRIVATE);
        if (!localPref.getBoolean("FIRST", true)) {
            this.isFirst = false;
            return false;
        }
        this.isFirst = true;
        // The flag is committed before the introduction appears, so the introduction shows only
        // once even if the app is closed partway through it.
        localPref.edit().putBoolean("FIRST", false).commit();
        return true;
    }

    public void goHome() {
        initFragment();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back, and repeated back events from a held key, get the default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0) {
            return super.onKeyDown(keyCode, event);
        }
        // Without a fragment, or until the page reports 100 percent progress, back shows the exit
        // dialog. After that the page handles back through JavaScript. Either way the event is
        // consumed.
        if (this.mWebViewFragment == null || this.mWebViewFragment.mWebViewProgress != 100) {
            Log.i("AppLog", "UUUU1");
            showExit();
        } else {
            this.mWebViewFragment.evaluateJsBack();
        }
        return true;
    }

    private void adRequest() {
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{}");
        okHttpClient.newCall(new Request.Builder().url(AD_URL).post(requestBody).build()).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
            }

            // Runs on an OkHttp background thread, so startImageUrl and the preference are written
            // from off the main thread.
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    try {
                        // Any missing key or malformed JSON lands in the catch and leaves the
                        // cached URL unchanged. An empty URL leaves it unchanged too.
                        String imageUrl = new JSONObject(response.body().string()).getJSONObject("data").getString("url");
                        if (!TextUtils.isEmpty(imageUrl)) {
                            MainActivity.this.startImageUrl = imageUrl;
                            MainActivity.this.getSharedPreferences("jyb_info", MODE_PRIVATE).edit().putString("startImage", imageUrl).commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // On a 200 reply, string() reads and closes the body, so only the other
                    // replies need this close.
                    response.close();
                }
            }
        });
    }

    public void startDownLoadApk(String url) {
        UpdataUtil.getInstance(this).downLoad(url);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10001 is handled. The failure toast says the unknown-sources switch
        // was not turned on.
        if (requestCode != 10001) {
            return;
        }
        if (resultCode == RESULT_OK) {
            // The authority must match the FileProvider declared for the app. The path is simply
            // apkFilePath joined to apkName.
            Uri apkUri = FileProvider.getUriForFile(this, "com.dorteria.jyb.fileprovider", new File(UpdataUtil.apkFilePath + UpdataUtil.apkName));
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The installer is granted read access to the content URI, because it cannot read the
            // file path directly.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            startActivity(install);
            return;
        }
        ToastUtils.s(this, "未打开'安装未知来源'开关,无法安装,请打开后重试");
    }

    class NetworkChangeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = ((ConnectivityManager) MainActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkInfo != null) {
                networkInfo.isAvailable();
            }
        }
    }

    public static class CheckDoubleClick {
        /**
         * Static, so one timestamp is shared by every caller in the process.
         */
        private static long lastClickTime;

        // True if called again within two seconds of the last accepted call
        public static boolean isFastDoubleClick() {
            long time = System.currentTimeMillis();
            long timeD = time - lastClickTime;
            // The first call sees a huge gap from 0 and is accepted. For example, an accepted call
            // at t=5000 followed by one at t=6500 gives a gap of 1500, which is a double click;
            // one at t=7000 gives 2000 and is accepted. A gap of zero or less, as when the clock
            // goes back, is accepted too.
            if (0 >= timeD || timeD >= 2000) {
                lastClickTime = time;
                return false;
            }
            return true;
        }
    }
}
