/*
 * Lets staff count stock on the phone: it pulls every in-stock batch from /api/inventory, filters
 * them by a warehouse chip, takes a real count per batch and posts the counts to /api/stocktakes.
 * State is shared through batches (the server list), items (counts typed so far) and whFilter (the
 * chosen chip). onCreate builds the views and then calls load; the load callback sets loaded and
 * repaints the chips and the list. items is never cleared when the filter changes, so counts typed
 * under one warehouse are still submitted after switching to another.
 */
package com.garvirix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 【盘点】—— 移动盘点(APP)。
 *
 *   流程：拉全部在库批次 → 选仓库过滤 → 逐批填实盘 → 提交时有差异弹原因。
 *   没填的批次不上报。
 */
public class StocktakeActivity extends Activity {
  // 盘点原因
  private static final String[] STOCK_REASONS = { "收发错误", "耗损", "计量误差", "未录单", "其他" };

  /**
   * Replaced as a whole on each successful load; it stays empty until the response arrives.
   */
  private JSONArray batches = new JSONArray();
  /**
   * Batch id to counted quantity; it holds only text that parsed as a number. Insertion order is
   * the order items are sent in the request.
   */
  private final Map<Integer, Double> items = new LinkedHashMap<>();
  /**
   * An empty string means all warehouses; otherwise it must equal a batch's warehouse_name
   * exactly.
   */
  private String whFilter = "";
  private LinearLayout chipsRow, listBox;
  private TextView tvInfo;
  private boolean loaded = false;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    Ui.loadTheme(this);
    Ui.paintSystemBars(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Ui.bg);

    root.addView(PageKit.header(this, "盘点"));

    // 仓库 chip 排
    chipsRow = new LinearLayout(this);
    chipsRow.setOrientation(LinearLayout.HORIZONTAL);
    chipsRow.setPadding(Ui.dp(this,16), Ui.dp(this,4), Ui.dp(this,16), Ui.dp(this,4));
    root.addView(chipsRow);

    ScrollView sc = new ScrollView(this);
    sc.setFillViewport(true);
    listBox = new LinearLayout(this);
    listBox.setOrientation(LinearLayout.VERTICAL);
    LinearLayout wrap = new LinearLayout(this);
    wrap.setOrientation(LinearLayout.VERTICAL);
    wrap.setPadding(Ui.dp(this,16), Ui.dp(this,4), Ui.dp(this,16), Ui.dp(this,90));
    wrap.addView(listBox);
    sc.addView(wrap, Ui.lp(-1,-2));
    root.addView(sc, Ui.lp(-1,0,1.0f));

