/*
 * Draws a rounded panel of frequency bars, each with a falling peak cap, plus an optional centred
 * caption. Band values are pulled from the analyzer on every draw. Smoothed bar heights and caps
 * live in parallel per-band arrays and are stepped in onDraw, scaled by the time since the
 * previous frame. setActive starts a redraw loop. onDraw keeps re-posting itself while animation
 * is wanted or any bar or cap is still above a small threshold, so bars settle smoothly after
 * deactivation.
 */
package online.evderex.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

/** Frequency-bar visualizer with peak caps, drawn directly from AudioAnalyzer. */
final class VisualizerView extends View {
    private static final int BARS = AudioAnalyzer.BANDS;

    private final AudioAnalyzer analyzer;
    /**
     * raw receives the analyzer's bands; level and cap persist across frames as fractions of the
     * drawable bar height.
     */
    private final float[] raw = new float[BARS];
    private final float[] level = new float[BARS];
    private final float[] cap = new float[BARS];

    private final Paint win = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint capPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rf = new RectF();
    private final TextPaint captionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private String caption = "";
    private boolean wantAnimation;
    /**
     * Uptime of the previous drawn frame, where 0 means no frame has been timed yet.
     */
    private long lastFrame;

    private final Runnable tick = new Runnable() {
        @Override public void run() { invalidate(); }
    };

    VisualizerView(Context context, AudioAnalyzer analyzer) {
        super(context);
        this.analyzer = analyzer;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(Ui.dp(1));
        line.setColor(0x99C9A24A);
        capPaint.setColor(0xFFEBD28A);
        dot.setColor(0xFF2A3A5C);
        captionPaint.setColor(0xFFB59B62);
        captionPaint.setTextSize(Ui.dp(10));
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both gradients span the view's height, so they are rebuilt whenever the size changes.
        win.setShader(new LinearGradient(0, 0, 0, h,
                0xFF1A2342, 0xFF0F1630, Shader.TileMode.CLAMP));
        float pad = Ui.dp(14);
        bar.setShader(new LinearGradient(0, h - pad, 0, pad,
                new int[]{0xFF00703F, 0xFF00B66E, 0xFF9CFFCB}, new float[]{0f, 0.65f, 1f},
                Shader.TileMode.CLAMP));
    }

    void setActive(boolean active) {
        wantAnimation = active;
        if (active) {
            // Removing first keeps repeated setActive(true) calls from queuing duplicate ticks.
            removeCallbacks(tick);
            postOnAnimation(tick);
        }
        invalidate();
    }

    void setCaption(String c) {
        caption = c == null ? "" : c;
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth();
        int h = getHeight();
        float radius = Ui.dp(12);
        rf.set(0, 0, w, h);
        c.drawRoundRect(rf, radius, radius, win);
        c.drawRoundRect(rf, radius, radius, line);

        long now = SystemClock.uptimeMillis();
        // Clamping to 60 ms stops a long pause from dropping bars in one step; a 200 ms gap gives
        // dt 60, scale 3.75 and a level decay of about 0.169.
        float dt = lastFrame == 0 ? 16f : Math.min(60, now - lastFrame);
        lastFrame = now;

        analyzer.bands(raw);
        float left = Ui.dp(16);
        float padY = Ui.dp(11);
        float capH = caption.isEmpty() ? 0 : Ui.dp(15);
        float gap = Ui.dp(3);
        float bw = (w - left * 2 - gap * (BARS - 1)) / BARS;
        float baseY = h - padY - capH;
        float maxH = h - padY * 2 - capH;
        float scale = dt / 16f;
        boolean animating = false;
        for (int i = 0; i < BARS; i++) {
            // Fast attack, smooth decay.
            if (raw[i] > level[i]) {
                // Attack closes 65% of the gap per frame, so a level of 0.2 facing a raw value of
                // 1.0 becomes 0.72.
                level[i] += (raw[i] - level[i]) * 0.65f;
            } else {
                level[i] = Math.max(0f, level[i] - 0.045f * scale);
            }
            if (level[i] >= cap[i]) {
                cap[i] = level[i];
            } else {
                // The cap falls 0.012 per 16 ms but never below the bar, so it rests on top of the
                // bar.
                cap[i] = Math.max(level[i], cap[i] - 0.012f * scale);
            }
            if (level[i] > 0.004f || cap[i] > 0.004f) animating = true;

            float x = left + i * (bw + gap);
            // The 2.5 dp floor keeps silent bands visible; they are drawn with the dot paint.
            float bh = Math.max(Ui.dp(2.5f), level[i] * maxH);
            rf.set(x, baseY - bh, x + bw, baseY);
            c.drawRoundRect(rf, bw / 2f, bw / 2f, level[i] > 0.01f ? bar : dot);
            if (cap[i] > 0.03f) {
                // The cap floats 3.5 dp above the bar top and is 2 dp tall.
                float cy = baseY - Math.max(Ui.dp(2.5f), cap[i] * maxH) - Ui.dp(3.5f);
                rf.set(x, cy - Ui.dp(2), x + bw, cy);
                c.drawRoundRect(rf, Ui.dp(1), Ui.dp(1), capPaint);
            }
        }
        if (!caption.isEmpty()) {
            String text = TextUtils.ellipsize(caption, captionPaint, w - left * 2,
                    TextUtils.TruncateAt.END).toString();
            float tw = captionPaint.measureText(text);
            c.drawText(text, (w - tw) / 2f, h - Ui.dp(9), captionPaint);
        }
        if (wantAnimation || animating) {
            // The loop reschedules about every 26 ms; stopping clears lastFrame so the next start
            // assumes a 16 ms frame.
            postInvalidateDelayed(26);
        } else {
            lastFrame = 0;
        }
    }
}
