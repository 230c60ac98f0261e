/*
 * STAND-IN: a small working replacement of the shop's backend server (https://shop.example), which
 * can't be had here. It keeps its tables in memory, computes every answer from what it stores, and
 * serves only the endpoints and fields the app calls and reads (the full set is in route()). The
 * server's own web front end is not rebuilt: each web page is a plain stand-in page that says
 * which page it stands for. The AI and speech services are plain stand-ins too: the AI answer is
 * built from the question and the stored figures, the speech answer tells the recording's length.
 * A first admin account, admin / admin123, is created at start.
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
import java.time.LocalDateTime;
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
        routes.put("GET /api/warehouses", r -> items(table("warehouses")));
        routes.put("GET /api/products", r -> products());
        routes.put("GET /api/suppliers", r -> items(table("suppliers")));
        routes.put("POST /api/suppliers", r -> save("suppliers", r.body));
        routes.put("GET /api/inventory", this::inventory);
        routes.put("POST /api/purchases", this::purchase);
        routes.put("GET /api/blends", r -> items(table("blends")));
        routes.put("POST /api/blends/plan", this::plan);
        routes.put("POST /api/productions", this::production);
        routes.put("POST /api/adjustments", this::adjustment);
        routes.put("POST /api/transfers", this::transfer);
        routes.put("POST /api/stocktakes", this::stocktake);
        routes.put("GET /api/categories", r -> items(table("categories")));
        routes.put("POST /api/products", r -> save("products", r.body));
        routes.put("POST /api/products/delete", r -> delete("products", r.i("id"), "batches", "product_id", "已有进货记录的商品删不掉"));
        routes.put("GET /api/price_levels", r -> priceLevels());
        routes.put("POST /api/price_levels", r -> { admin(r); return save("price_levels", r.body); });
        routes.put("POST /api/price_levels/delete", r -> { admin(r); return delete("price_levels", r.i("id"), "customers", "price_level", "有客户在用的档位删不掉"); });
        routes.put("GET /api/sales", r -> docs("sales"));
        routes.put("POST /api/sales", this::sale);
        routes.put("GET /api/sales/detail", r -> find("sales", r.i("id")));
        routes.put("GET /api/purchases", r -> docs("purchases"));
        routes.put("GET /api/purchases/detail", r -> find("purchases", r.i("id")));
        routes.put("GET /api/sales_returns", r -> docs("sales_returns"));
        routes.put("POST /api/sales_returns", r -> giveBack(r, "sales_returns", 1));
        routes.put("GET /api/sales_returns/detail", r -> find("sales_returns", r.i("id")));
        routes.put("POST /api/sales_returns/void", r -> voidReturn(r, "sales_returns", -1));
        routes.put("GET /api/purchase_returns", r -> docs("purchase_returns"));
        routes.put("POST /api/purchase_returns", r -> giveBack(r, "purchase_returns", -1));
        routes.put("GET /api/purchase_returns/detail", r -> find("purchase_returns", r.i("id")));
        routes.put("POST /api/purchase_returns/void", r -> voidReturn(r, "purchase_returns", 1));
        routes.put("POST /api/ai/ask", this::ask);
        routes.put("POST /api/ai/asr", this::asr);
        routes.put("GET /api/users", r -> { admin(r); return items(users()); });
        routes.put("POST /api/users", this::addUser);
        routes.put("POST /api/users/password", r -> { admin(r); if (r.s("pass").isEmpty()) throw new Refused(400, "密码不能为空"); find("users", r.i("id")).put("password", r.s("pass")); return null; });
        routes.put("POST /api/users/commission", r -> { admin(r); find("users", r.i("id")).put("commission", r.body.optDouble("commission", 0)); return null; });
        routes.put("POST /api/users/delete", r -> { admin(r); table("users").remove(find("users", r.i("id"))); return null; });
        routes.put("GET /api/op_logs", this::opLogs);
        routes.put("GET /api/export", this::export);
        routes.put("GET /api/export/csv", this::csv);
        routes.put("GET /api/fs/schema", r -> fsSchema());
        routes.put("GET /api/fs/records", this::fsRecords);
        routes.put("POST /api/fs/save", this::fsSave);
        routes.put("GET /api/customers", r -> items(table("customers")));
        routes.put("POST /api/customers", r -> save("customers", r.body));
        routes.put("GET /api/follows", r -> board());
        routes.put("POST /api/follows", this::follow);
        routes.put("GET /api/follows/list", this::customerPage);
        routes.put("POST /api/follows/delete", r -> { table("follows").remove(find("follows", r.i("id"))); return null; });
        routes.put("GET /api/accounts", r -> { admin(r); return accounts(); });
        routes.put("POST /api/payments", r -> { admin(r); return insert("payments", r.body.put("party_name", find(r.s("party_type") + "s", r.i("party_id")).optString("name"))); });
        routes.put("GET /api/expenses", this::expenses);
        routes.put("POST /api/expenses", r -> { admin(r); return save("expenses", r.body); });
        routes.put("POST /api/expenses/delete", r -> { admin(r); table("expenses").remove(find("expenses", r.i("id"))); return null; });
        routes.put("GET /api/rebates", this::rebates);
        routes.put("POST /api/rebates", r -> { admin(r); return insert("rebates", r.body); });
        routes.put("GET /api/costcalc/productions", this::costcalc);
        routes.put("GET /api/report", this::report);
    }

    // ---------------------------------------------------------------- store
    public List<JSONObject> table(String name) { return db.computeIfAbsent(name, k -> new ArrayList<>()); }

    public synchronized JSONObject insert(String t, JSONObject row) {
        int id = 1;
        for (JSONObject o : table(t)) id = Math.max(id, o.optInt("id") + 1);
        try { row.put("id", id); } catch (Exception e) { throw new RuntimeException(e); }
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

    /** Inserts the row, or with an "id" updates the stored row's fields. */
    JSONObject save(String t, JSONObject row) throws Exception {
        if (row.optInt("id") <= 0) return insert(t, row);
        JSONObject o = find(t, row.optInt("id"));
        for (java.util.Iterator<String> k = row.keys(); k.hasNext(); ) { String n = k.next(); o.put(n, row.get(n)); }
        return o;
    }

    /** Deletes the row unless a row of another table refers to it by that field. */
    Object delete(String t, int id, String refTable, String refField, String refused) {
        JSONObject o = find(t, id);
        for (JSONObject x : table(refTable)) if (x.optInt(refField) == id) throw new Refused(400, refused);
        table(t).remove(o);
        return null;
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

    // ---------------------------------------------------------------- administration
    /** The accounts without their passwords. */
    private List<JSONObject> users() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : table("users")) { JSONObject c = new JSONObject(u.toString()); c.remove("password"); out.add(c); }
        return out;
    }

    private Object addUser(Req r) {
        admin(r);
        String u = r.s("username").trim(), pw = r.s("pass");
        if (u.isEmpty() || pw.isEmpty()) throw new Refused(400, "账号名和密码都要填");
        if (findBy("users", "username", u) != null) throw new Refused(400, "账号「" + u + "」已存在");
        insert("users", obj("username", u, "password", pw, "role", "admin".equals(r.s("role")) ? "admin" : "staff", "commission", 0));
        return null;
    }

    /** Writes one operation-log entry for a write request: who, which path, the body without passwords, ok. */
    private void oplog(Req r, String path, boolean ok) throws Exception {
        JSONObject d = new JSONObject(r.body.toString()); d.remove("pass"); d.remove("password");
        String detail = d.toString();
        if (detail.length() > 200) detail = detail.substring(0, 200) + "…";
        JSONObject u = r.user.has("username") && !path.equals("/api/login") ? r.user : findBy("users", "username", r.body.optString("username"));
        insert("op_logs", obj("username", u == null ? r.body.optString("username") : u.optString("username"), "role", u == null ? "" : u.optString("role"),
                "action", path, "detail", detail, "ok", ok, "at", LocalDateTime.now().withNano(0).toString().replace('T', ' ')));
    }

    /** The log of the last N days, newest first (500 at most), with today's, the failed and the total count and the busiest accounts. */
    private Object opLogs(Req r) {
        admin(r);
        String from = LocalDate.now().minusDays(Math.max(1, r.i("days")) - 1).toString();
        List<JSONObject> out = new ArrayList<>(); int today = 0, fail = 0;
        Map<String, Integer> by = new LinkedHashMap<>();
        for (JSONObject o : table("op_logs")) {
            if (o.optString("at").startsWith(today())) today++;
            if (o.optString("at").compareTo(from) < 0) continue;
            out.add(0, o);
            if (!o.optBoolean("ok")) fail++;
            by.merge(o.optString("username"), 1, Integer::sum);
        }
        List<JSONObject> top = new ArrayList<>();
        for (Map.Entry<String, Integer> e : by.entrySet()) top.add(obj("username", e.getKey(), "c", e.getValue()));
        top.sort((a, b) -> b.optInt("c") - a.optInt("c"));
        return obj("stats", obj("today", today, "fail", fail, "total", table("op_logs").size(), "top", new JSONArray(top.subList(0, Math.min(5, top.size())))),
                "items", new JSONArray(out.subList(0, Math.min(500, out.size()))));
    }

    /** The full backup: every table, the accounts without passwords. */
    private Object export(Req r) throws Exception {
        admin(r);
        JSONObject o = obj("exported_at", LocalDateTime.now().withNano(0).toString());
        for (String t : db.keySet()) o.put(t, new JSONArray(t.equals("users") ? users() : table(t)));
        return o;
    }

    /** The stored tables each CSV module's rows come from, where they differ from the module's name. */
    static final Map<String, String> CSV_SOURCES = new HashMap<>();
    static {
        CSV_SOURCES.put("inventory", "batches"); CSV_SOURCES.put("returns", "sales_returns,purchase_returns");
        CSV_SOURCES.put("production", "productions"); CSV_SOURCES.put("oplogs", "op_logs");
        CSV_SOURCES.put("costcalc", "productions");
    }

    /** One module as CSV: a document with lines gives one row per line, its own fields beside the line's. */
    private Object csv(Req r) throws Exception {
        admin(r);
        String src = CSV_SOURCES.getOrDefault(r.s("module"), r.s("module"));
        List<JSONObject> rows = new ArrayList<>();
        for (String t : src.split(",")) for (JSONObject d : table(t)) {
            JSONArray lines = d.optJSONArray("items");
            if (lines == null) { rows.add(d); continue; }
            for (int i = 0; i < lines.length(); i++) {
                JSONObject row = new JSONObject(d.toString()); row.remove("items");
                JSONObject l = lines.getJSONObject(i);
                for (java.util.Iterator<String> k = l.keys(); k.hasNext(); ) { String n = k.next(); row.put(n.equals("id") ? "line_id" : n, l.get(n)); }
                rows.add(row);
            }
        }
        java.util.Set<String> cols = new java.util.LinkedHashSet<>();
        for (JSONObject o : rows) for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) cols.add(k.next());
        StringBuilder b = new StringBuilder(String.join(",", cols)).append('\n');
        for (JSONObject o : rows) {
            List<String> cells = new ArrayList<>();
            for (String c : cols) { String v = o.optString(c, ""); cells.add(v.matches("(?s).*[,\"\n].*") ? "\"" + v.replace("\"", "\"\"") + "\"" : v); }
            b.append(String.join(",", cells)).append('\n');
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- food-safety ledger
    /** The ledger's kinds, fields and system documents from fs-schema.json, with the stored roster. */
    private Object fsSchema() throws Exception {
        JSONObject s = new JSONObject(new String(readAll(ShopServer.class.getResourceAsStream("fs-schema.json")), StandardCharsets.UTF_8));
        if (!table("fs_roster").isEmpty()) s.put("roster", table("fs_roster").get(0).getJSONArray("names"));
        return s;
    }

    /** The records of one kind, newest first. */
    private Object fsRecords(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : table("fs_records")) if (o.optString("kind").equals(r.s("kind"))) out.add(0, o);
        return items(out);
    }

    /** Saves a record of a kind, or with kind "roster" replaces the person roster. */
    private Object fsSave(Req r) throws Exception {
        if ("roster".equals(r.s("kind"))) { table("fs_roster").clear(); return insert("fs_roster", obj("names", r.body.getJSONArray("data"))); }
        JSONObject row = obj("id", r.i("id"), "kind", r.s("kind"), "rdate", r.s("rdate").isEmpty() ? today() : r.s("rdate"), "data", r.body.getJSONObject("data"));
        if (r.i("id") <= 0) row.put("created_by", r.user.optString("username"));
        return save("fs_records", row);
    }

    // ---------------------------------------------------------------- stock
    private Object products() throws Exception {
        for (JSONObject p : table("products")) {
            double st = 0;
            for (JSONObject b : table("batches")) if (b.optInt("product_id") == p.optInt("id")) st += b.optDouble("remain_qty");
            p.put("stock", st);
        }
        return items(table("products"));
    }

    /** The price levels, each with how many customers use it. */
    private Object priceLevels() throws Exception {
        for (JSONObject l : table("price_levels")) {
            int used = 0;
            for (JSONObject c : table("customers")) if (c.optInt("price_level") == l.optInt("id")) used++;
            l.put("used", used);
        }
        return items(table("price_levels"));
    }

    private Object inventory(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : table("batches")) {
            if (r.i("product_id") > 0 && b.optInt("product_id") != r.i("product_id")) continue;
            if (r.i("warehouse_id") > 0 && b.optInt("warehouse_id") != r.i("warehouse_id")) continue;
            if (b.optDouble("remain_qty") > 1e-9) out.add(b);
        }
        return items(out);
    }

    /** A new batch of a product in a warehouse; its expiry follows from production date and shelf days. */
    public JSONObject newBatch(int productId, int whId, double qty, double cost, String prodDate, int shelfDays, String source) throws Exception {
        JSONObject p = find("products", productId), w = find("warehouses", whId);
        String pd = prodDate == null || prodDate.isEmpty() ? today() : prodDate;
        return insert("batches", obj("product_id", productId, "product_name", p.optString("name"), "unit", p.optString("unit"),
                "warehouse_id", whId, "warehouse_name", w.optString("name"), "batch_no", pd.replace("-", "") + "-" + (table("batches").size() + 1),
                "qty", qty, "remain_qty", qty, "cost_price", cost, "prod_date", pd, "source", source,
                "expiry_date", shelfDays > 0 ? LocalDate.parse(pd).plusDays(shelfDays).toString() : ""));
    }

    /** Takes qty out of one batch; refused past its remainder. Returns the cost taken. */
    double takeBatch(int batchId, double qty) throws Exception {
        JSONObject b = find("batches", batchId);
        if (qty > b.optDouble("remain_qty") + 1e-9) throw new Refused(400, b.optString("product_name") + " 批次余量不足");
        b.put("remain_qty", b.optDouble("remain_qty") - qty);
        return qty * b.optDouble("cost_price");
    }

    /** Takes qty of a product out of its batches, oldest first (any warehouse when whId is 0). Returns the cost taken. */
    double take(int productId, int whId, double qty) throws Exception {
        double cost = 0, left = qty;
        for (JSONObject b : table("batches")) {
            if (left <= 1e-9) break;
            if (b.optInt("product_id") != productId || (whId > 0 && b.optInt("warehouse_id") != whId)) continue;
            double q = Math.min(left, b.optDouble("remain_qty"));
            if (q <= 0) continue;
            cost += takeBatch(b.optInt("id"), q); left -= q;
        }
        if (left > 1e-9) throw new Refused(400, find("products", productId).optString("name") + " 库存不足");
        return cost;
    }

    /** Document lines named for print and detail; empty lines are refused. */
    JSONArray lines(JSONObject doc, String key) throws Exception {
        JSONArray a = doc.optJSONArray(key);
        if (a == null || a.length() == 0) throw new Refused(400, "没有明细");
        for (int i = 0; i < a.length(); i++) {
            JSONObject l = a.getJSONObject(i);
            int pid = l.optInt("product_id") > 0 ? l.optInt("product_id") : l.has("purchase_item_id") ? find("batches", l.optInt("purchase_item_id")).optInt("product_id") : 0;
            l.put("product_id", pid).put("product_name", find("products", pid).optString("name"));
        }
        return a;
    }

    private Object purchase(Req r) throws Exception {
        JSONObject d = r.body; double total = 0;
        JSONArray a = lines(d, "items");
        JSONObject doc = insert("purchases", d);
        for (int i = 0; i < a.length(); i++) {
            JSONObject l = a.getJSONObject(i);
            total += l.optDouble("qty") * l.optDouble("cost_price");
            newBatch(l.optInt("product_id"), d.optInt("warehouse_id"), l.optDouble("qty"), l.optDouble("cost_price"),
                    l.optString("prod_date"), l.optInt("shelf_days"), "purchase:" + doc.optInt("id"));
        }
        d.put("total_amount", total).put("total", total);
        if (d.optInt("supplier_id") > 0) d.put("supplier_name", find("suppliers", d.optInt("supplier_id")).optString("name"));
        return d;
    }

    /** A recipe's plan for an input weight: each material by its ratio, each output by yield and share. */
    private Object plan(Req r) throws Exception {
        JSONObject b = find("blends", r.body.optInt("blend_id"));
        double jin = r.body.optDouble("jin");
        JSONArray mats = new JSONArray(), outs = new JSONArray(), warn = new JSONArray();
        JSONArray bm = b.optJSONArray("mats"), bo = b.optJSONArray("outs");
        for (int i = 0; bm != null && i < bm.length(); i++) {
            JSONObject m = bm.getJSONObject(i), p = find("products", m.optInt("product_id"));
            double q = jin * m.optDouble("ratio"), st = 0;
            for (JSONObject x : table("batches")) if (x.optInt("product_id") == p.optInt("id")) st += x.optDouble("remain_qty");
            mats.put(obj("product_id", p.optInt("id"), "name", p.optString("name"), "unit", p.optString("unit"), "qty", q, "stock", st, "short", Math.max(0, q - st)));
            if (q > st + 1e-9) warn.put(p.optString("name") + " 库存不够，缺 " + (q - st));
        }
        for (int i = 0; bo != null && i < bo.length(); i++) {
            JSONObject o = bo.getJSONObject(i), p = find("products", o.optInt("product_id"));
            outs.put(obj("product_id", p.optInt("id"), "name", p.optString("name"), "unit", p.optString("unit"),
                    "qty", jin * b.optDouble("yield_rate", 0.9) * o.optDouble("share", 1)));
        }
        return obj("mats", mats, "outs", outs, "warn", warn);
    }

    /** Materials leave stock (with their loss), outputs arrive as new batches carrying the cost. */
    private Object production(Req r) throws Exception {
        JSONObject d = r.body;
        JSONArray m = lines(d, "materials"), o = lines(d, "outputs");
        double cost = d.optDouble("extra_cost"), outQty = 0;
        for (int i = 0; i < m.length(); i++) {
            JSONObject l = m.getJSONObject(i);
            cost += take(l.optInt("product_id"), d.optInt("src_warehouse_id"), l.optDouble("qty") * (1 + l.optDouble("loss_rate") / 100));
        }
        for (int i = 0; i < o.length(); i++) outQty += o.getJSONObject(i).optDouble("qty");
        double t = d.optDouble("bake_temp", 0), hz = d.optDouble("bake_hz", 0); // CCP5 limits 110~120℃ · 30~33Hz, 0 = not given
        boolean ccp = (t == 0 || t >= 110 && t <= 120) && (hz == 0 || hz >= 30 && hz <= 33);
        JSONObject doc = insert("productions", d.put("total_cost", cost).put("ccp_ok", ccp ? 1 : 0).put("items", o));
        for (int i = 0; i < o.length(); i++) {
            JSONObject l = o.getJSONObject(i);
            newBatch(l.optInt("product_id"), d.optInt("dst_warehouse_id"), l.optDouble("qty"), cost / outQty,
                    l.optString("prod_date"), l.optInt("shelf_days"), "production:" + doc.optInt("id"));
        }
        return doc;
    }

    private Object adjustment(Req r) throws Exception {
        JSONObject d = r.body;
        if (d.optString("reason").isEmpty()) throw new Refused(400, "调整原因必填");
        JSONArray a = lines(d, "items");
        for (int i = 0; i < a.length(); i++) {
            JSONObject l = a.getJSONObject(i);
            if ("out".equals(d.optString("kind"))) takeBatch(l.optInt("purchase_item_id"), l.optDouble("qty"));
            else if (l.has("purchase_item_id")) { JSONObject b = find("batches", l.optInt("purchase_item_id")); b.put("remain_qty", b.optDouble("remain_qty") + l.optDouble("qty")); }
            else newBatch(l.optInt("product_id"), d.optInt("warehouse_id"), l.optDouble("qty"), 0, l.optString("prod_date"), l.optInt("shelf_days"), "adjust");
        }
        return insert("adjustments", d);
    }

    /** Each line leaves its batch and arrives in the other warehouse as a batch of the same dates and cost. */
    private Object transfer(Req r) throws Exception {
        JSONObject d = r.body;
        if (d.optInt("from_wh") == d.optInt("to_wh")) throw new Refused(400, "调出仓和调入仓必须不同");
        JSONArray a = lines(d, "items");
        for (int i = 0; i < a.length(); i++) {
            JSONObject l = a.getJSONObject(i), b = find("batches", l.optInt("purchase_item_id"));
            takeBatch(b.optInt("id"), l.optDouble("qty"));
            JSONObject nb = newBatch(b.optInt("product_id"), d.optInt("to_wh"), l.optDouble("qty"), b.optDouble("cost_price"), b.optString("prod_date"), 0, "transfer");
            nb.put("expiry_date", b.optString("expiry_date")).put("batch_no", b.optString("batch_no"));
        }
        return insert("transfers", d);
    }

    /** Each counted batch is set to its real quantity; the differences are counted. */
    private Object stocktake(Req r) throws Exception {
        JSONObject d = r.body; int diff = 0;
        JSONArray a = lines(d, "items");
        for (int i = 0; i < a.length(); i++) {
            JSONObject l = a.getJSONObject(i), b = find("batches", l.optInt("purchase_item_id"));
            l.put("system_qty", b.optDouble("remain_qty"));
            if (Math.abs(l.optDouble("real_qty") - b.optDouble("remain_qty")) > 1e-9) diff++;
            b.put("remain_qty", l.optDouble("real_qty"));
        }
        return insert("stocktakes", d.put("diff_count", diff));
    }

    /** A document list, newest first, each with its line count. */
    private Object docs(String t) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : table(t)) { d.put("item_count", d.optJSONArray("items") == null ? 0 : d.optJSONArray("items").length()); out.add(0, d); }
        return items(out);
    }

    /** The web front end's sale: stock leaves its batches oldest first, total and cost are kept for the figures. */
    private Object sale(Req r) throws Exception {
        JSONObject d = r.body; double total = 0, cost = 0;
        JSONArray a = lines(d, "items");
        for (int i = 0; i < a.length(); i++) {
            JSONObject l = a.getJSONObject(i);
            double c = take(l.optInt("product_id"), d.optInt("warehouse_id"), l.optDouble("qty"));
            cost += c; l.put("cost", c);
            total += l.optDouble("qty") * l.optDouble("sale_price");
        }
        if (d.optInt("customer_id") > 0) d.put("customer_name", find("customers", d.optInt("customer_id")).optString("name"));
        return insert("sales", d.put("total", total).put("total_amount", total).put("cost", cost).put("date", d.optString("date", today())));
    }

    /** A return moves each line's batch by sign × qty: +1 back into stock (sales), -1 out to the supplier. */
    private Object giveBack(Req r, String t, int sign) throws Exception {
        JSONObject d = r.body; double total = 0;
        JSONArray a = lines(d, "items");
        for (int i = 0; i < a.length(); i++) {
            JSONObject l = a.getJSONObject(i), b = find("batches", l.optInt("purchase_item_id"));
            if (sign < 0) takeBatch(b.optInt("id"), l.optDouble("qty")); else b.put("remain_qty", b.optDouble("remain_qty") + l.optDouble("qty"));
            total += l.optDouble("qty") * l.optDouble("price");
        }
        if (d.optInt("customer_id") > 0) d.put("customer_name", find("customers", d.optInt("customer_id")).optString("name"));
        if (d.optInt("supplier_id") > 0) d.put("supplier_name", find("suppliers", d.optInt("supplier_id")).optString("name"));
        return insert(t, d.put("total", total).put("voided", 0));
    }

    /** Voiding undoes the return's stock movement once. */
    private Object voidReturn(Req r, String t, int sign) throws Exception {
        JSONObject d = find(t, r.body.optInt("id"));
        if (d.optInt("voided") == 1) throw new Refused(400, "已经作废了");
        JSONArray a = d.getJSONArray("items");
        for (int i = 0; i < a.length(); i++) {
            JSONObject l = a.getJSONObject(i), b = find("batches", l.optInt("purchase_item_id"));
            if (sign < 0) takeBatch(b.optInt("id"), l.optDouble("qty")); else b.put("remain_qty", b.optDouble("remain_qty") + l.optDouble("qty"));
        }
        return d.put("voided", 1);
    }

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
                "receivable_total", obj("v", receivable(0)), "expiring", expiring);
    }

    /** What one customer (every customer with 0) owes: sales less sales returns less what was paid with the sale or later. */
    double receivable(int cid) { return balance("customer", cid); }

    /** What is open with one party ("customer" or "supplier"; every such party with 0): its documents less their returns less its payments. */
    double balance(String party, int id) {
        double t = net(party, id, "", "9999");
        for (JSONObject p : table("payments")) if (party.equals(p.optString("party_type")) && (id == 0 || p.optInt("party_id") == id)) t -= p.optDouble("amount");
        if (party.equals("customer")) for (JSONObject s : table("sales")) if (s.optInt("voided") != 1 && (id == 0 || s.optInt("customer_id") == id)) t -= s.optDouble("paid_upfront", 0);
        return t;
    }

    /** One party's documents (every such party's with 0) dated from … to, less their returns. */
    double net(String party, int id, String from, String to) {
        String docs = party.equals("customer") ? "sales" : "purchases", k = party + "_id";
        double t = 0;
        for (JSONObject s : table(docs)) if (s.optInt("voided") != 1 && (id == 0 || s.optInt(k) == id) && between(s.optString("date"), from, to)) t += s.optDouble("total");
        for (JSONObject s : table(party.equals("customer") ? "sales_returns" : "purchase_returns"))
            if (s.optInt("voided") != 1 && (id == 0 || s.optInt(k) == id) && between(s.optString("date"), from, to)) t -= s.optDouble("total");
        return t;
    }

    // ---------------------------------------------------------------- money and reports
    /** Every customer and supplier with an open balance, and the payments, newest first. */
    private Object accounts() throws Exception {
        List<JSONObject> recent = new ArrayList<>(table("payments"));
        java.util.Collections.reverse(recent);
        JSONObject out = obj("payments", new JSONArray(recent));
        for (String party : new String[]{"customer", "supplier"}) {
            JSONArray rows = new JSONArray();
            for (JSONObject c : table(party + "s")) {
                double bal = balance(party, c.optInt("id"));
                if (Math.abs(bal) > 0.005) rows.put(obj("party_id", c.optInt("id"), "name", c.optString("name"), "phone", c.optString("phone"), "balance", bal));
            }
            out.put(party.equals("customer") ? "receivable" : "payable", rows);
        }
        return out;
    }

    /** The expenses dated from … to, newest first, with their total. */
    private Object expenses(Req r) throws Exception {
        admin(r);
        List<JSONObject> out = new ArrayList<>(); double total = 0;
        for (JSONObject e : table("expenses")) if (between(e.optString("date"), r.s("from"), r.s("to"))) { out.add(e); total += e.optDouble("amount"); }
        out.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        return items(out).put("total", total);
    }

    static boolean between(String day, String from, String to) { return day.compareTo(from) >= 0 && day.compareTo(to) <= 0; }

    /**
     * Each dealer with rebate tiers (rebate_tiers: [{min, rate}], set on the customer): the net sales of the period
     * (sales less sales returns), the rate of the highest tier reached, the rebate it gives, what is registered as paid
     * in the period and how far the next tier is.
     */
    private Object rebates(Req r) throws Exception {
        admin(r);
        String from = r.s("start"), to = r.s("end");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : table("customers")) {
            JSONArray tiers = c.optJSONArray("rebate_tiers");
            if (tiers == null) continue;
            double net = net("customer", c.optInt("id"), from, to), rate = 0, settled = 0, next = -1;
            for (JSONObject p : table("rebates")) if (p.optInt("customer_id") == c.optInt("id") && between(p.optString("date"), from, to)) settled += p.optDouble("amount");
            for (int i = 0; i < tiers.length(); i++) {
                JSONObject t = tiers.getJSONObject(i);
                if (net >= t.optDouble("min")) rate = Math.max(rate, t.optDouble("rate"));
                else if (next < 0 || t.optDouble("min") < next) next = t.optDouble("min");
            }
            JSONObject row = obj("id", c.optInt("id"), "name", c.optString("name"), "net", net, "rate", rate, "rebate", net * rate / 100, "settled", settled);
            if (next >= 0) row.put("next", "¥" + next).put("next_gap", next - net);
            out.add(row);
        }
        return items(out);
    }
    /**
     * The production orders dated from … to, each with its output, unit cost (cost less returned materials ÷ output),
     * what of its batches is sold and left, and what its sold part has brought back beyond the order's whole cost
     * (each batch's sold quantity × its product's average sale price, less the cost); and per month of the orders not voided, output and unit cost.
     */
    private Object costcalc(Req r) throws Exception {
        admin(r);
        List<JSONObject> out = new ArrayList<>();
        Map<String, double[]> months = new java.util.TreeMap<>();
        for (JSONObject p : table("productions")) {
            if (!between(p.optString("date"), r.s("from"), r.s("to"))) continue;
            JSONArray o = p.getJSONArray("items");
            double qty = 0, remain = 0, back = 0, cost = p.optDouble("total_cost") - p.optDouble("returned_cost", 0);
            for (int i = 0; i < o.length(); i++) qty += o.getJSONObject(i).optDouble("qty");
            for (JSONObject b : table("batches")) if (b.optString("source").equals("production:" + p.optInt("id"))) {
                remain += b.optDouble("remain_qty");
                back += (b.optDouble("qty") - b.optDouble("remain_qty")) * salePrice(b.optInt("product_id"));
            }
            JSONObject first = find("products", o.getJSONObject(0).optInt("product_id"));
            out.add(0, p.put("out_name", first.optString("name")).put("out_unit", first.optString("unit")).put("out_qty", qty).put("unit_cost", cost / qty)
                    .put("remain", remain).put("sold", qty - remain).put("realized", back - cost));
            if (p.optInt("voided") == 1) continue;
            double[] m = months.computeIfAbsent(p.optString("date").substring(0, 7), k -> new double[2]);
            m[0] += cost; m[1] += qty;
        }
        JSONArray ms = new JSONArray();
        for (Map.Entry<String, double[]> e : months.entrySet()) ms.put(obj("month", e.getKey(), "qty", e.getValue()[1], "unit_cost", e.getValue()[0] / e.getValue()[1]));
        return items(out).put("months", ms);
    }

    /** A product's average sale price over every sold line (0 when never sold). */
    double salePrice(int productId) throws Exception {
        double qty = 0, amount = 0;
        for (JSONObject s : table("sales")) {
            JSONArray it = s.optJSONArray("items");
            for (int i = 0; s.optInt("voided") != 1 && it != null && i < it.length(); i++) {
                JSONObject l = it.getJSONObject(i);
                if (l.optInt("product_id") == productId) { qty += l.optDouble("qty"); amount += l.optDouble("qty") * l.optDouble("sale_price"); }
            }
        }
        return qty > 0 ? amount / qty : 0;
    }

    /**
     * The business report: for each of the last N months sales, gross profit (sales less their cost) and net profit
     * (less the month's expenses); the products sold best in 90 days by amount, with their profit; the customers by
     * amount bought; and what customers owe, by the age of the sales it is left on (payments settle the oldest first).
     */
    private Object report(Req r) throws Exception {
        LocalDate now = LocalDate.now();
        String since = now.minusDays(90).toString();
        JSONArray income = new JSONArray();
        for (int i = Math.max(1, r.i("months")) - 1; i >= 0; i--) {
            String m = now.minusMonths(i).toString().substring(0, 7);
            double sales = 0, cost = 0, spent = 0;
            for (JSONObject s : table("sales")) if (s.optInt("voided") != 1 && s.optString("date").startsWith(m)) { sales += s.optDouble("total"); cost += s.optDouble("cost"); }
            for (JSONObject e : table("expenses")) if (e.optString("date").startsWith(m)) spent += e.optDouble("amount");
            income.put(obj("m", m, "sales", sales, "profit", sales - cost, "net", sales - cost - spent));
        }
        Map<Integer, JSONObject> products = new LinkedHashMap<>(), customers = new LinkedHashMap<>();
        List<JSONObject> sales = new ArrayList<>();
        for (JSONObject s : table("sales")) if (s.optInt("voided") != 1) sales.add(s);
        sales.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        for (JSONObject s : sales) {
            if (s.optInt("customer_id") > 0) {
                JSONObject c = customers.computeIfAbsent(s.optInt("customer_id"), k -> obj("name", s.optString("customer_name"), "order_count", 0, "total_amount", 0));
                count(c, "order_count"); c.put("total_amount", c.optDouble("total_amount") + s.optDouble("total"));
            }
            JSONArray it = s.optJSONArray("items");
            for (int i = 0; s.optString("date").compareTo(since) >= 0 && it != null && i < it.length(); i++) {
                JSONObject l = it.getJSONObject(i), p = products.computeIfAbsent(l.optInt("product_id"),
                        k -> obj("name", l.optString("product_name"), "unit", find("products", k).optString("unit"), "total_qty", 0, "total_amount", 0, "profit", 0));
                double amount = l.optDouble("qty") * l.optDouble("sale_price");
                p.put("total_qty", p.optDouble("total_qty") + l.optDouble("qty")).put("total_amount", p.optDouble("total_amount") + amount)
                        .put("profit", p.optDouble("profit") + amount - l.optDouble("cost"));
            }
        }
        JSONObject aging = obj("0-30", 0, "31-60", 0, "61-90", 0, "90以上", 0);
        for (JSONObject c : table("customers")) {
            double left = receivable(c.optInt("id"));
            for (JSONObject s : sales) {
                if (left <= 0.005) break;
                if (s.optInt("customer_id") != c.optInt("id")) continue;
                double part = Math.min(left, s.optDouble("total") - s.optDouble("paid_upfront", 0));
                long days = java.time.temporal.ChronoUnit.DAYS.between(LocalDate.parse(s.optString("date")), now);
                String k = days <= 30 ? "0-30" : days <= 60 ? "31-60" : days <= 90 ? "61-90" : "90以上";
                aging.put(k, aging.optDouble(k) + part); left -= part;
            }
        }
        return obj("income", income, "top_products", byAmount(products), "top_customers", byAmount(customers),
                "receivable_total", receivable(0), "ar_aging", aging);
    }

    static JSONArray byAmount(Map<Integer, JSONObject> rows) {
        List<JSONObject> l = new ArrayList<>(rows.values());
        l.sort((a, b) -> Double.compare(b.optDouble("total_amount"), a.optDouble("total_amount")));
        return new JSONArray(l);
    }

    // ---------------------------------------------------------------- CRM
    /** Days without a follow-up after which a customer is asleep, and the earlier line for A-level customers. */
    static final int SLEEP_DAYS = 40, A_SLEEP_DAYS = 15;

    /** Logs a follow-up; a typed shop name that no customer has becomes a new customer. */
    private Object follow(Req r) throws Exception {
        JSONObject d = r.body; boolean created = false;
        if (d.optInt("customer_id") <= 0) {
            JSONObject c = findBy("customers", "name", d.optString("customer_name"));
            if (c == null) { c = insert("customers", obj("name", d.optString("customer_name"), "level", "普通")); created = true; }
            d.put("customer_id", c.optInt("id"));
        }
        insert("follows", d.put("customer_name", find("customers", d.optInt("customer_id")).optString("name")).put("new_customer", created));
        return obj("new_customer", created);
    }

    /** The follow-ups of one customer (of all with 0), newest first. */
    private List<JSONObject> follows(int cid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : table("follows")) if (cid == 0 || f.optInt("customer_id") == cid) out.add(f);
        out.sort((a, b) -> a.optString("follow_date").equals(b.optString("follow_date")) ? b.optInt("id") - a.optInt("id")
                : b.optString("follow_date").compareTo(a.optString("follow_date")));
        return out;
    }

    /** The board: customers overdue, due today or asleep by their latest follow-up, the team's counts, the newest 30 follow-ups. */
    private Object board() throws Exception {
        LocalDate now = LocalDate.now();
        String day = today(), monday = now.minusDays(now.getDayOfWeek().getValue() - 1).toString();
        Map<Integer, JSONObject> last = new HashMap<>();
        Map<String, JSONObject> team = new LinkedHashMap<>();
        int month = 0;
        List<JSONObject> all = follows(0);
        for (JSONObject f : all) {
            last.putIfAbsent(f.optInt("customer_id"), f);
            String fd = f.optString("follow_date");
            JSONObject m = team.computeIfAbsent(f.optString("person"), p -> obj("person", p, "last_date", fd, "month_cnt", 0, "week_cnt", 0, "overdue_cnt", 0, "new_cnt", 0));
            if (fd.startsWith(day.substring(0, 7))) { month++; count(m, "month_cnt"); }
            if (fd.compareTo(monday) >= 0) count(m, "week_cnt");
            if (f.optBoolean("new_customer")) count(m, "new_cnt");
        }
        JSONArray over = new JSONArray(), due = new JSONArray(), sleeping = new JSONArray();
        for (JSONObject c : table("customers")) {
            JSONObject f = last.get(c.optInt("id"));
            if (f == null) continue;
            String nd = f.optString("next_date");
            long silent = java.time.temporal.ChronoUnit.DAYS.between(LocalDate.parse(f.optString("follow_date")), now);
            JSONObject row = obj("id", c.optInt("id"), "name", c.optString("name"), "last_date", f.optString("follow_date"), "last_way", f.optString("way"),
                    "last_content", f.optString("content"), "next_note", f.optString("next_note"), "receivable", receivable(c.optInt("id")));
            if (!nd.isEmpty() && nd.compareTo(day) < 0) {
                over.put(row.put("overdue_days", java.time.temporal.ChronoUnit.DAYS.between(LocalDate.parse(nd), now)));
                count(team.get(f.optString("person")), "overdue_cnt");
            } else if (nd.equals(day)) due.put(row);
            else if (nd.isEmpty() && silent > ("A".equals(c.optString("level")) ? A_SLEEP_DAYS : SLEEP_DAYS)) sleeping.put(row.put("silent_days", silent));
        }
        List<JSONObject> ranked = new ArrayList<>(team.values());
        ranked.sort((a, b) -> b.optInt("month_cnt") - a.optInt("month_cnt"));
        return obj("stats", obj("due", due.length(), "overdue", over.length(), "month_total", month), "sleep_days", SLEEP_DAYS, "a_sleep_days", A_SLEEP_DAYS,
                "overdue", over, "due", due, "sleeping", sleeping, "team", new JSONArray(ranked), "feed", new JSONArray(all.subList(0, Math.min(30, all.size()))));
    }

    static void count(JSONObject o, String k) throws Exception { o.put(k, o.optInt(k) + 1); }

    /** One customer's page: the profile with what they owe, their latest 10 sales and their follow-ups; no customer object for an unknown id. */
    private Object customerPage(Req r) throws Exception {
        JSONObject c = findBy("customers", "id", r.s("customer_id"));
        if (c == null) return new JSONObject();
        List<JSONObject> orders = new ArrayList<>();
        for (JSONObject s : table("sales")) {
            if (s.optInt("customer_id") != c.optInt("id") || s.optInt("voided") == 1) continue;
            List<String> names = new ArrayList<>();
            JSONArray it = s.optJSONArray("items");
            for (int i = 0; it != null && i < it.length(); i++) names.add(it.getJSONObject(i).optString("product_name") + " × " + it.getJSONObject(i).optDouble("qty"));
            orders.add(0, obj("date", s.optString("date"), "total_amount", s.optDouble("total"), "items", String.join("、", names)));
        }
        orders.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        return obj("customer", c.put("receivable", receivable(c.optInt("id"))), "recent_orders", new JSONArray(orders.subList(0, Math.min(10, orders.size()))),
                "follows", new JSONArray(follows(c.optInt("id"))));
    }

    // ---------------------------------------------------------------- AI and speech (stand-ins)
    /** STAND-IN for the AI service: a plain answer from the question, the history's length and the stored figures. */
    private Object ask(Req r) throws Exception {
        admin(r);
        JSONObject d = (JSONObject) dashboard(), t = d.getJSONObject("today_out");
        String q = r.body.optBoolean("daily") ? "今日经营日报" : r.body.optString("question");
        JSONArray h = r.body.getJSONArray("history"); int answers = 0;
        for (int i = 0; i < h.length(); i++) if ("assistant".equals(h.getJSONObject(i).optString("role"))) answers++;
        return obj("answer", "（AI 替身）" + q + "：今日销售 " + t.optInt("c") + " 单 共 " + t.optDouble("v") + " 元，本月毛利 "
                + d.getJSONObject("month_profit").optDouble("v") + " 元，应收 " + receivable(0) + " 元，临期批次 "
                + d.getJSONArray("expiring").length() + " 个；参考了前面 " + answers + " 条回答。");
    }

    /** STAND-IN for the speech service: it can't hear words, so it tells the WAV recording's length (16 kHz mono 16-bit). */
    private Object asr(Req r) {
        String a = r.body.optString("audio");
        byte[] wav = java.util.Base64.getDecoder().decode(a.substring(a.indexOf(',') + 1));
        return obj("text", String.format("（语音替身）录音 %.1f 秒", (wav.length - 44) / 32000.0));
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
                for (JSONObject o : table("fs_records")) {
                    JSONObject d = o.getJSONObject("data");
                    if (o.optString("kind").equals("ccp") && d.optString("batch").equals(q.get("batch"))) h.append("<p>").append(d.optString("step")).append(" · ").append(d.optString("value")).append("</p>");
                }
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
                + "return JSON.stringify({x:r.left,y:r.top,w:r.width,h:r.height,iw:window.innerWidth});},"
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
            synchronized (this) {
                Req req = new Req(user == null ? new JSONObject() : user, q, body);
                boolean ok = false;
                try { out = h.handle(req); ok = true; } finally { if (key.startsWith("POST")) oplog(req, path, ok); }
            }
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
