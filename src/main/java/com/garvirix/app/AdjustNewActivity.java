/*
 * Builds a screen for creating one stock adjustment. The header picks the warehouse, the direction
 * (in or out), a required reason and the date, and the detail list holds product rows added
 * through a picker. The fields kind, whId, pdate, reason and rows are shared across the class.
 * Each change to rows is followed by renderLines, which rebuilds every card, and quantity edits
 * are written straight back into the row objects. submit reads those rows, checks them in order
 * and posts a single JSON body to /api/adjustments. Warehouses and products load asynchronously in
 * onCreate.
 */
package com.garvirix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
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

/** 新建库存调整：选仓库/方向/原因/日期 · 「＋加商品」加明细 · 明细区显示「批号 · 余X」，调增=盘盈新建批次，调减须选批次 */
public class AdjustNewActivity extends Activity {

    /**
     * whId 0 means no warehouse yet, and pickProduct refuses to open while it is not positive. It
     * only becomes positive when the warehouse list arrives or the user picks one.
     */
    private JSONArray warehouses = new JSONArray(); private int whId = 0; private TextView whName;
    /**
     * The default "out" must match the segment paintKind highlights on start. The value is sent
     * unchanged as the request's "kind".
     */
    private String kind = "out";             // in 调增 / out 调减
    /**
     * reason starts empty and submit blocks until pickReason sets it. reasonName starts as a red
     * placeholder until then.
     */
    private TextView kindIn, kindOut, reasonName; private String reason = "";
    /**
     * pdate is sent as the request date. It is also copied into each in-row as prod_date when that
     * row is added, so changing the date later does not touch existing rows.
     */
    private String pdate = PageKit.today();
    private JSONArray products = new JSONArray();
    /**
     * In-rows store JSONObject.NULL as batch. optJSONObject returns null for that, which is how
     * renderLines and submit tell new batches from picked ones.
     */
    private final List<JSONObject> rows = new ArrayList<>();   // {p, batch(JSONObject 或 null·调入=新建), name, qty}
    private LinearLayout linesBox; private TextView tvCount;

