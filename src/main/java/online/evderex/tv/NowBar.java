/*
 * NowBar is a custom view that draws a rounded "now playing" card, and it holds no data until
 * set() supplies the station, status, track title and live format. Both set() and onBitmapReady()
 * only store state and call invalidate(). onDraw() does all the painting from the stored fields
 * and reuses the preallocated paints and rectangles. onSizeChanged() builds the gradients that
 * depend on size, which the panel, frame and divider paints use. With no station the card shows a
 * one-line key hint; otherwise it shows a logo tile, two text lines and four weighted info cells.
 */
package online.evderex.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

/**
 * Pasek biezacej stacji: ciemna karta z gradientem, kafel z logo, nazwa stacji,
 * drugi wiersz (utwor albo status/miasto) oraz kafle: jakosc, format, kraj, kategoria.
 * Bez stacji pokazuje skrot klawiszy.
 */
final class NowBar extends View {

    /**
     * Logos are only peeked at during drawing, so a logo that is not yet available leaves the tile
     * empty until onBitmapReady() triggers a repaint.
     */
    private final BitmapStore bitmaps;
    private final Paint panel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint panelLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inner = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hair = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * FILTER_BITMAP_FLAG smooths the logo, because it is nearly always scaled to fit the tile.
     */
    private final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint win = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint winLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint accent = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final TextPaint name = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint line = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint label = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint value = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint tag = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * rf is scratch space shared by the frame, logo tile, cells and HQ badge, so the logo's dst
     * must be computed while rf still holds the tile.
     */
    private final RectF rf = new RectF();
    private final RectF bar = new RectF();
    private final Rect src = new Rect();
    private final RectF dst = new RectF();

    private Station station;
    private String status = "";
    private String title = "";
    private String liveFormat = "";

    NowBar(Context context, BitmapStore bitmaps) {
        super(context);
        this.bitmaps = bitmaps;

        panel.setColor(0xFF0C1226);
        panelLine.setStyle(Paint.Style.STROKE);
        panelLine.setStrokeWidth(Ui.dp(1.4f));
        inner.setStyle(Paint.Style.STROKE);
        inner.setStrokeWidth(Ui.dp(0.7f));
        inner.setColor(0x44C9A24A);
        hair.setStrokeWidth(Ui.dp(1f));
        card.setColor(0xFF11172A);                 // kafel logo
        winLine.setStyle(Paint.Style.STROKE);
        winLine.setStrokeWidth(Ui.dp(1f));
        winLine.setColor(0x99C9A24A);
        accent.setColor(0xFFC9A24A);               // zloty akcent

        name.setColor(0xFFFFFFFF);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setTextSize(Ui.dp(15f));
        line.setColor(0xFF9AA4BF);
        line.setTextSize(Ui.dp(11.5f));
        label.setColor(0xFFB59B62);
        label.setTextSize(Ui.dp(7.5f));
        label.setLetterSpacing(0.14f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        value.setColor(0xFFFFFFFF);
        value.setTypeface(Typeface.DEFAULT_BOLD);
        value.setTextSize(Ui.dp(12.5f));
        tag.setColor(0xFF04110B);
        tag.setTypeface(Typeface.DEFAULT_BOLD);
        tag.setTextSize(Ui.dp(7f));
    }

    /**
     * A repaint is enough here, because onDraw() peeks at the store again and then finds the logo.
     */
    void onBitmapReady() { invalidate(); }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // These shaders span the view's own size, so they must be rebuilt whenever it changes; the
        // panel fades top to bottom and the frame runs diagonally.
        panel.setShader(new LinearGradient(0, 0, 0, h, 0xFF121A34, 0xFF0A0F20, Shader.TileMode.CLAMP));
        // krawedz tla: gradient w odcieniach zlota
        panelLine.setShader(new LinearGradient(0, 0, w, h,
                new int[] { 0xFFEBD28A, 0xFFC9A24A, 0xFF8A6A26, 0xFFC9A24A },
                new float[] { 0f, 0.35f, 0.7f, 1f }, Shader.TileMode.CLAMP));
        // With null positions the three colours are spaced evenly, so the divider is opaque at w/2
        // and fades to transparent at both view edges.
        hair.setShader(new LinearGradient(0, 0, w, 0,
                new int[] { 0x00C9A24A, 0xAAC9A24A, 0x00C9A24A }, null, Shader.TileMode.CLAMP));
    }

