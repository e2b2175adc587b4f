package app.segmentation;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the on-device sky segmentation SDK, which can't be had: it reports itself
 * unavailable, so the editor offers only its manual path.
 */
public class PhotoValdeRo {
    public PhotoValdeRo(Context context) {
    }

    public static boolean isAvailable() {
        return false;
    }

    public void erase(Bitmap photo) {
        throw new IllegalStateException("On-device sky segmentation is not available");
    }
}
