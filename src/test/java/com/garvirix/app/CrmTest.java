/*
 * Exercises the follow-up board, the customer list and one customer's page. The customer() and
 * sale() helpers store customers, follow-ups and sales in the stub, with dates relative to today.
 * Tests then compare the screen text: overdue and dormant labels, receivables, timelines, and the
 * intents the screens start. A staff session is checked to see no receivable figures.
 */
package com.garvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.time.LocalDate;

import org.json.JSONArray;
import org.junit.Test;

import shop.ShopServer;

/** Job 9: the follow-up board, the customer list and one customer's page. */
public class CrmTest extends ShopCase {

    /**
     * Today minus n days in ISO form, the form in which follow_date and next_date are stored and
     * shown.
     */
    private static String daysAgo(int n) { return LocalDate.now().minusDays(n).toString(); }

    /** A customer with a follow-up by person n days ago, its next date given or empty. */
    private int customer(String name, String level, String person, int daysAgo, String next) {
        // Every customer gets the same phone, which the page test later expects to dial.
        int id = stub.insert("customers", ShopServer.obj("name", name, "level", level, "phone", "13800001111")).optInt("id");
        stub.insert("follows", ShopServer.obj("customer_id", id, "customer_name", name, "follow_date", daysAgo(daysAgo), "way", "电话",
                "person", person, "content", name + "的近况", "next_date", next, "next_note", ""));
        return id;
    }

    private void sale(int customerId, double total) throws Exception {
        stub.insert("sales", ShopServer.obj("customer_id", customerId, "date", ShopServer.today(), "total", total,
                "items", new JSONArray().put(ShopServer.obj("product_name", "白酒", "qty", 2))));
    }

    /**
     * 甲店's next date was yesterday, so it is 逾期 1 天, and with its 300 sale unpaid it shows 应收
     * ¥300; 乙店's next date is today. 丙店 and 丁店 are both 20 days silent with no next date, but only
     * level A 丙店 is expected to show as 沉睡.
     */
    @Test public void theBoardSortsCustomersByTheirLatestFollowUp() throws Exception {
        sale(customer("甲店", "普通", "张三", 3, daysAgo(1)), 300);
        customer("乙店", "普通", "李四", 2, ShopServer.today());
        customer("丙店", "A", "李四", 20, "");
        customer("丁店", "普通", "李四", 20, "");
        session("admin");
        CrmActivity a = start(CrmActivity.class);
        until(() -> screen(a).contains("团队跟进榜"));
        String s = screen(a);
        assertTrue(s.contains("甲店\n逾期 1 天\n上次 " + daysAgo(3) + " 电话 · 应收 ¥300"));
        assertTrue(s.contains("乙店\n今天该跟"));
        assertTrue(s.contains("丙店\n沉睡 20 天"));
        assertFalse(s.contains("丁店\n沉睡"));
        // 张三's only and latest follow-up is 3 days ago with one overdue. The feed's 李四 line is his
        // 乙店 entry from 2 days ago.
        assertTrue(s.contains("张三\n最近：" + daysAgo(3)));
        assertTrue(s.contains(" · 逾期 1\n"));
        assertTrue(s.contains("李四 · 电话 · 乙店的近况"));
    }