    LinearLayout act = new LinearLayout(this);
    act.setOrientation(LinearLayout.VERTICAL);
    act.setPadding(Ui.dp(this,16), Ui.dp(this,8), Ui.dp(this,16), Ui.dp(this,10));
    act.setBackgroundColor(Ui.surface);
    tvInfo = Ui.text(this,"没填实盘",12.5f,Ui.sub,false);
    act.addView(tvInfo);
    LinearLayout.LayoutParams bp = Ui.lp(-1,-2);
    bp.setMargins(0, Ui.dp(this,8), 0, 0);
    TextView submitBtn = Ui.btnPrimary(this,"提交盘点");
    submitBtn.setLayoutParams(bp);
    submitBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v){ submit(); } });
    act.addView(submitBtn);
    root.addView(act, Ui.lp(-1,-2));

    setContentView(root);

    // 提示横幅，插在仓库 chip 排下面
    TextView hint = Ui.text(this,"逐批填「实盘数」，没动的批次不用填；提交后系统自动生成盘盈/盘亏单",11.5f,Ui.faint,false);
    hint.setPadding(Ui.dp(this,16), Ui.dp(this,0), Ui.dp(this,16), Ui.dp(this,4));
    // The header is child 0 and the chip row child 1, so the hint lands at index 2, between the
    // chips and the list.
    int ci = root.indexOfChild(chipsRow);
    root.addView(hint, ci + 1, Ui.lp(-1,-2));

    load();
  }

  private void load() {
    Api.get(this, "/api/inventory", new Api.Cb(){ @Override public void ok(JSONObject j){
      // A response with no items array gives an empty list, so only the all-warehouses chip shows
      // and the list shows the empty message.
      JSONArray p = j.optJSONArray("items"); batches = p==null? new JSONArray(): p;
      loaded = true; paintChips(); paint();
    } @Override public void err(String m){ toastErr(m); }});
  }

  private void paintChips() {
    if (chipsRow==null) return;
    chipsRow.removeAllViews();
    // 收集：仓库名   (空串代表"全部"，打头)
    List<String> names = new ArrayList<>();
    // The empty entry keeps the all chip first; names are kept once each, in the order first seen.
    // Batches with an empty warehouse name get no chip and show only under all.
    names.add("");
    for (int i=0;i<batches.length();i++){
      JSONObject r = batches.optJSONObject(i); if(r==null) continue;
      String w = r.optString("warehouse_name","");
      if(!w.isEmpty() && !names.contains(w)) names.add(w);
    }
    for (String w : names) {
      TextView c = Ui.text(this, w.isEmpty()? "全部仓库": w, 12.5f, Ui.ink2, true);
      c.setPadding(Ui.dp(this,12), Ui.dp(this,7), Ui.dp(this,12), Ui.dp(this,7));
      boolean on = w.equals(whFilter);
      c.setTextColor(on ? Color.WHITE : Ui.ink2);
      c.setBackground(Ui.card(this, on ? Ui.brand : Ui.surface, 16f));
      // Both repaints run so the highlight moves and the list is rebuilt; items is untouched, so
      // typed counts survive.
      c.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ whFilter = w; paintChips(); paint(); }});
      chipsRow.addView(c, Ui.lpm(this,-2,-2, 0,0, Ui.dp(this,8), 0));
    }
  }

  private void paint() {
    listBox.removeAllViews();
    if (!loaded) {
      TextView ld = Ui.text(this,"正在读批次…",13.5f,Ui.faint,false);
      ld.setGravity(Gravity.CENTER); ld.setPadding(0, Ui.dp(this,40), 0, 0);
      listBox.addView(ld); return;
    }
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(Ui.card(this, Ui.surface, 16f));
    card.setPadding(Ui.dp(this,6), Ui.dp(this,2), Ui.dp(this,6), Ui.dp(this,2));
    int n = 0;
    for (int i=0;i<batches.length();i++){
      JSONObject r = batches.optJSONObject(i); if(r==null) continue;
      String w = r.optString("warehouse_name","");
      if(!whFilter.isEmpty() && !w.equals(whFilter)) continue;
      n++;
      // A row without an id falls back to 0, and its count is stored under key 0.
      final int pid = r.optInt("id");
      double sys = r.optDouble("remain_qty",0);
      Double real = items.get(pid);
      Double delta = null;
      // The difference is rounded to 3 decimals so float noise does not show as a gain or loss,
      // e.g. real 10.1, system 10.0 gives 0.0999…, rounds to 100/1000 = 0.1.
      if (real != null) delta = Math.round((real-sys)*1000d)/1000d;
      // 一行
      LinearLayout row = new LinearLayout(this);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(Ui.dp(this,10), Ui.dp(this,9), Ui.dp(this,10), Ui.dp(this,9));
      LinearLayout info = new LinearLayout(this);
      info.setOrientation(LinearLayout.VERTICAL);
      info.setLayoutParams(Ui.lp(0,-2,1.0f));
      info.addView(Ui.text(this,r.optString("product_name",""),14f,Ui.ink,true));
      // A null or zero difference adds nothing to the second line; a positive one gets the 盘盈 +
      // label.
      String sub = "批号 " + (r.optString("batch_no","").isEmpty()? "—" : r.optString("batch_no")) + " · " + w + "\n"
        + "系统 " + Ui.qty(sys) + r.optString("unit","") + (delta==null||delta==0d ? "" : (delta>0? "  盘盈 +"+Ui.qty(delta) : "  盘亏 "+Ui.qty(delta)));
      // Grey when there is no difference, green for a surplus, red for a shortage.
      TextView ss = Ui.text(this,sub,12f,
        (delta==null||delta==0d) ? Ui.sub : (delta>0? Ui.green : Ui.red), false);
      ss.setPadding(0, Ui.dp(this,3), 0, 0);
      info.addView(ss);
      row.addView(info);
      // 实盘输入（长得窄点）
      EditText et = Ui.input(this, Ui.qty(sys), 13.0f);
      et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      // This restores an earlier count when the list is rebuilt; it runs before the watcher is
      // attached, so it does not fire it.
      if (real!=null) et.setText(Ui.qty(real));
      et.setGravity(Gravity.CENTER);
      et.setLayoutParams(Ui.lp(Ui.dp(this,96),-2));
      et.addTextChangedListener(new TextWatcher(){
        @Override public void beforeTextChanged(CharSequence s,int a,int b2,int c){}
        @Override public void onTextChanged(CharSequence s,int a,int b2,int c){}
        // Empty or unparseable text removes the entry, so clearing a box stops that batch from
        // being reported. Only the bottom bar refreshes here; this row's coloured difference
        // updates on the next paint.
        @Override public void afterTextChanged(Editable s){
          String t = s.toString().trim();
          try { items.put(pid, Double.parseDouble(t)); }
          catch (Exception e){ items.remove(pid); }
          paintBar();
        }
      });
      row.addView(et);
      card.addView(row);
    }
    if (n==0) {
      TextView em = Ui.text(this,"这个仓没有在库批次",13.5f,Ui.faint,false);
      em.setGravity(Gravity.CENTER); em.setPadding(0, Ui.dp(this,30), 0, Ui.dp(this,30));
      card.addView(em);
    }
    listBox.addView(card);
    paintBar();
  }

  private void paintBar() {
    // The count includes entries for batches hidden by the current filter.
    int filled = items.size();
    int gains=0, losses=0;
    for (Map.Entry<Integer,Double> en : items.entrySet()) {
      // An entry whose batch is not found still counts as filled but adds to neither gains nor
      // losses.
      JSONObject r = findBatch(en.getKey()); if(r==null) continue;
      double d = Math.round((en.getValue() - r.optDouble("remain_qty",0))*1000d)/1000d;
      if (d>0) gains++; else if (d<0) losses++;
    }
    // When counts exist but every difference rounds to 0, the bar reads 账实一致.
    tvInfo.setText(filled==0? "没填实盘" : "填了 "+filled+" 批" + (gains+losses>0 ? " · "+gains+" 盘盈 / "+losses+" 盘亏" : " · 账实一致"));
  }

  /**
   * A linear scan that returns the first row with a matching id; paintBar and submit call it once
   * per entry.
   */
  private JSONObject findBatch(int id){
    for(int i=0;i<batches.length();i++){ JSONObject r = batches.optJSONObject(i); if(r!=null && r.optInt("id")==id) return r; }
    return null;
  }

  private void submit() {
    // With no counts entered, no request is sent.
    if (items.isEmpty()) { Toast.makeText(this,"先填至少一批的实盘数",Toast.LENGTH_SHORT).show(); return; }
    // 看有没有差异，没有差异直接提交
    boolean hasDiff = false;
    for (Map.Entry<Integer,Double> en : items.entrySet()) {
      JSONObject r = findBatch(en.getKey()); if(r==null) continue;
      // The same 3-decimal rounding as the list, so a batch shown as matching never triggers the
      // reason prompt.
      double d = Math.round((en.getValue() - r.optDouble("remain_qty",0))*1000d)/1000d;
      if (d!=0) { hasDiff=true; break; }
    }
    // With no differences, the reason is sent as an empty string.
    if (!hasDiff) { doSave(""); return; }
    // 有差异要问原因
    List<String> s = new ArrayList<>(); for (String x : STOCK_REASONS) s.add(x);
    // The save only starts from the picker callback, so it runs once an option is chosen.
    PageKit.optionDialog(this, "有差异，选个原因", s, null, new PageKit.PickCb(){ @Override public void got(String v){ doSave(v); }});
  }

  private void doSave(String reason) {
    JSONObject o = new JSONObject();
    try {
      o.put("date", PageKit.today()); o.put("reason", reason);
      JSONArray arr = new JSONArray();
      for (Map.Entry<Integer,Double> en : items.entrySet()) {
        JSONObject it = new JSONObject();
        // The batch id goes out as purchase_item_id, and the typed value goes out unrounded.
        it.put("purchase_item_id", en.getKey());
        it.put("real_qty", en.getValue());
        arr.put(it);
      }
      o.put("items", arr);
    } catch (Exception ignore){}
    Api.post(this, "/api/stocktakes", o, new Api.Cb(){
      @Override public void ok(JSONObject j){
        // The server's diff_count picks the message; on success the page closes.
        int cnt = j.optInt("diff_count",0);
        Toast.makeText(StocktakeActivity.this, cnt>0? "盘点已提交，生成 "+cnt+" 笔差异" : "盘点已提交，账实一致", Toast.LENGTH_LONG).show();
        finish();
      }
      // On failure the page stays open with items intact, so the user can retry. An expired
      // session is shown as a message here instead of going to login.
      @Override public void err(String m){ new AlertDialog.Builder(StocktakeActivity.this).setTitle("没存上").setMessage("__EXPIRED__".equals(m)?"登录已过期":m).setPositiveButton("知道了",null).show(); }
    });
  }

  /**
   * The expired-session marker opens the login page and closes this one; any other error is shown
   * as a long toast.
   */
  private void toastErr(String m){ if("__EXPIRED__".equals(m)){ startActivity(new Intent(this, LoginActivity.class)); finish(); } else Toast.makeText(this,m,Toast.LENGTH_LONG).show(); }
}
