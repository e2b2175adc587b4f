/*
 * Static wrapper around one HostPreferences string key, so all code reads and writes the
 * wallpaper's landscape id under the same name.
 */
package yo.wallpaper.model.prefs;

import yo.host.settings.HostPreferences;

/**
 * The live wallpaper's own settings, kept in the app's preferences: the landscape the wallpaper
 * shows (null when it follows the location's landscape).
 */
public final class WallpaperPrefs {
    /**
     * This name is what the preferences store, so renaming it orphans values already saved.
     */
    private static final String LANDSCAPE_ID = "wallpaper_landscape_id";

    private WallpaperPrefs() {
    }

    public static String getLandscapeId() {
        return HostPreferences.getString(LANDSCAPE_ID);
    }

    public static void setLandscapeId(String landscapeId) {
        HostPreferences.setString(LANDSCAPE_ID, landscapeId);
    }
}
