/*
 * Builds the native home screen entirely in code: an orange title band, a card of today's figures,
 * a three-column grid of shortcut tiles and a bottom link. Every tile and the link open
 * WebViewActivity with a relative page path and a scan flag. The card's text views are kept in
 * fields so that refreshStats can fill them each time the screen resumes. It reads a saved user
 * and token, fetches the dashboard JSON on a background thread, and writes the formatted numbers
 * back on the UI thread.
 */
package com.garvirix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 进销存首页（原生界面）
 * ① 顶部标题区（橙底 + 白字 + 图标）
 * ② 今日数据总览卡（今日销售 / 本月毛利 / 应收未收 / 临期批次）
 * ③ 常用功能网格，每格点进 WebView
 * ④ 底部「完整网页版」入口，打开 dashboard
 */
public class HomeActivity extends Activity {

    /**
     * Prefix for the dashboard API request made in refreshStats; the tile paths are passed to
     * WebViewActivity as they are, without it.
     */
    private String base;
    /**
     * Opened in onCreate before the first onResume, so refreshStats can always read the saved
     * "user" and "token" keys from it.
     */
    private SharedPreferences sp;
    /**
     * Created in onCreate and rewritten by refreshStats; tvNum0 to tvNum3 are the value views
     * returned by cell, not the label views.
     */
    private TextView tvStUser, tvNum0, tvNum1, tvNum2, tvNum3;

    // 常用功能格子：图标、名称、网页路径、是否扫码（"1" 为扫码）
    private static final String[][] TILES = {
        {"🧾","开单","m?tab=sale","0"}, {"📷","扫码开单","m?tab=sale&scan=1","1"}, {"📦","库存","m?tab=stock","0"},
        {"🏠","首页","m","0"}, {"🛒","采购入库","purchase","0"}, {"🥜","商品","products","0"},
        {"🏭","生产","production","0"}, {"📊","经营报表","report","0"}, {"⚙️","全部功能","dashboard","0"},
    };

    private static final int ORANGE=0xFFB8661F;  // 顶部标题区底色
    /**
     * Main text colour, used for the card values and the tile icons.
     */
    private static final int INK=0xFF1E2432;
    /**
     * Secondary text colour for the status line and the card labels.
     */
    private static final int GRAY=0xFF8A919C;
    private static final int PAGEBG=0xFFF4F6FA;  // 整页基础底色

