/*
 * Lets an admin export server data into the phone's public Downloads collection, either as one
 * full JSON backup or as one CSV per business module. onCreate builds the page and wires each
 * button to download. download fetches the bytes on a background thread with the saved token, adds
 * a UTF-8 BOM to CSV output, and inserts the file through MediaStore. Results return to the UI
 * thread as toasts, and an expired-session error sends the user to LoginActivity.
 */
package com.garvirix.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** 数据备份（仅管理员可用）。
 *
 * 自己发网络请求读取字节流，通过 MediaStore.Downloads API 写入到用户能看到的
 * Download 目录（手机文件管理器直接可见）。
 *
 * 备份文件存到手机「下载」目录，用户可在文件管理器里看到，自己决定转存网盘 / U 盘。 */
public class BackupActivity extends Activity {

    /**
     * Each row is {module key, display label}. The label is what the picker shows and also goes
     * into the file name, while the key is sent as the module query parameter. Labels must stay
     * unique, because the picker callback maps a chosen label back to the first row with an equal
     * label.
     */
    private static final String[][] CSV_MODULES = {
        {"inventory",   "库存批次"},
        {"products",    "商品档案"},
        {"purchases",   "采购明细"},
        {"sales",       "销售明细"},
        {"returns",     "退货明细"},
        {"production",  "生产明细"},
        {"adjustments", "库存调整"},
        {"stocktakes",  "盘点明细"},
        {"transfers",   "调拨明细"},
        {"gifts",       "赠品明细"},
        {"payments",    "收付款流水"},
        {"receivables", "应收对账"},
        {"payables",    "应付对账"},
        {"costcalc",    "生产单成本"},
        {"expenses",    "费用明细"},
        {"staffreport", "业绩提成"},
        {"customers",   "经销商档案"},
        {"suppliers",   "供应商档案"},
        {"oplogs",      "操作日志"}
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadTheme(this); Ui.paintSystemBars(this); Ui.installCrashGuard(this);
        // Non-admins are turned away before any view is built; finish plus return stops the rest
        // of onCreate from running.
        if (!Api.isAdmin(this)) {
            Toast.makeText(this, "数据备份只有管理员能用", Toast.LENGTH_LONG).show();
            finish(); return;
        }

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.bg);
        root.addView(PageKit.header(this, "数据备份"));

