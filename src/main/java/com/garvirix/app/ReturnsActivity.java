/*
 * Shows sales returns and purchase returns in two tabs and lets the user open, print or void each
 * document. Both lists are fetched by load and cached in sList and pList. The shared mode field
 * decides which cached list paint draws. Tapping a row fetches the full record (detail) and shows
 * it in a dialog (showDetail); the void button asks again (confirmVoid) and, once the server
 * accepts, calls load so the voided mark appears. The ＋ button opens ReturnNewActivity with the
 * current mode, and onResume calls load again, so a newly saved return shows up on coming back.
 */
package com.garvirix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 退货单。
 *
 * 销售退货 = 货退回仓、应收冲减；采购退货 = 货退给供应商、应付冲减。
 * 看列表点进去看明细,可作废(库存和账款会回冲);要开新单→ReturnNewActivity。
 */
public class ReturnsActivity extends Activity {

    /**
     * Read at draw time by paint, by the row click handler and by the ＋ button, so changing it
     * must be followed by paintTabs and paint, as tabBtn does.
     */
    private int mode = 0; // 0销售退货 1采购退货
    /**
     * Cached item arrays from the last successful fetch. Each starts empty so paint can run before
     * any response arrives, and each is replaced whole on every fetch, never merged.
     */
    private JSONArray sList = new JSONArray();
    private JSONArray pList = new JSONArray();
    private LinearLayout listBox;
    private TextView tab0, tab1;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.loadTheme(this);
        Ui.paintSystemBars(this);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Ui.bg);

        // 顶栏：返回 · 退货单 · 新建
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 10));
        TextView back = Ui.text(this, "‹ 返回", 15, Ui.brand, true);
        back.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        TextView ttl = Ui.text(this, "退货单", 18, Ui.ink, true);
        // Zero width with weight 1 lets the title take all spare width, which pushes the ＋ button
        // to the right edge.
        ttl.setLayoutParams(Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView add = Ui.text(this, "＋ 新建", 14.5f, Color.WHITE, true);
        add.setBackground(Ui.card(this, Ui.brand, 12));
        add.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent it = new Intent(ReturnsActivity.this, ReturnNewActivity.class);
                // The new-return screen receives 0 or 1 here, so it opens on the same kind of
                // return as the visible tab.
                it.putExtra("mode", mode);
                startActivity(it);
            }
        });
        top.addView(back); top.addView(ttl); top.addView(add);
        page.addView(top);

        // tabs：销售退货 / 采购退货
        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 4));
        // Both tabs get zero width and weight 1 so they split the row equally; the second one adds
        // a 10dp left gap.
        tab0 = tabBtn(0, "销售退货"); tabs.addView(tab0, Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tab1 = tabBtn(1, "采购退货"); LinearLayout.LayoutParams p1 = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); p1.setMargins(Ui.dp(this, 10), 0, 0, 0); tabs.addView(tab1, p1);
        page.addView(tabs);

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 24));
        body.addView(listBox);
        sv.addView(body, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the scroll area fill whatever height the top bar and
        // tabs leave.
        page.addView(sv, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(page);
        // tab0 and tab1 are assigned above, and paintTabs dereferences them, so this call cannot
        // move earlier.
        paintTabs();
        // listBox stays empty until the first fetch callback calls paint; the empty-list
        // placeholder only appears after a response.
        load();
    }

    @Override
    protected void onResume() { super.onResume(); load(); }

    /**
     * Switching tabs only repaints from the cached arrays; no request is sent.
     */
    private TextView tabBtn(final int m, String label) {
        TextView t = Ui.text(this, label, 13.5f, Ui.ink2, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this, 10), Ui.dp(this, 9), Ui.dp(this, 10), Ui.dp(this, 9));
        t.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { mode = m; paintTabs(); paint(); }
        });
        return t;
    }

    private void paintTabs() {
        tab0.setTextColor(mode == 0 ? Color.WHITE : Ui.ink2);
        tab0.setBackground(Ui.card(this, mode == 0 ? Ui.brand : Ui.surface, 12));
        tab1.setTextColor(mode == 1 ? Color.WHITE : Ui.ink2);
        tab1.setBackground(Ui.card(this, mode == 1 ? Ui.brand : Ui.surface, 12));
    }

    /**
     * The two requests are independent. Each success replaces only its own array and repaints the
     * current tab, so the order in which the responses arrive does not matter. A reply without
     * "items" counts as an empty list. Only the sales request routes its errors to toastErr; an
     * error on the purchase request leaves pList unchanged with no message.
     */
    private void load() {
        Api.get(this, "/api/sales_returns", new Api.Cb() {
            public void ok(JSONObject d) { JSONArray a = d.optJSONArray("items"); sList = a == null ? new JSONArray() : a; paint(); }
            public void err(String msg) { toastErr(msg); }
        });
        Api.get(this, "/api/purchase_returns", new Api.Cb() {
            public void ok(JSONObject d) { JSONArray a = d.optJSONArray("items"); pList = a == null ? new JSONArray() : a; paint(); }
            public void err(String msg) { }
        });
    }

    private void paint() {
        // Clearing first keeps repeated paints (two fetches, tab switches) from stacking duplicate
        // cards.
        listBox.removeAllViews();
        final JSONArray list = mode == 0 ? sList : pList;
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.card(this, Ui.surface, 16));
        card.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));

        if (list.length() == 0) {
            TextView em = Ui.text(this, "暂无退货单，点右上「＋ 新建」", 13.5f, Ui.faint, false);
            em.setGravity(Gravity.CENTER);
            em.setPadding(0, Ui.dp(this, 26), 0, Ui.dp(this, 26));
            card.addView(em);
        }
        for (int i = 0; i < list.length(); i++) {
            final JSONObject r = list.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than drawn as blank rows.
            if (r == null) continue;
            // Display number, for example id 42 in sales mode gives "XT-00042" and in purchase
            // mode "CT-00042".
            final String no = (mode == 0 ? "XT-" : "CT-") + pad(r.optInt("id"));
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(this, 10), Ui.dp(this, 11), Ui.dp(this, 10), Ui.dp(this, 11));
            LinearLayout left = new LinearLayout(this);
            left.setOrientation(LinearLayout.VERTICAL);
            left.setLayoutParams(Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // A missing name falls back to a retail-customer label for sales or an
            // unrecorded-supplier label for purchases.
            left.addView(Ui.text(this, r.optString(mode == 0 ? "customer_name" : "supplier_name", mode == 0 ? "零售客户" : "未记供应商") + " · " + no, 14, Ui.ink, true));
            TextView sub = Ui.text(this, r.optString("date", "") + " · " + (mode == 0 ? "退回入库" : "退给供应商") + (r.optInt("voided", 0) == 1 ? " · 已作废" : ""), 12, Ui.sub, false);
            sub.setPadding(0, Ui.dp(this, 3), 0, 0);
            left.addView(sub);
            // The amount is always shown negative. A voided document (voided == 1) is greyed
            // instead of red.
            TextView amt = Ui.text(this, "-¥" + Ui.money(r.optDouble("total", 0)), 14, r.optInt("voided", 0) == 1 ? Ui.faint : Ui.red, true);
            row.addView(left); row.addView(amt);
            // r is captured per row. mode is read when the row is tapped, which matches the drawn
            // list because every tab switch repaints.
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { detail(mode, r.optInt("id")); } });
            card.addView(row);
        }
        listBox.addView(card);
        TextView tip = Ui.text(this, "销售退货 = 货退回仓、应收冲减；采购退货 = 货退给供应商、应付冲减", 11.5f, Ui.faint, false);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(0, Ui.dp(this, 14), 0, 0);
        listBox.addView(tip);
    }

    /**
     * Left-pads with zeros to five characters, for example 7 gives "00007". Ids with five or more
     * digits are returned unchanged.
     */
    private static String pad(int id) { String s = String.valueOf(id); while (s.length() < 5) s = "0" + s; return s; }

    private void detail(final int m, final int id) {
        // The endpoint depends on m and the id goes in the query string. A reply without an "id"
        // key is treated as not found, and a toast is shown instead of the dialog.
        Api.get(this, (m == 0 ? "/api/sales_returns/detail" : "/api/purchase_returns/detail") + "?id=" + id, new Api.Cb() {
            public void ok(JSONObject r) {
                if (!r.has("id")) { Toast.makeText(ReturnsActivity.this, "读不到这张单", Toast.LENGTH_SHORT).show(); return; }
                showDetail(m, r);
            }
            public void err(String msg) { toastErr(msg); }
        });
    }

    private void showDetail(final int m, final JSONObject r) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 4));
        // The header is the date, the party name and a voided mark. A purchase return without a
        // supplier shows a dash here, not the list's placeholder.
        box.addView(Ui.text(this, r.optString("date", "") + " · " + r.optString(m == 0 ? "customer_name" : "supplier_name", m == 0 ? "零售客户" : "—") + (r.optInt("voided", 0) == 1 ? " · 已作废" : ""), 12.5f, Ui.sub, false));
        JSONArray items = r.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                LinearLayout r2 = new LinearLayout(this);
                r2.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
                TextView l = Ui.text(this, it.optString("product_name", "") + "\n" + Ui.qty(it.optDouble("qty", 0)) + " × ¥" + Ui.money(it.optDouble("price", 0)), 13.5f, Ui.ink2, false);
                l.setLayoutParams(Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                // The line amount is computed here from qty × price, for example qty 2 at price
                // 3.5 gives 7. The total below is instead the server's "total" field, not a sum of
                // these rows.
                TextView a = Ui.text(this, "¥" + Ui.money(it.optDouble("qty", 0) * it.optDouble("price", 0)), 13.5f, Ui.ink, true);
                r2.addView(l); r2.addView(a);
                box.addView(r2);
            }
        }
        TextView tot = Ui.text(this, "合计 -¥" + Ui.money(r.optDouble("total", 0)), 19, Ui.red, true);
        tot.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 4));
        box.addView(tot);
        // The note line is added only when the note is non-blank after trimming.
        if (!r.optString("note", "").trim().isEmpty()) box.addView(Ui.text(this, "备注：" + r.optString("note", ""), 12.5f, Ui.sub, false));

        AlertDialog.Builder adb = new AlertDialog.Builder(this)
                .setTitle((m == 0 ? "销售退货 XT-" : "采购退货 CT-") + pad(r.optInt("id")))
                .setView(PageKit.dlgView(this, box))
                .setNeutralButton("打印", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // The print document type is "sreturn" or "preturn", chosen by the same m
                        // flag as the endpoints.
                        PageKit.printDoc(ReturnsActivity.this, m == 0 ? "sreturn" : "preturn", r.optInt("id"));
                    }
                })
                .setNegativeButton("关闭", null);
        // The void button is offered only while the record is not already voided.
        if (r.optInt("voided", 0) != 1) {
            adb.setPositiveButton("作废", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { confirmVoid(m, r.optInt("id")); }
            });
        }
        adb.show();
    }

    private void confirmVoid(final int m, final int id) {
        // This second dialog stands between tapping void and the POST, because voiding reverses
        // stock and balances. On success both lists are reloaded.
        new AlertDialog.Builder(this)
                .setTitle("作废退货单")
                .setMessage("作废后库存和账款会回冲，确定作废这张退货单？")
                .setPositiveButton("确定作废", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        Api.post(ReturnsActivity.this, m == 0 ? "/api/sales_returns/void" : "/api/purchase_returns/void", one("id", id), new Api.Cb() {
                            public void ok(JSONObject r) { Toast.makeText(ReturnsActivity.this, "已作废", Toast.LENGTH_SHORT).show(); load(); }
                            public void err(String msg) { toastErr(msg); }
                        });
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Builds a one-key request body. If put throws, the failure is swallowed and an empty object
     * is sent.
     */
    private static JSONObject one(String k, Object v) { JSONObject b = new JSONObject(); try { b.put(k, v); } catch (Exception ignored) {} return b; }
    private void toastErr(String msg) {
        // The "__EXPIRED__" marker sends the user to the login screen and closes this one instead
        // of showing the raw text.
        if ("__EXPIRED__".equals(msg)) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
