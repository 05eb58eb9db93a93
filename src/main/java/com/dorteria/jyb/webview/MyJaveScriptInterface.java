/*
 * Exposes native actions to page JavaScript: MyWebView registers one instance under the name
 * AndroidWebView, and each @JavascriptInterface method is a call the page can make. Most methods
 * cast the stored Context to Activity, BaseActivity or MainActivity, so the instance must be built
 * with such an activity. View work such as sharing and cache clearing is posted to the web view's
 * UI thread. Other calls go straight to the fragment, UpdataUtil or system services. Parameters
 * arrive as JSON strings parsed with fastjson, and results go back as strings such as "1"/"0" or a
 * JSON object.
 */
package com.dorteria.jyb.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.dorteria.jyb.BaseActivity;
import com.dorteria.jyb.MainActivity;
import com.dorteria.jyb.R;
import com.dorteria.jyb.WebViewFragment;
import com.dorteria.jyb.utils.DataCleanManager;
import com.dorteria.jyb.utils.MyUtils;
import com.dorteria.jyb.version.UpdataUtil;

import java.util.UUID;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MyJaveScriptInterface {

    /**
     * Used both to post work onto the UI thread and to reach doShare.
     */
    private final MyWebView webview;
    private Context mContext;

    public MyJaveScriptInterface(Context mContext, MyWebView webView) {
        this.mContext = mContext;
        webview = webView;
    }

    @JavascriptInterface
    public void toShare(final String params) {
        // The share sheet is a dialog, so it is shown on the UI thread
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.doShare(params);
            }
        });
    }

    /**
     * Returns a JSON string with model, manufacturer, OS release and the real screen size in
     * pixels. deviceId is added only when ANDROID_ID is unusable and READ_PHONE_STATE is already
     * held. If the permission is missing, a request with code 99 is started and this call returns
     * without deviceId.
     */
    @JavascriptInterface
    public String getDeviceInformation() {
        JSONObject deviceJson = new JSONObject();
        try {
            String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID is treated as unusable when it is empty or equals this one fixed value;
            // only then is a fallback id attempted.
            if (TextUtils.isEmpty(android_id) || TextUtils.equals("9774d56d682e549c", android_id)) { //androidId不好用，重复或者丢失
                boolean hasPermission = EasyPermissions.hasPermissions(mContext, Manifest.permission.READ_PHONE_STATE);
                if (!hasPermission) {
                    EasyPermissions.requestPermissions((Activity) mContext, mContext.getString(R.string.app_name) + "需要使用权限, 您是否同意?", 99, Manifest.permission.READ_PHONE_STATE);
                } else {
                    getDeviceIdLoss(deviceJson);
                }
            }
        } catch (Exception e) {
            // Any failure in the id step returns only what was built so far, without the model,
            // system and screen fields below.
            return deviceJson.toJSONString();
        }
        //开始拼装信息
        deviceJson.put("model", Build.MODEL);
        deviceJson.put("manufacturer", Build.MANUFACTURER);
        deviceJson.put("system", Build.VERSION.RELEASE);

        // getRealMetrics reports the full display, including areas under system bars; a 1080 by
        // 2340 panel gives "width":"1080" and "height":"2340", stored as strings.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        deviceJson.put("width",screenWidth+"");
        deviceJson.put("height",screenHeight+"");

        Log.i("haix","ssss: "+deviceJson.toJSONString());
        return deviceJson.toJSONString();
    }

    /**
     * Only MainActivity handles this; in any other activity the call does nothing.
     */
    @JavascriptInterface
    public void reloadWebview() {
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).goHome();
        }
    }

    /**
     * clearCache touches the web view, so the whole clean-up is posted to the UI thread; the app's
     * internal and external cache folders are cleared after it.
     */
    @JavascriptInterface
    public void clearCache() {
        webview.post(new Runnable() {
            @Override
            public void run() {
                //清理缓存
                webview.clearCache(true);

                DataCleanManager.cleanInternalCache(mContext);
                DataCleanManager.cleanExternalCache(mContext);
            }
        });
    }

    /**
     * params must be a JSON object with url and name; a missing key passes null to openPDFWithUrl.
     */
    @JavascriptInterface
    public void openPDF(String params) {
        JSONObject jsonObject = JSONObject.parseObject(params);
        String url = jsonObject.getString("url");
        String name = jsonObject.getString("name");
        ((BaseActivity) mContext).getWebViewFragment().openPDFWithUrl(url, name);

    }

    @JavascriptInterface
    public void downLoadApk(String url) {
        // Only a package from the portal's own scheme and host is downloaded and offered to install
        Uri uri = Uri.parse(url);
        Uri portal = Uri.parse(WebViewFragment.WEB_URL);
        // Scheme and host are compared with String.equals, so case matters; a URL with no scheme
        // gives getScheme() null, the comparison is false and the method returns.
        if (!portal.getScheme().equals(uri.getScheme()) || !portal.getHost().equals(uri.getHost())) {
            return;
        }
        UpdataUtil.getInstance((Activity) mContext).downLoad(url);
    }

    @JavascriptInterface
    public String getVersion() {
        // The bridge version reported to the page is the fixed string "3".
        return "3";
    }

    @JavascriptInterface
    public String getX5CoreState() {
        // "1" once the fragment has marked its core as ready, otherwise "0".
        return ((BaseActivity) mContext).getWebViewFragment().x5CoreFinished ? "1" : "0";
    }

    //multiple：多张上传
    //capture：是否走拍照流程
    @JavascriptInterface
    public void uploadImage(String param) {
        // The callback method and tag are stored on the fragment before openPhoto runs, so they
        // are in place when the images come back; without a callback object the values from an
        // earlier call stay.
        JSONObject jsonObject = JSONObject.parseObject(param);
        String isCapture = jsonObject.getString("isCapture");
        String multiple = jsonObject.getString("multiple");
        JSONObject callback = jsonObject.getJSONObject("callback");
        if (callback != null) {
            ((BaseActivity) mContext).getWebViewFragment().callBackJsMethod = callback.getString("method");
            ((BaseActivity) mContext).getWebViewFragment().callBackJsParam = callback.getString("tag");
        }
        Log.i("haix", String.valueOf(isCapture));
        // Only the exact string "T" turns either flag on; a missing key, "t" or "true" all mean
        // false.
        boolean isCapt = (isCapture != null && "T".equals(isCapture));
        boolean isMult = (multiple != null && "T".equals(multiple));
        ((BaseActivity) mContext).getWebViewFragment().openPhoto(isCapt, isMult);
    }

    //判断网络状态
    @JavascriptInterface
    public String netOnline() {
        // "1" when MyUtils reports a usable network by ping, otherwise "0".
        return MyUtils.isNetPingUsable() ? "1" : "0";
    }

    //退出App应用
    @JavascriptInterface
    public void finishApp() {
        // Only acts inside MainActivity; finish is followed by System.exit, which ends the whole
        // process with status 1.
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).finish();
            System.exit(1);
        }
    }

    //打开指定App
    @JavascriptInterface
    public void openApp(String params) {
        PackageInfo pkinfo = null;
        try {
            // The fixed target package is looked up first; if it is not installed, nothing happens
            // and no result reaches the page.
            pkinfo = mContext.getPackageManager().getPackageInfo("com.aviva_cofco.cn.sl", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pkinfo != null) {
            //存在指定App
            PackageManager packageManager = mContext.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.aviva_cofco.cn.sl");
            // The literal "{}" counts as no parameters; any other JSON supplies the four extras,
            // each null when its key is absent.
            if (params != null && !"{}".equals(params)) {
                JSONObject jsonParams = JSONObject.parseObject(params);
                intent.putExtra("systemSource", jsonParams.getString("systemSource"));
                intent.putExtra("data", jsonParams.getString("data"));
                intent.putExtra("agentNo", jsonParams.getString("agentNo"));
                intent.putExtra("orderSource", jsonParams.getString("orderSource"));
            }
            // NEW_TASK with CLEAR_TASK starts the other app in a fresh task and clears any
            // activities already in that task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intent);
        }
    }

    public static final String[] storage_rw_permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Request code 99 matches the one requested in getDeviceInformation. deviceId starts as a
     * random UUID, so the JSON always receives a value. It is replaced only inside the branch
     * below.
     */
    @AfterPermissionGranted(99)
    private void getDeviceIdLoss(JSONObject deviceJson) {
        String deviceId = UUID.randomUUID().toString();
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
            // An empty telephony id falls back to the build serial, read with getSerial from API
            // 28 and from the SERIAL field before that.
            if (TextUtils.isEmpty(deviceId)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    deviceId = Build.getSerial();
                } else {
                    deviceId = Build.SERIAL;
                }
            }
        }
        deviceJson.put("deviceId", deviceId);
    }
}
