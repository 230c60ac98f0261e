/*
 * Hosts the business report screen. It builds a header and a scrollable body, hands the body to
 * ReportUi.load to fetch and fill, and gets the outcome back through the callback to decide
 * whether to toast or redirect to login.
 */
package com.garvirix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

/** 经营报表：月度/畅销商品/大客户/应收账龄。渲染在 ReportUi，这里只负责独立顶栏 + 滚动容器。 */
public class ReportActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadTheme(this);
        Ui.paintSystemBars(this);
        Ui.installCrashGuard(this);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.bg);
        root.addView(PageKit.header(this, "经营报表"));
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 24));
        sv.addView(body, Ui.lp(-1, -2));
        root.addView(sv, Ui.lp(-1, 0, 1f));
        setContentView(root);

        // Called after setContentView, so the placeholder and results land in an attached view.
        ReportUi.load(this, body, new ReportUi.Cb() {
            @Override public void done(String err) { toastErr(err); }
        });
    }

    /**
     * null means success and shows nothing. The expired marker redirects to login without a toast.
     * Other errors are toasted on top of the inline message ReportUi already placed in the body.
     */
    private void toastErr(String m) {
        if (m == null || "__EXPIRED__".equals(m)) {
            if ("__EXPIRED__".equals(m)) { startActivity(new Intent(this, LoginActivity.class)); finish(); }
            return;
        }
        Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }
}
