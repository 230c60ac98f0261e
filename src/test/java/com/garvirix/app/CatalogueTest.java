/*
 * Exercises the admin product screen and price-level screen. Products are created, edited and
 * deleted through one dialog, and the list is narrowed by category and search text. Price levels
 * go through the same add, rename and delete cycle. Assertions read both the screen and the stub's
 * stored tables, so each change is checked where it is kept.
 */
package com.garvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.json.JSONArray;
import org.junit.Test;

import shop.ShopServer;

/** Job 8: products and price levels. */
public class CatalogueTest extends ShopCase {


    /**
     * Two price levels are stored first so the product dialog has a price field for each; the 18
     * and 15 typed there are expected back as sale_price and price2 of the one stored product.
     */
    @Test public void aProductIsAddedEditedAndDeleted() {
        stub.insert("price_levels", ShopServer.obj("name", "零售档"));
        stub.insert("price_levels", ShopServer.obj("name", "批发档"));
        session("admin");
        ProductsActivity a = start(ProductsActivity.class);
        settle();
        click(a, "＋ 新增商品");
        // Confirming with no name must be refused with a toast, and the dialog stays open for the
        // fields filled in next.
        positive();
        assertEquals("商品名称要填", toast());
        field(dialogView(), "商品名").setText("蒜香花生");
        field(dialogView(), "零售档").setText("18");
        field(dialogView(), "档2价").setText("15");
        positive();
        until(() -> screen(a).contains("蒜香花生"));
        assertEquals(18.0, stub.table("products").get(0).optDouble("sale_price"), 1e-9);
        assertEquals(15.0, stub.table("products").get(0).optDouble("price2"), 1e-9);
        click(a, "蒜香花生");
        field(dialogView(), "商品名").setText("五香花生");
        positive();
        until(() -> screen(a).contains("五香花生"));
        click(a, "五香花生");
        // Deleting goes through the neutral button and then a confirmation, hence the later
        // positive().
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        positive();
        until(() -> !screen(a).contains("五香花生"));
        assertEquals(0, stub.table("products").size());
    }

    /**
     * The combo's one item is raw 生花生 at quantity 2. Typing 5 and cancelling must still show 2
     * when the dialog is reopened, so a cancelled edit is not kept.
     */
    @Test public void aCancelledComboEditLeavesTheProductAsStored() throws Exception {
        int raw = stub.insert("products", ShopServer.obj("name", "生花生", "unit", "斤")).optInt("id");
        stub.insert("products", ShopServer.obj("name", "花生礼盒", "unit", "盒", "is_combo", 1,
                "combo_items", new JSONArray().put(ShopServer.obj("product_id", raw, "name", "生花生", "qty", 2))));
        session("admin");
        ProductsActivity a = start(ProductsActivity.class);
        settle();
        click(a, "花生礼盒");
        field(dialogView(), "几个").setText("5");
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(a, "花生礼盒");
        assertEquals("2", field(dialogView(), "几个").getText().toString());
    }

    @Test public void searchAndCategoryNarrowTheList() {
        stub.insert("categories", ShopServer.obj("name", "原料", "is_material", 1));
        stub.insert("categories", ShopServer.obj("name", "成品"));
        stub.insert("products", ShopServer.obj("name", "生花生", "category", "原料", "unit", "斤"));
        stub.insert("products", ShopServer.obj("name", "烤花生", "category", "成品", "unit", "袋"));
        stub.insert("products", ShopServer.obj("name", "瓜子", "category", "成品", "unit", "袋"));
        session("admin");
        ProductsActivity a = start(ProductsActivity.class);
        settle();
        // Tapping 成品 hides 生花生, and the search text 花生 then drops 瓜子 too, so category and search
        // apply together.
        click(a, "成品");
        String s = screen(a);
        assertTrue(s.contains("烤花生") && s.contains("瓜子") && !s.contains("生花生"));
        type(a, "搜商品名", "花生");
        settle();
        s = screen(a);
        assertTrue(s.contains("烤花生") && !s.contains("瓜子") && !s.contains("生花生"));
    }

    @Test public void priceLevelsAreAddedRenamedAndDeleted() {
        session("admin");
        PricelevelsActivity a = start(PricelevelsActivity.class);
        settle();
        click(a, "新增");
        positive();
        assertEquals("名称必填", toast());
        field(dialogView(), "批发档").setText("批发档");
        positive();
        // The first level added is listed numbered as 1档.
        until(() -> screen(a).contains("1档 · 批发档"));
        click(a, "1档 · 批发档");
        field(dialogView(), "批发档").setText("大客户档");
        positive();
        until(() -> screen(a).contains("1档 · 大客户档"));
        click(a, "1档 · 大客户档");
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        positive();
        until(() -> !screen(a).contains("1档 · 大客户档"));
        assertEquals(0, stub.table("price_levels").size());
    }

    /**
     * A staff session must close the screen with a toast before its 新增 button is shown.
     */
    @Test public void priceLevelsTurnAwayANonAdmin() {
        session("staff");
        PricelevelsActivity a = start(PricelevelsActivity.class);
        assertTrue(a.isFinishing());
        assertEquals("仅管理员可用", toast());
        assertFalse(screen(a).contains("新增"));
    }
}
