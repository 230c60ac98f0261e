/*
 * Shows a two-tab customer follow-up screen and a shared dialog for logging one follow-up. load()
 * fetches the follow-up dashboard and the customer list, and paint() clears the content column and
 * redraws whichever tab is selected from those cached JSON objects. Every row opens the customer
 * detail screen by id. The floating button and outside callers use the static recordForm(), which
 * posts a follow-up and then runs a caller-supplied callback (here load()) so the board refreshes.
 * recordForm() can pick an existing customer through pickCustomer() or send a typed shop name, in
 * which case the server creates the customer record.
 */
package com.garvirix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CRM 客户跟踪。
 *
 * 两个页签：
 *   · 跟进看板（默认）：跟进数字 / 今天该跟 / 已逾期 / 沉睡客户 / 团队跟进榜 / 全员动态
 *   · 全部客户：带搜索的客户档案列表，点进去看详情
 *
 * 全员统一记「客户跟进」——记一笔：选客户，打店名直接建档；方式、内容、下次跟进。
 */
public class CrmActivity extends Activity {

    /**
     * Single container for the current tab's panels; paint() empties it and rebuilds it from
     * scratch on every redraw.
     */
    private LinearLayout content;
    private EditText kw;
    /**
     * Stays null until the first /api/follows response arrives; paintDash() shows a loading line
     * while it is null.
     */
    private JSONObject dash = null;
    /**
     * Cached items array from /api/customers, used by the all-customers tab; it is replaced
     * wholesale on each successful load.
     */
    private JSONArray customers = new JSONArray();
    /**
     * Separates "not fetched yet" from "fetched but empty", so the all-customers tab can show a
     * loading line instead of "no match".
     */
    private boolean cusLoaded = false;
    private int tab = 0;                 // 0 跟进看板 1 全部客户
    private final TextView[] tabBtns = new TextView[2];
    /**
     * While true, a nested paint() call returns at once instead of clearing the views that are
     * still being built.
     */
    private boolean painting = false;    // 防重入

