/*
 * Converts dp to pixels by the display density: 10 dp at density 2 gives 20 px.
 */
package core.system.ui.util;

import android.content.Context;

public final class DimensionUtils {
    private DimensionUtils() {
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
