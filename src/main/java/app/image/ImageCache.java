/*
 * Maps string keys to PixelBuffers under one lock. The public getters look buffers up by a key
 * built from a path or a resource id, and the package-private put and remove let same-package code
 * add and drop entries. init replaces the single instance, so getInstance is null until init has
 * run.
 */
package app.image;

import android.content.Context;

import java.util.HashMap;

/**
 * The process-wide cache of decoded images, made once by init: the pixel buffers loaded so far,
 * by file path or by resource, until their last user releases them.
 */
public final class ImageCache {
    private static ImageCache instance;

    private final Context context;
    private final HashMap<String, PixelBuffer> buffers = new HashMap<>();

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

    public synchronized PixelBuffer getByPath(String path, boolean isAssetsPath) {
        return buffers.get(key(path, isAssetsPath));
    }

    public synchronized PixelBuffer getByResource(Context context, int resourceId) {
        // The key comes from the resource id alone.
        return buffers.get(key(resourceId));
    }

    synchronized void put(String key, PixelBuffer buffer) {
        buffers.put(key, buffer);
    }

    synchronized void remove(PixelBuffer buffer) {
        // Removes by value through the values view, which drops the first entry holding this
        // buffer.
        buffers.values().remove(buffer);
    }

    static String key(String path, boolean isAssetsPath) {
        // Path a.png gives "assets:a.png" from the assets and "file:a.png" otherwise, so the same
        // path in both places has two entries.
        return (isAssetsPath ? "assets:" : "file:") + path;
    }

    static String key(int resourceId) {
        // Resource 5 gives "resource:5"; the prefixes keep resource keys apart from path keys.
        return "resource:" + resourceId;
    }

    public synchronized boolean hasItems() {
        return !buffers.isEmpty();
    }

    /**
     * The keys of the buffers in the cache, one a line.
     */
    public synchronized String formatItems() {
        return String.join("\n", buffers.keySet());
    }
}
