/*
 * Installs the app theme and a global crash handler as a content provider, so they are in place
 * before the Application starts, and then tries to upload the crash log left by the previous run.
 * The upload reads the private file crash.log on a background thread and posts it as JSON of the
 * form {"text": ...}. Only an HTTP 200 reply renames the file to crash.log.sent. Any other outcome
 * leaves it for the next launch.
 */
package com.garvirix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// ★ 自愈守护者：ContentProvider 在 Application.onCreate 前就执行
//   把主题 + 全局崩溃守护都先装好，哪怕之后任何代码炸了，至少有崩溃日志可看。
public class CrashGuardProvider extends ContentProvider {

    /**
     * Every exception is swallowed and true is always returned, so a failure in theme, guard or
     * upload setup can never abort process startup.
     */
    @Override public boolean onCreate() {
        try {
            Context c = getContext();
            Ui.loadTheme(c);               // 主题最早装上
            Ui.installCrashGuardGlobal(c); // 全局崩溃守护
            uploadPending(c);              // 启动就把上次留的崩溃日志捞上去
        } catch (Exception ignored) {}
        return true;
    }

    // 上传上次留下的崩溃日志到 /api/applog，成功则改名为 crash.log.sent
    private void uploadPending(final Context c) {
        // The read and the POST run on a new thread because Android forbids network calls on the
        // main thread. A missing crash.log throws FileNotFoundException, which the catch below
        // absorbs, so nothing is sent.
        new Thread(new Runnable() { public void run() {
            HttpURLConnection conn = null;
            try {
                FileInputStream fis = c.openFileInput("crash.log");
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[4096]; int n;
                while ((n = fis.read(b)) > 0) bo.write(b, 0, n);
                fis.close();
                // The text is trimmed, so a log holding only whitespace counts as empty and is
                // neither sent nor renamed.
                String text = bo.toString("UTF-8").trim();
                if (text.isEmpty()) return;
                JSONObject body = new JSONObject();
                body.put("text", text);
                URL u = new URL(Api.server(c) + "/api/applog");
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
                // Connect and read each give up after 6000 ms. The exception that follows lands in
                // the silent catch, and the log stays in place.
                conn.setConnectTimeout(6000); conn.setReadTimeout(6000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();
                // Only exactly 200 counts as success. A 201, 4xx or 5xx keeps crash.log under its
                // old name, so it is retried on the next start.
                int code = conn.getResponseCode();
                if (code == 200) {
                    // 发送成功，改名为 .sent 标记已上传
                    c.getFileStreamPath("crash.log").renameTo(c.getFileStreamPath("crash.log.sent"));
                }
            } catch (Exception ignored) {
            } finally { if (conn != null) conn.disconnect(); }
        }}).start();
    }

    /**
     * The provider serves no data: each query, type, insert, delete and update call returns null
     * or 0.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String so) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
