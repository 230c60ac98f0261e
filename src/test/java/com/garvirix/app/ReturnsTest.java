/*
 * Drives the returns list, the new-return form, the detail and void dialogs and the documents
 * screen against the stub server. It checks both what the screens show and the rows the stub
 * stores. Each test seeds stub tables directly, logs in through session(), then clicks shown text
 * and types into fields found by their hint.
 */
package com.garvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import shop.ShopServer;

/** Job 9: returns (list, new, detail, void) and the sales / inbound documents. */
public class ReturnsTest extends ShopCase {

    /**
     * The row newBatch stored. The stub's return and void handlers edit this same object, so its
     * remain_qty shows their effect without a new lookup.
     */
    private JSONObject batch;

    private void stock() throws Exception {
        JSONObject p = stub.insert("products", ShopServer.obj("name", "生花生", "unit", "斤", "price", 20));
        // Quantity 10 at cost 5 in warehouse 1, which is the 主仓 the stub creates at start.
        batch = stub.newBatch(p.optInt("id"), 1, 10, 5, "", 0, "seed");
        stub.insert("suppliers", ShopServer.obj("name", "城东花生厂"));
        session("admin");
    }

    /** Opens ReturnNewActivity from the list's ＋ button, adds 2 of the batch at 15 and submits. */
    private ReturnsActivity newReturn(String tab) {
        ReturnsActivity list = start(ReturnsActivity.class);
        click(list, tab);
        click(list, "＋ 新建");
        // Built from the intent the list actually started, so whatever the list set for the chosen
        // tab reaches the form.
        ReturnNewActivity a = start(ReturnNewActivity.class, next(list));
        settle();
        if (tab.equals("采购退货")) { click(a, "供应商"); choose("城东花生厂"); }
        click(a, "＋ 加商品");
        click(dialogView(), "生花生");
        settle();
        click(dialogView(), "余 10");
        type(a, "数量", "2");
        type(a, "单价", "15");
        click(a, "提交退货");
        until(a::isFinishing);
        // Nothing pauses and resumes the list here, so onResume is called directly for it to
        // reload.
        list.onResume();
        return list;
    }

    @Test public void aSalesReturnComesBackIntoStockAndItsVoidUndoesIt() throws Exception {
        stock();
        ReturnsActivity list = newReturn("销售退货");
        until(() -> screen(list).contains("XT-00001"));
        // A sales return adds stock back: 10 + 2 = 12.
        assertEquals(12.0, batch.optDouble("remain_qty"), 1e-9);
        assertEquals(30.0, stub.table("sales_returns").get(0).optDouble("total"), 1e-9);
        click(list, "XT-00001");
        until(() -> dialog() != null && dialog().isShowing());
        assertTrue(texts(dialogView()).contains("生花生\n2 × ¥15"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("作废后库存和账款会回冲，确定作废这张退货单？", texts(dialogView()).split("\n")[1]);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Voiding the sales return takes the 2 out again, so 12 − 2 = 10.
        until(() -> screen(list).contains("已作废"));
        assertEquals(10.0, batch.optDouble("remain_qty"), 1e-9);
    }

    @Test public void aPurchaseReturnLeavesStockUnderItsTab() throws Exception {
        stock();
        ReturnsActivity list = newReturn("采购退货");
        until(() -> screen(list).contains("城东花生厂 · CT-00001"));
        // A purchase return takes stock out of the batch: 10 − 2 = 8.
        assertEquals(8.0, batch.optDouble("remain_qty"), 1e-9);
        click(list, "销售退货");
        assertFalse(screen(list).contains("CT-00001"));
    }

    @Test public void aPurchaseReturnWithoutASupplierIsRefused() throws Exception {
        stock();
        // Extra mode 1 with nothing filled in: the supplier refusal comes even though no line is
        // added either.
        ReturnNewActivity a = start(ReturnNewActivity.class, new Intent(ctx, ReturnNewActivity.class).putExtra("mode", 1));
        settle();
        click(a, "提交退货");
        assertEquals("先选供应商", toast());
    }

    @Test public void docsListsAndFindsOrdersAndShowsTheirLines() throws Exception {
        stock();
        JSONArray lines = new JSONArray().put(ShopServer.obj("product_name", "生花生", "qty", 3, "sale_price", 20));
        // These sales are inserted directly, so no stock is taken for them.
        stub.insert("sales", ShopServer.obj("customer_name", "王记", "date", "2026-12-01", "items", lines, "total_amount", 60));
        stub.insert("sales", ShopServer.obj("customer_name", "李家铺", "date", "2026-12-02", "items", new JSONArray(), "total_amount", 0));
        DocsActivity a = start(DocsActivity.class);
        until(() -> screen(a).contains("王记 · XS-1"));
        type(a, "搜客户", "李家");
        settle();
        assertFalse(screen(a).contains("王记"));
        assertTrue(screen(a).contains("李家铺 · XS-2"));
        // The search is cleared first so that 王记's row is on screen again to be clicked.
        type(a, "搜客户", "");
        click(a, "王记 · XS-1");
        until(() -> dialog() != null && dialog().isShowing());
        assertTrue(texts(dialogView()).contains("生花生\n3 × ¥20"));
    }

    @Test public void docsTurnsAwayANonAdmin() {
        session("staff");
        DocsActivity a = start(DocsActivity.class);
        assertTrue(a.isFinishing());
        assertEquals("仅管理员可用", toast());
    }
}
