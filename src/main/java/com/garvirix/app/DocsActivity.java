/*
 * Admin-only page that lists recent sales orders and inbound (purchase) orders under two tabs,
 * with search and a per-order detail dialog that can print. onCreate builds the view tree and
 * calls load, which sends two independent requests; each reply replaces its array and calls paint.
 * paint rebuilds the whole list from mode, the search text and the matching array, so a tab click
 * or a keystroke only redraws and never fetches again. A row tap calls detail, which fetches one
 * order and passes it to showDetail to show in a dialog.
 */
package com.garvirix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

// 单据中心：销售单 / 入库单 合在一页，管理员用。
// 销售单明细的数量按 unit_ratio 换算后展示。
public class DocsActivity extends Activity {
    /**
     * Cleared and refilled on every paint call; it holds the order card and the footer hint.
     */
    private LinearLayout listBox;
    private EditText kw;
    private int mode = 0;                 // 0=销售单 1=入库单
    private JSONArray sales = new JSONArray();
    private JSONArray purchases = new JSONArray();
    /**
     * Only the sales reply sets this, so until that reply arrives the list shows the loading text
     * even if purchases already came back.
     */
    private boolean loaded = false;
    private TextView tab0, tab1;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The admin check runs before any view exists, and the return stops onCreate after finish
        // so no layout or request is built.
        if (!Api.isAdmin(this)) { Toast.makeText(this, "仅管理员可用", Toast.LENGTH_SHORT).show(); finish(); return; }
        Ui.loadTheme(this); Ui.paintSystemBars(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.bg);
        // 顶栏
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 10));
        TextView back = Ui.text(this, "‹ 返回", 15, Ui.brand, true);
        back.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        TextView title = Ui.text(this, "单据中心", 18, Ui.ink, true);
        top.addView(back); top.addView(title);
        root.addView(top, Ui.lp(-1, -2));
        // tab
        LinearLayout tabs = new LinearLayout(this); tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 4));
        tab0 = tabBtn(0, "销售单"); tab1 = tabBtn(1, "入库单");
        // Both tabs use weight 1 with zero width, so they split the row evenly; the second tab
        // gets a 10dp left gap.
        tabs.addView(tab0, Ui.lp(0, -2, 1)); LinearLayout.LayoutParams lp1 = Ui.lp(0, -2, 1); lp1.setMargins(Ui.dp(this, 10), 0, 0, 0); tabs.addView(tab1, lp1);
        root.addView(tabs);
        // 搜索
        kw = Ui.input(this, "搜客户 / 供应商 / 日期 / 单号", 14);
        root.addView(kw, Ui.lpm(this, -1, -2, 16, 0, 16, 4));
        // Every text change rebuilds the list at once, without any delay, by calling paint.
        kw.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c2, int d) {}
            public void onTextChanged(CharSequence s, int a, int c2, int d) {}
            public void afterTextChanged(Editable s) { paint(); }
        });
        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 24));
        wrap.addView(listBox); sv.addView(wrap, Ui.lp(-1, -2));
        root.addView(sv, Ui.lp(-1, 0, 1));
        setContentView(root);
        // Both calls must come after tab0, tab1, kw and listBox are assigned, because paintTabs
        // and paint read those fields.
        paintTabs();
        load();
    }

    private TextView tabBtn(final int m, String label) {
        TextView t = Ui.text(this, label, 13.5f, Ui.ink2, true); t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this, 10), Ui.dp(this, 9), Ui.dp(this, 10), Ui.dp(this, 9));
        // Switching tabs only changes mode and redraws from the arrays already loaded; it sends no
        // request.
        t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { mode = m; paintTabs(); paint(); } });
        return t;
    }
    private void paintTabs() {
        tab0.setTextColor(mode == 0 ? Color.WHITE : Ui.ink2); tab0.setBackground(Ui.card(this, mode == 0 ? Ui.brand : Ui.surface, 12));
        tab1.setTextColor(mode == 1 ? Color.WHITE : Ui.ink2); tab1.setBackground(Ui.card(this, mode == 1 ? Ui.brand : Ui.surface, 12));
    }

    private void load() {
        Api.get(this, "/api/sales", new Api.Cb() {
            // A reply without an items array becomes an empty array, so paint can loop over it
            // without a null check.
            public void ok(JSONObject j) { JSONArray a = j.optJSONArray("items"); sales = a == null ? new JSONArray() : a; loaded = true; paint(); }
            public void err(String m) { toastErr(m); }
        });
        Api.get(this, "/api/purchases", new Api.Cb() {
            public void ok(JSONObject j) { JSONArray a = j.optJSONArray("items"); purchases = a == null ? new JSONArray() : a; paint(); }
            public void err(String m) { toastErr(m); }
        });
    }

    private void paint() {
        listBox.removeAllViews();
        if (!loaded) { TextView t = Ui.text(this, "正在读单据…", 13.5f, Ui.faint, false); t.setGravity(Gravity.CENTER); t.setPadding(0, Ui.dp(this, 40), 0, 0); listBox.addView(t); return; }
        final JSONArray src = mode == 0 ? sales : purchases;
        String q = kw.getText().toString().trim();
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.card(this, Ui.surface, 16)); card.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
        int shown = 0;
        for (int i = 0; i < src.length(); i++) {
            final JSONObject e = src.optJSONObject(i);
            if (e == null) continue;
            String name = mode == 0 ? e.optString("customer_name", "零售") : e.optString("supplier_name", "无供应商");
            // An order is kept if the trimmed query occurs as a plain substring in the shown name,
            // the date, or the id written in decimal; for example q "12" matches id 112 or a date
            // containing "12". An empty query keeps every order.
            if (!q.isEmpty() && name.indexOf(q) < 0 && e.optString("date", "").indexOf(q) < 0 && String.valueOf(e.optInt("id")).indexOf(q) < 0) continue;
            shown++;
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(this, 12), Ui.dp(this, 11), Ui.dp(this, 12), Ui.dp(this, 11));
            LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setLayoutParams(Ui.lp(0, -2, 1));
            String sub;
            // Sales orders show only voided or shipped; purchase orders check voided first, then
            // verified, so a voided order reads voided even if it was verified.
            if (mode == 0) sub = e.optInt("voided", 0) == 1 ? "已作废" : "已出库";
            else sub = e.optInt("voided", 0) == 1 ? "已作废" : (e.optInt("verified", 0) == 1 ? "已验收" : "待验收");
            info.addView(Ui.text(this, name + " · " + (mode == 0 ? "XS-" : "RK-") + e.optInt("id"), 14, Ui.ink, true));
            TextView sb = Ui.text(this, e.optString("date", "") + " · " + e.optInt("item_count", 0) + " 项 · " + sub, 12, Ui.sub, false);
            sb.setPadding(0, Ui.dp(this, 3), 0, 0); info.addView(sb);
            row.addView(info);
            // Voided orders show their amount in the faint colour.
            row.addView(Ui.text(this, "¥" + Ui.money(e.optDouble("total_amount", 0)), 14, e.optInt("voided", 0) == 1 ? Ui.faint : Ui.ink, true));
            // The listener reads the mode field when it is clicked, which still matches this row
            // because any tab change repaints the list first.
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { detail(mode, e.optInt("id")); } });
            card.addView(row);
        }
        // Shown whenever no row passes the filter, including when the source array is empty.
        if (shown == 0) {
            TextView em = Ui.text(this, src.length() > 0 ? "没找到这张单" : "还没有单据", 13.5f, Ui.faint, false);
            em.setGravity(Gravity.CENTER); em.setPadding(0, Ui.dp(this, 30), 0, Ui.dp(this, 30)); card.addView(em);
        }
        listBox.addView(card);
        TextView hint = Ui.text(this, "最近 200 张 · 点单据看明细、打印", 11.5f, Ui.faint, false);
        hint.setGravity(Gravity.CENTER); hint.setPadding(0, Ui.dp(this, 14), 0, 0); listBox.addView(hint);
    }

    private void detail(final int m, int id) {
        Api.get(this, (m == 0 ? "/api/sales/detail" : "/api/purchases/detail") + "?id=" + id, new Api.Cb() {
            // A reply without an id field counts as an order that cannot be read, and no dialog
            // opens.
            public void ok(JSONObject j) { if (!j.has("id")) { Toast.makeText(DocsActivity.this, "读不到这张单", Toast.LENGTH_SHORT).show(); return; } showDetail(m, j); }
            public void err(String msg) { toastErr(msg); }
        });
    }

    private void showDetail(final int m, final JSONObject j) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 4));
        // The header joins the date and the party name, then the warehouse name only for purchase
        // orders that have one, then a voided marker.
        String head = j.optString("date", "") + " · " + (m == 0 ? j.optString("customer_name", "零售") : j.optString("supplier_name", "无供应商"))
                   + (m == 1 && !j.optString("warehouse_name", "").isEmpty() ? " · " + j.optString("warehouse_name") : "")
                   + (j.optInt("voided", 0) == 1 ? " · 已作废" : "");
        box.addView(Ui.text(this, head, 12.5f, Ui.sub, false));
        JSONArray items = j.optJSONArray("items");
        // The total comes from the server field, not from adding up the line totals below.
        double total = j.optDouble("total_amount", 0);
        if (items != null) for (int k = 0; k < items.length(); k++) {
            JSONObject it = items.optJSONObject(k); if (it == null) continue;
            String ln; double lt;
            if (m == 0) {
                // 按 unit_ratio 换算展示：数量 qty÷ratio，单价 sale_price×ratio；行小计仍为 qty×sale_price
                double ratio = it.optDouble("unit_ratio", 0);
                double qDisp = ratio > 1 ? it.optDouble("qty", 0) / ratio : it.optDouble("qty", 0);
                double pDisp = ratio > 1 ? it.optDouble("sale_price", 0) * ratio : it.optDouble("sale_price", 0);
                ln = Ui.qty(qDisp) + " × ¥" + Ui.money(pDisp) + (it.optString("unit_name", "").isEmpty() ? "" : " · " + it.optString("unit_name"));
                // The line total uses the raw qty and price, so the conversion above changes only
                // the text and never the amount.
                lt = it.optDouble("qty", 0) * it.optDouble("sale_price", 0);
            } else {
                // Purchase lines show qty in the row's own unit text and cost_price, with no ratio
                // conversion, plus the batch number when there is one.
                ln = Ui.qty(it.optDouble("qty", 0)) + " " + it.optString("unit", "") + " × ¥" + Ui.money(it.optDouble("cost_price", 0))
                   + (it.optString("batch_no", "").isEmpty() ? "" : " · 批号 " + it.optString("batch_no"));
                lt = it.optDouble("qty", 0) * it.optDouble("cost_price", 0);
            }
            LinearLayout row = new LinearLayout(this); row.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            TextView tl = Ui.text(this, it.optString("product_name", "") + "\n" + ln, 13.5f, Ui.ink2, false);
            tl.setLayoutParams(Ui.lp(0, -2, 1));
            row.addView(tl); row.addView(Ui.text(this, "¥" + Ui.money(lt), 13.5f, Ui.ink, true));
            box.addView(row);
        }
        TextView tot = Ui.text(this, "合计 ¥" + Ui.money(total), 19, Ui.ink, true); tot.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 4)); box.addView(tot);
        if (m == 0) {
            // Only sales orders show a payment line.
            double pre = j.optDouble("paid_upfront", 0);
            // Paid is compared to the total with a 0.01 tolerance: total 100 and paid 99.995 reads
            // fully paid, paid 40 reads paid ¥40, and paid 0 reads fully on credit.
            box.addView(Ui.text(this, pre > 0 ? (pre >= total - 0.01 ? "已收清" : "已收 ¥" + Ui.money(pre)) : "全额挂账", 12.5f, pre >= total - 0.01 ? Ui.green : Ui.red, false));
        }
        AlertDialog.Builder db = new AlertDialog.Builder(this).setTitle(m == 0 ? "销售单详情" : "入库单详情").setView(PageKit.dlgView(this, box)).setNegativeButton("关闭", null);
        // Both print buttons pass the order id from the detail reply, with "sale" or "purchase"
        // chosen by the tab the dialog was opened from.
        if (m == 0) db.setPositiveButton("打印", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { PageKit.printDoc(DocsActivity.this, "sale", j.optInt("id")); } });
        else db.setPositiveButton("打印", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { PageKit.printDoc(DocsActivity.this, "purchase", j.optInt("id")); } });
        db.show();
    }

    private void toastErr(String msg) {
        // The sentinel message sends the user to the login screen and closes this page instead of
        // showing a toast; other messages appear as a long toast.
        if ("__EXPIRED__".equals(msg)) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
