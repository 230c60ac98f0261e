/*
 * Lets an admin list, add, rename and delete price levels, each a name with an optional note.
 * onCreate builds a header, a hint, a scrolling list and a bottom add button layered over it in a
 * FrameLayout, then load fetches /api/price_levels into the all array and paint draws one row per
 * level. The add button calls form with null and each row calls form with its own object, so one
 * dialog serves both create and edit. Saves and deletes post to the server and then call load, so
 * the list is always redrawn from a fresh response.
 */
package com.garvirix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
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

/* ========================================================================
 * 【价格等级管理】
 *   - 只管名字（如：批发档 / 零售档 / 大客户档）+ 备注
 *   - 档位价不在这里填——在「商品管理」里按档填
 * ======================================================================== */
public class PricelevelsActivity extends Activity {

    private LinearLayout listBox;
    private JSONArray all = new JSONArray();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!Api.isAdmin(this)) { Toast.makeText(this, "仅管理员可用", Toast.LENGTH_SHORT).show(); finish(); return; }
        Ui.loadTheme(this); Ui.paintSystemBars(this); Ui.installCrashGuard(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.bg);
        root.addView(PageKit.header(this, "价格等级"));

        TextView hint = Ui.text(this, "客户属于哪一档，开单自动取该档价格；该档没填价时自动用上一档。最多 5 档。", 12f, Ui.sub, false);
        hint.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 4));
        root.addView(hint, Ui.lpm(this, -1, -2, 0, 0, 0, 0));

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        // The large bottom padding keeps the last row scrollable above the add button, which is
        // laid over the bottom of the same FrameLayout.
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 80));
        body.addView(listBox);
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.addView(body, Ui.lp(-1, -2));

        // 底部「新增档位」大按钮
        FrameLayout frame = new FrameLayout(this);
        frame.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        TextView addBtn = new TextView(this); addBtn.setText("＋ 新增档位"); addBtn.setTextColor(Color.WHITE);
        addBtn.setTextSize(14.5f); addBtn.setTypeface(Typeface.DEFAULT_BOLD); addBtn.setGravity(Gravity.CENTER);
        addBtn.setBackground(Ui.card(this, Ui.brand, 99));
        FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(-1, Ui.dp(this, 48), Gravity.BOTTOM);
        alp.setMargins(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 16));
        addBtn.setLayoutParams(alp);
        addBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { form(null); } });
        frame.addView(addBtn);

        root.addView(frame, Ui.lp(-1, 0, 1f));
        setContentView(root);
        load();
    }

    private void load() {
        Api.get(this, "/api/price_levels", new Api.Cb() {
            // A response without "items" becomes an empty array, which makes paint show the
            // empty-state message.
            public void ok(JSONObject r) { JSONArray a = r.optJSONArray("items"); all = (a == null) ? new JSONArray() : a; paint(); }
            public void err(String m) { toastErr(m); }
        });
    }

    private void paint() {
        listBox.removeAllViews();
        // 顶部：共几档
        TextView stat = Ui.text(this, "共 " + all.length() + " 档 · 档位价在「商品管理」里按档填", 12f, Ui.faint, false);
        stat.setGravity(Gravity.CENTER); stat.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 8)); listBox.addView(stat);

        for (int i = 0; i < all.length(); i++) {
            final JSONObject x = all.optJSONObject(i); if (x == null) continue;
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(Ui.card(this, Ui.surface, 16)); row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
            LinearLayout line = new LinearLayout(this); line.setGravity(Gravity.CENTER_VERTICAL);
            // The level number comes from the array position: index 0 is shown as 1档. A skipped
            // null entry still uses up its number.
            TextView nm = Ui.text(this, (i + 1) + "档 · " + x.optString("name", ""), 15f, Ui.ink, true); nm.setLayoutParams(Ui.lp(0, -2, 1f));
            int used = x.optInt("used", 0);
            // The customer count turns green once any customer uses the level and stays faint at
            // 0.
            TextView tag = Ui.text(this, used + " 家客户在用", 12.5f, used > 0 ? Ui.green : Ui.faint, true);
            line.addView(nm); line.addView(tag); row.addView(line);
            // optString without a default returns an empty string for a missing note, so the note
            // line is simply left out.
            String note = x.optString("note"); if (!note.isEmpty()) { TextView nt = Ui.text(this, note, 12f, Ui.sub, false); nt.setPadding(0, Ui.dp(this, 4), 0, 0); row.addView(nt); }
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { form(x); } });
            listBox.addView(row, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 8)));
        }
        if (all.length() == 0) {
            TextView e = Ui.text(this, "还没有档位，点右下角新增（如：批发档 / 零售档 / 大客户档）", 13.5f, Ui.faint, false);
            e.setGravity(Gravity.CENTER); e.setPadding(0, Ui.dp(this, 50), 0, 0); listBox.addView(e);
        }
    }

    /** 新增 x=null / 编辑 x=已有 */
    private void form(final JSONObject x) {
        final boolean editing = (x != null);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 20), Ui.dp(this, 10), Ui.dp(this, 20), Ui.dp(this, 4));
        PageKit.label(this, body, "档位名称 *");
        final EditText name = Ui.input(this, "如：批发档 / 大客户档", 14); name.setText(editing ? x.optString("name") : ""); body.addView(name, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 8)));
        PageKit.label(this, body, "备注");
        final EditText note = Ui.input(this, "如：月流水 2 万以上的老店", 14); note.setText(editing ? x.optString("note") : ""); body.addView(note);

        // The positive button is given a null listener here and its real handler is attached after
        // show, so the dialog stays open when validation or the request fails.
        AlertDialog.Builder bd = new AlertDialog.Builder(this)
            .setTitle(editing ? "编辑档位" : "新增档位").setView(PageKit.dlgView(this, body))
            .setPositiveButton(editing ? "保存修改" : "新增", null).setNegativeButton("取消", null);
        // Delete appears only when editing; it closes this dialog and opens a separate
        // confirmation in del.
        if (editing) bd.setNeutralButton("删除", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) { del(x); } });
        final AlertDialog dlg = bd.create(); dlg.show();
        // getButton only returns the button after show, which is why this listener is attached
        // after dlg.show().
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String n = name.getText().toString().trim();
            if (n.isEmpty()) { Toast.makeText(PricelevelsActivity.this, "名称必填", Toast.LENGTH_SHORT).show(); return; }
            JSONObject o = new JSONObject();
            // Create and edit post to the same endpoint; only an edit carries the id.
            try { if (editing) o.put("id", x.optInt("id")); o.put("name", n); o.put("note", note.getText().toString().trim()); } catch (Exception e) {}
            Api.post(PricelevelsActivity.this, "/api/price_levels", o, new Api.Cb() {
                // The dialog is dismissed only after the server accepts the save; on error it
                // stays open with the typed values still there.
                public void ok(JSONObject r) { Toast.makeText(PricelevelsActivity.this, "已保存", Toast.LENGTH_SHORT).show(); dlg.dismiss(); load(); }
                public void err(String m) { toastErr(m); }
            });
        } });
    }

    private void del(final JSONObject x) {
        // Deleting sends only the level's id; if the server refuses, its message is shown through
        // toastErr.
        new AlertDialog.Builder(this).setTitle("删除档位").setMessage("确定删除档位「" + x.optString("name") + "」？有客户在用的档位删不掉。")
            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {
                    JSONObject o = new JSONObject(); try { o.put("id", x.optInt("id")); } catch (Exception e) {}
                    Api.post(PricelevelsActivity.this, "/api/price_levels/delete", o, new Api.Cb() {
                        public void ok(JSONObject r) { Toast.makeText(PricelevelsActivity.this, "已删除", Toast.LENGTH_SHORT).show(); load(); }
                        public void err(String m) { toastErr(m); }
                    });
                }
            }).setNegativeButton("取消", null).show();
    }

    private void toastErr(String m) {
        // The "__EXPIRED__" message sends the user to the login screen and finishes this activity;
        // other messages become a long toast.
        if ("__EXPIRED__".equals(m)) { startActivity(new Intent(this, LoginActivity.class)); finish(); }
        else Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }
}
