/*
 * Builds a screen for creating one return, opened from ReturnsActivity's ＋ button with extra
 * "mode" (0 = sales return, 1 = purchase return). The header picks the warehouse, the party
 * (customer or supplier) and the date; the detail list holds batch rows added through
 * PageKit.batchPick, each with quantity and price. submit posts /api/sales_returns or
 * /api/purchase_returns and closes, and ReturnsActivity reloads in onResume.
 */
package com.garvirix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 新建退货单：0 销售退货（客户退回入库）/ 1 采购退货（退给供应商）· 选仓库/往来单位/日期 · 「＋加商品」选批次 */
public class ReturnNewActivity extends Activity {

    /**
     * Read once in onCreate from the "mode" extra, with 0 as the default. It picks the header
     * labels, the party endpoint, which price field seeds a new line, the checks in submit and the
     * path it posts to.
     */
    private int mode;                                   // 0销售退货 1采购退货
    /**
     * These start empty so pick and pickProduct work before the loads in onCreate answer. Each ok
     * callback swaps in the server's "items" array, or an empty array when that key is missing.
     */
    private JSONArray warehouses = new JSONArray(), parties = new JSONArray(), products = new JSONArray();
    /**
     * Zero means nothing is chosen. submit refuses whId 0 in both modes but refuses partyId 0 only
     * for purchase returns; a sales return with partyId 0 is sent without customer_id, which
     * matches the "零售客户" label.
     */
    private int whId = 0, partyId = 0;
    private TextView whName, partyName, tvCount;
    private LinearLayout linesBox;
    /**
     * Sent as "date". It starts at PageKit.today() and is replaced by the date row's callback.
     */
    private String pdate = PageKit.today();
    /**
     * Each line keeps the whole batch object under "batch", so renderLines can show batch_no and
     * remain_qty and submit can read the batch's id and remaining quantity. numIn edits qty and
     * price in place.
     */
    private final List<JSONObject> rows = new ArrayList<>();   // 每行 {batch, name, qty, price}

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.loadTheme(this); Ui.paintSystemBars(this);
        mode = getIntent().getIntExtra("mode", 0);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.bg);
        root.addView(PageKit.header(this, mode == 0 ? "新建销售退货" : "新建采购退货"));

        ScrollView sc = new ScrollView(this); sc.setFillViewport(true);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        // The 90dp bottom padding keeps the last line clear of the bottom bar.
        body.setPadding(Ui.dp(this,16), Ui.dp(this,4), Ui.dp(this,16), Ui.dp(this,90));
        sc.addView(body, Ui.lp(-1, -2));

        // 单头：仓库 / 客户或供应商 / 日期
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.VERTICAL);
        head.setBackground(Ui.card(this, Ui.surface, 16f)); head.setPadding(Ui.dp(this,14), Ui.dp(this,6), Ui.dp(this,14), Ui.dp(this,10));
        // row returns the value TextView, which is kept in whName and partyName so the pick
        // callbacks and the warehouse load can write the chosen name into it.
        whName = row(head, mode == 0 ? "退回仓库" : "出库仓库", v -> pick(warehouses, "选仓库", true));
        partyName = row(head, mode == 0 ? "客户" : "供应商", v -> pick(parties, mode == 0 ? "选客户" : "选供应商", false));
        if (mode == 0) partyName.setText("零售客户");
        // The one-element array lets the date callback reach the TextView that dateRow is itself
        // returning.
        final TextView[] dv = new TextView[1];
        dv[0] = PageKit.dateRow(this, pdate, ds -> { pdate = ds; dv[0].setText(ds); });
        head.addView(dv[0], Ui.lp(-1, Ui.dp(this,40)));
        body.addView(head, Ui.lpm(this, -1, -2, 0, 6, 0, 10));

        LinearLayout pnl = PageKit.secPanel(this, body, "退货明细", mode == 0 ? "退回的批次加回库存" : "从批次里扣减");
        linesBox = new LinearLayout(this); linesBox.setOrientation(LinearLayout.VERTICAL);
        pnl.addView(linesBox);
        TextView add = Ui.text(this, "＋ 加商品", 14.5f, Ui.brand, true); add.setGravity(Gravity.CENTER);
        add.setBackground(Ui.strokeCard(this, Ui.surface, 14f)); add.setPadding(0, Ui.dp(this,13), 0, Ui.dp(this,13));
        add.setOnClickListener(v -> pickProduct());
        pnl.addView(add, Ui.lpm(this, -1, -2, 0, 10, 0, 0));
        // Height 0 with weight 1 lets the scroll area fill the leftover space, so the bottom bar
        // with the count and the submit button stays on screen.
        root.addView(sc, Ui.lp(-1, 0, 1));

        LinearLayout bot = new LinearLayout(this); bot.setGravity(Gravity.CENTER_VERTICAL);
        bot.setPadding(Ui.dp(this,16), Ui.dp(this,10), Ui.dp(this,16), Ui.dp(this,10)); bot.setBackgroundColor(Ui.surface);
        tvCount = Ui.text(this, "0 项", 12.5f, Ui.sub, false); tvCount.setLayoutParams(Ui.lp(0, -2, 1)); bot.addView(tvCount);
        TextView save = Ui.btnPrimary(this, "提交退货"); save.setPadding(Ui.dp(this,24), 0, Ui.dp(this,24), 0);
        save.setOnClickListener(v -> submit());
        bot.addView(save, Ui.lp(-2, -2));
        root.addView(bot, Ui.lp(-1, -2));
        setContentView(root);

        // The three loads run side by side and their errors are dropped. A list whose load failed
        // stays empty, and pick then shows "列表读取失败".
        Api.get(this, "/api/warehouses", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                JSONArray a = d.optJSONArray("items"); warehouses = a != null ? a : new JSONArray();
                // The first warehouse becomes the default, so lines can be added without opening
                // the warehouse picker.
                if (warehouses.length() > 0) { whId = warehouses.optJSONObject(0).optInt("id"); whName.setText(warehouses.optJSONObject(0).optString("name", "")); }
            }
            @Override public void err(String msg) {}
        });
        Api.get(this, mode == 0 ? "/api/customers" : "/api/suppliers", new Api.Cb() {
            @Override public void ok(JSONObject d) { JSONArray a = d.optJSONArray("items"); parties = a != null ? a : new JSONArray(); }
            @Override public void err(String msg) {}
        });
        Api.get(this, "/api/products", new Api.Cb() {
            @Override public void ok(JSONObject d) { JSONArray a = d.optJSONArray("items"); products = a != null ? a : new JSONArray(); }
            @Override public void err(String msg) {}
        });
        // Draws the empty placeholder straight away. linesBox and tvCount must already exist when
        // this runs.
        renderLines();
    }

    /** 单头一行「标签 …… 值 ›」，返回值 TextView */
    private TextView row(LinearLayout head, String lab, View.OnClickListener click) {
        LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, Ui.dp(this,8), 0, Ui.dp(this,8));
        r.addView(Ui.text(this, lab, 13.5f, Ui.sub, false));
        TextView tv = Ui.text(this, "—", 15f, Ui.ink, true); tv.setGravity(Gravity.RIGHT);
        r.addView(tv, Ui.lp(0, -2, 1));
        r.addView(Ui.text(this, " ›", 16f, Ui.faint, false));
        r.setOnClickListener(click);
        head.addView(r);
        return tv;
    }

    /** 选仓库或往来单位：名字列表，按位置取回 */
    private void pick(final JSONArray src, String title, final boolean isWh) {
        // An empty list means the load failed or has not answered yet.
        if (src.length() == 0) { Toast.makeText(this, "列表读取失败", Toast.LENGTH_SHORT).show(); return; }
        final List<String> opts = new ArrayList<>();
        for (int i = 0; i < src.length(); i++) opts.add(src.optJSONObject(i).optString("name", "?"));
        PageKit.optionDialog(this, title, opts, null, picked -> {
            // The tapped label is mapped back to its entry by its position in opts, which was
            // built in the same order as src.
            JSONObject o = src.optJSONObject(opts.indexOf(picked)); if (o == null) return;
            if (isWh) { whId = o.optInt("id"); whName.setText(o.optString("name", "")); }
            else { partyId = o.optInt("id"); partyName.setText(o.optString("name", "")); }
        });
    }

    private void pickProduct() {
        // batchPick needs a warehouse id to list batches, so no line can be added until a
        // warehouse is set.
        if (whId <= 0) { Toast.makeText(this, "先选仓库", Toast.LENGTH_SHORT).show(); return; }
        PageKit.pickDialog(this, "选商品", "搜商品名", (list, q) -> {
            list.removeAllViews(); int n = 0;
            // At most 60 matches are listed. The dialog calls this again with each new search
            // text, and the list is cleared and rebuilt every time.
            for (int i = 0; i < products.length() && n < 60; i++) { final JSONObject p = products.optJSONObject(i); if (p == null) continue;
                // Combo products (is_combo 1) are left out.
                if (p.optInt("is_combo", 0) == 1) continue;
                // This is a plain substring match on the name. An empty query lets every product
                // through, up to the limit.
                if (!q.isEmpty() && p.optString("name", "").indexOf(q) < 0) continue;
                n++;
                PageKit.dlgRow(this, list, p.optString("name", "?"), v ->
                    PageKit.batchPick(this, p.optInt("id"), whId, mode == 0 ? "选要退回的批次" : "选要退给供应商的批次", b -> {
                        JSONObject ln = new JSONObject();
                        try { ln.put("batch", b); ln.put("name", p.optString("name", "")); ln.put("qty", 1.0);
                              // The default price chain for a sales return is the batch's
                              // sale_price, then the product's sale_price, then 0; a purchase
                              // return follows the same chain with "price". For example, a batch
                              // with no sale_price and a product with sale_price 12 gives a line
                              // price of 12. Every new line starts at qty 1.
                              ln.put("price", b.optDouble(mode == 0 ? "sale_price" : "price", p.optDouble(mode == 0 ? "sale_price" : "price", 0))); } catch (Exception ignored) {}
                        rows.add(ln); renderLines();
                    }));
            }
            if (n == 0) PageKit.dlgRow(this, list, "没有匹配的商品", null);
        });
    }

    private void renderLines() {
        // The whole list is rebuilt on every change, so each row's captured idx always matches its
        // place in rows.
        linesBox.removeAllViews();
        if (rows.isEmpty()) { TextView em = Ui.text(this, "还没加，点「加商品」选批次", 13.5f, Ui.faint, false); em.setGravity(Gravity.CENTER); em.setPadding(0, Ui.dp(this,20), 0, Ui.dp(this,10)); linesBox.addView(em); tvCount.setText("0 项"); return; }
        for (int i = 0; i < rows.size(); i++) { final int idx = i; final JSONObject ln = rows.get(i); JSONObject b = ln.optJSONObject("batch");
            LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL);
            r.setBackground(Ui.card(this, Ui.surface, 16f)); r.setPadding(Ui.dp(this,12), Ui.dp(this,10), Ui.dp(this,12), Ui.dp(this,10));
            LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL); left.setLayoutParams(Ui.lp(0, -2, 1));
            left.addView(Ui.text(this, ln.optString("name", ""), 14f, Ui.ink, true));
            // An empty batch_no shows as "—". The "余" figure is the batch's remain_qty, formatted
            // by Ui.qty.
            left.addView(Ui.text(this, "批号 " + (b.optString("batch_no", "").isEmpty() ? "—" : b.optString("batch_no")) + " · 余 " + Ui.qty(b.optDouble("remain_qty", 0)), 12f, Ui.sub, false));
            r.addView(left);
            r.addView(numIn(ln, "qty", "数量"));
            r.addView(numIn(ln, "price", "单价"));
            TextView del = Ui.text(this, " 删除", 13f, Ui.red, false);
            // Removing by index and then redrawing keeps rows and the views in step.
            del.setOnClickListener(v -> { rows.remove(idx); renderLines(); });
            r.addView(del);
            linesBox.addView(r, Ui.lpm(this, -1, -2, 0, 0, 0, 8));
        }
        tvCount.setText(rows.size() + " 项");
    }

    /** 行内数字框：改动直接写回行对象，读不出的数记 0 */
    private EditText numIn(final JSONObject ln, final String key, String hint) {
        EditText e = Ui.input(this, hint, 13f); e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The box starts from the line's current value, so redrawing after a delete keeps what was
        // typed in the other lines.
        e.setText(Ui.qty(ln.optDouble(key, 0))); e.setLayoutParams(Ui.lp(Ui.dp(this,72), -2));
        e.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int n) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // The value is written back on every keystroke, so there is no separate save step.
                // Text that does not parse, including an empty box, stores 0, and submit then
                // refuses that quantity.
                try { ln.put(key, Double.parseDouble(s.toString().trim())); } catch (Exception x) { try { ln.put(key, 0); } catch (Exception ignored) {} }
            }
        });
        return e;
    }

    private void submit() {
        // The checks run in this order and stop at the first failure with a toast, so nothing is
        // posted until every line passes.
        if (whId <= 0) { Toast.makeText(this, "先选仓库", Toast.LENGTH_SHORT).show(); return; }
        if (mode == 1 && partyId <= 0) { Toast.makeText(this, "先选供应商", Toast.LENGTH_SHORT).show(); return; }
        if (rows.isEmpty()) { Toast.makeText(this, "先加退货明细", Toast.LENGTH_SHORT).show(); return; }
        JSONArray items = new JSONArray();
        for (JSONObject ln : rows) {
            JSONObject b = ln.optJSONObject("batch"); double q = ln.optDouble("qty", 0);
            if (q <= 0) { Toast.makeText(this, "「" + ln.optString("name","?") + "」数量要大于 0", Toast.LENGTH_SHORT).show(); return; }
            // Only purchase returns are capped by the batch's remaining quantity. The 1e-9 slack
            // lets an equal value pass despite rounding: with remain 5, qty 5 is accepted and 5.5
            // is refused.
            if (mode == 1 && q > b.optDouble("remain_qty", 0) + 1e-9) { Toast.makeText(this, "「" + ln.optString("name","?") + "」退货数量超过批次余量", Toast.LENGTH_SHORT).show(); return; }
            // The batch's own id is sent as purchase_item_id.
            try { JSONObject it = new JSONObject(); it.put("purchase_item_id", b.optInt("id")); it.put("qty", q); it.put("price", ln.optDouble("price", 0)); items.put(it); } catch (Exception ignored) {}
        }
        JSONObject body = new JSONObject();
        try {
            body.put("date", pdate); body.put("warehouse_id", whId);
            if (partyId > 0) body.put(mode == 0 ? "customer_id" : "supplier_id", partyId);
            body.put("note", ""); body.put("items", items);
        } catch (Exception ignored) {}
        // On success a toast shows and the screen closes. On error a dialog appears, the screen
        // keeps its lines, and a 401 is shown as "登录已过期".
        Api.post(this, mode == 0 ? "/api/sales_returns" : "/api/purchase_returns", body, new Api.Cb() {
            @Override public void ok(JSONObject d) { Toast.makeText(ReturnNewActivity.this, "退货单已保存", Toast.LENGTH_LONG).show(); finish(); }
            @Override public void err(String msg) {
                new AlertDialog.Builder(ReturnNewActivity.this).setTitle("没存上").setMessage("__EXPIRED__".equals(msg) ? "登录已过期" : msg)
                    .setPositiveButton("知道了", null).show();
            }
        });
    }
}
