/*
 * Builds reusable Android views and dialogs for module pages: a back-button header, a searchable
 * pick dialog, dialog rows and section panels, date, single-choice and multi-choice pickers,
 * dialing, PNG saving and sharing, print-preview launches and a batch picker. Every member is
 * static and takes the calling Activity or Context, builds its views with the Ui helpers, and
 * hands results back through small one-method callback interfaces. No state is shared between
 * calls, because each dialog keeps its own views captured in lambdas. Dates move as yyyy-MM-dd
 * strings: pickDate and today produce them, and pickDate parses them back when a date row is
 * tapped again. batchPick is the only network path, and it builds its dialog only after the
 * Api.get response arrives.
 */
package com.garvirix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telecom.TelecomManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 模块页共享小件：页头、选择面板、弹窗行、分节面板、选日期、单选/多选、拨号、存图分享、打印预览、选批次。
 */
public class PageKit {

    // -------- 通用壳子：页头 --------
    /** 自绘页头：返回键 + 标题；返回 = finish() 回到上一页 */
    public static LinearLayout header(Activity activity, String titleText) {
        LinearLayout h = new LinearLayout(activity);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 12), Ui.dp(activity, 16), Ui.dp(activity, 10));
        TextView back = Ui.text(activity, "‹ 返回", 15, Ui.brand, true);
        back.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 8), Ui.dp(activity, 16), Ui.dp(activity, 8));
        // Back only finishes the activity, so the previous screen on the back stack reappears; no
        // result is set for it.
        back.setOnClickListener(v -> activity.finish());
        TextView t = Ui.text(activity, titleText, 18, Ui.ink, true);
        h.addView(back); h.addView(t);
        return h;
    }

    // -------- 选择面板：搜索框 + 可滚动清单 --------
    public interface RowFill { void fill(LinearLayout container, String keyword); }

    /** 选商品/员工等共用的选择面板：搜索框 + 可滚动清单，关键字变化时由 fill 重新填充清单 */
    public static AlertDialog pickDialog(Activity activity, String title, String emptyHint, RowFill fill) {
        // The dialog body is the keyword box on top of a scroll list that the caller's RowFill
        // owns and repopulates.
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        EditText kw = Ui.input(activity, emptyHint, 14);
        body.addView(kw, Ui.lpm(activity, -1, -2, 12, 12, 12, 4));
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(activity);
        sv.setFillViewport(false);
        // The list height is fixed at 62% of the screen height, so a 2000-pixel-tall display gives
        // a 1240-pixel list whether it holds one row or hundreds.
        int maxH = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.62f);
        sv.addView(list, Ui.lpm(activity, -1, -2, 0, 0, 0, 0));
        body.addView(sv, Ui.lpm(activity, -1, maxH, 0, 0, 0, 0));
        // The dialog is created before the watcher is attached so it can be returned to the
        // caller, who can dismiss it from inside a row's click handler.
        AlertDialog dlg = new AlertDialog.Builder(activity).setTitle(title).setView(body).create();
        kw.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // The refill is posted to the list rather than run inside the watcher, so each
            // keystroke queues one full fill with the trimmed keyword; fill must clear the
            // container itself, or the rows pile up.
            public void afterTextChanged(Editable e) { list.post(() -> fill.fill(list, kw.getText().toString().trim())); }
        });
        // The first fill uses an empty keyword before the dialog shows, so the caller decides what
        // "no filter" lists.
        fill.fill(list, "");
        dlg.show();
        return dlg;
    }

    // -------- 弹窗内容小件 --------
    /** 把弹窗内容放进高度为屏高 72% 的 ScrollView；本身已是 ScrollView 则原样返回 */
    public static View dlgView(Context c, View fragment) {
        // A fragment that is already a ScrollView is returned untouched, which avoids nesting two
        // scroll views.
        if (fragment instanceof ScrollView) return fragment;
        ScrollView sv = new ScrollView(c);
        sv.setFillViewport(false);
        // The cap is 72% of the screen height; a 1000-pixel screen gives a 720-pixel scroll area
        // even when the content is short.
        final int maxH = (int) (c.getResources().getDisplayMetrics().heightPixels * 0.72f);
        sv.addView(fragment, Ui.lpm(c, -1, -2, 0, 0, 0, 0));
        sv.setLayoutParams(Ui.lpm(c, -1, maxH, 0, 0, 0, 0));
        return sv;
    }

    /** 弹窗里一行可点击的文字 */
    public static TextView dlgRow(Context c, LinearLayout host, String label, View.OnClickListener onClick) {
        // The row is added to host and also returned, so the caller can later change its text or
        // hide it.
        TextView row = Ui.text(c, label, 14.5f, Ui.ink2, false);
        row.setPadding(Ui.dp(c, 14), Ui.dp(c, 9), Ui.dp(c, 14), Ui.dp(c, 9));
        row.setOnClickListener(onClick);
        host.addView(row, Ui.lpm(c, -1, -2, 4, 0, 4, 0));
        return row;
    }

    /** 弹窗小节标题：左侧竖条 + 加粗文字 */
    public static void label(Context c, LinearLayout host, String text) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(c, 4), 0, 0, Ui.dp(c, 6));
        // The bar is a plain View with only a background colour, so its 3×14 dp layout params
        // alone give it size.
        View bar = new View(c); bar.setBackgroundColor(Ui.brand);
        row.addView(bar, Ui.lp(Ui.dp(c, 3), Ui.dp(c, 14)));
        TextView t = Ui.text(c, text, 13.5f, Ui.ink, true);
        t.setPadding(Ui.dp(c, 7), 0, 0, 0);
        row.addView(t);
        host.addView(row);
    }

    /** 表单分节面板：带左竖条的抬头 + 分隔线 + 卡片内容区；返回内容区，parent 非空时加进 parent */
    public static LinearLayout secPanel(Activity activity, LinearLayout parent, String title, String note) {
        // The panel is the outer card; callers get back only the inner body, so their fields
        // always sit under the head and divider.
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(Ui.card(activity, Ui.surface, 16));
        // Outline clipping keeps the tinted head from painting over the card's rounded corners.
        panel.setClipToOutline(true);

        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setBackgroundColor(Ui.brandSoft);
        head.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10), Ui.dp(activity, 12), Ui.dp(activity, 10));
        View bar = new View(activity); bar.setBackgroundColor(Ui.brand);
        head.addView(bar, Ui.lp(Ui.dp(activity, 4), Ui.dp(activity, 15)));
        TextView t = Ui.text(activity, title, 14.5f, Ui.ink, true);
        t.setPadding(Ui.dp(activity, 8), 0, Ui.dp(activity, 8), 0);
        // Zero width with weight 1 makes the title take the spare space, which pushes the optional
        // note to the right edge.
        t.setLayoutParams(Ui.lp(0, -2, 1));
        head.addView(t);
        // A null or empty note adds nothing, so the title then fills the whole head.
        if (note != null && !note.isEmpty()) head.addView(Ui.text(activity, note, 11.5f, Ui.sub, false));
        panel.addView(head);

        View line = new View(activity); line.setBackgroundColor(Ui.line);
        // The divider is at least one pixel high even where 1 dp rounds below one pixel.
        panel.addView(line, Ui.lp(-1, Math.max(1, Ui.dp(activity, 1))));

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 4), Ui.dp(activity, 8), Ui.dp(activity, 4));
        panel.addView(body);

        // With a null parent the panel stays detached, and the returned body has to be reached
        // through its parent to place it.
        if (parent != null) parent.addView(panel, Ui.lpm(activity, -1, -2, 0, 0, 0, Ui.dp(activity, 12)));
        return body;
    }

    // -------- 选日期框：点一下弹系统日期选择，回调 yyyy-MM-dd --------
    public interface DateCb { void got(String date); }

    /** 显示日期的可点行，点击弹 DatePickerDialog，以当前文字为初始日期 */
    public static TextView dateRow(Activity activity, String hint, DateCb cb) {
        // A null or empty hint shows the fallback label, which pickDate will not parse, so the
        // first pick starts from today.
        TextView row = Ui.text(activity, (hint == null || hint.isEmpty()) ? "选日期" : hint, 14.5f, Ui.ink, false);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        row.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12), Ui.dp(activity, 14), Ui.dp(activity, 12));
        row.setBackground(Ui.strokeCard(activity, Ui.surface, 12));
        // The initial date is read from the row's current text at tap time; the callback must
        // write the chosen date back into the row for the next tap to start there.
        row.setOnClickListener(v -> pickDate(activity, row.getText().toString(), cb));
        return row;
    }

    /** current 解析不了时从今天开始选 */
    public static void pickDate(Activity activity, String current, DateCb cb) {
        // The pattern here must match today and the output of the date callback, or a stored value
        // would fail to parse and the picker would restart at today.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // A parse failure, including non-date text, is swallowed and leaves d null.
        Date d = null; try { d = fmt.parse(current); } catch (Exception ignored) {}
        Calendar c = Calendar.getInstance();
        if (d != null) c.setTime(d);
        int y = c.get(Calendar.YEAR), mo = c.get(Calendar.MONTH), dd = c.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(activity, (picker, ny, nmo, ndd) -> {
            // The picker's month is zero-based, so month index 2 becomes "03", and every part is
            // zero-padded, so day 5 becomes "05".
            cb.got(String.format("%04d-%02d-%02d", ny, nmo + 1, ndd));
        }, y, mo, dd).show();
    }

    /**
     * Formats the current date in the same yyyy-MM-dd pattern, so its result can seed a date row
     * and round-trip through pickDate.
     */
    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    // -------- 单选：原生 AlertDialog 单选列表 --------
    public interface PickCb { void got(String value); }

    public static void optionDialog(Activity activity, String title, List<String> options, String current, PickCb cb) {
        // An empty option list shows a toast and opens no dialog, and the callback is never
        // called.
        if (options == null || options.isEmpty()) { Toast.makeText(activity, "没有可选的选项", Toast.LENGTH_SHORT).show(); return; }
        int pick = -1;
        // The loop does not stop at a match, so if current appears twice the last index is
        // preselected; no match leaves -1, so nothing is checked.
        for (int i = 0; i < options.size(); i++) if (options.get(i).equals(current)) pick = i;
        String[] arr = options.toArray(new String[0]);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(arr, pick, (d, which) -> {
                    d.dismiss();
                    // A tap dismisses the dialog and delivers the chosen value at once; Cancel
                    // sends nothing back.
                    if (which >= 0 && which < arr.length) cb.got(arr[which]);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // -------- 多选：原生 AlertDialog 多选列表 --------
    public interface MultiCb { void got(List<String> values); }

    public static void multiDialog(Activity activity, String title, List<String> options, Set<String> current, MultiCb cb) {
        // An empty list toasts for a long time and returns without calling the callback.
        if (options == null || options.isEmpty()) { Toast.makeText(activity, "名单是空的，先去电脑版食品安全页加人员", Toast.LENGTH_LONG).show(); return; }
        String[] arr = options.toArray(new String[0]);
        boolean[] st = new boolean[arr.length];
        // Initial checks come from membership in current, so entries in current that are not
        // options are silently dropped from the result.
        for (int i = 0; i < arr.length; i++) st[i] = current.contains(arr[i]);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMultiChoiceItems(arr, st, (d, which, isChecked) -> {})
                .setPositiveButton("确定", (d, which) -> {
                    // The result keeps the options order, not the order of clicks, and may be
                    // empty if all were unchecked.
                    List<String> out = new ArrayList<>();
                    for (int i = 0; i < arr.length; i++) if (st[i]) out.add(arr[i]);
                    cb.got(out);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // -------- JSON 数组 → List<String>（去空、去首尾空格） --------
    public static List<String> jList(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            // Null or missing elements become an empty string via optString, and whitespace-only
            // entries are then skipped by the empty check.
            String s = a.optString(i, "").trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    // -------- 一键打电话 --------
    /** ACTION_DIAL 只填号码不拨出，不需要 CALL_PHONE 权限。依次尝试：
     *    1. TelecomManager.getDefaultDialerPackage() 给出的默认拨号应用
     *    2. 常见拨号应用包名
     *    3. 不指定包名，交给系统选择；仍打不开则提示 */
    public static void dial(Activity activity, String phone) {
        // A blank number shows a toast and starts nothing.
        if (phone == null || phone.trim().isEmpty()) { Toast.makeText(activity, "没留电话", Toast.LENGTH_SHORT).show(); return; }
        Uri uri = Uri.parse("tel:" + phone.trim());
        PackageManager pm = activity.getPackageManager();
        try {
            TelecomManager tm = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);
            // Any exception from the telecom lookup falls through to the package list below
            // instead of aborting the dial.
            String dial = tm == null ? null : tm.getDefaultDialerPackage();
            if (dial != null && !dial.isEmpty()) {
                Intent it = new Intent(Intent.ACTION_DIAL, uri).setPackage(dial);
                // resolveActivity is checked first so that a package that is absent or cannot take
                // ACTION_DIAL is skipped without an exception.
                if (pm.resolveActivity(it, 0) != null) { activity.startActivity(it); return; }
            }
        } catch (Throwable ignore) { /* 失败时走后面的兜底 */ }
        // Packages are tried in array order and the first one that resolves wins.
        final String[] dialers = {
                "com.android.contacts",            // AOSP
                "com.android.dialer",
                "com.google.android.dialer",       // Google
                "com.samsung.android.dialer",      // 三星
                "com.huawei.contacts"              // 华为
        };
        for (String p : dialers) {
            try {
                Intent it = new Intent(Intent.ACTION_DIAL, uri).setPackage(p);
                if (pm.resolveActivity(it, 0) != null) { activity.startActivity(it); return; }
            } catch (Throwable ignore) {}
        }
        // Without a package the system picks or asks which app handles the tel: URI; only this
        // last try reports failure to the user.
        try {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, uri));  // 最后一档：交给系统选择
        } catch (Exception e) {
            Toast.makeText(activity, "打不开拨号：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // -------- 存图与分享 --------
    /** 把 Bitmap 存成 PNG：Android 10+ 写入 MediaStore 图库（Pictures/港小农，IS_PENDING 写完再放开），
     *  更低版本写到缓存目录 share 下；失败返回 null。 */
    public static Uri savePng(Activity activity, Bitmap bmp, String fileName) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG ignores the quality value of 100; the whole image is first buffered in memory so
            // both storage branches write the same bytes.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] png = bos.toByteArray();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/港小农");
                // While IS_PENDING is 1 the new entry is kept out of the gallery; it is cleared
                // only after the bytes are written.
                cv.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri u = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (u == null) return null;
                try (OutputStream os = activity.getContentResolver().openOutputStream(u)) { os.write(png); }
                catch (Exception e) { activity.getContentResolver().delete(u, null, null); throw e; }
                cv.clear();
                // Clearing cv first makes the update change only IS_PENDING and not rewrite name,
                // type or path.
                cv.put(MediaStore.Images.Media.IS_PENDING, 0);
                activity.getContentResolver().update(u, cv, null, null);
                return u;
            } else {
                // Below API 29 the file goes to the app's cache share folder, and a file with the
                // same name is overwritten.
                File dir = new File(activity.getCacheDir(), "share");
                if (!dir.exists()) dir.mkdirs();
                File f = new File(dir, fileName);
                try (FileOutputStream fo = new FileOutputStream(f)) { fo.write(png); }
                return ShareProvider.uri(f);
            }
        } catch (Exception e) { return null; }
    }

    /** 把图片交给系统「分享」选择器 */
    public static void shareImage(Activity activity, Uri png, String title) {
        Intent it = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, png)
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(it, title));
    }

    // -------- 打印：打开原生预览页 --------
    /** 打开 PrintPreviewActivity，传入单据种类和 id */
    public static void printDoc(Activity activity, String kind, int id) {
        // The preview screen reads the "kind" and "id" extras; printCcp sends "batch" instead,
        // which is how the two modes differ.
        Intent it = new Intent(activity, PrintPreviewActivity.class);
        it.putExtra("kind", kind);
        it.putExtra("id", id);
        activity.startActivity(it);
    }

    /** CCP 批次追溯单，同样走 PrintPreviewActivity */
    public static void printCcp(Activity activity, String batch) {
        Intent it = new Intent(activity, PrintPreviewActivity.class);
        // A null batch becomes an empty string, so the extra is always present.
        it.putExtra("batch", batch == null ? "" : batch);
        activity.startActivity(it);
    }

    // -------- 批次选单：列出该商品（+仓库）余量>0 的批次，点哪批回调哪批 --------
    public interface BatchCb { void got(JSONObject batch); }

    /** 查询 /api/inventory?product_id=（warehouseId>0 时加仓库条件）；note 非空时显示在列表顶部 */
    public static void batchPick(Activity activity, int productId, int warehouseId, String note, BatchCb cb) {
        // The warehouse filter is appended only for positive ids, so 0 or a negative id queries
        // every warehouse.
        Api.get(activity, "/api/inventory?product_id=" + productId + (warehouseId > 0 ? "&warehouse_id=" + warehouseId : ""), new Api.Cb() {
            public void ok(JSONObject resp) {
                JSONArray arr = resp.optJSONArray("items");
                List<JSONObject> batches = new ArrayList<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject it = arr.optJSONObject(i);
                    // Only rows with remaining quantity above 1e-9 are kept, so zero, negative,
                    // missing or tiny floating leftovers such as 1e-12 never appear.
                    if (it != null && it.optDouble("remain_qty", 0) > 1e-9) batches.add(it);
                }
                LinearLayout list = new LinearLayout(activity);
                list.setOrientation(LinearLayout.VERTICAL);
                ScrollView sv = new ScrollView(activity);
                sv.addView(list);
                // The dialog is built before the rows so each row's click handler can capture dlg
                // and close it.
                AlertDialog dlg = new AlertDialog.Builder(activity).setTitle("选批次").setView(sv).create();
                if (note != null && !note.isEmpty()) {
                    TextView tip = Ui.text(activity, note, 12, Ui.faint, false);
                    tip.setGravity(Gravity.CENTER);
                    tip.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 10), Ui.dp(activity, 14), Ui.dp(activity, 2));
                    list.addView(tip);
                }
                if (batches.isEmpty()) {
                    TextView empty = Ui.text(activity, "这个商品在该仓库没有可用批次库存", 13.5f, Ui.faint, false);
                    empty.setGravity(Gravity.CENTER);
                    empty.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 30), Ui.dp(activity, 14), Ui.dp(activity, 30));
                    list.addView(empty);
                } else for (final JSONObject b : batches) {
                    // Missing fields are left out of the label, and an empty batch number reads
                    // "无批号"; for example "B01 · 余 5kg · 到期 …" when no warehouse name is present.
                    String info = (b.optString("batch_no", "").isEmpty() ? "无批号" : b.optString("batch_no"))
                            + " · 余 " + Ui.qty(b.optDouble("remain_qty", 0)) + b.optString("unit", "")
                            + (b.optString("warehouse_name", "").isEmpty() ? "" : " · " + b.optString("warehouse_name"))
                            + (b.optString("expiry_date", "").isEmpty() ? "" : " · 到期 " + b.optString("expiry_date"));
                    TextView t = Ui.text(activity, info, 13.5f, Ui.ink2, false);
                    t.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12), Ui.dp(activity, 14), Ui.dp(activity, 12));
                    // Dismissing comes before the callback, so the callback may open another
                    // dialog without this one staying on top.
                    t.setOnClickListener(v -> { dlg.dismiss(); cb.got(b); });
                    list.addView(t);
                }
                // The dialog is shown even when nothing qualifies, so the user still sees the
                // empty-stock notice.
                dlg.show();
            }
            // On failure only the server message is shown in a toast; the callback never runs and
            // no dialog opens.
            public void err(String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
        });
    }

}
