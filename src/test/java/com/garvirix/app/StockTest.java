/*
 * Tests the stock screens against the stub server: receiving (also offline through the queue),
 * production from a recipe, adjustment, transfer, the batch picker, stocktake and print preview
 * with sharing. Each test seeds products and batches straight into stub tables, logs in as admin,
 * drives the screen by shown text and field hints, then checks the stub's rows. Batch rows kept
 * from newBatch are the stored objects, so they show later changes directly.
 */
package com.garvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import shop.ShopServer;

/** Jobs 4 to 7: purchase receiving and its offline queue, production, adjustment, transfer, stocktake, print. */
public class StockTest extends ShopCase {

    private JSONObject product(String name, String category) {
        return stub.insert("products", ShopServer.obj("name", name, "unit", "斤", "category", category, "shelf_days", 180, "price", 20));
    }

    /** Adds the only product's batch of 10 as a line. */
    private static void addBatch(android.app.Activity a) {
        click(a, "＋ 加商品");
        click(dialogView(), "生花生");
        settle();
        click(dialogView(), "余 10");
    }

    private PurchaseActivity receive(String name) {
        PurchaseActivity a = start(PurchaseActivity.class);
        settle();
        click(a, "＋ 加商品");
        click(dialogView(), name);
        dialog().dismiss();
        type(a, "按所选单位", "6");
        return a;
    }

    @Test public void aReceiptStoresABatchAndOpensItsPrintPreview() {
        product("生花生", "原料");
        session("admin");
        PurchaseActivity a = receive("生花生");
        click(a, "保存入库");
        until(a::isFinishing);
        // One receipt makes one batch. Typing 6 in the selected-unit field is expected to store
        // quantity 1 at cost 6.
        JSONObject b = stub.table("batches").get(0);
        assertEquals(1.0, b.optDouble("remain_qty"), 1e-9);
        assertEquals(6.0, b.optDouble("cost_price"), 1e-9);
        // An empty production date means today, plus the 180 shelf days the line is expected to
        // carry into newBatch.
        assertEquals(java.time.LocalDate.now().plusDays(180).toString(), b.optString("expiry_date"));
        Intent pi = next(a);
        assertEquals(PrintPreviewActivity.class.getName(), pi.getComponent().getClassName());
        assertEquals("purchase", pi.getStringExtra("kind"));
        assertEquals(stub.table("purchases").get(0).optInt("id"), pi.getIntExtra("id", 0));
    }

    @Test public void aReceiptMadeOfflineIsQueuedAndReplayedOnceTheServerAnswers() {
        product("生花生", "原料");
        session("admin");
        PurchaseActivity a = receive("生花生");
        String server = Api.server(ctx);
        // Nothing listens on port 1 of the loopback address, so the save cannot reach a server and
        // has to go to the offline queue.
        ctx.getSharedPreferences("jxc", 0).edit().putString("server", "http://127.0.0.1:1").commit();
        click(a, "保存入库");
        until(a::isFinishing);
        assertEquals(1, OfflineQueue.count(ctx));
        assertEquals(0, stub.table("purchases").size());
        ctx.getSharedPreferences("jxc", 0).edit().putString("server", server).commit();
        // This request only gets the app talking to the restored server. The test expects the
        // queue to be replayed after it and waits for the queue to empty and the batch to appear.
        Api.get(ctx, "/api/warehouses", new Api.Cb() { public void ok(JSONObject o) {} public void err(String m) {} });
        until(() -> OfflineQueue.count(ctx) == 0 && stub.table("batches").size() == 1);
        assertEquals(1, stub.table("purchases").size());
    }

    @Test public void aReceiptWithoutLinesIsRefused() {
        session("admin");
        PurchaseActivity a = start(PurchaseActivity.class);
        click(a, "保存入库");
        // The toast differs from the stub's 没有明细 refusal, so this check is the form's own.
        assertEquals("先加商品、填数量", toast());
        assertEquals(0, stub.table("purchases").size());
    }

