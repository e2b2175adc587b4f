/*
 * Reads the screen configuration and the platform's dimension resources to place and size the
 * system navigation bar.
 */
package core.system.ui.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Where the system navigation bar is: at the bottom (1), or at the side (2), as on a phone in
 * landscape.
 */
public final class NavBarUtils {
    private NavBarUtils() {
    }

    public static int getNavigationBarMode(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Side only when landscape and the smallest width is under 600 dp: a 360 dp phone in
        // landscape gives 2, while an 800 dp tablet in landscape gives 1.
        boolean side = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                && configuration.smallestScreenWidthDp < 600;
        return side ? 2 : 1;
    }

    public static int getNavigationBarWidth(Context context) {
        Resources resources = context.getResources();
        // The platform dimension is looked up by name; when it is not found the id is 0 and the
        // width is 0.
        int id = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