    @Override
    protected void onCreate(Bundle b){
        super.onCreate(b);
        sp=getSharedPreferences("jxc",MODE_PRIVATE);
        base=Api.server(this);
        ScrollView scroll=new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(PAGEBG);
        LinearLayout page=new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(PAGEBG);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the page is full width and as tall as
        // its content.
        scroll.addView(page,new FrameLayout.LayoutParams(-1,-2));

        // ===== ① 顶部标题区：橙底 + 白字，下沿圆角 =====
        LinearLayout hero=new LinearLayout(this);
        hero.setOrientation(LinearLayout.HORIZONTAL);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        hero.setPadding(dp(18),dp(46),dp(18),dp(22));
        GradientDrawable hg=new GradientDrawable();
        hg.setColor(ORANGE);
        // The radii come in x,y pairs in the order top-left, top-right, bottom-right, bottom-left,
        // so only the two bottom corners are rounded.
        hg.setCornerRadii(new float[]{0,0,0,0, dp(24),dp(24),dp(24),dp(24)});
        hero.setBackground(hg);

        // logo
        ImageView logo=new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        LinearLayout.LayoutParams llogo=new LinearLayout.LayoutParams(dp(46),dp(46));
        llogo.rightMargin=dp(12);
        hero.addView(logo,llogo);

        LinearLayout cap=new LinearLayout(this);
        cap.setOrientation(LinearLayout.VERTICAL);
        TextView cap1=tv("示例进销存",19,0xFFFFFFFF,true);
        TextView cap2=tv("鲜烤花生 · 智慧进销存",12,0xFFFFE2C4,false);
        cap.addView(cap1); cap.addView(cap2,new LinearLayout.LayoutParams(-2,-2));
        // A width of 0 with weight 1 lets the caption column take all the width left after the
        // 46dp logo and its margin.
        hero.addView(cap,new LinearLayout.LayoutParams(0,-2,1));

        page.addView(hero,new LinearLayout.LayoutParams(-1,-2));

        // ===== ② 今日数据总览卡（白底卡，压在标题区下沿，悬浮）=====
        LinearLayout stat=new LinearLayout(this);
        stat.setOrientation(LinearLayout.VERTICAL);
        stat.setBackground(cardBg(0xFFFFFFFF,16));
        stat.setPadding(dp(14),dp(14),dp(14),dp(12));
        LinearLayout.LayoutParams lstat=new LinearLayout.LayoutParams(-1,-2);
        // The negative top margin pulls the card 16dp up so that it overlaps the rounded lower
        // edge of the title band.
        lstat.setMargins(dp(14),dp(-16),dp(14),0);
        stat.setElevation(dp(2));
        tvStUser=tv("正在读取今日数据…",12,GRAY,false);
        stat.addView(tvStUser,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout r1=new LinearLayout(this); r1.setOrientation(LinearLayout.HORIZONTAL);
        // Each cell gets weight 1, so the two cells split a row evenly.
        tvNum0=cell(r1,"今日销售","—");
        tvNum1=cell(r1,"本月毛利","—");
        stat.addView(r1,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout r2=new LinearLayout(this); r2.setOrientation(LinearLayout.HORIZONTAL);
        tvNum2=cell(r2,"应收未收","—");
        tvNum3=cell(r2,"临期批次","—");
        stat.addView(r2,new LinearLayout.LayoutParams(-1,-2));
        page.addView(stat,lstat);

        // ===== ③ 常用功能（原生网格，每行 3 个）=====
        TextView sec=tv("常用功能",13,0xFF5F6672,true);
        LinearLayout.LayoutParams lsec=new LinearLayout.LayoutParams(-2,-2);
        lsec.setMargins(dp(20),dp(20),0,dp(8));
        page.addView(sec,lsec);
        // The loop steps by three, and the inner bound also checks TILES.length, so a short last
        // row is allowed; with the 9 entries, rows start at 0, 3 and 6.
        for(int i=0;i<TILES.length;i+=3){
            LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            for(int j=i;j<i+3 && j<TILES.length;j++){
                final String[] d=TILES[j];
                row.addView(tile(d[0],d[1],d[2],"1".equals(d[3])));
            }
            LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2);
            rp.setMargins(dp(12),0,dp(12),0);
            page.addView(row,rp);
        }

        // ===== ④ 底部入口：打开完整网页版 =====
        TextView webLink=tv("打开完整网页版（全部 30 多个功能）",14,0xFF4A6CF7,true);
        webLink.setGravity(Gravity.CENTER);
        webLink.setPadding(0,dp(22),0,dp(10));
        webLink.setOnClickListener(new View.OnClickListener(){public void onClick(View v){open("dashboard",false);}});
        page.addView(webLink);

        TextView versionNote=tv("示例进销存 v1.3 · 示例企业",11,0xFFA9AFB9,false);
        versionNote.setGravity(Gravity.CENTER);
        versionNote.setPadding(0,0,0,dp(26));
        page.addView(versionNote);

        setContentView(scroll);
    }

    /**
     * This runs after onCreate and again every time the screen comes back to the front, so the
     * card is refreshed on each return.
     */
    @Override protected void onResume(){ super.onResume(); refreshStats(); }

    // ===== UI 小工具 =====
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+0.5f); }
    private TextView tv(String s,int sp,int color,boolean bold){
        TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if(bold) t.setTypeface(null,Typeface.BOLD);
        return t;
    }
    private GradientDrawable cardBg(int color,int radiusDp){
        GradientDrawable g=new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radiusDp)); return g;
    }
    private TextView cell(LinearLayout parent,String label,String val){
        LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(0,dp(10),0,dp(4));
        TextView big=tv(val,17,INK,true);
        TextView small=tv(label,11,GRAY,false);
        c.addView(big); c.addView(small);
        parent.addView(c,new LinearLayout.LayoutParams(0,-2,1));
        return big;
    }
    /**
     * The tile sets its own layout params (width 0, weight 1), so the row.addView call in onCreate
     * needs none, and the three tiles share a row equally.
     */
    private View tile(String icon,String label,final String page,final boolean scan){
        LinearLayout cellv=new LinearLayout(this); cellv.setOrientation(LinearLayout.VERTICAL);
        cellv.setGravity(Gravity.CENTER); cellv.setPadding(0,dp(15),0,dp(13));
        cellv.setBackground(cardBg(0xFFFFFFFF,14)); cellv.setElevation(dp(1));
        cellv.setClickable(true);
        TextView i=tv(icon,21,INK,false);
        TextView t=tv(label,12,0xFF3A4150,false);
        t.setPadding(0,dp(5),0,0);
        cellv.addView(i); cellv.addView(t);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);
        lp.setMargins(dp(4),dp(4),dp(4),dp(4));
        cellv.setLayoutParams(lp);
        cellv.setOnClickListener(new View.OnClickListener(){public void onClick(View v){open(page,scan);}});
        return cellv;
    }
    /**
     * WebViewActivity receives the relative path under "page" and the boolean under "scan".
     */
    private void open(String page,boolean scan){
        Intent it=new Intent(this,WebViewActivity.class);
        it.putExtra("page",page);
        it.putExtra("scan",scan);
        startActivity(it);
    }

    // ===== 数据刷新：调 /api/dashboard，把数填进统计卡 =====
    private void refreshStats(){
        final String user=sp.getString("user","");
        final String token=sp.getString("token","");
        // With no saved token, no request is made and the card shows dashes again, even if an
        // earlier refresh had filled it.
        if(token.isEmpty()){
            tvStUser.setText("还没登录 · 点「开单」进去登录一次，这里就会显示今日数据");
            tvNum0.setText("—"); tvNum1.setText("—"); tvNum2.setText("—"); tvNum3.setText("—");
            return;
        }
        tvStUser.setText((user.isEmpty()?"":user+" · ")+"正在读取今日数据…");
        // The request runs off the main thread because Android does not allow network I/O on it.
        new Thread(new Runnable(){public void run(){
            String j=null;
            // A failed request shows dashes and a failure line instead of zero figures.
            try{ j=get(base+"/api/dashboard",token); }catch(Exception e){ runOnUiThread(new Runnable(){public void run(){
                tvStUser.setText((user.isEmpty()?"":user+" · ")+"今日数据没读到，稍后再试");
                tvNum0.setText("—"); tvNum1.setText("—"); tvNum2.setText("—"); tvNum3.setText("—");
            }}); return; }
            JSONObject o;
            // A body that is not a JSON object ends the thread, and the status line keeps its
            // "reading" text.
            try{ o=new JSONObject(j==null?"{}":j); }catch(Exception e){ return; }
            final JSONObject od=o;
            // Views may only be changed on the UI thread, so the parsed object is handed back
            // through runOnUiThread.
            runOnUiThread(new Runnable(){public void run(){
                try{
                    // Any missing object or key counts as 0; v is an amount and c is a count of
                    // orders.
                    double ts=od.optJSONObject("today_out")==null?0:od.optJSONObject("today_out").optDouble("v",0);
                    int tc=od.optJSONObject("today_out")==null?0:od.optJSONObject("today_out").optInt("c",0);
                    double mp=od.optJSONObject("month_profit")==null?0:od.optJSONObject("month_profit").optDouble("v",0);
                    double rt=od.optJSONObject("receivable_total")==null?0:od.optJSONObject("receivable_total").optDouble("v",0);
                    // The expiring figure is the length of the array, not a value field.
                    int ex=od.optJSONArray("expiring")==null?0:od.optJSONArray("expiring").length();
                    tvNum0.setText(money(ts));
                    tvNum1.setText(money(mp));
                    tvNum2.setText(money(rt));
                    tvNum3.setText(ex+" 批");
                    // The time shown is when this refresh finished on the device, not a time taken
                    // from the response.
                    tvStUser.setText((user.isEmpty()?"":user+" · ")+"今日 "+tc+" 单 · "+
                        DateFormat.format("MM-dd HH:mm",System.currentTimeMillis()));
                }catch(Exception e){}
            }});
        }}).start();
    }
    /**
     * Amounts of 10000 or more in magnitude are shown in units of ten thousand with one decimal,
     * so 123456 becomes ¥12.3万. Smaller amounts are grouped with no decimals, so 8765.4 becomes
     * ¥8,765. String.format uses the default locale.
     */
    private static String money(double v){
        if(Math.abs(v)>=10000) return "¥"+String.format("%.1f万",v/10000);
        return "¥"+String.format("%,.0f",v);
    }

    /**
     * Sends the token in the X-Token header, with limits of 6 s to connect and 8 s to read, and
     * decodes the body as UTF-8. Lines are joined without newlines, which JSON parsing does not
     * need. A non-2xx status makes getInputStream throw, and the caller shows the failure. The
     * connection is disconnected in finally even when reading fails.
     */
    private static String get(String u,String token) throws Exception{
        HttpURLConnection c=(HttpURLConnection)new URL(u).openConnection();
        c.setConnectTimeout(6000); c.setReadTimeout(8000);
        c.setRequestProperty("X-Token",token);
        try{
            StringBuilder sb=new StringBuilder();
            BufferedReader r=new BufferedReader(new InputStreamReader(c.getInputStream(),"utf-8"));
            String ln; while((ln=r.readLine())!=null) sb.append(ln);
            r.close(); return sb.toString();
        }finally{ c.disconnect(); }
    }
}
