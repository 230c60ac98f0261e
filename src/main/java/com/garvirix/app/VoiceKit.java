/*
 * Adds a tap-to-dictate microphone to text fields and turns speech into text. decorateAll walks a
 * view tree and hands each suitable EditText to decorate, which places a MicDrawable at the
 * field's end and catches taps on it. The first tap checks microphone permission and starts a
 * RecordTask, which streams 16 kHz mono 16-bit PCM into a cache file until a second tap clears the
 * shared recording flag or 30 seconds pass. The task then wraps the audio in a WAV header,
 * Base64-encodes it and posts it to /api/ai/asr, and the returned text is appended to the field.
 * The static recording flag and activeEdit let only one recording or transcription run at a time
 * across all fields.
 */
package com.garvirix.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 文本框内置麦克风。
 * 点麦克风 → 录音（PCM） → 包成 WAV Base64 → 服务端 /api/ai/asr → 文字填回输入框。
 * 麦克风用当前品牌色绘制。
 */
public class VoiceKit {

    /**
     * Sample rate in Hz, used both to configure AudioRecord and to write the WAV header, so the
     * two always agree.
     */
    private static final int RATE = 16000;
    /**
     * Hard cap on one recording in milliseconds; at 32000 bytes per second this limits the PCM to
     * about 960000 bytes.
     */
    private static final long MAX_MS = 30000;
    private static final int REQ_MIC = 9107;
    /**
     * Shared between the UI thread, which clears it on the stop tap, and the background loop,
     * which polls it; being atomic makes the cleared value visible to the loop.
     */
    private static final AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * Non-null from the start of a recording until its transcription succeeds or fails, so a
     * second session cannot begin while a request is still pending.
     */
    private static EditText activeEdit = null;
    private static Context activeCtx = null;

