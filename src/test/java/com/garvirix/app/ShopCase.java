package com.garvirix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import shop.ShopServer;

/** Test base: the stub server on a free port, the app's server setting pointed at it, and view helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopCase {
    protected ShopServer stub;
    protected Context ctx;

    @Before public void startStub() throws Exception {
        System.setProperty("http.keepAlive", "false");
        stub = new ShopServer(0).start();
        ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("jxc", 0).edit().putString("server", stub.url()).commit();
    }

    @After public void stopStub() { stub.stop(); }

    /** Logs in through the stub as a user of that role (made first unless it is admin) and saves the session. */
    protected void session(String role) {
        if (!role.equals("admin")) stub.insert("users", ShopServer.obj("username", "staff", "password", "staff1", "role", role));
        JSONObject got = post("/api/login", ShopServer.obj("username", role.equals("admin") ? "admin" : "staff", "password", role.equals("admin") ? "admin123" : "staff1"));
        ctx.getSharedPreferences("jxc", 0).edit().putString("user", got.optString("user"))
                .putString("token", got.optString("token")).putString("role", got.optString("role")).commit();
    }

    /** Sends a request as the app or the server's web front end does and waits for the stub's answer. */
    protected JSONObject post(String path, JSONObject body) {
        final JSONObject[] got = new JSONObject[1];
        Api.post(ctx, path, body, new Api.Cb() {
            public void ok(JSONObject o) { got[0] = o; }
            public void err(String m) { throw new AssertionError(m); }
        });
        until(() -> got[0] != null);
        return got[0];
    }

    /** Runs the main looper until cond holds (requests answer from their own threads), at most 8 s. */
    protected static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected static <T extends Activity> T start(Class<T> c, Intent it) {
        ActivityController<T> ac = Robolectric.buildActivity(c, it).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ac.get();
    }

    protected <T extends Activity> T start(Class<T> c) { return start(c, new Intent(ctx, c)); }

    /** Starts each screen and checks that it says its refusal and closes at once. */
    protected void turnedAway(Class<?>[] screens, String[] says) {
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked") Activity s = start((Class<Activity>) screens[i]);
            org.junit.Assert.assertEquals(says[i], toast());
            org.junit.Assert.assertTrue(s.isFinishing());
        }
    }

    /** All the text a view tree shows, one view per line. */
    protected static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    protected static String screen(Activity a) { return texts(a.getWindow().getDecorView()); }

    /** The first view in the tree whose text contains s. */
    protected static TextView find(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /** The first text field whose hint contains hint. */
    protected static android.widget.EditText field(View v, String hint) {
        if (v instanceof android.widget.EditText && String.valueOf(((android.widget.EditText) v).getHint()).contains(hint)) return (android.widget.EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText t = field(((ViewGroup) v).getChildAt(i), hint);
            if (t != null) return t;
        }
        return null;
    }

    protected static void type(Activity a, String hint, String text) { field(a.getWindow().getDecorView(), hint).setText(text); }

    /** Clicks the first view showing s that is clickable itself or through a parent. */
    protected static void click(View root, String s) {
        View v = clickable(root, s);
        if (v == null) throw new AssertionError("nothing clickable shows " + s);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View clickable(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s))
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                if (p.hasOnClickListeners()) return p;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View t = clickable(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    protected static void click(Activity a, String s) { click(a.getWindow().getDecorView(), s); }

    protected static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /** Presses the latest dialog's positive button and lets what it sends answer. */
    protected static void positive() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle(); }

    protected static View dialogView() { return dialog().getWindow().getDecorView(); }

    /** Lets requests in flight answer: the main looper runs for a moment. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Picks the option of the open list dialog that starts with s. */
    protected static void choose(String s) {
        android.widget.ListView l = dialog().getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (String.valueOf(l.getAdapter().getItem(i)).startsWith(s)) { shadowOf(dialog()).clickOnItem(i); shadowOf(Looper.getMainLooper()).idle(); return; }
        throw new AssertionError("no option " + s);
    }

    protected static String toast() { return org.robolectric.shadows.ShadowToast.getTextOfLatestToast(); }

    protected static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }
}
