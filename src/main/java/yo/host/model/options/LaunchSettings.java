/*
 * One timestamp in the host preferences: the update writes the current time in milliseconds, and
 * the getter returns it, or 0 when it was never written.
 */
package yo.host.model.options;

import s.a.i0.time.DateUtils;
import yo.host.settings.HostPreferences;

/**
 * When the interstitial after the splash screen was last shown (0, undefined, before).
 */
public final class LaunchSettings {
    private static final String POST_SPLASH_SHOW_TIME = "post_splash_show_time";

    private LaunchSettings() {
    }

    public static long getPostSplashShowTime() {
        return HostPreferences.getLong(POST_SPLASH_SHOW_TIME, 0);
    }

    public static void updatePostSplashShowTime() {
        HostPreferences.setLong(POST_SPLASH_SHOW_TIME, DateUtils.currentTimeMs());
    }
}