    /** 调整原因可选项 */
    private static final String[] REASONS = {"盘点差异", "破损报损", "过期报废", "样品领用", "员工领用", "其他（备注说明）"};
    private static final String[] STOCK_REASONS = {"收发错误", "耗损", "计量误差", "未录单", "其他"};

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s); Ui.loadTheme(this); Ui.paintSystemBars(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.bg);
        root.addView(PageKit.header(this, "库存调整"));

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 90));
        sv.addView(body, Ui.lp(-1, -2));

        // ── 外层基础信息：仓库/方向/原因/调整日期 ──
        LinearLayout hd = new LinearLayout(this);
        hd.setOrientation(LinearLayout.VERTICAL); hd.setBackground(Ui.card(this, Ui.surface, 16));
        hd.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 10));
        // 仓库·点弹仓库列表
        LinearLayout whRow = new LinearLayout(this); whRow.setGravity(Gravity.CENTER_VERTICAL);
        whRow.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        whRow.addView(Ui.text(this, "仓库", 13.5f, Ui.sub, false));
        whName = Ui.text(this, "—", 14.5f, Ui.ink, true); whName.setPadding(Ui.dp(this, 12), 0, 0, 0);
        LinearLayout whW = new LinearLayout(this); whW.setGravity(Gravity.RIGHT);
        whW.setLayoutParams(Ui.lp(0, -2, 1)); whW.addView(whName); whRow.addView(whW);
        whRow.setOnClickListener(v -> pickWh());
        hd.addView(whRow);
        // 调整方向·调增/调减分段
        LinearLayout rRow = new LinearLayout(this); rRow.setGravity(Gravity.CENTER_VERTICAL);
        rRow.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        rRow.addView(Ui.text(this, "方向", 13.5f, Ui.sub, false));
        LinearLayout seg = new LinearLayout(this); seg.setOrientation(LinearLayout.HORIZONTAL);
        seg.setPadding(Ui.dp(this, 10), 0, 0, 0); seg.setLayoutParams(Ui.lp(0, -2, 1)); seg.setGravity(Gravity.RIGHT);
        kindIn = segBtn("调增（盘盈入库）"); kindOut = segBtn("调减（盘亏出库）");
        // kindOut is added first with an 8dp right margin, so it sits left of kindIn.
        seg.addView(kindOut, Ui.lpm(this, -2, -2, 0, 0, Ui.dp(this, 8), 0)); seg.addView(kindIn);   // 调减在左、调增在右
        rRow.addView(seg);
        kindIn.setOnClickListener(v -> setKind("in")); kindOut.setOnClickListener(v -> setKind("out"));
        hd.addView(rRow);
        // 调整原因·必填·点弹原因列表
        LinearLayout reasonRow = new LinearLayout(this); reasonRow.setGravity(Gravity.CENTER_VERTICAL);
        reasonRow.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        reasonRow.addView(Ui.text(this, "调整原因 *", 13.5f, Ui.sub, false));
        reasonName = Ui.text(this, "必选（盘点差异/报损/报废…）", 14f, Ui.red, true);
        reasonName.setPadding(Ui.dp(this, 12), 0, 0, 0);
        LinearLayout reasonW = new LinearLayout(this); reasonW.setGravity(Gravity.RIGHT);
        reasonW.setLayoutParams(Ui.lp(0, -2, 1)); reasonW.addView(reasonName); reasonRow.addView(reasonW);
        reasonRow.setOnClickListener(v -> pickReason());
        hd.addView(reasonRow);
        // 调整日期·默认今天·可改
        LinearLayout dRow = new LinearLayout(this); dRow.setGravity(Gravity.CENTER_VERTICAL);
        dRow.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        dRow.addView(Ui.text(this, "调整日期", 13.5f, Ui.sub, false));
        // 回调里要改日期按钮文字，但按钮由 dateRow 返回，用数组槽位接住后赋值
        final TextView[] dateBtnSlot = new TextView[1];
        // The callback needs the button that dateRow itself returns, so it reads the button from a
        // one-element slot. The slot is filled on the next line, before any date can be picked.
        TextView dateBtn = PageKit.dateRow(this, pdate, got -> { pdate = got; if (dateBtnSlot[0] != null) dateBtnSlot[0].setText(got); });
        dateBtnSlot[0] = dateBtn; dateBtn.setLayoutParams(Ui.lp(-2, Ui.dp(this, 40)));
        LinearLayout dateW = new LinearLayout(this); dateW.setGravity(Gravity.RIGHT);
        dateW.setLayoutParams(Ui.lp(0, -2, 1)); dateW.addView(dateBtn); dRow.addView(dateW);
        hd.addView(dRow);
        body.addView(hd, Ui.lpm(this, -1, -2, 0, Ui.dp(this, 6), 0, Ui.dp(this, 10)));

        // ── 调整明细 ──
        LinearLayout lines = PageKit.secPanel(this, body, "调整明细", null);
        linesBox = new LinearLayout(this); linesBox.setOrientation(LinearLayout.VERTICAL); lines.addView(linesBox);
        // 「＋加商品」按钮常驻在明细下方
        TextView addP = Ui.text(this, "＋ 加商品", 14.5f, Ui.brand, true);
        addP.setGravity(Gravity.CENTER); addP.setBackground(Ui.strokeCard(this, Ui.surface, 14));
        addP.setPadding(0, Ui.dp(this, 13), 0, Ui.dp(this, 13));
        addP.setOnClickListener(v -> pickProduct());
        lines.addView(addP, Ui.lpm(this, -1, -2, 0, Ui.dp(this, 10), 0, 0));

        // Height 0 with weight 1 lets the scroll area take all space between the header and the
        // footer bar.
        root.addView(sv, Ui.lp(-1, 0, 1));

        // 底部栏：总项 + 提交
        LinearLayout foot = new LinearLayout(this); foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        foot.setBackgroundColor(Ui.surface);
        tvCount = Ui.text(this, "0 项", 12.5f, Ui.sub, false); tvCount.setLayoutParams(Ui.lp(0, -2, 1)); foot.addView(tvCount);
        TextView btn = Ui.btnPrimary(this, "提交调整");
        btn.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), 0);
        btn.setOnClickListener(v -> submit());
        foot.addView(btn, Ui.lp(-2, -2));
        root.addView(foot, Ui.lp(-1, -2));

        setContentView(root);
        // paintKind must run after kindIn and kindOut exist. It shows the default "out" selection.
        paintKind();
        // A failed load is shown as a toast. If the warehouse load fails, whName stays "—" and
        // whId stays 0, so products cannot be added.
        Api.get(this, "/api/warehouses", new Api.Cb() { @Override public void ok(JSONObject d) {
            JSONArray a = d.optJSONArray("items"); warehouses = a != null ? a : new JSONArray();
            // The first warehouse becomes the default selection.
            if (warehouses.length() > 0) { whId = warehouses.optJSONObject(0).optInt("id"); whName.setText(warehouses.optJSONObject(0).optString("name", "")); }
        } @Override public void err(String m) { Toast.makeText(AdjustNewActivity.this, "__EXPIRED__".equals(m) ? "登录已过期" : m, Toast.LENGTH_LONG).show(); } });
        // Until this arrives, products is empty and the product picker shows only the no-match
        // row.
        Api.get(this, "/api/products", new Api.Cb() { @Override public void ok(JSONObject d) {
            JSONArray a = d.optJSONArray("items"); products = a != null ? a : new JSONArray();
        } @Override public void err(String m) { Toast.makeText(AdjustNewActivity.this, "__EXPIRED__".equals(m) ? "登录已过期" : m, Toast.LENGTH_LONG).show(); } });
        // The initial render needs linesBox and tvCount, both created above. With no rows it shows
        // the hint for the current kind and "0 项".
        renderLines();
    }

    /**
     * Only text and padding are set here. Colors and background come from paintKind.
     */
    private TextView segBtn(String t) {
        TextView tv = Ui.text(this, t, 12.5f, Ui.ink2, true); tv.setGravity(Gravity.CENTER);
        tv.setPadding(Ui.dp(this, 12), Ui.dp(this, 7), Ui.dp(this, 12), Ui.dp(this, 7)); return tv;
    }
    /**
     * Rows are cleared on every direction change, because in-rows carry no batch and out-rows must
     * have one. A row of one kind would not pass submit under the other.
     */
    private void setKind(String k) { kind = k; rows.clear(); paintKind(); renderLines(); }
    private void paintKind() {
        boolean isIn = "in".equals(kind);
        boolean isOut = "out".equals(kind);
        kindIn.setTextColor(isIn ? Color.WHITE : Ui.ink2); kindIn.setBackground(Ui.card(this, isIn ? Ui.brand : Ui.surface3, 10));
        kindOut.setTextColor(isOut ? Color.WHITE : Ui.ink2); kindOut.setBackground(Ui.card(this, isOut ? Ui.brand : Ui.surface3, 10));
    }
    private void pickWh() {
        if (warehouses.length() == 0) return;
        final List<String> opts = new ArrayList<>();
        // The current warehouse's label gets " ●". The callback maps the chosen label back to a
        // warehouse by its position in opts. Out-rows hold batches of the old warehouse, so
        // another warehouse clears them.
        for (int i = 0; i < warehouses.length(); i++) { JSONObject w = warehouses.optJSONObject(i); if (w != null) opts.add(w.optString("name", "?") + (w.optInt("id") == whId ? " ●" : "")); }
        PageKit.optionDialog(this, "选仓库", opts, null, got -> {
            int i = opts.indexOf(got); JSONObject w = warehouses.optJSONObject(i); if (w == null) return;
            if ("out".equals(kind) && w.optInt("id") != whId) rows.clear();
            whId = w.optInt("id"); whName.setText(w.optString("name", "")); renderLines();
        });
    }

    private void pickReason() {
        final List<String> opts = new ArrayList<>();
        for (String r : REASONS) opts.add(r);
        // The current reason is passed so the dialog can mark it. On choice, the label switches
        // from placeholder red to normal ink.
        PageKit.optionDialog(this, "选调整原因", opts, reason, got -> { reason = got; reasonName.setText(got); reasonName.setTextColor(Ui.ink); });
    }

    /** 选商品 → 加明细（调减再弹批次选择） */
    private void pickProduct() {
        if (whId <= 0) { Toast.makeText(this, "先选仓库", Toast.LENGTH_SHORT).show(); return; }
        PageKit.pickDialog(this, "选商品", "搜商品名", (box, q) -> {
            // Runs for each query: the box is cleared and refilled. At most 60 matches are shown,
            // and products with is_combo 1 are skipped. Matching is a plain substring test on the
            // name, and an empty query lists the first 60 eligible products.
            box.removeAllViews(); int cnt = 0;
            for (int i = 0; i < products.length() && cnt < 60; i++) {
                JSONObject p = products.optJSONObject(i); if (p == null) continue;
                if (p.optInt("is_combo", 0) == 1) continue;   // 跳过套餐
                if (!q.isEmpty() && p.optString("name", "").indexOf(q) < 0) continue;
                cnt++;
                PageKit.dlgRow(this, box, p.optString("name", "?"), v -> addLine(p));
            }
            // This placeholder row has no click handler.
            if (cnt == 0) PageKit.dlgRow(this, box, "没有匹配的商品", null);
        });
    }

    /** 加商品：盘盈=新建行（批次留空）；盘亏=弹批次选择 */
    private void addLine(JSONObject p) {
        // An in-row is added at once with qty 1, batch NULL, prod_date copied from pdate and the
        // product's shelf_days (0 if absent).
        if ("in".equals(kind)) {
            JSONObject row = new JSONObject();
            try { row.put("p", p); row.put("name", p.optString("name", "")); row.put("qty", 1.0); row.put("batch", JSONObject.NULL); row.put("prod_date", pdate); row.put("shelf_days", p.optInt("shelf_days", 0)); } catch (Exception e) {}
            rows.add(row); renderLines(); return;
        }
        // For out, a row is added only after a batch is chosen in batchPick for this product and
        // the current warehouse. Cancelling adds nothing.
        PageKit.batchPick(this, p.optInt("id"), whId, "调减必须选批次（从「" + whName.getText().toString() + "」里扣）", got -> {
            JSONObject row = new JSONObject();
            try { row.put("p", p); row.put("name", p.optString("name", "")); row.put("qty", 1.0); row.put("batch", got); } catch (Exception e) {}
            rows.add(row); renderLines();
        });
    }

    /**
     * Rebuilds every card from rows, so views never hold state that rows lack.
     */
    private void renderLines() {
        linesBox.removeAllViews();
        if (rows.isEmpty()) {
            TextView e = Ui.text(this, "in".equals(kind) ? "盘盈商品（保存后新建批次入仓）" : "盘亏商品（要选批次扣减）", 13.5f, Ui.faint, false);
            e.setGravity(Gravity.CENTER); e.setPadding(0, Ui.dp(this, 20), 0, Ui.dp(this, 10)); linesBox.addView(e);
            tvCount.setText("0 项"); return;
        }
        for (int i = 0; i < rows.size(); i++) {
            // Rows without a product object are skipped here and rejected in submit.
            JSONObject r = rows.get(i); JSONObject p = r.optJSONObject("p"); JSONObject b = r.optJSONObject("batch"); if (p == null) continue;
            LinearLayout card = new LinearLayout(this); card.setGravity(Gravity.CENTER_VERTICAL);
            card.setBackground(Ui.card(this, Ui.surface, 16));
            card.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            LinearLayout lft = new LinearLayout(this); lft.setOrientation(LinearLayout.VERTICAL); lft.setLayoutParams(Ui.lp(0, -2, 1));
            // A batch with an id shows its batch number ("—" if empty) and remain_qty. Any other
            // row is shown as a new batch with its stored production date.
            String sub = (b != null && b != JSONObject.NULL && b.has("id"))
                    ? "批号 " + (b.optString("batch_no", "").isEmpty() ? "—" : b.optString("batch_no")) + " · 余 " + Ui.qty(b.optDouble("remain_qty", 0))
                    : "新建批次 · 生产日期 " + r.optString("prod_date", pdate);
            lft.addView(Ui.text(this, r.optString("name", ""), 14f, Ui.ink, true));
            TextView sub2 = Ui.text(this, sub, 12f, Ui.sub, false);
            sub2.setPadding(0, Ui.dp(this, 3), 0, 0); lft.addView(sub2);
            card.addView(lft);
            // 数量输入框（点加商品带 qty=1 默认值；改数量自动写回 rows）
            EditText qty = Ui.input(this, "数量", 13f); qty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // setText runs before the watcher is attached, so filling the default does not write
            // back.
            qty.setText(Ui.qty(r.optDouble("qty", 1))); qty.setLayoutParams(Ui.lp(Ui.dp(this, 80), -2));
            qty.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s2, int a2, int b2, int c2) {}
                @Override public void onTextChanged(CharSequence s2, int a2, int b2, int c2) {}
                // Unparsable text such as "" or "." stores 0, which submit then rejects as "数量要大于
                // 0". A typed "2.5" stores 2.5.
                @Override public void afterTextChanged(Editable e2) {
                    try { r.put("qty", Double.parseDouble(e2.toString().trim())); } catch (Exception ex) { try { r.put("qty", 0); } catch (Exception ex2) {} }
                }
            });
            card.addView(qty);
            // 删除该行（按钮）
            TextView del = Ui.text(this, " 删除", 13f, Ui.red, false);
            // The captured index stays correct because each delete re-renders the whole list with
            // fresh indices.
            final int idx = i; del.setOnClickListener(v -> { rows.remove(idx); renderLines(); });
            card.addView(del);
            linesBox.addView(card, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 8)));
        }
        tvCount.setText(rows.size() + " 项");
    }

    /**
     * Checks run row by row, and the first failing row stops the whole submit with a toast.
     * Nothing is sent until every row passes.
     */
    private void submit() {
        if (reason.isEmpty()) { Toast.makeText(this, "调整原因必选", Toast.LENGTH_SHORT).show(); return; }
        JSONArray items = new JSONArray(); Map<Integer, Double> taken = new HashMap<>();
        for (JSONObject r : rows) {
            JSONObject p = r.optJSONObject("p"); double q = r.optDouble("qty", 0); JSONObject b = r.optJSONObject("batch");
            // q <= 0 covers both an unset qty (default 0) and the 0 written for bad input.
            if (p == null || q <= 0) { Toast.makeText(this, "「" + r.optString("name", "?") + "」数量要大于 0", Toast.LENGTH_SHORT).show(); return; }
            // hasB requires an id, so for an out-row it is false only when no real batch was
            // picked.
            boolean hasB = b != null && b.has("id"); if ("out".equals(kind) && !hasB) { Toast.makeText(this, "「" + r.optString("name", "?") + "」调减必须选批次", Toast.LENGTH_SHORT).show(); return; }
            // b is non-null here because the check above already returned. Rows on the same batch
            // count together. The 1e-9 margin absorbs floating error: with remain 3, qty 3 passes
            // and 3.01 is refused.
            if ("out".equals(kind) && taken.merge(b.optInt("id"), q, Double::sum) > b.optDouble("remain_qty", 0) + 1e-9) { Toast.makeText(this, "「" + r.optString("name", "?") + "」调减数量超过批次余量", Toast.LENGTH_SHORT).show(); return; }
            try { JSONObject it = new JSONObject(); it.put("product_id", p.optInt("id")); it.put("qty", q);
                // Rows with a batch send its id as purchase_item_id. In-rows without one send
                // prod_date and shelf_days so a new batch can be created.
                if (hasB) it.put("purchase_item_id", b.optInt("id")); else if ("in".equals(kind)) { it.put("prod_date", r.optString("prod_date", pdate)); it.put("shelf_days", r.optInt("shelf_days", 0)); }
                items.put(it);
            } catch (Exception ex) {}
        }
        // Reached with no items only when rows is empty, since any bad row already returned above.
        if (items.length() == 0) { Toast.makeText(this, "先加调整明细", Toast.LENGTH_SHORT).show(); return; }
        JSONObject d = new JSONObject();
        // note is always sent as an empty string.
        try { d.put("date", pdate); d.put("warehouse_id", whId); d.put("kind", kind); d.put("reason", reason); d.put("note", ""); d.put("items", items); } catch (Exception e) {}
        Api.post(this, "/api/adjustments", d, new Api.Cb() {
            // The screen closes only on success. On failure it stays open, with all rows kept for
            // another try.
            @Override public void ok(JSONObject r) { Toast.makeText(AdjustNewActivity.this, "调整单已提交", Toast.LENGTH_LONG).show(); finish(); }
            // The marker "__EXPIRED__" is shown as a login-expired message. Any other text is
            // shown as the error as it came.
            @Override public void err(String m) { new AlertDialog.Builder(AdjustNewActivity.this).setTitle("没存上").setMessage("__EXPIRED__".equals(m) ? "登录已过期" : m).setPositiveButton("知道了", null).show(); }
        });
    }
}
