/*
 * Drives the admin screens for accounts, the operation log, backup and system documents against
 * the stub ShopServer, using ShopCase's helpers. A test sets a session role, seeds tables with
 * stub.insert where it needs to, starts an activity, clicks by visible text, and waits with until
 * on screen text, toasts or dialogs. Account changes are checked by real logins through Api.post,
 * and exports by reading back what landed in Downloads.
 */
package com.garvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import shop.ShopServer;

/** Job 11: accounts, operation log, backup and system documents. */
public class AdminTest extends ShopCase {

    /**
     * Creates an account in the form, logs in with it, then resets its password; the old password
     * must then be refused and the new one accepted.
     */
    @Test public void aNewAccountCanLogInAndItsResetPasswordWorks() {
        session("admin");
        UsersActivity a = start(UsersActivity.class);
        click(a, "＋ 新增账号");
        field(dialogView(), "如：zhangsan").setText("lisi");
        field(dialogView(), "6 位以上").setText("lisi123");
        click(dialogView(), "新增");
        until(() -> screen(a).contains("lisi"));
        assertEquals("ok", login("lisi", "lisi123"));
        click(a, "lisi");
        choose("重置密码");
        field(dialogView(), "6 位以上").setText("newpass");
        click(dialogView(), "重置");
        until(() -> "密码已重置".equals(toast()));
        assertEquals("refused", login("lisi", "lisi123"));
        assertEquals("ok", login("lisi", "newpass"));
    }

    @Test public void commissionShowsOnTheCardAndADeletedAccountIsGone() {
        // Seeds a staff account straight into the stub's users table, so the test starts with a
        // card to act on.
        stub.insert("users", ShopServer.obj("username", "wangwu", "password", "x", "role", "staff"));
        session("admin");
        UsersActivity a = start(UsersActivity.class);
        click(a, "wangwu");
        choose("改提成比例");
        field(dialogView(), "如 3 表示 3%").setText("3");
        click(dialogView(), "保存");
        until(() -> screen(a).contains("提成 3%"));
        click(a, "wangwu");
        choose("删除账号");
        // The delete asks for confirmation, and the positive button is the one that confirms it.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !screen(a).contains("wangwu"));
        assertEquals("refused", login("wangwu", "x"));
    }

    /**
     * An add form with only a user name, and a reset with a blank password, must both be refused
     * with their own toasts.
     */
    @Test public void emptyAccountFormsAreRefused() {
        session("admin");
        UsersActivity a = start(UsersActivity.class);
        click(a, "＋ 新增账号");
        field(dialogView(), "如：zhangsan").setText("zhao");
        click(dialogView(), "新增");
        assertEquals("账号名和密码都要填", toast());
        // The refused add must leave its dialog open so the input can be corrected.
        assertTrue(dialog().isShowing());
        click(a, "admin");
        choose("重置密码");
        click(dialogView(), "重置");
        assertEquals("密码不能为空", toast());
    }

    /**
     * turnedAway pairs each screen with its refusal text by position in the two arrays.
     */
    @Test public void staffAreTurnedAwayFromEveryAdminScreen() {
        session("staff");
        Class<?>[] screens = {UsersActivity.class, OplogsActivity.class, BackupActivity.class, SysdocsActivity.class};
        String[] says = {"只有管理员能进这里", "只有管理员能进这里", "数据备份只有管理员能用", "体系文件只有管理员能看"};
        turnedAway(screens, says);
    }

    @Test public void theLogShowsEveryWriteAndFailedLoginWithinTheChosenDays() {
        session("admin");
        // This refused login is expected to show up in the log under the name "ghost".
        assertEquals("refused", login("ghost", "nope"));
        // This entry is ten days old, so it falls outside the default 7-day range and appears only
        // after switching to 30 days.
        stub.insert("op_logs", ShopServer.obj("username", "old", "role", "staff", "action", "/api/sales", "detail", "{}", "ok", true,
                "at", java.time.LocalDate.now().minusDays(10) + " 09:00:00"));
        OplogsActivity a = start(OplogsActivity.class);
        until(() -> screen(a).contains("ghost"));
        String s = screen(a);
        assertTrue(s.contains("/api/login") && s.contains("失败") && s.contains("admin (管)") && s.contains("成功"));
        assertFalse(s.contains("old"));
        // The activity summary counts entries per account inside the chosen range; the old entry
        // is not counted.
        assertTrue(s.contains("期间活跃：admin 1次 · ghost 1次"));
        click(a, "近 7 天");
        choose("近 30 天");
        until(() -> screen(a).contains("old"));
        // Searching for "ghost" must hide admin's entries, and the password that ghost tried must
        // not appear anywhere in the log.
        type(a, "搜账号", "ghost");
        assertFalse(screen(a).contains("admin (管)"));
        assertFalse(screen(a).contains("nope"));
    }

