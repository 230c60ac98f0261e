/*
 * An admin-only chat screen that sends a typed question, or a request for today's business report,
 * to the backend and shows the exchange as chat bubbles. onCreate builds the layout. send() and
 * the report button both go through ask(). ask() adds the user bubble and a placeholder bubble,
 * disables both buttons, and posts the question, a daily flag and the shared history array. The
 * callbacks re-enable the buttons, rewrite the placeholder in place and append the answer to
 * history through remember().
 */
package com.garvirix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiActivity extends Activity {
  private LinearLayout chatBox;
  private ScrollView chatScroll;
  private EditText input;
  private TextView sendBtn, dailyBtn;
  /**
   * Holds role/content objects and is sent whole as "history" with every request. Each answer is
   * appended together with the question it answers.
   */
  private JSONArray history = new JSONArray(); // 最近几条问答，帮 AI 记住上下文

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Non-admins see a toast and the screen finishes. The return stops the layout from being built
    // for a closing activity.
    if (!Api.isAdmin(this)) { Toast.makeText(this, "仅管理员可用", Toast.LENGTH_SHORT).show(); finish(); return; }
    Ui.loadTheme(this); Ui.paintSystemBars(this);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Ui.bg);
    root.addView(PageKit.header(this, "AI 参谋"));

    // 对话区
    chatScroll = new ScrollView(this); chatScroll.setFillViewport(true);
    chatBox = new LinearLayout(this); chatBox.setOrientation(LinearLayout.VERTICAL);
    chatBox.setPadding(Ui.dp(this,16), Ui.dp(this,8), Ui.dp(this,16), Ui.dp(this,12));
    chatScroll.addView(chatBox, Ui.lp(-1, -2));
    // Height 0 with weight 1 lets the chat area take all space left by the header and input bar,
    // keeping the bar at the bottom.
    root.addView(chatScroll, Ui.lp(-1, 0, 1f));

    // 底部输入区
    LinearLayout inputBar = new LinearLayout(this);
    inputBar.setOrientation(LinearLayout.VERTICAL);
    inputBar.setBackgroundColor(Ui.surface);
    inputBar.setPadding(Ui.dp(this,12), Ui.dp(this,8), Ui.dp(this,12), Ui.dp(this,10));

    // 快捷按钮：一键生成今日经营日报
    LinearLayout quickRow = new LinearLayout(this); quickRow.setOrientation(LinearLayout.HORIZONTAL);
    dailyBtn = Ui.text(this, "📋 一键生成今日经营日报", 13, Ui.brand, true);
    dailyBtn.setGravity(Gravity.CENTER);
    dailyBtn.setBackground(Ui.strokeCard(this, Ui.surface2, 12));
    dailyBtn.setPadding(0, Ui.dp(this,9), 0, Ui.dp(this,9));
    dailyBtn.setLayoutParams(Ui.lp(-1, -2));
    // Passing null selects report mode: the request carries an empty question with daily=true.
    dailyBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ ask(null); }});
    quickRow.addView(dailyBtn);
    inputBar.addView(quickRow);

    LinearLayout inputRow = new LinearLayout(this);
    inputRow.setGravity(Gravity.CENTER_VERTICAL);
    inputRow.setPadding(0, Ui.dp(this,8), 0, 0);
    input = Ui.input(this, "问点什么，如：近 7 天谁欠我钱最多", 14);
    input.setMaxLines(3);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    input.setImeOptions(EditorInfo.IME_ACTION_SEND);
    input.setLayoutParams(Ui.lp(0, -2, 1f));
    input.setOnEditorActionListener(new TextView.OnEditorActionListener(){
      // Only the send action is consumed; other editor actions return false and keep their default
      // handling.
      public boolean onEditorAction(TextView v, int id, KeyEvent e){ if(id==EditorInfo.IME_ACTION_SEND){ send(); return true;} return false; }});
    sendBtn = Ui.text(this, "发送", 14.5f, Color.WHITE, true);
    sendBtn.setGravity(Gravity.CENTER);
    sendBtn.setBackground(Ui.card(this, Ui.brand, 12));
    sendBtn.setPadding(Ui.dp(this,18), Ui.dp(this,12), Ui.dp(this,18), Ui.dp(this,12));
    sendBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ send(); }});
    inputRow.addView(input); inputRow.addView(sendBtn, Ui.lpm(this,-2,-2, Ui.dp(this,8),0,0,0));
    inputBar.addView(inputRow);
    root.addView(inputBar, Ui.lp(-1, -2));

    setContentView(root);

    // 开场白
    bubble("ai", "我是禾丰的经营参谋 🌾\n\n可以直接问我经营问题，比如：\n· 近 7 天谁欠我钱最多？\n· 现在有哪些货快过期了？\n· 这个月哪个商品卖得最好？\n\n也可以点上面「一键生成今日经营日报」，我自动查完数给你写一份。");
  }

  /**
   * Blank or whitespace-only input is ignored. The field is cleared before the request goes out.
   */
  private void send() {
    String q = input.getText().toString().trim();
    if (q.isEmpty()) return;
    input.setText("");
    ask(q);
  }

  /** q==null 表示走「今日经营日报」模式 */
  private void ask(String q) {
    // Report mode shows a fixed label instead of the empty question.
    String show = (q == null || q.isEmpty()) ? "📋 生成今日经营日报" : q;
    bubble("user", show);
    // The placeholder's TextView is kept so either callback can replace its text with the answer
    // or the error.
    final TextView thinking = bubble("ai", "正在查数据、思考中…");
    // The buttons stay disabled until ok or err runs, so a second tap cannot start an overlapping
    // request.
    sendBtn.setEnabled(false); dailyBtn.setEnabled(false);

    JSONObject body = new JSONObject();
    try {
      body.put("question", q == null ? "" : q);
      body.put("daily", q == null);
      body.put("history", history);
    } catch (Exception e) {}
    Api.postLong(this, "/api/ai/ask", body, new Api.Cb(){
      public void ok(JSONObject j){
        sendBtn.setEnabled(true); dailyBtn.setEnabled(true);
        String ans = j.optString("answer", "");
        // An empty or missing "answer" shows a fixed notice, and that notice is also stored in
        // history.
        if (ans.isEmpty()) ans = "（AI 没有返回内容）";
        thinking.setText(ans);
        remember("user", show); remember("assistant", ans);
        scrollBottom();
      }
      public void err(String m){
        sendBtn.setEnabled(true); dailyBtn.setEnabled(true);
        // The "__EXPIRED__" message opens LoginActivity and closes this screen instead of showing
        // an error bubble.
        if ("__EXPIRED__".equals(m)) {
          startActivity(new Intent(AiActivity.this, LoginActivity.class)); finish(); return;
        }
        thinking.setText("⚠️ " + m); scrollBottom();
      }});
  }

  /** 记住一条对话内容，作为上下文发给后端，让 AI 能续问 */
  private void remember(String role, String content) {
    try {
      JSONObject m = new JSONObject(); m.put("role", role); m.put("content", content);
      history.put(m);
      while (history.length() > 12) history.remove(0); // 最多保留 12 条
    } catch (Exception ignored) {}
  }

  /** 加一个聊天气泡，返回其中的文字 TextView 以便后续改写（加载中→真实回答） */
  private TextView bubble(String role, String text) {
    LinearLayout row = new LinearLayout(this);
    row.setGravity("user".equals(role) ? Gravity.RIGHT : Gravity.LEFT);
    LinearLayout bub = new LinearLayout(this); bub.setOrientation(LinearLayout.VERTICAL);
    TextView t = Ui.text(this, text, 14, "user".equals(role) ? Color.WHITE : Ui.ink, false);
    bub.addView(t);
    if ("user".equals(role)) {
      bub.setBackground(Ui.card(this, Ui.brand, 16));
      bub.setPadding(Ui.dp(this,13), Ui.dp(this,10), Ui.dp(this,13), Ui.dp(this,10));
    } else {
      bub.setBackground(Ui.card(this, Ui.surface, 16));
      bub.setPadding(Ui.dp(this,13), Ui.dp(this,10), Ui.dp(this,13), Ui.dp(this,10));
      // Answer bubbles get a fixed 290dp width; user bubbles keep their default wrapped size.
      bub.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this,290), -2));
    }
    row.addView(bub);
    // Each row spans the full width with an 8dp bottom margin, so bubbles are spaced and aligned
    // by the row's gravity.
    chatBox.addView(row, Ui.lpm(this,-1,-2, 0,0,0, Ui.dp(this,8)));
    scrollBottom();
    return t;
  }

  private void scrollBottom() {
    // Posting defers the scroll until after layout, so a newly added or rewritten bubble is
    // measured before scrolling to the end.
    chatScroll.post(new Runnable(){ public void run(){ chatScroll.fullScroll(View.FOCUS_DOWN); } });
  }
}
