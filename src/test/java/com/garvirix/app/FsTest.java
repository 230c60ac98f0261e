/*
 * Exercises the food-safety ledger's entry screen, records list and form. Records come either from
 * a saved form or from fs_records rows inserted in the stub. The tests then read the list, check
 * how CCP records are grouped into batches, and cover the pickers, the person roster and a kind
 * with no fields.
 */
package com.garvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;

import shop.ShopServer;

/** Job 13: the food-safety ledger's kinds, records and form. */
public class FsTest extends ShopCase {

    /**
     * Started with the kind extra ccp, the entry screen finishes and hands over to the records
     * list with that kind's title.
     */
    @Test public void theEntryListsEveryKindAndHandsOverToOne() {
        session("admin");
        FsActivity a = start(FsActivity.class);
        until(() -> screen(a).contains("CCP 监控记录"));
        assertTrue(screen(a).contains("员工晨检记录"));
        assertTrue(screen(a).contains("另有 3 份体系文件"));
        FsActivity jump = start(FsActivity.class, new Intent(ctx, FsActivity.class).putExtra("kind", "ccp"));
        until(jump::isFinishing);
        Intent it = next(jump);
        assertEquals(FsRecordsActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("CCP 监控记录", it.getStringExtra("title"));
    }

    @Test public void aSavedRecordShowsInItsList() {
        session("admin");
        Intent it = new Intent(ctx, FsFormActivity.class).putExtra("kind", "morning");
        FsFormActivity f = start(FsFormActivity.class, it);
        until(() -> screen(f).contains("点选 检查结果"));
        click(f, "点选 检查结果");
        choose("全部合格");
        // The field is found by its hint 如 36.5. The saved record is expected on the list as admin
        // · 全部合格 · 36.6 under today's date.
        type(f, "如 36.5", "36.6");
        click(f, "保存记录");
        until(f::isFinishing);
        assertEquals("已保存", toast());
        FsRecordsActivity r = start(FsRecordsActivity.class, new Intent(ctx, FsRecordsActivity.class).putExtra("kind", "morning"));
        until(() -> screen(r).contains("admin · 全部合格 · 36.6"));
        assertTrue(screen(r).contains(ShopServer.today()));
    }

    @Test public void aCcpBatchShowsHowManyStepsItHasAndPrints() throws Exception {
        // Batch B1 has three records, but the expected 完成 2/6 道（缺 4 道） counts CCP3 烘烤 and ccp 3 复测
        // as one step. Case and spaces are therefore not expected to matter, and 2 of 6 steps
        // leaves 4 missing.
        stub.insert("fs_records", ShopServer.obj("kind", "ccp", "rdate", "2026-12-20", "data", ShopServer.obj("batch", "B1", "product", "面包", "step", "CCP1 原料验收")));
        stub.insert("fs_records", ShopServer.obj("kind", "ccp", "rdate", "2026-12-20", "data", ShopServer.obj("batch", "B1", "product", "面包", "step", "CCP3 烘烤")));
        stub.insert("fs_records", ShopServer.obj("kind", "ccp", "rdate", "2026-12-20", "data", ShopServer.obj("batch", "B1", "product", "面包", "step", "ccp 3 复测")));
        // This record has no batch, so its heading is expected to show its record date in the
        // batch's place.
        stub.insert("fs_records", ShopServer.obj("kind", "ccp", "rdate", "2026-12-21", "data", ShopServer.obj("product", "饼干", "step", "CCP1 原料验收")));
        session("admin");
        FsRecordsActivity r = start(FsRecordsActivity.class, new Intent(ctx, FsRecordsActivity.class).putExtra("kind", "ccp"));
        until(() -> screen(r).contains("批号 B1"));
        assertTrue(screen(r).contains("完成 2/6 道（缺 4 道）"));
        assertTrue(screen(r).contains("批号 2026-12-21 · 饼干"));
        click(r, "批号 B1");
        choose("打印 CCP 监控记录表");
        // Printing from the B1 heading passes B1 as the batch extra.
        assertEquals("B1", next(r).getStringExtra("batch"));
    }

    @Test public void aReopenedPickerStartsFromTheLastChoice() {
        session("admin");
        FsFormActivity f = start(FsFormActivity.class, new Intent(ctx, FsFormActivity.class).putExtra("kind", "morning"));
        until(() -> screen(f).contains("点这里勾选人员"));
        settle();
        click(f, "点这里勾选人员");
        click(dialogView(), "admin");
        positive();
        // Once a person is picked, the hint is replaced by the name, so the picker is reopened by
        // tapping admin; confirming it unchanged must keep the choice.
        click(f, "admin");
        positive();
        assertFalse(screen(f).contains("点这里勾选人员"));
        click(f, "点这里勾选");
        choose("发热");
        positive();
        // The same holds for the single-choice field: 发热 is chosen, reopened through 发热 and
        // confirmed, and stays shown.
        click(f, "发热");
        positive();
        assertTrue(screen(f).contains("发热\n"));
    }

    @Test public void thePersonPickerGrowsTheRosterAndRefusesBadNames() throws Exception {
        session("admin");
        FsFormActivity f = start(FsFormActivity.class, new Intent(ctx, FsFormActivity.class).putExtra("kind", "morning"));
        until(() -> screen(f).contains("点这里勾选人员"));
        settle();
        click(f, "点这里勾选人员");
        assertTrue(texts(dialogView()).contains("admin"));
        // This name has 21 characters and is refused as too long.
        field(dialogView(), "输入新人员姓名").setText("一二三四五六七八九十一二三四五六七八九十一");
        click(dialogView(), "＋ 添加");
        assertEquals("名字太长", toast());
        // admin is already on the roster, so adding it again is refused.
        field(dialogView(), "输入新人员姓名").setText("admin");
        click(dialogView(), "＋ 添加");
        assertEquals("名单里已有这个人", toast());
        field(dialogView(), "输入新人员姓名").setText("王五");
        click(dialogView(), "＋ 添加");
        until(() -> "「王五」已加入名单".equals(toast()));
        // The roster is stored as one fs_roster row whose names array keeps the order names were
        // added.
        assertEquals(new JSONArray().put("admin").put("王五").toString(), stub.table("fs_roster").get(0).getJSONArray("names").toString());
        click(dialogView(), "王五");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> screen(f).contains("王五"));
        // An unknown kind gives a form with no fields and a disabled save button.
        FsFormActivity none = start(FsFormActivity.class, new Intent(ctx, FsFormActivity.class).putExtra("kind", "nokind"));
        until(() -> screen(none).contains("这张表没有可填字段"));
        assertFalse(find(none.getWindow().getDecorView(), "保存记录").isEnabled());
    }
}
