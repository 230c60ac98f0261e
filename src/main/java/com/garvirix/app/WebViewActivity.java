/*
 * Every tile of HomeActivity and every link of the server's pages comes through here. The extra
 * "page" is a path relative to the server (Api.server). A path named in SCREENS opens that module's
 * native screen; any other path is shown as the server's page in a WebView, with the session
 * token. With "scan" true, ScanActivity reads a code first and the sale page gets it as "code".
 * With no saved token the user is sent to LoginActivity first.
 */
package com.garvirix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;

/** 网页壳 + 模块入口：路径 → 原生页面，其余路径显示服务器网页；扫码开单。 */
public class WebViewActivity extends Activity {

    /** 路径 → 原生模块页（只此一处） */
    static final Map<String, Class<?>> SCREENS = new LinkedHashMap<>();
    static {
        // Keys are bare module names. openScreen strips the query and any leading slashes before
        // the lookup, so "/returns?mode=1" finds "returns".
        SCREENS.put("purchase", PurchaseActivity.class);
        SCREENS.put("products", ProductsActivity.class);
        SCREENS.put("production", ProductionNewActivity.class);
        SCREENS.put("report", ReportActivity.class);
        SCREENS.put("crm", CrmActivity.class);
        SCREENS.put("docs", DocsActivity.class);
        SCREENS.put("returns", ReturnsActivity.class);
        SCREENS.put("adjust", AdjustNewActivity.class);
        SCREENS.put("transfer", TransferNewActivity.class);
        SCREENS.put("stocktake", StocktakeActivity.class);
        SCREENS.put("pricelevels", PricelevelsActivity.class);
        SCREENS.put("payments", PaymentsActivity.class);
        SCREENS.put("expenses", ExpensesActivity.class);
        SCREENS.put("rebates", RebatesActivity.class);
        SCREENS.put("costcalc", CostcalcActivity.class);
        SCREENS.put("users", UsersActivity.class);
        SCREENS.put("oplogs", OplogsActivity.class);
        SCREENS.put("backup", BackupActivity.class);
        SCREENS.put("sysdocs", SysdocsActivity.class);
        SCREENS.put("ai", AiActivity.class);
        SCREENS.put("fs", FsActivity.class);
    }
    /**
     * This request code is used to match the scan's result in onActivityResult.
     */
    private static final int REQ_SCAN = 41;

    private WebView web;
    private String page;
    /**
     * askedLogin records that login was already offered once. started makes onResume do its
     * routing only once, because onResume runs again after login, after the scan and on any return
     * to this screen.
     */
    private boolean scan, askedLogin, started;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadTheme(this);
        Ui.paintSystemBars(this);
        Ui.installCrashGuard(this);
        page = getIntent().getStringExtra("page");
        // With no page extra, the path "m" is used.
        if (page == null) page = "m";
        scan = getIntent().getBooleanExtra("scan", false);
    }

    @Override protected void onResume() {
        super.onResume();
        if (started) return;
        // The first resume without a token opens LoginActivity. If the user comes back still
        // without a token, the second resume finishes this screen.
        if (Api.token(this).isEmpty()) {
            // 第一次没登录 → 去登录；登录页返回仍没 token（用户放弃）→ 关掉本页
            if (askedLogin) { finish(); return; }
            askedLogin = true;
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        started = true;
        // When a native module opens, this shell closes, so Back goes past it to the screen that
        // sent the user here.
        if (openScreen(page)) { finish(); return; }
        showWeb();
        // When scanning, the page is loaded only from onActivityResult, once the code is known.
        if (scan) startActivityForResult(new Intent(this, ScanActivity.class), REQ_SCAN);
        else load(page);
    }

    /** 路径（去掉 ? 后的参数）在 SCREENS 里就开原生页 */
    private boolean openScreen(String path) {
        String p = path.split("\\?")[0];
        while (p.startsWith("/")) p = p.substring(1);
        Class<?> target = SCREENS.get(p);
        if (target == null) return false;
        Intent it = new Intent(this, target);
        // The "x:/?" prefix builds a hierarchical Uri just so the query can be parsed. Each
        // parameter becomes a String extra; for example, "returns?mode=1" gives the extra mode =
        // "1".
        Uri q = Uri.parse("x:/?" + (path.contains("?") ? path.substring(path.indexOf('?') + 1) : ""));
        for (String k : q.getQueryParameterNames()) it.putExtra(k, q.getQueryParameter(k));
        startActivity(it);
        return true;
    }

    private void showWeb() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.bg);
        root.addView(PageKit.header(this, "示例进销存"));
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // The trailing slash makes the substring below a relative path, which is the form
        // openScreen expects.
        final String base = Api.server(this) + "/";
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 站内链接：模块路径开原生页，其它留在本页；站外链接不打开
                if (url == null || !url.startsWith(base)) return true;
                return openScreen(url.substring(base.length()));
            }
        });
        root.addView(web, Ui.lp(-1, 0, 1));
        setContentView(root);
    }

    private void load(String path) {
        // The token travels as a query parameter, joined with "&" when the path already has a
        // query. For example, "m" becomes server + "/m?token=" plus the encoded token.
        String url = Api.server(this) + "/" + path + (path.contains("?") ? "&" : "?") + "token=" + Uri.encode(Api.token(this));
        web.loadUrl(url);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_SCAN) return;
        // A cancelled scan, or one that returns no code, still loads the page, just without
        // "code".
        String code = res == RESULT_OK && data != null ? data.getStringExtra("code") : null;
        load(code == null ? page : page + (page.contains("?") ? "&" : "?") + "code=" + Uri.encode(code));
    }
}