    @Test public void aProductionPlannedFromARecipeUsesMaterialsAndStoresOutputs() throws Exception {
        JSONObject raw = product("生花生", "原料"), out = product("烤花生", "成品");
        stub.insert("categories", ShopServer.obj("name", "原料", "is_material", 1));
        stub.newBatch(raw.optInt("id"), 1, 100, 5, "", 0, "seed");
        // Recipe: ratio 1, yield 0.8, a single output with share 1. The stub's plan for 50 gives
        // 50 of material and 50 × 0.8 × 1 = 40 of output.
        stub.insert("blends", ShopServer.obj("name", "原味烤花生", "active", 1, "yield_rate", 0.8,
                "mats", new JSONArray().put(ShopServer.obj("product_id", raw.optInt("id"), "ratio", 1)),
                "outs", new JSONArray().put(ShopServer.obj("product_id", out.optInt("id"), "share", 1))));
        session("admin");
        ProductionNewActivity a = start(ProductionNewActivity.class);
        settle();
        click(a, "选配方（自动算料）");
        settle();
        click(dialogView(), "原味烤花生");
        dialog().dismiss();
        type(a, "0", "50");
        click(a, " 算料 ");
        until(() -> screen(a).contains("烤花生\n"));
        settle();
        // 130 typed in the field hinted 110~120 is outside CCP5's range, so the stub stores ccp_ok
        // 0 and the app warns.
        type(a, "110~120", "130");
        click(a, "提交生产单");
        until(a::isFinishing);
        assertEquals("生产单已提交，但 CCP5 炉温超限——记得补纠偏记录", toast());
        // The raw batch keeps 100 − 50 = 50, so no loss is added to the material taken.
        assertEquals(50.0, stub.table("batches").get(0).optDouble("remain_qty"), 1e-9);
        JSONObject made = stub.table("batches").get(1);
        assertEquals("烤花生", made.optString("product_name"));
        assertEquals(40.0, made.optDouble("remain_qty"), 1e-9);
        // Material cost 50 × 5 = 250 with extra cost 0, spread over 40 of output, gives 6.25 per
        // unit.
        assertEquals(250.0 / 40, made.optDouble("cost_price"), 1e-9);
        assertEquals("production", next(a).getStringExtra("kind"));
    }

    @Test public void anAdjustmentNeedsAReasonAndTakesFromTheBatch() throws Exception {
        JSONObject p = product("生花生", "原料");
        JSONObject b = stub.newBatch(p.optInt("id"), 1, 10, 5, "", 0, "seed");
        session("admin");
        AdjustNewActivity a = start(AdjustNewActivity.class);
        settle();
        addBatch(a);
        // 12 is more than the batch's 10; it is refused once a reason is set.
        type(a, "数量", "12");
        click(a, "提交调整");
        assertEquals("调整原因必选", toast());
        click(a, "必选（盘点差异");
        choose("破损报损");
        click(a, "提交调整");
        // The stub's wording would be 批次余量不足, so this shortfall is caught by the form before
        // sending.
        assertTrue(toast(), toast().contains("调减数量超过批次余量"));
        type(a, "数量", "3");
        click(a, "提交调整");
        until(a::isFinishing);
        assertEquals(7.0, b.optDouble("remain_qty"), 1e-9);
        assertEquals("破损报损", stub.table("adjustments").get(0).optString("reason"));
    }

    @Test public void aTransferMovesTheBatchBetweenTwoDifferentWarehouses() throws Exception {
        JSONObject p = product("生花生", "原料");
        JSONObject b = stub.newBatch(p.optInt("id"), 1, 10, 5, "", 0, "seed");
        session("admin");
        TransferNewActivity a = start(TransferNewActivity.class);
        settle();
        addBatch(a);
        type(a, "数量", "4");
        // Picking 主仓 where 门店仓 was shown makes the two warehouses the same, which must be refused.
        click(a, "门店仓");
        choose("主仓");
        click(a, "提交调拨");
        assertEquals("调出仓和调入仓必须不同", toast());
        click(a, "调入仓");
        choose("门店仓");
        type(a, "数量", "11");
        click(a, "提交调拨");
        assertTrue(toast().contains("调拨数量超过批次余量"));
        type(a, "数量", "4");
        click(a, "提交调拨");
        // Checked right after the click, before the answer is handled: the button stays disabled
        // while the request is out.
        assertFalse(find(a.getWindow().getDecorView(), "提交调拨").isEnabled());
        until(a::isFinishing);
        // The source batch keeps 10 − 4 = 6, and the stub adds a second batch of 4 in 门店仓.
        assertEquals(6.0, b.optDouble("remain_qty"), 1e-9);
        JSONObject moved = stub.table("batches").get(1);
        assertEquals("门店仓", moved.optString("warehouse_name"));
        assertEquals(4.0, moved.optDouble("remain_qty"), 1e-9);
    }

    @Test public void anotherWarehouseDropsTheBatchLinesOfTheOldOne() throws Exception {
        JSONObject p = product("生花生", "原料");
        stub.newBatch(p.optInt("id"), 1, 10, 5, "", 0, "seed");
        session("admin");
        AdjustNewActivity a = start(AdjustNewActivity.class);
        settle();
        addBatch(a);
        // Switching the warehouse of a form holding a 主仓 batch line empties its list, which then
        // shows 0 项.
        click(a, "主仓");
        choose("门店仓");
        assertTrue(screen(a).contains("盘亏商品（要选批次扣减）") && screen(a).contains("0 项"));
        TransferNewActivity t = start(TransferNewActivity.class);
        settle();
        addBatch(t);
        click(t, "主仓");
        choose("门店仓");
        assertTrue(screen(t).contains("还没加，点「加商品」选批次") && screen(t).contains("0 项"));
    }

