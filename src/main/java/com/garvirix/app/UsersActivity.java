/*
 * Admin screen for accounts: it fetches the user list from /api/users into the shared array all,
 * then rebuilds a list of cards from that cache on every search keystroke. Tapping a card opens an
 * action picker that leads to password reset, commission edit or delete dialogs, and the floating
 * bottom button opens the add form. Each successful change that alters what a card shows calls
 * load() again, which replaces all and repaints. Password reset skips the reload because nothing
 * shown changes. Every failure passes through toastErr, which sends an expired session back to
 * login.
 */
package com.garvirix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 账号管理：搜账号、点一下选动作（重置密码/改提成/删除），底部「新增账号」。管理员。 */
public class UsersActivity extends Activity {
    /**
     * Holds the items from the latest successful load. It starts empty, so a paint() that runs
     * before the first response shows the empty-list message instead of failing.
     */
    private JSONArray all = new JSONArray();
    private EditText search;
    private LinearLayout listBox;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.loadTheme(this); Ui.paintSystemBars(this); Ui.installCrashGuard(this);
        // The role check runs before any view is built, and the return stops onCreate so no
        // request is ever sent for non-admins.
        if (!Api.isAdmin(this)) { Toast.makeText(this, "只有管理员能进这里", Toast.LENGTH_LONG).show(); finish(); return; }

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.bg);
        root.addView(PageKit.header(this, "用户管理"));
        // Each text change repaints from the cached array only, so searching never triggers a
        // network call.
        search = Ui.input(this, "搜账号", 14); search.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){} public void afterTextChanged(Editable s){ paint(); }});
        root.addView(search, Ui.lpm(this, -1, -2, 16, 8, 16, 4));

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout inner = new LinearLayout(this); inner.setOrientation(LinearLayout.VERTICAL);
        // The 80dp bottom padding exceeds the floating button's 48dp height plus its 16dp margin,
        // so the last card can scroll clear of the button.
        inner.setPadding(Ui.dp(this,16), Ui.dp(this,4), Ui.dp(this,16), Ui.dp(this,80)); inner.addView(listBox);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(inner, Ui.lp(-1,-2));
        // A FrameLayout lets the add button sit on top of the scroll view instead of taking a row
        // of its own.
        FrameLayout area = new FrameLayout(this); area.addView(scroll, new FrameLayout.LayoutParams(-1,-1));

        TextView fab = new TextView(this); fab.setText("＋ 新增账号"); fab.setTextColor(Color.WHITE); fab.setTextSize(14.5f); fab.setTypeface(Typeface.DEFAULT_BOLD); fab.setGravity(Gravity.CENTER);
        fab.setBackground(Ui.card(this, Ui.brand, 99));
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(-1, Ui.dp(this,48), Gravity.BOTTOM);
        fl.setMargins(Ui.dp(this,16),0,Ui.dp(this,16),Ui.dp(this,16)); fab.setLayoutParams(fl);
        fab.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ formAdd(); }});
        area.addView(fab);
        // Height 0 with weight 1 makes this area fill all the space below the search box.
        root.addView(area, Ui.lp(-1, 0, 1f));
        setContentView(root);

        // load() runs last because its callback calls paint(), which needs search and listBox to
        // exist already.
        load();
    }

    private void load() {
        // A response without an items array is treated as an empty list.
        Api.get(this, "/api/users", new Api.Cb(){ public void ok(JSONObject b){ JSONArray a=b.optJSONArray("items"); all = a==null? new JSONArray(): a; paint(); } public void err(String m){ toastErr(m); }});
    }

    /**
     * Rebuilds every row from all. The filter is a case-insensitive substring match on username
     * with the key trimmed, so typing "Zh " matches "zhangsan". shown counts the matches to decide
     * whether the empty message is needed.
     */
    private void paint() {
        listBox.removeAllViews();
        String key = search.getText().toString().trim().toLowerCase(); int shown=0;
        for (int i=0;i<all.length();i++){
            // Null entries are skipped and are not counted in shown.
            final JSONObject x = all.optJSONObject(i); if (x==null) continue;
            if (!key.isEmpty() && !x.optString("username","").toLowerCase().contains(key)) continue; shown++;
            // Any role other than exactly "admin", including a missing role, is labelled as staff.
            boolean admin = "admin".equals(x.optString("role"));
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(Ui.card(this, Ui.surface, 16)); row.setPadding(Ui.dp(this,14), Ui.dp(this,12), Ui.dp(this,14), Ui.dp(this,12));
            LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = Ui.text(this, x.optString("username",""), 15, Ui.ink, true); name.setLayoutParams(Ui.lp(0,-2,1f)); top.addView(name);
            top.addView(Ui.text(this, admin?"管理员":"员工", 12.5f, admin?Ui.red:Ui.blue, true));
            row.addView(top);
            StringBuilder s = new StringBuilder();
            // The subtitle lists commission only when it is above 0 and phone only when it is
            // non-empty, joined by " · ". For example, commission 3 plus a phone gives "提成 3% · 手机
            // …". When neither is present, the action hint is shown instead.
            double comm = x.optDouble("commission",0); if (comm>0) s.append("提成 ").append(Ui.qty(comm)).append("%");
            String ph = x.optString("phone"); if(!ph.isEmpty()){ if(s.length()>0)s.append(" · "); s.append("手机 ").append(ph); }
            if (s.length()==0) s.append("点按：重置密码 / 改提成 / 删除");
            TextView sub = Ui.text(this, s.toString(), 12, Ui.sub, false); sub.setPadding(0,Ui.dp(this,4),0,0); row.addView(sub);
            // x is final, so each row's click hands ops() the exact object that the row was built
            // from.
            row.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ ops(x); }});
            listBox.addView(row, Ui.lpm(this, -1, -2, 0,0,0, Ui.dp(this,8)));
        }
        // The empty text depends on whether a search key is set, which tells apart having no
        // accounts from having no matches.
        if (shown==0){ TextView e = Ui.text(this, key.isEmpty()?"还没有账号，点右下角新增":"没搜到匹配的账号", 13.5f, Ui.faint, false); e.setGravity(Gravity.CENTER); e.setPadding(0,Ui.dp(this,50),0,0); listBox.addView(e); }
    }

    /** 新增账号 */
    private void formAdd() {
        LinearLayout p = new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(Ui.dp(this,20), Ui.dp(this,10), Ui.dp(this,20), Ui.dp(this,4));
        PageKit.label(this, p, "账号名 *"); final EditText nu = Ui.input(this, "如：zhangsan", 14); p.addView(nu, Ui.lpm(this,-1,-2,0,0,0,Ui.dp(this,8)));
        PageKit.label(this, p, "初始密码 *"); final EditText np = Ui.input(this, "6 位以上", 14); p.addView(np, Ui.lpm(this,-1,-2,0,0,0,Ui.dp(this,8)));
        PageKit.label(this, p, "角色");
        // A one-element array lets the anonymous listener flip the flag, because captured locals
        // must be final.
        final boolean[] isAdmin = {false};
        final TextView role = Ui.text(this, "员工（点按切换）", 14, Ui.blue, true); role.setPadding(Ui.dp(this,4),Ui.dp(this,8),0,Ui.dp(this,8));
        role.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ isAdmin[0]=!isAdmin[0]; role.setText(isAdmin[0]?"管理员（点按切换）":"员工（点按切换）"); role.setTextColor(isAdmin[0]?Ui.red:Ui.blue); }});
        p.addView(role);
        // The positive button gets a null listener here and a real one after show(). This
        // replacement keeps the dialog open when validation or the request fails. getButton
        // returns the button only after show().
        final AlertDialog dlg = new AlertDialog.Builder(this).setTitle("新增账号").setView(PageKit.dlgView(this, p)).setPositiveButton("新增", null).setNegativeButton("取消", null).create();
        dlg.show();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            String u=nu.getText().toString().trim(), pw=np.getText().toString().trim();
            // Only emptiness is checked here; the length hint in the field is not enforced on this
            // side.
            if (u.isEmpty()||pw.isEmpty()){ Toast.makeText(UsersActivity.this,"账号名和密码都要填",Toast.LENGTH_SHORT).show(); return; }
            JSONObject b=new JSONObject(); try{ b.put("username",u); b.put("pass",pw); b.put("role",isAdmin[0]?"admin":"staff"); }catch(Exception ex){}
            // The dialog is dismissed only in ok(), so after an error the typed values stay in
            // place for a retry.
            Api.post(UsersActivity.this,"/api/users",b,new Api.Cb(){ public void ok(JSONObject r){ Toast.makeText(UsersActivity.this,"已新增",Toast.LENGTH_SHORT).show(); dlg.dismiss(); load(); } public void err(String m){ toastErr(m);} });
        }});
    }

    /** 点一下选动作 */
    private void ops(final JSONObject x) {
        List<String> items = new ArrayList<>(); items.add("重置密码"); items.add("改提成比例"); items.add("删除账号");
        // got() compares against the same literal strings added to items, so renaming an entry
        // means changing both places.
        PageKit.optionDialog(this, "账号「"+x.optString("username")+"」", items, "", new PageKit.PickCb(){ public void got(String v){
            if ("重置密码".equals(v)) resetPwd(x);
            else if ("改提成比例".equals(v)) editCommission(x);
            else if ("删除账号".equals(v)) del(x);
        }});
    }
    private void resetPwd(final JSONObject x) {
        LinearLayout p = new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL); p.setPadding(Ui.dp(this,20),Ui.dp(this,10),Ui.dp(this,20),Ui.dp(this,4));
        PageKit.label(this, p, "新密码 *"); final EditText np = Ui.input(this, "6 位以上", 14); p.addView(np);
        final AlertDialog dlg = new AlertDialog.Builder(this).setTitle("重置「"+x.optString("username")+"」的密码").setView(PageKit.dlgView(this, p)).setPositiveButton("重置", null).setNegativeButton("取消", null).create();
        dlg.show();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            String pw=np.getText().toString().trim(); if(pw.isEmpty()){ Toast.makeText(UsersActivity.this,"密码不能为空",Toast.LENGTH_SHORT).show(); return; }
            // optInt gives 0 when the object has no id.
            JSONObject b=new JSONObject(); try{ b.put("id", x.optInt("id")); b.put("pass", pw);}catch(Exception ex){}
            Api.post(UsersActivity.this,"/api/users/password",b,new Api.Cb(){ public void ok(JSONObject r){ Toast.makeText(UsersActivity.this,"密码已重置",Toast.LENGTH_SHORT).show(); dlg.dismiss(); } public void err(String m){ toastErr(m);} });
        }});
    }
    private void editCommission(final JSONObject x) {
        LinearLayout p = new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL); p.setPadding(Ui.dp(this,20),Ui.dp(this,10),Ui.dp(this,20),Ui.dp(this,4));
        PageKit.label(this, p, "提成比例（%），口径 =（销售额-退货）×比例");
        // The field is prefilled only when the current commission is positive, so a zero rate
        // opens blank.
        final EditText et = Ui.input(this, "如 3 表示 3%", 14); et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); et.setText(x.optDouble("commission",0)>0?Ui.qty(x.optDouble("commission",0)):""); p.addView(et);
        final AlertDialog dlg = new AlertDialog.Builder(this).setTitle("「"+x.optString("username")+"」的提成").setView(PageKit.dlgView(this, p)).setPositiveButton("保存", null).setNegativeButton("取消", null).create();
        dlg.show();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            // Empty or unparseable input leaves c at 0. Saving a blank field therefore sends
            // commission 0, which paint() then omits from the subtitle.
            double c=0; try{ c=Double.parseDouble(et.getText().toString().trim()); }catch(Exception ex){}
            JSONObject b=new JSONObject(); try{ b.put("id", x.optInt("id")); b.put("commission", c);}catch(Exception ex){}
            Api.post(UsersActivity.this,"/api/users/commission",b,new Api.Cb(){ public void ok(JSONObject r){ Toast.makeText(UsersActivity.this,"已保存",Toast.LENGTH_SHORT).show(); dlg.dismiss(); load(); } public void err(String m){ toastErr(m);} });
        }});
    }
    private void del(final JSONObject x) {
        // This dialog uses a plain DialogInterface listener, so it closes on tap whether or not
        // the delete later succeeds.
        new AlertDialog.Builder(this).setTitle("删除账号").setMessage("确定删除账号「"+x.optString("username")+"」？此操作不可恢复。")
            .setPositiveButton("删除", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int w){
                JSONObject b=new JSONObject(); try{ b.put("id", x.optInt("id")); }catch(Exception ex){}
                Api.post(UsersActivity.this,"/api/users/delete",b,new Api.Cb(){ public void ok(JSONObject r){ Toast.makeText(UsersActivity.this,"已删除",Toast.LENGTH_SHORT).show(); load(); } public void err(String m){ toastErr(m);} });
            }}).setNegativeButton("取消", null).show();
    }
    /**
     * The "__EXPIRED__" message opens LoginActivity and closes this screen; any other message is
     * shown as a long toast.
     */
    private void toastErr(String m){ if("__EXPIRED__".equals(m)){ startActivity(new Intent(this, LoginActivity.class)); finish(); } else Toast.makeText(this,m,Toast.LENGTH_LONG).show(); }
}
