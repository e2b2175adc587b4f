/*
 * Converts dp to pixels with the context's density and rounds: at density 1.5, 10 dp gives 15 px
 * and 3 dp gives 5 (4.5 rounds up).
 */
package app.core.android.util;

import android.content.Context;

/**
 * Display helpers.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
