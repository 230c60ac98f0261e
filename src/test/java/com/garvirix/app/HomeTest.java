/*
 * Exercises the home card and session handling. It covers the figures read for a saved session,
 * the message when the dashboard call fails, and the login hint and redirects when there is no
 * token. It also covers login itself, and a stale token sending a screen to LoginActivity.
 */
package com.garvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import shop.ShopServer;

/** Jobs 1 and 2: the home card, login and an expired session. */
public class HomeTest extends ShopCase {

    @Test public void cardShowsTheServersFiguresForASavedSession() throws Exception {
        // Costs of 700 and 9000, 9700 in all, against 14200 of sales give the 4,500 profit, and
        // 14200 is shown abbreviated as ¥1.4万.
        stub.insert("sales", ShopServer.obj("date", ShopServer.today(), "total", 1200.0, "cost", 700.0, "items", new org.json.JSONArray()));
        stub.insert("sales", ShopServer.obj("date", ShopServer.today(), "total", 13000.0, "cost", 9000.0, "items", new org.json.JSONArray()));
        session("admin");
        HomeActivity a = start(HomeActivity.class);
        until(() -> screen(a).contains("今日 2 单"));
        String s = screen(a);
        assertTrue(s, s.contains("¥1.4万"));       // today's sales 14200
        assertTrue(s, s.contains("¥4,500"));       // month profit
        assertTrue(s, s.contains("admin · 今日 2 单"));
    }

    @Test public void aFailedDashboardShowsNoFigures() {
        // The token gone is not one login issued, so the dashboard call fails; the card must then
        // show no zero figures in place of real ones.
        ctx.getSharedPreferences("jxc", 0).edit().putString("user", "admin").putString("token", "gone").commit();
        HomeActivity a = start(HomeActivity.class);
        until(() -> screen(a).contains("今日数据没读到"));
        assertTrue(screen(a), !screen(a).contains("¥0") && !screen(a).contains("0 批"));
    }

    @Test public void withoutATokenTheCardShowsTheLoginHint() {
        HomeActivity a = start(HomeActivity.class);
        assertTrue(screen(a).contains("还没登录"));
        // Without a token, 开单 still opens the web page m?tab=sale, and that screen passes the user
        // on to LoginActivity.
        click(a, "开单");
        Intent web = next(a);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("m?tab=sale", web.getStringExtra("page"));
        WebViewActivity w = start(WebViewActivity.class, web);
        assertEquals(LoginActivity.class.getName(), next(w).getComponent().getClassName());
    }

    @Test public void loginSavesTheSessionAndAWrongPasswordIsRefused() {
        LoginActivity a = start(LoginActivity.class);
        type(a, "用户名", "admin"); type(a, "密码", "wrong");
        click(a, "登录");
        until(() -> screen(a).contains("用户名或密码不对"));
        // admin with admin123 is the login expected to succeed, after wrong is refused.
        type(a, "密码", "admin123");
        click(a, "登录");
        until(a::isFinishing);
        assertEquals("admin", Api.user(ctx));
        assertTrue(Api.isAdmin(ctx));
        assertTrue(!Api.token(ctx).isEmpty());
    }

    @Test public void anExpiredSessionSendsTheScreenToLogin() {
        // A stale token alone, with no user saved, is enough for ReportActivity to finish and open
        // login.
        ctx.getSharedPreferences("jxc", 0).edit().putString("token", "gone").commit();
        ReportActivity a = start(ReportActivity.class);
        until(a::isFinishing);
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
    }
}
