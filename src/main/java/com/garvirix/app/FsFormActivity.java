/*
 * Renders a fill-in or edit screen for one record of a given kind, laid out from a field schema
 * that the server returns. onCreate reads the kind, title and optional existing record from the
 * Intent, builds the bar, scrolling body and save footer, then calls load(). load fetches the
 * schema and roster, then renderForm builds one input per field. Every input writes its value into
 * the shared tmp object as it changes. save() posts tmp as the record's data. The person picker
 * can also grow the roster and post the whole list back through the same save endpoint.
 */
package com.garvirix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 填一张表/改记录：按服务器给的字段渲染成表单，日期型字段带日历选择器。 */
public class FsFormActivity extends Activity {
    /**
     * Defaults used when the Intent carries no "kind" or "title" extra; title may later be
     * replaced by the schema's display name for this kind.
     */
    private String kind = "morning", title = "填一条";
    /**
     * Null means a new record; non-null means editing, which switches the bar prefix, the button
     * text, the note in renderForm and the id sent by save.
     */
    private JSONObject rec = null;
    private JSONArray fields = new JSONArray();
    private List<String> person = new ArrayList<>();
    /**
     * Working values keyed by field key: text watchers, pickers and the date row all write here,
     * and save() sends it whole as "data".
     */
    private JSONObject tmp = new JSONObject();

    private LinearLayout body;
    private Button saveBtn;
    private TextView titleTv;

    /**
     * Builds the bar, the scrolling body and the fixed footer before load() runs, because load's
     * callbacks write into titleTv, body and saveBtn.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadTheme(this);
        Ui.paintSystemBars(this);
        kind = getIntent().getStringExtra("kind") == null ? "morning" : getIntent().getStringExtra("kind");
        title = getIntent().getStringExtra("title") == null ? "填一条" : getIntent().getStringExtra("title");
        String r = getIntent().getStringExtra("rec");
        // A malformed "rec" extra is dropped, so the screen falls back to new-record mode instead
        // of failing.
        if (r != null && !r.isEmpty()) { try { rec = new JSONObject(r); } catch (Exception e) { rec = null; } }
        // When editing, tmp becomes the record's own "data" object, so the inputs start from and
        // write into the stored values.
        if (rec != null && rec.optJSONObject("data") != null) tmp = rec.optJSONObject("data");

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.bg);

        // 顶栏
        LinearLayout tb = new LinearLayout(this); tb.setGravity(Gravity.CENTER_VERTICAL);
        tb.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 10));
        TextView back = Ui.text(this, "‹ 返回", 15f, Ui.brand, true);
        back.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        // The prefix depends on rec, and load() repeats this same expression when the schema
        // supplies a better name.
        titleTv = Ui.text(this, (rec != null ? "改记录 · " : "填一条 · ") + title, 18f, Ui.ink, true);
        tb.addView(back); tb.addView(titleTv);
        root.addView(tb, Ui.lp(-1, -2));

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 16));
        scroll.addView(body, Ui.lp(-1, -2));
        // Height 0 with weight 1 lets the scroll view take all space between the bar and the
        // footer, keeping the save button visible.
        root.addView(scroll, Ui.lp(-1, 0, 1f));

        // 底部保存按钮
        saveBtn = Ui.btnPrimary(this, rec != null ? "保存修改" : "保存记录");
        LinearLayout foot = new LinearLayout(this);
        foot.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 12));
        foot.addView(saveBtn, Ui.lp(-1, -2));
        root.addView(foot, Ui.lp(-1, -2));
        setContentView(root);

        saveBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { save(); } });
        // Called last so every view the schema callback touches already exists.
        load();
    }

    /**
     * Fetches the schema, picks this kind's field list, roster and "how" help text, then either
     * shows an empty-state message or renders the form.
     */
    private void load() {
        Api.get(this, "/api/fs/schema", new Api.Cb() { public void ok(JSONObject s) {
            JSONObject fo = s.optJSONObject("fields");
            // If "fields" lacks an entry for this kind, optJSONArray yields null, which the empty
            // check below handles.
            fields = fo == null ? new JSONArray() : fo.optJSONArray(kind);
            JSONArray roster = s.optJSONArray("roster");
            // The roster is read from "roster", falling back to "person" if the first key is
            // absent.
            if (roster == null) roster = s.optJSONArray("person");
            person = PageKit.jList(roster);
            // The users request runs alongside rendering; person is read only when a picker opens,
            // so names that arrive later still show up there.
            if (person.isEmpty()) {
                // 名单为空时退而用系统用户
                Api.get(FsFormActivity.this, "/api/users", new Api.Cb() { public void ok(JSONObject u) {
                    JSONArray a = u.optJSONArray("items"); List<String> names = new ArrayList<>();
                    if (a != null) for (int i = 0; i < a.length(); i++) {
                        JSONObject x = a.optJSONObject(i); String nm = x != null ? x.optString("username", "").trim() : "";
                        // Usernames are trimmed, blanks skipped and duplicates dropped, so ["a", "
                        // a ", ""] yields ["a"].
                        if (!nm.isEmpty() && !names.contains(nm)) names.add(nm);
                    }
                    // An empty reply keeps the current empty list, and the err callback ignores
                    // failures, so the picker then offers only manual adding.
                    if (!names.isEmpty()) person = names;
                }
                public void err(String m) {} });
            }
            JSONArray kinds = s.optJSONArray("kinds"); String how = "";
            if (kinds != null) for (int i = 0; i < kinds.length(); i++) {
                JSONObject k = kinds.optJSONObject(i);
                // A non-empty "t" renames the screen; "how" is taken from the matching entry, so
                // if several entries match, the last one wins.
                if (k != null && kind.equals(k.optString("kind"))) { String t = k.optString("t", ""); if (!t.isEmpty()) { title = t; titleTv.setText((rec != null ? "改记录 · " : "填一条 · ") + t); } how = k.optString("how", ""); }
            }
            // With no fields there is nothing to save, so the button is disabled and renderForm is
            // skipped.
            if (fields == null || fields.length() == 0) {
                TextView em = Ui.text(FsFormActivity.this, "这张表没有可填字段", 14f, Ui.faint, false);
                em.setGravity(Gravity.CENTER); em.setPadding(0, Ui.dp(FsFormActivity.this, 60), 0, 0);
                body.addView(em); saveBtn.setEnabled(false); return;
            }
            renderForm(how);
        } public void err(String m) { toastErr(m); } });
    }