    @Override protected void onCreate(Bundle st) {
        super.onCreate(st);
        Ui.loadTheme(this);             // 先加载主题，再给系统栏着色
        Ui.paintSystemBars(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.bg);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        root.addView(col, Ui.lp(-1, -1));

        // 标题栏
        LinearLayout top = PageKit.header(this, "客户跟踪");
        TextView sub = Ui.text(this, "跟进 / 提醒 / 团队协作", 12, Ui.sub, false);
        sub.setPadding(Ui.dp(this, 8), 0, 0, 0);
        top.addView(sub);
        col.addView(top, Ui.lp(-1, -2));

        // 页签
        LinearLayout tabRow = new LinearLayout(this);
        tabRow.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 8));
        tabBtns[0] = mkTab("跟进看板", 0); tabBtns[1] = mkTab("全部客户", 1);
        tabRow.addView(tabBtns[0], Ui.lp(0, -2, 1)); tabRow.addView(tabBtns[1], Ui.lp(0, -2, 1));
        col.addView(tabRow);

        // 客户页签的搜索框
        kw = Ui.input(this, "搜客户名 / 电话", 14);
        kw.setVisibility(View.GONE);
        col.addView(kw, Ui.lpm(this, -1, -2, 16, 0, 16, 6));
        // Every edit redraws; on the dashboard tab the box is hidden, so this only filters the
        // all-customers list.
        kw.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable s) { paint(); }
        });

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        // The large bottom padding lets the last rows scroll up past the floating button that
        // overlaps the bottom-right corner.
        inner.setPadding(Ui.dp(this, 16), Ui.dp(this, 2), Ui.dp(this, 16), Ui.dp(this, 90));
        inner.addView(content);
        sv.addView(inner, Ui.lp(-1, -2));
        col.addView(sv, Ui.lp(-1, 0, 1));

        // 「记一笔」——右下角悬浮按钮
        TextView add = Ui.text(this, "＋ 记一笔", 15, Color.WHITE, true);
        add.setGravity(Gravity.CENTER);
        add.setBackground(Ui.card(this, Ui.brand, 26));
        add.setPadding(Ui.dp(this, 22), Ui.dp(this, 14), Ui.dp(this, 22), Ui.dp(this, 14));
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        fp.setMargins(0, 0, Ui.dp(this, 18), Ui.dp(this, 24));
        add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // A customer id of 0 and an empty name mean no customer is fixed, so the dialog
            // enables its picker; after a save, load() refetches both lists.
            recordForm(CrmActivity.this, 0, "", new Runnable() { public void run() { load(); } });
        }});
        root.addView(add, fp);

        setContentView(root);
        // The first paint happens inside the load() callbacks; until they arrive the content
        // column is empty.
        load();
    }

    private TextView mkTab(String t, final int i) {
        TextView b = Ui.text(this, t, 14.5f, Ui.ink2, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(Ui.dp(this, 10), Ui.dp(this, 9), Ui.dp(this, 10), Ui.dp(this, 9));
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Switching tabs shows the search box only for the customer list, then restyles both
            // tab buttons and redraws the content.
            tab = i; kw.setVisibility(i == 1 ? View.VISIBLE : View.GONE); paintTabs(); paint();
        }});
        return b;
    }

    /**
     * Highlights only the button whose index equals tab; with tab 1, button 1 gets the brand fill
     * and button 0 gets surface2.
     */
    private void paintTabs() {
        for (int i = 0; i < 2; i++) {
            boolean on = i == tab;
            tabBtns[i].setTextColor(on ? Color.WHITE : Ui.ink2);
            tabBtns[i].setBackground(Ui.card(this, on ? Ui.brand : Ui.surface2, 10));
        }
    }

    // ---------- 数据 ----------
    private void load() {
        // The two requests are independent and may return in either order; the dashboard response
        // always repaints.
        Api.get(this, "/api/follows", new Api.Cb() {
            public void ok(JSONObject o) { dash = o; paint(); }
            public void err(String m) { toastErr(m); }
        });
        // 客户档案列表也拉一份——「全部客户」页签和搜索用
        Api.get(this, "/api/customers", new Api.Cb() {
            // The customer list repaints only when its tab is showing; otherwise the data waits
            // until the user switches tabs.
            public void ok(JSONObject o) {
                JSONArray a = o.optJSONArray("items");
                customers = a == null ? new JSONArray() : a;
                cusLoaded = true;
                if (tab == 1) paint();
            }
            // A failed customer fetch leaves cusLoaded false, so that tab keeps showing its
            // loading line, and the error is shown.
            public void err(String m) { toastErr(m); }
        });
    }

    private void paint() {
        if (painting) return; painting = true;
        // Without clearing first, each redraw would append a second copy of every panel.
        content.removeAllViews();
        paintTabs();
        if (tab == 0) paintDash(); else paintCustomers();
        painting = false;
    }

    // 按人名给个稳定的头像颜色
    private static final int[] PERSON_COLORS = { -2061246, -12601170, -9528321, -5927960, -12730756, -1596612, -1022358 };

    // ---------- 跟进看板 ----------
    private void paintDash() {
        if (dash == null) {
            content.addView(Ui.text(this, "正在读取…", 14, Ui.faint, false), centerLp());
            return;
        }
        // If the response has no stats object, all three counters fall back to 0 rather than
        // failing.
        JSONObject st = dash.optJSONObject("stats");
        int due = st == null ? 0 : st.optInt("due", 0);
        int over = st == null ? 0 : st.optInt("overdue", 0);
        int month = st == null ? 0 : st.optInt("month_total", 0);
        // 40 days and the 15-day A-level threshold are only display defaults, used when the server
        // omits these fields.
        int sleepDays = dash.optInt("sleep_days", 40);

        // 三个数字
        LinearLayout drow = new LinearLayout(this);
        String[] dl = {"今日该跟", "已逾期", "本月跟进"};
        String[] dv = {String.valueOf(due), String.valueOf(over), String.valueOf(month)};
        int[] dc = {Ui.amber, Ui.red, Ui.green};
        for (int i = 0; i < 3; i++) {
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(Ui.card(this, Ui.surface, 16));
            cell.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
            TextView n = Ui.text(this, dv[i], 19, dc[i], true);
            TextView l = Ui.text(this, dl[i], 11.5f, Ui.sub, false);
            n.setGravity(Gravity.CENTER); l.setGravity(Gravity.CENTER);
            cell.addView(n); cell.addView(l);
            LinearLayout.LayoutParams lp = Ui.lp(0, -2, 1);
            // Only the second and third cells get a left margin, so the row starts flush and has
            // 8dp gaps between cells.
            if (i > 0) lp.setMargins(Ui.dp(this, 8), 0, 0, 0);
            drow.addView(cell, lp);
        }
        content.addView(drow);
        TextView hint = Ui.text(this, "沉睡线：" + sleepDays + " 天没跟进 · A 级客户 "
                + dash.optInt("a_sleep_days", 15) + " 天提前提醒", 11.5f, Ui.faint, false);
        hint.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), 0, Ui.dp(this, 4));
        content.addView(hint);

        // 已逾期 / 今天该跟 / 沉睡客户
        LinearLayout overduePanel = secPanel("已逾期", Ui.red, dash.optJSONArray("overdue") == null
                ? "0 个" : dash.optJSONArray("overdue").length() + " 个");
        // Only this list passes over = true, which makes its rows show red overdue-day badges.
        overduePanel.addView(emptyOrRows(dash.optJSONArray("overdue"), true));
        LinearLayout duePanel = secPanel("今天该跟", Ui.amber, dash.optJSONArray("due") == null
                ? "0 个" : dash.optJSONArray("due").length() + " 个");
        duePanel.addView(emptyOrRows(dash.optJSONArray("due"), false));
        LinearLayout sleepPanel = secPanel("沉睡客户", Ui.purple, "超过 " + sleepDays + " 天没跟进 · A 级 "
                + dash.optInt("a_sleep_days", 15) + " 天提前提醒");
        sleepPanel.addView(emptyOrRows(dash.optJSONArray("sleeping"), false));

        // 团队跟进榜
        JSONArray team = dash.optJSONArray("team");
        // The header shows the member count, or nothing when the server sends no team array.
        LinearLayout teamPanel = secPanel("团队跟进榜", Ui.brand, team == null ? "" : team.length() + " 人");
        if (team == null || team.length() == 0) {
            teamPanel.addView(Ui.text(this, "还没有跟进记录", 13.5f, Ui.faint, false));
        } else {
            for (int i = 0; i < team.length(); i++) {
                final JSONObject m = team.optJSONObject(i); if (m == null) continue;
                LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackground(Ui.strokeCard(this, Ui.surface2, 14));
                row.setPadding(Ui.dp(this, 14), Ui.dp(this, 11), Ui.dp(this, 14), Ui.dp(this, 11));
                TextView av = personBadge(m.optString("person", "—"));
                av.setLayoutParams(Ui.lp(Ui.dp(this, 30), Ui.dp(this, 30)));
                row.addView(av);
                LinearLayout mid = new LinearLayout(this); mid.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams mp = Ui.lp(0, -2, 1); mp.setMargins(Ui.dp(this, 10), 0, Ui.dp(this, 8), 0);
                mid.addView(Ui.text(this, m.optString("person", "—"), 14.5f, Ui.ink, true));
                mid.addView(Ui.text(this, "最近：" + m.optString("last_date", "—"), 11.5f, Ui.faint, false));
                row.addView(mid, mp);
                // Zero counts are left out; for example month 5, week 2, overdue 0 and new 1 gives
                // "本月 5 · 本周 2 · 新客 1", colored red only when overdue_cnt is above 0.
                String right = "本月 " + m.optInt("month_cnt", 0)
                        + (m.optInt("week_cnt", 0) > 0 ? " · 本周 " + m.optInt("week_cnt", 0) : "")
                        + (m.optInt("overdue_cnt", 0) > 0 ? " · 逾期 " + m.optInt("overdue_cnt", 0) : "")
                        + (m.optInt("new_cnt", 0) > 0 ? " · 新客 " + m.optInt("new_cnt", 0) : "");
                row.addView(Ui.text(this, right, 12.5f,
                        m.optInt("overdue_cnt", 0) > 0 ? Ui.red : Ui.sub, true));
                teamPanel.addView(row, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 7)));
            }
        }

        // 全员动态
        JSONArray feed = dash.optJSONArray("feed");
        LinearLayout fPanel = secPanel("全员动态", Ui.teal, "最新 30 条");
        if (feed == null || feed.length() == 0) {
            fPanel.addView(Ui.text(this, "还没有动态", 13.5f, Ui.faint, false));
        } else {
            // At most 30 entries are drawn, even if the server sends more, which matches the "最新
            // 30 条" label.
            for (int i = 0; i < Math.min(feed.length(), 30); i++) {
                final JSONObject f = feed.optJSONObject(i); if (f == null) continue;
                LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
                card.setBackground(Ui.strokeCard(this, Ui.surface2, 14));
                card.setPadding(Ui.dp(this, 14), Ui.dp(this, 11), Ui.dp(this, 14), Ui.dp(this, 11));
                LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
                TextView av = personBadge(f.optString("person", "—"));
                av.setLayoutParams(Ui.lp(Ui.dp(this, 26), Ui.dp(this, 26)));
                top.addView(av);
                TextView cname = Ui.text(this, f.optString("customer_name", "未知客户"), 14.5f, Ui.ink, true);
                LinearLayout.LayoutParams cp = Ui.lp(0, -2, 1); cp.setMargins(Ui.dp(this, 9), 0, Ui.dp(this, 6), 0);
                // Both the customer name and the whole card open the detail screen; a missing
                // customer_id reads as 0, and openDetail() ignores it.
                cname.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openDetail(f.optInt("customer_id")); } });
                top.addView(cname, cp);
                top.addView(Ui.text(this, f.optString("follow_date", ""), 11.5f, Ui.faint, false));
                card.addView(top);
                TextView body = Ui.text(this, f.optString("person", "—") + " · " + f.optString("way", "")
                        + " · " + f.optString("content", ""), 12.5f, Ui.ink2, false);
                card.addView(body, Ui.lpm(this, -1, -2, 0, Ui.dp(this, 6), 0, 0));
                // The reminder line appears only when next_date is set; the note is appended after
                // a colon when it is not empty.
                if (!f.optString("next_date", "").isEmpty()) {
                    card.addView(Ui.text(this, "下次 " + f.optString("next_date")
                            + (f.optString("next_note", "").isEmpty() ? "" : "：" + f.optString("next_note")),
                            12, Ui.amber, false), Ui.lpm(this, -1, -2, 0, Ui.dp(this, 4), 0, 0));
                }
                card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openDetail(f.optInt("customer_id")); } });
                fPanel.addView(card, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 7)));
            }
        }
    }

    /**
     * Wraps a customer list so that an absent or empty array shows a single placeholder line
     * instead of rows.
     */
    private LinearLayout emptyOrRows(JSONArray a, boolean over) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        if (a == null || a.length() == 0) {
            wrap.addView(Ui.text(this, "没有，很棒", 13, Ui.faint, false));
        } else {
            paintCusList(a, over, wrap);
        }
        return wrap;
    }

    // 逾期 / 今日待跟 / 沉睡 共用一个行样式
    private void paintCusList(JSONArray a, boolean over, LinearLayout wrap) {
        // The receivable amount is added to the subtitle only for admins, and only when the row
        // carries that field.
        boolean admin = Api.isAdmin(this);
        for (int i = 0; i < a.length(); i++) {
            final JSONObject c = a.optJSONObject(i); if (c == null) continue;
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(Ui.strokeCard(this, Ui.surface2, 14));
            row.setPadding(Ui.dp(this, 14), Ui.dp(this, 11), Ui.dp(this, 14), Ui.dp(this, 11));
            LinearLayout r1 = new LinearLayout(this); r1.setGravity(Gravity.CENTER_VERTICAL);
            TextView nm = Ui.text(this, c.optString("name", ""), 15, Ui.ink, true);
            nm.setLayoutParams(Ui.lp(0, -2, 1)); r1.addView(nm);
            int d = over ? c.optInt("overdue_days", 0) : (c.has("silent_days") ? c.optInt("silent_days", 0) : 0);
            String badge = over ? "逾期 " + d + " 天" : (c.has("silent_days") ? "沉睡 " + d + " 天" : "今天该跟");
            r1.addView(Ui.text(this, badge, 11.5f, over ? Ui.red : (c.has("silent_days") ? Ui.sub : Ui.amber), true));
            row.addView(r1);
            String sub = "上次 " + (c.optString("last_date", "").isEmpty() ? "从未跟进" : c.optString("last_date")) + " "
                    + c.optString("last_way", "");
            if (admin && c.has("receivable")) sub += " · 应收 ¥" + Ui.money(c.optDouble("receivable", 0));
            row.addView(Ui.text(this, sub, 12, Ui.sub, false), Ui.lpm(this, -1, -2, 0, Ui.dp(this, 4), 0, 0));
            String nxt = c.optString("next_note", ""), lc = c.optString("last_content", "");
            // The next-step note takes priority; otherwise the last content is shown, cut to its
            // first 40 characters plus "…" when longer, so a 55-character note shows 40.
            String line = !nxt.isEmpty() ? "下次：" + nxt : (!lc.isEmpty() ? (lc.length() > 40 ? lc.substring(0, 40) + "…" : lc) : "");
            if (!line.isEmpty()) row.addView(Ui.text(this, line, 12.5f, Ui.ink2, false),
                    Ui.lpm(this, -1, -2, 0, Ui.dp(this, 3), 0, 0));
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openDetail(c.optInt("id")); } });
            wrap.addView(row, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 7)));
        }
    }

    // ---------- 全部客户 ----------
    private void paintCustomers() {
        // cusLoaded, not an empty array, decides whether to show the loading line.
        if (!cusLoaded) {
            content.addView(Ui.text(this, "正在读取客户…", 14, Ui.faint, false), centerLp());
            return;
        }
        // Matching is a plain substring test on name or phone, case-sensitive, so "138" matches
        // any phone containing those digits.
        String q = kw.getText().toString().trim();
        int shown = 0;
        // The first pass only counts matches, because the panel header showing the count is built
        // before the rows.
        for (int i = 0; i < customers.length(); i++) {
            JSONObject c = customers.optJSONObject(i);
            if (c == null) continue;
            if (!q.isEmpty() && c.optString("name", "").indexOf(q) < 0
                    && c.optString("phone", "").indexOf(q) < 0) continue;
            shown++;
        }
        // The "命中" prefix appears only while a search term is entered; without one, the header is
        // the total count.
        LinearLayout panel = secPanel("全部客户", Ui.blue, (q.isEmpty() ? "" : "命中 ") + shown + " 家");
        for (int i = 0; i < customers.length(); i++) {
            final JSONObject c = customers.optJSONObject(i); if (c == null) continue;
            String name = c.optString("name", ""), phone = c.optString("phone", "");
            // The same filter as the counting pass, so the rows drawn always agree with the count
            // in the header.
            if (!q.isEmpty() && name.indexOf(q) < 0 && phone.indexOf(q) < 0) continue;
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(Ui.strokeCard(this, Ui.surface2, 14));
            row.setPadding(Ui.dp(this, 14), Ui.dp(this, 11), Ui.dp(this, 14), Ui.dp(this, 11));
            LinearLayout r1 = new LinearLayout(this); r1.setGravity(Gravity.CENTER_VERTICAL);
            TextView nm = Ui.text(this, name, 15, Ui.ink, true);
            nm.setLayoutParams(Ui.lp(0, -2, 1)); r1.addView(nm);
            r1.addView(Ui.text(this, c.optString("level", "普通"), 11.5f, Ui.blue, true));
            row.addView(r1);
            String sub = (phone.isEmpty() ? "没留电话" : phone)
                    + (c.optString("address", "").isEmpty() ? "" : " · " + c.optString("address"));
            // The combined phone and address line is cut to 46 characters plus "…" to keep each
            // row short.
            if (sub.length() > 46) sub = sub.substring(0, 46) + "…";
            row.addView(Ui.text(this, sub, 12, Ui.sub, false), Ui.lpm(this, -1, -2, 0, Ui.dp(this, 4), 0, 0));
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openDetail(c.optInt("id")); } });
            panel.addView(row, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 7)));
        }
        // The placeholder goes inside the panel, below the header that reads 0.
        if (shown == 0) panel.addView(Ui.text(this, "没有匹配的客户", 14, Ui.faint, false));
    }

    private void openDetail(int id) {
        // Ids of 0 or less, which is what optInt returns for a missing key, open nothing.
        if (id <= 0) return;
        Intent i = new Intent(this, CrmCustomerActivity.class);
        i.putExtra("customer_id", id);
        startActivity(i);
    }

    // ---------- 带标题的分组面板，返回放内容的容器 ----------
    private LinearLayout secPanel(String title, int color, String right) {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setBackground(Ui.strokeCard(this, Ui.surface, 16));
        p.setPadding(0, 0, 0, Ui.dp(this, 10));
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        View bar = new View(this); bar.setBackground(Ui.card(this, color, 3));
        head.addView(bar, Ui.lp(Ui.dp(this, 4), Ui.dp(this, 16)));
        TextView t = Ui.text(this, title, 14.5f, Ui.ink, true);
        t.setPadding(Ui.dp(this, 10), 0, 0, 0);
        head.addView(t);
        // A null right-hand note becomes an empty label, so the header layout stays the same.
        TextView r = Ui.text(this, right == null ? "" : right, 12, Ui.faint, false);
        LinearLayout.LayoutParams rp = Ui.lp(0, -2, 1); rp.setMargins(Ui.dp(this, 8), 0, 0, 0);
        r.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        head.addView(r, rp);
        p.addView(head);
        View line = new View(this); line.setBackgroundColor(Ui.line);
        p.addView(line, Ui.lp(-1, Ui.dp(this, 1)));
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), 0);
        p.addView(body, Ui.lp(-1, -2));
        content.addView(p, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 13)));
        return body;
    }

    /**
     * The badge text is the first character of the name, or a dash for an empty name.
     */
    private TextView personBadge(String name) {
        TextView a = Ui.text(this, name.isEmpty() ? "—" : name.substring(0, 1), 13, Color.WHITE, true);
        a.setGravity(Gravity.CENTER);
        a.setBackground(Ui.card(this,
                PERSON_COLORS[Math.abs(name.hashCode()) % PERSON_COLORS.length], 15));
        return a;
    }

    private LinearLayout.LayoutParams centerLp() {
        return Ui.lp(-1, -2);
    }

    /**
     * The "__EXPIRED__" marker from Api sends the user to the login screen and closes this one;
     * any other message is shown as a long toast.
     */
    private void toastErr(String m) {
        if ("__EXPIRED__".equals(m)) {
            startActivity(new Intent(this, LoginActivity.class)); finish(); return;
        }
        Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }

    // ---------- 「记一笔」——全员统一记客户跟进 ----------

    public static void recordForm(final Activity ctx, final int fixedCid, String fixedName,
                                  final Runnable afterSave) {
        // One-element arrays act as mutable cells that the anonymous listeners below can read and
        // update after this method returns.
        final int[] cid = { fixedCid };
        final String[] cname = { fixedName == null ? "" : fixedName };
        // Filled by pickCustomer() with the /api/customers response each time the picker is
        // opened.
        final JSONObject[] cusHolder = { null };   // 选客户时拉到的客户列表

        LinearLayout form = new LinearLayout(ctx);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 10), Ui.dp(ctx, 20), Ui.dp(ctx, 4));

        // 客户
        final TextView cus = Ui.text(ctx, fixedCid > 0
                ? (cname[0].isEmpty() ? "当前客户（已自动带入）" : "当前客户：" + cname[0])
                : (cname[0].isEmpty() ? "点这里选客户 / 输入新店名" : cname[0]),
                14.5f, fixedCid > 0 || !cname[0].isEmpty() ? Ui.ink : Ui.faint, false);
        cus.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12));
        cus.setBackground(Ui.strokeCard(ctx, Ui.surface, 12));
        PageKit.label(ctx, form, fixedCid > 0 ? "客户（当前客户，已自动带入）" : "客户（选一个，或直接打店名当场建档）");
        form.addView(cus);

        PageKit.label(ctx, form, "跟进日期");
        // The follow-up date starts as today and is replaced through the date row's callback.
        final String[] followDate = { PageKit.today() };
        final TextView[] followDateRow = new TextView[1];
        form.addView(followDateRow[0] = PageKit.dateRow(ctx, followDate[0], new PageKit.DateCb() { public void got(String d) { followDate[0] = d; followDateRow[0].setText(d); } }));

        // 方式
        PageKit.label(ctx, form, "方式");
        final String[] ways = { "拜访", "电话", "微信", "其他" };
        // Starts at index 1 in ways, so the phone option is preselected.
        final int[] wayIdx = { 1 };   // 默认电话
        final TextView[] wayBs = new TextView[4];
        LinearLayout wrow = new LinearLayout(ctx);
        wrow.setPadding(0, Ui.dp(ctx, 2), 0, Ui.dp(ctx, 8));
        for (int i = 0; i < 4; i++) {
            wayBs[i] = Ui.text(ctx, ways[i], 13, Ui.ink2, true);
            wayBs[i].setGravity(Gravity.CENTER);
            wayBs[i].setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 8));
            final int idx = i;
            wayBs[i].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                wayIdx[0] = idx;
                for (int j = 0; j < wayBs.length; j++) {
                    boolean on = j == wayIdx[0];
                    wayBs[j].setTextColor(on ? Color.WHITE : Ui.ink2);
                    wayBs[j].setBackground(Ui.card(ctx, on ? Ui.brand : Ui.surface3, 10));
                }
            }});
            LinearLayout.LayoutParams lp = Ui.lp(0, -2, 1);
            lp.setMargins(Ui.dp(ctx, i == 0 ? 0 : 5), 0, 0, 0);
            wrow.addView(wayBs[i], lp);
        }
        // The initial highlight must be applied by hand, because the click handler only restyles
        // buttons after a tap.
        wayBs[wayIdx[0]].setTextColor(Color.WHITE);
        wayBs[wayIdx[0]].setBackground(Ui.card(ctx, Ui.brand, 10));
        form.addView(wrow);

        PageKit.label(ctx, form, "聊了什么（必填）");
        final EditText content = Ui.input(ctx, "聊了啥 / 有没有要货 / 老板的态度…", 14);
        content.setMinLines(3); content.setGravity(Gravity.TOP);
        form.addView(content);
        PageKit.label(ctx, form, "记录人（团队共享，写自己名）");
        final EditText person = Ui.input(ctx, "如：张三", 14);
        // The recorder is prefilled from Api.user() and can be edited before saving.
        person.setText(Api.user(ctx));
        form.addView(person);

        PageKit.label(ctx, form, "下次跟进日期（可不填）");
        final String[] nextDate = { "" };
        final TextView[] nextDateRow = new TextView[1];
        form.addView(nextDateRow[0] = PageKit.dateRow(ctx, "", new PageKit.DateCb() { public void got(String d) { nextDate[0] = d; nextDateRow[0].setText(d); } }));
        PageKit.label(ctx, form, "下次要做什么（可不填，到时会提醒）");
        final EditText nnote = Ui.input(ctx, "如：送样品 / 问下补货", 14);
        form.addView(nnote);

        // The positive button is created with no listener and given one after show(), so a failed
        // check does not close the dialog; getButton() only returns the button once the dialog is
        // shown.
        final AlertDialog dlg = new AlertDialog.Builder(ctx)
                .setTitle("记一笔跟进")
                .setView(PageKit.dlgView(ctx, form))
                .setPositiveButton("保存", null).setNegativeButton("取消", null).create();
        // 客户选择（没固定客户时）
        if (fixedCid <= 0) cus.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            pickCustomer(ctx, cusHolder, cid, cname, cus);
        }});
        dlg.show();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String desc = content.getText().toString().trim();
                // A customer counts as given when either a positive id was picked or a non-blank
                // name was typed.
                if (cid[0] <= 0 && cname[0].trim().isEmpty()) {
                    Toast.makeText(ctx, "客户必填：选一个，或者直接打店名", Toast.LENGTH_SHORT).show(); return;
                }
                if (desc.isEmpty()) {
                    Toast.makeText(ctx, "聊了什么总要写一句", Toast.LENGTH_SHORT).show(); return;
                }
                JSONObject p = new JSONObject();
                try {
                    // An id takes priority; otherwise only the trimmed name is sent, and the
                    // response's new_customer flag reports whether the server created a record.
                    if (cid[0] > 0) p.put("customer_id", cid[0]);
                    else p.put("customer_name", cname[0].trim());
                    p.put("follow_date", followDate[0]);
                    p.put("way", ways[wayIdx[0]]);
                    p.put("person", person.getText().toString().trim());
                    p.put("content", desc);
                    // An empty next date is still sent as an empty string, not left out.
                    p.put("next_date", nextDate[0]);
                    p.put("next_note", nnote.getText().toString().trim());
                } catch (Exception ignored) {}
                // The button waits for the answer, so a second tap posts nothing.
                v.setEnabled(false);
                Api.post(ctx, "/api/follows", p, new Api.Cb() {
                    public void ok(JSONObject o) {
                        String hint = o.optBoolean("new_customer", false) ? "（已顺手建了新客户档案）" : "";
                        Toast.makeText(ctx, "记好了" + hint, Toast.LENGTH_LONG).show();
                        // The dialog closes only on success; on error it stays open with
                        // everything the user entered.
                        dlg.dismiss();
                        if (afterSave != null) afterSave.run();
                    }
                    public void err(String m) {
                        v.setEnabled(true);
                        // The expired-login marker is handled like toastErr(), but on the host
                        // activity passed in.
                        if ("__EXPIRED__".equals(m)) { ctx.startActivity(new Intent(ctx, LoginActivity.class)); ctx.finish(); return; }
                        Toast.makeText(ctx, m, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Fetches a fresh customer list each time the field is tapped, then opens a searchable dialog
     * whose fill callback rebuilds the rows for a query q.
     */
    private static void pickCustomer(final Activity ctx, final JSONObject[] cusHolder,
                                     final int[] cid, final String[] cname, final TextView cus) {
        Api.get(ctx, "/api/customers", new Api.Cb() {
            public void ok(JSONObject o) {
                cusHolder[0] = o;
                // The holder lets row listeners created inside fill dismiss the dialog; it is
                // null-checked because dh[0] is only assigned after pickDialog returns.
                final AlertDialog[] dh = new AlertDialog[1];
                dh[0] = PageKit.pickDialog(ctx, "选客户（搜不到就直接打店名）",
                        "搜店名 / 电话", new PageKit.RowFill() {
                    public void fill(LinearLayout list, String q) {
                        list.removeAllViews();
                        boolean hasExact = false;
                        JSONArray items = cusHolder[0].optJSONArray("items");
                        if (items != null) for (int i = 0; i < items.length(); i++) {
                            final JSONObject c = items.optJSONObject(i); if (c == null) continue;
                            String n = c.optString("name", ""), ph = c.optString("phone", "");
                            if (!q.isEmpty() && n.indexOf(q) < 0 && ph.indexOf(q) < 0) continue;
                            // Only an exact name match hides the create row; with q "Lotus" and an
                            // existing "Lotus Store", the match is listed and the create option is
                            // still offered.
                            if (n.equals(q)) hasExact = true;
                            PageKit.dlgRow(ctx, list, n + (ph.isEmpty() ? "" : " · " + ph),
                                    new View.OnClickListener() { public void onClick(View v) {
                                // Choosing an existing customer stores its id, so saving sends
                                // customer_id rather than the name.
                                cid[0] = c.optInt("id"); cname[0] = n;
                                cus.setText(n); cus.setTextColor(Ui.ink);
                                if (dh[0] != null) dh[0].dismiss();
                            }});
                        }
                        // 打了店名但系统里没有 → 给个「就用这个名字新建」
                        if (!q.isEmpty() && !hasExact) {
                            PageKit.dlgRow(ctx, list, "＋ 新建客户「" + q + "」并跟进", new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Resetting the id to 0 makes the save send customer_name, and
                                    // the amber label marks the customer as one that will be
                                    // created.
                                    cid[0] = 0; cname[0] = q;
                                    cus.setText(q + "（新客户）"); cus.setTextColor(Ui.amber);
                                    if (dh[0] != null) dh[0].dismiss();
                                }});
                        }
                    }
                });
            }
            // If the list cannot be loaded, only a toast is shown and the picker does not open.
            public void err(String m) { Toast.makeText(ctx, m, Toast.LENGTH_LONG).show(); }
        });
    }
}
