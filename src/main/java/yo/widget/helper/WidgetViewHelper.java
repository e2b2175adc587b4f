/*
 * Colors views inside RemoteViews by naming the view method to call with the int color:
 * setBackgroundColor for a background, setColorFilter for an image tint.
 */
package yo.widget.helper;

import android.widget.RemoteViews;

public final class WidgetViewHelper {
    private WidgetViewHelper() {
    }

    public static void setBackgroundColor(RemoteViews remoteViews, int viewId, int color) {
        remoteViews.setInt(viewId, "setBackgroundColor", color);
    }

    public static void setImageColor(RemoteViews remoteViews, int viewId, int color) {
        remoteViews.setInt(viewId, "setColorFilter", color);
    }
}
