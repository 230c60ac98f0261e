/*
 * Shows admins the cost of each production order in a chosen date range, plus a per-month
 * unit-cost summary, both fetched from the server. onCreate sets a default range of the last 90
 * days, builds two date pickers and an empty list, then loads. load requests
 * /api/costcalc/productions for the current from/to and stores the returned items and months
 * arrays; paint then rebuilds the list from them. Changing either date updates the shared from/to
 * fields and calls load again, so the list always shows the latest response.
 */
package com.garvirix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 成本核算：按时间段列出生产单成本，并按月汇总单位成本（仅管理员可用）。
 *  单位成本 = 总成本 ÷ 产量。 */
public class CostcalcActivity extends Activity {
    /**
     * Range bounds as yyyy-MM-dd strings. onCreate sets them and the date pickers replace them;
     * both are sent in the request query.
     */
    private String from = "", to = "";
    /**
     * Latest server response. load keeps both arrays non-null, so paint can iterate without
     * checks.
     */
    private JSONArray items = new JSONArray(), months = new JSONArray();
    private LinearLayout listBox; private TextView rangeHero;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Non-admins leave before any layout is built or any request is made.
        if (!Api.isAdmin(this)) { Toast.makeText(this, "仅管理员可用", Toast.LENGTH_SHORT).show(); finish(); return; }
        Ui.loadTheme(this); Ui.paintSystemBars(this); Ui.installCrashGuard(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.bg);
        root.addView(PageKit.header(this, "成本核算"));

