/*
 * Builds a purchase receiving screen in code. The user picks a supplier, adds product lines with
 * unit, price, production date and shelf life, picks a warehouse and date, and then posts the
 * whole receipt. load() fetches warehouses and products once, and the supplier list is fetched
 * again each time its picker opens. Each product line lives as a JSONObject in rows: renderLines
 * draws the rows, SimpleNumWatcher writes edits back into them, and paintBar recomputes the count
 * and total from rows. submit converts every line to base-unit quantity and cost, then either
 * posts it or, on a network failure, hands it to the offline queue.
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
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 采购入库 - 移动版
 * 选供应商 → 加商品(选单位+进价+生产日期+保质期) → 选仓库+日期 → 保存入库。
 */
public class PurchaseActivity extends Activity {

    /**
     * The selected supplier object, or null for none; submit sends its id, or JSON null when it is
     * null.
     */
    private JSONObject supplier = null;     // null = 不记供应商
    private TextView supName;
    /**
     * Replaced with the server list each time pickSupplier's request succeeds.
     */
    private JSONArray suppliers = new JSONArray();
    /**
     * Filled asynchronously by load(); until that reply arrives, pickProduct finds nothing to
     * show.
     */
    private JSONArray products  = new JSONArray();
    private JSONArray warehouses = new JSONArray();
    /**
     * Defaults to 1 and is overwritten by the first warehouse's id once the warehouse list loads.
     */
    private int whId = 1;
    /**
     * ISO date string sent as the receipt date; the date picker callback updates it.
     */
    private String pdate = PageKit.today();

    /**
     * Holds one chip per warehouse, all rebuilt by paintWh.
     */
    private LinearLayout whSeg;
    private LinearLayout linesBox;
    private TextView tvCount, tvTotal;
    private TextView saveBtn;

    /** 一行采购明细：{p, qty, price, unitIdx(0=基础单位,>=1第N个包装), prod, shelf} */
    private final List<JSONObject> rows = new ArrayList<JSONObject>();

