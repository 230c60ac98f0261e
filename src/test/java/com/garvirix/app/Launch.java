package com.garvirix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as the launcher would, pointed at the server given by
 * -Dserver (the stub on this machine by default), and prints what the home screen shows. With
 * -Duser and -Dpass it logs in through LoginActivity first. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("jxc", 0).edit().putString("server", System.getProperty("server", "http://127.0.0.1:8080")).commit();
        Robolectric.setupContentProvider(CrashGuardProvider.class); // Android makes the manifest's provider at process start
        if (System.getProperty("user") != null) {
            LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ShopCase.field(l.getWindow().getDecorView(), "用户名").setText(System.getProperty("user"));
            ShopCase.field(l.getWindow().getDecorView(), "密码").setText(System.getProperty("pass", ""));
            ShopCase.click(l, "登录");
            settle();
            System.out.println("== 登录页 ==\n" + ShopCase.screen(l));
        }
        Intent it = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class, it).setup().get();
        settle();
        System.out.println("== " + it.getComponent().getShortClassName() + " ==\n" + ShopCase.screen(a));
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30); }
    }
}
