/*
 * Exercises the crash guard. A crash.log left in the app's files is uploaded when
 * CrashGuardProvider is created, then renamed to crash.log.sent. A refused upload leaves the log
 * where it was. The handler a screen installs must hold no Activity.
 */
package com.garvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Job 15: the crash log left by the last run is uploaded at start. */
public class CrashGuardTest extends ShopCase {

    private File leaveLog() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, and the file goes where getFileStreamPath looks for it.
        FileOutputStream f = ctx.openFileOutput("crash.log", 0);
        f.write("java.lang.IllegalStateException: boom\n\tat com.garvirix.app.HomeActivity.onCreate".getBytes("UTF-8"));
        f.close();
        return ctx.getFileStreamPath("crash.log");
    }

    @Test public void aLeftCrashLogIsUploadedAndRenamed() throws Exception {
        File log = leaveLog();
        Robolectric.setupContentProvider(CrashGuardProvider.class);
        until(() -> ctx.getFileStreamPath("crash.log.sent").exists());
        assertTrue(!log.exists());
        assertTrue(stub.table("applogs").get(0).optString("text").startsWith("java.lang.IllegalStateException: boom"));
    }

    @Test public void aScreensCrashGuardKeepsNoScreen() throws Exception {
        // The guardInstalled flag and the current default handler are saved here and restored in
        // finally, so later tests run with the JVM as it was.
        boolean installed = ReflectionHelpers.getStaticField(Ui.class, "guardInstalled");
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Clearing the flag makes starting LoginActivity install its handler again so it can be
        // inspected.
        ReflectionHelpers.setStaticField(Ui.class, "guardInstalled", false);
        try {
            start(LoginActivity.class);
            Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
            // Every declared field of the handler is read by reflection; a field holding an
            // Activity would keep that screen reachable after it closes.
            for (java.lang.reflect.Field f : h.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                assertTrue(f.getName(), !(f.get(h) instanceof android.app.Activity));
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            ReflectionHelpers.setStaticField(Ui.class, "guardInstalled", installed);
        }
    }

    @Test public void aRefusedUploadLeavesTheLogForNextTime() throws Exception {
        File log = leaveLog();
        // The server setting is pointed at a path under the stub so the upload is refused.
        ctx.getSharedPreferences("jxc", 0).edit().putString("server", stub.url() + "/nowhere").commit();
        Robolectric.setupContentProvider(CrashGuardProvider.class);
        // A fixed 1.5 s wait is used, since in this case nothing appears that could be polled for.
        Thread.sleep(1500);
        assertTrue(log.exists());
        assertTrue(!ctx.getFileStreamPath("crash.log.sent").exists());
        assertEquals(0, stub.table("applogs").size());
    }
}
