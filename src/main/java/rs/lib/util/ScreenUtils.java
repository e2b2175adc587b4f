/*
 * Builds a fresh array from the resources' DisplayMetrics on each call: index 0 is the width in
 * pixels and index 1 is the height.
 */
package rs.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen helpers.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The screen's width and height in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
