/*
 * Admin-only screen for recording operating expenses month by month. onCreate checks admin rights,
 * builds a summary card, a scrolling list and a floating add button, then sets curMonth and calls
 * load(). load() fetches the month's items and server-side total into shared fields, and paint()
 * rebuilds the list from them. form() is a single add/edit dialog whose submit posts to the
 * server, and del() removes an entry; both reload the month when they succeed. Every server error
 * goes through toastErr, which sends an expired session back to the login screen.
 */
package com.garvirix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 费用登记（管理员专属）。登记的费用会计入经营报表，净利随之扣减。
 */
public class ExpensesActivity extends Activity {

    /** 费用类别 */
    private static final String[] CATS = {"房租水电", "员工工资", "广告投流", "快递物流",
            "包装耗材", "设备维修", "差旅交通", "招待应酬", "杂费"};

    private LinearLayout listBox;
    private TextView sumView;
    private JSONArray items = new JSONArray();
    private double total = 0;
    /** 当前查看的月份 YYYY-MM（默认本月） */
    private String curMonth = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The admin check runs before any theme or layout work, and the return stops onCreate
        // here, so a non-admin never sees the page being built.
        if (!Api.isAdmin(this)) { Toast.makeText(this, "仅管理员可用", Toast.LENGTH_SHORT).show(); finish(); return; }
        Ui.loadTheme(this);
        Ui.paintSystemBars(this);
        Ui.installCrashGuard(this);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Ui.bg);
        page.addView(PageKit.header(this, "费用登记"));

        // 月度合计卡
        LinearLayout sumCard = new LinearLayout(this);
        sumCard.setOrientation(LinearLayout.VERTICAL);
        sumCard.setBackground(Ui.card(this, Ui.surface, 18));
        sumCard.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        sumCard.addView(Ui.text(this, "本月合计", 12.5f, Ui.sub, false));
        // Shows a placeholder until the first load() answers; paint() overwrites it with the
        // server total.
        sumView = Ui.text(this, "¥ --", 28f, Ui.red, true);
        sumView.setPadding(0, Ui.dp(this, 2), 0, 0);
        sumCard.addView(sumView);
        page.addView(sumCard, Ui.lpm(this, -1, -2, 16, 8, 16, 4));

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 80));
        list.addView(listBox);
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.addView(list, Ui.lp(-1, -2));

        FrameLayout body = new FrameLayout(this);
        body.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        TextView addBtn = new TextView(this);
        addBtn.setText("＋ 记一笔费用");
        addBtn.setTextColor(Color.WHITE);
        addBtn.setTextSize(14.5f);
        addBtn.setTypeface(Typeface.DEFAULT_BOLD);
        addBtn.setGravity(Gravity.CENTER);
        addBtn.setBackground(Ui.card(this, Ui.brand, 99));
        addBtn.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-1, Ui.dp(this, 48), Gravity.BOTTOM);
        fp.setMargins(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 16));
        addBtn.setLayoutParams(fp);
        // Passing null opens form() in add mode; list rows pass their own JSON object to open edit
        // mode.
        addBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { form(null); } });
        body.addView(addBtn);
        // Height 0 with weight 1 makes the body fill the space under the header and summary card,
        // so the add button sits at the bottom of the screen.
        page.addView(body, Ui.lp(-1, 0, 1));
        setContentView(page);

        // Takes the first seven characters of today's date as the year-month, e.g. a YYYY-MM-DD
        // string becomes YYYY-MM, which load() and the empty-state text use.
        curMonth = PageKit.today().substring(0, 7);
        load();
    }

    private void load() {
        // 按当月首末日期查询
        Api.get(this, "/api/expenses?from=" + curMonth + "-01&to=" + curMonth + "-31",
                new Api.Cb() {
            @Override public void ok(JSONObject d) {
                JSONArray a = d.optJSONArray("items");
                // A missing items array becomes an empty one, so paint() can always call length()
                // and falls through to the empty state.
                items = a != null ? a : new JSONArray();
                // The total comes from the server rather than being summed here, and it defaults
                // to 0 when absent.
                total = d.optDouble("total", 0);
                paint();
            }
            @Override public void err(String msg) { toastErr(msg); }
        });
    }

    private void paint() {
        // Clears the old rows first, because load() runs again after every save or delete and
        // would otherwise add duplicate rows.
        listBox.removeAllViews();
        sumView.setText("¥" + Ui.money(total));
        if (items.length() == 0) {
            TextView empty = Ui.text(this, curMonth + " 还没有费用记录，点下面记一笔", 13.5f, Ui.faint, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(this, 50), 0, 0);
            listBox.addView(empty);
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            // Declared final so the row's click listener can pass this exact object to form();
            // null entries are skipped and get no row.
            final JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(Ui.card(this, Ui.surface, 16));
            row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
            // 第一行：类别 + 金额
            LinearLayout head = new LinearLayout(this);
            head.setGravity(Gravity.CENTER_VERTICAL);
            TextView cat = Ui.text(this, it.optString("category", ""), 15f, Ui.ink, true);
            cat.setLayoutParams(Ui.lp(0, -2, 1));
            TextView amt = Ui.text(this, "-¥" + Ui.money(it.optDouble("amount", 0)), 15f, Ui.red, true);
            head.addView(cat);
            head.addView(amt);
            row.addView(head);
            // 第二行：日期 · 备注
            String note = it.optString("note");
            TextView meta = Ui.text(this, it.optString("date", "") + (note.isEmpty() ? "" : " · " + note),
                    12f, Ui.sub, false);
            meta.setPadding(0, Ui.dp(this, 4), 0, 0);
            row.addView(meta);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { form(it); }
            });
            listBox.addView(row, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 8)));
        }
    }

    /** 新增 / 编辑（ex != null 编辑）*/
    private void form(final JSONObject ex) {
        final boolean edit = ex != null;
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 20), Ui.dp(this, 10), Ui.dp(this, 20), Ui.dp(this, 4));

        PageKit.label(this, col, "费用日期");
        // A one-element array lets the anonymous date callback reach the row after it is created;
        // the null check covers a callback that fires before the assignment below.
        final TextView[] dateBox = new TextView[1];
        TextView dateRow = PageKit.dateRow(this,
                edit ? ex.optString("date", PageKit.today()) : PageKit.today(),
                new PageKit.DateCb() {
            @Override public void got(String ymd) { if (dateBox[0] != null) dateBox[0].setText(ymd); }
        });
        dateBox[0] = dateRow;
        col.addView(dateRow, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 10)));

        PageKit.label(this, col, "类别");
        // Holds the chosen category in an array the picker callback can change; the submit handler
        // reads it from here instead of from the row text.
        final String[] catVal = new String[1];
        catVal[0] = edit ? ex.optString("category", CATS[0]) : CATS[0];
        // 类别点击弹出选择
        final TextView catRow = new TextView(this);
        catRow.setText(catVal[0]);
        catRow.setTextSize(14f);
        catRow.setTextColor(Ui.ink);
        catRow.setGravity(Gravity.CENTER_VERTICAL);
        catRow.setBackground(Ui.strokeCard(this, Ui.surface2, 10));
        catRow.setPadding(Ui.dp(this, 12), Ui.dp(this, 11), Ui.dp(this, 12), Ui.dp(this, 11));
        catRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                PageKit.optionDialog(ExpensesActivity.this, "费用类别",
                        Arrays.asList(CATS), catVal[0], new PageKit.PickCb() {
                    @Override public void got(String v) { catVal[0] = v; catRow.setText(v); }
                });
            }
        });
        col.addView(catRow, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 10)));

        PageKit.label(this, col, "金额（元）");
        final EditText amt = Ui.input(this, "如 300", 16);
        amt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // String.valueOf shows a stored amount such as 300 as "300.0" when editing; the decimal
        // input type accepts this.
        amt.setText(edit ? String.valueOf(ex.optDouble("amount", 0)) : "");
        col.addView(amt, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 10)));

        PageKit.label(this, col, "备注（可选）");
        final EditText note = Ui.input(this, "如：11月千川投流", 14);
        note.setText(edit ? ex.optString("note") : "");
        col.addView(note);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(edit ? "编辑费用" : "记一笔费用")
                .setView(PageKit.dlgView(this, col))
                .setPositiveButton(edit ? "保存修改" : "记一笔", null)
                .setNegativeButton("取消", null);
        if (edit) {
            // AlertDialog closes itself after the neutral button, so del() only has to post the
            // delete and reload.
            builder.setNeutralButton("删除", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { del(ex); }
            });
        }
        final AlertDialog dlg = builder.create();
        dlg.show();
        // getButton only returns the button after show(), which is why this listener is set after
        // dlg.show(); the dialog then stays open until the post succeeds.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                double a = 0;
                // Empty or unparsable input leaves a at 0, e.g. "" gives 0, so the check below
                // rejects it in the same way as a negative or zero amount.
                try { a = Double.parseDouble(amt.getText().toString()); } catch (Exception ignored) {}
                if (a <= 0) { Toast.makeText(ExpensesActivity.this, "金额要大于 0", Toast.LENGTH_SHORT).show(); return; }
                JSONObject body = new JSONObject();
                try {
                    // Only edits send an id; a new entry is posted without one.
                    if (edit) body.put("id", ex.optInt("id"));
                    // The date is read back from the row text, which the date callback updates, so
                    // it reflects the user's last pick.
                    body.put("date", dateRow.getText().toString());
                    body.put("category", catVal[0]);
                    body.put("amount", a);
                    body.put("note", note.getText().toString().trim());
                } catch (Exception ignored) {}
                Api.post(ExpensesActivity.this, "/api/expenses", body, new Api.Cb() {
                    @Override public void ok(JSONObject d) {
                        Toast.makeText(ExpensesActivity.this, "已保存，经营报表净利会自动扣", Toast.LENGTH_SHORT).show();
                        // The dialog closes only on success, and load() refreshes both the list
                        // and the total from the server.
                        dlg.dismiss(); load();
                    }
                    @Override public void err(String msg) { toastErr(msg); }
                });
            }
        });
    }

    private void del(JSONObject ex) {
        JSONObject body = new JSONObject();
        // The delete request carries only the id; optInt returns 0 when the object has none.
        try { body.put("id", ex.optInt("id")); } catch (Exception ignored) {}
        Api.post(this, "/api/expenses/delete", body, new Api.Cb() {
            @Override public void ok(JSONObject d) { Toast.makeText(ExpensesActivity.this, "已删除", Toast.LENGTH_SHORT).show(); load(); }
            @Override public void err(String msg) { toastErr(msg); }
        });
    }

    /** 后端出错统一这里接：会话失效→重走登录页；其余走吐司 */
    private void toastErr(String msg) {
        // "__EXPIRED__" is the error text that marks an expired session; the user is sent to
        // LoginActivity and this screen closes, so a later back press does not return to it.
        if ("__EXPIRED__".equals(msg)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
