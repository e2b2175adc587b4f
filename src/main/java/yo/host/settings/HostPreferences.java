/*
 * Static wrappers around the system context's shared preferences. Typed getters supply a default
 * when a key is missing, and setters edit one key and apply it. The named accessors pair a fixed
 * key with its default. apply changes memory at once and the disk later; getClientId alone
 * commits, so its id is on disk before it returns. PermissionRequest binds the long helpers to a
 * single key.
 */
package yo.host.settings;

import android.content.SharedPreferences;
import android.net.Uri;

import java.util.UUID;

import app.core.RsSystemContext;

/**
 * The host's values in the app's default SharedPreferences.
 */
public final class HostPreferences {
    /**
     * The only public key constant; all other keys are fixed inside their accessors.
     */
    public static final String GMT_CORRECTION = "gmt_correction";

    private HostPreferences() {
    }

    public static SharedPreferences getPreferences() {
        // Fetched on each call rather than cached, so the helpers always use what the system
        // context holds at that moment.
        return RsSystemContext.getInstance().getSharedPreferences();
    }

    public static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        // Each setter opens its own editor and applies one key, so several calls make several
        // separate writes.
        getPreferences().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static void setLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static String getString(String key) {
        // No default parameter: a missing key gives null.
        return getPreferences().getString(key, null);
    }

    public static void setString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static String getDeviceId() {
        return getPreferences().getString("device_id", null);
    }

    public static void setDeviceId(String id) {
        getPreferences().edit().putString("device_id", id).apply();
    }

    /**
     * The version code of the first launch, -1 before it is stored.
     */
    public static int getInstallVersion() {
        return getInt("install_version", -1);
    }

    public static void setInstallVersion(int versionCode) {
        putInt("install_version", versionCode);
    }

    /**
     * The id the servers know this installation by: made once, on the first call, and kept.
     */
    public static synchronized String getClientId() {
        String id = getPreferences().getString("client_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes to disk before returning, so the id is kept even if the process ends
            // right after.
            getPreferences().edit().putString("client_id", id).commit();
        }
        return id;
    }

