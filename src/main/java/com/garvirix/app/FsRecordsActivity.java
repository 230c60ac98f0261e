/*
 * Shows the records of one kind, taken from the intent, as a list of tappable cards, and lets the
 * user add or open a record in FsFormActivity. onCreate builds a top bar and a scrolling container
 * and then calls load, which fetches /api/fs/records and hands the items array to paint. paint
 * draws one row per record, except for the "ccp" kind, where paintCcp groups records by batch and
 * shows how many of six CCP steps each batch has. The loaded flag links the first successful fetch
 * to onResume, so coming back from the form reloads the list.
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

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通用台账「记录列表」：按 kind 从 /api/fs/records 拉取某类记录（卡片列表 + 新增/点开编辑）。
 */
public class FsRecordsActivity extends Activity {

    /**
     * kind picks both the server query and whether the CCP grouping is used; title is shown in the
     * top bar and passed on to the form.
     */
    private String kind = "", title = "台账记录";
    private LinearLayout listBox;
    /**
     * Becomes true only after a successful fetch. The first onResume runs right after onCreate, so
     * this flag keeps it from starting a second request while the first is still pending.
     */
    private boolean loaded = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadTheme(this);
        Ui.paintSystemBars(this);
        // A missing kind extra falls back to "morning", and a missing title falls back to the kind
        // string itself.
        kind = getIntent().getStringExtra("kind") == null ? "morning" : getIntent().getStringExtra("kind");
        title = getIntent().getStringExtra("title") == null ? kind : getIntent().getStringExtra("title");

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.bg);

        // 顶栏：返回 + 标题 + 「＋」
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(10), dp(12), dp(16), dp(10));
        TextView back = Ui.text(this, "‹ 返回", 15, Ui.brand, true);
        back.setPadding(dp(8), dp(8), dp(16), dp(8));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        TextView t = Ui.text(this, title, 18, Ui.ink, true);
        t.setLayoutParams(Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView add = Ui.text(this, "＋ 填一条", 14.5f, Color.WHITE, true);
        add.setBackground(Ui.card(this, Ui.brand, 12)); add.setPadding(dp(14), dp(8), dp(14), dp(8));
        add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openForm(null); } });
        top.addView(back); top.addView(t); top.addView(add);
        root.addView(top, Ui.lp(-1, -2));

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(4), dp(16), dp(24));
        body.addView(listBox);
        sv.addView(body, Ui.lp(-1, -2));
        // A height of 0 with weight 1 lets the scroll view fill all the height left below the top
        // bar.
        root.addView(sv, Ui.lp(-1, 0, 1f));
        setContentView(root);
        load();
    }

    /**
     * This reloads whenever the screen becomes visible again after a first load, for example after
     * a record was saved in FsFormActivity.
     */
    @Override protected void onResume() { super.onResume(); if (loaded) load(); }

    private void load() {
        Api.get(this, "/api/fs/records?kind=" + kind, new Api.Cb() {
            public void ok(JSONObject res) {
                // A response without an "items" array is treated as an empty list, so the
                // empty-state hint is drawn instead of nothing.
                JSONArray items = res.optJSONArray("items"); if (items == null) items = new JSONArray();
                paint(items); loaded = true;
            }
            public void err(String m) { toastErr(m); }
        });
    }

    private void paint(final JSONArray items) {
        // Clearing first is needed because load runs again on every resume; without it the cards
        // would pile up.
        listBox.removeAllViews();
        // CCP 监控：按「批号」分组显示
        if ("ccp".equals(kind)) { paintCcp(items); return; }
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.card(this, Ui.surface, 16)); card.setPadding(dp(6), dp(2), dp(6), dp(2));
        if (items.length() == 0) {
            TextView e = Ui.text(this, "还没有记录，点右上「＋ 填一条」", 13.5f, Ui.faint, false);
            e.setGravity(Gravity.CENTER); e.setPadding(0, dp(26), 0, dp(26));
            card.addView(e);
        }
        for (int i = 0; i < items.length(); i++) {
            // Entries that are not JSON objects are skipped. r is final because the click listener
            // captures it and hands it to openForm.
            final JSONObject r = items.optJSONObject(i); if (r == null) continue;
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(11), dp(12), dp(11));
            LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL);
            left.setLayoutParams(Ui.lp(0, -2, 1f));
            // The row heading prefers rdate, then date, and is blank when neither is present.
            left.addView(Ui.text(this, r.optString("rdate", r.optString("date", "")), 14.5f, Ui.ink, true));
            TextView sub = Ui.text(this, summary(r), 12, Ui.sub, false);
            sub.setPadding(0, dp(3), 0, 0); left.addView(sub);
            row.addView(left);
            row.addView(Ui.text(this, "›", 16, Ui.faint, false));
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openForm(r); } });
            card.addView(row);
        }
        listBox.addView(card);
    }

    /** CCP 按批号分组：每批一行，显示「批号 + 完成进度 X/6 道」；点开弹操作（打印监控记录表、补录/编辑工序记录）。
        完成的工序按记录 data.step 中的「CCP n」统计。 */
    private void paintCcp(final JSONArray items) {
        // group key -> {key, batch, product, rdate, recs:[]}
        final LinkedHashMap<String, JSONObject> groups = new LinkedHashMap<String, JSONObject>();
        // Maps each group key to the distinct step labels found in it, normalised like "CCP3". The
        // LinkedHashMap above keeps the groups in the order they first appear in the server list.
        Map<String, Set<String>> gsteps = new HashMap<String, Set<String>>();
        Map<String, Object> autoSlots = new HashMap<String, Object>(); // 键为「分组|工序」
        for (int i = 0; i < items.length(); i++) {
            JSONObject r = items.optJSONObject(i); if (r == null) continue;
            JSONObject d = r.optJSONObject("data"); if (d == null) continue;
            String batch = d.optString("batch", "").trim();
            String product = d.optString("product", "").trim();
            String rdate = r.optString("rdate", "");
            // The group key is the batch when there is one. Without a batch it is the rdate joined
            // with the product, or with "未填批号" when the product is empty. When there is no rdate
            // either, it falls back to "#" plus the id, so a record with id 7 is grouped alone as
            // "#7".
            String key = batch.isEmpty() ? (rdate.isEmpty() ? ("#" + r.optInt("id")) : (rdate + " · " + (product.isEmpty() ? "未填批号" : product))) : batch;
            JSONObject g = groups.get(key);
            if (g == null) {
                // JSONObject.put declares a checked JSONException, which is why it sits in a try
                // block here.
                try { g = new JSONObject(); g.put("key", key); g.put("batch", batch.isEmpty() ? null : batch); g.put("product", product); g.put("rdate", rdate); g.put("recs", new JSONArray()); } catch (Exception ex) {}
                groups.put(key, g); gsteps.put(key, new HashSet<String>());
            }
            try { g.optJSONArray("recs").put(r); } catch (Exception ex) {}
            String step = d.optString("step", "");
            // The regex takes the first "CCP", allows optional spaces, then one digit, and ignores
            // case. So "ccp 3 cooling" counts as "CCP3", while "CCP12" is read as "CCP1".
            Matcher m = Pattern.compile("CCP\\s*(\\d)", Pattern.CASE_INSENSITIVE).matcher(step);
            if (m.find()) {
                String s = "CCP" + m.group(1);
                boolean isAuto = r.optBoolean("_auto", false);
                // _auto 记录只在该工序尚未计入时计入
                Set<String> steps = gsteps.get(key);
                if (!isAuto || !steps.contains(s)) steps.add(s);
                if (!isAuto) autoSlots.remove(key + "|" + s);
            }
        }

        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.card(this, Ui.surface, 16)); card.setPadding(dp(6), dp(2), dp(6), dp(2));
        TextView tip = Ui.text(this, "同一个批号的记录合成一张表，点批号可打印 6 道工序的 CCP 监控记录表（A4）", 11.5f, Ui.faint, false);
        tip.setPadding(dp(10), dp(10), dp(10), dp(4)); card.addView(tip);
        if (groups.isEmpty()) {
            TextView e = Ui.text(this, "还没有 CCP 记录，点右上「＋ 填一条」", 13.5f, Ui.faint, false);
            e.setGravity(Gravity.CENTER); e.setPadding(0, dp(26), 0, dp(26)); card.addView(e);
        }
        for (final JSONObject g : groups.values()) {
            Set<String> steps = gsteps.get(g.optString("key"));
            // The count is the number of distinct labels, capped at 6. For steps {CCP1, CCP2,
            // CCP4}, filled is 3 and missing is 3. That gives a red subtitle "完成 3/6 道（缺 3 道）" and
            // an amber "缺3道 ›" on the right, while 6 or more distinct labels show green "已齐".
            int filled = Math.min(6, steps.size()), missing = 6 - filled;
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(11), dp(12), dp(11));
            LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL);
            left.setLayoutParams(Ui.lp(0, -2, 1f));
            left.addView(Ui.text(this, "批号 " + g.optString("batch", g.optString("key")), 14.5f, Ui.ink, true));
            TextView sub = Ui.text(this, (g.optString("product", "").isEmpty() ? "未填产品" : g.optString("product", "")) + " · " + g.optString("rdate", "") + " · 完成 " + filled + "/6 道" + (missing > 0 ? "（缺 " + missing + " 道）" : ""), 12, missing > 0 ? Ui.red : Ui.green, false);
            sub.setPadding(0, dp(3), 0, 0); left.addView(sub);
            row.addView(left);
            row.addView(Ui.text(this, missing > 0 ? ("缺" + missing + "道 ›") : "已齐 ›", 13, missing > 0 ? Ui.amber : Ui.green, true));
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { ccpMenu(g); } });
            card.addView(row);
        }
        listBox.addView(card);
    }

    /** 点 CCP 批号组：打印 6 道监控记录表 / 补录或编辑工序记录。 */
    private void ccpMenu(final JSONObject g) {
        final String batch = g.optString("batch", g.optString("key"));
        new AlertDialog.Builder(this).setTitle("批号 " + batch)
            .setItems(new String[]{ "打印 CCP 监控记录表（A4）", "补录 / 编辑工序记录" }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    // Option 0 prints the CCP sheet for this batch. The other option opens a blank
                    // form for the current kind.
                    if (which == 0) PageKit.printCcp(FsRecordsActivity.this, batch);
                    else openForm(null);
                }
            }).setNegativeButton("取消", null).show();
    }

    /**
     * Builds a short line of the form "creator · value · value". It takes up to two values from
     * data in key order and skips the rdate and date keys, empty values, the text "null", and
     * anything that starts with "{" or "[". A value of 20 characters is cut to its first 14 plus
     * "…". When nothing qualifies and there is no creator, it returns "点开查看".
     */
    private String summary(JSONObject r) {
        JSONObject d = r.optJSONObject("data"); StringBuilder sb = new StringBuilder();
        String cb = r.optString("created_by", ""); if (!cb.isEmpty()) sb.append(cb).append(" · ");
        if (d != null) {
            Iterator<String> it = d.keys(); int n = 0;
            while (it.hasNext() && n < 2) {
                String k = it.next();
                if ("rdate".equals(k) || "date".equals(k)) continue;
                String v = d.optString(k, ""); if (v == null || v.isEmpty() || "null".equals(v)) continue;
                if (v.startsWith("{") || v.startsWith("[")) continue;
                if (n > 0) sb.append(" · ");
                if (v.length() > 14) v = v.substring(0, 14) + "…"; // 截短长文本
                sb.append(v); n++;
            }
            if (n == 0 && sb.length() > 0) sb.setLength(sb.length() - 3);
        }
        if (sb.length() == 0) sb.append("点开查看");
        return sb.toString();
    }

    private void openForm(JSONObject rec) {
        Intent it = new Intent(this, FsFormActivity.class);
        it.putExtra("kind", kind); it.putExtra("title", title);
        // The record travels as JSON text. Leaving out the "rec" extra is what tells the form that
        // this is a new record.
        if (rec != null) it.putExtra("rec", rec.toString());
        startActivity(it);
    }

    private void toastErr(String m) {
        // The "__EXPIRED__" message from the Api callback sends the user to LoginActivity. This
        // screen is then finished, so pressing back does not return to it; any other message is
        // shown as a long toast.
        if ("__EXPIRED__".equals(m)) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }
    /**
     * Converts dp units to pixels through Ui.dp, using this activity as the context.
     */
    private int dp(int v) { return Ui.dp(this, v); }
}
