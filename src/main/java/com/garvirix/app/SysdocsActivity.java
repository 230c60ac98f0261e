/*
 * Shows the admin-only list of system documents and lets each be viewed or edited as plain text.
 * onCreate builds the page and calls load, which fetches the document list into docs and calls
 * paint to draw one card per entry. A tap or long press on a card calls open, which fetches the
 * stored text for that kind and hands it to showDoc, either read-only or in an editor. Saving
 * posts the edited text back to the server, and every request failure goes through toastErr.
 */
package com.garvirix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
 * 体系文件（仅管理员）。9 份 ISO 22000/HACCP 正式文件：
 * 点开查看（纯文本），长按可改（一段一行：前缀"# "= 小标题；连续含 | 的行=表格，首行表头；其余=正文段落），
 * 改完走 /api/fs/save，电脑端/打印版式同步生效。
 */
public class SysdocsActivity extends Activity {
    /**
     * Holds the document cards; paint clears it and rebuilds it from docs.
     */
    private LinearLayout listBox;
    /**
     * Starts empty so paint can run safely before any response arrives; load replaces it with the
     * server's array.
     */
    private JSONArray docs = new JSONArray();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadTheme(this); Ui.paintSystemBars(this); Ui.installCrashGuard(this);
        // Non-admins are turned away before any view or request is made; the return keeps the rest
        // of onCreate from running after finish.
        if (!Api.isAdmin(this)) { Toast.makeText(this, "体系文件只有管理员能看", Toast.LENGTH_LONG).show(); finish(); return; }
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(Ui.bg);
        page.addView(PageKit.header(this, "体系文件"));

