/*
 * Robolectric tests of how the home screen's web fragment handles links, PDFs and file inputs.
 * Each test starts the app through TestApp.startHome and then plays the web view's part itself: it
 * calls the client adapters that TestApp reaches through the inner view's shadow, or the page's
 * JavaScript bridge. It checks the result in the intents started, the views shown, toasts, the
 * DownloadManager shadow and the callbacks handed to the app. The picture selector reports back
 * through the static PictureSelectionConfig.listener, so a test reads a selection by calling that
 * listener after the selector has been started.
 */
package com.dorteria.jyb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.appcompat.app.AlertDialog;

import com.dorteria.jyb.webview.MyJaveScriptInterface;
import com.luck.picture.lib.PictureSelectorCameraEmptyActivity;
import com.luck.picture.lib.PictureSelectorWeChatStyleActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {
    /**
     * The JSON the page passes to openPDF; its name matches the file that
     * openPdfShowsFileAlreadyDownloaded writes into Downloads.
     */
    private static final String PDF = "{\"url\":\"https://portal.example/docs/report.pdf\",\"name\":\"report.pdf\"}";

    @Test
    public void linksGoToDialerBrowserBlankWindowPdfOrSystem() {
        MainActivity activity = TestApp.startHome().get();
        ShadowActivity shadow = shadowOf(activity);

        // A true return means the app took the link and the web view will not load it. The
        // "unsafe:" form below starts a dial with the prefix gone from its data.
        assertTrue(TestApp.route(activity, "tel:10086"));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        assertTrue(TestApp.route(activity, "unsafe:tel:10086"));
        assertEquals("tel:10086", shadow.getNextStartedActivity().getDataString());

        // Only the text after "native_intent:" becomes the data of a browsable VIEW intent.
        assertTrue(TestApp.route(activity, "native_intent:partner://open?id=1"));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("partner://open?id=1", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A target=_blank link opens in a new window with the whole link as its "url" extra, and
        // the page is then told so by an evaluated script.
        String blankUrl = "https://portal.example/news?target=_blank";
        assertTrue(TestApp.route(activity, blankUrl));
        Intent blank = shadow.getNextStartedActivity();
        assertEquals(BlankWebViewActivity.class.getName(), blank.getComponent().getClassName());
        assertEquals(blankUrl, blank.getStringExtra("url"));
        assertEquals("javascript:blankWebViewOpened()", TestApp.page(activity).getLastEvaluatedJavascript());

        // A target=_pdf link passes the link and the name "report.pdf". Adding a dir parameter
        // that contains slashes leaves that name unchanged.
        String pdfUrl = "https://portal.example/docs/report?target=_pdf";
        assertTrue(TestApp.route(activity, pdfUrl));
        Intent pdf = shadow.getNextStartedActivity();
        assertEquals(BlankWebViewActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("pdf", pdf.getStringExtra("param"));
        assertEquals("report.pdf", pdf.getStringExtra("pdfName"));
        assertEquals(pdfUrl, pdf.getStringExtra("pdfUrl"));
        assertTrue(TestApp.route(activity, pdfUrl + "&dir=docs/2020"));
        assertEquals("report.pdf", shadow.getNextStartedActivity().getStringExtra("pdfName"));

        // Payment schemes are passed to the system as VIEW data.
        for (String payUrl : new String[]{"weixin://dl/business", "alipays://platformapi/startapp"}) {
            assertTrue(TestApp.route(activity, payUrl));
            assertEquals(payUrl, shadow.getNextStartedActivity().getDataString());
        }

        // A plain https link returns false, so the web view loads it in place.
        assertFalse(TestApp.route(activity, "https://portal.example/news"));

        // With no app to take them, payment and native links are still handled
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(TestApp.route(activity, "weixin://dl/business"));
        assertTrue(TestApp.route(activity, "native_intent:alipays://platformapi/startapp"));
    }

    @Test
    public void openPdfShowsFileAlreadyDownloaded() throws Exception {
        // Storage permission is granted before launch, so openPDF works at once rather than asking
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WebViewFragment.permissions);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // A stub PDF header under the name from the JSON is enough for openPDF to find the file
        // and show it without a download.
        try (FileOutputStream out = new FileOutputStream(new File(downloads, "report.pdf"))) {
            out.write("%PDF-1.4\n".getBytes());
        }
        MainActivity activity = TestApp.startHome().get();
        bridge(activity).openPDF(PDF);
        TestApp.idle(0);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.pdfView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingTxt).getVisibility());
        assertEquals(100, activity.getWebViewFragment().mWebViewProgress);

        // Another app's download changes later
        activity.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        TestApp.idle(0);
    }

    /**
     * Robolectric's DownloadManager cursor gives sizes only through getLong, where the app reads
     * them with getInt, as a real cursor allows.
     */
    @Implements(DownloadManager.class)
    public static class ShadowSizedDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Only the status column is read as a real int. Every other column goes through
            // getLong narrowed to int, so a total size of -1 is still -1.
            return new CursorWrapper(super.query(query)) {
                public int getInt(int column) {
                    return column == getColumnIndex("status") ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }

    @Test
    @Config(shadows = ShadowSizedDownloadManager.class)
    public void failedPdfDownloadShowsToast() {
        // With permission granted, openPDF enqueues its download at once as request 0 on the
        // shadow manager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WebViewFragment.permissions);
        MainActivity activity = TestApp.startHome().get();
        bridge(activity).openPDF(PDF);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // DownloadManager gives -1 for a size that it does not know yet
        shadowOf(shadowOf(manager).getRequest(0)).setTotalSize(-1);
        // The failed status and the change notice make the fragment query the download again,
        // which ends in the failure toast and a hidden pdfView.
        shadowOf(shadowOf(manager).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        activity.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        TestApp.idle(0);

        assertEquals("pdf加载失败!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.pdfView).getVisibility());
    }

    @Test
    public void pdfWindowAsksForStorageFirstAndDownloadsOnceGranted() {
        String pdfUrl = "https://portal.example/docs/report?target=_pdf";
        // The same extras that routing a target=_pdf link produces.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlankWebViewActivity.class)
                .putExtra("url", pdfUrl).putExtra("param", "pdf").putExtra("pdfName", "report.pdf").putExtra("pdfUrl", pdfUrl);
        BlankWebViewActivity activity = Robolectric.buildActivity(BlankWebViewActivity.class, intent).setup().get();
        TestApp.idle(0);
        // Without storage permission the window neither loads the link nor enqueues a download; it
        // asks for the fragment's permissions instead.
        assertNull(TestApp.page(activity).getLastLoadedUrl());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(manager).getRequestCount());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(WebViewFragment.permissions, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WebViewFragment.permissions);
        // Permission is granted in the shadow before the result callback, so the checks the app
        // runs after the callback also pass.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestApp.idle(0);
        // Once granted, the download asks for the PDF link itself.
        assertEquals(Uri.parse(pdfUrl), shadowOf(shadowOf(manager).getRequest(0)).getUri());
    }

    @Test
    public void fileInputOpensCameraOrChoiceAndAnswersThePage() {
        MainActivity activity = TestApp.startHome().get();
        List<Uri[]> answers = new ArrayList<>();
        // Each answer the app gives to the file input is recorded, so the test can count them and
        // check for null.
        ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient chrome = TestApp.page(activity).getWebChromeClient();

        // A chooser with capture enabled goes straight to the camera-only selector, and the chosen
        // photo's path comes back as a Uri.
        chrome.onShowFileChooser(TestApp.innerView(activity), callback, fileChooser(true));
        TestApp.idle(0);
        assertEquals(PictureSelectorCameraEmptyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        LocalMedia photo = new LocalMedia();
        photo.setPath("/storage/emulated/0/DCIM/IMG_1.jpg");
        PictureSelectionConfig.listener.onResult(Collections.singletonList(photo));
        assertEquals(Uri.parse("/storage/emulated/0/DCIM/IMG_1.jpg"), answers.get(0)[0]);

        // The selector was just opened, so its real-clock double-click guard would ignore this
        // call without the reset.
        TestApp.setLastClickTime(DoubleUtils.class, 0);
        // Without capture the app first offers a choice of album or camera; item 0 opens the album
        // selector.
        chrome.onShowFileChooser(TestApp.innerView(activity), callback, fileChooser(false));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("相册", choice.getListView().getAdapter().getItem(0));
        assertEquals("拍照", choice.getListView().getAdapter().getItem(1));
        choice.getListView().performItemClick(null, 0, 0);
        assertEquals(PictureSelectorWeChatStyleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A cancel still answers the file input, with null, so the page is not left waiting on it.
        PictureSelectionConfig.listener.onCancel();
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        // The photo bridge later answers the page's callback, not the file input's
        TestApp.setLastClickTime(DoubleUtils.class, 0);
        bridge(activity).uploadImage("{\"isCapture\":\"T\",\"multiple\":\"F\"}");
        PictureSelectionConfig.listener.onResult(Collections.singletonList(photo));
        assertEquals(2, answers.size());
    }

    /**
     * The bridge object the app registered on the inner view under the name "AndroidWebView".
     */
    static MyJaveScriptInterface bridge(BaseActivity activity) {
        return (MyJaveScriptInterface) TestApp.page(activity).getJavascriptInterface("AndroidWebView");
    }

    private static WebChromeClient.FileChooserParams fileChooser(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return capture;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        };
    }
}
