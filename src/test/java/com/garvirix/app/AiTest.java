/*
 * Runs the AI assistant screen for an admin and for staff. Questions are typed into the 问点什么 field
 * and their answers are read off the screen. Voice input comes from a shadowed audio source and
 * lands in the same field. Each test sets the session role before starting the activity, since the
 * staff case expects the screen to close at once.
 */
package com.garvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import shop.ShopServer;

/** Job 12: the AI assistant and voice input. */
public class AiTest extends ShopCase {

    /**
     * One sale of 30 today gives the answer its 1 单 共 30.0 元 figures. The first answer refers to 0
     * earlier answers and the report asked next refers to 1, so each answer is counted for later
     * questions.
     */
    @Test public void aQuestionGetsAnAnswerThatJoinsTheHistory() {
        stub.insert("sales", ShopServer.obj("date", ShopServer.today(), "total", 30.0, "cost", 20.0));
        session("admin");
        AiActivity a = start(AiActivity.class);
        type(a, "问点什么", "谁欠我钱最多");
        click(a, "发送");
        until(() -> screen(a).contains("（AI 替身）谁欠我钱最多：今日销售 1 单 共 30.0 元"));
        assertTrue(screen(a).contains("参考了前面 0 条回答"));
        click(a, "一键生成今日经营日报");
        until(() -> screen(a).contains("（AI 替身）今日经营日报"));
        assertTrue(screen(a).contains("参考了前面 1 条回答"));
    }

    @Test public void aBlankQuestionIsNotSentAndStaffAreTurnedAway() {
        session("admin");
        AiActivity a = start(AiActivity.class);
        type(a, "问点什么", "   ");
        // Three spaces count as blank: the screen text taken before sending must be unchanged
        // after settling.
        String before = screen(a);
        click(a, "发送");
        settle();
        assertEquals(before, screen(a));
        session("staff");
        AiActivity b = start(AiActivity.class);
        assertEquals("仅管理员可用", toast());
        assertTrue(b.isFinishing());
    }

    @Test public void aRecordingsTextIsAppendedToTheField() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                // Each read of n bytes sleeps n/32 ms, so audio arrives at about 32 bytes a
                // millisecond; an interrupt ends the read with 0 bytes.
                try { Thread.sleep(n / 32); } catch (InterruptedException e) { return 0; }
                return n;
            }
        });
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.RECORD_AUDIO);
        session("admin");
        AiActivity a = start(AiActivity.class);
        EditText f = field(a.getWindow().getDecorView(), "问点什么");
        f.setText("库存 ");
        tapMic(f);
        assertEquals("正在录音… 再点一下话筒停止", toast());
        // The 1.2 s between the two taps is what keeps the reported length off 0.0 秒.
        try { Thread.sleep(1200); } catch (InterruptedException e) { throw new RuntimeException(e); }
        tapMic(f);
        until(() -> f.getText().toString().startsWith("库存 （语音替身）录音 "));
        assertFalse(f.getText().toString().endsWith(" 0.0 秒"));
    }

    private static void tapMic(EditText f) {
        // Sends a single down event one pixel in from the field's right edge, clamped to 0 for a
        // zero-width field.
        f.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, Math.max(0, f.getWidth() - 1), 1, 0));
        settle();
    }
}
