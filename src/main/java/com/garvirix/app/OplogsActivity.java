/*
 * Shows the admin operation log. onCreate refuses non-admins, builds the stat cards, day picker,
 * search box and list container, then calls load. load fetches /api/op_logs for the chosen number
 * of days and replaces data wholesale, and paint redraws everything from data. Typing in the
 * search box only repaints from the cached data, while picking a new range reloads from the
 * server, so the view fields must exist before load runs or the watcher calls paint.
 */
package com.garvirix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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

/** 操作日志页：admin 功能。
 *  顶部三格统计（今日操作 / 期间失败 / 累计日志）+ 期间最活跃账号 → 期间选择（1/7/30/90/365 天，默认 7）
 *  + 搜账号/动作/内容 → 日志流（账号+角色 / 成败 / 动作 / 详情 / 时间）。仅前端过滤。 */
public class OplogsActivity extends Activity {
    /**
     * Starts empty, so a paint before the first response shows zero counts and the empty hint
     * instead of failing.
     */
    private JSONObject data = new JSONObject();   // {stats:{today,fail,total,top:[]}, items:[]}
    private int days = 7;
    /**
     * The order matters to pickDays, which takes the first value whose digits appear in the chosen
     * label.
     */
    private static final int[] DAYS = {1, 7, 30, 90, 365};

