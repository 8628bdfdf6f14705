package online.evderex.tv;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Pill-shaped chip of the top bar. A segment is one part of the segmented group control and has
 * no frame of its own. Focused: white; active: gold; plain: dark (chip) or clear (segment).
 */
final class ChipView extends TextView {

    private final boolean segment;
    private final GradientDrawable bg = new GradientDrawable();
    private boolean active;

    ChipView(Context context, String text, boolean segment) {
        super(context);
        this.segment = segment;
        setText(text);
        setFocusable(true);
        setClickable(true);
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        setTextSize(14);
        setTypeface(Typeface.DEFAULT_BOLD);
        setPadding(Ui.dpi(16), Ui.dpi(7), Ui.dpi(16), Ui.dpi(7));
        bg.setCornerRadius(Ui.dp(40));
        setBackground(bg);
        paint();
    }

    void setActive(boolean active) {
        this.active = active;
        paint();
    }

    @Override
    protected void onFocusChanged(boolean gained, int direction, Rect previous) {
        super.onFocusChanged(gained, direction, previous);
        paint();
    }

    private void paint() {
        boolean focused = isFocused();
        bg.setColor(focused ? 0xFFFFFFFF : active ? 0xFFC9A24A : segment ? 0x00000000 : 0xFF121A33);
        // A focused active chip keeps a gold frame, so both states show at once.
        bg.setStroke(focused && active ? Ui.dpi(3) : segment ? 0 : Ui.dpi(1),
                focused && active ? 0xFFC9A24A : 0xFF2B3557);
        setTextColor(focused || active ? 0xFF05070D : 0xFFFFFFFF);
    }
}
