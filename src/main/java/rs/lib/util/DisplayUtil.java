/*
 * Reads the resources' DisplayMetrics and returns a new two-element array on each call: the width
 * in pixels at index 0 and the height at index 1.
 */
package rs.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtil {
    private DisplayUtil() {
    }

    /**
     * The screen's width and height in pixels.
     */
    public static int[] getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
