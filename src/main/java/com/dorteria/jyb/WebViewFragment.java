/*
 * A fragment that shows either the fixed start page (when its host is MainActivity) or a URL
 * passed in its arguments, and bridges that page to native features. Navigation requests pass
 * through shouldOverrideUrlLoading. It sends dial, intent, new-window, PDF and payment-scheme URLs
 * to other activities and lets every other URL load. Picture requests, from a file input or from
 * openPhoto, go through a choice dialog to PictureSelector. The results go back to the file input
 * callback as URIs, or to a named JS function as base64 JPEGs. A fragment created with param "pdf"
 * skips the page, asks for storage permission, downloads the file through FileDownload and shows
 * it in TbsReaderView when the X5 core loaded, or else in PDFView.
 */
package com.dorteria.jyb;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorteria.jyb.utils.ImageUtil;
import com.dorteria.jyb.utils.MyUtils;
import com.dorteria.jyb.webview.MyWebView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.github.barteksc.pdfviewer.PDFView;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;
import com.tencent.smtt.sdk.TbsReaderView;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class WebViewFragment extends Fragment implements TbsReaderView.ReaderCallback, FileDownload.OnLoadPDFListener {

    /**
     * Static, so it is shared by every instance. Each onAttach overwrites it with that fragment's
     * "url" argument, and initWebView reads it for any host other than MainActivity.
     */
    private static String BLANK_URL = "";
    public static final String WEB_URL = "https://portal.example/app";

    /**
     * The host, cast from the Context in onAttach; the cast throws ClassCastException if the host
     * is not a BaseActivity. It supplies showExit, isHasCutout and the window whose fullscreen
     * flag is cleared.
     */
    private BaseActivity mActivity;
    private MyWebView mWebView;
    /**
     * Percentage from 0 to 100, written both by page-load progress and by PDF download progress.
     */
    public int mWebViewProgress = 0;  //网页加载进度
    /**
     * Set in initWebView from whether the web view reports an X5 extension; onPdfCompleteListener
     * uses it to choose TbsReaderView over PDFView.
     */
    public boolean x5CoreFinished = false; //是否使用了X5内核

    /**
     * When callBackJsMethod is non-null, the next gallery or camera result is passed to that JS
     * function, with callBackJsParam as each item's tag. Both are reset to null once that call
     * returns, and nothing else in this class assigns them.
     */
    public String callBackJsParam;
    public String callBackJsMethod;

    private String mParam;
    /**
     * Only kept up to date when the host is BlankWebViewActivity: it is set to the start URL and
     * to each URL seen by shouldOverrideUrlLoading.
     */
    public String currentUrl;
    private String pdfUrl;
    private String pdfName;
    /**
     * Root of the inflated layout, kept so onPdfCompleteListener can find the PDF containers after
     * the download finishes.
     */
    private View view;

    public MyWebView getWebView() {
        return mWebView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Arguments are read here, before onCreateView, so initWebView finds them set. With the
        // no-argument newInstance the bundle is empty, and all four fields become null.
        mActivity = (BaseActivity) context;
        BLANK_URL = getArguments().getString("url");
        mParam = getArguments().getString("param");
        pdfUrl = getArguments().getString("pdfUrl");
        pdfName = getArguments().getString("pdfName");
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; values
     * travel in the arguments Bundle instead.
     */
    public WebViewFragment() {
    }

    public static WebViewFragment newInstance() {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * These keys must match the ones onAttach reads.
     */
    public static WebViewFragment newInstance(String url, String param, String pdfUrl, String pdfName) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("param", param);
        args.putString("pdfUrl", pdfUrl);
        args.putString("pdfName", pdfName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both exist only after a PDF was opened, hence the null checks; stopping the reader and
        // the download here ties them to the view's lifetime.
        if (mTbsReaderView != null) {
            mTbsReaderView.onStop();
        }
        if (fileDownload != null) {
            fileDownload.destory();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.webview_main, container, false);
        // initWebView looks up its widgets in view, so view must be inflated first.
        initWebView();
        return view;
    }

    /**
     * Shared by page progress and PDF progress; it is assigned in initWebView, which must run
     * before either kind of progress is reported.
     */
    private TextView loadingTxt;
    private void initWebView() {
        // The start image is captured by the listener below and hidden when progress reaches 100.
        ImageView webviewStartImage = view.findViewById(R.id.webview_start_image);
        loadingTxt = view.findViewById(R.id.loadingTxt);
        mWebView = view.findViewById(R.id.webview);

        String url = "";
        // A non-null X5 extension marks the X5 core as loaded; this flag later decides which PDF
        // renderer is used.
        if (mWebView != null && mWebView.getX5WebViewExtension() != null) {
            Log.i("WebViewFragment", "^内核加载成功！");
            x5CoreFinished = true;
        } else {
            Log.i("WebViewFragment", "^内核加载失败！");
            x5CoreFinished = false;
        }

        // The main host always loads WEB_URL with a start image over it.
        if (mActivity instanceof MainActivity) {  //首页加载
            Log.i("WebViewFragment", " 首页 ");
            url = WEB_URL;
            String startImageUrl = ((MainActivity)mActivity).startImageUrl;
            if (startImageUrl != null) {
                Glide.with(this).load(startImageUrl).into(webviewStartImage);
            }
        } else {  //空白页
            url = BLANK_URL;
            webviewStartImage.setVisibility(View.GONE);
            if (mActivity instanceof BlankWebViewActivity) {
                currentUrl = url;
                Log.i("WebViewFragment", " url: " + currentUrl);
                // The share button is shown when the URL contains "/front/yaoqinghanInfo" or
                // "share=true". The same test is repeated for each navigation below.
                if (url.contains("/front/yaoqinghanInfo") || url.contains("share=true")) {
                    ((BlankWebViewActivity)mActivity).showShareButton(true);
                } else {
                    ((BlankWebViewActivity)mActivity).showShareButton(false);
                }
            }
            // For a PDF fragment, the return skips both loading a URL and registering the listener
            // below, so the navigation hooks and page progress never run. The loading text is then
            // driven by onPdfProgressListener.
            if (mParam != null && "pdf".equals(mParam)) {
                openPDF();
                return;
            }
        }
        // When offline, a bundled asset page is loaded instead of the remote URL.
        if (MyUtils.isNetworkConnected(mActivity)) {
            //表示有网络链接
            mWebView.loadUrl(url);
        } else {
            mWebView.loadUrl("file:///android_asset/index.html");
        }

        mWebView.setOnWebViewListener(new MyWebView.OnWebViewListener() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    if (mActivity instanceof BlankWebViewActivity) {
                        currentUrl = url;
                        if (url.contains("/front/yaoqinghanInfo") || url.contains("share=true")) {
                            ((BlankWebViewActivity)mActivity).showShareButton(true);
                        } else {
                            ((BlankWebViewActivity)mActivity).showShareButton(false);
                        }
                    }
                    // ACTION_DIAL only opens the dialer with the number filled in. The "unsafe:"
                    // prefix is stripped, so "unsafe:tel:123" becomes "tel:123"; replace removes
                    // every "unsafe:" in the string.
                    if (url.startsWith("tel:") || url.startsWith("unsafe:tel:")) {
                        String newUrl = url;
                        if (url.contains("unsafe:")) {
                            newUrl = url.replace("unsafe:", "");
                        }
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(newUrl));
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith("native_intent:")) {
                        // Everything after the prefix becomes the VIEW data. Clearing the
                        // component and selector leaves resolution to the data and the BROWSABLE
                        // category. If no activity matches, the exception is logged and the URL
                        // still counts as handled.
                        url = url.replace("native_intent:", "");
                        Uri uri = Uri.parse(url);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        it.addCategory(Intent.CATEGORY_BROWSABLE);
                        it.setComponent(null);
                        it.setSelector(null);
                        try {
                            startActivity(it);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    } else if (url.contains("target=_blank")) {
                        Intent intent = new Intent(mActivity, BlankWebViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        mWebView.evaluateJavascript("javascript:blankWebViewOpened()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                            }
                        });
                        return true;
                    } else if (url.contains("target=_pdf")) {  //打开pdf
                        // This expects a "?" and takes what follows the last "/" before it. For
                        // ".../docs/report?target=_pdf" it takes "report", and ".pdf" is appended
                        // below to give "report.pdf".
                        String pdfName = url.substring(url.lastIndexOf("/", url.indexOf("?")) + 1, url.indexOf("?"));
                        Log.i("WebViewFragment", "pdfName: " + pdfName);

                        // The new activity gets param "pdf", so its fragment's initWebView calls
                        // openPDF. The full URL serves as both url and pdfUrl.
                        Intent intent = new Intent(mActivity, BlankWebViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        bundle.putString("param", "pdf");
                        bundle.putString("pdfName", pdfName + ".pdf");
                        bundle.putString("pdfUrl", url);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        mWebView.evaluateJavascript("javascript:blankWebViewOpened()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                            }
                        });
                        return true;
                    } else {
                        // Payment app schemes are handed to the system, which opens whichever
                        // installed app claims them. With none installed, nothing opens.
                        if (url.startsWith("weixin://") || url.startsWith("alipays://")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public void onProgressChanged(MyWebView view, int newProgress) {
                mWebViewProgress = newProgress;
                loadingTxt.setText("已加载... " + newProgress + "%");
                // Reaching 100 tears down the start screen: fullscreen is turned off, the start
                // image and loading text are hidden, and the web view background is made
                // transparent.
                if (newProgress == 100) {
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    webviewStartImage.setVisibility(View.GONE);
                    loadingTxt.setVisibility(View.GONE);
                    mWebView.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                    mWebView.setBackgroundResource(android.R.color.transparent);
                    Log.i("WebViewFragment", "webview 加载完毕");
                    // The page gets setCutOut() only when the host reports a display cutout, and
                    // only once loading is complete.
                    if (mActivity.isHasCutout) {
                        mWebView.evaluateJavascript("setCutOut()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                            }
                        });
                    }
                }
            }

            @Override
            public void openFileChooseProcess(String[] acceptTypes, boolean isCapture, boolean openMultiple, ValueCallback<Uri[]> uploadFiles) {
                // The callback is kept until a picker result or a cancel answers it. A capture
                // request goes straight to the camera, without the dialog.
                WebViewFragment.this.uploadFiles = uploadFiles;
                isMultiple = openMultiple;
                if (isCapture) {
                    doCamera();
                } else {
                    showOptions();
                }
            }

        });
    }


    // ============================  webview调用 ===================

    public void openPhoto(boolean isCamera, boolean openMultiple) {
        // The bridge's pictures go to the page's JS callback. A file input's callback was answered
        // already and must not be answered again.
        uploadFiles = null;
        // isMultiple must be set before doPhoto unboxes it; it picks single or multiple selection.
        isMultiple = openMultiple;
        if (isCamera) {  //camera
            doCamera();
        } else {
            showOptions();
        }
    }

    /**
     * Asks the page to handle a back press. Only the exact result "1" counts as handled; any other
     * result, null included, shows the exit prompt.
     */
    public void evaluateJsBack() {
        mWebView.evaluateJavascript("javascript:phoneBack()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i("WebViewFragment", "YYYYY: " + value);
                if (value == null || !"1".equals(value)) { //当前页面为首页
                    Log.i("WebViewFragment", "UUUU2");
                    mActivity.showExit();
                }
            }
        });
    }

    /**
     * Notifies the page through appWillEnterForeground(); the result is ignored.
     */
    public void evaluateJsWillEnterForeground() {
        mWebView.evaluateJavascript("javascript:appWillEnterForeground()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }

    /**
     * File input callback stored by openFileChooseProcess, and null when pictures go to the JS
     * bridge instead. It is answered with URIs on a result, or with null on cancel, so the input
     * is not left waiting.
     */
    private ValueCallback<Uri[]> uploadFiles;
    /**
     * Boxed flag set by openFileChooseProcess and openPhoto before a picker opens; doPhoto unboxes
     * it.
     */
    private Boolean isMultiple;
    public void showOptions() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cancelling the dialog answers a pending file input with null. Picking an item does not
        // cancel the dialog; the picker's own result or cancel answers the input then.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (uploadFiles != null)
                    uploadFiles.onReceiveValue(null);
            }
        });
        // Item index 0 opens the gallery, and index 1 opens the camera.
        builder.setItems(new String[]{"相册", "拍照"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) { //photo
                    doPhoto();
                }
                if (which == 1) {  //camera
                    doCamera();
                }
            }
        });
        builder.show();
    }

    private void doPhoto() {
        // 2: 多选, 1: 单选
        int selectMode = isMultiple ? 2 : 1;
        // With openMultiple true, selectMode is 2 and up to 100 pictures can be picked; with
        // false, it is 1 and one picture.
        PictureSelector.create(mActivity)
                .openGallery(PictureMimeType.ofImage())
                .maxSelectNum(100)
                .selectionMode(selectMode)
                .theme(R.style.picture_WeChat_style)
                .isWeChatStyle(true)// 是否使用微信图片选择风格
                .imageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎，必传项
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> selectList) {
                        Log.i("WebViewFragment", " 图片结果: " + JSON.toJSONString(selectList));
                        // 结果回调
                        if (uploadFiles != null) {
                            Uri[] uris = new Uri[selectList.size()];
                            for (int i = 0; i < selectList.size(); i++) {
                                uris[i] = Uri.parse(selectList.get(i).getPath());
                            }
                            Log.i("WebViewFragment", " 图片结果: " + uris[0].getPath());
                            uploadFiles.onReceiveValue(uris);
                        }
                        if (callBackJsMethod != null) {
                            JSONArray imageList = new JSONArray();
                            for (LocalMedia media : selectList) {
                                // Each picture is recompressed from its real path as JPEG. The
                                // data URL therefore always says image/jpeg, while fileType is
                                // taken from the media as it is.
                                String result = ImageUtil.compressImage(media.getRealPath(), "JPEG");
                                JSONObject object = new JSONObject();
                                object.put("fileName", media.getFileName());
                                object.put("fileType", media.getMimeType());
                                object.put("base64", "data:image/jpeg;base64," + result);
                                object.put("tag", callBackJsParam);
                                imageList.add(object);
                            }
                            // With callBackJsMethod "onImg" and two pictures, this runs
                            // onImg([{...},{...}]). The array is inserted as JSON text, so it
                            // arrives as a JS array literal.
                            String textToJs = callBackJsMethod + "(" + imageList.toJSONString() + ")";
                            mWebView.evaluateJavascript(textToJs, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    // Clearing both fields here makes the bridge one-shot: a later
                                    // result with no new method set sends nothing to JS.
                                    callBackJsParam = null;
                                    callBackJsMethod = null;
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (uploadFiles != null)
                            uploadFiles.onReceiveValue(null);
                    }
                });
    }

    /**
     * 自定义拍照
     */
    private void doCamera() {

        // Handles results like doPhoto, but adds a fallback for the file name.
        PictureSelector.create(mActivity)
                .openCamera(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎，必传项
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        if (uploadFiles != null) {
                            Uri[] uris = new Uri[result.size()];
                            for (int i = 0; i < result.size(); i++) {
                                uris[i] = Uri.parse(result.get(i).getPath());
                            }
                            uploadFiles.onReceiveValue(uris);
                        }

                        if (callBackJsMethod != null) {
                            JSONArray imageList = new JSONArray();
                            for (LocalMedia media : result) {
                                String textResult = ImageUtil.compressImage(media.getRealPath(), "JPEG");
                                JSONObject object = new JSONObject();
                                // Camera results may lack a file name. Then the part after the
                                // last "/" of the real path is used, so "/storage/DCIM/IMG_1.jpg"
                                // gives "IMG_1.jpg".
                                if (media.getFileName() == null) {
                                    String path = media.getRealPath();
                                    object.put("fileName", path.substring(path.lastIndexOf("/") + 1));
                                } else {
                                    object.put("fileName", media.getFileName());
                                }
                                object.put("fileType", media.getMimeType());
                                object.put("base64", "data:image/jpeg;base64," + textResult);
                                object.put("tag", callBackJsParam);
                                imageList.add(object);
                            }
                            String textToJs = callBackJsMethod + "(" + imageList.toJSONString() + ")";
                            mWebView.evaluateJavascript(textToJs, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    callBackJsParam = null;
                                    callBackJsMethod = null;
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancel() {
                        // 取消
                        if (uploadFiles != null)
                            uploadFiles.onReceiveValue(null);
                    }
                });
    }



    /**
     * Image loader handed to PictureSelector; each method draws through Glide into the views the
     * picker supplies.
     */
    public static class GlideEngine implements ImageEngine {

        private GlideEngine() {
        }

        private static GlideEngine instance;

        /**
         * Lazily created single shared instance. The second null check, inside the lock, stops two
         * threads that both saw null from creating two instances.
         */
        public static GlideEngine createGlideEngine() {
            if (null == instance) {
                synchronized (GlideEngine.class) {
                    if (null == instance) {
                        instance = new GlideEngine();
                    }
                }
            }
            return instance;
        }

        /**
         * 加载图片
         */
        @Override
        public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
            Glide.with(context)
                    .load(url)
                    .into(imageView);
        }

        /**
         * 加载长图
         */
        @Override
        public void loadImage(@NonNull Context context, @NonNull String imageUrl, @NonNull ImageView imageView, @NonNull SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
            // The image is loaded as a Bitmap so its size is known. MediaUtils.isLongImg then
            // decides, from width and height, whether the subsampling view or the plain ImageView
            // shows it, and the other view is hidden. The callback brackets the load with show and
            // hide loading, on failure as well as success.
            Glide.with(context)
                    .asBitmap()
                    .load(imageUrl)
                    .into(new ImageViewTarget<Bitmap>(imageView) {
                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {
                            super.onLoadStarted(placeholder);
                            if (callback != null) {
                                callback.onShowLoading();
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            if (callback != null) {
                                callback.onHideLoading();
                            }
                        }

                        @Override
                        protected void setResource(Bitmap resource) {
                            if (callback != null) {
                                callback.onHideLoading();
                            }
                            if (resource != null) {
                                boolean eqLongImage = MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                                longImageView.setVisibility(eqLongImage ? View.VISIBLE : View.GONE);
                                imageView.setVisibility(eqLongImage ? View.GONE : View.VISIBLE);
                                // 加载长图
                                if (eqLongImage) {
                                    longImageView.setQuickScaleEnabled(true);
                                    longImageView.setZoomEnabled(true);
                                    longImageView.setPanEnabled(true);
                                    longImageView.setDoubleTapZoomDuration(100);
                                    longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                                    longImageView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
                                    // The subsampling view starts from state scale 0, centre
                                    // (0,0), rotation 0, together with the center-crop minimum
                                    // scale set above.
                                    longImageView.setImage(ImageSource.bitmap(resource), new ImageViewState(0, new PointF(0, 0), SubsamplingScaleImageView.ORIENTATION_0));
                                } else {
                                    // 普通图片
                                    imageView.setImageBitmap(resource);
                                }
                            }
                        }
                    });
        }

        @Override
        public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView, SubsamplingScaleImageView longImageView) {
            // Same long-image split as the method above, but without loading callbacks.
            Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .into(new ImageViewTarget<Bitmap>(imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            if (resource != null) {
                                boolean eqLongImage = MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                                longImageView.setVisibility(eqLongImage ? View.VISIBLE : View.GONE);
                                imageView.setVisibility(eqLongImage ? View.GONE : View.VISIBLE);
                                // 加载长图
                                if (eqLongImage) {
                                    longImageView.setQuickScaleEnabled(true);
                                    longImageView.setZoomEnabled(true);
                                    longImageView.setPanEnabled(true);
                                    longImageView.setDoubleTapZoomDuration(100);
                                    longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                                    longImageView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
                                    longImageView.setImage(ImageSource.bitmap(resource), new ImageViewState(0, new PointF(0, 0), SubsamplingScaleImageView.ORIENTATION_0));
                                } else {
                                    // 普通图片
                                    imageView.setImageBitmap(resource);
                                }
                            }
                        }
                    });
        }

        /**
         * 加载相册目录
         */
        @Override
        public void loadFolderImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
            // Album covers are decoded at 180x180 times the 0.5 multiplier, so at 90x90, then
            // center-cropped and drawn with rounded corners.
            Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .override(180, 180)
                    .centerCrop()
                    .sizeMultiplier(0.5f)  //设置0~1的系数
                    .apply(new RequestOptions().placeholder(R.drawable.picture_image_placeholder))
                    .into(new BitmapImageViewTarget(imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // setResource replaces the default bitmap drawing so the corners can
                            // be rounded; the radius of 8 is in pixels.
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCornerRadius(8);
                            imageView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }


        /**
         * 加载gif
         */
        @Override
        public void loadAsGifImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
            // asGif decodes the URL as an animated GIF, not as a still bitmap.
            Glide.with(context)
                    .asGif()
                    .load(url)
                    .into(imageView);
        }

        /**
         * 加载网格图片
         */
        @Override
        public void loadGridImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
            // Grid cells are decoded at 200x200 and center-cropped; the placeholder shows until
            // the image has loaded.
            Glide.with(context)
                    .load(url)
                    .override(200, 200)
                    .centerCrop()
                    .apply(new RequestOptions().placeholder(R.drawable.picture_image_placeholder))
                    .into(imageView);
        }
    }


    //===================================== 查看pdf

    public static final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Created only on the X5 path in onPdfCompleteListener, and stopped in onDestroyView.
     */
    private TbsReaderView mTbsReaderView;
    /**
     * Held so onDestroyView can call destory on a running download.
     */
    private FileDownload fileDownload;

    /**
     * Switches this fragment to the given PDF; the fields set here are the ones toGetFile reads.
     */
    public void openPDFWithUrl(String pdfUrl, String pdfName) {
        this.pdfUrl = pdfUrl;
        this.pdfName = pdfName;
        openPDF();
    }

    public void openPDF() {
        Log.i("WebViewFragment", " pdfURL: " + pdfUrl);
        Log.i("WebViewFragment", " pdfName: " + pdfName);

        // Without both storage permissions, the request uses code 88. When the user grants them,
        // EasyPermissions calls the @AfterPermissionGranted(88) method, toGetFile, so the download
        // starts then. If they are refused, nothing is downloaded.
        if (!EasyPermissions.hasPermissions(mActivity, permissions)) {
            Log.i("WebViewFragment", "没有权限");
            EasyPermissions.requestPermissions(WebViewFragment.this, mActivity.getString(R.string.app_name) + "需要使用权限, 您是否同意?", 88, permissions);
        } else {
            toGetFile();
        }
    }

    @AfterPermissionGranted(88)
    private void toGetFile() {

        // Each call starts a new download with this fragment as its listener, replacing the
        // previous reference.
        this.fileDownload = new FileDownload(mActivity, this);
        this.fileDownload.startTask(pdfUrl, pdfName);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result to EasyPermissions is what runs the annotated toGetFile after a
        // grant; without it, the download would not start after the dialog.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPdfCompleteListener(@NotNull File file) {
        // pdf 文件加载成功回调

        if (x5CoreFinished) {
            Log.i("WebViewFragment", "有x5方案");
            //----x5内核方案---------------------------------------------------------------------

            mTbsReaderView = new TbsReaderView(mActivity, this);
            // The reader fills the show_pdf container, which is made visible.
            RelativeLayout rl = view.findViewById(R.id.show_pdf);
            rl.setVisibility(View.VISIBLE);
            rl.addView(mTbsReaderView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The reader's temp directory is created first; if mkdirs fails, only a toast is shown
            // and opening continues.
            File file1 = new File("/storage/emulated/0/TbsReaderTemp");
            if (!file1.exists()) {
                if (!file1.mkdirs()) {
                    Toast.makeText(mActivity, "创建TbsReaderTemp失败！", Toast.LENGTH_SHORT).show();
                }
            }
            Bundle bundle = new Bundle();
            bundle.putString("filePath", file.getPath()); //加载的文件路径
            bundle.putString("tempPath", Environment.getExternalStorageDirectory() + "/" + "TbsReaderTemp");
            // The format is the text after the last "." of the file name, so "report.pdf" gives
            // "pdf". preOpen reports whether the reader can open that format; if it cannot,
            // openFile is skipped and nothing is shown.
            String mFormat = file.getName().substring(file.getName().lastIndexOf(".") + 1);
            boolean flag = mTbsReaderView.preOpen(mFormat, false);
            if (flag) {
                mTbsReaderView.openFile(bundle);
            }
        } else {
            Log.i("WebViewFragment", "没有x5方案");
            //----pdf 三方免费方案开源方案 ---------------------------------------------------------------------

            PDFView pdfView = view.findViewById(R.id.pdfView);
            pdfView.setVisibility(View.VISIBLE);
            // Fallback renderer: the PDFView pages scroll vertically.
            pdfView.fromFile(file)
                    .swipeHorizontal(false)
                    .load();
        }
    }

    @Override
    public void onPdfFailureListener() {
        // A failure only shows a toast; the loading text stays as it was.
        Toast.makeText(mActivity, "pdf加载失败!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPdfProgressListener(@NotNull Integer current, @NotNull Integer total) {
        // 加载进度回调
        mWebViewProgress = (int) ((long) current * 100 / total);
        loadingTxt.setText("已加载... " + mWebViewProgress + "%");
        // The loading text is hidden only when the result is exactly 100, for example when current
        // equals total.
        if (mWebViewProgress == 100) {
            loadingTxt.setVisibility(View.GONE);
        }
    }

    /**
     * TbsReaderView.ReaderCallback requires this method, but reader events are ignored here.
     */
    @Override
    public void onCallBackAction(Integer integer, Object o, Object o1) {

    }
}
