/*
 * Checks each money screen's figures against documents stored in the stub. Sales are posted
 * through /api/sales and productions through /api/productions, so stock batches and costs are set
 * up the way the web front end sets them. Payments, expenses, rebates, production cost and the
 * monthly report are then each read off their screen. Staff are turned away from all four admin
 * money screens.
 */
package com.garvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.time.LocalDate;

import org.json.JSONArray;
import org.junit.Test;

import shop.ShopServer;

/** Money and reports: payments, expenses, rebates, production cost and the business report, each figure from the stored documents. */
public class MoneyTest extends ShopCase {
    /**
     * Read once per test instance, so every date within a test uses the same day.
     */
    private final String today = ShopServer.today();

    private int product(String name, String unit) {
        return stub.insert("products", ShopServer.obj("name", name, "unit", unit)).optInt("id");
    }

    /** A sale as the web front end posts it: the stock leaves its batches, cost and total are kept. */
    private void sell(int customerId, int productId, double qty, double price, String date) throws Exception {
        // A customer id of 0 is used below for a sale with no customer.
        post("/api/sales", ShopServer.obj("customer_id", customerId, "date", date,
                "items", new JSONArray().put(ShopServer.obj("product_id", productId, "qty", qty, "sale_price", price))));
    }

    /** 10 斤 of 花生 at 30 sold to 小李超市 today, out of a batch that cost 5 a 斤; the customer's id. */
    private int saleOf300() throws Exception {
        int p = product("花生", "斤");
        stub.newBatch(p, 1, 100, 5, "", 0, "seed");
        int c = stub.insert("customers", ShopServer.obj("name", "小李超市", "phone", "13733334444")).optInt("id");
        sell(c, p, 10, 30, today);
        return c;
    }

    @Test public void aPaymentLowersTheBalanceAndShowsAmongTheRecentOnes() throws Exception {
        session("admin");
        // This extra sale of 50 is fully paid up front, so the receivable stays at saleOf300's
        // 300.
        stub.insert("sales", ShopServer.obj("customer_id", saleOf300(), "total", 50, "paid_upfront", 50, "date", today));
        int s = stub.insert("suppliers", ShopServer.obj("name", "老王炒货", "phone", "13900001111")).optInt("id");
        stub.insert("purchases", ShopServer.obj("supplier_id", s, "total", 500));
        PaymentsActivity a = start(PaymentsActivity.class);
        until(() -> screen(a).contains("小李超市"));
        assertTrue(screen(a).contains("应收总额\n¥300\n") && screen(a).contains("13733334444"));
        click(a, "小李超市");
        // An empty amount is refused before any payment is posted.
        positive();
        assertEquals("金额要大于 0", toast());
        click(a, "小李超市");
        field(dialogView(), "0.00").setText("120");
        positive();
        until(() -> screen(a).contains("+¥120"));
        assertEquals("已收 ¥120", toast());
        // 300 less the 120 received leaves ¥180, and the payment is listed with the customer and
        // today.
        assertTrue(screen(a).contains("应收总额\n¥180\n") && screen(a).contains("小李超市 · " + today));
        click(a, "供应商付款");
        assertTrue(screen(a).contains("应付总额\n¥500\n") && screen(a).contains("老王炒货"));
        click(a, "老王炒货");
        field(dialogView(), "0.00").setText("500");
        positive();
        // Paying the full 500 clears the supplier, so none is listed as owing while the payment
        // still shows as -¥500.
        until(() -> screen(a).contains("没有欠款的供应商"));
        assertTrue(screen(a).contains("-¥500"));
    }

