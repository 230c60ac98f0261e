/*
 * Entry point for the food-safety ledger, driven by the schema returned from /api/fs/schema.
 * onCreate reads an optional kind extra, shows a loading placeholder and calls load(). If kind is
 * set, the schema is used only to look up that kind's display title, and the activity then hands
 * over to FsRecordsActivity and closes. Without it, render() lists every kind as a tappable row
 * and adds a count of the schema's docs. Errors go through toastErr, where an expired session
 * leads to the login screen.
 */
package com.garvirix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 食安台账入口 —— 读取 /api/fs/schema 的台账定义。
 *
 * 两种启动方式：
 * - 无 kind 入参 → 显示记录类别列表与体系文件提示
 * - 带 kind 入参 → 直接跳 FsRecordsActivity
 */
public class FsActivity extends Activity {
    private LinearLayout body;
    /** 入参：非空则拿到 schema 后直接跳该 kind 列表 */
    private String kind = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadTheme(this);
        Ui.paintSystemBars(this);

        // A missing extra is turned into an empty string, so the later kind.isEmpty() check
        // decides between the two launch modes without a null check.
        kind = getIntent().getStringExtra("kind") == null ? "" : getIntent().getStringExtra("kind");

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Ui.bg);
        page.addView(PageKit.header(this, "食安台账"));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 24));
        sv.addView(body, Ui.lp(-1, -2));
        page.addView(sv, Ui.lp(-1, 0, 1));
        setContentView(page);

        TextView loading = Ui.text(this, "正在读取台账定义…", 13.5f, Ui.faint, false);
        loading.setGravity(Gravity.CENTER);
        loading.setPadding(0, Ui.dp(this, 40), 0, 0);
        // This placeholder is removed when render() clears the body; on the direct-jump path the
        // activity finishes before it is ever replaced.
        loading.setTag("loading");
        body.addView(loading);

        load();
    }

    private void load() {
        Api.get(this, "/api/fs/schema", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                if (!kind.isEmpty()) {
                    // 直接跳记录列表
                    JSONArray kinds = d.optJSONArray("kinds");
                    // The title falls back to the kind id, and the last matching entry wins; e.g.
                    // kind "a" with entry {kind:"a",t:"A"} gives the title "A", while no match
                    // keeps "a".
                    String t = kind;
                    if (kinds != null) for (int i = 0; i < kinds.length(); i++) {
                        final JSONObject kd = kinds.optJSONObject(i);
                        if (kd != null && kind.equals(kd.optString("kind"))) t = kd.optString("t", kind);
                    }
                    Intent it = new Intent(FsActivity.this, FsRecordsActivity.class);
                    it.putExtra("kind", kind);
                    it.putExtra("title", t);
                    startActivity(it);
                    // Closing this activity means pressing back from the records list skips the
                    // empty entry screen.
                    finish();
                    return;
                }
                render(d);
            }
            @Override public void err(String msg) { toastErr(msg); }
        });
    }

    private void render(JSONObject d) {
        // Removes the loading placeholder before the rows are added.
        body.removeAllViews();
        JSONArray kinds = d.optJSONArray("kinds");
        JSONArray docs = d.optJSONArray("docs");

        // 记录类别 · 点进记录列表
        LinearLayout cat = new LinearLayout(this);
        cat.setOrientation(LinearLayout.VERTICAL);
        cat.setBackground(Ui.card(this, Ui.surface, 16));
        cat.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
        int shown = 0;
        if (kinds != null) for (int i = 0; i < kinds.length(); i++) {
            final JSONObject kd = kinds.optJSONObject(i);
            if (kd == null) continue;
            final String kid = kd.optString("kind", "");
            // The title falls back to the kind id; an entry with neither is skipped and not
            // counted in shown.
            final String kt = kd.optString("t", kid);
            if (kt.isEmpty()) continue;
            shown++;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
            TextView t = Ui.text(this, kt, 14.5f, Ui.ink, false);
            t.setLayoutParams(Ui.lp(0, -2, 1));
            row.addView(t);
            row.addView(Ui.text(this, "›", 16f, Ui.faint, false));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent it = new Intent(FsActivity.this, FsRecordsActivity.class);
                    it.putExtra("kind", kid);
                    // Reads the title again with the same fallback, so the title passed on matches
                    // the row text.
                    it.putExtra("title", kd.optString("t", kid));
                    startActivity(it);
                }
            });
            cat.addView(row);
        }
        // shown stays 0 when kinds is missing, empty or contains only unusable entries, and in all
        // of these cases the card shows an empty-state line instead.
        if (shown == 0) {
            TextView empty = Ui.text(this, "台账定义读取为空", 13.5f, Ui.faint, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(this, 24), 0, Ui.dp(this, 24));
            cat.addView(empty);
        }
        body.addView(cat);

        // 体系文件提示
        if (docs != null && docs.length() > 0) {
            TextView note = Ui.text(this, "另有 " + docs.length()
                    + " 份体系文件（HACCP 计划/危害分析/工艺流程等），在「更多功能 → 食安台账」里编辑导出",
                    11.5f, Ui.faint, false);
            note.setPadding(Ui.dp(this, 4), Ui.dp(this, 14), 0, 0);
            body.addView(note);
        }
    }

    /** 后端出错统一这里接：会话失效→重走登录页；其余走吐司 */
    private void toastErr(String msg) {
        // The same session-expiry handling as the other screens: "__EXPIRED__" restarts login and
        // closes this activity, and any other message is shown as a long toast.
        if ("__EXPIRED__".equals(msg)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
