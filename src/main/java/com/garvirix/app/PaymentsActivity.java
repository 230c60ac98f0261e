/*
 * Lets an admin record money received from customers and money paid to suppliers, and see what
 * each party still owes. onCreate builds a header, two tabs and a scrolling list, then load
 * fetches /api/accounts into the receivable, payable and recent arrays. paint rebuilds the whole
 * list from whichever array the shared mode field selects: a total card, one row per party, then
 * up to six recent entries. Tapping a row opens payForm, which posts to /api/payments and on
 * success calls load again, so every balance shown comes back from the server rather than from
 * local arithmetic. All request errors go through toastErr.
 */
package com.garvirix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

/* ========================================================================
 * 【收付款】
 * 两个场景（顶部 tab 切换）：
 *   客户（应收）：记一笔「收款」
 *   供应商（应付）：记一笔「付款」
 * 每行：往来单位名 + 欠款余额，点开填「本次收/付 + 日期 + 备注」
 * 确认后重新加载余额。下方列近期收付款流水。
 * ======================================================================== */
public class PaymentsActivity extends Activity {

    private int mode = 0; // 0=客户应收；1=供应商应付
    private TextView tab0, tab1;
    private LinearLayout listBox, tabsBox;
    private JSONArray receivable = new JSONArray();
    private JSONArray payable = new JSONArray();
    private JSONArray recent = new JSONArray();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The admin check runs before any view is built, and the early return stops the rest of
        // onCreate from running on a finishing activity.
        if (!Api.isAdmin(this)) { Toast.makeText(this, "仅管理员可用", Toast.LENGTH_SHORT).show(); finish(); return; }
        Ui.loadTheme(this); Ui.paintSystemBars(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.bg);

        root.addView(PageKit.header(this, "收付款"));

