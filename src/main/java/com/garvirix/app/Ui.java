/*
 * Holds the app's light and dark colour palettes as shared static fields, and builds the standard
 * views and drawables from whichever palette is current. loadTheme or applyTheme must run before
 * any builder, because the palette fields are all zero until one of them assigns them. Builders
 * copy colour ints at construction time, so views built earlier keep their old colours after a
 * theme switch. The file also formats numbers and installs a default uncaught-exception handler
 * that logs, uploads and toasts a crash before passing it on to the previous handler.
 */
package com.garvirix.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 公共 UI 工具 —— 「明/暗」双主题的调色板与常用控件构造。
 * 调用 applyTheme(ctx, dark) 切换；所有页面/各 Helper 统一取这里的色值。
 */
public class Ui {
    // ---- 当前生效的调色板 ----
    public static int bg, surface, surface2, surface3;
    public static int ink, ink2, sub, faint, line;
    public static int brand, brandDeep, brandSoft;
    public static int red, green, amber, blue, teal, purple;
    /**
     * This flag and the colour fields are read by paintSystemBars and every builder below; the
     * flag starts true but the colours stay zero until applyTheme runs.
     */
    public static boolean dark = true;

    /** 切换主题并持久化 */
    public static void applyTheme(Context ctx, boolean d) {
        dark = d;
        // The choice is written first so that the next loadTheme restores it instead of following
        // the system mode.
        ctx.getSharedPreferences("jxc", Context.MODE_PRIVATE).edit()
                .putString("native_theme", d ? "dark" : "light").apply();
        if (d) {
            bg = 0xFF0E1116;       // 深石墨墨底
            surface = 0xFF171B23;
            surface2 = 0xFF1D222B;
            surface3 = 0xFF242A34;
            ink = 0xFFEEF1F6;
            ink2 = 0xFFC7CED9;
            sub = 0xFF96A0AE;
            faint = 0xFF6C7686;
            line = 0xFF2A3140;
            brand = 0xFFE08C42;    // 暖橙
            brandDeep = 0xFFF0A45C;
            brandSoft = 0x26E08C42;
            red = 0xFFF0666A;
            green = 0xFF3DBE7C;
            amber = 0xFFE7A33C;
            blue = 0xFF6E9BFF;
            teal = 0xFF3FB8AE;
            purple = 0xFFA58BE8;
        } else {
            bg = 0xFFF2F3F5;       // 冷灰浅底
            surface = 0xFFFFFFFF;
            surface2 = 0xFFF7F8FA;
            surface3 = 0xFFEEF0F4;
            ink = 0xFF0F1723;
            ink2 = 0xFF3B4555;
            sub = 0xFF6B7480;
            faint = 0xFF9AA3AF;
            line = 0xFFE4E7EC;
            brand = 0xFFC2691C;    // 铜橙
            brandDeep = 0xFFA2540F;
            brandSoft = 0x1AC2691C;
            red = 0xFFE24B4B;
            green = 0xFF11A05A;
            amber = 0xFFD4820B;
            blue = 0xFF2E6BE6;
            teal = 0xFF159E94;
            purple = 0xFF7C5CD6;
        }
    }

    /** 读上次选择的主题；没存过就跟随系统的浅/深模式 */
    public static void loadTheme(Context ctx) {
        String saved = ctx.getSharedPreferences("jxc", Context.MODE_PRIVATE).getString("native_theme", "");
        // Only the exact strings "dark" and "light" count as a saved choice; the default empty
        // string or anything else falls through to the system mode.
        if (saved.equals("dark") || saved.equals("light")) { applyTheme(ctx, saved.equals("dark")); return; }
        // Masking isolates the night bits; any value other than NIGHT_YES, including undefined,
        // selects light. Because applyTheme saves the result, later launches keep this choice even
        // if the system mode changes.
        int ui = ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        applyTheme(ctx, ui == Configuration.UI_MODE_NIGHT_YES);
    }

