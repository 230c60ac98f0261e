/*
 * STAND-IN: a small working replacement of the shop's backend server (https://shop.example), which
 * can't be had here. It keeps its tables in memory, computes every answer from what it stores, and
 * serves only the endpoints and fields the app calls and reads (the full set is in route()). The
 * server's own web front end is not rebuilt: each web page is a plain stand-in page that says
 * which page it stands for. A first admin account, admin / admin123, is created at start.
 * Start: mvn -q exec:java -Dexec.mainClass=shop.ShopServer -Dexec.classpathScope=test [-Dport=8080]
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopServer {

    /** A refusal: the status and the error text the app shows. */
    public static class Refused extends RuntimeException {
        final int code;
        Refused(int code, String msg) { super(msg); this.code = code; }
    }

    /** One request: who sent it, its query and its JSON body. */
    public static class Req {
        public final JSONObject user, body; public final Map<String, String> q;
        Req(JSONObject user, Map<String, String> q, JSONObject body) { this.user = user; this.q = q; this.body = body; }
        public String s(String k) { return q.containsKey(k) ? q.get(k) : body.optString(k, ""); }
        public int i(String k) { try { return Integer.parseInt(s(k)); } catch (Exception e) { return 0; } }
    }

    interface Handler { Object handle(Req r) throws Exception; }

    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    /** The tables: name → rows, each row a JSONObject with an "id". */
    public final Map<String, List<JSONObject>> db = new LinkedHashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private int nextId = 1;

    public ShopServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        route();
        insert("users", obj("username", "admin", "password", "admin123", "role", "admin", "commission", 0));
        insert("warehouses", obj("name", "主仓"));
        insert("warehouses", obj("name", "门店仓"));
    }

    public static void main(String[] a) throws Exception {
        ShopServer s = new ShopServer(Integer.getInteger("port", 8080)).start();
        System.out.println("shop stub on " + s.url() + " (admin / admin123)");
    }

    public ShopServer start() { http.start(); return this; }
    public void stop() { http.stop(0); }
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    // ---------------------------------------------------------------- every endpoint, in one place
    private void route() {
        routes.put("POST /api/login", this::login);
        routes.put("GET /api/dashboard", r -> dashboard());
        routes.put("POST /api/applog", r -> insert("applogs", obj("text", r.body.optString("text"))));
    }

    // ---------------------------------------------------------------- store
    public List<JSONObject> table(String name) { return db.computeIfAbsent(name, k -> new ArrayList<>()); }

    public synchronized JSONObject insert(String t, JSONObject row) {
        try { row.put("id", nextId++); } catch (Exception e) { throw new RuntimeException(e); }
        table(t).add(row);
        return row;
    }

    public JSONObject find(String t, int id) {
        for (JSONObject o : table(t)) if (o.optInt("id") == id) return o;
        throw new Refused(404, "找不到记录");
    }

    public JSONObject findBy(String t, String k, String v) {
        for (JSONObject o : table(t)) if (v.equals(o.optString(k))) return o;
        return null;
    }

    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); } catch (Exception e) { throw new RuntimeException(e); }
        return o;
    }

    static JSONObject items(List<JSONObject> rows) { return obj("items", new JSONArray(rows)); }

    public static String today() { return LocalDate.now().toString(); }

    // ---------------------------------------------------------------- sessions
    private Object login(Req r) {
        JSONObject u = findBy("users", "username", r.body.optString("username"));
        if (u == null || !u.optString("password").equals(r.body.optString("password"))) throw new Refused(401, "用户名或密码不对");
        String tk = UUID.randomUUID().toString();
        sessions.put(tk, u);
        return obj("token", tk, "user", u.optString("username"), "role", u.optString("role"));
    }

    static void admin(Req r) { if (!"admin".equals(r.user.optString("role"))) throw new Refused(403, "只有管理员能用"); }

    // ---------------------------------------------------------------- figures
    private Object dashboard() {
        String day = today(), month = day.substring(0, 7);
        double todayV = 0, monthProfit = 0; int todayC = 0;
        for (JSONObject s : table("sales")) {
            if (s.optInt("voided") == 1) continue;
            if (day.equals(s.optString("date"))) { todayV += s.optDouble("total"); todayC++; }
            if (s.optString("date").startsWith(month)) monthProfit += s.optDouble("total") - s.optDouble("cost");
        }
        JSONArray expiring = new JSONArray();
        for (JSONObject b : table("batches")) {
            String ex = b.optString("expiry_date");
            if (b.optDouble("remain_qty") > 1e-9 && !ex.isEmpty() && ex.compareTo(LocalDate.now().plusDays(30).toString()) <= 0) expiring.put(b);
        }
        return obj("today_out", obj("v", todayV, "c", todayC), "month_profit", obj("v", monthProfit),
                "receivable_total", obj("v", receivableTotal()), "expiring", expiring);
    }

    /** What customers owe: sales less sales returns less payments received. */
    double receivableTotal() {
        double t = 0;
        for (JSONObject s : table("sales")) if (s.optInt("voided") != 1) t += s.optDouble("total");
        for (JSONObject s : table("sales_returns")) if (s.optInt("voided") != 1) t -= s.optDouble("total");
        for (JSONObject p : table("payments")) if ("customer".equals(p.optString("party_type"))) t -= p.optDouble("amount");
        return t;
    }

    // ---------------------------------------------------------------- web pages (stand-ins)
    /** The module paths that the stand-in dashboard page (all functions) links. */
    static final String[] MODULES = {"purchase", "products", "production", "report", "crm", "docs", "returns", "adjust",
            "transfer", "stocktake", "pricelevels", "payments", "expenses", "rebates", "costcalc", "users", "oplogs",
            "backup", "sysdocs", "ai", "fs"};

    private String page(String path, Map<String, String> q) {
        if (path.equals("/m/printshell.html")) return printShell(q);
        StringBuilder h = new StringBuilder("<!doctype html><html><head><meta charset=utf-8></head><body><h3>服务器网页「")
                .append(path.substring(1)).append("」的替身页</h3><p>").append(q).append("</p>");
        if (path.equals("/dashboard")) for (String m : MODULES) h.append("<p><a href=\"/").append(m).append("\">").append(m).append("</a></p>");
        return h.append("</body></html>").toString();
    }

    /** The print page: the document's lines from the store, the Android bridge's ready()/fail() and APPDOCS. */
    private String printShell(Map<String, String> q) {
        StringBuilder h = new StringBuilder("<!doctype html><html><head><meta charset=utf-8></head><body><div id=paper>");
        String fail = null;
        try {
            if ("ccp".equals(q.get("mode"))) {
                h.append("<h3>CCP 批次 ").append(q.get("batch")).append("</h3>");
            } else {
                JSONObject d = find(docTable(q.get("kind")), Integer.parseInt(q.get("id")));
                h.append("<h3>").append(q.get("kind")).append(" #").append(d.optInt("id")).append(" ").append(d.optString("date")).append("</h3>");
                JSONArray it = d.optJSONArray("items");
                for (int i = 0; it != null && i < it.length(); i++) {
                    JSONObject l = it.optJSONObject(i);
                    h.append("<p>").append(l.optString("product_name")).append(" × ").append(l.optDouble("qty")).append("</p>");
                }
            }
        } catch (Exception e) { fail = "单据不存在"; }
        h.append("</div><script>var P=document.getElementById('paper');window.APPDOCS={shareRect:function(){var r=P.getBoundingClientRect();"
                + "return JSON.stringify({x:r.left,y:r.top,w:r.width,h:r.height,dpr:window.devicePixelRatio});},"
                + "forPrint:function(){return document.title||'单据';},clear:function(){}};");
        h.append(fail == null ? "window.Android&&Android.ready();" : "window.Android&&Android.fail('" + fail + "');");
        return h.append("</script></body></html>").toString();
    }

    static String docTable(String kind) {
        switch (kind == null ? "" : kind) {
            case "sale": return "sales";
            case "purchase": return "purchases";
            case "production": return "productions";
            case "sreturn": return "sales_returns";
            case "preturn": return "purchase_returns";
            default: return kind + "s";
        }
    }

    // ---------------------------------------------------------------- HTTP
    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String tk = ex.getRequestHeaders().getFirst("X-Token");
            if (tk == null) tk = q.get("token");
            JSONObject user = tk == null ? null : sessions.get(tk);
            if (!path.startsWith("/api/")) {
                if (user == null && !path.equals("/m/printshell.html")) { send(ex, 401, "text/html", "请先登录"); return; }
                send(ex, 200, "text/html; charset=utf-8", page(path, q));
                return;
            }
            String key = ex.getRequestMethod() + " " + path;
            if (user == null && !key.equals("POST /api/login") && !key.equals("POST /api/applog")) {
                send(ex, 401, "application/json", obj("error", "登录已过期").toString()); return;
            }
            Handler h = routes.get(key);
            if (h == null) { send(ex, 404, "application/json", obj("error", "没有这个接口：" + key).toString()); return; }
            String raw = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            JSONObject body = raw.trim().startsWith("{") ? new JSONObject(raw) : new JSONObject();
            Object out;
            synchronized (this) { out = h.handle(new Req(user == null ? new JSONObject() : user, q, body)); }
            if (out instanceof byte[]) { send(ex, 200, "text/csv; charset=utf-8", (byte[]) out); return; }
            send(ex, 200, "application/json; charset=utf-8", (out == null ? obj("ok", true) : out).toString());
        } catch (Refused r) {
            send(ex, r.code, "application/json; charset=utf-8", obj("error", r.getMessage()).toString());
        } catch (Exception e) {
            send(ex, 400, "application/json; charset=utf-8", obj("error", "请求有误：" + e).toString());
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) m.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        return bo.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String text) { send(ex, code, type, text.getBytes(StandardCharsets.UTF_8)); }

    private static void send(HttpExchange ex, int code, String type, byte[] data) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, data.length);
            OutputStream os = ex.getResponseBody(); os.write(data); os.close();
        } catch (Exception ignored) {}
        ex.close();
    }
}
