/*
 * Static and mutable, false by default until some code sets it.
 */
package yo.wallpaper;

/**
 * Debug switch of the live wallpaper.
 */
public final class WallpaperConfig {
    public static boolean debugEnabled;

    private WallpaperConfig() {
    }
}
