/*
 * Shows a server-rendered document in a WebView under a small toolbar and turns it into output in
 * two ways: cropping the paper area into a PNG that is saved and handed to a share chooser, or
 * passing the page to the Android print framework. The page controls readiness by calling the
 * injected Bridge, which sets the ready flag and lights up the buttons; both buttons do nothing
 * until then. Both flows talk to the page through evaluateJavascript calls on an APPDOCS object,
 * which supplies the paper rectangle or prepares for printing, and which is cleared afterwards.
 * The printing flag blocks repeat taps while a print is in progress, and every exit path resets
 * it. When no print service exists, the print path falls back to the share path.
 */
package com.garvirix.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * 打印预览页：加载打印页面，提供两种出单方式：
 *   - 「发送」→ 截取纸张区域存相册并调起系统分享；
 *   - 「打印」→ 调起系统打印（没有打印服务时改走发送）。
 */
public class PrintPreviewActivity extends Activity {

    private WebView web;
    /**
     * Set only by Bridge.ready and cleared by Bridge.fail; both toolbar buttons ignore taps while
     * it is false.
     */
    private boolean ready = false;
    /**
     * True from the moment a print request starts until the print job finishes or fails, so a
     * second tap cannot start an overlapping job.
     */
    private boolean printing = false;
    private TextView printBtn, shareBtn;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Ui.loadTheme(this);
        Ui.paintSystemBars(this);
        // Missing extras become an empty string, id defaults to 0, and the token defaults to empty
        // when none is stored in the "jxc" preferences.
        String kind = getIntent().getStringExtra("kind") == null ? "" : getIntent().getStringExtra("kind");
        int id = getIntent().getIntExtra("id", 0);
        String batch = getIntent().getStringExtra("batch") == null ? "" : getIntent().getStringExtra("batch");
        String token = getSharedPreferences("jxc", MODE_PRIVATE).getString("token", "");

