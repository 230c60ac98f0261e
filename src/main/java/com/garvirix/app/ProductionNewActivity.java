/*
 * Builds a screen for entering and submitting a production order: the materials consumed, the
 * products made, the target warehouse, the production date, bake readings, extra cost and a note.
 * On create it requests material categories, products and warehouses. The user either picks a
 * recipe and enters an input weight so the plan endpoint fills both lists, or adds rows by hand
 * through a product picker. Rows are JSON objects held in two lists. renderAll rebuilds their
 * views from those objects, and each row's edit fields write straight back into them. submit
 * filters the rows, may ask for confirmation when a planned order also carries loss percentages,
 * and doSubmit posts the order, opens a print preview and closes the screen.
 */
package com.garvirix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All draft state lives in the fields below, and nothing goes to the server until doSubmit posts
 * the order.
 */
public class ProductionNewActivity extends Activity {

    /**
     * Filled by the /api/products callback and empty until then, so the product picker lists
     * nothing before it answers.
     */
    private JSONArray allProducts = new JSONArray();
    private List<String> matCats = new ArrayList<>();     // 哪些分类的商品算原料
    private JSONArray warehouses = new JSONArray();
    /**
     * Starts at 1 so a target id exists even if the warehouse list never arrives; the warehouses
     * callback replaces it with the first warehouse's id.
     */
    private int warehouseId = 1;
    private EditText extraCost;

    /**
     * Recipe object chosen in pickBlend; while it is null, the plan button opens the recipe picker
     * instead of planning.
     */
    private JSONObject blend = null;
    /**
     * Set only by a successful plan, and cleared when a material is added by hand; submit reads it
     * to decide whether to show the double-loss confirmation.
     */
    private boolean fromPlan = false;      // 从配方「算料」来的,出成率已含损耗
    private TextView tvBlendName, tvInfo, tvWarehouseName;
    private EditText etPlanJin, etPrNote;
    /**
     * Defaults to today; new rows copy this value into their prod_date when created, so picking a
     * new date later does not change rows already added.
     */
    private String pdate = PageKit.today();
    // CCP5 烘烤参数(炉温/时间/频率),提交时带上
    private JSONObject extras = new JSONObject();
    private LinearLayout matBox, outBox;
    // 原料行 {p:{id,name,unit}, name, qty(投料/实耗), stock, short, loss}
    private final List<JSONObject> mats = new ArrayList<>();
    // 产出行 {p:{id,name,unit}, name, qty, prod_date, shelf_days}
    private final List<JSONObject> outs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadTheme(this);
        Ui.paintSystemBars(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Ui.bg);

