/*
 * Opens a single web page in a WebViewFragment, built from the url, param, pdfUrl and pdfName
 * intent extras, and puts it in the activity_main container. A visible close button asks the page
 * to run blankWebViewFinish and then finishes, and the share button sends the current URL and page
 * title to the web view's doShare as JSON. The WeChat API is created and registered here, like in
 * MainActivity.
 */
package com.dorteria.jyb;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.ValueCallback;

import pub.devrel.easypermissions.EasyPermissions;

public class BlankWebViewActivity extends BaseActivity {
    private ImageButton share;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // getExtras returns null when the intent carries no extras, so this activity must be
        // started with at least these keys present.
        String url = getIntent().getExtras().getString("url");
        String param = getIntent().getExtras().getString("param");
        String pdfName = getIntent().getExtras().getString("pdfName");
        String pdfUrl = getIntent().getExtras().getString("pdfUrl");
        ImageButton close = findViewById(R.id.close);
        this.share = findViewById(R.id.share);
        close.setVisibility(View.VISIBLE);
        // Share reads mWebViewFragment when clicked. That field is assigned later in onCreate, so
        // it is already set by the time any click can arrive.
        this.share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JSONObject postObejct = new JSONObject();
                postObejct.put("title", "示例最新活动");
                postObejct.put("link", BlankWebViewActivity.this.mWebViewFragment.currentUrl);
                Log.i("AppLog", "aa: " + BlankWebViewActivity.this.mWebViewFragment.getWebView().webTitle);
                // The page title becomes the share description, while the title field is a fixed
                // string.
                postObejct.put("desc", BlankWebViewActivity.this.mWebViewFragment.getWebView().webTitle);
                postObejct.put("imgUrl", "https://test.portal.example/static/logo.jpg");
                BlankWebViewActivity.this.mWebViewFragment.getWebView().doShare(postObejct.toJSONString());
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The page's blankWebViewFinish is only requested and its result is ignored.
                    // Because the exception is caught, finish below runs even if the web view call
                    // throws.
                    BlankWebViewActivity.this.mWebViewFragment.getWebView().evaluateJavascript("javascript:blankWebViewFinish()", new ValueCallback<String>() {
                        public void onReceiveValue(String value) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                BlankWebViewActivity.this.finish();
            }
        });
        this.mWebViewFragment = WebViewFragment.newInstance(url, param, pdfUrl, pdfName);
        // The fragment is tagged "f1", the same tag MainActivity uses for its main web fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, this.mWebViewFragment, "f1").commit();
        this.api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER", false);
        this.api.registerApp("WECHAT_REGISTER_APP_ID_PLACEHOLDER");
    }

    /**
     * Called before onCreate has found the button, this does nothing. show is unboxed, so a null
     * argument would throw.
     */
    public void showShareButton(Boolean show) {
        if (this.share != null) {
            if (show) {
                this.share.setVisibility(View.VISIBLE);
            } else {
                this.share.setVisibility(View.GONE);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets EasyPermissions deliver its grant and deny callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
