/*
 * Keeps a persistent first-in-first-out list of whole POST requests in SharedPreferences and
 * replays them one by one through Api.post. kick and flush start a replay. step dequeues the head,
 * sends it, and calls itself again from the callback. The static flushing flag is shared across
 * the process, so only one replay chain runs at a time, and it is cleared only where step reports
 * through Cb.
 */
package com.garvirix.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** 离线单队列：把整单 POST 存起来，之后按入队顺序逐单重放。
 *  网络不通 → 塞回队头等下次；服务器拒绝 → 丢弃这张单继续后面的，不因一张坏单卡死整个队列。 */
public class OfflineQueue {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean flushing = false;
    /**
     * Updated only when kick actually starts a flush, which keeps automatic replays at least 3
     * seconds apart.
     */
    private static long lastKick = 0;

    /**
     * Missing or unparsable stored text reads as an empty queue, which the next save then
     * overwrites.
     */
    private static JSONArray items(Context c) {
        try { return new JSONArray(c.getSharedPreferences("jxc", Context.MODE_PRIVATE).getString("offq", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }
    private static void save(Context c, JSONArray a) {
        c.getSharedPreferences("jxc", Context.MODE_PRIVATE).edit().putString("offq", a.toString()).apply();
    }
    public static int count(Context c) { return items(c).length(); }

    /** 入队：整单 POST 进队列，之后按序重放。 */
    public static void enqueue(Context c, String path, JSONObject body) {
        try {
            JSONArray a = items(c);
            JSONObject it = new JSONObject();
            it.put("path", path); it.put("body", body); it.put("ts", System.currentTimeMillis());
            a.put(it); save(c, a);
        } catch (Exception ignored) {}
    }

    /** 被动触发：有队列且未在重放且距上次≥3s 才重放。 */
    public static void kick(Context c) {
        long now = System.currentTimeMillis();
        if (!flushing && count(c) > 0 && now - lastKick >= 3000) { lastKick = now; flush(c, null); }
    }

    /** 重放结束回调：剩余条数，以及是否因网络不通而中止。 */
    public interface Cb { void done(int remaining, boolean offline); }

    public static void flush(Context c, Cb cb) {
        // A caller arriving mid-replay is not chained onto the running replay; it gets the current
        // count with offline false at once.
        if (flushing) { if (cb != null) cb.done(count(c), false); return; }
        if (count(c) == 0) { if (cb != null) cb.done(0, false); return; }
        flushing = true; step(c, cb);
    }

    private static void step(Context c, Cb cb) {
        JSONArray a = items(c);
        if (a.length() == 0) { flushing = false; if (cb != null) cb.done(0, false); return; }
        JSONObject it = a.optJSONObject(0);
        // 先出队再发，防重入；网络断了再塞回队头
        JSONArray rest = new JSONArray();
        // Trace: [A,B,C] is stored as [B,C] before A is sent; on success, B is sent with [C]
        // stored; a network error on B stores [B,C] again and reports done(2, true).
        for (int i = 1; i < a.length(); i++) rest.put(a.opt(i));
        save(c, rest);
        Api.post(c, it.optString("path"), it.optJSONObject("body"), new Api.Cb() {
            @Override
            public void ok(JSONObject r) { step(c, cb); }   // 成功：继续下一张
            @Override
            public void err(String m) {
                if (m != null && m.startsWith("网络不通")) {   // 连接层断 → 塞回队头，下次再试
                    // Re-read instead of reusing rest, so entries enqueued while the request was
                    // in flight stay behind the failed one.
                    JSONArray cur = items(c);
                    JSONArray requeued = new JSONArray(); requeued.put(it);
                    for (int i = 0; i < cur.length(); i++) requeued.put(cur.opt(i));
                    save(c, requeued);
                    flushing = false; if (cb != null) cb.done(count(c), true); return;
                }
                // 服务器拒绝：重放必败 → 丢弃这张单，继续后面的
                MAIN.post(new Runnable() { public void run() {
                    Toast.makeText(c, "有一张离线单被服务器拒绝，已丢弃", Toast.LENGTH_LONG).show();
                } });
                step(c, cb);
            }
        });
    }
}