    /** 把当前主题底色刷到系统状态栏/导航栏，并按浅/深切换状态栏图标色 */
    public static void paintSystemBars(Activity a) {
        Window w = a.getWindow();
        // Each bar colour is set in its own try, so a failure on the status bar does not stop the
        // navigation bar from being painted.
        try { w.setStatusBarColor(bg); } catch (Exception ignore) {}
        try { w.setNavigationBarColor(bg); } catch (Exception ignore) {}
        View decor = w.getDecorView();
        // Reading the current flags and only toggling the light-bar bits keeps any other system UI
        // flags already set on the decor view.
        int vis = decor.getSystemUiVisibility();
        if (dark) {
            vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;            // 状态栏图标用浅色
            // The light navigation bar flag exists only from API 26, hence the version check;
            // older devices change only the status bar icons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vis &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;             // 状态栏图标用深色
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vis |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(vis);
    }

    // ---- dp ----
    public static int dp(Context c, int v) {
        // Scales by screen density and rounds: at density 2.75, dp(c, 14) gives 38.5, which rounds
        // to 39 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    // ---- 通用圆角背景 ----
    public static GradientDrawable card(Context c, int color, float r) {
        GradientDrawable g = new GradientDrawable();
        // The radius is truncated to int before scaling, so 12.5 becomes 12 dp.
        g.setColor(color); g.setCornerRadius(dp(c, (int) r)); return g;
    }

    public static GradientDrawable strokeCard(Context c, int color, float r) {
        GradientDrawable g = card(c, color, r);
        // The stroke is always 1 dp wide in the current line colour, drawn around the fill from
        // card.
        g.setStroke(dp(c, 1), line); return g;
    }

    // ---- 文本 ----
    public static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        // Adds 2 dp of extra line spacing on top of the normal spacing, with the multiplier left
        // at 1.
        t.setLineSpacing(dp(c, 2), 1f);
        return t;
    }

    // ---- 输入框（描边卡片 + 语音输入） ----
    public static EditText input(Context c, String hint, float sp) {
        EditText e = new EditText(c);
        e.setHint(hint); e.setTextSize(sp); e.setTextColor(Ui.ink);
        e.setHintTextColor(Ui.faint);
        e.setBackground(strokeCard(c, Ui.surface, 12));
        e.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        // VoiceKit.decorate is given the finished field, after its background and padding are set.
        VoiceKit.decorate(e);
        return e;
    }

    // ---- 主操作按钮（品牌色填充） ----
    public static Button btnPrimary(Context c, String s) {
        Button b = new Button(c);
        b.setText(s); b.setTextSize(15); b.setTextColor(0xFFFFFFFF);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setBackground(card(c, Ui.brand, 14));
        b.setPadding(0, dp(c, 13), 0, dp(c, 13));
        // Clearing the state list animator removes the default press elevation animation, so the
        // flat brand fill stays unchanged when pressed.
        b.setStateListAnimator(null);
        return b;
    }

    // ---- 次按钮（描边卡片） ----
    public static Button btnGhost(Context c, String s) {
        Button b = new Button(c);
        b.setText(s); b.setTextSize(14); b.setTextColor(Ui.ink2);
        b.setBackground(strokeCard(c, Ui.surface, 12));
        b.setPadding(0, dp(c, 11), 0, dp(c, 11));
        b.setStateListAnimator(null);
        return b;
    }

    // ---- 页面头部（标题 + 可选副标题） ----
    public static LinearLayout header(Context c, String title, String sub) {
        LinearLayout h = new LinearLayout(c);
        h.setOrientation(LinearLayout.VERTICAL);
        h.setPadding(dp(c, 18), dp(c, 14), dp(c, 18), dp(c, 6));
        h.addView(text(c, title, 21, Ui.ink, true));
        // A null or empty subtitle adds no second row, so the header holds only the 21 sp title.
        if (sub != null && !sub.isEmpty()) {
            TextView st = text(c, sub, 12.5f, Ui.sub, false);
            st.setPadding(0, dp(c, 3), 0, 0);
            h.addView(st);
        }
        return h;
    }

    // ---- 带背景的可滚动根容器 ----
    public static ScrollView scroll(Context c, LinearLayout inner) {
        ScrollView sv = new ScrollView(c);
        // fillViewport lets a short inner layout stretch to the full screen height, so the bg
        // colour covers the whole page.
        sv.setFillViewport(true);
        sv.setBackgroundColor(Ui.bg);
        sv.addView(inner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return sv;
    }

    // ---- 布局参数快捷 ----
    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }
    public static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }
    public static LinearLayout.LayoutParams lpm(Context c, int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }
    public static class ViewGroupHelper {
        public static final int MATCH_PARENT = -1;
        /**
         * These match the framework values of ViewGroup.LayoutParams.MATCH_PARENT and
         * WRAP_CONTENT.
         */
        public static final int WRAP_CONTENT = -2;
    }

