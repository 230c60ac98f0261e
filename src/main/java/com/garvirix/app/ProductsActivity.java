/*
 * Shows the product catalogue with a category chip filter and a keyword search, and lets the user
 * add, edit or delete products in a dialog. onCreate builds the screen and starts three server
 * reads: products first, categories only after products succeed, and price levels on their own.
 * paint rebuilds the list from the cached products array, filterCat and the search text. editForm
 * turns one product, or none for a new one, into a form and posts it back. The form's price fields
 * depend on lvCount and lvNames, and its combo panel depends on matCats. A successful save or
 * delete reloads everything through load.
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 商品列表 + 新增/编辑。 */
public class ProductsActivity extends Activity {
    /**
     * Full product list from the last successful /api/products read. It is replaced as a whole on
     * each load, and both paint and the combo pickers in editForm read it.
     */
    private JSONArray products = new JSONArray();
    /**
     * Category names in server order. An entry can be an empty string when a category has no name;
     * buildChips skips those. The category picker in editForm may add a default entry here.
     */
    private ArrayList<String> cats = new ArrayList<String>();
    /**
     * Compared exactly against each product's category string in paint.
     */
    private String filterCat = "";          // 分类筛选（空=全部）
    /**
     * While this set is empty, isMatName falls back to matching keywords in the name.
     */
    private final Set<String> matCats = new HashSet<String>();   // 标为材料的分类名
    private EditText kw; private LinearLayout listBox;
    /**
     * Read once when editForm builds its price fields. A form opened before loadLv succeeds
     * therefore shows the default 3 fields.
     */
    private int lvCount = 3;                               // 商品价字段数：后端返的 /api/price_levels 条数（范围1..5，默认3）
    /**
     * Holds at most 5 entries. A blank entry means lvName uses its fallback text.
     */
    private final ArrayList<String> lvNames = new ArrayList<String>(); // 各档叫什么：从 /api/price_levels 的 name 取

