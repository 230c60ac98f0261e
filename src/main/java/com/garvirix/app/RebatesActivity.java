/*
 * Shows admins a per-dealer rebate ledger for a chosen date range, and lets them register rebate
 * payments. onCreate builds a fixed frame and calls load. load refreshes the range label, fetches
 * items for start/end into `all`, then calls paint, which rebuilds the totals line and one card
 * per dealer. Tapping a card opens regForm; after a successful post it calls load again so totals
 * and cards reflect the new entry. Errors go through toastErr, which sends an expired session to
 * the login screen.
 */
package com.garvirix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 返利核算：按期间列出各经销商的净销售额、档位、应返 / 已返 / 待返。期间可调。点某行 →
 * 登{@code POST /api/rebates}（客户 / 金额 / 日期 / 备注），登记后重新加载。已返 / 待返带色。
 */
public class RebatesActivity extends Activity {

    /**
     * Date strings sent as-is as query parameters. onCreate sets both before the first load, and
     * pickRange replaces them.
     */
    private String start = "", end = "";
    private TextView rangeBtn, sumTxt;
    private LinearLayout listBox;
    /**
     * Holds the last fetched items. Each successful load replaces it as a whole and never merges,
     * and paint reads only from it.
     */
    private JSONArray all = new JSONArray();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadTheme(this); Ui.paintSystemBars(this); Ui.installCrashGuard(this);
        // Non-admins get a toast and the screen finishes before any view is built or request sent.
        // The return stops the rest of onCreate from running after finish.
        if (!Api.isAdmin(this)) { Toast.makeText(this, "只有管理员能进这里", Toast.LENGTH_LONG).show(); finish(); return; }
        // The first four characters of today are taken as the year, so the default range runs from
        // January 1 of this year to today.
        start = PageKit.today().substring(0, 4) + "-01-01";   // 默认本年到今天
        end = PageKit.today();

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.bg);
        root.addView(PageKit.header(this, "返利核算"));

        rangeBtn = Ui.text(this, start + " ~ " + end + "（点按改期间）", 13.5f, Ui.brand, true);
        rangeBtn.setBackground(Ui.card(this, Ui.surface, 12));
        rangeBtn.setPadding(Ui.dp(this, 14), Ui.dp(this, 9), Ui.dp(this, 14), Ui.dp(this, 9));
        rangeBtn.setOnClickListener(v -> pickRange());
        root.addView(rangeBtn, Ui.lpm(this, -1, -2, 16, 10, 16, 0));

        sumTxt = Ui.text(this, "", 12.5f, Ui.sub, false);
        sumTxt.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0);
        root.addView(sumTxt, Ui.lpm(this, -1, -2, 0, 0, 0, 0));

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout inner = new LinearLayout(this); inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 30));
        inner.addView(listBox);
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.addView(inner, Ui.lp(-1, -2));
        root.addView(sv, Ui.lp(-1, 0, 1f));
        setContentView(root);
        // First fetch runs only after the views exist, because load writes rangeBtn and paint
        // writes sumTxt and listBox.
        load();
    }

    /**
     * The end picker opens only from inside the start callback, and load runs only once the end
     * date comes back. start is assigned as soon as it is picked.
     */
    private void pickRange() {
        // 依次选起止两个日期
        PageKit.pickDate(this, start, new PageKit.DateCb() { @Override public void got(String d) {
            start = d;
            PageKit.pickDate(RebatesActivity.this, end, new PageKit.DateCb() { @Override public void got(String d2) {
                end = d2; load();
            }});
        }});
    }

    private void load() {
        // The label is updated before the request, so it shows the requested range even if the
        // request fails.
        rangeBtn.setText(start + " ~ " + end + "（点按改期间）");
        Api.get(this, "/api/rebates?start=" + start + "&end=" + end, new Api.Cb() {
            @Override public void ok(JSONObject data) {
                // A response without an items array is treated as an empty list, so paint shows
                // the empty-state message.
                JSONArray a = data.optJSONArray("items"); all = (a != null ? a : new JSONArray());
                paint();
            }
            @Override public void err(String m) { toastErr(m); }
        });
    }

    /**
     * Makes two passes over `all`: the first sums net, rebate and settled for the header line, the
     * second builds the cards. Both skip null entries, and any missing number counts as 0.
     */
    private void paint() {
        listBox.removeAllViews();
        double sumNet = 0, sumReb = 0, sumSet = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i); if (o == null) continue;
            sumNet += o.optDouble("net", 0); sumReb += o.optDouble("rebate", 0); sumSet += o.optDouble("settled", 0);
        }
        // Outstanding total is summed rebate minus summed settled. For example, rebates of 1200
        // and 800 with 500 settled show 待返 ¥1500. It goes negative if more was settled than owed.
        sumTxt.setText("期间净销售额 ¥" + Ui.money(sumNet) + " · 应返 ¥" + Ui.money(sumReb)
                + " · 已返 ¥" + Ui.money(sumSet) + " · 待返 ¥" + Ui.money(sumReb - sumSet));

        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.optJSONObject(i); if (c == null) continue;
            double net = c.optDouble("net", 0), reb = c.optDouble("rebate", 0), set = c.optDouble("settled", 0);
            // Per-dealer outstanding. It is negative when settled exceeds rebate.
            double out = reb - set;

            LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
            card.setBackground(Ui.card(this, Ui.surface, 16));
            card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));

            // 头：客户名 + 档位
            LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = Ui.text(this, c.optString("name", ""), 15f, Ui.ink, true);
            name.setLayoutParams(Ui.lp(0, -2, 1f)); head.addView(name);
            double rate = c.optDouble("rate", 0);
            // A positive rate is shown as a percentage in blue. Zero or a missing rate shows the
            // no-tier text in a faint colour.
            TextView rt = Ui.text(this, rate > 0 ? Ui.qty(rate) + "%" : "未设档", 12.5f,
                    rate > 0 ? Ui.blue : Ui.faint, true);
            head.addView(rt);
            card.addView(head);

            // 期间净销 + 距下一档差额
            TextView det = Ui.text(this, "期间净销 ¥" + Ui.money(net)
                    + (c.optString("next") != null && !c.optString("next").isEmpty()
                       ? " · 差 ¥" + Ui.money(c.optDouble("next_gap", 0)) + " 到下一档" : ""),
                    12f, Ui.sub, false);
            // The gap-to-next-tier part is added only when the item's next field is a non-empty
            // string. next_gap defaults to 0.
            det.setPadding(0, Ui.dp(this, 4), 0, 0); card.addView(det);

            // 应返 + 待返 / 已结清
            LinearLayout mid = new LinearLayout(this); mid.setGravity(Gravity.CENTER_VERTICAL);
            mid.setPadding(0, Ui.dp(this, 6), 0, 0);
            TextView total = Ui.text(this, "应返 ¥" + Ui.money(reb), 12.5f, Ui.brand, true);
            total.setLayoutParams(Ui.lp(0, -2, 1f)); mid.addView(total);
            // Values up to half a cent count as settled, so floating-point residue such as 0.001
            // shows 已结清. Over-settled (negative) values also show 已结清.
            TextView os = Ui.text(this, out > 0.005 ? "待返 ¥" + Ui.money(out) : "已结清", 12.5f,
                    out > 0.005 ? Ui.red : Ui.green, true);
            mid.addView(os);
            card.addView(mid);

            // 已登记
            TextView setLine = Ui.text(this, "已登记 ¥" + Ui.money(set)
                    + " · 点按登记返利", 11.5f, Ui.faint, false);
            setLine.setPadding(0, Ui.dp(this, 5), 0, 0); card.addView(setLine);

            // Each iteration declares its own c, so every card's listener opens the form for its
            // own dealer.
            card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { regForm(c); } });
            listBox.addView(card, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 8)));
        }

        // The check uses the array length, so it fires only when the server returned no entries at
        // all.
        if (all.length() == 0) {
            TextView e = Ui.text(this, "该期间没有可核算的经销商（要先给客户设返利档）", 13.5f, Ui.faint, false);
            e.setGravity(Gravity.CENTER); e.setPadding(0, Ui.dp(this, 50), 0, 0); listBox.addView(e);
        }
    }

    /** 登返利表单（客户 / 日期 / 金额 / 备注）。 */
    private void regForm(final JSONObject cust) {
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(this, 20), Ui.dp(this, 10), Ui.dp(this, 20), Ui.dp(this, 4));

        PageKit.label(this, form, "返利日期");
        // A one-element array lets the date callback change the chosen date, because captured
        // locals must be effectively final. It starts as today.
        final String[] d = {PageKit.today()};
        final TextView[] dv = new TextView[1];
        form.addView(dv[0] = PageKit.dateRow(this, d[0], new PageKit.DateCb() { @Override public void got(String s) { d[0] = s; dv[0].setText(s); } }),
                Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 8)));

        PageKit.label(this, form, "返利金额（元）*");
        final EditText amt = Ui.input(this, "如 500", 14f);
        amt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        form.addView(amt, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 8)));

        PageKit.label(this, form, "备注");
        final EditText note = Ui.input(this, "如：三季度返利已现金结", 14f);
        form.addView(note);

        // The positive button gets a null listener here and is rewired after show. Tapping it
        // therefore does not auto-dismiss, and the dialog stays open on a bad amount or a failed
        // post.
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("给「" + cust.optString("name") + "」登记返利").setView(PageKit.dlgView(this, form))
                .setPositiveButton("登记", null).setNegativeButton("取消", null).create();
        dlg.show();
        // getButton is called after dlg.show(), which is why this wiring comes last.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Blank or unparseable input leaves 0. For example, "abc" gives 0 and is then
                // rejected along with negative amounts.
                double amount = 0; try { amount = Double.parseDouble(amt.getText().toString().trim()); } catch (Exception ignored) {}
                if (amount <= 0) { Toast.makeText(RebatesActivity.this, "金额必须大于 0", Toast.LENGTH_SHORT).show(); return; }
                JSONObject body = new JSONObject();
                // optInt yields 0 if the dealer item has no id.
                try { body.put("customer_id", cust.optInt("id")); body.put("date", d[0]);
                    body.put("amount", amount); body.put("note", note.getText().toString().trim()); } catch (Exception ignored) {}
                Api.post(RebatesActivity.this, "/api/rebates", body, new Api.Cb() {
                    // The dialog is dismissed and the list reloaded only on success. On error the
                    // dialog keeps the entered values.
                    @Override public void ok(JSONObject r) { Toast.makeText(RebatesActivity.this, "已登记", Toast.LENGTH_SHORT).show(); dlg.dismiss(); load(); }
                    @Override public void err(String m) { toastErr(m); }
                });
            }
        });
    }

    /**
     * "__EXPIRED__" is the session-expired marker from Api. It opens login and closes this screen,
     * and any other message is shown as a long toast.
     */
    private void toastErr(String msg) {
        if ("__EXPIRED__".equals(msg)) { startActivity(new Intent(this, LoginActivity.class)); finish(); }
        else Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