    // ---- 数字格式化（整数不显示 .00） ----
    public static String money(double v) {
        // Whole values below 1e9 print through long with no separator: 5000.0 gives "5000", while
        // 5000.5 goes to the pattern below and gives "5,000.5".
        if (v == Math.floor(v) && Math.abs(v) < 1e9) return String.valueOf((long) v);
        // Uses grouping and up to two decimals: 1234.567 gives "1,234.57", and 1e9 itself gives
        // "1,000,000,000".
        return new DecimalFormat("#,##0.##").format(v);
    }
    public static String qty(double v) {
        // Shows up to three decimals with no trailing zeros: 2.50 gives "2.5" and 1234.5678 gives
        // "1,234.568".
        return new DecimalFormat("#,##0.###").format(v);
    }

    // ---- 崩溃防护 ----
    // 捕获未处理异常 → 写入崩溃日志 + 上传 + 弹 Toast 提示，之后交回原来的处理器
    private static boolean guardInstalled = false;

    /** 全局兜底，只装一次 */
    public static void installCrashGuardGlobal(final Context appCtx) {
        if (guardInstalled) return;
        // The flag is set before installing, so a repeated global or per-Activity call returns at
        // once and the handlers never nest.
        guardInstalled = true;
        installGuardOn(appCtx);
    }

    /** 按页面安装：没装全局兜底时用应用 Context 装一次，不持有页面 */
    public static void installCrashGuard(final Activity act) {
        installCrashGuardGlobal(act.getApplicationContext());
    }

    private static void installGuardOn(final Context ctx) {
        // Only Activity contexts are skipped once the global guard exists.
        if (guardInstalled && ctx instanceof Activity) return;
        // The previous handler is captured before replacement, so the crash can still reach it at
        // the end.
        final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String trace = sw.toString();
                    // 1) 追加写入本地崩溃日志
                    try {
                        // MODE_APPEND keeps earlier entries, with each entry written as a
                        // timestamp line, the trace, and a blank line.
                        FileOutputStream fos = ctx.openFileOutput("crash.log", Context.MODE_APPEND);
                        fos.write((new Date().toLocaleString() + "\n" + trace + "\n\n").getBytes("UTF-8"));
                        fos.close();
                    } catch (Exception ignore) {}
                    // 2) 上传到服务器
                    uploadCrash(ctx, trace);
                    // 3) 取堆栈里第一行本应用代码，附在提示里
                    String brief = e.toString();
                    // Finds the first trace line mentioning the app package; for "at
                    // com.garvirix.app.Foo.bar(Foo.java:10)" the brief ends with "at
                    // Foo.bar(Foo.java:10)". If no line matches, the brief is just e.toString().
                    String[] lines = trace.split("\n");
                    for (String ln : lines) {
                        if (ln.contains("com.garvirix.app")) {
                            brief = e.toString() + " @ " + ln.trim().replace("com.garvirix.app.", "");
                            break;
                        }
                    }
                    String tip = "页面出错了，请截图给我：" + brief;
                    Toast.makeText(ctx.getApplicationContext(), tip, Toast.LENGTH_LONG).show();
                    // The pause gives the toast time to appear before the previous handler runs.
                    Thread.sleep(1500);
                } catch (Exception ignore) {}
                // Every step above sits inside try blocks, so the previous handler is reached even
                // if logging, uploading or the toast fails.
                if (old != null) old.uncaughtException(t, e);
            }
        });
    }

    private static void uploadCrash(final Context ctx, final String trace) {
        // The upload runs on its own thread so the crashing thread does not wait on the network.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject o = new JSONObject();
                    o.put("text", trace);
                    HttpURLConnection hc = (HttpURLConnection)
                            new URL(Api.server(ctx) + "/api/applog").openConnection();
                    hc.setRequestMethod("POST"); hc.setConnectTimeout(4000); hc.setReadTimeout(4000);
                    hc.setRequestProperty("Content-Type", "application/json"); hc.setDoOutput(true);
                    OutputStream os = hc.getOutputStream();
                    os.write(o.toString().getBytes("UTF-8")); os.close();
                    // Reading the response code completes the request; any failure, including
                    // either 4-second timeout, is silently dropped.
                    hc.getResponseCode(); hc.disconnect();
                } catch (Exception ignore) {}
            }
        }).start();
    }
}
