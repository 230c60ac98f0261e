/*
 * Builds a stock-transfer form with a source warehouse, a destination warehouse, a date, and a
 * list of batch lines, then posts it to /api/transfers. On create, warehouses and products are
 * fetched asynchronously, and the first two warehouses become the default source and destination.
 * Adding a line runs product search, then batch choice from the source warehouse, and appends a
 * row that renderLines redraws. Quantity edits write straight into the shared row objects, so
 * submit reads them without touching the views. Submit requires two different warehouses and a
 * positive quantity within each batch's remainder.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 库存调拨：调出仓/调入仓 + 明细（商品 → 批次 → 数量）。 */
public class TransferNewActivity extends Activity {
    /**
     * Filled by the /api/warehouses response; it stays empty if that call fails or has not
     * answered yet, which pickWh reports as a read failure.
     */
    private JSONArray warehouses = new JSONArray();
    /**
     * Zero means no warehouse chosen; pickProduct and submit both refuse any value of 0 or below.
     */
    private int fromWh = 0, toWh = 0;
    private JSONArray products = new JSONArray();
    /**
     * Each row object is shared with its quantity field's watcher and read back by submit, so the
     * row, not the EditText, holds the current quantity.
     */
    private final List<JSONObject> rows = new ArrayList<>();   // 每行 {batch, name, qty}

    private TextView fromName, toName, tvCount;
    private LinearLayout linesBox;
    private TextView saveBtn;
    /**
     * Starts as today's date and is replaced whenever the date picker callback returns a new
     * string.
     */
    private String pdate = PageKit.today();

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.loadTheme(this); Ui.paintSystemBars(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.bg);
        root.addView(PageKit.header(this, "库存调拨"));

