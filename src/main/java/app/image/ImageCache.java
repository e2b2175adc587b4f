package app.image;

import android.content.Context;

/**
 * The process-wide cache of decoded images, made once by init.
 */
public final class ImageCache {
    private static ImageCache instance;

    private final Context context;

    private ImageCache(Context context) {
        this.context = context;
    }

    /**
     * Null until init.
     */
    public static ImageCache getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new ImageCache(context);
    }
}