        // 时间范围：默认近 90 天
        LinearLayout r1 = new LinearLayout(this); r1.setGravity(Gravity.CENTER_VERTICAL);
        r1.setPadding(Ui.dp(this,16), Ui.dp(this,6), Ui.dp(this,16), Ui.dp(this,2));
        // The default start is 90 calendar days before now, in the same yyyy-MM-dd form as the end
        // date.
        Calendar c = Calendar.getInstance(); c.add(Calendar.DAY_OF_MONTH, -90);
        from = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime()); to = PageKit.today();
        // One-element arrays let the anonymous callbacks reach date views that are created in the
        // same statement as those callbacks.
        final TextView[] fb = new TextView[1], tb = new TextView[1];
        // Picking a date stores it, updates the label and the card's range and reloads at once.
        fb[0] = PageKit.dateRow(this, from, new PageKit.DateCb() { public void got(String iso) { from = iso; fb[0].setText(iso); rangeHero.setText(from + " → " + to + " 生产成本"); load(); } });
        fb[0].setLayoutParams(Ui.lp(0, -2, 1));
        r1.addView(fb[0]); r1.addView(Ui.text(this, " → ", 13, Ui.faint, false));
        tb[0] = PageKit.dateRow(this, to, new PageKit.DateCb() { public void got(String iso) { to = iso; tb[0].setText(iso); rangeHero.setText(from + " → " + to + " 生产成本"); load(); } });
        tb[0].setLayoutParams(Ui.lp(0, -2, 1));
        r1.addView(tb[0]);
        root.addView(r1);

        // 说明卡：统计范围与成本口径
        LinearLayout rangeHeroCard = new LinearLayout(this); rangeHeroCard.setOrientation(LinearLayout.VERTICAL);
        rangeHeroCard.setBackground(Ui.card(this, Ui.brandSoft, 16));
        rangeHeroCard.setPadding(Ui.dp(this,16), Ui.dp(this,12), Ui.dp(this,16), Ui.dp(this,12));
        rangeHero = Ui.text(this, "近 90 天生产成本", 12.5f, Ui.sub, false); rangeHeroCard.addView(rangeHero);
        TextView heroSub = Ui.text(this, "口径与账一致：含损耗含附加，退料后扣减，作废单不参与月度汇总", 11.5f, Ui.faint, false);
        heroSub.setPadding(0, Ui.dp(this,6), 0, 0); rangeHeroCard.addView(heroSub);
        root.addView(rangeHeroCard, Ui.lpm(this, -1, -2, 16, 4, 16, 8));

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout a = new LinearLayout(this); a.setOrientation(LinearLayout.VERTICAL);
        a.setPadding(Ui.dp(this,16), Ui.dp(this,4), Ui.dp(this,16), Ui.dp(this,20));
        a.addView(listBox);
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.addView(a, Ui.lp(-1, -2));
        root.addView(sv, Ui.lp(-1, 0, 1));
        setContentView(root);
        load();
    }

    private void load() {
        // from and to are inserted into the query exactly as stored. An answer for a range that
        // has since changed is dropped.
        final String f0 = from, t0 = to;
        Api.get(this, "/api/costcalc/productions?from=" + from + "&to=" + to, new Api.Cb() {
            public void ok(JSONObject j) {
                if (!f0.equals(from) || !t0.equals(to)) return;
                // A missing or non-array items or months becomes an empty array, so the page shows
                // its empty state instead of failing.
                JSONArray it = j.optJSONArray("items"), m = j.optJSONArray("months");
                items = (it == null) ? new JSONArray() : it;
                months = (m == null) ? new JSONArray() : m;
                paint();
            }
            public void err(String m) { toastErr(m); }
        });
    }

    private void paint() {
        // Each paint rebuilds listBox from scratch, so a reload never leaves rows from the
        // previous range.
        listBox.removeAllViews();
        // 月度单位成本（每月一行 · 总成本 ÷ 产量）
        if (months.length() > 0) {
            LinearLayout mc = PageKit.secPanel(this, listBox, "月度单位成本", "总成本 ÷ 产量");
            for (int i = 0; i < months.length(); i++) {
                // Non-object entries are skipped. Absent fields show as an empty month name, a
                // quantity of 0 and a unit cost of ¥0.
                JSONObject mr = months.optJSONObject(i); if (mr == null) continue;
                LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(Ui.dp(this,4), Ui.dp(this,6), Ui.dp(this,4), Ui.dp(this,6));
                TextView mn = Ui.text(this, mr.optString("month", ""), 13.5f, Ui.ink2, false); mn.setLayoutParams(Ui.lp(0,-2,1));
                TextView mq = Ui.text(this, Ui.qty(mr.optDouble("qty", 0)) + " 件", 12.5f, Ui.sub, false);
                TextView mu = Ui.text(this, "¥" + Ui.money(mr.optDouble("unit_cost", 0)) + "/件", 13.5f, Ui.brand, true);
                mu.setPadding(Ui.dp(this,12), 0, 0, 0);
                row.addView(mn); row.addView(mq); row.addView(mu);
                mc.addView(row);
            }
        }
        // 单张卡片：头行(日期·备注 / 单位成本)·产出品名与产量·
        //   成本行(总成本 +退料扣减 + 已售 + 库存)·已回款毛利(绿正红负)
        int valid = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject p = items.optJSONObject(i); if (p == null) continue;
            // Only voided == 1 marks a voided order. Voided orders still get a card, but it is
            // greyed, not bold, prefixed with the voided tag and left out of the valid count.
            boolean v = (p.optInt("voided", 0) == 1);
            if (!v) valid++;
            LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
            card.setBackground(Ui.card(this, Ui.surface, 16));
            card.setPadding(Ui.dp(this,14), Ui.dp(this,12), Ui.dp(this,14), Ui.dp(this,12));
            LinearLayout hr = new LinearLayout(this); hr.setGravity(Gravity.CENTER_VERTICAL);
            // The header is the date, followed by " · note" only when note is non-empty.
            String head = p.optString("date", "") + (p.optString("note").isEmpty() ? "" : " · " + p.optString("note"));
            if (v) head = "〔已作废〕" + head;
            TextView dt = Ui.text(this, head, 14, v ? Ui.faint : Ui.ink, !v); dt.setLayoutParams(Ui.lp(0, -2, 1));
            TextView unitCost = Ui.text(this, "¥" + Ui.money(p.optDouble("unit_cost", 0)) + "/件", 14, v ? Ui.faint : Ui.brand, true);
            hr.addView(dt); hr.addView(unitCost); card.addView(hr);
            String on = p.optString("out_name", "");
            if (!on.isEmpty()) {
                TextView p2 = Ui.text(this, "产出 " + on + " 共 " + Ui.qty(p.optDouble("out_qty",0)) + p.optString("out_unit",""), 12.5f, Ui.ink2, false);
                p2.setPadding(0, Ui.dp(this,5), 0, 0); card.addView(p2);
            }
            StringBuilder dr = new StringBuilder();
            dr.append("成本 ¥").append(Ui.money(p.optDouble("total_cost", 0)));
            double rc = p.optDouble("returned_cost", 0);   // 退料扣减
            // A return deduction of half a cent or less is not shown, so a leftover 0.004 prints
            // nothing, while 3.2 adds the deduction text after the total.
            if (rc > 0.005) dr.append("（退料 -¥").append(Ui.money(rc)).append("）");
            dr.append(" · 已售 ").append(Ui.qty(p.optDouble("sold",0))).append(" · 库存 ").append(Ui.qty(p.optDouble("remain",0)));
            TextView t2 = Ui.text(this, dr.toString(), 12, Ui.sub, false);
            t2.setPadding(0, Ui.dp(this,4), 0, 0); card.addView(t2);
            double realized = p.optDouble("realized", 0);     // 已回款毛利
            // A negative profit is shown as "-¥" plus the absolute amount in red; for example,
            // -12.5 is formatted from 12.5 after the minus sign. Zero and positive amounts are
            // shown in green.
            TextView rt = Ui.text(this, realized >= 0 ? ("这批已回款毛利 ¥" + Ui.money(realized)) : ("这批已回款毛利 -¥" + Ui.money(-realized)), 12.5f, realized >= 0 ? Ui.green : Ui.red, false);
            rt.setPadding(0, Ui.dp(this,3), 0, 0); card.addView(rt);
            listBox.addView(card, Ui.lpm(this, -1, -2, 0, 0, 0, 8));
        }
        // With no items, only the empty message appears. Otherwise a line giving the total and
        // valid (non-voided) counts is inserted at index 0, at the top of listBox.
        if (items.length() == 0) {
            TextView e = Ui.text(this, "这个时间段没有生产单", 13.5f, Ui.faint, false);
            e.setGravity(Gravity.CENTER); e.setPadding(0, Ui.dp(this,50), 0, 0); listBox.addView(e);
        } else {
            TextView sm = Ui.text(this, "共 " + items.length() + " 张生产单（有效 " + valid + " 张）", 12, Ui.faint, false);
            sm.setGravity(Gravity.CENTER); sm.setPadding(0, Ui.dp(this,2), 0, Ui.dp(this,8));
            listBox.addView(sm, 0);
        }
    }

    /**
     * The exact message __EXPIRED__ means the session is gone: it opens LoginActivity and closes
     * this page; any other message is shown as a long toast.
     */
    private void toastErr(String m) {
        if ("__EXPIRED__".equals(m)) { startActivity(new Intent(this, LoginActivity.class)); finish(); }
        else Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }
}