        TextView info = Ui.text(this,
            "定期把数据导出留存（存到手机「下载」目录，可转存网盘/U 盘）。"
            + "⚠️ 恢复数据目前请用电脑版「数据备份」页，手机端只做导出。",
            12, Ui.sub, false);
        info.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 4));
        root.addView(info, Ui.lpm(this, -1, -2, 0, 0, 0, 0));

        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 30));

        // 全量备份（JSON）—— 一键完整数据导出。
        TextView bExport = bigButton("⬇️ 导出全量备份（JSON 文件）", Ui.brand);
        bExport.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The name carries only today's date, so every full export made on the same day gets
            // the same display name.
            String name = "示例商行备份_" + PageKit.today() + ".json";
            download("export", name, "application/json");
        }});
        panel.addView(bExport, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 12)));

        // 分项 CSV —— Excel 直接打开，含成本数据。
        TextView csvSec = Ui.text(this, "分项导出 CSV（Excel / WPS 直接打开）", 13.5f, Ui.ink, true);
        csvSec.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 4));
        panel.addView(csvSec);
        TextView csvHint = Ui.text(this,
            "按业务类型单独导出，含成本与账款数据，仅管理员可见；作废单会标注。",
            11.5f, Ui.faint, false);
        csvHint.setPadding(0, 0, 0, Ui.dp(this, 8));
        panel.addView(csvHint);
        // Labels are collected in CSV_MODULES order and handed to the picker in that order.
        List<String> labels = new ArrayList<String>();
        for (String[] m : CSV_MODULES) labels.add(m[1]);
        TextView csvBtn = bigButton("选择要导出的数据 →", Ui.blue);
        csvBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            PageKit.optionDialog(BackupActivity.this, "导出哪一项？", labels, "",
                new PageKit.PickCb() { public void got(String label) {
                    // Maps the chosen label back to its module key. For example, picking 销售明细
                    // requests export/csv?module=sales and saves a .csv named with that label and
                    // today's date. A label with no match does nothing.
                    for (String[] m : CSV_MODULES) {
                        if (m[1].equals(label)) {
                            download("export/csv?module=" + m[0],
                                "示例商行_" + m[1] + "_" + PageKit.today() + ".csv",
                                "text/csv");
                            break;
                        }
                    }
                }});
        }});
        panel.addView(csvBtn, Ui.lpm(this, -1, -2, 0, 0, 0, Ui.dp(this, 8)));

        TextView note = Ui.text(this, "建议每周导出一次。云端更新发版前，务必先导出备份。", 11.5f, Ui.faint, false);
        note.setPadding(0, Ui.dp(this, 8), 0, 0); panel.addView(note);

        // The scroll view gets zero height and weight 1, so it fills the space below the header
        // and info text; fillViewport stretches the panel to at least that height.
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.addView(panel, Ui.lp(-1, -2));
        root.addView(sv, Ui.lp(-1, 0, 1));
        setContentView(root);
    }

    /**
     * Gives both action buttons the same look: a centred bold label on a rounded surface card with
     * 14dp padding on every side. Callers attach the click listener.
     */
    private TextView bigButton(String t, int color) {
        TextView b = Ui.text(this, t, 14.5f, color, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.card(this, Ui.surface, 16));
        b.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        return b;
    }

    /** 自己发 HTTP 请求读字节流 → 写进 MediaStore.Downloads。
     * 文件会出现在手机文件管理器「下载」目录里（用户能看到、能复制、能转存）。
     * @param path API 路径（不带 base url）
     * @param fileName 显示在文件管理器里的文件名
     * @param mimeType 写 MediaStore 用的 MIME（影响系统如何识别）
     */
    private void download(final String path, final String fileName, final String mimeType) {
        // The toast shows at once on the UI thread. Everything after it runs on a new thread,
        // because Android does not allow network I/O on the main thread.
        Toast.makeText(this, "正在生成 " + fileName + "…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() { public void run() {
            byte[] data = null; String err = null; HttpURLConnection conn = null;
            try {
                URL url = new URL(Api.server(BackupActivity.this) + "/api/" + path);
                conn = (HttpURLConnection) url.openConnection();
                // The session token stored under preferences jxc, key token, is sent in the
                // X-Token header.
                conn.setRequestProperty("X-Token",
                    getSharedPreferences("jxc", MODE_PRIVATE).getString("token", ""));
                // Connecting may take up to 15 s, and each read may wait up to 60 s for data.
                conn.setConnectTimeout(15000); conn.setReadTimeout(60000);
                // A 401 reaches toastErr as __EXPIRED__. For another HTTP error status,
                // getInputStream throws, so the failure reaches the catch with its message
                // instead of an error body being saved.
                if (conn.getResponseCode() == 401) throw new Exception("__EXPIRED__");
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                in.close();
                data = bo.toByteArray();
            } catch (Exception e) {
                // An exception with no message falls back to a generic network-error text.
                err = (e.getMessage() == null) ? "网络错误" : e.getMessage();
            } finally { if (conn != null) conn.disconnect(); }
            // An empty body counts as failure, just like an exception. The reported error is the
            // exception message if there was one, otherwise a no-data message, and nothing is
            // written to Downloads.
            if (data == null || data.length == 0) {
                final String message = (err == null) ? "服务器没返回数据" : err;
                runOnUiThread(new Runnable() { public void run() { toastErr(message); } });
                return;
            }
            // 写入系统 Downloads（用户能在文件管理器「下载」目录里直接看到）。
            boolean saved = false; String saveErr = null;
            try {
                // CSV 文件起始没有 UTF-8 BOM（EF BB）时补上，JSON 备份不加。
                if ("text/csv".equals(mimeType)
                    && (data.length <= 2 || (data[0] & 0xff) != 0xEF
                        || (data[1] & 0xff) != 0xBB)) {
                    // U+FEFF encodes to three bytes in UTF-8, so the new array is exactly three
                    // bytes longer than data.
                    byte[] bom = "\ufeff".getBytes(StandardCharsets.UTF_8);
                    byte[] withBom = new byte[bom.length + data.length];
                    System.arraycopy(bom, 0, withBom, 0, bom.length);
                    System.arraycopy(data, 0, withBom, bom.length, data.length);
                    data = withBom;
                }
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                // The plain MIME type: MediaStore refuses one with a charset parameter.
                cv.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                // insert creates the Downloads entry with the given display name and returns its
                // content Uri; the bytes are then written through that Uri.
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // Any failure from the BOM step through the write is caught below and reported as
                // a save failure with the exception message; a failed write removes the entry.
                try (OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(data); }
                catch (Exception e) { getContentResolver().delete(uri, null, null); throw e; }
                saved = true;
            } catch (Exception e) { saveErr = e.getMessage(); }
            // The results are copied into final locals so the UI-thread Runnable can read them.
            final boolean ok = saved; final String saveMessage = saveErr;
            runOnUiThread(new Runnable() { public void run() {
                if (ok) {
                    toast("已保存到手机「下载」：" + fileName);
                } else {
                    toastErr("保存失败：" + (saveMessage == null ? "未知错误" : saveMessage));
                }
            }});
        }}).start();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
    /**
     * The exact message __EXPIRED__ is treated as a lost session: it opens LoginActivity and
     * closes this page instead of showing a toast.
     */
    private void toastErr(String m) {
        if ("__EXPIRED__".equals(m)) { startActivity(new Intent(this, LoginActivity.class)); finish(); }
        else Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }
}