    /** 对 view 树内所有文本框（除明显不适合语音的）装上麦克风 */
    public static void decorateAll(View root) {
        // Depth-first recursion, so fields nested at any depth in the layout are reached.
        if (root == null) return;
        if (root instanceof EditText) decorate((EditText) root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) decorateAll(g.getChildAt(i));
        }
    }

    /** 给单个文本框装麦克风（已装过则跳过） */
    public static void decorate(EditText et) {
        if (et == null) return;
        // A Boolean.TRUE tag marks a field as already handled, so calling decorateAll again after
        // a layout change does not stack icons or listeners.
        if (Boolean.TRUE.equals(et.getTag())) return;
        // Skipped fields are also tagged, so the filter is not run on them again.
        if (skip(et)) { et.setTag(Boolean.TRUE); return; }
        Context c = et.getContext();
        MicDrawable md = new MicDrawable(c, Ui.brand);
        et.setCompoundDrawablePadding(Ui.dp(c, 8));
        et.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, md, null);
        et.setTag(Boolean.TRUE);
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                // Only a press inside the icon zone is consumed; any other touch returns false so
                // normal focus, cursor and typing keep working.
                if (e.getAction() == MotionEvent.ACTION_DOWN && inMicArea(et, e)) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    onMicClick(et, c);
                    return true;
                }
                return false;
            }
        });
    }

    private static boolean skip(EditText et) {
        int t = et.getInputType();
        // Masking out the class bits means numeric, phone and date fields are excluded whatever
        // variation flags they carry.
        int kind = t & InputType.TYPE_MASK_CLASS;
        if (kind == InputType.TYPE_CLASS_NUMBER || kind == InputType.TYPE_CLASS_PHONE
                || kind == InputType.TYPE_CLASS_DATETIME) return true;
        int variation = t & InputType.TYPE_MASK_VARIATION;
        if (kind == InputType.TYPE_CLASS_TEXT && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) return true;
        String h = et.getHint() == null ? "" : et.getHint().toString().toLowerCase();
        // The hint is lower-cased first, so the English keywords match regardless of case, for
        // example a hint of "Phone" matches.
        return h.matches(".*(密码|验证码|手机号|电话|数量|价格|金额|qty|price|amount|phone|code).*");
    }

    private static boolean inMicArea(EditText et, MotionEvent e) {
        Drawable[] ds = et.getCompoundDrawablesRelative();
        if (ds == null || ds.length < 3 || ds[2] == null) return false;
        // Takes the larger of the laid-out and intrinsic width, so the zone is still correct
        // before the drawable has been given bounds.
        int iconW = Math.max(ds[2].getBounds().width(), ds[2].getIntrinsicWidth());
        // The tap target is at least 48 dp wide even when the icon is smaller, which makes the
        // icon easier to hit.
        int touch = Math.max(Ui.dp(et.getContext(), 48), iconW + Ui.dp(et.getContext(), 12));
        int x = (int) e.getX();
        // Counts as a hit when the x position is within the touch width just inside the right
        // padding, where the end drawable sits.
        return x >= et.getWidth() - et.getPaddingRight() - touch;
    }

    private static void onMicClick(final EditText et, final Context c) {
        // A tap while recording only clears the flag; the background loop sees this, finishes the
        // file and goes on to upload.
        if (recording.get()) {
            recording.set(false);
            setRecordingVisual(et, false);
            toast(c, "已停止，正在转文字…");
            return;
        }
        if (activeEdit != null) { toast(c, "正在转写，稍等一下"); return; }
        // Without permission nothing starts; the user is asked to tap again once the permission
        // has been granted.
        if (c.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Activity a = activity(c);
            if (a != null) {
                a.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
                toast(c, "先允许麦克风权限，再点一下话筒");
            } else toast(c, "没有麦克风权限");
            return;
        }
        // These are claimed before the task starts, so a quick second tap on another field is
        // turned away by the activeEdit check.
        activeEdit = et;
        activeCtx = c;
        recording.set(true);
        setRecordingVisual(et, true);
        toast(c, "正在录音… 再点一下话筒停止");
        // The thread-pool executor keeps this blocking capture loop from waiting behind other
        // AsyncTasks on the default serial executor.
        new RecordTask(c, et).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** 录音中：话筒变红 + 脉冲（由 onPostExecute/停止 复位） */
    private static void setRecordingVisual(EditText et, boolean on) {
        if (et == null) return;
        Drawable[] ds = et.getCompoundDrawablesRelative();
        if (ds != null && ds.length > 2 && ds[2] instanceof MicDrawable)
            ((MicDrawable) ds[2]).setRecording(on);
    }

    /**
     * Records on a background thread and returns an error message, or an empty string on success,
     * with the encoded audio kept in wavBase64 for onPostExecute.
     */
    private static class RecordTask extends AsyncTask<Void, Void, String> {
        private final Context ctx;
        private final EditText edit;
        private String wavBase64 = "";

        RecordTask(Context ctx, EditText edit) { this.ctx = ctx; this.edit = edit; }

        @Override protected String doInBackground(Void... vv) {
            AudioRecord ar = null; FileOutputStream fos = null; File tmp = null;
            try {
                // Sizes the buffer to at least RATE bytes, which is 8000 samples or half a second
                // of audio, when the device minimum is smaller.
                int bufSize = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE);
                ar = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
                // On a failed init the flag is cleared here because no stop tap will come to clear
                // it.
                if (ar.getState() != AudioRecord.STATE_INITIALIZED) {
                    try { ar.stop(); } catch (Exception ig) {}
                    ar.release();
                    ar = null;
                    recording.set(false);
                    return "麦克风初始化失败";
                }
                tmp = new File(ctx.getCacheDir(), "jxc_voice_" + System.currentTimeMillis() + ".pcm");
                fos = new FileOutputStream(tmp);
                ar.startRecording();
                byte[] buf = new byte[bufSize];
                long t0 = System.currentTimeMillis();
                // Each read blocks until audio arrives, so the stop flag and the time limit are
                // checked about once per buffer.
                while (recording.get() && System.currentTimeMillis() - t0 < MAX_MS) {
                    int n = ar.read(buf, 0, buf.length);
                    if (n > 0) fos.write(buf, 0, n);
                }
                fos.close(); fos = null;
                ar.stop(); ar.release();
                ar = null;
                // Below 2048 bytes, which is 1024 samples or about 64 ms, the take is treated as
                // silence and not uploaded.
                if (tmp.length() < 2048) {
                    try { tmp.delete(); } catch (Exception ig) {}
                    recording.set(false);
                    return "没听到声音，再说一遍";
                }
                byte[] pcm = readAll(tmp);
                byte[] wav = wav(pcm);
                // NO_WRAP keeps the Base64 on one line so it can be put straight into the data
                // URI.
                wavBase64 = Base64.encodeToString(wav, Base64.NO_WRAP);
                try { tmp.delete(); } catch (Exception ig) {}
                recording.set(false);
                return "";
            } catch (Throwable e) {
                recording.set(false);
                return "录音失败：" + e.getClass().getSimpleName();
            } finally {
                // These only act on the early-return and exception paths; the normal path has
                // already closed, released and nulled these resources.
                if (fos != null) { try { fos.close(); } catch (Exception ig) {} }
                if (ar != null) { try { ar.stop(); ar.release(); } catch (Exception ig) {} }
                if (tmp != null) { try { if (tmp.exists()) tmp.delete(); } catch (Exception ig) {} }
            }
        }

        @Override protected void onPostExecute(String err) {
            // The icon is reset first, whatever the outcome.
            setRecordingVisual(edit, false);
            // Any non-empty result is an error message; clearing activeEdit here lets the user try
            // again at once.
            if (err != null && !err.isEmpty()) {
                activeEdit = null;
                activeCtx = null;
                toast(ctx, err);
                return;
            }
            toast(ctx, "正在转成文字…");
            try {
                JSONObject body = new JSONObject();
                // The audio is sent as a data URI with a WAV mime type, not as raw Base64.
                body.put("audio", "data:audio/wav;base64," + wavBase64);
                Api.postLong(ctx, "/api/ai/asr", body, new Api.Cb() {
                    @Override public void ok(JSONObject d) {
                        String text = d.optString("text", "").trim();
                        if (!text.isEmpty()) {
                            String old = edit.getText() == null ? "" : edit.getText().toString();
                            // Trailing whitespace is removed and one space is added before the new
                            // text, for example "hello  " plus "world" gives "hello world", while
                            // an empty or blank field gets the text alone.
                            String tail = old.replaceAll("\\s+$", "");
                            edit.setText(tail + (tail.trim().isEmpty() ? "" : " ") + text);
                            // The cursor is moved to the end, after the inserted text.
                            edit.setSelection(edit.getText().length());
                            toast(ctx, "已转成文字，检查一下");
                        } else {
                            toast(ctx, "没听清，再说一遍");
                        }
                        // Releasing the lock only after the server answers keeps a new recording
                        // from starting while this request is in flight.
                        activeEdit = null;
                        activeCtx = null;
                    }
                    @Override public void err(String msg) {
                        activeEdit = null;
                        activeCtx = null;
                        toast(ctx, msg == null ? "转写失败" : msg);
                    }
                });
            } catch (Exception e) {
                activeEdit = null;
                activeCtx = null;
                toast(ctx, "转写失败：" + e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Reads the whole PCM file into memory in 8 KB chunks; at the 30 s cap this is under one
     * megabyte.
     */
    private static byte[] readAll(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return bo.toByteArray();
    }

    /** 按 16000Hz / 16bit / mono 写 WAV 头 */
    private static byte[] wav(byte[] pcm) {
        // RIFF size counts everything after its own 8-byte header: 36 header bytes plus the data,
        // for example 32036 for one second of audio, which is 32000 bytes.
        int totalDataLen = pcm.length + 36;
        // Sample rate times channels times bytes per sample gives 16000 × 1 × 2 = 32000.
        int byteRate = RATE * 1 * 16 / 8;
        ByteBuffer bb = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        bb.putInt(totalDataLen);
        bb.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        bb.put("fmt ".getBytes(StandardCharsets.US_ASCII));
        // A fmt chunk size of 16, then format 1 (PCM), 1 channel, rate, byte rate, block align 2
        // and 16 bits per sample.
        bb.putInt(16);
        bb.putShort((short) 1);
        bb.putShort((short) 1);
        bb.putInt(RATE);
        bb.putInt(byteRate);
        bb.putShort((short) 2);
        bb.putShort((short) 16);
        bb.put("data".getBytes(StandardCharsets.US_ASCII));
        bb.putInt(pcm.length);
        bb.put(pcm);
        return bb.array();
    }

    /**
     * Always posts to the main looper, so the background task and callbacks may call it from any
     * thread.
     */
    private static void toast(final Context c, final String s) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { Toast.makeText(c, s, Toast.LENGTH_SHORT).show(); }
        });
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found, because permission requests need
     * one; it returns null for a plain application context.
     */
    private static Activity activity(Context c) {
        while (c != null) {
            if (c instanceof Activity) return (Activity) c;
            if (c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            else return null;
        }
        return null;
    }

    /* 用当前品牌色画的麦克风图标 */
    private static class MicDrawable extends Drawable {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint recBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint stopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int w;
        private final int baseColor;
        private boolean recording;
        private float pulse = 1f;
        private final Handler pulseHandler = new Handler(Looper.getMainLooper());
        /**
         * While recording, switches the red disc's alpha factor between 1 and 0.32 every 520 ms,
         * so its alpha goes between 255 and 81; it stops once recording turns false.
         */
        private final Runnable pulseTask = new Runnable() {
            @Override public void run() {
                if (!recording) return;
                pulse = pulse > 0.55f ? 0.32f : 1f;
                invalidateSelf();
                pulseHandler.postDelayed(this, 520);
            }
        };

        MicDrawable(Context c, int color) {
            baseColor = color;
            p.setColor(color);
            p.setStyle(Paint.Style.FILL);
            recBg.setColor(0xFFE24B4B);
            recBg.setStyle(Paint.Style.FILL);
            stopPaint.setColor(0xFFFFFFFF);
            stopPaint.setStyle(Paint.Style.FILL);
            // The icon is square, and its bounds are set here so it has a size before layout.
            w = Ui.dp(c, 28);
            setBounds(0, 0, w, w);
        }

        void setRecording(boolean on) {
            recording = on;
            // Removing the pending callbacks first prevents two pulse loops from running after
            // repeated calls.
            pulseHandler.removeCallbacks(pulseTask);
            if (on) {
                pulse = 1f;
                pulseHandler.post(pulseTask);
            } else {
                // Setting the base colour and full alpha clears any alpha change made earlier
                // through setAlpha.
                p.setColor(baseColor);
                p.setAlpha(255);
            }
            invalidateSelf();
        }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.left + b.width() / 2f, cy = b.top + b.height() / 2f;
            // All drawing is done in units of one 28th of the width, so the shapes scale with the
            // bounds; a circle of radius 14u fills them.
            float u = b.width() / 28f;
            if (recording) {
                recBg.setAlpha((int) (255 * pulse));
                canvas.drawCircle(cx, cy, 14f * u, recBg);
                float r = 5f * u;
                // Recording shows a square of width 10u on the pulsing disc instead of the
                // microphone shape.
                canvas.drawRoundRect(cx - r, cy - r, cx + r, cy + r, 2f * u, 2f * u, stopPaint);
                return;
            }
            float bodyW = 5f * u, bodyH = 9f * u;
            // The capsule body, then the arc below it, the stem and the base bar together form the
            // microphone outline, drawn in the brand colour.
            canvas.drawRoundRect(cx - bodyW, cy - bodyH, cx + bodyW, cy + 2f * u, bodyW, bodyW, p);
            Path arc = new Path();
            arc.addArc(cx - bodyH, cy - 8f * u, cx + bodyH, cy + 9f * u, 0, 180);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f * u);
            canvas.drawPath(arc, p);
            p.setStyle(Paint.Style.FILL);
            canvas.drawRect(cx - 1.5f * u, cy + 1f * u, cx + 1.5f * u, cy + 8f * u, p);
            canvas.drawRect(cx - 7f * u, cy + 7f * u, cx + 7f * u, cy + 9f * u, p);
        }
        @Override public void setAlpha(int a) { p.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); }
        /**
         * Reports translucent because the shapes do not cover the whole square and can have alpha
         * applied.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return w; }
        @Override public int getIntrinsicHeight() { return w; }
    }
}