        /* 顶部工具条：返回 + [发送] + [打印] */
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackgroundColor(Ui.bg);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 10));

        TextView back = Ui.text(this, "‹ 返回", 15, Ui.brand, true);
        back.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        TextView title = Ui.text(this, "打印预览", 18, Ui.ink, true);
        title.setLayoutParams(Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        /* 「发送」= 截图存相册 + 调系统分享 */
        shareBtn = mkBtn("发送", Ui.sub);
        // The button is built dim (translucent text on Ui.sub) and only gets its active colours
        // when the page calls Bridge.ready.
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!ready || printing) return;
                shareDoc();
            }
        });
        LinearLayout.LayoutParams lpS = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpS.setMargins(0, 0, Ui.dp(this, 8), 0);
        shareBtn.setLayoutParams(lpS);

        /* 「打印」= 调起系统打印 */
        printBtn = mkBtn("打 印", Ui.sub);
        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!ready || printing) return;
                doPrint();
            }
        });

        top.addView(back); top.addView(title); top.addView(shareBtn); top.addView(printBtn);
        wrap.addView(top);

        TextView tip = Ui.text(this, "发送=存相册分享图片（手机打印推荐用这个） · 打印=调起系统打印（需打印服务）", 11.5f, Ui.faint, false);
        tip.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 16), Ui.dp(this, 6));
        wrap.addView(tip);

        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        web.setBackgroundColor(Color.TRANSPARENT);
        // Exposes Bridge to page scripts as window.Android.
        web.addJavascriptInterface(new Bridge(), "Android");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets links under the app's own host load inside this WebView;
                // any other URL returns true and is dropped without opening anything.
                if (url != null && url.startsWith(Api.server(PrintPreviewActivity.this))) return false;
                return true;
            }
        });
        wrap.addView(web, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(wrap);

        // A non-empty batch selects mode=ccp with the URL-encoded batch; otherwise mode=doc
        // carries kind and id. For example, kind "sale" and id 12 give
        // "?mode=doc&kind=sale&id=12&token=…&t=…", and the millisecond timestamp makes every load
        // a distinct URL.
        String mode = batch.isEmpty() ? ("&kind=" + kind + "&id=" + id) : ("&batch=" + Uri.encode(batch));
        String url = Api.server(this) + "/m/printshell.html?mode=" + (batch.isEmpty() ? "doc" : "ccp") + mode
                + "&token=" + Uri.encode(token) + "&t=" + System.currentTimeMillis();
        web.loadUrl(url);
    }

    /** 工具条按钮（圆角卡片背景） */
    private TextView mkBtn(String label, int bg) {
        // All buttons start with translucent white text, which reads as disabled until
        // Bridge.ready repaints them.
        TextView b = Ui.text(this, label, 14.5f, 0x66FFFFFF, true);
        b.setBackground(Ui.card(this, bg, 12));
        b.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        return b;
    }

    /** 「发送」：把页面中的纸张区域截图保存到相册 + 调起系统分享 */
    private void shareDoc() {
        // 先取出纸张 CSS rect（CSS 像素），再 WebView.draw 画整页，最后切出纸张区域
        web.evaluateJavascript("window.APPDOCS?APPDOCS.shareRect():''", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String json) {
                try {
                    // evaluateJavascript returns the result as a JSON string literal, so the outer
                    // quotes are stripped and escaped quotes and backslashes are undone. When
                    // APPDOCS is missing, the empty result makes the JSONObject constructor throw,
                    // and the catch reports it.
                    String raw = json != null ? json.replaceAll("^\"|\"$", "").replace("\\\"", "\"").replace("\\\\", "\\") : "";
                    JSONObject r = new JSONObject(raw);
                    double iw = r.optDouble("iw", web.getWidth());
                    // iw is the page's layout width; when it is absent, the view width is used and
                    // the scale is 1. Example: a view 1080 px wide and iw 360 give sc 3, so a rect
                    // x=10, y=50, w=340 becomes ox 30, oy 150, ow 1020.
                    double sc = web.getWidth() / iw;
                    int ox = (int) Math.max(0, r.optDouble("x", 0) * sc);
                    int oy = (int) Math.max(0, r.optDouble("y", 0) * sc);
                    // Width and height are clamped so the crop never runs past the right or bottom
                    // edge of the rendered bitmap, and the offsets are clamped at 0 on the left
                    // and top.
                    int ow = (int) Math.min(web.getWidth() - ox, r.optDouble("w", 0) * sc);
                    int oh = (int) Math.min(web.getHeight() - oy, r.optDouble("h", 0) * sc);
                    if (ow <= 0 || oh <= 0) throw new Exception("纸张区域无效");
                    Bitmap full = Bitmap.createBitmap(web.getWidth(), web.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(full);
                    // Only the visible WebView area is drawn, so paper that is scrolled out of
                    // view is not captured.
                    web.draw(c);
                    Bitmap docOnly = Bitmap.createBitmap(full, ox, oy, ow, oh);
                    full.recycle();
                    String name = "示例商行单据_" + System.currentTimeMillis() + ".png";
                    Uri uri = savePng(docOnly, name);
                    if (uri == null) { Toast.makeText(PrintPreviewActivity.this, "保存失败", Toast.LENGTH_SHORT).show(); return; }
                    Toast.makeText(PrintPreviewActivity.this, "已存到相册（Pictures/示例商行）", Toast.LENGTH_SHORT).show();
                    // 调起系统分享
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/png");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.putExtra(Intent.EXTRA_SUBJECT, "示例商行单据");
                    // Lets the app chosen in the chooser read the saved image through the returned
                    // Uri.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(share, "发给客户"));
                } catch (Exception e) {
                    // Any failure, including an invalid paper area, ends here as a long toast, so
                    // nothing is shared.
                    Toast.makeText(PrintPreviewActivity.this, "发送失败：" + (e.getMessage() == null ? e.toString() : e.getMessage()), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /** PNG 类 Bitmap 存到 MediaStore（Android 10+）返回可分享 Uri；
     *  老版本退化到 App 缓存并返回 ShareProvider 的 content:// URI。 */
    private Uri savePng(Bitmap bmp, String displayName) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bytes = bos.toByteArray();
            // On API 29 and above, the image goes into the shared Pictures folder through
            // MediaStore. IS_PENDING is 1 while the bytes are written and is then cleared so the
            // image becomes visible. Any exception returns null, which the caller shows as a save
            // failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/示例商行");
                v.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri u = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                if (u == null) return null;
                try (OutputStream os = getContentResolver().openOutputStream(u)) { os.write(bytes); }
                catch (Exception e) { getContentResolver().delete(u, null, null); throw e; }
                v.clear(); v.put(MediaStore.Images.Media.IS_PENDING, 0);
                getContentResolver().update(u, v, null, null);
                return u;
            } else {
                // Below API 29, the PNG is written to a "share" subfolder of the app cache and
                // returned as a ShareProvider content Uri.
                File dir = new File(getCacheDir(), "share");
                if (!dir.exists()) dir.mkdirs();
                File out = new File(dir, displayName);
                try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(bytes); }
                return ShareProvider.uri(out);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets printing before the asynchronous page call, so repeat taps are blocked until one of the
     * reset paths runs.
     */
    private void doPrint() {
        if (web == null) return;
        printing = true;
        Toast.makeText(this, "正在调起打印…", Toast.LENGTH_SHORT).show();
        // forPrint is expected to return a job name or a string starting with "ERR:". When APPDOCS
        // is absent, the script itself yields an ERR string, so the missing page is reported like
        // any other page error.
        web.evaluateJavascript("window.APPDOCS?String(APPDOCS.forPrint()):'ERR:页面未就绪'", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String value) {
                // Only the surrounding quotes are removed here. A null result becomes an empty job
                // name and still goes on to printing.
                String v = value == null ? "" : value.replaceAll("^\"|\"$", "");
                if (v.startsWith("ERR:")) {
                    printing = false;
                    // Shows the text after the four-character "ERR:" prefix, then asks the page to
                    // clear its print state.
                    Toast.makeText(PrintPreviewActivity.this, "打印失败：" + v.substring(4), Toast.LENGTH_LONG).show();
                    if (web != null) web.evaluateJavascript("window.APPDOCS&&APPDOCS.clear();", null);
                    return;
                }
                // Printing starts 200 ms later, queued on the WebView, with the job name the page
                // returned.
                web.postDelayed(new Runnable() { @Override public void run() { startSystemPrint(v); } }, 200);
            }
        });
    }

    private void startSystemPrint(final String jobName) {
        // 没有打印服务时不弹系统打印，直接改走「发送」
        if (!hasPrintFramework()) {
            printing = false;
            if (web != null) web.evaluateJavascript("window.APPDOCS&&APPDOCS.clear();", null);
            Toast.makeText(PrintPreviewActivity.this,
                    "本机没有可用的打印服务（鸿蒙等系统常精简），已帮您截图，可直接发给打印的同事/门店",
                    Toast.LENGTH_LONG).show();
            // The share runs 600 ms later and is skipped if the activity is finishing. The
            // printing flag is already cleared, so shareDoc's own guards are not involved because
            // it is called directly.
            web.postDelayed(new Runnable() { @Override public void run() { if (!isFinishing()) shareDoc(); } }, 600);
            return;
        }
        try {
            PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
            final PrintDocumentAdapter base = web.createPrintDocumentAdapter(jobName);
            // Forwards every callback to the WebView's own adapter. onFinish also resets printing
            // and clears the page on the UI thread, since the framework may call it elsewhere.
            PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
                @Override public void onStart() { base.onStart(); }
                @Override public void onLayout(PrintAttributes o, PrintAttributes n,
                                               CancellationSignal c, LayoutResultCallback cb, Bundle e) {
                    base.onLayout(o, n, c, cb, e);
                }
                @Override public void onWrite(PageRange[] r, ParcelFileDescriptor d,
                                              CancellationSignal c, WriteResultCallback cb) {
                    base.onWrite(r, d, c, cb);
                }
                @Override public void onFinish() {
                    base.onFinish();
                    runOnUiThread(new Runnable() { @Override public void run() {
                        printing = false;
                        if (web != null) web.evaluateJavascript("window.APPDOCS&&APPDOCS.clear();", null);
                    } });
                }
            };
            // The job is offered with A4 as the starting paper size.
            pm.print(jobName, adapter, new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
        } catch (Exception e) {
            // The same clean-up as the other failure paths, so the buttons work again after an
            // error.
            printing = false;
            if (web != null) web.evaluateJavascript("window.APPDOCS&&APPDOCS.clear();", null);
            Toast.makeText(this, "打印打不开（手机可能没装打印服务，可用「发送」存图分享）：" +
                    (e.getMessage() == null ? e.toString() : e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /** 探测设备是否装了可用打印框架，决定放不放系统打印面板。 */
    private boolean hasPrintFramework() {
        try {
            // Returns true as soon as any installed service answers the print-service action.
            Intent i = new Intent("android.printservice.PrintService");
            List<ResolveInfo> l = getPackageManager().queryIntentServices(i, 0);
            if (l != null && !l.isEmpty()) return true;
        } catch (Throwable ignore) {}
        try {
            // Falls back to checking for the print spooler package. If neither check succeeds, or
            // both throw, the result is false.
            getPackageManager().getPackageInfo("com.android.printspooler", 0);
            return true;
        } catch (Exception ignore) {}
        return false;
    }

    @Override
    protected void onDestroy() {
        // Blanks the page before destroying the WebView and nulls the field, so later callbacks
        // that check web != null do nothing.
        if (web != null) { web.loadUrl("about:blank"); web.destroy(); web = null; }
        super.onDestroy();
    }

    /**
     * JavascriptInterface methods are called off the UI thread, so each method hops to the UI
     * thread before touching fields or views.
     */
    private class Bridge {
        @JavascriptInterface
        public void ready() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    ready = true;
                    // Switches both buttons to white text on coloured cards, which is the only
                    // visual sign that they now respond.
                    if (printBtn != null) { printBtn.setTextColor(0xFFFFFFFF); printBtn.setBackground(Ui.card(PrintPreviewActivity.this, Ui.brand, 12)); }
                    if (shareBtn != null) { shareBtn.setTextColor(0xFFFFFFFF); shareBtn.setBackground(Ui.card(PrintPreviewActivity.this, Ui.teal, 12)); }
                }
            });
        }
        @JavascriptInterface
        public void toast(final String m) {
            runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(PrintPreviewActivity.this, m, Toast.LENGTH_SHORT).show(); } });
        }
        @JavascriptInterface
        public void fail(final String m) {
            // A load failure clears ready, so both buttons stop responding again even if the page
            // had already signalled ready.
            runOnUiThread(new Runnable() { @Override public void run() { ready = false; Toast.makeText(PrintPreviewActivity.this, "加载失败：" + m, Toast.LENGTH_LONG).show(); } });
        }
    }
}