    @Test public void aFollowUpForATypedShopNameCreatesTheCustomer() {
        session("admin");
        CrmActivity a = start(CrmActivity.class);
        until(() -> screen(a).contains("还没有动态"));
        click(a, "＋ 记一笔");
        AlertDialog form = dialog();
        // Saving with no customer is refused. The customer is then picked in a second dialog, so
        // the test waits for dialog() to stop being the form.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("客户必填：选一个，或者直接打店名", toast());
        click(form.getWindow().getDecorView(), "点这里选客户");
        until(() -> dialog() != form);
        field(dialogView(), "搜店名 / 电话").setText("新店");
        until(() -> find(dialogView(), "＋ 新建客户「新店」并跟进") != null);
        // No stored customer matches 新店, so the picker offers to create it and follow up in one
        // step.
        click(dialogView(), "＋ 新建客户「新店」并跟进");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("聊了什么总要写一句", toast());
        field(form.getWindow().getDecorView(), "聊了啥").setText("问了新品");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Right after a valid save the button is already disabled, before the stub's reply is
        // shown.
        assertFalse(form.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        until(() -> screen(a).contains("admin · 电话 · 问了新品"));
        assertEquals("记好了（已顺手建了新客户档案）", toast());
        assertEquals("新店", stub.table("customers").get(0).optString("name"));
        assertTrue(screen(a).contains("新店"));
    }

    @Test public void theCustomerListSearchesAndOpensACustomer() {
        stub.insert("customers", ShopServer.obj("name", "老周烟酒", "phone", "13911112222", "address", "东街 3 号"));
        int id = stub.insert("customers", ShopServer.obj("name", "小李超市", "phone", "13733334444")).optInt("id");
        session("admin");
        CrmActivity a = start(CrmActivity.class);
        click(a, "全部客户");
        until(() -> screen(a).contains("2 家"));
        // 3733 occurs only in 小李超市's phone, so the count drops from 2 家 to 命中 1 家.
        type(a, "搜客户名 / 电话", "3733");
        assertTrue(screen(a).contains("命中 1 家"));
        assertFalse(screen(a).contains("老周烟酒"));
        click(a, "小李超市");
        Intent it = next(a);
        assertEquals(CrmCustomerActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(id, it.getIntExtra("customer_id", 0));
    }

    /**
     * Opens one customer's page by id and returns once its 跟进记录 section is drawn.
     */
    private CrmCustomerActivity page(int id) {
        CrmCustomerActivity p = start(CrmCustomerActivity.class, new Intent(ctx, CrmCustomerActivity.class).putExtra("customer_id", id));
        until(() -> screen(p).contains("跟进记录"));
        return p;
    }

    @Test public void theCustomerPageShowsProfileOrdersAndTimelineAndDials() throws Exception {
        int id = customer("甲店", "普通", "张三", 3, daysAgo(1));
        sale(id, 300);
        stub.insert("payments", ShopServer.obj("party_type", "customer", "party_id", id, "amount", 100));
        session("admin");
        CrmCustomerActivity p = page(id);
        String s = screen(p);
        assertTrue(s.contains("电话：13800001111"));
        // The 300 sale less the 100 payment leaves 应收账款 ¥200; quantity 2 is shown as 2.0.
        assertTrue(s.contains("应收账款 ¥200"));
        assertTrue(s.contains("最近买了啥\n1 单\n" + ShopServer.today() + "\n¥300\n白酒 × 2.0"));
        assertTrue(s.contains("跟进记录\n1 条\n" + daysAgo(3) + "\n张三 · 电话\n甲店的近况\n下次 " + daysAgo(1)));
        click(p, "☎ 打电话");
        Intent it = next(p);
        assertEquals(Intent.ACTION_DIAL, it.getAction());
        assertEquals("tel:13800001111", it.getDataString());
        // Id 99 is not stored, so the page must say 客户不存在.
        CrmCustomerActivity none = start(CrmCustomerActivity.class, new Intent(ctx, CrmCustomerActivity.class).putExtra("customer_id", 99));
        until(() -> screen(none).contains("客户不存在"));
    }

    @Test public void theProfileEditsAndRefusesAnEmptyName() {
        int id = customer("甲店", "普通", "张三", 3, "");
        session("admin");
        CrmCustomerActivity p = page(id);
        click(p, "编辑档案");
        // The name field is found by an empty hint; a single space must be refused as no name.
        field(dialogView(), "").setText(" ");
        positive();
        assertEquals("名称要填", toast());
        click(p, "编辑档案");
        field(dialogView(), "老板姓名").setText("周老板");
        click(dialogView(), "A");
        positive();
        until(() -> screen(p).contains("联系人：周老板"));
        assertTrue(screen(p).contains("甲店\nA\n"));
        assertEquals("A", stub.table("customers").get(0).optString("level"));
    }

    @Test public void aFollowUpIsAddedToTheTimelineAndDeleted() {
        int id = customer("甲店", "普通", "张三", 3, "");
        session("admin");
        CrmCustomerActivity p = page(id);
        click(p, "＋ 给他记一笔");
        AlertDialog form = dialog();
        assertTrue(texts(form.getWindow().getDecorView()).contains("当前客户：甲店"));
        field(form.getWindow().getDecorView(), "聊了啥").setText("要了两箱");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> screen(p).contains("2 条"));
        assertTrue(screen(p).contains("admin · 电话\n要了两箱"));
        // The new follow-up is the second follows row, index 1, after the one customer() stored.
        assertEquals(id, stub.table("follows").get(1).optInt("customer_id"));
        ((View) find(p.getWindow().getDecorView(), "要了两箱").getParent()).performLongClick();
        positive();
        until(() -> screen(p).contains("1 条"));
        assertEquals("已删除", toast());
        assertFalse(screen(p).contains("要了两箱"));
    }

    /**
     * Staff see the same overdue board and page, but no receivable on either.
     */
    @Test public void staffDoNotSeeWhatACustomerOwes() throws Exception {
        int id = customer("甲店", "普通", "张三", 3, daysAgo(1));
        sale(id, 300);
        session("staff");
        CrmActivity a = start(CrmActivity.class);
        until(() -> screen(a).contains("逾期 1 天"));
        assertFalse(screen(a).contains("应收"));
        assertFalse(screen(page(id)).contains("应收账款"));
    }
}
