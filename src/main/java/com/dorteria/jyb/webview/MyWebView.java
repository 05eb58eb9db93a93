/*
 * A web view subclass that adds app-wide setup and a bottom-sheet share panel. Every constructor
 * runs init, which registers a MyJaveScriptInterface as AndroidWebView and then installs settings,
 * a WebViewClient and a WebChromeClient. Those clients pass navigation, page-finished, progress
 * and file-chooser events to the one OnWebViewListener given to setOnWebViewListener. Until a
 * listener is set, they use the default behaviour or do nothing. doShare, reached from the
 * JavaScript bridge, builds WeChat share requests and sends them through the api object on
 * BaseActivity. Helper methods turn a bitmap into JPEG bytes and make transaction ids.
 */
package com.dorteria.jyb.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.dorteria.jyb.BaseActivity;
import com.dorteria.jyb.R;
import com.dorteria.jyb.version.UpdataUtil;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class MyWebView extends WebView {

    private Context mContext;
    public MyJaveScriptInterface myJaveScriptInterface;
    private String ERROR_PAGER = "file:///android_asset/error.html";
    private OnWebViewListener onWebViewListener;
    /**
     * Latest title from onReceivedTitle; it stays null until a page reports one.
     */
    public String webTitle;

    public MyWebView(Context context) {
        super(context);
        init(context);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The context must be an Activity, and a BaseActivity for sharing, because the settings, the
     * download listener and doShare all cast it.
     */
    private void init(Context context) {
        this.mContext = context;
        //单独添加一个安卓类接口
        myJaveScriptInterface = new MyJaveScriptInterface(mContext, this);
        addJavascriptInterface(myJaveScriptInterface, "AndroidWebView");
        initWebViewSettings();
        initWebViewClient();
        initChromeClient();
    }

    private void initWebViewSettings() {
        //加下载监听
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Log.i("haix", "---下载的url: " + url);
                if (url.endsWith(".apk")){
                    //开始下载
                    UpdataUtil.getInstance((Activity)mContext).downLoad(url);
                }

            }
        });



        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        PackageManager manager = ((Activity) mContext).getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(((Activity) mContext).getPackageName(), 0);
            // The user agent gets " android_app/jyb/" and the app's versionName appended to the
            // default; if the package lookup fails, the default agent is kept unchanged.
            settings.setUserAgentString(settings.getUserAgentString() + " android_app/jyb/" + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        settings.setDomStorageEnabled(true);
        // The app cache is capped at 1024*1024*8 = 8,388,608 bytes and kept in the private
        // directory returned by getDir("cache").
        settings.setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = mContext.getDir("cache", Context.MODE_PRIVATE).getPath();
        settings.setAppCachePath(appCachePath);
        settings.setAppCacheEnabled(true);

        // Media does not start until the user interacts with the page.
        settings.setMediaPlaybackRequiresUserGesture(true);
    }

    //WebViewClient
    private void initWebViewClient() {
        setWebViewClient(new WebViewClient() {
            // 用来处理页面跳转时需要用到的业务逻辑
            //此方法会在 webView 跳转到新的 url 时被调用。返回 true 表示不处理，即WebView不跳转；返回 false 表示由WebView处理url 跳转事件。
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // The request-based overload uses the listener only from API 21 and hands it the
                // URL as a string, so both overloads end in the same listener method.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && null != onWebViewListener) {
                    return onWebViewListener.shouldOverrideUrlLoading(webView, request.getUrl().toString());
                }
                return super.shouldOverrideUrlLoading(webView, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (null != onWebViewListener) {
                    return onWebViewListener.shouldOverrideUrlLoading(view, url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (null != onWebViewListener) {
                    onWebViewListener.onPageFinished(view, url);
                }
                super.onPageFinished(view, url);
            }

            // 证书校验失败时取消加载
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            // HTTP error responses are ignored: no super call and no listener event.
            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Load errors are only logged with their code; the page is left as it is.
                Log.i("haix","&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&@@@@: "+error.getErrorCode());
            }
        });
    }

    private void initChromeClient() {
        setWebChromeClient(new WebChromeClient() {
            //回调方法提供进度
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // The cast to MyWebView holds because this client is installed on a MyWebView in
                // init.
                super.onProgressChanged(webView, newProgress);
                if (null != onWebViewListener) {
                    onWebViewListener.onProgressChanged((MyWebView) webView, newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // Kept so other code can read the page title later from webTitle.
                webTitle = title;
            }

            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
                //弹出提示窗，返回 true 时需要 jsResult.confirm() 关闭 js 弹窗
                new AlertDialog.Builder(mContext)
                        .setMessage(message)
                        .setNegativeButton("确定", null).create().show();
                // confirm is called at once, so the page's alert() returns while the dialog is
                // still on screen; the dialog only shows the message.
                jsResult.confirm();
                return true;
            }

            /**
             * js请求调用file选择框
             * @param mWebView
             * @param filePathCallback   回调
             * @param fileChooserParams  请求参数
             * @return
             */
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.i("haix", " HHHHHHHHH: " +fileChooserParams.getAcceptTypes()[0]);
                Log.i("haix", " HHHHHHHHH: " +fileChooserParams.getMode());
                Log.i("haix", " HHHHHHHHH: " +fileChooserParams.getTitle());
                if (null != onWebViewListener) {
                    boolean isCapture = fileChooserParams.isCaptureEnabled();
                    boolean multiple = fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                    if (fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0) {
                        if (fileChooserParams.getAcceptTypes().length == 1 && TextUtils.isEmpty(fileChooserParams.getAcceptTypes()[0])) {
                            onWebViewListener.openFileChooseProcess(new String[]{"*/*"}, isCapture, multiple, filePathCallback);
                        } else {
                            onWebViewListener.openFileChooseProcess(fileChooserParams.getAcceptTypes(), isCapture, multiple, filePathCallback);
                        }
                    } else {
                        onWebViewListener.openFileChooseProcess(new String[]{"*/*"}, isCapture, multiple, filePathCallback);
                    }

                }
                // Returning true tells the web view the chooser is handled here, so the listener
                // owns filePathCallback and must deliver a result to it.
                return true;
            }
        });
    }

    //弹出分享面板，把网页分享到微信
    public void doShare(String param) {
        // A null payload shows no panel.
        if (param == null) {
            return;
        }
        // A missing key gives a null string; imgUrl is only logged, and every share button uses
        // the bundled logo as its thumbnail.
        JSONObject jsonObject = (JSONObject) JSONObject.parse(param);
        String imgUrl = jsonObject.getString("imgUrl");
        final String url = jsonObject.getString("link");
        final String title = jsonObject.getString("title");
        final String text = jsonObject.getString("desc");
        Log.i("haix", "分享&&&&&&：  " + url + " ： " + title + " ： " + text + " ： " + imgUrl);
        View view = ((Activity) mContext).getLayoutInflater().inflate(R.layout.share, null);

        final BottomSheetDialog btmDialog = new BottomSheetDialog(mContext);
        btmDialog.setContentView(view);
        btmDialog.setCanceledOnTouchOutside(true);
        btmDialog.show();

        // The three share buttons build the same webpage message and differ only in scene: chat
        // session, timeline or favourites. Each one closes the sheet after sendReq.
        view.findViewById(R.id.weichat).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //chat
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = text;
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logo);//本地图片

                // The logo is converted to JPEG bytes because the message carries its thumbnail as
                // a byte array.
                msg.thumbData = bmpToByteArray(thumb);
                Log.i("haix","sssssssssssssss-: "+msg.thumbData);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The transaction is "webpage" followed by the current milliseconds, giving each
                // request its own id.
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                Log.i("haix","  req---------: "+req);
                ((BaseActivity) mContext).api.sendReq(req);
                btmDialog.cancel();
            }
        });
        view.findViewById(R.id.weichat_circle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                //title name
                msg.title = title;
                msg.description = text;
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

                msg.thumbData = bmpToByteArray(thumb);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                // Timeline scene posts the link to the user's moments feed rather than a chat.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                ((BaseActivity) mContext).api.sendReq(req);
                btmDialog.cancel();
            }
        });
        view.findViewById(R.id.weichat_fav).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);

                msg.title = title;
                msg.description = text;
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logo);//本地图片

                msg.thumbData = bmpToByteArray(thumb);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                // Favourite scene saves the link into the user's favourites.
                req.scene = SendMessageToWX.Req.WXSceneFavorite;
                ((BaseActivity) mContext).api.sendReq(req);
                btmDialog.cancel();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                btmDialog.cancel();
            }
        });
    }
    
    /**
     * Reads everything at the URL into memory in 1 KB chunks and then decodes it. Returns null on
     * an IOException, and decodeByteArray also gives null for bytes that are not an image. This is
     * network I/O, so calling it on the main thread raises NetworkOnMainThreadException.
     */
    public static Bitmap GetLocalOrNetBitmap(String url) {
        Bitmap bitmap = null;
        InputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new URL(url).openStream(), 1024);
            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, 1024);
            copy(in, out);
            // flush pushes the last buffered bytes (up to 1024) into dataStream; without it
            // toByteArray could miss the tail of the image.
            out.flush();
            byte[] data = dataStream.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Only the input is closed here; the in-memory output streams hold no system
            // resources.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //main method  copy
    private static void copy(InputStream in, OutputStream out)
            throws IOException {
        byte[] b = new byte[1024];
        int read;
        // read returns -1 at end of stream, and only the count actually read is written, so a
        // final partial chunk is copied without stale bytes.
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    public static byte[] bmpToByteArray(final Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100 keeps the most detail but drops any transparency, since JPEG has no
        // alpha channel.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    private String buildTransaction(final String type) {
        // With a null type only the number is used; two calls in the same millisecond get the same
        // value.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
    /**
     * One receiver for the events this view forwards. The return value of shouldOverrideUrlLoading
     * goes straight back to the web view, where true means the web view does not load that URL
     * itself.
     */
    public interface OnWebViewListener {
        boolean shouldOverrideUrlLoading(WebView webView, String url);

        void onPageFinished(WebView view, String url);

        void onProgressChanged(MyWebView webView, int newProgress);

        void openFileChooseProcess(String[] acceptTypes, boolean isCapture, boolean multiple, ValueCallback<Uri[]> filePathCallback);
    }

    public void setOnWebViewListener(OnWebViewListener listener) {
        // Only one listener is held; a new call replaces the previous one, and null stops all
        // forwarding.
        this.onWebViewListener = listener;
    }
}