        // tab 行
        tabsBox = new LinearLayout(this); tabsBox.setOrientation(LinearLayout.HORIZONTAL);
        tabsBox.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 4));
        tab0 = tabBtn(0, "客户收款（应收）");
        tab1 = tabBtn(1, "供应商付款（应付）");
        tabsBox.addView(tab0, Ui.lp(0, -2, 1f));
        LinearLayout.LayoutParams lp1 = Ui.lp(0, -2, 1f); lp1.setMargins(Ui.dp(this, 10), 0, 0, 0);
        tabsBox.addView(tab1, lp1);
        root.addView(tabsBox);

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 24));
        body.addView(listBox);
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.addView(body, Ui.lp(-1, -2));
        root.addView(sv, Ui.lp(-1, 0, 1f));
        setContentView(root);
        // load must run after listBox exists, because its callback calls paint, which clears and
        // fills listBox.
        load();
    }

    private TextView tabBtn(final int m, String name) {
        TextView t = Ui.text(this, name, 13.5f, Ui.ink2, true); t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this, 10), Ui.dp(this, 9), Ui.dp(this, 10), Ui.dp(this, 9));
        // The tab only switches mode and redraws from arrays already in memory, with no new
        // request, so switching tabs shows data from the last load.
        t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { mode = m; paintTabs(); paint(); } });
        return t;
    }
    private void paintTabs() {
        tab0.setTextColor(mode == 0 ? Color.WHITE : Ui.ink2); tab0.setBackground(Ui.card(this, mode == 0 ? Ui.brand : Ui.surface, 12));
        tab1.setTextColor(mode == 1 ? Color.WHITE : Ui.ink2); tab1.setBackground(Ui.card(this, mode == 1 ? Ui.brand : Ui.surface, 12));
    }

    private void load() {
        // The tabs get their first highlight only when this response arrives, since onCreate never
        // calls paintTabs.
        Api.get(this, "/api/accounts", new Api.Cb() {
            public void ok(JSONObject r) {
                // Missing keys give null from optJSONArray; the two balance lists are replaced
                // with empty arrays, and recent is left null and checked before use in paint.
                receivable = r.optJSONArray("receivable"); payable = r.optJSONArray("payable"); recent = r.optJSONArray("payments");
                if (receivable == null) receivable = new JSONArray();
                if (payable == null) payable = new JSONArray();
                paintTabs(); paint();
            }
            public void err(String m) { toastErr(m); }
        });
    }

    /**
     * Rebuilds every view from scratch on each call, so it is safe to call repeatedly after mode
     * changes or reloads.
     */
    private void paint() {
        listBox.removeAllViews();
        final boolean isRec = (mode == 0);
        JSONArray list = isRec ? receivable : payable;
        double total = 0;
        // The card total is the plain sum of every row's balance, with missing balances counted as
        // 0; balances of 120.5 and 30 give 150.5, which is then passed to Ui.money.
        for (int i = 0; i < list.length(); i++) { JSONObject o = list.optJSONObject(i); if (o != null) total += o.optDouble("balance", 0); }

        // 顶部总额卡片
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackground(Ui.card(this, Ui.brand, 18)); bar.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        bar.addView(Ui.text(this, isRec ? "应收总额" : "应付总额", 12f, 0xCCFFFFFF, false));
        TextView bt = Ui.text(this, "¥" + Ui.money(total), 26f, Color.WHITE, true); bt.setPadding(0, Ui.dp(this, 2), 0, 0); bar.addView(bt);
        listBox.addView(bar, Ui.lpm(this, -1, -2, 0, Ui.dp(this, 8), 0, Ui.dp(this, 12)));

        if (list.length() == 0) {
            TextView e = Ui.text(this, isRec ? "没有欠款的客户，账都结清了 👍" : "没有欠款的供应商", 14f, Ui.faint, false);
            e.setGravity(Gravity.CENTER); e.setPadding(0, Ui.dp(this, 60), 0, 0); listBox.addView(e);
        }
        for (int i = 0; i < list.length(); i++) {
            final JSONObject o = list.optJSONObject(i); if (o == null) continue;
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(Ui.card(this, Ui.surface, 16));
            row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
            LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
            TextView nm = Ui.text(this, o.optString("name", "?"), 15f, Ui.ink, true); nm.setLayoutParams(Ui.lp(0, -2, 1f));
            double bal = o.optDouble("balance", 0);
            // Only a positive balance is shown in red; zero and negative balances are shown in
            // green.
            TextView amt = Ui.text(this, "¥" + Ui.money(bal), 15f, bal > 0 ? Ui.red : Ui.green, true);
            top.addView(nm); top.addView(amt); row.addView(top);
            String phone = o.optString("phone", "");
            // With no phone the subline becomes a tap hint, since optString returns the empty
            // default.
            TextView sub = Ui.text(this, phone.isEmpty() ? "点这记一笔" : phone, 12f, Ui.sub, false);
            sub.setPadding(0, Ui.dp(this, 4), 0, 0); row.addView(sub);
            // Party type is read from mode at tap time; because paint rebuilds the rows on every
            // mode change, it always matches the list the row came from. A row without party_id
            // sends 0.
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { payForm(mode == 0 ? "customer" : "supplier", o.optInt("party_id"), o.optString("name", "?"), o.optDouble("balance", 0)); } });
            listBox.addView(row, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 8)));
        }

        // 近期收付款流水
        if (recent != null && recent.length() > 0) {
            LinearLayout sec = PageKit.secPanel(this, listBox, "最近收付款", null);
            // Caps the history at six rows: ten entries show the first six, three entries show all
            // three.
            int shown = Math.min(6, recent.length());
            for (int i = 0; i < shown; i++) {
                JSONObject p = recent.optJSONObject(i); if (p == null) continue;
                // Any kind other than "in" is drawn as an outgoing red minus amount.
                boolean isIn = "in".equals(p.optString("kind"));
                LinearLayout ln = new LinearLayout(this); ln.setPadding(0, Ui.dp(this, 7), 0, Ui.dp(this, 7));
                TextView desc = Ui.text(this, p.optString("party_name", "") + " · " + p.optString("date", ""), 12.5f, Ui.sub, false); desc.setLayoutParams(Ui.lp(0, -2, 1f));
                TextView a = Ui.text(this, (isIn ? "+¥" : "-¥") + Ui.money(p.optDouble("amount", 0)), 13f, isIn ? Ui.green : Ui.red, true);
                ln.addView(desc); ln.addView(a); sec.addView(ln);
            }
        }
    }

    private void payForm(final String partyType, final int pid, final String name, final double balance) {
        final boolean isIn = "customer".equals(partyType);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 20), Ui.dp(this, 14), Ui.dp(this, 20), Ui.dp(this, 6));
        PageKit.label(this, body, (isIn ? "本次收款金额（元）" : "本次付款金额（元）") + "　欠款 ¥" + Ui.money(balance));
        final EditText amt = Ui.input(this, "0.00", 20); amt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        body.addView(amt, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 10)));
        PageKit.label(this, body, "日期");
        final TextView[] dv = new TextView[1]; // holder needed: dateRow creates the view
        // The callback checks for null because dv[0] is only assigned after dateRow returns.
        TextView datev = PageKit.dateRow(this, PageKit.today(), new PageKit.DateCb() { public void got(String iso) { if (dv[0] != null) dv[0].setText(iso); } });
        dv[0] = datev; body.addView(datev, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 10)));
        PageKit.label(this, body, "备注（哪笔货款 / 抹零说明）");
        final EditText note = Ui.input(this, "可不填", 14); body.addView(note);

        final String kind = isIn ? "in" : "out";
        new AlertDialog.Builder(this).setTitle((isIn ? "记收款 · " : "记付款 · ") + name).setView(PageKit.dlgView(this, body))
            .setPositiveButton(isIn ? "确认收款" : "确认付款", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {
                    // A blank or non-numeric amount leaves am at 0, so the check below rejects it
                    // along with negatives.
                    double am = 0; try { am = Double.parseDouble(amt.getText().toString()); } catch (Exception e) {}
                    if (am <= 0) { Toast.makeText(PaymentsActivity.this, "金额要大于 0", Toast.LENGTH_SHORT).show(); return; }
                    JSONObject body = new JSONObject();
                    // The date is read from the row's current text, so a date picked through the
                    // callback is what gets sent.
                    try { body.put("kind", kind); body.put("party_type", partyType); body.put("party_id", pid); body.put("amount", am); body.put("date", datev.getText().toString()); body.put("note", note.getText().toString().trim()); } catch (Exception e) {}
                    final double amountFinal = am;
                    Api.post(PaymentsActivity.this, "/api/payments", body, new Api.Cb() {
                        // load refetches balances and history, so the list reflects the server's
                        // record of the new payment.
                        public void ok(JSONObject r) { Toast.makeText(PaymentsActivity.this, (isIn ? "已收 ¥" : "已付 ¥") + Ui.money(amountFinal), Toast.LENGTH_LONG).show(); load(); }
                        public void err(String m) { toastErr(m); }
                    });
                }
            }).setNegativeButton("取消", null).show();
    }

    private void toastErr(String m) {
        // The "__EXPIRED__" message sends the user to the login screen and closes this one; any
        // other message is shown as a long toast.
        if ("__EXPIRED__".equals(m)) { startActivity(new Intent(this, LoginActivity.class)); finish(); }
        else Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }
}
