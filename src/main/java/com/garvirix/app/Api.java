/*
 * Talks JSON over HTTP to the shop's server for every screen. Requests run on a new thread and
 * answer on the UI thread through Cb. The saved token goes in the X-Token header (preferences
 * "jxc", keys "user", "token" and "role"). A refused session reaches err as "__EXPIRED__", a
 * connection failure as a message that starts with "网络不通", and any other failure as the
 * server's error text. The server address is the one setting "server", read through server().
 */
package com.garvirix.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** 后端接口：后台线程请求，主线程回调；登录失效统一回 "__EXPIRED__"。 */
public class Api {
    public interface Cb { void ok(JSONObject o); void err(String m); }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    public static final String DEFAULT_SERVER = "https://shop.example";

    /** 服务器地址（偏好 jxc/server），所有请求和网页都从这里拼 */
    public static String server(Context c) {
        return c.getSharedPreferences("jxc", 0).getString("server", DEFAULT_SERVER);
    }
    public static String token(Context c) { return c.getSharedPreferences("jxc", 0).getString("token", ""); }
    public static String user(Context c) { return c.getSharedPreferences("jxc", 0).getString("user", ""); }
    public static boolean isAdmin(Context c) { return "admin".equals(c.getSharedPreferences("jxc", 0).getString("role", "")); }

    public static void get(Context c, String path, Cb cb) { call(c, "GET", path, null, 15000, cb); }
    public static void post(Context c, String path, JSONObject body, Cb cb) { call(c, "POST", path, body, 15000, cb); }
    /** AI 等慢接口：读超时放宽到 120 秒 */
    public static void postLong(Context c, String path, JSONObject body, Cb cb) { call(c, "POST", path, body, 120000, cb); }

    private static void call(final Context c, final String method, final String path, final JSONObject body, final int readMs, final Cb cb) {
        final Context app = c.getApplicationContext();
        final String url = server(app) + path, tk = token(app);
        new Thread(new Runnable() { public void run() {
            JSONObject o = null; String err;
            try {
                HttpURLConnection hc = (HttpURLConnection) new URL(url).openConnection();
                hc.setConnectTimeout(8000); hc.setReadTimeout(readMs);
                hc.setRequestMethod(method);
                hc.setRequestProperty("X-Token", tk);
                if (body != null) {
                    hc.setDoOutput(true);
                    hc.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream os = hc.getOutputStream(); os.write(body.toString().getBytes("UTF-8")); os.close();
                }
                int code = hc.getResponseCode();
                InputStream in = code < 400 ? hc.getInputStream() : hc.getErrorStream();
                String text = read(in); hc.disconnect();
                if (code == 401) err = "__EXPIRED__";
                else {
                    JSONObject r = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                    if (code < 300) { o = r; err = null; }
                    else err = r.optString("error", "服务器出错（" + code + "）");
                }
            } catch (IOException e) {
                err = "网络不通：" + e.getMessage();
            } catch (Exception e) {
                err = "数据有误：" + e.getMessage();
            }
            final JSONObject res = o; final String m = err;
            MAIN.post(new Runnable() { public void run() {
                if (m != null) { cb.err(m); return; }
                cb.ok(res);
                OfflineQueue.kick(app);   // 服务器通了：顺手重放离线队列（kick 自带 3 秒间隔）
            }});
        }}).start();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        in.close();
        return bo.toString("UTF-8");
    }
}