    private TextView statToday, statFail, statTotal, statTop, dayBtn;
    private EditText kwIn;
    private LinearLayout listBox;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.loadTheme(this);
        Ui.paintSystemBars(this); Ui.installCrashGuard(this);
        // 仅管理员可进
        if (!Api.isAdmin(this)) { Toast.makeText(this, "只有管理员能进这里", Toast.LENGTH_LONG).show(); finish(); return; }

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.bg);
        root.addView(PageKit.header(this, "操作日志"));
        TextView sub = Ui.text(this, "谁、什么时间、做了什么——开单、改库存、作废、登录（含失败）全部留痕", 12, Ui.sub, false);
        sub.setPadding(Ui.dp(this,16), Ui.dp(this,10), Ui.dp(this,16), 0);
        root.addView(sub, Ui.lpm(this, -1, -2, 0, 0, 0, 0));

        // 三格统计
        LinearLayout stats = new LinearLayout(this);
        stats.setPadding(Ui.dp(this,16), Ui.dp(this,10), Ui.dp(this,16), 0);
        statToday = statCard(stats, "今日操作", Ui.ink);
        statFail  = statCard(stats, "期间失败", Ui.red);
        statTotal = statCard(stats, "累计日志", Ui.sub);
        root.addView(stats, Ui.lpm(this, -1, -2, 0, 0, 0, 0));
        statTop = Ui.text(this, "", 12, Ui.sub, false);
        statTop.setPadding(Ui.dp(this,16), Ui.dp(this,8), Ui.dp(this,16), 0);
        root.addView(statTop, Ui.lpm(this, -1, -2, 0, 0, 0, 0));

        // 期间选择 + 搜索
        LinearLayout ctrl = new LinearLayout(this); ctrl.setGravity(Gravity.CENTER_VERTICAL);
        ctrl.setPadding(Ui.dp(this,16), Ui.dp(this,10), Ui.dp(this,16), 0);
        dayBtn = Ui.text(this, "近 7 天 ▾", 13.5f, Ui.brand, true);
        dayBtn.setBackground(Ui.card(this, Ui.surface, 12));
        dayBtn.setPadding(Ui.dp(this,12), Ui.dp(this,7), Ui.dp(this,12), Ui.dp(this,7));
        dayBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ pickDays(); } });
        ctrl.addView(dayBtn);
        kwIn = Ui.input(this, "搜账号 / 动作 / 内容", 13);
        LinearLayout.LayoutParams klp = new LinearLayout.LayoutParams(0, -2, 1); klp.setMargins(Ui.dp(this,10), 0, 0, 0);
        kwIn.setLayoutParams(klp);
        kwIn.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c){}
            public void onTextChanged(CharSequence s, int a, int b, int c){}
            public void afterTextChanged(Editable e){ paint(); }
        });
        ctrl.addView(kwIn);
        root.addView(ctrl, Ui.lpm(this, -1, -2, 0, 0, 0, 0));

        // 日志列表
        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this,16), Ui.dp(this,10), Ui.dp(this,16), Ui.dp(this,30));
        col.addView(listBox);
        // fillViewport lets the column fill the visible height even when the list is short.
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.addView(col, Ui.lp(-1,-2));
        root.addView(sv, Ui.lp(-1, 0, 1));

        setContentView(root);
        load();
    }

    /**
     * Adds one equally weighted card to row and returns its number view for paint to fill. Cards
     * after the first get an 8dp left gap, and the number shows a dash until data arrives.
     */
    private TextView statCard(LinearLayout row, String label, int color) {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER);
        c.setBackground(Ui.card(this, Ui.surface, 14));
        c.setPadding(Ui.dp(this,6), Ui.dp(this,10), Ui.dp(this,6), Ui.dp(this,8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        if (row.getChildCount() > 0) lp.setMargins(Ui.dp(this,8), 0, 0, 0);
        c.setLayoutParams(lp);
        TextView num = Ui.text(this, "–", 19, color, true); num.setGravity(Gravity.CENTER);
        num.setTag("num"); c.addView(num);
        TextView lb = Ui.text(this, label, 11, Ui.sub, false); lb.setGravity(Gravity.CENTER);
        c.addView(lb);
        row.addView(c);
        return num;
    }

    private void pickDays() {
        List<String> opts = new ArrayList<String>();
        for (int d : DAYS) opts.add("近 " + d + " 天");
        PageKit.optionDialog(this, "统计范围", opts, "近 " + days + " 天", new PageKit.PickCb() {
            public void got(String v) {
                // For 近 90 天 the checks for 1, 7 and 30 fail and 90 matches. If nothing matches,
                // days stays as it was, but the list still reloads.
                for (int d : DAYS) if (v.contains(String.valueOf(d))) { days = d; break; }
                load();
            }
        });
    }

    private void load() {
        // The label is updated before the request, so it shows the new range even if the request
        // fails and the old data stays on screen.
        dayBtn.setText("近 " + days + " 天 ▾");
        Api.get(this, "/api/op_logs?days=" + days, new Api.Cb() {
            // The whole response replaces data, so the stats and items always come from the same
            // request.
            public void ok(JSONObject d) { data = d; paint(); }
            public void err(String m) { toastErr(m); }
        });
    }

    private void paint() {
        JSONObject st = data.optJSONObject("stats");
        JSONArray items = data.optJSONArray("items"); if (items == null) items = new JSONArray();
        // A missing stats object or field shows as 0 rather than blank.
        statToday.setText(String.valueOf(st != null ? st.optInt("today", 0) : 0));
        statFail.setText(String.valueOf(st != null ? st.optInt("fail", 0) : 0));
        statTotal.setText(String.valueOf(st != null ? st.optInt("total", 0) : 0));
        // 最活跃账号
        StringBuilder topSb = new StringBuilder();
        JSONArray top = st != null ? st.optJSONArray("top") : null;
        // At most five top accounts are joined with a dot separator; e.g.
        // [{username:a,c:12},{username:b,c:3}] gives 期间活跃：a 12次 · b 3次. An empty or missing list
        // hides the line by setting empty text.
        if (top != null) for (int i = 0; i < top.length() && i < 5; i++) {
            JSONObject t = top.optJSONObject(i); if (t == null) continue;
            if (topSb.length() > 0) topSb.append(" · ");
            topSb.append(t.optString("username")).append(" ").append(t.optInt("c", 0)).append("次");
        }
        statTop.setText(topSb.length() > 0 ? "期间活跃：" + topSb : "");

        // 列表（前端过滤）
        listBox.removeAllViews();
        // Matching is a case-insensitive substring test on username, action and detail joined by
        // spaces. An empty trimmed keyword shows every row, and a keyword can span the boundary
        // between fields.
        String kw = kwIn.getText().toString().trim().toLowerCase();
        int shown = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i); if (it == null) continue;
            String hay = (it.optString("username") + " " + it.optString("action") + " " + it.optString("detail")).toLowerCase();
            if (!kw.isEmpty() && hay.indexOf(kw) < 0) continue;
            shown++;
            // An entry without ok counts as a success, and only a role of exactly admin gets the
            // (管) suffix.
            boolean ok = it.optBoolean("ok", true);
            boolean isAdmin = "admin".equals(it.optString("role"));
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(Ui.card(this, Ui.surface, 14));
            row.setPadding(Ui.dp(this,12), Ui.dp(this,10), Ui.dp(this,12), Ui.dp(this,10));
            LinearLayout r1 = new LinearLayout(this); r1.setGravity(Gravity.CENTER_VERTICAL);
            TextView who = Ui.text(this, it.optString("username", "") + (isAdmin ? " (管)" : ""),
                    13.5f, Ui.ink, true);
            who.setLayoutParams(Ui.lp(0, -2, 1)); r1.addView(who);
            r1.addView(Ui.text(this, ok ? "成功" : "失败", 12, ok ? Ui.green : Ui.red, true));
            row.addView(r1);
            TextView act = Ui.text(this, it.optString("action", ""), 13, Ui.brand, false);
            act.setPadding(0, Ui.dp(this,3), 0, 0); row.addView(act);
            String detail = it.optString("detail");
            // An empty detail adds no line at all, so rows without detail are shorter.
            if (!detail.isEmpty()) {
                TextView dt = Ui.text(this, detail, 11.5f, Ui.sub, false); dt.setPadding(0, Ui.dp(this,2), 0, 0); row.addView(dt);
            }
            TextView when = Ui.text(this, it.optString("at", ""), 11, Ui.faint, false); when.setPadding(0, Ui.dp(this,2), 0, 0);
            row.addView(when);
            listBox.addView(row, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this,7)));
        }
        // shown counts the rows that passed the filter, not the rows returned; the 500 in the
        // footer is fixed text and is not checked against items.
        if (shown == 0) {
            TextView hint = Ui.text(this, "该条件下没有日志", 13.5f, Ui.faint, false);
            hint.setGravity(Gravity.CENTER); hint.setPadding(0, Ui.dp(this,40), 0, 0);
            listBox.addView(hint);
        } else {
            TextView more = Ui.text(this, "显示 " + shown + " 条（最新在前，最多 500 条）", 11, Ui.faint, false);
            more.setGravity(Gravity.CENTER); more.setPadding(0, Ui.dp(this,8), 0, 0);
            listBox.addView(more);
        }
    }

    private void toastErr(String m) {
        // An error message equal to __EXPIRED__ sends the user to LoginActivity and closes this
        // page; any other message is shown as a long toast.
        if ("__EXPIRED__".equals(m)) { startActivity(new Intent(this, LoginActivity.class)); finish(); }
        else Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }
}
