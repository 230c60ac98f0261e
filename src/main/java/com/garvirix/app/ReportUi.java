/*
 * Fetches the report JSON and renders it into a LinearLayout owned by the caller. The output is a
 * hero block for the latest month followed by four panels: monthly results, top products, top
 * customers and receivables aging. load shows a placeholder first. On success render clears the
 * box and rebuilds it; on error the box is replaced with a message. Either way the callback gets
 * null or the error. All methods are static and hold no state.
 */
package com.garvirix.app;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 经营报表的可嵌入渲染：月度/畅销商品/大客户/账龄。
 * 调用方传入滚动容器里的 LinearLayout，本类把内容填进去。
 */
public class ReportUi {

    /**
     * done receives null on success, or on failure the raw error text, including the expired
     * marker.
     */
    public interface Cb { void done(String err); }

    /** 嵌入 body，拉 /api/report?months=6 渲染。error 通过 cb 回传（null=成功）。 */
    public static void load(final Activity ctx, final LinearLayout body, final Cb cb) {
        TextView loading = Ui.text(ctx, "正在算报表…", 13.5f, Ui.faint, false);
        // The placeholder is appended, not swapped in. Both the success and error paths clear the
        // box, which removes it.
        loading.setGravity(Gravity.CENTER); loading.setPadding(0, Ui.dp(ctx, 40), 0, 0); body.addView(loading);
        Api.get(ctx, "/api/report?months=6", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                render(ctx, body, d);
                // The callback fires after rendering, so the caller sees a filled body.
                if (cb != null) cb.done(null);
            }
            @Override public void err(String m) {
                body.removeAllViews();
                // The expired marker is shown as readable text, while cb still gets the raw marker
                // so the host can redirect.
                TextView e = Ui.text(ctx, "__EXPIRED__".equals(m) ? "登录已过期" : m, 13.5f, Ui.faint, false);
                e.setGravity(Gravity.CENTER); e.setPadding(0, Ui.dp(ctx, 40), 0, 0); body.addView(e);
                if (cb != null) cb.done(m);
            }
        });
    }

    /** 把 /api/report 返回渲染成本月数字块 + 4 个分区（先清空 box）。 */
    public static void render(Activity ctx, LinearLayout box, JSONObject d) {
        // Clearing first means a repeated render replaces the earlier content instead of appending
        // to it.
        box.removeAllViews();

        // 本月数字块
        JSONArray income = d.optJSONArray("income");
        // The last income element is taken as the current month. A missing or empty array gives
        // zeros and the label 本月.
        JSONObject thisM = (income != null && income.length() > 0) ? income.optJSONObject(income.length() - 1) : null;
        double mSales = thisM == null ? 0 : thisM.optDouble("sales", 0);
        double mProfit = thisM == null ? 0 : thisM.optDouble("profit", 0);
        double mNet = thisM == null ? 0 : thisM.optDouble("net", 0);
        String mLabel = thisM == null ? "本月" : thisM.optString("m", "本月");

        LinearLayout hero = new LinearLayout(ctx); hero.setOrientation(LinearLayout.VERTICAL);
        hero.setBackground(Ui.card(ctx, Ui.brand, 22));
        hero.setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 16), Ui.dp(ctx, 18), Ui.dp(ctx, 16));
        // Colours are ARGB white with different alpha, which dims the secondary lines against the
        // brand-coloured card.
        hero.addView(Ui.text(ctx, mLabel + " 销售额", 12.5f, 0xCCFFFFFF, false));
        TextView big = Ui.text(ctx, "¥" + Ui.money(mSales), 30f, 0xFFFFFFFF, true);
        big.setPadding(0, Ui.dp(ctx, 4), 0, Ui.dp(ctx, 6)); hero.addView(big);
        hero.addView(Ui.text(ctx, "毛利 ¥" + Ui.money(mProfit) + " · 净利 ¥" + Ui.money(mNet),
                13f, 0xEEFFFFFF, false));
        box.addView(hero, Ui.lpm(ctx, -1, -2, 0, Ui.dp(ctx, 8), 0, Ui.dp(ctx, 10)));

        // ① 月度经营
        LinearLayout s1 = PageKit.secPanel(ctx, box, "月度经营", "销售 / 毛利 / 净利");
        if (income == null || income.length() == 0) s1.addView(emptyRow(ctx, "还没有经营数据"));
        else for (int i = income.length() - 1; i >= 0; i--) {
            JSONObject m = income.optJSONObject(i); if (m == null) continue;
            double net = m.optDouble("net", 0);
            row3(ctx, s1, m.optString("m", ""),
                    "销售 ¥" + Ui.money(m.optDouble("sales", 0)),
                    "毛 ¥" + Ui.money(m.optDouble("profit", 0)),
                    "净 ¥" + Ui.money(net), net < 0 ? Ui.red : Ui.ink);
        }

        // ② 卖得最好的商品（近 90 天，前 5）
        JSONArray tp = d.optJSONArray("top_products");
        LinearLayout s2 = PageKit.secPanel(ctx, box, "卖得最好的商品", "近 90 天");
        if (tp == null || tp.length() == 0) s2.addView(emptyRow(ctx, "近 90 天还没销售"));
        else {
            // At most five entries are shown. Numbering uses i + 1, so a skipped null entry leaves
            // a gap in the numbers.
            int n = Math.min(5, tp.length());
            for (int i = 0; i < n; i++) {
                JSONObject t = tp.optJSONObject(i); if (t == null) continue;
                row3(ctx, s2, (i + 1) + ". " + t.optString("name", ""),
                        "卖了 " + Ui.qty(t.optDouble("total_qty", 0)) + t.optString("unit", " "),
                        "¥" + Ui.money(t.optDouble("total_amount", 0)),
                        "毛 ¥" + Ui.money(t.optDouble("profit", 0)), Ui.ink);
            }
        }

        // ③ 大客户
        JSONArray tc = d.optJSONArray("top_customers");
        LinearLayout s3 = PageKit.secPanel(ctx, box, "大客户", "累计");
        if (tc == null || tc.length() == 0) s3.addView(emptyRow(ctx, "还没有经销商销售"));
        else {
            int n = Math.min(5, tc.length());
            for (int i = 0; i < n; i++) {
                JSONObject c = tc.optJSONObject(i); if (c == null) continue;
                row3(ctx, s3, (i + 1) + ". " + c.optString("name", ""),
                        c.optInt("order_count", 0) + " 单",
                        "¥" + Ui.money(c.optDouble("total_amount", 0)), "", Ui.ink);
            }
        }

        // ④ 应收账龄
        double arTotal = d.optDouble("receivable_total", 0);
        JSONObject aging = d.optJSONObject("ar_aging");
        LinearLayout s4 = PageKit.secPanel(ctx, box, "应收账款账龄", "未收回 ¥" + Ui.money(arTotal));
        // In each pair, the first string is the key inside ar_aging and the second is the label. A
        // missing aging object or key gives 0.
        String[][] buckets = {{"0-30", "30 天内"}, {"31-60", "31~60 天"}, {"61-90", "61~90 天"}, {"90以上", "超过 90 天"}};
        for (String[] bk : buckets) {
            double v = aging == null ? 0 : aging.optDouble(bk[0], 0);
            row3(ctx, s4, bk[1], "", "¥" + Ui.money(v),
                    "90以上".equals(bk[0]) && v > 0.005 ? "超 90 天，抓紧催收" : "",
                    "90以上".equals(bk[0]) && v > 0.005 ? Ui.red : Ui.ink);
        }
    }

    // ===== UI 小件 =====
    private static void row3(Activity ctx, LinearLayout parent, String label, String mid, String right, String small, int smallColor) {
        // The left column takes weight 1, which pushes the right column to the edge. The left
        // holds the bold label plus an optional mid line; the right holds the amount plus an
        // optional hint in smallColor. A null or empty mid or small adds no view.
        LinearLayout r = new LinearLayout(ctx); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 10));

        LinearLayout left = new LinearLayout(ctx); left.setOrientation(LinearLayout.VERTICAL);
        left.setLayoutParams(Ui.lp(0, -2, 1f));
        TextView t1 = Ui.text(ctx, label, 14f, Ui.ink, true); left.addView(t1);
        if (mid != null && !mid.isEmpty()) {
            TextView t2 = Ui.text(ctx, mid, 12f, Ui.sub, false);
            t2.setPadding(0, Ui.dp(ctx, 2), 0, 0); left.addView(t2);
        }
        TextView rightText = Ui.text(ctx, right, 13.5f, Ui.ink2, true);
        rightText.setPadding(Ui.dp(ctx, 8), 0, 0, 0);
        LinearLayout rightBox = new LinearLayout(ctx); rightBox.setOrientation(LinearLayout.VERTICAL);
        rightBox.setGravity(Gravity.RIGHT);
        rightBox.addView(rightText);
        if (small != null && !small.isEmpty()) {
            TextView hint = Ui.text(ctx, small, 11.5f, smallColor, false);
            hint.setPadding(0, Ui.dp(ctx, 2), 0, 0);
            rightBox.addView(hint);
        }
        r.addView(left); r.addView(rightBox);
        parent.addView(r);
    }

    /**
     * Centred faint placeholder with vertical padding, used when a panel has no data.
     */
    private static TextView emptyRow(Activity ctx, String txt) {
        TextView t = Ui.text(ctx, txt, 13f, Ui.faint, false);
        t.setGravity(Gravity.CENTER); t.setPadding(0, Ui.dp(ctx, 20), 0, Ui.dp(ctx, 20));
        return t;
    }
}