        TextView note = Ui.text(this, "ISO 22000 / HACCP 的 9 份正式文件：点开查看，长按可改（改完电脑端/打印版式同步生效）", 12, Ui.sub, false);
        note.setPadding(Ui.dp(this,16), Ui.dp(this,10), Ui.dp(this,16), Ui.dp(this,4));
        page.addView(note, Ui.lpm(this,-1,-2, 0,0,0,0));

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout inner = new LinearLayout(this); inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(Ui.dp(this,16), Ui.dp(this,4), Ui.dp(this,16), Ui.dp(this,30));
        inner.addView(listBox);
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.addView(inner, Ui.lp(-1,-2));
        page.addView(sv, Ui.lp(-1, 0, 1f));
        setContentView(page);
        load();
    }

    private void load() {
        Api.get(this, "/api/fs/schema", new Api.Cb() {
            // A missing "docs" key becomes an empty array, so paint then shows the empty-state
            // message instead of throwing.
            public void ok(JSONObject r) { docs = r.optJSONArray("docs"); if (docs == null) docs = new JSONArray(); paint(); }
            public void err(String m) { toastErr(m); }
        });
    }

    /**
     * Removing all views first lets paint run again without stacking duplicate cards.
     */
    private void paint() {
        listBox.removeAllViews();
        for (int i = 0; i < docs.length(); i++) {
            final JSONObject d = docs.optJSONObject(i);
            // Non-object entries are skipped, but their index still counts toward the numbering
            // below.
            if (d == null) continue;
            final String iso = d.optString("ISO"); final String gb = d.optString("GB");
            LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL);
            item.setBackground(Ui.card(this, Ui.surface, 16)); item.setPadding(Ui.dp(this,14), Ui.dp(this,12), Ui.dp(this,14), Ui.dp(this,12));
            LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
            // The number comes from the array position, zero-padded to two digits: index 0 gives
            // FS-DOC-01 and index 9 gives FS-DOC-10.
            String no = "FS-DOC-" + String.format("%02d", i+1);
            TextView code = Ui.text(this, no, 12, Ui.brand, true);
            // Keeps the brand colour's RGB and replaces its alpha with 0x14 (20 of 255, about 8%),
            // giving a faint tint of the same hue behind the code.
            code.setBackground(Ui.card(this, Ui.brand & 0x00ffffff | 0x14000000, 99));
            code.setPadding(Ui.dp(this,8), Ui.dp(this,3), Ui.dp(this,8), Ui.dp(this,3));
            top.addView(code);
            TextView title = Ui.text(this, d.optString("t",""), 14.5f, Ui.ink, true);
            title.setPadding(Ui.dp(this,8), 0, 0, 0); title.setLayoutParams(Ui.lp(0,-2,1)); top.addView(title);
            item.addView(top);
            StringBuilder meta = new StringBuilder();
            if (!iso.isEmpty()) meta.append("ISO 22000 ").append(iso);
            if (!gb.isEmpty()) meta.append(meta.length()>0 ? " · " : "").append(gb);
            // The hint is always appended, so the separator is added only when an ISO or GB part
            // is already present.
            meta.append(meta.length()>0 ? " · " : "").append("点按查看，长按编辑");
            TextView sub = Ui.text(this, meta.toString(), 11.5f, Ui.faint, false);
            sub.setPadding(0, Ui.dp(this,4), 0, 0); item.addView(sub);
            item.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ open(d, false); } });
            // Returning true consumes the long press, so the tap listener does not also fire.
            item.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v){ open(d, true); return true; } });
            listBox.addView(item, Ui.lpm(this,-1,-2, 0,0,0, Ui.dp(this,8)));
        }
        // Checks the raw array length, so an array made only of skipped entries draws no cards and
        // no message.
        if (docs.length() == 0) {
            TextView em = Ui.text(this, "体系文件清单加载失败，下拉重进", 13.5f, Ui.faint, false);
            em.setGravity(Gravity.CENTER); em.setPadding(0, Ui.dp(this,50), 0, 0); listBox.addView(em);
        }
    }

    /**
     * The title falls back to the kind string when the entry has no "t". The wait dialog cannot be
     * cancelled and is dismissed on both success and error.
     */
    private void open(final JSONObject d, final boolean edit) {
        final String kind = d.optString("kind"); final String title = d.optString("t", kind);
        final AlertDialog wait = new AlertDialog.Builder(this).setMessage("加载中…").setCancelable(false).create(); wait.show();
        Api.get(this, "/api/fs/records?kind=" + kind, new Api.Cb() {
            public void ok(JSONObject r) {
                wait.dismiss();
                String content = ""; JSONArray items = r.optJSONArray("items");
                // Only the first returned record is used; its data.content is the stored text.
                if (items != null && items.length()>0) {
                    JSONObject it = items.optJSONObject(0); JSONObject data = it != null ? it.optJSONObject("data") : null;
                    content = data != null ? data.optString("content","") : "";
                }
                // An empty result, whether from no record or a blank record, falls back to the
                // entry's own "tpl" text.
                if (content.isEmpty()) content = d.optString("tpl", "");   // 没存档 → 用内置模板占位
                showDoc(title, kind, content, edit);
            }
            public void err(String m) { wait.dismiss(); toastErr(m); }
        });
    }

    private void showDoc(final String title, final String kind, final String content, boolean edit) {
        if (!edit) {
            // 只读：可滚
            LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(Ui.dp(this,6),Ui.dp(this,4),Ui.dp(this,6),Ui.dp(this,4));
            ScrollView sv = new ScrollView(this); TextView tv = Ui.text(this, content, 13, Ui.ink, false);
            tv.setPadding(Ui.dp(this,14),Ui.dp(this,8),Ui.dp(this,14),Ui.dp(this,8)); sv.addView(tv); box.addView(sv, Ui.lp(-1, Ui.dp(this,400)));
            // The Edit button reopens the same content in the editor without fetching it again.
            new AlertDialog.Builder(this).setTitle(title).setView(PageKit.dlgView(this, box)).setPositiveButton("关闭", null)
                .setNeutralButton("编辑", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface di,int w){ showDoc(title, kind, content, true); } }).show();
            return;
        }
        // 编辑
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(Ui.dp(this,6),Ui.dp(this,4),Ui.dp(this,6),Ui.dp(this,4));
        TextView help = Ui.text(this, "语法：`# 开头`=小标题；连续含 | 的行=表格（首行为表头）；其余=正文段落", 11.5f, Ui.sub, false);
        help.setPadding(Ui.dp(this,14),Ui.dp(this,8),Ui.dp(this,14),0); box.addView(help);
        final EditText et = new EditText(this); et.setText(content); et.setTextSize(12.5f); et.setMinLines(12); et.setGravity(Gravity.TOP);
        et.setBackground(Ui.card(this, Ui.surface2, 12)); et.setPadding(Ui.dp(this,12),Ui.dp(this,10),Ui.dp(this,12),Ui.dp(this,10));
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,380));
        ep.setMargins(Ui.dp(this,10), Ui.dp(this,8), Ui.dp(this,10), Ui.dp(this,4)); et.setLayoutParams(ep); box.addView(et);
        // Save gets a null listener here and a real one after show, so the dialog stays open on
        // empty input or a failed post.
        final AlertDialog dlg = new AlertDialog.Builder(this).setTitle("编辑 · " + title).setView(PageKit.dlgView(this, box))
            .setPositiveButton("保存", null).setNegativeButton("取消", null).create();
        dlg.show();
        // getButton only returns the button once the dialog has been shown, which is why this
        // comes after dlg.show().
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            // Trimming makes whitespace-only text count as empty, and the trimmed text is what
            // gets saved.
            String text = et.getText().toString().trim();
            if (text.isEmpty()) { Toast.makeText(SysdocsActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show(); return; }
            JSONObject body = new JSONObject(); JSONObject data = new JSONObject();
            // The request body has the form {"kind": kind, "data": {"content": text}}, the same
            // shape open reads back from /api/fs/records.
            try { data.put("content", text); body.put("kind", kind); body.put("data", data); } catch (Exception e) {}
            // The editor is dismissed only after the server confirms the save; on error it stays
            // open with the text intact.
            Api.post(SysdocsActivity.this, "/api/fs/save", body, new Api.Cb(){ public void ok(JSONObject r){ Toast.makeText(SysdocsActivity.this, "已保存（打印/导出同步生效）", Toast.LENGTH_SHORT).show(); dlg.dismiss(); } public void err(String m){ toastErr(m); } });
        }});
    }

    private void toastErr(String msg) {
        // "__EXPIRED__" is treated as an ended session: the login screen opens and this screen
        // closes instead of showing a toast.
        if ("__EXPIRED__".equals(msg)) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