        ScrollView sc = new ScrollView(this); sc.setFillViewport(true);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this,16), Ui.dp(this,4), Ui.dp(this,16), Ui.dp(this,90));
        sc.addView(body, Ui.lp(-1, -2));

        // 调拨单头：调出仓 / 调入仓 / 日期
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.VERTICAL);
        head.setBackground(Ui.card(this, Ui.surface, 16f)); head.setPadding(Ui.dp(this,14), Ui.dp(this,6), Ui.dp(this,14), Ui.dp(this,10));
        fromName = whRow(head, "调出仓", new View.OnClickListener() { @Override public void onClick(View v) { pickWh(true); } });
        toName = whRow(head, "调入仓", new View.OnClickListener() { @Override public void onClick(View v) { pickWh(false); } });
        LinearLayout dline = new LinearLayout(this); dline.setGravity(Gravity.CENTER_VERTICAL);
        dline.setPadding(0, Ui.dp(this,8), 0, Ui.dp(this,8));
        dline.addView(Ui.text(this, "调拨日期", 13.5f, Ui.sub, false));
        // 用 holder 在回调里更新日期显示
        final TextView[] dvHolder = new TextView[1];
        // The callback is built before dv exists, so it reaches the view through the one-slot
        // array; the null check covers a callback that fires before the slot is filled.
        TextView dv = PageKit.dateRow(this, pdate, new PageKit.DateCb() { @Override public void got(String ds) { pdate = ds; if (dvHolder[0] != null) dvHolder[0].setText(ds); }});
        dvHolder[0] = dv;
        dv.setLayoutParams(Ui.lp(-2, Ui.dp(this,40)));
        LinearLayout dWrap = new LinearLayout(this); dWrap.setGravity(Gravity.RIGHT);
        dWrap.setLayoutParams(Ui.lp(0, -2, 1)); dWrap.addView(dv);
        dline.addView(dWrap);
        head.addView(dline);
        body.addView(head, Ui.lpm(this, -1, -2, 0, Ui.dp(this,6), 0, Ui.dp(this,10)));

        // 调拨明细
        LinearLayout pnl = PageKit.secPanel(this, body, "调拨明细", "批次跟着走");
        linesBox = new LinearLayout(this); linesBox.setOrientation(LinearLayout.VERTICAL);
        pnl.addView(linesBox);
        TextView add = Ui.text(this, "＋ 加商品", 14.5f, Ui.brand, true); add.setGravity(Gravity.CENTER);
        add.setBackground(Ui.strokeCard(this, Ui.surface, 14f)); add.setPadding(0, Ui.dp(this,13), 0, Ui.dp(this,13));
        add.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pickProduct(); } });
        pnl.addView(add, Ui.lpm(this, -1, -2, 0, Ui.dp(this,10), 0, 0));

        root.addView(sc, Ui.lp(-1, 0, 1));

        // 底部：合计 + 提交
        LinearLayout bot = new LinearLayout(this); bot.setGravity(Gravity.CENTER_VERTICAL);
        bot.setPadding(Ui.dp(this,16), Ui.dp(this,10), Ui.dp(this,16), Ui.dp(this,10)); bot.setBackgroundColor(Ui.surface);
        tvCount = Ui.text(this, "0 项", 12.5f, Ui.sub, false); tvCount.setLayoutParams(Ui.lp(0, -2, 1)); bot.addView(tvCount);
        saveBtn = Ui.btnPrimary(this, "提交调拨"); saveBtn.setPadding(Ui.dp(this,24), 0, Ui.dp(this,24), 0);
        saveBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { submit(); } });
        bot.addView(saveBtn, Ui.lp(-2, -2));
        root.addView(bot, Ui.lp(-1, -2));

        setContentView(root);

        // 拉仓库 + 商品（给默认仓 + 加商品用）
        Api.get(this, "/api/warehouses", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                JSONArray a = d.optJSONArray("items"); warehouses = a != null ? a : new JSONArray();
                if (warehouses.length() > 0) { fromWh = warehouses.optJSONObject(0).optInt("id"); fromName.setText(warehouses.optJSONObject(0).optString("name",""));
                    if (warehouses.length() > 1) { toWh = warehouses.optJSONObject(1).optInt("id"); toName.setText(warehouses.optJSONObject(1).optString("name","")); } }
            }
            @Override public void err(String msg) {}
        });
        Api.get(this, "/api/products", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                JSONArray a = d.optJSONArray("items"); products = a != null ? a : new JSONArray();
            }
            @Override public void err(String msg) { Toast.makeText(TransferNewActivity.this, "__EXPIRED__".equals(msg) ? "登录已过期" : msg, Toast.LENGTH_LONG).show(); }
        });
        // Draws the empty-list hint and sets "0 项"; it must run after linesBox and tvCount are
        // created.
        renderLines();
    }

    /** 加一行「标签 …… 值」（点击弹选），返回值 TextView 方便外部改字 */
    private TextView whRow(LinearLayout head, String lab, View.OnClickListener click) {
        LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, Ui.dp(this,8), 0, Ui.dp(this,8));
        r.addView(Ui.text(this, lab, 13.5f, Ui.sub, false));
        TextView tv = Ui.text(this, "—", 15f, Ui.ink, true); tv.setPadding(Ui.dp(this,12), 0, 0, 0);
        LinearLayout vw = new LinearLayout(this); vw.setGravity(Gravity.RIGHT); vw.setLayoutParams(Ui.lp(0, -2, 1));
        vw.addView(tv);
        r.addView(vw);
        r.addView(Ui.text(this, "›", 16f, Ui.faint, false));
        r.setOnClickListener(click);
        head.addView(r);
        return tv;
    }

    // ── 选仓
    private void pickWh(final boolean isFrom) {
        // An empty array covers both a failed load and a load still in flight.
        if (warehouses.length() == 0) { Toast.makeText(this, "仓库读取失败", Toast.LENGTH_SHORT).show(); return; }
        int curId = isFrom ? fromWh : toWh;
        final List<String> opts = new ArrayList<>();
        for (int i = 0; i < warehouses.length(); i++) { JSONObject w = warehouses.optJSONObject(i); if (w == null) continue;
            // The current warehouse gets a " ●" suffix, which is why the picked label is mapped
            // back by its position in opts rather than by name.
            opts.add(w.optString("name", "?") + (w.optInt("id") == curId ? " ●" : "")); }
        // Only the id and label for the side being edited change; nothing here stops both sides
        // from holding the same warehouse, which submit checks instead. The rows hold batches of
        // the source warehouse, so another source clears them.
        PageKit.optionDialog(this, isFrom ? "选调出仓" : "选调入仓", opts, null, new PageKit.PickCb() { @Override public void got(String picked) {
            int idx = opts.indexOf(picked); if (idx < 0) return;
            JSONObject w = warehouses.optJSONObject(idx); if (w == null) return;
            if (isFrom) { if (w.optInt("id") != fromWh) rows.clear(); fromWh = w.optInt("id"); fromName.setText(w.optString("name", "")); renderLines(); }
            else        { toWh   = w.optInt("id"); toName.setText(w.optString("name", "")); }
        }});
    }

    // ── 加商品 → 选批次 → 入行
    private void pickProduct() {
        // A source warehouse must be set because the batch picker lists batches held in fromWh.
        if (fromWh <= 0) { Toast.makeText(this, "先选调出仓", Toast.LENGTH_SHORT).show(); return; }
        PageKit.pickDialog(this, "选商品", "搜商品名", new PageKit.RowFill() {
            // Runs again for each search query q and rebuilds the list from the cached products
            // array without a new request.
            @Override public void fill(LinearLayout list, String q) {
                list.removeAllViews(); int n = 0;
                // Shows at most 60 matches. The match is a plain substring test on the name, and
                // an empty query matches every non-combo product.
                for (int i = 0; i < products.length() && n < 60; i++) { final JSONObject p = products.optJSONObject(i); if (p == null) continue;
                    if (p.optInt("is_combo", 0) == 1) continue;   // 跳过组合品
                    if (!q.isEmpty() && p.optString("name", "").indexOf(q) < 0) continue;
                    n++;
                    PageKit.dlgRow(TransferNewActivity.this, list, p.optString("name", "?"), new View.OnClickListener() { @Override public void onClick(View v) {
                        // The chosen batch object is stored whole, so its id and remain_qty are
                        // available later to both the row display and submit.
                        PageKit.batchPick(TransferNewActivity.this, p.optInt("id"), fromWh, "从「" + fromName.getText().toString() + "」里选要挪走的批次", new PageKit.BatchCb() { @Override public void got(JSONObject b) {
                            JSONObject ln = new JSONObject();
                            // New rows start at quantity 1.0; the user edits it in the row's
                            // input.
                            try { ln.put("batch", b); ln.put("name", p.optString("name","")); ln.put("qty", 1.0); } catch (Exception ignored) {}
                            rows.add(ln); renderLines();
                        }});
                    }});
                }
                if (n == 0) PageKit.dlgRow(TransferNewActivity.this, list, "没有匹配的商品", null);
            }
        });
    }

    // ── 渲染明细行
    private void renderLines() {
        // Rebuilds every row from the rows list, so the views hold no state that would be lost.
        linesBox.removeAllViews();
        if (rows.isEmpty()) { TextView em = Ui.text(this, "还没加，点「加商品」选批次", 13.5f, Ui.faint, false); em.setGravity(Gravity.CENTER); em.setPadding(0, Ui.dp(this,20), 0, Ui.dp(this,10)); linesBox.addView(em); tvCount.setText("0 项"); return; }
        // A row without a batch object is not drawn but is still counted in the total below.
        for (int i = 0; i < rows.size(); i++) { final int idx = i; final JSONObject ln = rows.get(i); JSONObject b = ln.optJSONObject("batch"); if (b == null) continue;
            LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL);
            r.setBackground(Ui.card(this, Ui.surface, 16f)); r.setPadding(Ui.dp(this,12), Ui.dp(this,10), Ui.dp(this,12), Ui.dp(this,10));
            LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL); left.setLayoutParams(Ui.lp(0, -2, 1));
            left.addView(Ui.text(this, ln.optString("name", ""), 14f, Ui.ink, true));
            // An empty batch_no shows as "—". For example, batch_no "A12" with remain_qty 3 reads
            // "批号 A12 · 余 3", with the number formatted by Ui.qty.
            TextView bm = Ui.text(this, "批号 " + (b.optString("batch_no", "").isEmpty() ? "—" : b.optString("batch_no")) + " · 余 " + Ui.qty(b.optDouble("remain_qty", 0)), 12f, Ui.sub, false);
            bm.setPadding(0, Ui.dp(this,3), 0, 0); left.addView(bm);
            r.addView(left);
            final EditText qin = Ui.input(this, "数量", 13f); qin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            qin.setText(Ui.qty(ln.optDouble("qty", 1))); qin.setLayoutParams(Ui.lp(Ui.dp(this,80), -2));
            qin.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int c, int n) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    // Text that will not parse, such as an empty field or a lone ".", stores 0,
                    // and submit then rejects it as not greater than zero.
                    try { ln.put("qty", Double.parseDouble(s.toString().trim())); } catch (Exception e) { try { ln.put("qty", 0); } catch (Exception ignored) {} }
                }
            });
            r.addView(qin);
            TextView del = Ui.text(this, " 删除", 13f, Ui.red, false);
            // idx is captured at render time; because every removal triggers a full re-render, the
            // captured indices always match the list.
            del.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { rows.remove(idx); renderLines(); } });
            r.addView(del);
            linesBox.addView(r, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this,8)));
        }
        tvCount.setText(rows.size() + " 项");
    }

    // ── 提交
    private void submit() {
        // Both sides must be chosen and different, so a form still on the single-warehouse default
        // is stopped here.
        if (fromWh <= 0 || toWh <= 0 || fromWh == toWh) { Toast.makeText(this, "调出仓和调入仓必须不同", Toast.LENGTH_SHORT).show(); return; }
        JSONArray items = new JSONArray(); Map<Integer, Double> taken = new HashMap<>();
        for (JSONObject ln : rows) {
            // Validation stops at the first bad row, so only one toast shows and nothing is sent.
            JSONObject b = ln.optJSONObject("batch"); double q = ln.optDouble("qty", 0);
            if (b == null || q <= 0) { Toast.makeText(this, "「" + ln.optString("name","?") + "」数量要大于 0", Toast.LENGTH_SHORT).show(); return; }
            double remain = b.optDouble("remain_qty", 0);
            // Lines on the same batch count together. The 1e-9 margin absorbs floating-point error.
            // With remain_qty 2.5, a quantity of 2.5 passes and 2.6 is rejected.
            if (taken.merge(b.optInt("id"), q, Double::sum) > remain + 1e-9) { Toast.makeText(this, "「" + ln.optString("name","?") + "」调拨数量超过批次余量", Toast.LENGTH_SHORT).show(); return; }
            // The batch's id is sent as purchase_item_id, so each line names the specific purchase
            // line it draws stock from.
            try { JSONObject it = new JSONObject(); it.put("purchase_item_id", b.optInt("id")); it.put("qty", q); items.put(it); } catch (Exception ignored) {}
        }
        // Reached with no items only when rows is empty, because any bad row has already returned
        // above.
        if (items.length() == 0) { Toast.makeText(this, "先加调拨明细", Toast.LENGTH_SHORT).show(); return; }

        JSONObject body = new JSONObject();
        try {
            body.put("date", pdate); body.put("from_wh", fromWh); body.put("to_wh", toWh);
            body.put("note", ""); body.put("items", items);
        } catch (Exception ignored) {}

        // On success the screen closes. On failure a dialog shows the server message, or the
        // login-expired text when the message is the "__EXPIRED__" marker. The button waits for
        // the answer, so a second tap sends nothing.
        saveBtn.setEnabled(false);
        Api.post(this, "/api/transfers", body, new Api.Cb() {
            @Override public void ok(JSONObject d) { Toast.makeText(TransferNewActivity.this, "调拨完成", Toast.LENGTH_LONG).show(); finish(); }
            @Override public void err(String msg) {
                saveBtn.setEnabled(true);
                new AlertDialog.Builder(TransferNewActivity.this).setTitle("没存上").setMessage("__EXPIRED__".equals(msg) ? "登录已过期" : msg)
                    .setPositiveButton("知道了", null).show();
            }
        });
    }
}
