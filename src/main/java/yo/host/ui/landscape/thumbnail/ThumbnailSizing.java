/*
 * Computes organizer thumbnail sizes and column counts from the screen size, the base content
 * margin and the maximum item size dimension.
 */
package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.content.res.Configuration;

import app.core.DeviceFlags;

import rs.lib.util.ScreenUtils;

import yo.app.R;

public class ThumbnailSizing {

    /**
     * Thumbnail size (width or height)
     */
    public static int getItemSize(Context context) {
        int maxSize = Math.round(context.getResources().getDimension(R.dimen.organizer_horizontal_list_item_size));
        int screenSizes[] = ScreenUtils.getScreenSize(context);
        // Tablets in landscape size against screenSizes[0], and other devices use the shorter
        // side; both subtract twice the base margin.
        int shortSide = Math.min(screenSizes[0], screenSizes[1]);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
        int result;
        if (DeviceFlags.isTablet && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            result = computeItemSize(screenSizes[0] - margin, maxSize);
        }
        else result = computeItemSize(shortSide - margin, maxSize);
        return result;
    }

    public static int getColumnCount(Context context) {
        int maxSize = Math.round(context.getResources().getDimension(R.dimen.organizer_horizontal_list_item_size));
        int screenSizes[] = ScreenUtils.getScreenSize(context);
        int shortSide = Math.min(screenSizes[0], screenSizes[1]);
        // Integer division, e.g. 1080 / 300 gives 3 columns; a short side below the maximum gives
        // 0.
        int columns = shortSide / maxSize;
        return columns;
    }

    private static int computeItemSize(int space, int maxSize) {
        float width = space;
        float aproxItems = width / maxSize;
        float intValue = (float) Math.floor(aproxItems);
        float fracValue = aproxItems % 1;
        // Sizes items so that part of the next one shows. Space 1000 with max 300 gives 3.33
        // items, so each is 300 px. Space 930 gives 3.1; the fraction is raised to 0.25, and 930 /
        // 3.25 rounds to 286.
        float flt = width / (intValue + Math.max(fracValue, 0.25f));
		int result = Math.round(flt);
		float threshold = 0.75f;
		// A fraction above 0.75 adds a whole item plus a quarter: space 1140 gives 3.8, so 1140 /
		// 4.25 rounds to 268.
		if (fracValue > threshold) {
			result = Math.round(width / (intValue + 1 + 0.25f));
		}
		return result;
    }
}
