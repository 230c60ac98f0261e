package com.garvirix.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 原生扫码页。
 *
 * 用 WebView 打开 assets 里的 scanner.html，H5 扫到码后通过
 * NativeScanner.done(code) 回调本类，用 setResult 把码交回调用方。
 *
 * 默认走 https://appassets.androidplatform.net/scanner.html（请求被拦下，
 * 从 assets 读取），主页面加载出错时退回 file:// 本地加载。
 */
public class ScanActivity extends Activity {

    private static final String VHOST = "appassets.androidplatform.net";
    private static final String REMOTE = "https://" + VHOST + "/scanner.html";
    private static final String LOCAL = "file:///android_asset/scanner.html";

    private WebView webView;
    private boolean fellBack = false;

    /**
     * Can be called from the page's bridge thread (Sink.loadLocal) as well as from WebView
     * callbacks, so the load is posted to the UI thread.
     */
    private void loadLocal() {
        if (fellBack) return;
        fellBack = true;
        runOnUiThread(new Runnable() {
            @Override public void run() { if (webView != null) webView.loadUrl(LOCAL); }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which the Android window API requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        WebSettings st = webView.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        st.setAllowFileAccess(true);
        st.setAllowFileAccessFromFileURLs(true);
        st.setAllowUniversalAccessFromFileURLs(true);
        // Lets the page start the camera video stream without a user tap.
        st.setMediaPlaybackRequiresUserGesture(false);
        st.setUseWideViewPort(true);
        st.setLoadWithOverviewMode(true);
        st.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                if (u != null && VHOST.equals(u.getHost())) {
                    String p = u.getPath();
                    if (p == null || p.equals("/")) p = "/scanner.html";
                    // If the asset cannot be opened, asset returns null and WebView then makes the
                    // real network request for that URL.
                    return asset(p.substring(1));
                }
                return null;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadLocal();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Newer signature: only failures of the page itself trigger the fallback; failed
                // images or scripts are ignored.
                if (request != null && request.isForMainFrame()) {
                    loadLocal();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(new Runnable() {
                    @Override public void run() { request.grant(request.getResources()); }
                });
            }
        });

        // The page must call window.NativeScanner with this exact name.
        webView.addJavascriptInterface(new Sink(), "NativeScanner");

        // 关闭按钮（右上角悬浮）：点了就取消并退出。
        TextView closeBtn = new TextView(this);
        closeBtn.setText("✕");
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setTextSize(22);
        closeBtn.setGravity(Gravity.CENTER);
        // Translucent black keeps the white ✕ readable over the camera preview.
        closeBtn.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(dp(44), dp(44));
        cp.gravity = Gravity.TOP | Gravity.RIGHT;
        cp.topMargin = dp(18);
        cp.rightMargin = dp(14);
        closeBtn.setLayoutParams(cp);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setResult(Activity.RESULT_CANCELED); finish(); }
        });
        closeBtn.setClickable(true);

        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the WebView so it draws on top of it.
        root.addView(closeBtn);
        setContentView(root);

        // The page starts loading without waiting for the answer; onRequestPermissionsResult
        // reloads it after a grant.
        askCamera();
        webView.loadUrl(REMOTE);
    }

    /**
     * Converts dp to pixels with rounding, for example 45 at density 2.75 gives 123.75, rounded
     * to 124.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void askCamera() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 7 is the value onRequestPermissionsResult checks.
            requestPermissions(new String[]{ Manifest.permission.CAMERA }, 7);
        }
    }

    /**
     * The MIME type is picked by file extension, with octet-stream for anything else. no-store
     * keeps WebView from caching asset responses. An IOException, such as a missing file, returns
     * null.
     */
    private WebResourceResponse asset(String name) {
        try {
            InputStream is = getAssets().open(name);
            String mime = "application/octet-stream";
            if (name.endsWith(".html")) mime = "text/html";
            else if (name.endsWith(".js")) mime = "application/javascript";
            else if (name.endsWith(".css")) mime = "text/css";
            else if (name.endsWith(".png")) mime = "image/png";
            WebResourceResponse r = new WebResourceResponse(mime, "utf-8", is);
            Map<String, String> h = new HashMap<String, String>();
            h.put("Cache-Control", "no-store");
            r.setResponseHeaders(h);
            return r;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code == 7) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                // Reloading lets the page ask for the camera again now that the app holds the
                // permission.
                webView.reload();
            } else {
                Toast.makeText(this, "没给相机权限，扫码用不了", Toast.LENGTH_LONG).show();
            }
        }
    }

    /** H5 回调：扫到码 / 失败 / 取消 / 退回本地页。 */
    public class Sink {
        /**
         * Bridge methods run off the UI thread, so each one posts its work with runOnUiThread
         * before touching the activity.
         */
        @JavascriptInterface
        public void done(final String code) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    Intent r = new Intent();
                    r.putExtra("code", code);
                    setResult(Activity.RESULT_OK, r);
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void fail(final String msg) {
            runOnUiThread(new Runnable() {
                @Override public void run() { Toast.makeText(ScanActivity.this, msg, Toast.LENGTH_LONG).show(); }
            });
        }

        @JavascriptInterface
        public void cancel() {
            runOnUiThread(new Runnable() {
                @Override public void run() { setResult(Activity.RESULT_CANCELED); finish(); }
            });
        }

        @JavascriptInterface
        public void loadLocal() {
            ScanActivity.this.loadLocal();
        }
    }
}
