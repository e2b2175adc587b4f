/*
 * Toggles visibility; hiding uses GONE, so the view also gives up its layout space instead of
 * leaving a gap.
 */
package app.core.ui.view.util;

import android.view.View;

/**
 * View helpers.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * Shows the view or hides it (GONE).
     */
    public static void update(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