    /**
     * The correction of the device clock in minutes, which DateUtils reads at start.
     */
    public static void setGmtCorrection(int minutes) {
        // Goes through putInt under the public constant, so readers of that key see it.
        putInt(GMT_CORRECTION, minutes);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * The version code the app last ran with, -1 before any; Host.onLoad stores the new one, so
     * during the load (the migrations) this is still the previous launch's version.
     */
    public static int getLastVersionCode() {
        return getInt("last_version_code", -1);
    }

    /**
     * The time after which the appdata purge may run again; 0 (DateUtils NaN) for none yet.
     */
    public static long getNextPurgeTime() {
        return getLong("next_purge_time", 0);
    }

    public static void setNextPurgeTime(long time) {
        // Stored as given; nothing here checks the time.
        setLong("next_purge_time", time);
    }

    /**
     * A stored uri string as a Uri, or null.
     */
    public static Uri getUri(String key) {
        String value = getString(key);
        // Uri.parse does not validate, so any stored string yields a Uri.
        return value == null ? null : Uri.parse(value);
    }

    /**
     * Stores a string; null removes the key.
     */
    public static void put(String key, String value) {
        // Null takes the remove path; any other value, an empty string included, is stored as
        // given.
        if (value == null) {
            getPreferences().edit().remove(key).apply();
        } else {
            setString(key, value);
        }
    }

    public static boolean isParallaxEnabled() {
        // On by default, as are HUD swipe, fun, photo landscape animation and the exit ad below.
        return getBoolean("parallax_effect", true);
    }

    public static void setParallaxEnabled(boolean value) {
        setBoolean("parallax_effect", value);
    }

    /**
     * A swipe on the tablet HUD hides and shows it.
     */
    public static boolean isHudSwipeEnabled() {
        return getBoolean("hud_swipe_enabled", true);
    }

    public static boolean isFullScreen() {
        return getBoolean("full_screen", false);
    }

    public static void setFullScreen(boolean value) {
        setBoolean("full_screen", value);
    }

    public static boolean isFunEnabled() {
        return getBoolean("fun", true);
    }

    public static void setFunEnabled(boolean value) {
        setBoolean("fun", value);
    }

    public static boolean isExitConfirmation() {
        return getBoolean("exit_confirmation", false);
    }

    public static void setExitConfirmation(boolean value) {
        setBoolean("exit_confirmation", value);
    }

    public static boolean isAnimatePhotoLandscapes() {
        return getBoolean("animate_photo_landscapes", true);
    }

    public static void setAnimatePhotoLandscapes(boolean value) {
        setBoolean("animate_photo_landscapes", value);
    }

    /**
     * The user has made a photo landscape.
     */
    public static void notifyPhotoLandscapeMade() {
        // Only ever set true; this class neither reads nor clears it.
        setBoolean("photo_landscape_made", true);
    }

    /**
     * How many times the main screen got ready.
     */
    public static long getLaunchCount() {
        return getLong("launch_count", 0);
    }

    public static void setLaunchCount(long count) {
        setLong("launch_count", count);
    }

    public static boolean isExitAdEnabled() {
        return getBoolean("exit_ad_enabled", true);
    }

    /**
     * Written only; this class has no getter for it.
     */
    public static void setLastExitTime(long time) {
        setLong("last_exit_time", time);
    }

    public static void incrementLandscapeSelectionCount() {
        // Reads, adds one and writes back, e.g. 0 becomes 1, after which wasLandscapeSelected
        // returns true.
        setLong("landscape_selection_count", getLong("landscape_selection_count", 0) + 1);
    }

    public static boolean wasLandscapeSelected() {
        return getLong("landscape_selection_count", 0) > 0;
    }

    public static void markRated() {
        // Only set here; nothing in this class reads it.
        setBoolean("rated", true);
    }

    /**
     * When the location permission was last asked for.
     */
    public static final PermissionRequest locationPermissionRequest = new PermissionRequest("location_permission_request_time");

    /**
     * Binds the long helpers to one key given at construction; 0 means never asked.
     */
    public static final class PermissionRequest {
        private final String key;

        /**
         * Package-private; the shown instance is locationPermissionRequest.
         */
        PermissionRequest(String key) {
            this.key = key;
        }

        public long getRequestTime() {
            return getLong(key, 0);
        }

        public void setRequestTime(long time) {
            setLong(key, time);
        }
    }

    /**
     * When the main screen was last left, 0 before.
     */
    public static long getLastSessionTime() {
        return getLong("last_session_time", 0);
    }

    /**
     * The user closed the info bar at the bottom of the screen.
     */
    public static boolean isInfoBarClosed() {
        return getBoolean("info_bar_closed", false);
    }

    public static void setInfoBarClosed(boolean value) {
        setBoolean("info_bar_closed", value);
    }

    /**
     * The animated hint along the bottom of the screen is shown.
     */
    public static boolean isHintEnabled() {
        // Off by default, as are the shake and tutorial flags below.
        return getBoolean("hint_enabled", false);
    }

    public static boolean isShakeEnabled() {
        return getBoolean("shake_enabled", false);
    }

    public static boolean isTimeSwipeTutorialSeen() {
        return getBoolean("time_swipe_tutorial_seen", false);
    }

    public static boolean isDaySwipeTutorialSeen() {
        return getBoolean("day_swipe_tutorial_seen", false);
    }

    public static boolean isLocationTutorialSeen() {
        return getBoolean("location_tutorial_seen", false);
    }

    public static boolean isLandscapeTutorialSeen() {
        return getBoolean("landscape_tutorial_seen", false);
    }

    public static boolean isWeatherTutorialSeen() {
        return getBoolean("weather_tutorial_seen", false);
    }

    /**
     * One-way markers: the setters take no argument and only store true, and nothing here clears
     * them.
     */
    public static boolean isDigestsDiscarded() {
        return getBoolean("digests_discarded", false);
    }

    public static void setDigestsDiscarded() {
        setBoolean("digests_discarded", true);
    }

    public static boolean isRegionsUpgraded() {
        return getBoolean("regions_upgraded", false);
    }

    public static void setRegionsUpgraded() {
        setBoolean("regions_upgraded", true);
    }

    public static void setLastLandscapeId(String landscapeId) {
        // Stored as given; a null id goes to putString, which removes the key.
        setString("last_landscape_id", landscapeId);
    }
}
