/*
 * Shows one customer's page: a profile card, recent orders and a timeline of follow-ups, with
 * actions to call, edit the profile, add a follow-up and delete one. load() fetches
 * /api/follows/list for the customer id and stores the reply in data. paint() then rebuilds every
 * section from data. Each successful write (record, delete, edit) calls load() again, so the
 * screen always reflects the server after a change. editCustomer, the add button and paint all
 * read the same data object, and do nothing useful until the first load has succeeded.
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

// CRM 单客户页：档案卡 + 打电话 + 跟进时间线 + 记一笔
public class CrmCustomerActivity extends Activity {
    /**
     * Customer id from the intent extra. It defaults to 0 when absent and is still sent to the
     * server as is.
     */
    private int cid;
    /**
     * Last successful reply from the follow-list endpoint. It is null until the first ok callback
     * and is replaced wholesale on every reload.
     */
    private JSONObject data;
    /**
     * Container that paint() clears and refills. secPanel() appends its panels here too, so panels
     * appear in the order they are built.
     */
    private LinearLayout content;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        cid = getIntent().getIntExtra("customer_id", 0);
        Ui.loadTheme(this); Ui.paintSystemBars(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.bg);
        LinearLayout hdr = PageKit.header(this, "客户档案");
        TextView ed = Ui.text(this, "编辑档案", 14.5f, Color.WHITE, true);
        ed.setBackground(Ui.card(this, Ui.brand, 12));
        ed.setPadding(Ui.dp(this,14), Ui.dp(this,8), Ui.dp(this,14), Ui.dp(this,8));
        ed.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ editCustomer(); }});
        LinearLayout.LayoutParams ep = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ep.setMargins(Ui.dp(this,10),0,0,0);
        // The edit button is appended to the end of the header row, with a 10dp gap on its left.
        hdr.addView(ed, ep);
        root.addView(hdr, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(Ui.dp(this,16), Ui.dp(this,2), Ui.dp(this,16), Ui.dp(this,90));
        wrap.addView(content);
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.addView(wrap, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 makes the scroll view take all height left between the
        // header and the add button.
        root.addView(sv, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // 右下「+ 记一笔」
        TextView fab = Ui.text(this, "＋ 给他记一笔", 15f, Color.WHITE, true);
        fab.setGravity(Gravity.CENTER);
        fab.setBackground(Ui.card(this, Ui.brand, 26));
        fab.setPadding(Ui.dp(this,22), Ui.dp(this,14), Ui.dp(this,22), Ui.dp(this,14));
        LinearLayout.LayoutParams fp = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Inside a vertical LinearLayout only the horizontal part of this gravity applies. The
        // button sits right-aligned below the scroll view rather than floating over it.
        fp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        fp.setMargins(0,0,Ui.dp(this,18), Ui.dp(this,24));
        root.addView(fab, fp);
        fab.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            // The name falls back to "" when data has not loaded yet or holds no customer object,
            // so the form still opens for the current id.
            String nm = (data!=null)?data.optJSONObject("customer")!=null?data.optJSONObject("customer").optString("name",""):"" : "";
            // The Runnable reloads this page, so a saved record shows up in the timeline.
            CrmActivity.recordForm(CrmCustomerActivity.this, cid, nm, new Runnable(){ public void run(){ load(); }});
        }});

        setContentView(root);
        // content stays empty until the first ok callback sets data and calls paint().
        load();
    }

    private void load() {
        // The customer id goes straight into the query string. The error text "__EXPIRED__" sends
        // the user to LoginActivity and closes this page. Any other error is shown as a long toast
        // and the old content stays.
        Api.get(this, "/api/follows/list?customer_id="+cid, new Api.Cb(){
            public void ok(JSONObject d){ data = d; paint(); }
            public void err(String m){ if("__EXPIRED__".equals(m)){ startActivity(new Intent(CrmCustomerActivity.this, LoginActivity.class)); finish(); } else Toast.makeText(CrmCustomerActivity.this, m, Toast.LENGTH_LONG).show(); }
        });
    }

    private void paint() {
        // Clearing first keeps repeated reloads from stacking duplicate cards.
        content.removeAllViews();
        if (data == null) { content.addView(Ui.text(this, "正在读取…", 14f, Ui.faint, false)); return; }
        final JSONObject c = data.optJSONObject("customer");
        // Without a customer object only this message is shown. The orders and timeline sections
        // are skipped as well.
        if (c == null) { content.addView(Ui.text(this, "客户不存在", 14f, Ui.red, false)); return; }

        // ── 档案卡 ──
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.card(this, Ui.surface, 16));
        card.setPadding(Ui.dp(this,16), Ui.dp(this,14), Ui.dp(this,16), Ui.dp(this,14));
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView nm = Ui.text(this, c.optString("name",""), 18f, Ui.ink, true);
        nm.setLayoutParams(Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); row.addView(nm);
        // The level defaults to 普通 when the field is missing.
        TextView lv = Ui.text(this, c.optString("level","普通"), 12f, Ui.blue, true);
        lv.setBackground(Ui.card(this, Ui.surface3, 8));
        lv.setPadding(Ui.dp(this,10), Ui.dp(this,4), Ui.dp(this,10), Ui.dp(this,4));
        row.addView(lv);
        card.addView(row);
        JSONArray tags = data.optJSONArray("tags");
        // The tag row is added only for a non-empty array. Null entries are skipped, so a tag
        // array of [null] yields an empty row.
        if (tags!=null && tags.length()>0) {
            LinearLayout tagRow = new LinearLayout(this); tagRow.setPadding(0,Ui.dp(this,8),0,0);
            for (int i=0;i<tags.length();i++){
                JSONObject t = tags.optJSONObject(i); if(t==null) continue;
                TextView tt = Ui.text(this, t.optString("name",""), 11.5f, Color.WHITE, true);
                // The tag's cls value picks the chip color through tagColor. For example "amber"
                // gives amber, and a missing cls gives the faint color.
                tt.setBackground(Ui.card(this, tagColor(t.optString("cls","")), 8));
                tt.setPadding(Ui.dp(this,10), Ui.dp(this,4), Ui.dp(this,10), Ui.dp(this,4));
                LinearLayout.LayoutParams tp = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tp.setMargins(0,0,Ui.dp(this,6),0); tagRow.addView(tt, tp);
            }
            card.addView(tagRow);
        }
        // Each empty or missing field is shown as a dash, so the three lines always appear.
        TextView info = Ui.text(this,
                "联系人："+(c.optString("contact","").isEmpty()?"—":c.optString("contact"))+
                "\n电话："+(c.optString("phone","").isEmpty()?"—":c.optString("phone"))+
                "\n地址："+(c.optString("address","").isEmpty()?"—":c.optString("address")), 13f, Ui.ink2, false);
        info.setPadding(0,Ui.dp(this,10),0,0); card.addView(info);
        // The receivable line needs both admin rights and the key itself. A value above 0 is red.
        // A value of 0 or below, or a non-numeric value read as 0, is green.
        if (Api.isAdmin(this) && c.has("receivable")) {
            double ar = c.optDouble("receivable", 0);
            TextView ars = Ui.text(this, "应收账款 ¥"+Ui.money(ar), 13.5f, ar>0? Ui.red : Ui.green, true);
            ars.setPadding(0,Ui.dp(this,6),0,0); card.addView(ars);
        }
        // The call link exists only when a phone number is present.
        if (!c.optString("phone","").isEmpty()) {
            TextView callb = Ui.text(this, "☎ 打电话 "+c.optString("phone"), 14f, Ui.brand, true);
            callb.setPadding(0,Ui.dp(this,10),0,0);
            callb.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ PageKit.dial(CrmCustomerActivity.this, c.optString("phone")); }});
            card.addView(callb);
        }
        // The card gets a 10dp bottom margin before the next section.
        content.addView(card, Ui.lpm(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0,0,0,Ui.dp(this,10)));

        // ── 最近买过 ──
        JSONArray orders = data.optJSONArray("recent_orders");
        // The orders panel is built only when the array has entries. Its header counts all
        // entries, so 3 orders show "3 单" even if one is null and skipped.
        if (orders!=null && orders.length()>0) {
            LinearLayout sec = secPanel("最近买了啥", Ui.brand, orders.length()+" 单");
            for (int i=0;i<orders.length();i++){
                JSONObject o = orders.optJSONObject(i); if(o==null) continue;
                LinearLayout orow = new LinearLayout(this); orow.setOrientation(LinearLayout.VERTICAL);
                orow.setBackground(Ui.strokeCard(this, Ui.surface2, 14));
                orow.setPadding(Ui.dp(this,14), Ui.dp(this,10), Ui.dp(this,14), Ui.dp(this,10));
                LinearLayout oh = new LinearLayout(this); oh.setGravity(Gravity.CENTER_VERTICAL);
                TextView od = Ui.text(this, o.optString("date",""), 13.5f, Ui.ink, true);
                od.setLayoutParams(Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); oh.addView(od);
                oh.addView(Ui.text(this, "¥"+Ui.money(o.optDouble("total_amount",0)), 13.5f, Ui.brand, true));
                orow.addView(oh);
                String items = o.optString("items","");
                if (!items.isEmpty()) { TextView orr = Ui.text(this, items, 12f, Ui.sub, false); orr.setPadding(0,Ui.dp(this,4),0,0); orow.addView(orr); }
                sec.addView(orow, Ui.lpm(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0,0,0,Ui.dp(this,7)));
            }
        }

        // ── 跟进时间线 ──
        JSONArray follows = data.optJSONArray("follows");
        // The timeline panel is always built. A null array gives an empty count, while an empty
        // array gives "0 条", and both show the empty-state hint.
        LinearLayout tl = secPanel("跟进记录", Ui.teal, follows==null? "":follows.length()+" 条");
        if (follows==null || follows.length()==0) {
            tl.addView(Ui.text(this, "还没跟进过，点右下角「记一笔」开始", 13f, Ui.faint, false));
        } else {
            for (int i=0;i<follows.length();i++){
                // f is final so the long-press listener below can read this record's id.
                final JSONObject f = follows.optJSONObject(i); if(f==null) continue;
                LinearLayout it = new LinearLayout(this); it.setOrientation(LinearLayout.VERTICAL);
                it.setBackground(Ui.strokeCard(this, Ui.surface2, 14));
                it.setPadding(Ui.dp(this,14), Ui.dp(this,10), Ui.dp(this,14), Ui.dp(this,10));
                LinearLayout ih = new LinearLayout(this); ih.setGravity(Gravity.CENTER_VERTICAL);
                TextView fd = Ui.text(this, f.optString("follow_date",""), 13.5f, Ui.ink, true);
                fd.setLayoutParams(Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); ih.addView(fd);
                ih.addView(Ui.text(this, f.optString("person","")+" · "+f.optString("way",""), 12f, Ui.teal, false));
                it.addView(ih);
                it.addView(Ui.text(this, f.optString("content",""), 13f, Ui.ink2, false), Ui.lpm(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0,Ui.dp(this,4),0,0));
                String nd = f.optString("next_date","");
                // The reminder line appears only when next_date is set. The note is appended after
                // a colon only when non-empty, so "2024…" alone shows just the date.
                if (!nd.isEmpty()) it.addView(Ui.text(this, "下次 "+nd+(f.optString("next_note","").isEmpty()?"":"："+f.optString("next_note")), 12f, Ui.amber, false), Ui.lpm(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0,Ui.dp(this,3),0,0));
                // 长按删除
                it.setOnLongClickListener(new View.OnLongClickListener(){ public boolean onLongClick(View x){ confirmDelete(f.optInt("id")); return true; }});
                tl.addView(it, Ui.lpm(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0,0,0,Ui.dp(this,7)));
            }
            // The delete hint is shown only when at least one record was listed.
            TextView hint = Ui.text(this, "长按某条记录可删除", 11f, Ui.faint, false);
            hint.setPadding(Ui.dp(this,4),Ui.dp(this,6),0,0); tl.addView(hint);
        }
    }

    /**
     * Asks for confirmation, then posts {"id": fid} to the delete endpoint. On success it toasts
     * and reloads, so the removed record disappears. On error it only toasts.
     */
    private void confirmDelete(final int fid) {
        new AlertDialog.Builder(this).setTitle("删除这条跟进记录？").setMessage("删除后不可恢复")
            .setPositiveButton("删除", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int w){
                // put with an int cannot fail here; the catch only satisfies the checked
                // JSONException.
                JSONObject b = new JSONObject(); try { b.put("id", fid); } catch (Exception ignored) {}
                Api.post(CrmCustomerActivity.this, "/api/follows/delete", b, new Api.Cb(){
                    public void ok(JSONObject d){ Toast.makeText(CrmCustomerActivity.this,"已删除",Toast.LENGTH_SHORT).show(); load(); }
                    public void err(String m){ Toast.makeText(CrmCustomerActivity.this,m,Toast.LENGTH_LONG).show(); }
                });
            }})
            .setNegativeButton("取消", null).show();
    }

    // 编辑客户档案（名称/联系人/电话/地址/等级/备注）→ /api/customers 带 id
    private void editCustomer() {
        // Editing requires a loaded customer. Before the first successful load, or when the
        // customer is missing, the button does nothing.
        if (data==null) return;
        final JSONObject c = data.optJSONObject("customer");
        if (c==null) return;
        LinearLayout f = new LinearLayout(this); f.setOrientation(LinearLayout.VERTICAL);
        f.setPadding(Ui.dp(this,20), Ui.dp(this,10), Ui.dp(this,20), Ui.dp(this,4));
        PageKit.label(this, f, "名称（必填）"); final EditText nm = Ui.input(this,"",14f); nm.setText(c.optString("name","")); f.addView(nm);
        PageKit.label(this, f, "联系人"); final EditText ct = Ui.input(this,"老板姓名 / 采购",14f); ct.setText(c.optString("contact","")); f.addView(ct);
        PageKit.label(this, f, "电话"); final EditText ph = Ui.input(this,"",14f); ph.setInputType(InputType.TYPE_CLASS_PHONE); ph.setText(c.optString("phone","")); f.addView(ph);
        PageKit.label(this, f, "地址"); final EditText ad = Ui.input(this,"",14f); ad.setText(c.optString("address","")); f.addView(ad);
        PageKit.label(this, f, "客户等级");
        // lvSel is a one-element array so the click listeners can change the selection. It starts
        // at 0 and moves to the index matching the stored level, so "B" selects index 2 and an
        // unknown level stays on 普通.
        final String[] levels = {"普通","A","B","C"}; final int[] lvSel = {0};
        for (int i=0;i<levels.length;i++) if (levels[i].equals(c.optString("level","普通"))) lvSel[0]=i;
        final TextView[] lvBtns = new TextView[levels.length];
        LinearLayout lvRow = new LinearLayout(this); lvRow.setPadding(0,Ui.dp(this,2),0,Ui.dp(this,8));
        for (int i=0;i<levels.length;i++){
            lvBtns[i] = Ui.text(this, levels[i], 13f, Ui.ink2, true); lvBtns[i].setGravity(Gravity.CENTER);
            lvBtns[i].setPadding(Ui.dp(this,12), Ui.dp(this,8), Ui.dp(this,12), Ui.dp(this,8));
            final int idx=i;
            lvBtns[i].setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
                lvSel[0]=idx;
                // Every button is restyled on each click, so only the chosen level stays
                // highlighted.
                for (int k=0;k<lvBtns.length;k++){ boolean on=(k==lvSel[0]); lvBtns[k].setTextColor(on? Color.WHITE:Ui.ink2); lvBtns[k].setBackground(Ui.card(CrmCustomerActivity.this, on? Ui.brand : Ui.surface3, 10)); }
            }});
            LinearLayout.LayoutParams lp = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); lp.setMargins(Ui.dp(this, i==0?0:5), 0,0,0);
            lvRow.addView(lvBtns[i], lp);
        }
        // The initial highlight marks the preselected level before any click.
        lvBtns[lvSel[0]].setTextColor(Color.WHITE); lvBtns[lvSel[0]].setBackground(Ui.card(this, Ui.brand, 10));
        f.addView(lvRow);
        PageKit.label(this, f, "备注"); final EditText nt = Ui.input(this,"如：只收现金 / 周三结账",14f); nt.setText(c.optString("note","")); f.addView(nt);
        new AlertDialog.Builder(this).setTitle("编辑客户档案").setView(PageKit.dlgView(this, f))
            .setPositiveButton("保存", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int w){
                // A name that is empty after trimming stops the save with a toast. No request is
                // sent.
                String n=nm.getText().toString().trim(); if(n.isEmpty()){ Toast.makeText(CrmCustomerActivity.this,"名称要填",Toast.LENGTH_SHORT).show(); return; }
                JSONObject b=new JSONObject();
                // All text fields are trimmed. The level is taken from levels by the selected
                // index. The customer's own id is included alongside the edited fields.
                try { b.put("id",c.optInt("id")); b.put("name",n); b.put("contact",ct.getText().toString().trim()); b.put("phone",ph.getText().toString().trim()); b.put("address",ad.getText().toString().trim()); b.put("level",levels[lvSel[0]]); b.put("note",nt.getText().toString().trim()); } catch(Exception ignored){}
                Api.post(CrmCustomerActivity.this, "/api/customers", b, new Api.Cb(){
                    // On success the page reloads, so the card shows the saved values.
                    public void ok(JSONObject r){ Toast.makeText(CrmCustomerActivity.this,"已保存",Toast.LENGTH_SHORT).show(); load(); }
                    public void err(String m){ Toast.makeText(CrmCustomerActivity.this,m,Toast.LENGTH_LONG).show(); }
                });
            }})
            .setNegativeButton("取消", null).show();
    }

    /**
     * Maps a tag class to a color: red, amber and ok get their own colors, and anything else,
     * including "", falls back to faint.
     */
    private int tagColor(String cls) {
        if ("red".equals(cls)) return Ui.red;
        if ("amber".equals(cls)) return Ui.amber;
        if ("ok".equals(cls)) return Ui.green;
        return Ui.faint;
    }

    /** 带色条头部的内容面板，返回内容层 */
    private LinearLayout secPanel(String title, int color, String count) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(Ui.strokeCard(this, Ui.surface, 16));
        box.setPadding(0, 0, 0, Ui.dp(this,10));
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(this,14), Ui.dp(this,12), Ui.dp(this,14), Ui.dp(this,12));
        View bar = new View(this); bar.setBackground(Ui.card(this, color, 3));
        // The accent bar is a fixed 4dp by 16dp block at the start of the header.
        head.addView(bar, Ui.lp(Ui.dp(this,4), Ui.dp(this,16)));
        TextView t = Ui.text(this, title, 14.5f, Ui.ink, true); t.setPadding(Ui.dp(this,10),0,0,0); head.addView(t);
        TextView cnt = Ui.text(this, count==null?"":count, 12f, Ui.faint, false);
        // Weight 1 lets the count fill the rest of the row, and END gravity pushes its text to the
        // right edge.
        LinearLayout.LayoutParams wp = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); wp.setMargins(Ui.dp(this,8),0,0,0);
        cnt.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); head.addView(cnt, wp);
        box.addView(head);
        View line = new View(this); line.setBackgroundColor(Ui.line);
        box.addView(line, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,1)));
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this,12), Ui.dp(this,10), Ui.dp(this,12), 0);
        box.addView(body, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Each panel is followed by a 13dp bottom margin.
        content.addView(box, Ui.lpm(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0,0,0,Ui.dp(this,13)));
        return body;
    }
}