    /**
     * The theme is loaded before any view is built, so the Ui colours used below are already set.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadTheme(this);
        Ui.paintSystemBars(this);
        Ui.installCrashGuard(this);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.bg);

        root.addView(PageKit.header(this, "商品管理"));
        kw = Ui.input(this, "搜商品名 / 规格 / 条码", 14);
        root.addView(kw, Ui.lpm(this, -1, -2, 16, 8, 16, 4));
        // Every edit to the search box repaints the whole list from the cached array. No request
        // is made.
        kw.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int c,int d2){} public void onTextChanged(CharSequence s,int a,int c,int d2){}
            public void afterTextChanged(Editable s){ paint(); }
        });

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout holder = new LinearLayout(this); holder.setOrientation(LinearLayout.VERTICAL);
        holder.setPadding(Ui.dp(this,16), Ui.dp(this,4), Ui.dp(this,16), Ui.dp(this,24));
        // Created here, before load runs, so buildChips always has a container. buildChips still
        // returns early if this is null.
        chipRow = new LinearLayout(this);   // 分类胶囊行（buildChips 填）
        chipRow.setOrientation(LinearLayout.HORIZONTAL);
        holder.addView(chipRow, Ui.lpm(this, -1, -2, 0, Ui.dp(this,4), 0, Ui.dp(this,6)));
        holder.addView(listBox);
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.addView(holder, Ui.lp(-1,-2));

        // 「＋ 新增商品」固定悬浮在右下（不随列表滚动），始终可见可点
        FrameLayout frame = new FrameLayout(this);
        frame.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        TextView fabAdd = new TextView(this);
        fabAdd.setText("＋ 新增商品"); fabAdd.setTextColor(Color.WHITE);
        fabAdd.setTextSize(14); fabAdd.setTypeface(Typeface.DEFAULT_BOLD); fabAdd.setGravity(Gravity.CENTER);
        fabAdd.setBackground(Ui.card(this, Ui.brand, 99));
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(-2, Ui.dp(this,44), Gravity.RIGHT | Gravity.BOTTOM);
        flp.setMargins(0, 0, Ui.dp(this,16), Ui.dp(this,16));
        fabAdd.setPadding(Ui.dp(this,18), 0, Ui.dp(this,18), 0);
        fabAdd.setLayoutParams(flp);
        // Passing null opens the form in "new product" mode.
        fabAdd.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ editForm(null); } });
        frame.addView(fabAdd);
        root.addView(frame, Ui.lp(-1, 0, 1));

        // Runs after setContentView, because the load callbacks repaint listBox and chipRow.
        // loadCats is not called here; load triggers it.
        setContentView(root); load(); loadLv();
    }

    private void load() {
        Api.get(this, "/api/products", new Api.Cb(){
            // A missing "items" array counts as an empty list, so paint shows the empty-state
            // text. Categories reload after every product reload, including those after a save or
            // delete.
            public void ok(JSONObject res){ products = res.optJSONArray("items")==null? new JSONArray() : res.optJSONArray("items"); paint(); loadCats(); }
            // Failures, including an expired session, go through toastErr.
            public void err(String m){ toastErr(m); }
        });
    }

    // 商品价档数 + 各档名字 = 后端 /api/price_levels
    private void loadLv() {
        // Changes the price-level settings only when the server returns a non-empty list. Errors
        // are ignored, keeping the defaults or earlier values.
        Api.get(this, "/api/price_levels", new Api.Cb(){
            public void ok(JSONObject res){
                JSONArray a = res.optJSONArray("items");
                if(a!=null && a.length()>0){
                    // Clamped to 1..5. For example, 7 levels gives 5 price fields, and 2 levels
                    // gives 2.
                    lvCount = Math.max(1, Math.min(5, a.length()));
                    lvNames.clear();
                    // A null entry still adds "", so each name stays at the same index as its
                    // level.
                    for(int i=0;i<a.length() && i<5;i++){ JSONObject o=a.optJSONObject(i); lvNames.add(o==null?"":o.optString("name","")); }
                }
            }
            public void err(String m){}
        });
    }
    // 取第 i 档名字：有就用后端给的，没就兜默认
    private String lvName(int i, String def){ return (i<lvNames.size() && !lvNames.get(i).isEmpty()) ? lvNames.get(i) : def; }

    private LinearLayout chipRow;          // 分类筛选胶囊行（容器，内容由 buildChips 重画）
    // 重拼分类胶囊条：[全部, 各分类...]，不足2项不显示。点胶囊=按该分类过滤列表。
    private void buildChips() {
        if (chipRow == null) return;
        chipRow.removeAllViews();
        List<String> show = new ArrayList<String>(); show.add("全部");
        for (String c : cats) if (!c.isEmpty()) show.add(c);
        // The row was already cleared above, so with no named categories the chip row stays empty.
        if (show.size() <= 1) return;       // 只有一个"全部"就不显示（还没分类）
        for (final String t : show) {
            // An empty filterCat highlights "全部". Otherwise only the chip whose text equals
            // filterCat is highlighted.
            final boolean on = t.equals(filterCat) || ("全部".equals(t) && filterCat.isEmpty());
            TextView ch = Ui.text(this, t, 12.5f, on ? Color.WHITE : Ui.ink2, true);
            ch.setBackground(Ui.card(this, on ? Ui.brand : Ui.surface2, 99));
            ch.setPadding(Ui.dp(this,13), Ui.dp(this,7), Ui.dp(this,13), Ui.dp(this,7));
            ch.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
                filterCat = "全部".equals(t) ? "" : t;      // "全部"=清掉筛选
                buildChips(); paint();                      // 重画高亮 + 重画列表
            }});
            LinearLayout.LayoutParams lp = Ui.lp(-2,-2); lp.setMargins(0,0,Ui.dp(this,7),0);
            chipRow.addView(ch, lp);
        }
    }
    // 分类 = /api/categories
    private void loadCats() {
        // Accepts the array under "items" or, failing that, "cats". On error the old categories
        // and material flags are kept.
        Api.get(this, "/api/categories", new Api.Cb(){
            public void ok(JSONObject res){
                JSONArray a = res.optJSONArray("items"); if(a==null) a = res.optJSONArray("cats");
                // Both collections are cleared before refilling, so a category no longer flagged
                // as material drops out of matCats.
                cats.clear(); matCats.clear();
                if(a!=null) for(int i=0;i<a.length();i++){
                    JSONObject o=a.optJSONObject(i); if(o==null) continue;
                    cats.add(o.optString("name",""));
                    // A category counts as material only when is_material is exactly 1.
                    if(o.optInt("is_material",0)==1) matCats.add(o.optString("name",""));   // 记下标为材料的分类
                }
                buildChips();                        // 有了分类 → 重画胶囊条
            }
            public void err(String m){}
        });
    }
    /**
     * Rebuilds every row from products each time. A product must pass the category filter first
     * and then the keyword filter. n counts the rows shown.
     */
    private void paint() {
        listBox.removeAllViews();
        // Matching ignores case. The query is trimmed and lowercased, then looked for inside name,
        // spec and barcode joined by spaces. For example, "500G" matches spec "500g/袋".
        String q = kw.getText().toString().trim().toLowerCase();
        int n = 0;
        for (int i=0;i<products.length();i++) {
            final JSONObject p = products.optJSONObject(i); if (p==null) continue;
            if (!filterCat.isEmpty() && !p.optString("category","").equals(filterCat)) continue;   // 分类筛选
            String blob = (p.optString("name")+" "+p.optString("spec")+" "+p.optString("barcode")).toLowerCase();
            if (q.length()>0 && !blob.contains(q)) continue;
            n++;
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(Ui.card(this, Ui.surface, 16));
            row.setPadding(Ui.dp(this,14), Ui.dp(this,12), Ui.dp(this,14), Ui.dp(this,12));

            LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
            TextView nm = Ui.text(this, p.optString("name","?"), 15, Ui.ink, true); nm.setLayoutParams(Ui.lp(0,-2,1));
            // The header price is always sale_price, formatted with Ui.money.
            TextView pr = Ui.text(this, "¥"+Ui.money(p.optDouble("sale_price",0))+"/"+p.optString("unit",""), 14, Ui.brand, true);
            head.addView(nm);
            // The badge count is the length of combo_items, or 0 when the array is missing.
            if(p.optInt("is_combo",0)==1){   // 组合装角标：显示里面几样
                TextView cb = Ui.text(this, "组合装 "+(p.optJSONArray("combo_items")==null?0:p.optJSONArray("combo_items").length())+" 样", 11, Color.WHITE, true);
                cb.setBackground(Ui.card(this, Ui.green, 8)); cb.setPadding(Ui.dp(this,8), Ui.dp(this,3), Ui.dp(this,8), Ui.dp(this,3));
                LinearLayout.LayoutParams cbl = Ui.lp(-2,-2); cbl.setMargins(0,0,Ui.dp(this,6),0); head.addView(cb, cbl);
            }
            head.addView(pr); row.addView(head);

            StringBuilder sub = new StringBuilder();
            if (!p.optString("spec").isEmpty()) sub.append(p.optString("spec")).append(" · ");
            if (!p.optString("category").isEmpty()) sub.append(p.optString("category")).append(" · ");
            // Only the second price level appears in the subtitle, and only when it is above 0,
            // whatever lvCount is.
            if (p.optDouble("price2",0) > 0) sub.append("档2 ¥").append(Ui.money(p.optDouble("price2",0))).append(" ");
            // The secondary unit appears only for a ratio above 1, e.g. "副单位 箱×12".
            if (p.optDouble("alt_ratio",0) > 1) sub.append("副单位 ").append(p.optString("alt_unit","")).append("×").append(Ui.qty(p.optDouble("alt_ratio",0)));
            // When there is no spec, category, price2 or ratio, the subtitle becomes a tap hint
            // instead of an empty line.
            if (sub.length()==0) sub.append("点按编辑");
            TextView sb = Ui.text(this, sub.toString(), 12, Ui.sub, false); sb.setPadding(0,Ui.dp(this,4),0,0); row.addView(sb);

            // The row hands its own JSONObject to editForm, so the form starts from the cached
            // values.
            row.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ editForm(p); }});
            listBox.addView(row, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this,8)));
        }
        if (n==0) {
            // 「新增商品」悬浮在右下，这里只留空态文案
            TextView emp = Ui.text(this, "没有匹配的商品，点右下角新增", 13.5f, Ui.faint, false); emp.setGravity(Gravity.CENTER);
            emp.setPadding(0, Ui.dp(this,60), 0, 0); listBox.addView(emp);
        }
    }

    // 新增/编辑商品（ex 为 null = 新增）
    private void editForm(final JSONObject ex) {
        // Builds the whole form as local views. Values that listeners must change are kept in
        // one-element arrays, because anonymous classes can only capture effectively final locals.
        final boolean isEdit = ex != null;
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(Ui.dp(this,20), Ui.dp(this,10), Ui.dp(this,20), Ui.dp(this,4));
        final EditText inName = Ui.input(this, "商品名", 15); inName.setText(isEdit? ex.optString("name"):"");
        PageKit.label(this, box, "商品名称 *"); box.addView(inName, Ui.lpm(this,-1,-2,0,0,0,Ui.dp(this,8)));
        final EditText inSpec = Ui.input(this, "如 500g/袋", 14); inSpec.setText(isEdit? ex.optString("spec"):"");
        PageKit.label(this, box, "规格"); box.addView(inSpec, Ui.lpm(this,-1,-2,0,0,0,Ui.dp(this,8)));

        // 最小单位 / 分类 用下拉选择
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout uc = new LinearLayout(this); uc.setOrientation(LinearLayout.VERTICAL); uc.setLayoutParams(Ui.lp(0,-2,1));
        final LinearLayout cc = new LinearLayout(this); cc.setOrientation(LinearLayout.VERTICAL); cc.setLayoutParams(Ui.lp(0,-2,1)); cc.setPadding(Ui.dp(this,10),0,0,0);
        // Fixed unit choices. An existing product's unit outside this list is still shown as the
        // current value until another is picked.
        final String[] units = {"袋","箱","瓶","罐","盒","个","斤","公斤"};
        final String[] unitVal = new String[]{ isEdit? ex.optString("unit","袋"):"袋" };
        final TextView unitBtn = new TextView(this); unitBtn.setText(unitVal[0]); unitBtn.setTextSize(14); unitBtn.setTextColor(Ui.ink);
        unitBtn.setGravity(Gravity.CENTER_VERTICAL); unitBtn.setBackground(Ui.strokeCard(this, Ui.surface2, 10));
        unitBtn.setPadding(Ui.dp(this,12), Ui.dp(this,11), Ui.dp(this,12), Ui.dp(this,11));
        unitBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            PageKit.optionDialog(ProductsActivity.this, "选择单位", Arrays.asList(units), unitVal[0], new PageKit.PickCb(){
                public void got(String t){ unitVal[0]=t; unitBtn.setText(t); }});
        }});
        uc.addView(Ui.text(this,"最小单位",12,Ui.sub,false)); uc.addView(unitBtn);
        // A new product starts in "在售商品". An edited product with no category shows "选分类" but still
        // holds "".
        final String[] catVal = new String[]{ isEdit? ex.optString("category",""):"在售商品" };
        // Holder for the combo panel. The panel is created further down, but the category picker's
        // listener needs to reach it.
        final View[] combo = new View[1];   // 组合装面板（分类是材料时整块隐藏）
        final TextView catBtn = new TextView(this); catBtn.setText(catVal[0].isEmpty()?"选分类":catVal[0]);
        catBtn.setTextSize(14); catBtn.setTextColor(Ui.ink); catBtn.setGravity(Gravity.CENTER_VERTICAL);
        catBtn.setBackground(Ui.strokeCard(this, Ui.surface2, 10));
        catBtn.setPadding(Ui.dp(this,12), Ui.dp(this,11), Ui.dp(this,12), Ui.dp(this,11));
        catBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            // With no categories loaded, the default name is added to the shared cats list so the
            // picker is never empty.
            if(cats.isEmpty()) cats.add("在售商品");
            PageKit.optionDialog(ProductsActivity.this, "选择分类", cats, catVal[0], new PageKit.PickCb(){
                // Choosing a material category hides the whole combo panel; any other category
                // shows it.
                public void got(String t){ catVal[0]=t; catBtn.setText(t); if(combo[0]!=null) combo[0].setVisibility(isMatName(t)?View.GONE:View.VISIBLE); }});   // 分类是材料 → 组合装藏起来
        }});
        cc.addView(Ui.text(this,"分类",12,Ui.sub,false)); cc.addView(catBtn);
        row.addView(uc); row.addView(cc); box.addView(row);

        // ── 组合装面板 ──
        final LinearLayout comboWrap = new LinearLayout(this); comboWrap.setOrientation(LinearLayout.VERTICAL);   // 组合面板容器（分类是材料时整个藏掉）
        combo[0] = comboWrap;
        // Starts on only when editing a product flagged is_combo = 1.
        final boolean[] comboOn = { isEdit && ex.optInt("is_combo",0)==1 };
        // 每条 {product_id, name, qty}（qty 编辑后存输入框文本）
        final ArrayList<JSONObject> comboItems = new ArrayList<JSONObject>();
        // Existing entries are loaded only for products already flagged as combos, as copies, so a
        // cancelled edit leaves the product as stored. Null array elements are skipped.
        if (comboOn[0]) { JSONArray cit = ex.optJSONArray("combo_items"); if(cit!=null) for(int i=0;i<cit.length();i++){ JSONObject x=cit.optJSONObject(i); if(x!=null) try{ comboItems.add(new JSONObject(x.toString())); }catch(Exception e){} } }
        PageKit.label(this, comboWrap, "组合装（勾上＝卖一套自动扣里面几样，自己不占库存）");
        final TextView comboBtn = new TextView(this);
        paintComboToggle(comboBtn, comboOn[0]);
        final LinearLayout comboBox = new LinearLayout(this); comboBox.setOrientation(LinearLayout.VERTICAL);
        // Filled in after the add and switch listeners are created. Those listeners check for null
        // before running it.
        final Runnable[] paintCombo = new Runnable[1];
        comboBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            // Turning the switch off only hides the rows. comboItems is kept, so turning it back
            // on shows the same entries.
            comboOn[0] = !comboOn[0];
            paintComboToggle(comboBtn, comboOn[0]);
            comboBox.setVisibility(comboOn[0]? View.VISIBLE : View.GONE);
        }});
        comboWrap.addView(comboBtn);
        comboBox.setVisibility(comboOn[0]? View.VISIBLE : View.GONE);
        comboWrap.addView(comboBox);
        TextView addCombo = Ui.text(this, "＋ 加一样（选商品）", 13.5f, Ui.brand, true);
        addCombo.setPadding(Ui.dp(this,4), Ui.dp(this,8), 0, Ui.dp(this,4));
        addCombo.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            // 选组合里的商品：排除组合装本身
            PageKit.pickDialog(ProductsActivity.this, "选组合里的商品", "搜商品名", new PageKit.RowFill(){
                public void fill(final LinearLayout rows, String q2){
                    rows.removeAllViews();
                    for(int i=0;i<products.length() && rows.getChildCount()<40;i++){
                        JSONObject pr=products.optJSONObject(i); if(pr==null) continue; if(pr.optInt("is_combo",0)==1) continue;
                        final String nm=pr.optString("name","");
                        if(!q2.isEmpty() && !nm.contains(q2)) continue;
                        PageKit.dlgRow(ProductsActivity.this, rows, nm, new View.OnClickListener(){ public void onClick(View x){
                            // A new entry starts with qty 1. Picking the same product twice adds
                            // two separate entries.
                            JSONObject it=new JSONObject(); try{ it.put("product_id", pr.optInt("id")); it.put("name", nm); it.put("qty", 1); }catch(Exception e){}
                            comboItems.add(it); if(paintCombo[0]!=null) paintCombo[0].run();
                        }});
                    }
                }});
        }});
        comboWrap.addView(addCombo);
        // Redraws every combo row from comboItems. Each row's idx is fixed at draw time, which is
        // why every removal triggers a full redraw.
        paintCombo[0] = new Runnable(){ public void run(){
            comboBox.removeAllViews();
            for(int i=0;i<comboItems.size();i++){
                final JSONObject it=comboItems.get(i); final int idx=i;
                LinearLayout line=new LinearLayout(ProductsActivity.this); line.setGravity(Gravity.CENTER_VERTICAL);
                // When an entry has no name, it is labelled by product_id, e.g. "7 号商品".
                TextView nm=Ui.text(ProductsActivity.this, it.optString("name", it.optInt("product_id",0)+" 号商品"), 13.5f, Ui.ink, false);
                nm.setLayoutParams(Ui.lp(0,-2,1)); nm.setPadding(Ui.dp(ProductsActivity.this,8),Ui.dp(ProductsActivity.this,8),0,0);
                nm.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
                    PageKit.pickDialog(ProductsActivity.this, "换成哪个商品？", "搜商品名", new PageKit.RowFill(){
                        public void fill(final LinearLayout rows, String q2){
                            rows.removeAllViews();
                            for(int i=0;i<products.length() && rows.getChildCount()<40;i++){
                                JSONObject pr=products.optJSONObject(i); if(pr==null) continue; if(pr.optInt("is_combo",0)==1) continue;
                                final String nm2=pr.optString("name",""); if(!q2.isEmpty() && !nm2.contains(q2)) continue;
                                PageKit.dlgRow(ProductsActivity.this, rows, nm2, new View.OnClickListener(){ public void onClick(View x){
                                    // Swapping the product keeps the entry's current qty.
                                    try{ it.put("product_id", pr.optInt("id")); it.put("name", nm2); }catch(Exception e){}
                                    if(paintCombo[0]!=null) paintCombo[0].run();
                                }});
                            }
                        }});
                }});
                EditText q=Ui.input(ProductsActivity.this,"几个",13); q.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // qty may be the number 1 or text typed earlier. optString turns either into the
                // field's text.
                q.setText(it.optString("qty","1")); q.setLayoutParams(Ui.lp(Ui.dp(ProductsActivity.this,76),-2));
                q.addTextChangedListener(new TextWatcher(){
                    public void beforeTextChanged(CharSequence s,int a,int c,int d2){} public void onTextChanged(CharSequence s,int a,int c,int d2){}
                    // Each keystroke stores the raw text. It is converted to a number only at save
                    // time.
                    public void afterTextChanged(Editable s){ try{ it.put("qty", s.toString()); }catch(Exception e){} }});
                TextView del=Ui.text(ProductsActivity.this,"删",13,Ui.red,true); del.setPadding(Ui.dp(ProductsActivity.this,10),0,Ui.dp(ProductsActivity.this,4),0);
                del.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ comboItems.remove(idx); if(paintCombo[0]!=null) paintCombo[0].run(); }});
                line.addView(nm); line.addView(q); line.addView(del);
                comboBox.addView(line, Ui.lpm(ProductsActivity.this,-1,-2,0,0,0,Ui.dp(ProductsActivity.this,5)));
            }
        }};
        // Draws the rows loaded from an existing combo before the dialog opens.
        paintCombo[0].run();
        // Initial visibility follows the starting category in the same way the category picker
        // does.
        comboWrap.setVisibility(isMatName(catVal[0])? View.GONE : View.VISIBLE);   // 分类是材料 → 组合装面板直接藏起来
        box.addView(comboWrap);

        // 各档价格
        final EditText[] priceFields = new EditText[lvCount]; priceFields[0] = Ui.input(this, lvName(0,"默认零售价"), 15); priceFields[0].setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // num shows whole numbers without a decimal point, e.g. 12.0 shows as "12".
        priceFields[0].setText(isEdit? num(ex.optDouble("sale_price",0)) : "");
        PageKit.label(this, box, "档1价（"+lvName(0,"默认零售价")+"）*"); box.addView(priceFields[0], Ui.lpm(this,-1,-2,0,0,0,Ui.dp(this,8)));
        // 档2..lvCount 两列一行；档名=后端返的；凑不成一对的单独一行
        for(int i=1;i<lvCount;i+=2){
            int a1=i+1, a2=i+2;
            EditText e1 = Ui.input(this, "档"+a1+"价（"+lvName(i,"档"+a1)+"）", 14); e1.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
            e1.setText(isEdit? num(ex.optDouble("price"+a1,0)) : ""); priceFields[i] = e1;
            LinearLayout priceRow = new LinearLayout(this); priceRow.setOrientation(LinearLayout.HORIZONTAL);
            e1.setLayoutParams(Ui.lp(0,-2,1));
            if(a2<=lvCount){
                EditText e2 = Ui.input(this, "档"+a2+"价（"+lvName(i+1,"档"+a2)+"）", 14); e2.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                e2.setText(isEdit? num(ex.optDouble("price"+a2,0)) : ""); priceFields[i+1] = e2;
                e2.setLayoutParams(Ui.lp(0,-2,1)); ((LinearLayout.LayoutParams)e2.getLayoutParams()).setMargins(Ui.dp(this,10),0,0,0);
                priceRow.addView(e2);
            }
            // e1 is inserted at index 0, so it sits left of e2 even though it is added after it.
            priceRow.addView(e1,0);
            PageKit.label(this, box, a2<=lvCount ? "档"+a1+" / 档"+a2+" 价（"+lvName(i,"档"+a1)+" / "+lvName(i+1,"档"+a2)+"）" : "档"+a1+" 价（"+lvName(i,"档"+a1)+"，可不填）");
            box.addView(priceRow);
        }

        // 条码 / 安全库存
        final EditText inBc = Ui.input(this, "扫码枪可扫的条码", 14); inBc.setText(isEdit? ex.optString("barcode"):"");
        final EditText inMin = Ui.input(this, "低于提醒", 14); inMin.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        inMin.setText(isEdit? num(ex.optDouble("min_stock",0)) : "");
        LinearLayout barcodeRow = new LinearLayout(this); barcodeRow.setOrientation(LinearLayout.HORIZONTAL);
        inBc.setLayoutParams(Ui.lp(0,-2,1)); inMin.setLayoutParams(Ui.lp(0,-2,1)); ((LinearLayout.LayoutParams)inMin.getLayoutParams()).setMargins(Ui.dp(this,10),0,0,0);
        barcodeRow.addView(inBc); barcodeRow.addView(inMin);
        PageKit.label(this, box, "条码 / 安全库存"); box.addView(barcodeRow);

        // 副单位 / 换算比（1 副单位 = N 最小单位）
        final EditText inAU = Ui.input(this, "如 箱", 14); inAU.setText(isEdit? ex.optString("alt_unit"):"");
        final EditText inAR = Ui.input(this, "如 12（1箱=12袋）", 14); inAR.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The ratio and, below, the shelf life are filled only when above 0. A stored 0 shows as
        // an empty field, not "0".
        inAR.setText(isEdit && ex.optDouble("alt_ratio",0) > 0 ? num(ex.optDouble("alt_ratio",0)) : "");
        LinearLayout altUnitRow = new LinearLayout(this); altUnitRow.setOrientation(LinearLayout.HORIZONTAL);
        inAU.setLayoutParams(Ui.lp(0,-2,1)); inAR.setLayoutParams(Ui.lp(0,-2,1)); ((LinearLayout.LayoutParams)inAR.getLayoutParams()).setMargins(Ui.dp(this,10),0,0,0);
        altUnitRow.addView(inAU); altUnitRow.addView(inAR);
        PageKit.label(this, box, "副单位 / 换算比（开单按箱点）"); box.addView(altUnitRow);

        // 保质期 + 备注（一行两个）
        final EditText inShelf = Ui.input(this, "如 180 天", 14); inShelf.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        inShelf.setText(isEdit && ex.optDouble("shelf_days",0)>0 ? num(ex.optDouble("shelf_days",0)) : "");
        final EditText inNote = Ui.input(this, "可不填", 14); inNote.setText(isEdit? ex.optString("note"):"");
        LinearLayout shelfRow = new LinearLayout(this); shelfRow.setOrientation(LinearLayout.HORIZONTAL);
        inShelf.setLayoutParams(Ui.lp(0,-2,1)); inNote.setLayoutParams(Ui.lp(0,-2,1)); ((LinearLayout.LayoutParams)inNote.getLayoutParams()).setMargins(Ui.dp(this,10),0,0,0);
        shelfRow.addView(inShelf); shelfRow.addView(inNote);
        PageKit.label(this, box, "保质期（天）/ 备注"); box.addView(shelfRow);

        // The save button gets a null listener here, and the real one is attached after show().
        // Attached that way, it does not close the dialog by itself, so a failed check leaves the
        // form open.
        AlertDialog.Builder db = new AlertDialog.Builder(this).setTitle(isEdit? "编辑商品 · "+ex.optString("name") : "新增商品")
                .setView(PageKit.dlgView(this, box)).setPositiveButton("保存", null).setNegativeButton("取消", null);
        // Only edits get a delete button. It closes this dialog and asks for confirmation
        // separately.
        if (isEdit) db.setNeutralButton("删除", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int w){ confirmDelete(ex); }});
        final AlertDialog dlg = db.create(); dlg.show();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            final String name = inName.getText().toString().trim();
            // A name is the only field checked before posting.
            if (name.isEmpty()) { Toast.makeText(ProductsActivity.this,"商品名称要填",Toast.LENGTH_SHORT).show(); return; }
            JSONObject b = new JSONObject();
            try {
                // Adds and edits post to the same endpoint. Only the presence of id marks an edit.
                if (isEdit) b.put("id", ex.optInt("id"));
                b.put("name", name); b.put("spec", inSpec.getText().toString().trim()); b.put("unit", unitVal[0]); b.put("category", catVal[0]);
                // Prices that are blank or not numbers are sent as 0, because parse returns 0 for
                // them.
                b.put("sale_price", parse(priceFields[0].getText().toString()));
                // Writes price2..priceN for the number of fields actually built.
                for(int i=1;i<priceFields.length;i++) b.put("price"+(i+1), parse(priceFields[i].getText().toString()));   // 各档回写
                b.put("barcode", inBc.getText().toString().trim());
                b.put("min_stock", parse(inMin.getText().toString()));
                b.put("alt_unit", inAU.getText().toString().trim()); b.put("alt_ratio", parse(inAR.getText().toString()));
                b.put("shelf_days", parse(inShelf.getText().toString()));
                b.put("note", inNote.getText().toString().trim());
                // A material category forces is_combo to 0 even when the switch is on.
                boolean cOn = comboOn[0] && !isMatName(catVal[0]);   // 分类是材料时组合装强制关掉
                JSONArray arr = new JSONArray();
                if (cOn) {
                    for(JSONObject x: comboItems){
                        // qty may be a number or typed text, so it is converted to a string before
                        // parsing. For example, "2.5" gives 2.5, and "" gives 0 and the entry is
                        // dropped.
                        double q0 = parse(String.valueOf(x.opt("qty")));
                        // Keeps only entries with a product_id above 0 and a qty above 0, and
                        // sends just those two fields.
                        if(x.optInt("product_id",0)>0 && q0>0){ JSONObject y=new JSONObject(); try{ y.put("product_id", x.optInt("product_id")); y.put("qty", q0); arr.put(y); }catch(Exception e){} }
                    }
                    // 勾了组合装却一样都没选上 → 不提交
                    if (arr.length()==0) { Toast.makeText(ProductsActivity.this,"勾了组合装但里面还没加东西——点「＋ 加一样」把商品选进来",Toast.LENGTH_LONG).show(); return; }
                }
                // A non-combo product is sent with an empty combo_items array.
                b.put("is_combo", cOn?1:0); b.put("combo_items", arr);
            } catch (Exception e) {}
            Api.post(ProductsActivity.this, "/api/products", b, new Api.Cb(){
                // The dialog closes only on success. On error it stays open with the entered
                // values.
                public void ok(JSONObject res){ Toast.makeText(ProductsActivity.this,"已保存",Toast.LENGTH_SHORT).show(); dlg.dismiss(); load(); }
                public void err(String m){ toastErr(m); }
            });
        }});
    }
    /**
     * Sends only the product id. On success the list reloads. A server refusal, such as a product
     * that already has purchase records, is shown through toastErr.
     */
    private void confirmDelete(final JSONObject ex) {
        new AlertDialog.Builder(this).setTitle("删除商品")
            .setMessage("确定删除「"+ex.optString("name")+"」？已有进货记录的商品删不掉。")
            .setPositiveButton("删除", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int w){
                JSONObject b=new JSONObject(); try{ b.put("id", ex.optInt("id")); }catch(Exception e){}
                Api.post(ProductsActivity.this,"/api/products/delete",b,new Api.Cb(){
                    public void ok(JSONObject res){ Toast.makeText(ProductsActivity.this,"已删除",Toast.LENGTH_SHORT).show(); load(); }
                    public void err(String m){ toastErr(m); }
                });
            }}).setNegativeButton("取消", null).show();
    }
    // 组合装开关钮样式：on=绿字＋实心点，off=灰字空心点
    private void paintComboToggle(TextView b, boolean on){
        b.setText(on ? "● 这是组合装（点一下取消）" : "○ 不是组合装（点一下勾上）");
        b.setTextSize(13.5f); b.setTextColor(on ? Ui.green : Ui.faint);
        b.setBackground(Ui.strokeCard(this, Ui.surface2, 10));
        b.setPadding(Ui.dp(this,12), Ui.dp(this,11), Ui.dp(this,12), Ui.dp(this,11));
    }

    // 分类是不是材料类：优先按后端 is_material 标记，没有标记就按名字关键词兜底
    private boolean isMatName(String n){
        if(n==null || n.isEmpty()) return false;
        if(!matCats.isEmpty()) return matCats.contains(n);
        return n.contains("原料")||n.contains("调料")||n.contains("包材")||n.contains("包装")||n.contains("辅料")||n.contains("香料");
    }

    /**
     * Blank or unparsable text gives 0. Callers treat 0 as "not set".
     */
    private double parse(String s){ try{ return Double.parseDouble(s.trim()); }catch(Exception e){ return 0; } }
    // 数字转输入框文本：整数不带小数点
    private String num(double d){ return (d==Math.floor(d) && Math.abs(d) < 1E9) ? String.valueOf((long)d) : String.valueOf(d); }
    /**
     * The "__EXPIRED__" message opens LoginActivity and closes this screen. Any other message is
     * shown as a long toast.
     */
    private void toastErr(String m){ if("__EXPIRED__".equals(m)){ startActivity(new Intent(this,LoginActivity.class)); finish(); } else Toast.makeText(this,m,Toast.LENGTH_LONG).show(); }
}