    @Test public void aProductWithManyBatchesScrollsInTheBatchPicker() throws Exception {
        JSONObject p = product("生花生", "原料");
        // Thirty batches with quantities 1 to 30, so 余 30 is the last row.
        for (int i = 1; i <= 30; i++) stub.newBatch(p.optInt("id"), 1, i, 5, "", 0, "seed");
        session("admin");
        AdjustNewActivity a = start(AdjustNewActivity.class);
        settle();
        click(a, "＋ 加商品");
        click(dialogView(), "生花生");
        settle();
        // Walks up from the 余 30 row to the first parent that can still scroll down. If no parent
        // can, the walk ends at the window root, which is not a View and fails the check.
        android.view.ViewParent v = find(dialogView(), "余 30").getParent();
        while (v instanceof android.view.View && !((android.view.View) v).canScrollVertically(1)) v = v.getParent();
        assertTrue(v instanceof android.widget.ScrollView);
    }

    @Test public void aStocktakeSetsTheCountedQuantityAndAsksForAReason() throws Exception {
        JSONObject p = product("生花生", "原料");
        JSONObject b = stub.newBatch(p.optInt("id"), 1, 10, 5, "", 0, "seed");
        session("admin");
        StocktakeActivity a = start(StocktakeActivity.class);
        settle();
        click(a, "提交盘点");
        assertEquals("先填至少一批的实盘数", toast());
        // A batch's count field is hinted with its system quantity, 10. Counting 8 makes one
        // difference and brings up a reason list.
        type(a, "10", "8");
        click(a, "提交盘点");
        choose("耗损");
        until(a::isFinishing);
        assertEquals(8.0, b.optDouble("remain_qty"), 1e-9);
        // The stub counts the batches whose counted quantity differs; here that is 1.
        assertEquals(1, stub.table("stocktakes").get(0).optInt("diff_count"));
    }

    @Test public void printPreviewOpensTheServersPrintPageAndSendsItsImage() throws Exception {
        JSONObject p = product("生花生", "原料");
        int id = stub.insert("purchases", ShopServer.obj("date", ShopServer.today(), "items",
                new JSONArray().put(ShopServer.obj("product_id", p.optInt("id"), "product_name", "生花生", "qty", 3)))).optInt("id");
        session("admin");
        PrintPreviewActivity a = start(PrintPreviewActivity.class, new Intent(ctx, PrintPreviewActivity.class).putExtra("kind", "purchase").putExtra("id", id));
        android.webkit.WebView w = (android.webkit.WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        String url = org.robolectric.Shadows.shadowOf(w).getLastLoadedUrl();
        assertTrue(url, url.startsWith(stub.url() + "/m/printshell.html?mode=doc&kind=purchase&id=" + id + "&token="));
        // Fetched straight from the stub, which serves the print page even without a session.
        String html = new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8");
        // The stub writes the quantity as a double, 生花生 × 3.0, which still contains 生花生 × 3.
        assertTrue(html, html.contains("生花生 × 3") && html.contains("Android.ready()") && html.contains("APPDOCS"));
        String missing = new String(new java.net.URL(url.replace("id=" + id, "id=99")).openStream().readAllBytes(), "UTF-8");
        assertTrue(missing.contains("Android.fail("));
        // Robolectric runs no page script, so the bridge's ready() is called by reflection, as the
        // page would call it.
        Object bridge = org.robolectric.Shadows.shadowOf(w).getJavascriptInterface("Android");
        java.lang.reflect.Method ready = bridge.getClass().getMethod("ready");
        ready.setAccessible(true);
        ready.invoke(bridge);
        settle();
        click(a, "发送");
        w.setRight(320); w.setBottom(400); // Robolectric's WebView lays out nothing
        int sdk = android.os.Build.VERSION.SDK_INT;
        // SDK_INT is set to 28 only around the callback and restored in finally, so later tests
        // see the real level.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 28);
        try {
            // The callback gets what evaluateJavascript returns: a JSON string literal holding the
            // rect, here 100 × 100 at 0,0.
            org.robolectric.Shadows.shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"x\\\":0,\\\"y\\\":0,\\\"w\\\":100,\\\"h\\\":100}\"");
        } finally { org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk); }
        Intent sent = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri png = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", png.getScheme());
        // A PNG file starts with one byte followed by the letters PNG, so bytes 1 to 3 read PNG.
        assertEquals("PNG", new String(ctx.getContentResolver().openInputStream(png).readAllBytes(), 1, 3, "US-ASCII"));
    }
}