    /**
     * Clears the body first so the form never duplicates, then adds the edit note, the help box
     * and one card holding a label plus an input per field.
     */
    private void renderForm(String how) {
        body.removeAllViews();
        if (rec != null) {
            TextView note = Ui.text(this, "修改 " + rec.optString("rdate", "") + " 由 " + rec.optString("created_by", "") + " 填的记录", 12f, Ui.sub, false);
            note.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), 0, Ui.dp(this, 4));
            body.addView(note);
        }
        if (how != null && !how.isEmpty()) {
            LinearLayout hb = new LinearLayout(this); hb.setOrientation(LinearLayout.VERTICAL);
            hb.setBackground(Ui.card(this, Ui.surface2, 12f));
            hb.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            hb.addView(Ui.text(this, "怎么填：" + how, 12.5f, Ui.ink2, false));
            body.addView(hb, Ui.lpm(this, -1, -2, 0, Ui.dp(this, 6), 0, Ui.dp(this, 8)));
        }
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.card(this, Ui.surface, 16f));
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 14));
        body.addView(card, Ui.lpm(this, -1, -2, 0, Ui.dp(this, 6), 0, 0));

        // Entries that are not objects are skipped; any type not matched below gets a plain text
        // input.
        for (int i = 0; i < fields.length(); i++) {
            final JSONObject f = fields.optJSONObject(i); if (f == null) continue;
            final String key = f.optString("key", "");
            final String label = f.optString("label", key);
            final String type = f.optString("type", "text");
            PageKit.label(this, card, label);

            if ("pers".equals(type)) {
                // The selection comes from tmp, which may hold an array or a "、"-joined string,
                // and is read again each time the picker opens.
                final List<String> cur = curList(key);
                final TextView pick = Ui.text(this, cur.isEmpty() ? "点这里勾选人员" : join(cur), 14.5f, cur.isEmpty() ? Ui.faint : Ui.ink, false);
                pick.setPadding(Ui.dp(this, 14), Ui.dp(this, 13), Ui.dp(this, 14), Ui.dp(this, 13));
                pick.setBackground(Ui.strokeCard(this, Ui.surface2, 12f));
                pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showPersonPicker(label, key, curList(key), pick); } });
                card.addView(pick, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 4)));

            } else if ("muls".equals(type)) {
                final List<String> cur = curList(key);
                final List<String> opts = PageKit.jList(f.optJSONArray("opts"));
                final TextView pick = Ui.text(this, cur.isEmpty() ? "点这里勾选" : join(cur), 14.5f, cur.isEmpty() ? Ui.faint : Ui.ink, false);
                pick.setPadding(Ui.dp(this, 14), Ui.dp(this, 13), Ui.dp(this, 14), Ui.dp(this, 13));
                pick.setBackground(Ui.strokeCard(this, Ui.surface2, 12f));
                pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // The dialog is seeded from tmp[key] as it is now; its result replaces tmp[key]
                    // with a JSON array.
                    PageKit.multiDialog(FsFormActivity.this, label, opts, new HashSet<>(curList(key)), new PageKit.MultiCb() { public void got(List<String> sel) {
                        try { tmp.put(key, new JSONArray(sel)); } catch (Exception e) {}
                        pick.setText(sel.isEmpty() ? "点这里勾选" : join(sel)); pick.setTextColor(sel.isEmpty() ? Ui.faint : Ui.ink);
                    } });
                } });
                card.addView(pick, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 4)));

            } else if ("sel".equals(type)) {
                final String picked = tmp.optString(key, "");
                final List<String> opts = PageKit.jList(f.optJSONArray("opts"));
                final TextView pick = Ui.text(this, picked.isEmpty() ? "点选 " + label : picked, 14.5f, picked.isEmpty() ? Ui.faint : Ui.ink, false);
                pick.setPadding(Ui.dp(this, 14), Ui.dp(this, 13), Ui.dp(this, 14), Ui.dp(this, 13));
                pick.setBackground(Ui.strokeCard(this, Ui.surface2, 12f));
                pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // The current value is re-read from tmp on each open, so the dialog marks the
                    // latest pick.
                    PageKit.optionDialog(FsFormActivity.this, label, opts, tmp.optString(key, ""), new PageKit.PickCb() { public void got(String chosen) {
                        try { tmp.put(key, chosen); } catch (Exception e) {} pick.setText(chosen); pick.setTextColor(Ui.ink);
                    } });
                } });
                card.addView(pick, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 4)));

            } else if ("area".equals(type)) {
                // The placeholder uses "ph", then "pre", then the label.
                EditText e = Ui.input(this, f.optString("ph", f.optString("pre", label)), 14f);
                e.setMinLines(2);
                e.setText(tmp.optString(key, ""));
                // Each edit writes the full text into tmp immediately, so nothing needs collecting
                // at save time.
                e.addTextChangedListener(new TextSaveWatcher(tmp, key));
                card.addView(e, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 4)));

            } else if ("date".equals(type)) {
                String cur = tmp.optString(key, "");
                // The callback is created before the row exists, so the row is reached through a
                // one-slot array filled right after dateRow returns.
                final TextView[] tvHolder = new TextView[1];
                final TextView dr = PageKit.dateRow(this, cur.isEmpty() ? PageKit.today() : cur, new PageKit.DateCb() { public void got(String v) {
                    try { tmp.put(key, v); } catch (Exception e) {}
                    if (tvHolder[0] != null) tvHolder[0].setText(v);
                } });
                tvHolder[0] = dr;
                dr.setLayoutParams(Ui.lp(-1, -2));
                card.addView(dr, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 4)));
                // An empty date is stored as today in tmp, not just shown, so the value is saved
                // even if the user never touches the row.
                if (cur.isEmpty()) {
                    try { tmp.put(key, PageKit.today()); } catch (Exception e) {}
                    dr.setText(PageKit.today());
                }

            } else {
                EditText e = Ui.input(this, f.optString("ph", f.optString("pre", label)), 14f);
                e.setText(tmp.optString(key, ""));
                // "num" only changes the keyboard; the value is still stored as a string by the
                // watcher.
                if ("num".equals(type)) e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                e.addTextChangedListener(new TextSaveWatcher(tmp, key));
                card.addView(e, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 4)));
                String hint = f.optString("hint", "");
                if (!hint.isEmpty()) {
                    TextView h = Ui.text(this, hint, 11.5f, Ui.faint, false);
                    h.setPadding(Ui.dp(this, 4), Ui.dp(this, 2), 0, Ui.dp(this, 4));
                    card.addView(h);
                }
            }
        }
    }

    /**
     * Reads a multi-value field from tmp: a JSON array is returned as a list, otherwise the string
     * is split on "、" with blanks trimmed away, e.g. "A、 B、" gives [A, B] and a missing key gives
     * [].
     */
    private List<String> curList(String k) {
        JSONArray a = tmp.optJSONArray(k);
        if (a == null) {
            String v = tmp.optString(k, ""); List<String> out = new ArrayList<>();
            if (!v.isEmpty()) for (String x : v.split("、")) if (!x.trim().isEmpty()) out.add(x.trim());
            return out;
        }
        return PageKit.jList(a);
    }
    /**
     * Inverse of curList's split: [A, B] gives "A、B", and an empty list gives "".
     */
    private static String join(List<String> l) { StringBuilder s = new StringBuilder(); for (int i = 0; i < l.size(); i++) { if (i > 0) s.append("、"); s.append(l.get(i)); } return s.toString(); }

    /**
     * Builds the request body from kind, id, date and tmp and posts it, disabling the button while
     * the request is in flight.
     */
    private void save() {
        try {
            // The record date is chosen in this order: the form's "rdate" field, its "date" field,
            // the edited record's rdate, then today.
            String d = tmp.optString("rdate", "");
            if (d.isEmpty()) d = tmp.optString("date", "");
            if (d.isEmpty()) d = rec == null ? PageKit.today() : rec.optString("rdate", PageKit.today());
            JSONObject b = new JSONObject();
            b.put("kind", kind);
            // New records send id 0; edits send the record's id, defaulting to 0 if it is missing.
            b.put("id", rec == null ? 0 : rec.optInt("id", 0));
            b.put("rdate", d);
            b.put("data", tmp);
            // Disabling blocks a second tap while waiting; only the error path re-enables it,
            // since success closes the screen.
            saveBtn.setEnabled(false); saveBtn.setText("保存中…");
            Api.post(this, "/api/fs/save", b, new Api.Cb() { public void ok(JSONObject r) {
                Toast.makeText(FsFormActivity.this, "已保存", Toast.LENGTH_LONG).show();
                finish();
            } public void err(String m) {
                saveBtn.setEnabled(true); saveBtn.setText(rec != null ? "保存修改" : "保存记录");
                // Unlike toastErr, an expired session here only shows a message, leaving the user
                // on the form with their input intact.
                new AlertDialog.Builder(FsFormActivity.this).setTitle("没存上").setMessage("__EXPIRED__".equals(m) ? "登录已过期" : m).setPositiveButton("知道了", null).show();
            } });
        } catch (Exception e) {
            Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The "__EXPIRED__" marker opens LoginActivity and closes this screen; any other message is
     * shown as a toast.
     */
    private void toastErr(String m) {
        if ("__EXPIRED__".equals(m)) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }

    /** 人员多选：名单点按勾选，输入新名字点「＋ 添加」加入名单并回写服务器。 */
    private void showPersonPicker(final String fieldLabel, final String key,
                                  final List<String> current, final TextView pickView) {
        // Toggles act on a copy, so pressing cancel leaves tmp and the field text unchanged.
        final Set<String> sel = new HashSet<>(current);
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(Ui.dp(this, 20), Ui.dp(this, 10), Ui.dp(this, 20), Ui.dp(this, 4));
        TextView hint = Ui.text(this, "勾选本次人员；名单可现场添加", 12f, Ui.faint, false);
        panel.addView(hint, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 6)));

        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        panel.addView(list);
        // The Runnable is kept in a one-slot array so row click handlers created inside it can
        // call it again to redraw.
        final Runnable[] repaint = new Runnable[1];
        repaint[0] = new Runnable() { public void run() {
            // Each redraw rebuilds every row from person and sel, so ticks and newly added names
            // both show.
            list.removeAllViews();
            if (person.isEmpty()) {
                TextView em = Ui.text(FsFormActivity.this, "名单是空的，在下面输入名字添加", 13f, Ui.faint, false);
                em.setGravity(Gravity.CENTER); em.setPadding(0, Ui.dp(FsFormActivity.this, 16), 0, Ui.dp(FsFormActivity.this, 16));
                list.addView(em);
            } else for (int i = 0; i < person.size(); i++) {
                final String nm = person.get(i);
                LinearLayout r = new LinearLayout(FsFormActivity.this); r.setGravity(Gravity.CENTER_VERTICAL);
                r.setPadding(Ui.dp(FsFormActivity.this, 8), Ui.dp(FsFormActivity.this, 11),
                    Ui.dp(FsFormActivity.this, 8), Ui.dp(FsFormActivity.this, 11));
                TextView box = Ui.text(FsFormActivity.this, sel.contains(nm) ? "✓" : "○", 15f,
                    sel.contains(nm) ? Ui.green : Ui.faint, true);
                TextView nameView = Ui.text(FsFormActivity.this, nm, 14.5f, Ui.ink, false);
                nameView.setPadding(Ui.dp(FsFormActivity.this, 12), 0, 0, 0); nameView.setLayoutParams(Ui.lp(0, -2, 1f));
                r.addView(box); r.addView(nameView);
                // 一按就是选中/取消
                r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    if (sel.contains(nm)) sel.remove(nm); else sel.add(nm);
                    repaint[0].run();
                } });
                list.addView(r);
            }
        } };
        repaint[0].run();

        // 添加新名字：输入框 +「＋」
        LinearLayout addRow = new LinearLayout(this); addRow.setGravity(Gravity.CENTER_VERTICAL);
        addRow.setPadding(0, Ui.dp(this, 10), 0, 0);
        final EditText nameIn = Ui.input(this, "输入新人员姓名", 13.5f);
        nameIn.setLayoutParams(Ui.lp(0, -2, 1f));
        TextView addBtn = Ui.text(this, "＋ 添加", 14f, Ui.brand, true);
        addBtn.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10));
        addBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // A name is rejected when blank after trimming, longer than 20 characters, or already
            // in the roster.
            final String nm = nameIn.getText().toString().trim();
            if (nm.isEmpty()) return;
            if (nm.length() > 20) { Toast.makeText(FsFormActivity.this, "名字太长", Toast.LENGTH_SHORT).show(); return; }
            if (person.contains(nm)) { Toast.makeText(FsFormActivity.this, "名单里已有这个人", Toast.LENGTH_SHORT).show(); return; }
            // The name is added locally first and is not ticked; the whole roster is then posted
            // as kind "roster", and a failed post leaves the local addition in place.
            person.add(nm); nameIn.setText(""); repaint[0].run();
            JSONObject b = new JSONObject();
            try {
                JSONArray a = new JSONArray(); for (String x : person) a.put(x);
                b.put("kind", "roster"); b.put("data", a); b.put("_uname", Api.user(FsFormActivity.this));
            } catch (Exception ignored) {}
            Api.post(FsFormActivity.this, "/api/fs/save", b, new Api.Cb() { public void ok(JSONObject r) {
                Toast.makeText(FsFormActivity.this, "「" + nm + "」已加入名单", Toast.LENGTH_SHORT).show();
            } public void err(String m) { Toast.makeText(FsFormActivity.this, "名单没存上：" + m, Toast.LENGTH_LONG).show(); } });
        } });
        addRow.addView(nameIn); addRow.addView(addBtn);
        panel.addView(addRow);

        // The form only changes when the positive button is pressed.
        new AlertDialog.Builder(this).setTitle(fieldLabel)
            .setView(PageKit.dlgView(this, panel))
            .setPositiveButton("确定", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                List<String> out = new ArrayList<>();
                // Output follows roster order, not tap order, and drops selected names missing
                // from the roster: person [A, B, C] with sel {C, A, X} gives [A, C].
                for (String n : person) if (sel.contains(n)) out.add(n);
                try { tmp.put(key, new JSONArray(out)); } catch (Exception ignored) {}
                pickView.setText(out.isEmpty() ? "点这里勾选人员" : join(out));
                pickView.setTextColor(out.isEmpty() ? Ui.faint : Ui.ink);
            } })
            .setNegativeButton("取消", null).show();
    }

    /** 输入框变化实时写回暂存 */
    private static class TextSaveWatcher implements TextWatcher {
        /**
         * Holds the tmp object given when the form is rendered, which is the same object save()
         * sends.
         */
        private final JSONObject tmp; private final String key;
        TextSaveWatcher(JSONObject t, String k) { tmp = t; key = k; }
        public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        public void onTextChanged(CharSequence s, int a, int b, int c) {}
        public void afterTextChanged(Editable s) { try { tmp.put(key, s.toString()); } catch (Exception ignored) {} }
    }
}
