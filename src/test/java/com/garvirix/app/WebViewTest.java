/*
 * Checks how WebViewActivity routes pages. A page name with a native screen starts that screen and
 * closes. A web path loads the stub's page with the session token, and each module link on the
 * stub's dashboard is handed to its screen in SCREENS. A scan result reaches the sale page's
 * address.
 */
package com.garvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Job 3: tiles and links reach native screens or the server's pages; scan-to-sale. */
public class WebViewTest extends ShopCase {

    private WebViewActivity open(String page, boolean scan) {
        return start(WebViewActivity.class, new Intent(ctx, WebViewActivity.class).putExtra("page", page).putExtra("scan", scan));
    }

    /**
     * The web view is the second child of the screen's root layout.
     */
    private static WebView web(Activity a) { return (WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1); }

    @Test public void aTilePathOpensItsNativeScreen() {
        session("admin");
        WebViewActivity a = open("purchase", false);
        assertEquals(PurchaseActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void aWebPathLoadsTheServersPageAndItsLinksReachEveryModule() throws Exception {
        session("admin");
        WebViewActivity a = open("dashboard", false);
        WebView w = web(a);
        String url = shadowOf(w).getLastLoadedUrl();
        assertTrue(url, url.startsWith(stub.url() + "/dashboard?token="));
        InputStream in = new URL(url).openStream();
        String html = new String(in.readAllBytes(), "UTF-8");
        // Matches each href="/name"; the stub's dashboard page writes one such link for every
        // entry of its MODULES.
        Matcher m = Pattern.compile("href=\"/(\\w+)\"").matcher(html);
        int n = 0;
        while (m.find()) {
            assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, stub.url() + "/" + m.group(1)));
            assertEquals(WebViewActivity.SCREENS.get(m.group(1)).getName(), next(a).getComponent().getClassName());
            n++;
        }
        // Every link must be routed and the counts must match, so SCREENS and the stub's module
        // list agree one for one.
        assertEquals(WebViewActivity.SCREENS.size(), n);
        // A path with a query, such as the mobile stock tab, is not taken over and stays in the
        // web view.
        assertTrue(!shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, stub.url() + "/m?tab=stock"));
    }

    @Test public void aScannedCodeReachesTheSalePage() {
        session("admin");
        WebViewActivity a = open("m?tab=sale&scan=1", true);
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        ScanActivity s = start(ScanActivity.class, scan);
        s.new Sink().done("6901234567892");
        until(s::isFinishing);
        // The scanner's result is handed back by hand, because Robolectric does not deliver it
        // itself.
        shadowOf(a).receiveResult(scan, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        String url = shadowOf(web(a)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(stub.url() + "/m?tab=sale&scan=1&code=6901234567892&token="));
    }
}
