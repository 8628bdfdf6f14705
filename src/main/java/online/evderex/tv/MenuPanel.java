/*
 * Builds a right-side overlay menu: a full-screen dim layer swallows clicks behind a 380dp panel
 * holding a title, a one-line subtitle and a scrolling column of rows. open() resets a stack of
 * titles and Builders, push() adds a level, and back() pops a level or closes at the root.
 * render() always rebuilds the rows from the top Builder and adds a back row below the root. A row
 * click runs its action, then either closes the panel or, if the action left the depth unchanged,
 * re-renders in place while keeping focus.
 */
package online.evderex.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Lekki panel menu po prawej stronie — lista pozycji,
 *  nawigacja dpadem, podmenu przez stos. */
final class MenuPanel extends FrameLayout {

    /**
     * Called from close() as soon as closing starts, before the slide-out animation ends.
     */
    interface OnClose { void onClosed(); }

    /** Jedna pozycja: po kliknięciu uruchamia action; closes zamyka panel. */
    static final class Item {
        final String label;
        final String value;      // prawa kolumna (stan), może być ""
        final boolean closes;
        final Runnable action;
        Item(String label, String value, boolean closes, Runnable action) {
            this.label = label; this.value = value == null ? "" : value;
            this.closes = closes; this.action = action;
        }
    }

    /**
     * build() runs on every render, including after back() and after a toggle, so the items can
     * reflect the current state each time a level is shown.
     */
    interface Builder { List<Item> build(); }

    private final View panel;
    private final TextView titleView;
    private final TextView subView;
    private final ScrollView scroll;
    private final LinearLayout rows;
    /**
     * titles and builders are parallel stacks: the same index is one menu level, and the last
     * element is the visible one.
     */
    private final ArrayList<String> titles = new ArrayList<>();
    final ArrayList<Builder> builders = new ArrayList<>();
    private OnClose onClose;
    /**
     * Flipped immediately in open() and close(), not when the animation finishes.
     */
    boolean open;

    MenuPanel(Context ctx) {
        super(ctx);
        setVisibility(GONE);

        View dim = new View(ctx);
        dim.setBackgroundColor(0xB8000000);
        // Przyciemnione tło przechwytuje kliknięcia.
        dim.setClickable(true);
        addView(dim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout p = new LinearLayout(ctx);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(Ui.dpi(22), Ui.dpi(16), Ui.dpi(22), Ui.dpi(12));
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF141C38, 0xFF090D1B });
        float cp = Ui.dp(22);
        // Radii pairs go top-left, top-right, bottom-right, bottom-left, so only the left corners
        // are rounded and the edge against the screen side stays square.
        gd.setCornerRadii(new float[] { cp, cp, 0, 0, 0, 0, cp, cp });
        gd.setStroke(Ui.dpi(1), 0xFF2B3557);
        p.setBackground(gd);
        panel = p;

        titleView = new TextView(ctx);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(22);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        p.addView(titleView);

        subView = new TextView(ctx);
        subView.setTextColor(0xFF9AA4BF);
        subView.setTextSize(12);
        subView.setSingleLine(true);
        subView.setEllipsize(TextUtils.TruncateAt.END);
        subView.setPadding(0, Ui.dpi(2), 0, Ui.dpi(12));
        p.addView(subView);

        scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(OVER_SCROLL_NEVER);
        rows = new LinearLayout(ctx);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the scroll area whatever height remains below the title
        // and subtitle.
        p.addView(scroll, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1f));

        // The width matches the 380dp translation used in open() and close(), so the panel slides
        // fully off-screen.
        LayoutParams lp = new LayoutParams(Ui.dpi(380), LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.END;
        lp.topMargin = Ui.dpi(14);
        lp.bottomMargin = Ui.dpi(14);
        addView(p, lp);
    }

    boolean isOpen() { return open; }

    void setOnClose(OnClose c) { onClose = c; }

    void open(String title, String subtitle, Builder root) {
        titles.clear(); builders.clear();
        titles.add(title);
        builders.add(root);
        subView.setText(subtitle == null ? "" : subtitle);
        render(0);
        // The slide-in runs only on a closed panel; calling open() while it is shown just replaces
        // the contents.
        if (!open) {
            open = true;
            setVisibility(VISIBLE);
            panel.setTranslationX(Ui.dp(380));
            panel.animate().translationX(0).setDuration(140).start();
        }
        focusRow(0);
    }

    void push(String title, Builder b) {
        titles.add(title);
        builders.add(b);
        render(0);
        focusRow(0);
    }

    void back() {
        if (!open) return;
        // At the root level there is nothing to pop, so back() closes instead.
        if (builders.size() > 1) {
            titles.remove(titles.size() - 1);
            builders.remove(builders.size() - 1);
            render(0);
            focusRow(0);
        } else {
            close();
        }
    }

    void close() {
        if (!open) return;
        open = false;
        panel.animate().translationX(Ui.dp(380)).setDuration(110)
                .withEndAction(new Runnable() {
                    // Rechecks open because open() may be called during the 110ms slide-out, and
                    // hiding then would blank a reopened panel.
                    @Override public void run() { if (!open) setVisibility(GONE); }
                }).start();
        if (onClose != null) onClose.onClosed();
    }

    private void render(int focusIdx) {
        titleView.setText(titles.get(titles.size() - 1));
        rows.removeAllViews();
        // Copied so the back row can be appended without mutating the list that build() returned.
        List<Item> items = new ArrayList<>(builders.get(builders.size() - 1).build());
        if (builders.size() > 1) {
            items.add(new Item("\u2039  Wstecz", "", false, new Runnable() {
                @Override public void run() { back(); }
            }));
        }
        for (final Item it : items) {
            Row row = new Row(getContext(), it);
            row.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    // Depth and focus are captured before the action runs, so a push or a pop
                    // (including the back row) is detectable. Those actions have already
                    // re-rendered, so no rebuild follows.
                    int depth = builders.size();
                    int idx = indexOfFocused();
                    if (it.action != null) it.action.run();
                    if (it.closes) close();
                    else if (open && builders.size() == depth) {
                        // Brak nowego podmenu (sam toggle) — przebuduj w miejscu
                        // z zachowaniem fokusa.
                        rebuildKeepingFocus(idx);
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpi(40));
            lp.bottomMargin = Ui.dpi(3);
            rows.addView(row, lp);
        }
    }

    private void focusRow(int i) {
        // An empty level has no row to focus.
        if (rows.getChildCount() == 0) return;
        rows.getChildAt(Math.max(0, i)).requestFocus();
    }

    final int indexOfFocused() {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).isFocused()) return i;
        }
        // Falls back to the first row when no row holds focus.
        return 0;
    }

    /** Przebuduj panel (np. po kliknięciu opcji zmieniającej jej wygląd) z
     *  zachowaniem pozycji fokusa. */
    final void rebuildKeepingFocus(int idx) {
        render(0); // tworzy widoki, potem je ustawiamy
        // Clamps to the last row if the rebuilt list is shorter. For example, index 5 with 3 rows
        // focuses row 2. With no rows the result is -1, and focusRow returns early.
        focusRow(Math.min(idx, rows.getChildCount() - 1));
    }

    /** Jednolity wiersz: etykieta po lewej, prawa kolumna = bieżąca wartość opcji. */
    static final class Row extends View {
        private final Item item;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint val = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rf = new RectF();

        Row(Context c, Item item) {
            super(c);
            this.item = item;
            setFocusable(true);
            setClickable(true);
            text.setTextSize(Ui.dp(15));
            text.setTypeface(Typeface.DEFAULT_BOLD);
            val.setTextSize(Ui.dp(13));
            val.setTypeface(Typeface.DEFAULT_BOLD);
        }

        @Override protected void onDraw(Canvas cv) {
            boolean f = isFocused();
            int w = getWidth(), h = getHeight();
            rf.set(0, 0, w, h);
            fill.setColor(f ? 0xFFFFFFFF : 0xFF121A33);
            cv.drawRoundRect(rf, Ui.dp(12), Ui.dp(12), fill);
            text.setColor(f ? 0xFF05070D : 0xFFFFFFFF);
            val.setColor(f ? 0xFF0A6B42 : 0xFF00945A);
            float pad = Ui.dp(16);
            // Baseline sits 5.2dp below the vertical centre, roughly centring the 15dp label.
            float baseY = h / 2f + Ui.dp(5.2f);
            float vw = item.value.isEmpty() ? 0 : val.measureText(item.value);
            // Label space is the width minus both paddings, the value width and a 10dp gap. For
            // example, 336 - 32 - 40 - 10 gives 254 for the label.
            CharSequence t = TextUtils.ellipsize(item.label, new TextPaint(text),
                    w - pad * 2 - vw - Ui.dp(10), TextUtils.TruncateAt.END);
            cv.drawText(t.toString(), pad, baseY, text);
            // An empty value draws nothing, and vw stays 0 so the label gets the full width.
            if (!item.value.isEmpty()) {
                cv.drawText(item.value, w - pad - vw, baseY, val);
            }
        }

        /**
         * onDraw picks its colours from isFocused(), so a focus change must force a redraw.
         */
        @Override protected void onFocusChanged(boolean gained, int dir, Rect prev) {
            super.onFocusChanged(gained, dir, prev);
            invalidate();
        }
    }
}
