package online.evderex.tv;

import android.app.Activity;

/** Display density helpers: dp values to pixels. */
final class Ui {

    private static float density = 1f;

    private Ui() {}

    static void init(Activity activity) {
        density = activity.getResources().getDisplayMetrics().density;
    }

    /** Pixels for dp, as a float for drawing. */
    static float dp(float dp) {
        return dp * density;
    }

    /** Whole pixels for dp, for layout sizes. */
    static int dpi(float dp) {
        return Math.round(dp * density);
    }
}