    /**
     * Builds three parts top to bottom: the supplier/warehouse/date card, the product lines panel
     * inside a scroll view, and a fixed bottom bar with the count, the total and the save button.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadTheme(this);
        Ui.paintSystemBars(this);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.bg);

        root.addView(PageKit.header(this, "记一车货"));

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 90));
        sv.addView(col, Ui.lp(-1, -2));

        /* ① 供应商 / 仓库 / 日期 */
        LinearLayout meta = new LinearLayout(this); meta.setOrientation(LinearLayout.VERTICAL);
        meta.setBackground(Ui.card(this, Ui.surface, 16));
        meta.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 10));

        LinearLayout supRow = new LinearLayout(this); supRow.setOrientation(LinearLayout.VERTICAL);
        supRow.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        supRow.addView(Ui.text(this, "供应商（点击选择 / 新建）", 11.5f, Ui.faint, false));
        supName = Ui.text(this, "不记供应商", 15, Ui.ink, true);
        supName.setPadding(0, Ui.dp(this, 3), 0, 0);
        supRow.addView(supName);
        supRow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pickSupplier(); } });
        meta.addView(supRow);

        LinearLayout whRow = new LinearLayout(this); whRow.setGravity(Gravity.CENTER_VERTICAL);
        whRow.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        TextView wl = Ui.text(this, "仓库", 13.5f, Ui.sub, false);
        wl.setLayoutParams(Ui.lp(Ui.dp(this, 46), -2));
        whSeg = new LinearLayout(this); whSeg.setOrientation(LinearLayout.HORIZONTAL);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(whSeg);
        hs.setLayoutParams(Ui.lp(0, -2, 1));
        whRow.addView(wl); whRow.addView(hs);
        meta.addView(whRow);

        LinearLayout dateRow = new LinearLayout(this); dateRow.setGravity(Gravity.CENTER_VERTICAL);
        dateRow.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        TextView dl = Ui.text(this, "进货日期", 13.5f, Ui.sub, false);
        dl.setLayoutParams(Ui.lp(Ui.dp(this, 72), -2));
        // One-element array so the anonymous callback can reach the TextView that PageKit.dateRow
        // returns, which is only assigned after the callback object is created.
        final TextView[] dtHolder = new TextView[1];
        dtHolder[0] = PageKit.dateRow(this, pdate, new PageKit.DateCb() {
            @Override public void got(String iso) {
                pdate = iso; if (dtHolder[0] != null) dtHolder[0].setText(iso);
            }
        });
        dtHolder[0].setLayoutParams(Ui.lp(-2, Ui.dp(this, 40)));
        dateRow.addView(dl); dateRow.addView(dtHolder[0]);
        meta.addView(dateRow);
        col.addView(meta, Ui.lpm(this, -1, -2, 0, Ui.dp(this, 6), 0, Ui.dp(this, 10)));

        /* ② 商品明细 */
        LinearLayout prodSec = PageKit.secPanel(this, col, "商品明细", "组合装不用采购，直接买里面的单品");
        linesBox = new LinearLayout(this); linesBox.setOrientation(LinearLayout.VERTICAL);
        prodSec.addView(linesBox);

        TextView addLine = Ui.text(this, "＋ 加商品", 14.5f, Ui.brand, true);
        addLine.setGravity(Gravity.CENTER);
        addLine.setBackground(Ui.strokeCard(this, Ui.surface, 14));
        addLine.setPadding(0, Ui.dp(this, 13), 0, Ui.dp(this, 13));
        addLine.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pickProduct(); } });
        prodSec.addView(addLine, Ui.lpm(this, -1, -2, 0, Ui.dp(this, 10), 0, 0));

        // Zero height with weight 1 lets the scroll area take the remaining height, so the bottom
        // bar added after it stays pinned below.
        root.addView(sv, Ui.lp(-1, 0, 1));

        /* ③ 底栏 */
        LinearLayout bot = new LinearLayout(this); bot.setOrientation(LinearLayout.HORIZONTAL);
        bot.setGravity(Gravity.CENTER_VERTICAL);
        bot.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        bot.setBackgroundColor(Ui.surface);
        tvCount = Ui.text(this, "0 项", 12.5f, Ui.sub, false);
        tvCount.setLayoutParams(Ui.lp(0, -2, 1));
        tvTotal = Ui.text(this, "¥0", 20, Ui.brand, true);
        bot.addView(tvCount); bot.addView(tvTotal);
        saveBtn = Ui.btnPrimary(this, "保存入库");
        saveBtn.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), 0);
        saveBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { submit(); } });
        bot.addView(saveBtn, Ui.lp(-2, -2));
        root.addView(bot, Ui.lp(-1, -2));

        setContentView(root);
        // Called after setContentView so that whSeg and the other views exist before any request
        // callback paints into them.
        load();
    }

    /**
     * Sends two independent GETs; their replies may arrive in either order, and neither depends on
     * the other.
     */
    private void load() {
        Api.get(this, "/api/warehouses", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                // Accepts the list under either "items" or "warehouses"; if neither key is
                // present, the list becomes empty.
                JSONArray a = d.optJSONArray("items"); if (a == null) a = d.optJSONArray("warehouses");
                warehouses = a != null ? a : new JSONArray();
                // Preselects the first warehouse's id, falling back to 1 if that entry has no id.
                if (warehouses.length() > 0) whId = warehouses.optJSONObject(0).optInt("id", 1);
                paintWh();
            }
            // On error, paints with whatever warehouses already holds, which is empty on first
            // load, so no chips appear and whId stays 1.
            @Override public void err(String m) { paintWh(); }
        });
        Api.get(this, "/api/products", new Api.Cb() {
            @Override public void ok(JSONObject d) { products = rawList(d); }
            // Errors are ignored; products stays empty and the product picker then shows only its
            // no-match row.
            @Override public void err(String m) {}
        });
    }

    /**
     * Returns the "items" array, or a new empty array, so callers can loop without a null check.
     */
    private JSONArray rawList(JSONObject d) {
        JSONArray a = d.optJSONArray("items"); if (a == null) a = new JSONArray(); return a;
    }

    /**
     * Rebuilds every chip from warehouses on each call, highlighting the one whose id equals whId;
     * a tap sets whId and repaints. Example: ids 1 and 3 with whId 3 mark the second chip with the
     * brand color.
     */
    private void paintWh() {
        whSeg.removeAllViews();
        for (int i = 0; i < warehouses.length(); i++) {
            final JSONObject w = warehouses.optJSONObject(i); if (w == null) continue;
            final int wid = w.optInt("id");
            TextView chip = Ui.text(this, w.optString("name", "?"), 13, Ui.ink2, true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(Ui.dp(this, 14), Ui.dp(this, 7), Ui.dp(this, 14), Ui.dp(this, 7));
            chip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { whId = wid; paintWh(); } });
            boolean on = wid == whId;
            chip.setTextColor(on ? Color.WHITE : Ui.ink2);
            chip.setBackground(Ui.card(this, on ? Ui.brand : Ui.surface3, 10));
            whSeg.addView(chip, Ui.lpm(this, -2, -2, 0, 0, Ui.dp(this, 8), 0));
        }
    }

    /* ---------- 供应商：下拉搜 + 新建（复用 PageKit） ---------- */

    private void pickSupplier() {
        // Refetches on every open, so a supplier created through editSupplier appears in the list
        // the next time the picker opens.
        Api.get(this, "/api/suppliers", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                suppliers = rawList(d);
                PageKit.pickDialog(PurchaseActivity.this, "选供应商", "搜供应商名", new PageKit.RowFill() {
                    // Called with the current search text f; it rebuilds the list from suppliers
                    // each time.
                    @Override public void fill(LinearLayout list, String f) {
                        list.removeAllViews();
                        // The first row always clears the selection, and it carries the ● marker
                        // when no supplier is chosen.
                        PageKit.dlgRow(PurchaseActivity.this, list, supplier == null ? "● 不记供应商" : "不记供应商",
                                new View.OnClickListener() { @Override public void onClick(View v) {
                                    supplier = null; supName.setText("不记供应商"); } });
                        for (int i = 0; i < suppliers.length(); i++) {
                            final JSONObject s = suppliers.optJSONObject(i); if (s == null) continue;
                            // Plain substring match on the name, case-sensitive; an empty filter
                            // shows every supplier.
                            if (f.isEmpty() || s.optString("name", "").indexOf(f) >= 0) {
                                // Selection is compared by id, not by object identity, so a
                                // refetched copy of the chosen supplier is still marked.
                                boolean on = supplier != null && supplier.optInt("id") == s.optInt("id");
                                PageKit.dlgRow(PurchaseActivity.this, list,
                                        (on ? "● " : "") + s.optString("name", "?")
                                                + (s.optString("phone", "").isEmpty() ? "" : "  " + s.optString("phone")),
                                        new View.OnClickListener() { @Override public void onClick(View v) {
                                            supplier = s; supName.setText(s.optString("name", "")); } });
                            }
                        }
                        // Always the last row; it opens the form in create mode.
                        PageKit.dlgRow(PurchaseActivity.this, list, "＋ 新增供应商",
                                new View.OnClickListener() { @Override public void onClick(View v) { editSupplier(null); } });
                    }
                });
            }
            @Override public void err(String m) { toastErr(m); }
        });
    }

    /**
     * One form for both create and edit: a null sExisting means create, and it leaves the fields
     * blank and changes the title.
     */
    private void editSupplier(final JSONObject sExisting) {
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 4));
        PageKit.label(this, col, "名称（必填）");
        final EditText name = Ui.input(this, "如：XX 原材料厂", 14);
        name.setText(sExisting == null ? "" : sExisting.optString("name", "")); col.addView(name);
        PageKit.label(this, col, "电话"); final EditText phone = Ui.input(this, "", 14);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setText(sExisting == null ? "" : sExisting.optString("phone", ""));
        col.addView(phone);
        PageKit.label(this, col, "联系人 / 地址"); final EditText addr = Ui.input(this, "可不填", 14);
        addr.setText(sExisting == null ? "" : sExisting.optString("address", "")); col.addView(addr);

        new AlertDialog.Builder(this)
                .setTitle(sExisting == null ? "新增供应商" : "编辑供应商")
                .setView(PageKit.dlgView(this, col))
                .setPositiveButton("保存", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) {
                    final String n = name.getText().toString().trim();
                    // An empty name after trimming shows a toast and sends nothing.
                    if (n.isEmpty()) { Toast.makeText(PurchaseActivity.this, "名称要填",
                            Toast.LENGTH_SHORT).show(); return; }
                    JSONObject body = new JSONObject();
                    try { body.put("name", n); body.put("phone", phone.getText().toString().trim());
                        body.put("address", addr.getText().toString().trim());
                        // The id is put in the body only when editing an existing supplier.
                        if (sExisting != null) body.put("id", sExisting.optInt("id")); } catch (Exception ig) {}
                    Api.post(PurchaseActivity.this, "/api/suppliers", body, new Api.Cb() {
                        @Override public void ok(JSONObject d) {
                            Toast.makeText(PurchaseActivity.this, "已保存",
                                    Toast.LENGTH_SHORT).show();
                            // 选中新建的（id 来自 POST 返回）
                            JSONObject created = new JSONObject();
                            // Takes the id from the POST reply, falling back to the edited
                            // supplier's id, or 0 when creating.
                            try { created.put("id", d.optInt("id", sExisting != null ? sExisting.optInt("id") : 0));
                                created.put("name", n); created.put("phone", phone.getText().toString().trim());
                                created.put("address", addr.getText().toString().trim()); } catch (Exception ig) {}
                            // Makes the saved supplier the current choice directly from the typed
                            // values, without refetching the list.
                            supplier = created; supName.setText(n);
                        }
                        @Override public void err(String m) { toastErr(m); }
                    });
                } })
                .setNegativeButton("取消", null).show();
    }

    /* ---------- 加商品（可搜） ---------- */

    private void pickProduct() {
        // Filters the already loaded products by name or barcode, skips combo items, and lists at
        // most 60 matches.
        PageKit.pickDialog(this, "加商品", "搜商品名 / 条码", new PageKit.RowFill() {
            @Override public void fill(LinearLayout list, String f) {
                list.removeAllViews();
                int shown = 0;
                // The 60 cap counts only rows actually shown; skipped combos and non-matching
                // products do not count.
                for (int i = 0; i < products.length() && shown < 60; i++) {
                    final JSONObject p = products.optJSONObject(i); if (p == null) continue;
                    if (p.optInt("is_combo", 0) == 1) continue;  // 组合装不采购
                    String nm = p.optString("name", ""), bc = p.optString("barcode", "");
                    // The filter is matched against name, a space, and barcode joined, so typing
                    // part of either one finds the product.
                    if (!f.isEmpty() && (nm + " " + bc).indexOf(f) < 0) continue;
                    shown++;
                    String line = nm + "  " + p.optString("spec", "") + (p.optString("unit", "").isEmpty() ? "" : " · " + p.optString("unit"))
                            + " · 库存 " + Ui.qty(p.optDouble("stock", 0));
                    PageKit.dlgRow(PurchaseActivity.this, list, line, new View.OnClickListener() { @Override public void onClick(View v) {
                        JSONObject row = new JSONObject();
                        // New line defaults: quantity 1, empty price, base unit (unitIdx 0), empty
                        // production date, and shelf days copied from the product. Picking the
                        // same product twice adds two separate lines.
                        try { row.put("p", p); row.put("qty", 1.0); row.put("price", "");
                            row.put("unitIdx", 0); row.put("prod", ""); row.put("shelf", p.optInt("shelf_days", 0)); } catch (Exception ig) {}
                        rows.add(row); renderLines();
                        Toast.makeText(PurchaseActivity.this, "已加 " + p.optString("name", ""),
                                Toast.LENGTH_SHORT).show();
                    } });
                }
                // With a null listener, this row is only a message.
                if (shown == 0) PageKit.dlgRow(PurchaseActivity.this, list, "没有匹配的商品", null);
            }
        });
    }

    /** 商品的包装单位（ratio>1） */
    private JSONArray lineUnits(JSONObject p) {
        // Keeps only units whose ratio is above 1; a unit without a ratio defaults to 1 and is
        // dropped. A row's unitIdx N of 1 or more refers to element N-1 of this filtered array.
        JSONArray all = p.optJSONArray("units");
        JSONArray f = new JSONArray();
        if (all == null) return f;
        for (int i = 0; i < all.length(); i++) {
            JSONObject u = all.optJSONObject(i);
            if (u != null && u.optDouble("ratio", 1) > 1) f.put(u);
        }
        return f;
    }

    /**
     * unitIdx 0 or below gives the product's base unit, with "袋" as the default; otherwise it
     * gives the filtered unit's name, or "" when the index is past the end.
     */
    private String lineUnitLabel(JSONObject row) {
        JSONObject p = row.optJSONObject("p");
        int ui = row.optInt("unitIdx", 0);
        if (ui <= 0) return p != null ? p.optString("unit", "袋") : "";
        JSONArray us = lineUnits(p);
        JSONObject u = us.optJSONObject(ui - 1);
        return u != null ? u.optString("name", "") : "";
    }

    /**
     * Rebuilds all line cards from rows on each call; the cards keep no state of their own beyond
     * what their watchers and callbacks write back into the row objects.
     */
    private void renderLines() {
        linesBox.removeAllViews();
        if (rows.isEmpty()) {
            TextView empty = Ui.text(this, "还没加货，点上面「加商品」", 13.5f, Ui.faint, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(this, 20), 0, Ui.dp(this, 10));
            linesBox.addView(empty);
            // The empty case still calls paintBar, so the bar resets to 0 items and ¥0 after the
            // last line is deleted.
            paintBar(); return;
        }
        for (int idx = 0; idx < rows.size(); idx++) {
            final JSONObject r = rows.get(idx);
            // Rows without a product are not drawn but still count in paintBar.
            final JSONObject p = r.optJSONObject("p"); if (p == null) continue;
            final int idxFinal = idx;

            LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
            card.setBackground(Ui.card(this, Ui.surface, 16));
            card.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));

            /* 标题行：商品名 + 删除 */
            LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
            TextView nm = Ui.text(this, p.optString("name", ""), 14, Ui.ink, true);
            nm.setLayoutParams(Ui.lp(0, -2, 1)); head.addView(nm);
            TextView rm = Ui.text(this, "删除", 13, Ui.red, false);
            rm.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
            // Removes by the position captured at render time, then rebuilds, so every new card
            // captures fresh positions.
            rm.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { rows.remove(idxFinal); renderLines(); } });
            head.addView(rm);
            card.addView(head);

            /* 控件行：数量 + 单位 + 进价 */
            LinearLayout ctl = new LinearLayout(this); ctl.setGravity(Gravity.CENTER_VERTICAL);
            ctl.setPadding(0, Ui.dp(this, 8), 0, 0);
            ctl.addView(Ui.text(this, "数量", 12, Ui.sub, false));
            EditText qty = Ui.input(this, "", 13); qty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            qty.setText(Ui.qty(r.optDouble("qty", 1)));
            qty.setLayoutParams(Ui.lp(Ui.dp(this, 70), -2));
            ctl.addView(qty);

            final TextView unitBtn = Ui.text(this, lineUnitLabel(r), 12.5f, Ui.ink2, true);
            unitBtn.setGravity(Gravity.CENTER);
            unitBtn.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
            unitBtn.setBackground(Ui.card(this, Ui.surface3, 10));
            unitBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pickUnit(r, unitBtn); } });
            ctl.addView(unitBtn); ctl.addView(wSpace(10));

            ctl.addView(Ui.text(this, "进价", 12, Ui.sub, false));
            EditText price = Ui.input(this, "按所选单位", 13); price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            String rp = r.optString("price", "");
            // An empty or "0" price leaves the field blank, so its hint shows instead.
            if (!rp.isEmpty() && !"0".equals(rp)) price.setText(rp);
            price.setLayoutParams(Ui.lp(Ui.dp(this, 86), -2));
            ctl.addView(price);
            card.addView(ctl);

            /* 生产日期 + 保质期 */
            LinearLayout dateRow = new LinearLayout(this); dateRow.setGravity(Gravity.CENTER_VERTICAL);
            dateRow.setPadding(0, Ui.dp(this, 8), 0, 0);
            dateRow.addView(Ui.text(this, "生产日期", 12, Ui.sub, false));
            String rpd = r.optString("prod", "");
            // An empty production date is only displayed as "当天"; the row keeps "" until a date is
            // picked, and submit sends that "".
            if (rpd.isEmpty()) rpd = "当天";
            LinearLayout dwrap = new LinearLayout(this);
            dwrap.setLayoutParams(Ui.lp(0, -2, 1)); dwrap.setGravity(Gravity.CENTER);
            final TextView[] prodHolder = new TextView[1];
            prodHolder[0] = PageKit.dateRow(this, rpd, new PageKit.DateCb() {
                // Stores the picked date in the row so that it survives the next renderLines
                // rebuild.
                @Override public void got(String iso) { try { r.put("prod", iso); } catch (Exception ig) {}
                    if (prodHolder[0] != null) prodHolder[0].setText(iso); }
            });
            prodHolder[0].setPadding(Ui.dp(this, 8), Ui.dp(this, 7), Ui.dp(this, 8), Ui.dp(this, 7));
            LinearLayout.LayoutParams dp96 = new LinearLayout.LayoutParams(Ui.dp(this, 96), Ui.dp(this, 34));
            dp96.setMargins(Ui.dp(this, 6), 0, 0, 0);
            dwrap.addView(prodHolder[0], dp96);
            dateRow.addView(dwrap);
            dateRow.addView(Ui.text(this, "保质期", 12, Ui.sub, false));
            EditText shelf = Ui.input(this, "天", 12); shelf.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            int sh = r.optInt("shelf", 0);
            shelf.setText(sh > 0 ? String.valueOf(sh) : "");
            shelf.setLayoutParams(Ui.lp(Ui.dp(this, 62), -2));
            // Integer mode: text such as "30.9" is stored as 30, and any unparsable text is stored
            // as 0.
            shelf.addTextChangedListener(new SimpleNumWatcher(r, "shelf", true));
            dateRow.addView(shelf);
            card.addView(dateRow);

            // The quantity and price watchers are attached after setText, like the shelf one, so
            // filling in the initial text does not write back or repaint.
            qty.addTextChangedListener(new SimpleNumWatcher(r, "qty", false));
            price.addTextChangedListener(new SimpleNumWatcher(r, "price", false));

            linesBox.addView(card, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 8)));
        }
        paintBar();
    }

    private View wSpace(int dp) {
        View v = new View(this); v.setLayoutParams(Ui.lp(Ui.dp(this, dp), 1)); return v;
    }

    /**
     * Offers the base unit at index 0 and packaging units after it, so a list index equals the
     * unitIdx stored in the row. Example: base unit 瓶 with a 箱 of ratio 12 shows the option
     * "箱（1箱=12瓶）".
     */
    private void pickUnit(final JSONObject r, final TextView btn) {
        JSONObject p = r.optJSONObject("p");
        JSONArray units = lineUnits(p);
        // 显示用 + idx 对应；默认基础单位 idx=0
        final List<String> opts = new ArrayList<String>();
        opts.add(p.optString("unit", "袋") + "（最小单位）");
        for (int i = 0; i < units.length(); i++) {
            JSONObject u = units.optJSONObject(i); if (u == null) continue;
            opts.add(u.optString("name", "?") + "（1" + u.optString("name", "") + "=" + Ui.qty(u.optDouble("ratio", 1)) + p.optString("unit", "") + "）");
        }
        // The option matching the current unitIdx is passed as the preselected one.
        int sel = r.optInt("unitIdx", 0);
        PageKit.optionDialog(this, "按什么单位进", opts, opts.get(sel), new PageKit.PickCb() {
            @Override public void got(String v) {
                // Maps the chosen label back to its index; an unknown label falls back to the base
                // unit.
                int i = opts.indexOf(v); if (i < 0) i = 0;
                try { r.put("unitIdx", i); } catch (Exception ig) {}
                // Updates only this line's unit button rather than rebuilding every card.
                btn.setText(lineUnitLabel(r)); paintBar();
            }
        });
    }

    /**
     * Sums quantity times price as typed, both in the line's selected unit. Example: 2 箱 at price
     * 30 adds 60, and a blank or non-numeric price adds 0.
     */
    private void paintBar() {
        double total = 0;
        for (JSONObject r : rows) total += r.optDouble("qty", 0) * parseNum(r.optString("price", "0"));
        tvCount.setText(rows.size() + " 项");
        tvTotal.setText("¥" + String.format("%.2f", total));
    }

    /**
     * Any parse failure, including an empty string, yields 0.
     */
    private static double parseNum(String s) { try { return Double.parseDouble(s); } catch (Exception e) { return 0; } }

    /* ---------- 保存入库 ---------- */

    private void submit() {
        // Stops before building anything when no lines exist.
        if (rows.isEmpty()) { Toast.makeText(this, "先加商品、填数量", Toast.LENGTH_SHORT).show(); return; }
        JSONArray arr = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject r = rows.get(i);
            JSONObject p = r.optJSONObject("p");
            double qtyV = r.optDouble("qty", 0);
            double price = parseNum(r.optString("price", ""));
            // The first line with no product or a quantity of 0 or less stops the whole save, so
            // nothing is sent.
            if (p == null || qtyV <= 0) {
                Toast.makeText(this, "「" + p.optString("name", "?") + "」的数量要大于 0", Toast.LENGTH_SHORT).show();
                return;
            }
            JSONArray units = lineUnits(p);
            int ui = r.optInt("unitIdx", 0);
            double ratio = 1.0; String unitName = "";
            // The base unit, or an index past the end of the unit list, keeps a ratio of 1 and an
            // empty unit name.
            if (ui > 0 && ui <= units.length()) {
                JSONObject u = units.optJSONObject(ui - 1);
                if (u != null) { ratio = u.optDouble("ratio", 1); unitName = u.optString("name", ""); }
            }
            try {
                JSONObject it = new JSONObject();
                it.put("product_id", p.optInt("id"));
                // Example: 2 箱 of ratio 12 at 30 per 箱 is sent as qty 24 and cost_price 2.5.
                it.put("qty", qtyV * ratio);                            // 数量按单位折算回基础单位
                it.put("cost_price", ratio > 1 ? price / ratio : price); // 进价按单位折算回基础单位
                it.put("unit_name", unitName);
                // A ratio of 0 is sent when the line was entered in the base unit.
                it.put("unit_ratio", ratio > 1 ? ratio : 0);
                it.put("prod_date", r.optString("prod", ""));
                it.put("shelf_days", r.optInt("shelf", 0));
                it.put("batch_no", "");
                arr.put(it);
            } catch (Exception ig) {}
        }

        final JSONObject body = new JSONObject();
        try {
            // JSONObject.NULL makes the key present with a JSON null value when no supplier is
            // chosen.
            body.put("supplier_id", supplier == null ? JSONObject.NULL : supplier.optInt("id"));
            body.put("date", pdate);
            body.put("warehouse_id", whId);
            body.put("note", "");
            body.put("items", arr);
        } catch (Exception ig) {}

        // Disabled while the request is in flight, so repeated taps do not send the same receipt
        // twice.
        saveBtn.setEnabled(false); saveBtn.setText("入库中…");
        Api.post(this, "/api/purchases", body, new Api.Cb() {
            @Override public void ok(JSONObject d) {
                Toast.makeText(PurchaseActivity.this,
                        "已入库 ¥" + Ui.money(d.optDouble("total_amount", 0)),
                        Toast.LENGTH_LONG).show();
                // 打开打印预览
                try {
                    // Opens the print preview for the new receipt id; a failure to start it is
                    // swallowed so that finish still runs.
                    Intent pi = new Intent(PurchaseActivity.this, PrintPreviewActivity.class);
                    pi.putExtra("kind", "purchase");
                    pi.putExtra("id", d.optInt("id"));
                    startActivity(pi);
                } catch (Exception ig) {}
                finish();
            }
            @Override public void err(String m) {
                // 没网：存入离线队列
                if (m != null && m.startsWith("网络不通")) {
                    OfflineQueue.enqueue(PurchaseActivity.this, "/api/purchases", body);
                    Toast.makeText(PurchaseActivity.this,
                            "当前没网，这一车货已存入离线队列，联网后自动上传",
                            Toast.LENGTH_LONG).show();
                    finish(); return;
                }
                // Any other error re-enables saving and keeps every line, so the user can correct
                // the input and retry.
                saveBtn.setEnabled(true); saveBtn.setText("保存入库");
                new AlertDialog.Builder(PurchaseActivity.this).setTitle("没存上")
                        .setMessage("__EXPIRED__".equals(m) ? "登录已过期" : m)
                        .setPositiveButton("知道了", null).show();
            }
        });
    }

    /**
     * The "__EXPIRED__" marker sends the user to LoginActivity and closes this screen; any other
     * message is shown as a long toast.
     */
    private void toastErr(String m) {
        if ("__EXPIRED__".equals(m)) { startActivity(new Intent(this, LoginActivity.class)); finish(); }
        else Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }

    /** 输入框内容同步到行数据，并刷新底栏合计 */
    private class SimpleNumWatcher implements TextWatcher {
        /**
         * Bound to one row object and one key; isInt selects whole-number parsing for the shelf
         * field.
         */
        private final JSONObject row; private final String field; private final boolean isInt;
        SimpleNumWatcher(JSONObject r, String f, boolean isInt) { row = r; field = f; this.isInt = isInt; }
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
        /**
         * Runs on every edit and writes the new value into the row at once, so the next
         * renderLines or submit sees it.
         */
        @Override public void afterTextChanged(Editable s) {
            try {
                String v = s.toString().trim();
                // Quantity is stored as a number, with bad text becoming 0, while price is kept as
                // the raw string and parsed later by paintBar and submit.
                if (isInt) { try { row.put(field, (int) Double.parseDouble(v)); } catch (Exception ig) { try { row.put(field, 0); } catch (Exception ig2) {} } }
                else if ("qty".equals(field)) row.put(field, parseNum(v));
                else row.put(field, v);
                // Repaints the total after each keystroke.
                paintBar();
            } catch (Exception ig) {}
        }
    }
}
