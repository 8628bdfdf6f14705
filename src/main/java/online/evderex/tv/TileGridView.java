package online.evderex.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Station grid: a fixed number of columns and rows a page, drawn tile by tile (logo, name,
 * subtitle, favourite star, playing dot). D-pad moves the selection and scrolls by rows; OK plays,
 * a long OK toggles the favourite.
 */
final class TileGridView extends View {

    interface Host {
        String activeId();
        boolean isAudible();
        boolean isFavorite(Station s);
        void onPlay(Station s);
        void onToggleFavorite(Station s);
    }

    private final Host host;
    private final BitmapStore bitmaps;
    private final Paint tile = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint img = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint name = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint sub = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint star = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rf = new RectF();
    private final Rect src = new Rect();

    private List<Station> items = new ArrayList<>();
    private int cols = 5, rows = 3;
    private int tileWidth = Ui.dpi(140);
    private int selected = -1;
    private int topRow;
    private boolean longPressed;

    TileGridView(Context context, Host host, BitmapStore bitmaps) {
        super(context);
        this.host = host;
        this.bitmaps = bitmaps;
        setFocusable(true);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Ui.dp(3));
        ring.setColor(0xFFFFFFFF);
        name.setColor(0xFFFFFFFF);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        sub.setColor(0xFF9AA4BF);
        star.setColor(0xFFEBD28A);
        star.setTypeface(Typeface.DEFAULT_BOLD);
    }

    void setFixedGrid(int cols, int rows) {
        this.cols = cols;
        this.rows = rows;
        reveal();
        invalidate();
    }

    void setTileWidth(int px) {
        tileWidth = px;
        invalidate();
    }

    void setItems(List<Station> items, int pin) {
        this.items = new ArrayList<>(items);
        topRow = 0;
        selected = -1;
        select(pin);
    }

    Station selected() {
        return selected < 0 ? null : items.get(selected);
    }

    void select(int index) {
        selected = items.isEmpty() ? -1 : Math.max(0, Math.min(index, items.size() - 1));
        reveal();
        invalidate();
    }

    /** Scrolls by whole rows until the selected row is on the page. */
    private void reveal() {
        if (selected < 0) return;
        int row = selected / cols;
        if (row < topRow) topRow = row;
        else if (row >= topRow + rows) topRow = row - rows + 1;
    }

    private static boolean isOk(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isOk(keyCode)) {
            if (event.getRepeatCount() == 0) {
                longPressed = false;
                event.startTracking();
            }
            return true;
        }
        if (selected < 0) return super.onKeyDown(keyCode, event);
        int to;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                to = selected % cols == 0 ? -1 : selected - 1;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                to = selected % cols == cols - 1 ? -1 : selected + 1;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                to = selected - cols;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // From a row above a short last row, down lands on the last station.
                to = selected / cols < (items.size() - 1) / cols
                        ? Math.min(selected + cols, items.size() - 1) : -1;
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        // At an edge the key is not consumed, so focus moves on to the next view.
        if (to < 0 || to >= items.size()) return false;
        select(to);
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (!isOk(keyCode)) return super.onKeyLongPress(keyCode, event);
        longPressed = true;
        Station s = selected();
        if (s != null) host.onToggleFavorite(s);
        invalidate();
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!isOk(keyCode)) return super.onKeyUp(keyCode, event);
        Station s = selected();
        if (!longPressed && !event.isCanceled() && s != null) host.onPlay(s);
        longPressed = false;
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gained, int direction, Rect previous) {
        super.onFocusChanged(gained, direction, previous);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = Ui.dp(12);
        // The chosen width, unless the columns would not fit; the height follows the width.
        float w = Math.min(tileWidth, (getWidth() - gap * (cols - 1)) / cols);
        w = Math.min(w, (getHeight() - gap * (rows - 1)) / rows / 1.1f);
        float h = w * 1.1f;
        float pad = Ui.dp(8);
        name.setTextSize(w * 0.1f);
        sub.setTextSize(w * 0.08f);
        star.setTextSize(w * 0.16f);
        String active = host.activeId();
        for (int i = topRow * cols; i < Math.min(items.size(), (topRow + rows) * cols); i++) {
            Station s = items.get(i);
            float x = (i % cols) * (w + gap), y = (i / cols - topRow) * (h + gap);
            boolean mark = i == selected && isFocused();
            rf.set(x, y, x + w, y + h);
            tile.setColor(mark ? 0xFF2B3A6E : 0xFF121A33);
            canvas.drawRoundRect(rf, Ui.dp(12), Ui.dp(12), tile);
            if (mark) canvas.drawRoundRect(rf, Ui.dp(12), Ui.dp(12), ring);
            Bitmap logo = bitmaps.peek(s.logo);
            float box = w * 0.6f;
            if (logo == null) {
                bitmaps.request(s.logo, true);
            } else {
                float scale = Math.min(box / logo.getWidth(), box / logo.getHeight());
                float lw = logo.getWidth() * scale, lh = logo.getHeight() * scale;
                src.set(0, 0, logo.getWidth(), logo.getHeight());
                rf.set(x + (w - lw) / 2f, y + pad + (box - lh) / 2f, x + (w + lw) / 2f, y + pad + (box + lh) / 2f);
                canvas.drawBitmap(logo, src, rf, img);
            }
            float tw = w - pad * 2;
            canvas.drawText(TextUtils.ellipsize(s.name, name, tw, TextUtils.TruncateAt.END).toString(),
                    x + pad, y + pad + box + w * 0.18f, name);
            canvas.drawText(TextUtils.ellipsize(s.subtitle(), sub, tw, TextUtils.TruncateAt.END).toString(),
                    x + pad, y + pad + box + w * 0.31f, sub);
            if (host.isFavorite(s)) canvas.drawText("\u2605", x + w - pad - star.measureText("\u2605"), y + pad + star.getTextSize(), star);
            if (s.id.equals(active)) {
                // Green while audible, gold while connecting.
                dot.setColor(host.isAudible() ? 0xFF00B66E : 0xFFC9A24A);
                canvas.drawCircle(x + pad + Ui.dp(5), y + pad + Ui.dp(5), Ui.dp(5), dot);
            }
        }
    }
}