        page.addView(PageKit.header(this, "开生产单"));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 90));
        sv.addView(body, Ui.lp(-1, -2));

        // 头部: 配方选择+入库仓+投料+生产日期
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setBackground(Ui.card(this, Ui.surface, 16));
        head.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 10));

        LinearLayout planRow = new LinearLayout(this);
        planRow.setOrientation(LinearLayout.VERTICAL);
        planRow.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        planRow.addView(Ui.text(this, "配方（选了点「算料」自动算原料，不选也能手填）", 11.5f, Ui.faint, false));
        tvBlendName = Ui.text(this, "选配方（自动算料）", 15, Ui.ink, true);
        tvBlendName.setPadding(0, Ui.dp(this, 3), 0, 0);
        planRow.addView(tvBlendName);
        // The whole recipe row is the tap target, not just the name text.
        planRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickBlend(); }
        });
        head.addView(planRow);

        // 成品入哪个库(默认第一个仓,可改)
        LinearLayout whRow = new LinearLayout(this);
        whRow.setGravity(Gravity.CENTER_VERTICAL);
        whRow.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        whRow.addView(Ui.text(this, "成品入库仓", 13.5f, Ui.sub, false));
        tvWarehouseName = Ui.text(this, "—", 14.5f, Ui.ink, true);
        tvWarehouseName.setPadding(Ui.dp(this, 12), 0, 0, 0);
        LinearLayout whv = new LinearLayout(this); whv.setGravity(Gravity.RIGHT);
        whv.setLayoutParams(Ui.lp(0, -2, 1));
        whv.addView(tvWarehouseName); whRow.addView(whv);
        whRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickWh(); }
        });
        head.addView(whRow);

        LinearLayout jinRow = new LinearLayout(this);
        jinRow.setGravity(Gravity.CENTER_VERTICAL);
        jinRow.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        jinRow.addView(Ui.text(this, "投料斤数", 13.5f, Ui.sub, false));
        // Read only when the plan button is pressed; editing it afterwards does not recompute the
        // rows.
        etPlanJin = Ui.input(this, "0", 14);
        etPlanJin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etPlanJin.setLayoutParams(Ui.lp(Ui.dp(this, 90), -2));
        LinearLayout jinv = new LinearLayout(this); jinv.setGravity(Gravity.RIGHT);
        jinv.setLayoutParams(Ui.lp(0, -2, 1));
        jinv.addView(etPlanJin);
        jinRow.addView(jinv);
        TextView planBtn = Ui.text(this, " 算料 ", 13.5f, Color.WHITE, true);
        planBtn.setBackground(Ui.card(this, Ui.blue, 10));
        planBtn.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        planBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { doPlan(); }
        });
        jinRow.addView(planBtn);
        head.addView(jinRow);

        LinearLayout dateRow = new LinearLayout(this);
        dateRow.setGravity(Gravity.CENTER_VERTICAL);
        dateRow.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        dateRow.addView(Ui.text(this, "生产日期", 13.5f, Ui.sub, false));
        // 回调里要改日期按钮的文字,按钮创建后再放进来
        final TextView[] dateHolder = new TextView[1];
        // The callback stores the chosen date in pdate and updates the button label through the
        // holder.
        TextView dateBtn = PageKit.dateRow(this, pdate, new PageKit.DateCb() {
            public void got(String d) { pdate = d; if (dateHolder[0] != null) dateHolder[0].setText(d); }
        });
        dateHolder[0] = dateBtn;
        dateBtn.setLayoutParams(Ui.lp(-2, Ui.dp(this, 40)));
        LinearLayout dte = new LinearLayout(this); dte.setGravity(Gravity.RIGHT);
        dte.setLayoutParams(Ui.lp(0, -2, 1));
        dte.addView(dateBtn);
        dateRow.addView(dte);
        head.addView(dateRow);

        body.addView(head, Ui.lpm(this, -1, -2, 0, Ui.dp(this, 6), 0, Ui.dp(this, 10)));

        // 消耗原料
        LinearLayout mSec = PageKit.secPanel(this, body, "消耗原料", null);
        TextView mh = Ui.text(this, "烘烤变轻的原料可在行里填「损耗%」（填 10=多备 10%，成本自动摊进成品）；从配方「算料」来的单出成率已算过损耗，损耗%留空即可", 11.5f, Ui.faint, false);
        mh.setPadding(Ui.dp(this, 4), Ui.dp(this, 2), 0, Ui.dp(this, 4));
        mSec.addView(mh);
        matBox = new LinearLayout(this); matBox.setOrientation(LinearLayout.VERTICAL);
        mSec.addView(matBox);
        TextView addMat = Ui.text(this, "＋ 加原料", 14.5f, Ui.brand, true);
        addMat.setGravity(Gravity.CENTER);
        addMat.setBackground(Ui.strokeCard(this, Ui.surface, 14));
        addMat.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        addMat.setOnClickListener(new View.OnClickListener() {
            // true makes the picker list material products and add the choice to mats.
            public void onClick(View v) { pickProduct(true); }
        });
        mSec.addView(addMat, Ui.lpm(this, -1, -2, 0, Ui.dp(this, 8), 0, 0));

        // 加工产出
        LinearLayout oSec = PageKit.secPanel(this, body, "加工产出", "批号自动生成");
        outBox = new LinearLayout(this); outBox.setOrientation(LinearLayout.VERTICAL);
        oSec.addView(outBox);
        TextView addOut = Ui.text(this, "＋ 加产出", 14.5f, Ui.brand, true);
        addOut.setGravity(Gravity.CENTER);
        addOut.setBackground(Ui.strokeCard(this, Ui.surface, 14));
        addOut.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        addOut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickProduct(false); }
        });
        oSec.addView(addOut, Ui.lpm(this, -1, -2, 0, Ui.dp(this, 8), 0, 0));

        // CCP5 烘烤监控,跟生产单一起提交
        LinearLayout ck = PageKit.secPanel(this, body, "CCP5 微波烘烤监控", "限值 110~120℃ · 30~33Hz");
        LinearLayout bakeBox = new LinearLayout(this);
        bakeBox.setPadding(0, Ui.dp(this, 4), 0, 0);
        ck.addView(bakeBox);
        // Each call adds one labelled decimal field mirrored into extras under the given key, e.g.
        // typing 115 in the first field stores bake_temp = 115.0.
        extrasRow(bakeBox, "炉温℃", "110~120", "bake_temp");
        extrasRow(bakeBox, "时间min", "选填", "bake_min");
        extrasRow(bakeBox, "频率Hz", "30~33", "bake_hz");
        // 附加成本 (人工/能耗/包装)
        PageKit.label(this, ck, "附加成本（人工/能耗/包装，选填）");
        extraCost = Ui.input(this, "0", 13);
        extraCost.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ck.addView(extraCost);
        PageKit.label(this, ck, "备注（选填）");
        etPrNote = Ui.input(this, "可不填", 13);
        ck.addView(etPrNote);

        // The scroll view takes the remaining height with weight 1, and the bottom bar is added
        // after it, so the submit button stays in view while the form scrolls.
        page.addView(sv, Ui.lp(-1, 0, 1));

        // 底栏
        LinearLayout bottom = new LinearLayout(this);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        bottom.setBackgroundColor(Ui.surface);
        tvInfo = Ui.text(this, "0 料 · 0 产出", 12.5f, Ui.sub, false);
        tvInfo.setLayoutParams(Ui.lp(0, -2, 1));
        bottom.addView(tvInfo);
        TextView submitBtn = Ui.btnPrimary(this, "提交生产单");
        submitBtn.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), 0);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { submit(); }
        });
        bottom.addView(submitBtn, Ui.lp(-2, -2));
        page.addView(bottom, Ui.lp(-1, -2));

        setContentView(page);
        // Runs before any data arrives, so both lists show their empty placeholders and the footer
        // reads zero counts.
        renderAll();
        loadData();
    }

    /**
     * Builds a label plus a decimal field and appends the row to g when g is non-null. After every
     * edit the watcher rewrites the extras key, so extras always matches the current text; empty
     * or unparsable text, such as a lone ".", stores 0.
     */
    private View extrasRow(LinearLayout g, final String label, String hint, final String key) {
        LinearLayout li = new LinearLayout(this);
        li.setGravity(Gravity.CENTER_VERTICAL);
        li.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        TextView n = Ui.text(this, label, 12.5f, Ui.sub, false);
        li.addView(n);
        EditText v = Ui.input(this, hint, 13);
        v.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        LinearLayout.LayoutParams vp = Ui.lp(0, -2, 1);
        vp.setMargins(Ui.dp(this, 10), 0, 0, 0);
        v.setLayoutParams(vp);
        v.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                try { extras.put(key, Double.parseDouble(s.toString().trim())); }
                catch (Exception e) { try { extras.put(key, 0); } catch (Exception er) {} }
            }
        });
        li.addView(v);
        if (g != null) g.addView(li);
        return li;
    }

    private void loadData() {
        // The three requests are independent. Each callback fills only its own field, and the
        // empty error handlers leave the defaults in place.
        Api.get(this, "/api/categories", new Api.Cb() {
            public void ok(JSONObject d) {
                JSONArray cs = d.optJSONArray("items");
                if (cs == null) return;
                for (int i = 0; i < cs.length(); i++) {
                    JSONObject c = cs.optJSONObject(i);
                    // Categories flagged is_material = 1 are collected by name; isMat later
                    // matches products against these names.
                    if (c != null && c.optInt("is_material", 0) == 1) matCats.add(c.optString("name", ""));
                }
            }
            public void err(String msg) {}
        });
        Api.get(this, "/api/products", new Api.Cb() {
            public void ok(JSONObject d) {
                JSONArray a = d.optJSONArray("items");
                // A missing items array becomes an empty one, so later length() loops simply run
                // zero times.
                allProducts = a == null ? new JSONArray() : a;
            }
            public void err(String msg) {}
        });
        Api.get(this, "/api/warehouses", new Api.Cb() {
            public void ok(JSONObject d) {
                JSONArray wh = d.optJSONArray("items");
                warehouses = wh == null ? new JSONArray() : wh;
                if (warehouses.length() > 0) {
                    // 默认第一个仓
                    warehouseId = warehouses.optJSONObject(0).optInt("id", 1);
                    tvWarehouseName.setText(warehouses.optJSONObject(0).optString("name", ""));
                }
            }
            public void err(String msg) {}
        });
    }

    /**
     * A product counts as a material only when its category name is in matCats. Until categories
     * load, every product counts as a non-material, so the material picker shows nothing and every
     * product appears under outputs.
     */
    private boolean isMat(JSONObject p) { return matCats.contains(p.optString("category", "")); }

    // ===== 配方算料(/api/blends/plan,自动填原料和产出) =====
    private void pickBlend() {
        Api.get(this, "/api/blends", new Api.Cb() {
            public void ok(JSONObject d) {
                JSONArray a = d.optJSONArray("items");
                final List<JSONObject> act = new ArrayList<>();
                if (a != null) for (int i = 0; i < a.length(); i++) {
                    JSONObject x = a.optJSONObject(i);
                    if (x != null && x.optInt("active", 0) == 1) act.add(x);
                }
                // With no active recipe it shows a hint and opens no dialog.
                if (act.isEmpty()) { Toast.makeText(ProductionNewActivity.this, "还没有启用中的配方，可以直接手填原料和产出", Toast.LENGTH_LONG).show(); return; }
                // fill receives the current search text and rebuilds the dialog rows from act each
                // time.
                PageKit.pickDialog(ProductionNewActivity.this, "选生产配方", "搜配方名", new PageKit.RowFill() {
                    public void fill(LinearLayout g, String q) {
                        g.removeAllViews();
                        for (final JSONObject x : act) {
                            // Plain substring match on the name, case-sensitive; an empty query
                            // lists every active recipe.
                            if (!q.isEmpty() && x.optString("name", "").indexOf(q) < 0) continue;
                            PageKit.dlgRow(ProductionNewActivity.this, g, x.optString("name", "?")
                                    + " · 出成率 " + Math.round(x.optDouble("yield_rate", 0.9) * 100) + "%", new View.OnClickListener() {
                                // Choosing a recipe only records it; nothing is calculated until
                                // the plan button is pressed.
                                public void onClick(View v) { blend = x; tvBlendName.setText(x.optString("name", "")); }
                            });
                        }
                    }
                });
            }
            public void err(String msg) { Toast.makeText(ProductionNewActivity.this, msg, Toast.LENGTH_LONG).show(); }
        });
    }

    /**
     * Needs both a recipe and a positive input weight. With no recipe the picker opens; text like
     * "abc" or "0" gives a prompt. Otherwise it posts blend_id and jin and replaces both row lists
     * with the result.
     */
    private void doPlan() {
        if (blend == null) { pickBlend(); return; }
        double jin = 0;
        // A parse failure leaves jin at 0, which the next check rejects.
        try { jin = Double.parseDouble(etPlanJin.getText().toString()); } catch (Exception e) {}
        if (jin <= 0) { Toast.makeText(this, "先填投料斤数", Toast.LENGTH_SHORT).show(); return; }
        JSONObject b = new JSONObject();
        // optInt returns 0 when the recipe object has no id.
        try { b.put("blend_id", blend.optInt("id")); b.put("jin", jin); } catch (Exception e) {}
        Api.post(this, "/api/blends/plan", b, new Api.Cb() {
            public void ok(JSONObject d) {
                // Clears every material row, including ones added by hand, before refilling from
                // the plan.
                mats.clear();
                JSONArray mm = d.optJSONArray("mats");
                if (mm != null) for (int i = 0; i < mm.length(); i++) {
                    JSONObject x = mm.optJSONObject(i);
                    if (x == null) continue;
                    JSONObject row = new JSONObject();
                    try {
                        row.put("p", new JSONObject().put("id", x.optInt("product_id")).put("name", x.optString("name", "")).put("unit", x.optString("unit", "")));
                        row.put("name", x.optString("name", ""));
                        row.put("qty", x.optDouble("qty", 0));
                        // -1 marks stock as unknown; renderBox shows stock only when it is 0 or
                        // more.
                        row.put("stock", x.optDouble("stock", -1));
                        row.put("short", x.optDouble("short", 0));
                        // Starts at 0, so the loss field shows its hint; a value typed later makes
                        // submit ask for confirmation.
                        row.put("loss", 0);
                    } catch (Exception e) {}
                    mats.add(row);
                }
                fromPlan = true;     // 算料已含损耗,提交时若还填了损耗%会先确认
                // 按算料结果填产出
                outs.clear();
                JSONArray oo = d.optJSONArray("outs");
                if (oo != null) for (int i = 0; i < oo.length(); i++) {
                    JSONObject x = oo.optJSONObject(i);
                    if (x == null) continue;
                    JSONObject row = new JSONObject();
                    try {
                        row.put("p", new JSONObject().put("id", x.optInt("product_id")).put("name", x.optString("name", "")).put("unit", x.optString("unit", "")));
                        row.put("name", x.optString("name", ""));
                        row.put("qty", x.optDouble("qty", 0));
                        // Planned outputs take the current production date and a shelf life of 0,
                        // since these rows set no shelf_days from the product.
                        row.put("prod_date", pdate);
                        row.put("shelf_days", 0);
                    } catch (Exception e) {}
                    outs.add(row);
                }
                renderAll();
                JSONArray w = d.optJSONArray("warn");
                // Only the first warning is shown; with none, a generic "check quantities" message
                // appears.
                Toast.makeText(ProductionNewActivity.this, (w != null && w.length() > 0) ? w.optString(0, "算好了") : "算好了，核对数量再提交", Toast.LENGTH_LONG).show();
            }
            public void err(String msg) { Toast.makeText(ProductionNewActivity.this, msg, Toast.LENGTH_LONG).show(); }
        });
    }

    // ===== 选商品(原料/产出) =====
    private void pickProduct(final boolean asMat) {
        PageKit.pickDialog(this, asMat ? "选原料" : "选产成品（不是原料）", "搜商品名", new PageKit.RowFill() {
            public void fill(LinearLayout g, String q) {
                g.removeAllViews();
                int n = 0;
                // At most 60 matching products are shown per search; n counts only rows actually
                // listed.
                for (int i = 0; i < allProducts.length() && n < 60; i++) {
                    final JSONObject p = allProducts.optJSONObject(i);
                    // Combo products are never offered on either side.
                    if (p == null || p.optInt("is_combo", 0) == 1) continue;
                    // The material picker shows only materials, and the output picker only
                    // non-materials.
                    if (isMat(p) != asMat) continue;
                    if (!q.isEmpty() && p.optString("name", "").indexOf(q) < 0) continue;
                    n++;
                    PageKit.dlgRow(ProductionNewActivity.this, g, p.optString("name", "?"), new View.OnClickListener() {
                        public void onClick(View v) {
                            JSONObject row = new JSONObject();
                            try {
                                row.put("p", p); row.put("name", p.optString("name", ""));
                                // New rows start at quantity 0, which submit drops unless the user
                                // enters an amount.
                                row.put("qty", 0.0);
                                row.put("loss", 0);
                                // Output rows take the product's shelf_days (default 0) and the
                                // current production date.
                                if (!asMat) { row.put("prod_date", pdate); row.put("shelf_days", p.optInt("shelf_days", 0)); }
                            } catch (Exception e) {}
                            // A hand-added material clears fromPlan, because the list no longer
                            // matches the plan; adding an output leaves it as is.
                            if (asMat) { mats.add(row); fromPlan = false; } else outs.add(row);
                            renderAll();
                        }
                    });
                }
                // The placeholder row has no click listener.
                if (n == 0) PageKit.dlgRow(ProductionNewActivity.this, g, "没有匹配的商品", null);
            }
        });
    }

    // ===== 渲染 =====
    private void renderAll() {
        // Every change to mats or outs ends here. Both lists are rebuilt from scratch and the
        // footer count is refreshed.
        renderBox(matBox, mats, true);
        renderBox(outBox, outs, false);
        tvInfo.setText(mats.size() + " 料 · " + outs.size() + " 产出");
    }

    /**
     * Views are recreated on each call, so every field is refilled from its row's values; text
     * typed earlier has already been saved into the row by the watchers.
     */
    private void renderBox(final LinearLayout box, final List<JSONObject> rows, final boolean isMat) {
        box.removeAllViews();
        if (rows.isEmpty()) {
            TextView e = Ui.text(this, isMat ? "还没加原料" : "还没加产出", 13, Ui.faint, false);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 8));
            box.addView(e);
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            final JSONObject row = rows.get(i);
            final JSONObject p = row.optJSONObject("p");
            // Rows without a product are skipped, but i still counts them, so idx stays equal to
            // the row's position in the list.
            if (p == null) continue;
            LinearLayout r = new LinearLayout(this);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setBackground(Ui.card(this, Ui.surface, 14));
            r.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));

            LinearLayout info = new LinearLayout(this);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setLayoutParams(Ui.lp(0, -2, 1));
            String sub = p.optString("unit", "");
            // Outputs show unit and date. Materials show their shortage when short > 0, otherwise
            // their stock when known, otherwise just the unit; e.g. a row with short 3 and stock 5
            // shows only the shortage.
            if (!isMat) sub += (sub.isEmpty() ? "" : " · ") + "生产日期 " + row.optString("prod_date", pdate);
            else if (row.has("short") && row.optDouble("short", 0) > 0)
                sub += (sub.isEmpty() ? "" : " · ") + "缺 " + Ui.qty(row.optDouble("short", 0));
            else if (row.has("stock") && row.optDouble("stock", -1) >= 0)
                sub += (sub.isEmpty() ? "" : " · ") + "库存 " + Ui.qty(row.optDouble("stock", 0));
            info.addView(Ui.text(this, row.optString("name", ""), 14, Ui.ink, true));
            TextView ss = Ui.text(this, sub, 11.5f, Ui.sub, false);
            ss.setPadding(0, Ui.dp(this, 3), 0, 0);
            info.addView(ss);
            r.addView(info);

            final EditText qty = Ui.input(this, "数量", 13);
            qty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Fills the field from the row, so values survive a re-render.
            qty.setText(Ui.qty(row.optDouble("qty", 0)));
            qty.setLayoutParams(Ui.lp(Ui.dp(this, 84), -2));
            qty.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {}
                public void afterTextChanged(Editable s) {
                    // Empty or invalid text stores 0, which makes submit skip the row.
                    try { row.put("qty", Double.parseDouble(s.toString().trim())); } catch (Exception e) { try { row.put("qty", 0); } catch (Exception ex) {} }
                }
            });
            r.addView(qty);
            if (isMat) {
                final EditText loss = Ui.input(this, "损耗%", 12);
                loss.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                double lv = row.optDouble("loss", 0);
                // A zero loss leaves the field blank so its hint shows.
                if (lv > 0) loss.setText(Ui.qty(lv));
                LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(this, 62), -2);
                lp.setMargins(Ui.dp(this, 6), 0, 0, 0);
                loss.setLayoutParams(lp);
                loss.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                    public void onTextChanged(CharSequence s, int a, int b, int c) {}
                    public void afterTextChanged(Editable s) {
                        try { row.put("loss", Double.parseDouble(s.toString().trim())); } catch (Exception e) { try { row.put("loss", 0); } catch (Exception ex) {} }
                    }
                });
                r.addView(loss);
            }
            TextView del = Ui.text(this, " 删", 13, Ui.red, false);
            // The captured index stays valid because every delete re-renders and recaptures
            // indices.
            final int idx = i;
            del.setOnClickListener(new View.OnClickListener() {
                // Deleting rows does not reset fromPlan.
                public void onClick(View v) { rows.remove(idx); renderAll(); }
            });
            r.addView(del);
            box.addView(r, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 6)));
        }
    }

    /**
     * Does nothing until warehouses have loaded. The current target is marked with " ●" in its
     * label.
     */
    private void pickWh() {
        if (warehouses.length() == 0) return;
        final List<String> opts = new ArrayList<>();
        for (int i = 0; i < warehouses.length(); i++) {
            JSONObject w = warehouses.optJSONObject(i);
            if (w != null) opts.add(w.optString("name", "?") + (w.optInt("id") == warehouseId ? " ●" : ""));
        }
        PageKit.optionDialog(this, "选成品入库仓", opts, null, new PageKit.PickCb() {
            public void got(String picked) {
                // The picked label's position in opts is reused as the index into warehouses; with
                // duplicate labels, indexOf returns the first match.
                int idx = opts.indexOf(picked);
                JSONObject w = warehouses.optJSONObject(idx);
                if (w == null) return;
                warehouseId = w.optInt("id");
                tvWarehouseName.setText(w.optString("name", ""));
            }
        });
    }

    /**
     * Trims and parses; empty, invalid or null text gives 0, since the catch covers any exception.
     */
    private static double parseD(String s) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; }
    }

    // ===== 提交 =====
    private void submit() {
        JSONArray materials = new JSONArray();
        for (JSONObject m : mats) {
            double q = m.optDouble("qty", 0);
            JSONObject p = m.optJSONObject("p");
            if (q <= 0 || p == null) continue;
            try {
                JSONObject mm = new JSONObject();
                mm.put("product_id", p.optInt("id"));
                mm.put("qty", q);
                // Sends the loss percent as typed, e.g. 10 for 10%.
                mm.put("loss_rate", m.optDouble("loss", 0));
                materials.put(mm);
            } catch (Exception e) {}
        }
        JSONArray outputs = new JSONArray();
        for (JSONObject o : outs) {
            double q = o.optDouble("qty", 0);
            JSONObject p = o.optJSONObject("p");
            if (q <= 0 || p == null) continue;
            try {
                JSONObject oo = new JSONObject();
                oo.put("product_id", p.optInt("id"));
                oo.put("qty", q);
                oo.put("prod_date", o.optString("prod_date", pdate));
                oo.put("shelf_days", o.optInt("shelf_days", 0));
                // The batch number is sent empty on every output.
                oo.put("batch_no", "");
                outputs.put(oo);
            } catch (Exception e) {}
        }
        if (materials.length() == 0) { Toast.makeText(this, "至少一种消耗原料", Toast.LENGTH_SHORT).show(); return; }
        if (outputs.length() == 0) { Toast.makeText(this, "至少一种加工产出", Toast.LENGTH_SHORT).show(); return; }
        // 配方算料来的单,出成率已含损耗,再填损耗%可能同一笔损耗扣两遍 → 先确认
        if (fromPlan) {
            // A single material with loss_rate > 0 is enough to ask. Cancel closes the dialog and
            // leaves the form as it was.
            boolean dup = false;
            for (int i = 0; i < materials.length(); i++)
                if (materials.optJSONObject(i).optDouble("loss_rate", 0) > 0) { dup = true; break; }
            if (dup) {
                new AlertDialog.Builder(this).setTitle("同一笔损耗可能扣两遍")
                        .setMessage("这张单的原料来自配方「算料」：出成率已经在产出侧算过损耗（投料×出成率＝熟重）。\n\n"
                                + "· 数量填的是配料算出的生料投料量 → 点「取消」，把损耗%清空\n"
                                + "· 确有挑拣报废等出成率之外的额外损耗 → 点「继续」照常提交")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                            // Continue submits the same arrays built above, without rebuilding
                            // them.
                            public void onClick(DialogInterface d, int w) { doSubmit(materials, outputs); }
                        }).show();
                return;
            }
        }
        doSubmit(materials, outputs);
    }

    /**
     * Assembles the final body from the filtered arrays and the head fields, and handles the
     * server reply.
     */
    private void doSubmit(JSONArray materials, JSONArray outputs) {
        JSONObject body = new JSONObject();
        try {
            body.put("date", pdate);
            // Source warehouse is sent as 0; outputs go to the chosen warehouseId.
            body.put("src_warehouse_id", 0);
            body.put("dst_warehouse_id", warehouseId);
            body.put("materials", materials);
            body.put("outputs", outputs);
            // A blank or invalid extra cost is sent as 0.
            body.put("extra_cost", parseD(extraCost.getText().toString()));
            body.put("note", etPrNote == null ? "" : etPrNote.getText().toString().trim());
            // CCP5 烘烤记录
            body.put("bake_temp", extras.optDouble("bake_temp", 0));
            body.put("bake_min", extras.optDouble("bake_min", 0));
            body.put("bake_hz", extras.optDouble("bake_hz", 0));
        } catch (Exception e) {}
        Api.post(this, "/api/productions", body, new Api.Cb() {
            public void ok(JSONObject d) {
                // Only an explicit ccp_ok of 0 counts as a failure; a missing field is treated as
                // passed.
                boolean ccpFail = d.optInt("ccp_ok", 1) == 0;
                String msg = ccpFail
                        ? "生产单已提交，但 CCP5 炉温超限——记得补纠偏记录"
                        : "生产单已提交 ¥" + Ui.money(d.optDouble("total_cost", 0));
                Toast.makeText(ProductionNewActivity.this, msg, Toast.LENGTH_LONG).show();
                // 打开打印预览
                try {
                    // The preview gets the kind and the id of the new order; if it cannot be
                    // started, the error is swallowed.
                    Intent pi = new Intent(ProductionNewActivity.this, PrintPreviewActivity.class);
                    pi.putExtra("kind", "production");
                    pi.putExtra("id", d.optInt("id"));
                    startActivity(pi);
                } catch (Exception e) {}
                // The screen closes after any successful submit, whether or not the preview
                // opened.
                finish();
            }
            public void err(String msg) {
                // The expired-session token is replaced with a readable message; the form stays
                // open so the user can retry.
                new AlertDialog.Builder(ProductionNewActivity.this).setTitle("没存上")
                        .setMessage("__EXPIRED__".equals(msg) ? "登录已过期" : msg).setPositiveButton("知道了", null).show();
            }
        });
    }
}