    @Test public void anExpenseIsAddedEditedAndDeletedInItsMonth() {
        session("admin");
        // This salary falls in last month, so the current month starts empty and never shows 员工工资.
        stub.insert("expenses", ShopServer.obj("date", LocalDate.now().minusMonths(1).withDayOfMonth(5).toString(), "category", "员工工资", "amount", 4000));
        ExpensesActivity a = start(ExpensesActivity.class);
        until(() -> screen(a).contains("还没有费用记录"));
        click(a, "记一笔费用");
        AlertDialog form = dialog();
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("金额要大于 0", toast());
        field(form.getWindow().getDecorView(), "如 300").setText("300");
        field(form.getWindow().getDecorView(), "11月").setText("千川投流");
        // The category is changed by tapping the default 房租水电 and choosing 广告投流 from the list.
        click(form.getWindow().getDecorView(), "房租水电");
        choose("广告投流");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> screen(a).contains("-¥300"));
        assertTrue(screen(a).contains("本月合计\n¥300\n") && screen(a).contains("广告投流") && screen(a).contains(today + " · 千川投流"));
        assertFalse(screen(a).contains("员工工资"));
        click(a, "广告投流");
        field(dialogView(), "如 300").setText("450");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> screen(a).contains("-¥450"));
        // Two rows remain, last month's and the edited one, so saving an edit updates the row
        // rather than adding one.
        assertEquals(2, stub.table("expenses").size());
        click(a, "广告投流");
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(() -> screen(a).contains("还没有费用记录"));
    }

    @Test public void aDealersRebateFollowsItsNetSalesTierAndARegisteredPaymentSettlesIt() throws Exception {
        session("admin");
        int c = saleOf300();
        // Tiers are 1% from 0 and 2% from 1000. Net sales are 300 less the 100 return, 200, so the
        // 1% tier applies, 800 short of the next, and 200 × 1% gives 2 due.
        stub.find("customers", c).put("rebate_tiers", new JSONArray().put(ShopServer.obj("min", 0, "rate", 1)).put(ShopServer.obj("min", 1000, "rate", 2)));
        stub.insert("sales_returns", ShopServer.obj("customer_id", c, "date", today, "total", 100, "voided", 0));
        // A customer with no tiers is expected to be left off the list.
        stub.insert("customers", ShopServer.obj("name", "散客"));
        RebatesActivity a = start(RebatesActivity.class);
        until(() -> screen(a).contains("小李超市"));
        String s = screen(a);
        assertTrue(s, s.contains("1%") && s.contains("期间净销 ¥200 · 差 ¥800 到下一档") && s.contains("应返 ¥2") && s.contains("待返 ¥2"));
        assertFalse(s.contains("散客"));
        click(a, "小李超市");
        positive();
        assertEquals("金额必须大于 0", toast());
        field(dialogView(), "如 500").setText("2");
        positive();
        until(() -> screen(a).contains("已结清"));
        assertTrue(screen(a).contains("已登记 ¥2") && screen(a).contains("待返 ¥0"));
    }

    @Test public void aProductionsCostComesFromItsInputsAndItsSoldPartFromItsBatches() throws Exception {
        session("admin");
        int raw = product("生花生", "斤"), made = product("烤花生", "袋");
        stub.newBatch(raw, 1, 100, 5, "", 0, "seed");
        // 20 斤 at 5 is 100, plus extra_cost 50 gives 150 for 10 bags, ¥15 each.
        post("/api/productions", ShopServer.obj("date", today, "note", "一号炉", "extra_cost", 50, "src_warehouse_id", 0, "dst_warehouse_id", 1,
                "materials", new JSONArray().put(ShopServer.obj("product_id", raw, "qty", 20, "loss_rate", 0)),
                "outputs", new JSONArray().put(ShopServer.obj("product_id", made, "qty", 10, "prod_date", today, "shelf_days", 0))));
        // Selling 4 of the 10 leaves 6; 4 × 30 = 120 of sales against the batch's 150 cost gives
        // the -¥30 margin.
        sell(0, made, 4, 30, today);
        CostcalcActivity a = start(CostcalcActivity.class);
        until(() -> screen(a).contains("一号炉"));
        String s = screen(a);
        assertTrue(s, s.contains("共 1 张生产单（有效 1 张）") && s.contains(today + " · 一号炉\n¥15/件") && s.contains("产出 烤花生 共 10袋"));
        assertTrue(s, s.contains("成本 ¥150 · 已售 4 · 库存 6") && s.contains("这批已回款毛利 -¥30"));
        // The monthly row is keyed on the year-month prefix of today.
        assertTrue(s, s.contains(today.substring(0, 7) + "\n10 件\n¥15/件"));
    }

    @Test public void theReportTakesSalesCostsExpensesAndTheAgeOfWhatIsOwed() throws Exception {
        session("admin");
        int p = product("花生", "斤");
        stub.newBatch(p, 1, 100, 5, "", 0, "seed");
        int c = stub.insert("customers", ShopServer.obj("name", "小李超市")).optInt("id");
        // A 150 sale 100 days ago and a 300 sale today; only today's falls in this month's
        // figures.
        sell(c, p, 5, 30, LocalDate.now().minusDays(100).toString());
        sell(c, p, 10, 30, today);
        stub.insert("expenses", ShopServer.obj("date", today, "category", "杂费", "amount", 100));
        stub.insert("payments", ShopServer.obj("party_type", "customer", "party_id", c, "amount", 100));
        ReportActivity a = start(ReportActivity.class);
        until(() -> screen(a).contains("月度经营"));
        String s = screen(a);
        // 10 斤 at 30 is 300, cost 10 × 5 = 50 gives 250 gross, and the 100 expense leaves 150 net.
        assertTrue(s, s.contains(today.substring(0, 7) + " 销售额\n¥300\n毛利 ¥250 · 净利 ¥150"));
        assertTrue(s, s.contains("1. 花生\n卖了 10斤\n¥300\n毛 ¥250") && s.contains("1. 小李超市\n2 单\n¥450"));
        // Of the 450 sold, the 100 paid leaves 350 owed. The expected split keeps today's 300
        // within 30 days and leaves 50 of the old 150 past 90 days, so the payment comes off the
        // older sale.
        assertTrue(s, s.contains("未收回 ¥350") && s.contains("30 天内\n¥300") && s.contains("超过 90 天\n¥50\n超 90 天，抓紧催收"));
    }

    @Test public void staffAreTurnedAwayFromTheMoneyScreens() {
        session("staff");
        Class<?>[] screens = {PaymentsActivity.class, ExpensesActivity.class, RebatesActivity.class, CostcalcActivity.class};
        // Messages pair with screens by index; RebatesActivity has its own wording.
        String[] says = {"仅管理员可用", "仅管理员可用", "只有管理员能进这里", "仅管理员可用"};
        turnedAway(screens, says);
    }
}
