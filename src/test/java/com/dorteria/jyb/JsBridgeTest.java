/*
 * Robolectric tests for the JavaScript bridge that MainActivity's web view exposes. Each test
 * starts the home screen through TestApp.startHome and reaches the bridge through
 * WebViewFragmentTest.bridge. Calls are made as the page would make them, with JSON strings.
 * Effects are read from shadows: the web view's last loaded url or evaluated script, started
 * intents, files, DownloadManager requests and the latest dialog. TestApp.idle runs the
 * main-looper work the bridge posts, so it follows each call whose effect is expected on the UI
 * thread.
 */
package com.dorteria.jyb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorteria.jyb.version.UpdataUtil;
import com.dorteria.jyb.webview.MyJaveScriptInterface;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * Package name of the app that openApp launches; the test installs it into the shadow package
     * manager.
     */
    private static final String PARTNER = "com.aviva_cofco.cn.sl";

    @Test
    public void deviceInformationVersionAndX5State() {
        MainActivity activity = TestApp.startHome().get();
        MyJaveScriptInterface bridge = WebViewFragmentTest.bridge(activity);
        // The device JSON must carry model, manufacturer and system keys, a width equal to the
        // display's pixel width and a positive height, all as strings.
        JSONObject device = JSON.parseObject(bridge.getDeviceInformation());
        for (String key : new String[]{"model", "manufacturer", "system"}) {
            assertTrue(key, device.containsKey(key));
        }
        assertEquals(String.valueOf(activity.getResources().getDisplayMetrics().widthPixels), device.getString("width"));
        assertTrue(Integer.parseInt(device.getString("height")) > 0);
        // Under Robolectric the version is expected as "3" and the X5 core state as "0".
        assertEquals("3", bridge.getVersion());
        assertEquals("0", bridge.getX5CoreState());
    }

    @Test
    public void reloadWebviewReloadsHomeOnlyOnceTwoSecondsPassed() {
        MainActivity activity = TestApp.startHome().get();
        WebViewFragment first = activity.getWebViewFragment();
        // A call right after start is refused, so the fragment stays the same. With the last click
        // time set two seconds back, the next call replaces the fragment with a new one under tag
        // f1, and that fragment loads the home url.
        WebViewFragmentTest.bridge(activity).reloadWebview();
        TestApp.idle(0);
        assertSame(first, activity.getWebViewFragment());

        TestApp.setLastClickTime(MainActivity.CheckDoubleClick.class, System.currentTimeMillis() - 2000);
        WebViewFragmentTest.bridge(activity).reloadWebview();
        TestApp.idle(0);
        assertNotSame(first, activity.getWebViewFragment());
        assertSame(activity.getWebViewFragment(), activity.getSupportFragmentManager().findFragmentByTag("f1"));
        assertEquals("https://portal.example/app", TestApp.page(activity).getLastLoadedUrl());
    }

    @Test
    public void openAppStartsPartnerWithExtrasOnlyWhenInstalled() throws Exception {
        MainActivity activity = TestApp.startHome().get();
        ShadowActivity shadow = shadowOf(activity);
        String params = "{\"systemSource\":\"jyb\",\"data\":\"d1\",\"agentNo\":\"A7\",\"orderSource\":\"app\"}";
        // Clearing earlier started activities gives the null check its meaning: without the
        // partner installed, openApp starts nothing.
        shadow.clearNextStartedActivities();
        WebViewFragmentTest.bridge(activity).openApp(params);
        assertNull(shadow.getNextStartedActivity());

        // The partner becomes launchable by installing its package and giving one of its
        // activities the MAIN/LAUNCHER filter, so a launch-intent lookup for the package finds it.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo partner = new PackageInfo();
        partner.packageName = PARTNER;
        packages.installPackage(partner);
        ComponentName main = new ComponentName(PARTNER, PARTNER + ".MainActivity");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);

        WebViewFragmentTest.bridge(activity).openApp(params);
        // Each JSON field becomes a string extra of the same name, and the intent's flags are
        // exactly NEW_TASK | CLEAR_TASK.
        Intent started = shadow.getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertEquals("jyb", started.getStringExtra("systemSource"));
        assertEquals("d1", started.getStringExtra("data"));
        assertEquals("A7", started.getStringExtra("agentNo"));
        assertEquals("app", started.getStringExtra("orderSource"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
    }

    @Test
    public void clearCacheEmptiesCacheFoldersAndExternalOnlyWhenMounted() throws Exception {
        MainActivity activity = TestApp.startHome().get();
        File internal = new File(activity.getCacheDir(), "pages/a.html");
        internal.getParentFile().mkdirs();
        internal.createNewFile();
        File external = new File(activity.getExternalCacheDir(), "b.png");
        external.createNewFile();

        // With storage unmounted, only the internal cache is emptied, including the nested pages
        // folder, and the external file survives. Once storage is mounted, a second call empties
        // the external cache too.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        WebViewFragmentTest.bridge(activity).clearCache();
        TestApp.idle(0);
        // Comparing with an empty array also fails when listFiles returns null, so the cache
        // folder itself must still exist after the call.
        assertArrayEquals(new File[0], activity.getCacheDir().listFiles());
        assertTrue(external.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebViewFragmentTest.bridge(activity).clearCache();
        TestApp.idle(0);
        assertArrayEquals(new File[0], activity.getExternalCacheDir().listFiles());
    }

    @Test
    public void netOnlineIsZeroWithNothingReachable() {
        MainActivity activity = TestApp.startHome().get();
        // With no host reachable from the test, netOnline answers the string "0".
        assertEquals("0", WebViewFragmentTest.bridge(activity).netOnline());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadImageHandsPickedImagesToPageCallback() throws Exception {
        MainActivity activity = TestApp.startHome().get();
        File picked = new File(activity.getFilesDir(), "IMG_1.png");
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The JSON gives isCapture and multiple flags and a callback object whose method and tag
        // come back in the result. Idling lets the posted picker work run before the result is
        // delivered.
        WebViewFragmentTest.bridge(activity).uploadImage("{\"isCapture\":\"T\",\"multiple\":\"F\",\"callback\":{\"method\":\"onImages\",\"tag\":\"avatar\"}}");
        TestApp.idle(0);
        LocalMedia media = new LocalMedia();
        media.setPath(picked.getPath());
        media.setRealPath(picked.getPath());
        media.setMimeType("image/png");
        // Once uploadImage has opened the picker, the picker keeps its result callback in the
        // static PictureSelectionConfig.listener. Calling onResult with one LocalMedia acts as the
        // user picking the PNG.
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media));

        String script = TestApp.page(activity).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("onImages(") && script.endsWith(")"));
        // The script has the form method(array). The array's first element carries the file name,
        // the original mime type, the tag and a base64 data URL.
        JSONObject sent = JSONArray.parseArray(script.substring("onImages(".length(), script.length() - 1)).getJSONObject(0);
        assertEquals("IMG_1.png", sent.getString("fileName"));
        assertEquals("image/png", sent.getString("fileType"));
        assertEquals("avatar", sent.getString("tag"));
        String base64 = sent.getString("base64");
        // Although the source is a PNG, the data URL is JPEG: the decoded bytes begin with the
        // JPEG start marker 0xFF 0xD8.
        assertTrue(base64.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(base64.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void downLoadApkInstallsOnceDownloaded() {
        MainActivity activity = TestApp.startHome().get();
        ShadowActivity shadow = shadowOf(activity);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The files.example url queues no download. The portal url queues one whose destination is
        // UpdataUtil's apkFilePath + apkName.
        WebViewFragmentTest.bridge(activity).downLoadApk("https://files.example/jyb.apk");
        assertEquals(0, shadowOf(manager).getRequestCount());

        WebViewFragmentTest.bridge(activity).downLoadApk("https://portal.example/jyb.apk");
        assertEquals(Uri.fromFile(new File(UpdataUtil.apkFilePath + UpdataUtil.apkName)), shadowOf(shadowOf(manager).getRequest(0)).getDestination());
        // Completing request id 0 without install permission opens the unknown-sources setting for
        // result 10001 with this app's package URI. Passing RESULT_OK for 10001 back to the
        // activity then starts the install intent.
        complete(activity, 0);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(10001, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.dorteria.jyb", settings.intent.getDataString());

        activity.onActivityResult(10001, Activity.RESULT_OK, null);
        assertInstall(shadow.getNextStartedActivity());

        // With the permission granted, the second request's completion, sent with id 1, installs
        // directly.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        WebViewFragmentTest.bridge(activity).downLoadApk("https://portal.example/jyb.apk");
        complete(activity, 1);
        assertInstall(shadow.getNextStartedActivity());
    }

    @Test
    public void toShareOpensTheShareSheetFromTheBridgeThread() throws Exception {
        MainActivity activity = TestApp.startHome().get();
        Throwable[] failure = new Throwable[1];
        // Bridge methods are called off the main thread, so toShare runs on its own thread here.
        // The test fails if that call throws, and the sheet appears only after the main looper
        // idles.
        Thread bridgeThread = new Thread(() -> {
            try {
                WebViewFragmentTest.bridge(activity).toShare("{\"link\":\"https://portal.example/news\",\"title\":\"t\",\"desc\":\"d\"}");
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        bridgeThread.start();
        bridgeThread.join();
        assertNull(failure[0]);
        TestApp.idle(0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertNotNull(sheet.findViewById(R.id.weichat));
    }

    /**
     * Sends the download-complete broadcast for the given id and idles, so registered receivers
     * run.
     */
    private static void complete(Activity activity, long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        TestApp.idle(0);
    }

    /**
     * The install intent views the APK type through the FileProvider authority, with the file
     * under the provider's apk path.
     */
    private static void assertInstall(Intent install) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.dorteria.jyb.fileprovider/apk/jyb.apk", install.getDataString());
    }
}