    /**
     * Null title or live format becomes "", so onDraw() can call isEmpty() and equals() on them
     * without checks.
     */
    void set(Station station, String status, String title, String liveFormat) {
        this.station = station;
        this.status = status;
        this.title = title == null ? "" : title;
        this.liveFormat = liveFormat == null ? "" : liveFormat;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float w = getWidth();
        final float h = getHeight();
        final float pad = Ui.dp(10f);

        rf.set(0, 0, w, h);
        canvas.drawRoundRect(rf, Ui.dp(14f), Ui.dp(14f), panel);
        canvas.drawRoundRect(rf, Ui.dp(14f), Ui.dp(14f), panelLine);
        // The inner outline is inset 3.5dp with radius 11dp, roughly 14 minus 3.5, so its corners
        // stay concentric with the outer frame.
        rf.set(Ui.dp(3.5f), Ui.dp(3.5f), w - Ui.dp(3.5f), h - Ui.dp(3.5f));
        canvas.drawRoundRect(rf, Ui.dp(11f), Ui.dp(11f), inner);

        if (station == null) {
            // bez stacji: skrot klawiszy
            String guide = TextUtils.ellipsize(
                    "OK = graj  \u00b7  przytrzymaj OK = ulubione  \u00b7  Menu = opcje",
                    line, w - pad * 2f, TextUtils.TruncateAt.END).toString();
            // Adding 4dp to the midline drops the baseline so the text sits visually centred.
            canvas.drawText(guide, pad, h / 2f + Ui.dp(4f), line);
            return;
        }

        // kafel logo
        float left = Ui.dp(7f);
        // The tile is square, with a 7dp margin on each side, so for h = 80dp the tile is 66dp.
        float cardSize = h - left * 2f;
        rf.set(left, left, left + cardSize, h - left);
        canvas.drawRoundRect(rf, Ui.dp(11f), Ui.dp(11f), card);
        canvas.drawRoundRect(rf, Ui.dp(11f), Ui.dp(11f), winLine);
        Bitmap logo = bitmaps.peek(station.logo);
        if (logo != null) {
            // This keeps the aspect ratio inside a box 14dp smaller than the tile: for a 66dp tile
            // the box is 52dp, and a 200×100 logo gets scale min(0.26, 0.52) = 0.26, giving 52×26,
            // centred. Small logos are scaled up the same way.
            float scale = Math.min((cardSize - Ui.dp(14f)) / logo.getWidth(),
                    (cardSize - Ui.dp(14f)) / logo.getHeight());
            float dw = logo.getWidth() * scale;
            float dh = logo.getHeight() * scale;
            src.set(0, 0, logo.getWidth(), logo.getHeight());
            dst.set(rf.centerX() - dw / 2f, rf.centerY() - dh / 2f,
                    rf.centerX() + dw / 2f, rf.centerY() + dh / 2f);
            canvas.drawBitmap(logo, src, dst, bmp);
        }

        float x = left + cardSize + Ui.dp(12f);
        float right = w - pad;
        float textWidth = right - x;
        float y = Ui.dp(8f);

        // nazwa stacji + drugi wiersz: utwor albo status/miasto
        canvas.drawText(TextUtils.ellipsize(station.name, name, textWidth, TextUtils.TruncateAt.END).toString(),
                x, y + Ui.dp(15f), name);
        // A non-empty title wins, with a note prefix. Otherwise status and city are joined by a
        // dot only when both are present, so "Live" plus "Kraków" gives "Live  ·  Kraków", and an
        // empty status gives just "Kraków".
        String second = title.isEmpty()
                ? status + (station.city.isEmpty() ? "" : (status.isEmpty() ? "" : "  \u00b7  ") + station.city)
                : "\u266a  " + title;
        canvas.drawText(TextUtils.ellipsize(second, line, textWidth, TextUtils.TruncateAt.END).toString(),
                x, y + Ui.dp(31f), line);

        // kafle techniczne: jakosc, format, kraj, kategoria
        String format = !liveFormat.isEmpty() && !liveFormat.equals("None") ? liveFormat : "\u2014";
        // The HQ badge appears for 256 kbps or more, or for a FLAC format; the format shows a dash
        // when it is empty or "None".
        boolean hq = station.bitrate >= 256 || format.equals("FLAC");
        String[] labels = { "JAKO\u015a\u0106", "FORMAT", "KRAJ", "KATEGORIA" };
        // A bitrate of zero or less shows a dash instead of "0 kbps".
        String[] values = { station.bitrate > 0 ? station.bitrate + " kbps" : "\u2014",
                format, station.countryName(), station.categoryLabel() };
        float[] weights = { 1.0f, 0.8f, 0.95f, 1.5f };

        float winTop = y + Ui.dp(36f) + Ui.dp(7f);
        float winBottom = h - Ui.dp(8f);
        float gap = Ui.dp(6f);
        float cellLeft = x;
        // Three gaps are taken out first, then the weights, which sum to 4.25, split the rest.
        // With a 400dp column the cells get 382dp, so the quality cell is about 89.9dp and the
        // category cell about 134.8dp.
        float totalWidth = right - x - gap * (labels.length - 1);
        float weightSum = 0;
        for (float wgt : weights) weightSum += wgt;
        // gorna kreska oddzielajaca od naglowka
        win.setShader(new LinearGradient(0, winTop, 0, winBottom, 0xFF1C2646, 0xFF10182F, Shader.TileMode.CLAMP));
        canvas.drawLine(x, winTop - Ui.dp(3.5f), right, winTop - Ui.dp(3.5f), hair);
        for (int i = 0; i < labels.length; i++) {
            float width = totalWidth * weights[i] / weightSum;
            float cellRight = cellLeft + width;
            rf.set(cellLeft, winTop, cellRight, winBottom);
            canvas.drawRoundRect(rf, Ui.dp(9f), Ui.dp(9f), win);
            canvas.drawRoundRect(rf, Ui.dp(9f), Ui.dp(9f), winLine);
            // The accent bar is 3dp wide, 6dp from the cell's left edge, and inset 7dp at the top
            // and bottom.
            bar.set(cellLeft + Ui.dp(6f), winTop + Ui.dp(7f), cellLeft + Ui.dp(9f),
                    winBottom - Ui.dp(7f));
            canvas.drawRoundRect(bar, Ui.dp(1.5f), Ui.dp(1.5f), accent);

            // Text starts after the bar, and its width leaves 15dp on the left and 6dp on the
            // right.
            float cx = cellLeft + Ui.dp(15f);
            float cellTextWidth = width - Ui.dp(15f) - Ui.dp(6f);
            canvas.drawText(labels[i], cx, winTop + Ui.dp(12f), label);
            // The quality value gets 22dp less so that the ellipsized text leaves room for the HQ
            // badge after it.
            float avail = (i == 0 && hq) ? cellTextWidth - Ui.dp(22f) : cellTextWidth;
            String shown = TextUtils.ellipsize(values[i], value, avail, TextUtils.TruncateAt.END).toString();
            canvas.drawText(shown, cx, winBottom - Ui.dp(8f), value);
            if (i == 0 && hq) {
                // The badge starts 5dp after the measured value and is 7dp wider than "HQ". It
                // spans from 10dp above the value baseline to 1dp below it.
                float tx = cx + value.measureText(shown) + Ui.dp(5f);
                float tw = tag.measureText("HQ") + Ui.dp(7f);
                rf.set(tx, winBottom - Ui.dp(8f) - Ui.dp(10f), tx + tw, winBottom - Ui.dp(8f) + Ui.dp(1f));
                canvas.drawRoundRect(rf, Ui.dp(3.5f), Ui.dp(3.5f), accent);
                canvas.drawText("HQ", rf.left + Ui.dp(3.5f), rf.bottom - Ui.dp(2.5f), tag);
            }
            // Each cell starts one gap after the previous cell's right edge.
            cellLeft = cellRight + gap;
        }
        // The per-draw cell shader is detached once the loop ends, and the next draw sets a fresh
        // one.
        win.setShader(null);
    }
}