    /**
     * The exported JSON must hold the seeded product and must not contain the admin's password
     * text.
     */
    @Test public void theFullBackupHoldsTheStoredDataWithoutPasswords() throws Exception {
        stub.insert("products", ShopServer.obj("name", "桂花糕"));
        session("admin");
        BackupActivity a = start(BackupActivity.class);
        click(a, "导出全量备份");
        until(() -> ("已保存到手机「下载」：示例商行备份_" + ShopServer.today() + ".json").equals(toast()));
        String saved = downloads();
        assertEquals("桂花糕", new JSONObject(saved).getJSONArray("products").getJSONObject(0).getString("name"));
        assertFalse(saved.contains("admin123"));
    }

    @Test public void aModuleExportIsACsvWithOneRowPerLine() throws Exception {
        // A customer name containing a comma must come out quoted. Two items give two data rows,
        // which with the header makes three lines.
        stub.insert("sales", ShopServer.obj("date", "2026-12-01", "customer_name", "张记, 老店", "items",
                new JSONArray().put(ShopServer.obj("product_name", "桂花糕", "qty", 2)).put(ShopServer.obj("product_name", "绿豆糕", "qty", 1))));
        session("admin");
        BackupActivity a = start(BackupActivity.class);
        click(a, "选择要导出的数据");
        choose("销售明细");
        until(() -> ("已保存到手机「下载」：示例商行_销售明细_" + ShopServer.today() + ".csv").equals(toast()));
        String[] rows = downloads().split("\n");
        // The file starts with a byte order mark before the header text.
        assertTrue(rows[0].startsWith("\ufeff"));
        assertEquals(3, rows.length);
        assertTrue(rows[1].contains("\"张记, 老店\"") && rows[1].contains("桂花糕") && rows[2].contains("绿豆糕"));
    }

    @Test public void aSystemDocumentOpensOnItsTemplateAndKeepsItsEditedText() {
        session("admin");
        SysdocsActivity a = start(SysdocsActivity.class);
        until(() -> screen(a).contains("FS-DOC-01"));
        click(a, "HACCP 计划");
        until(() -> texts(dialogView()).contains("一、产品描述"));
        ((View) find(a.getWindow().getDecorView(), "HACCP 计划").getParent().getParent()).performLongClick();
        until(() -> texts(dialogView()).contains("编辑 · HACCP 计划"));
        // Text that is only whitespace must be refused as empty.
        field(dialogView(), "").setText("  ");
        click(dialogView(), "保存");
        assertEquals("内容不能为空", toast());
        field(dialogView(), "").setText("# 关键控制点\n烘烤 180℃");
        click(dialogView(), "保存");
        until(() -> "已保存（打印/导出同步生效）".equals(toast()));
        click(a, "HACCP 计划");
        until(() -> texts(dialogView()).contains("烘烤 180℃"));
    }

    /** What BackupActivity wrote into the Downloads row it made first. */
    private String downloads() throws Exception {
        // Row 1 of Downloads is the first row BackupActivity inserted, and each test writes only
        // one file.
        try (java.io.InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Logs in through the stub: "ok" or "refused". */
    private String login(String user, String pass) {
        // The one-element array lets the callback hand its result back; until then waits for that
        // callback to fire.
        final String[] got = new String[1];
        try {
            Api.post(ctx, "/api/login", new JSONObject().put("username", user).put("password", pass), new Api.Cb() {
                public void ok(JSONObject o) { got[0] = "ok"; }
                // Any error maps to "refused", including "__EXPIRED__" for a 401 and a network
                // failure.
                public void err(String m) { got[0] = "refused"; }
            });
        } catch (Exception e) { throw new RuntimeException(e); }
        until(() -> got[0] != null);
        return got[0];
    }
}
