/*
 * Login screen, reached with no saved token or when a screen gets "__EXPIRED__". It posts the user
 * name and password to /api/login, saves user, token and role under preferences "jxc", and
 * finishes, so the screen that sent the user here (or the one behind it) comes back.
 */
package com.garvirix.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** 登录：用户名 + 密码 → 保存 user / token / role，回到原来的页面。 */
public class LoginActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadTheme(this);
        Ui.paintSystemBars(this);
        Ui.installCrashGuard(this);

        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(Ui.dp(this, 22), Ui.dp(this, 40), Ui.dp(this, 22), Ui.dp(this, 24));
        page.addView(Ui.header(this, "登录", "登录后才能开单、看数据"));
        final EditText user = Ui.input(this, "用户名", 15);
        user.setText(Api.user(this));
        final EditText pass = Ui.input(this, "密码", 15);
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final TextView msg = Ui.text(this, "", 13, Ui.red, false);
        Button go = Ui.btnPrimary(this, "登录");
        page.addView(user, Ui.lpm(this, -1, -2, 0, 14, 0, 0));
        page.addView(pass, Ui.lpm(this, -1, -2, 0, 10, 0, 0));
        page.addView(msg, Ui.lpm(this, -1, -2, 0, 10, 0, 0));
        page.addView(go, Ui.lpm(this, -1, -2, 0, 12, 0, 0));
        setContentView(Ui.scroll(this, page));

        go.setOnClickListener(v -> {
            String u = user.getText().toString().trim(), p = pass.getText().toString();
            if (u.isEmpty() || p.isEmpty()) { msg.setText("请填写用户名和密码"); return; }
            msg.setText("正在登录…");
            JSONObject body = new JSONObject();
            try { body.put("username", u); body.put("password", p); } catch (Exception ignored) {}
            Api.post(this, "/api/login", body, new Api.Cb() {
                @Override public void ok(JSONObject o) {
                    getSharedPreferences("jxc", MODE_PRIVATE).edit()
                        .putString("user", o.optString("user", u))
                        .putString("token", o.optString("token"))
                        .putString("role", o.optString("role")).apply();
                    finish();
                }
                @Override public void err(String m) { msg.setText("__EXPIRED__".equals(m) ? "用户名或密码不对" : m); }
            });
        });
    }
}
