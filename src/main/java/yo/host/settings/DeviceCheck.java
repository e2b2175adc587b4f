/*
 * Static getters and setters for test and debug values in the host preferences, one key per
 * setting, with the default applied on read. Most go through the HostPreferences helpers, which
 * apply each edit. The server URL and the location backend are written through a SharedPreferences
 * editor directly. Switch wraps one boolean key so a flag can be passed around as an object. The
 * last two checks return constants without reading any preference.
 */
package yo.host.settings;

/**
 * Settings of this device for testing and debugging.
 */
public final class DeviceCheck {
    private DeviceCheck() {
    }

    /**
     * The weather and location server URL that replaces the app's own servers, as
     * "http://127.0.0.1:8765"; null when none is set.
     */
    public static String getServerUrl() {
        // The default is null, so an unset key reads as none.
        return HostPreferences.getPreferences().getString("server_url", null);
    }

    /**
     * Null removes the setting.
     */
    public static void setServerUrl(String url) {
        HostPreferences.getPreferences().edit().putString("server_url", url).apply();
    }

    /**
     * The location backend chosen on the debug screen: "pure_android", "google_fused" or
     * "huawei_fused"; null when none is chosen.
     */
    public static String getGeoLocationMonitor() {
        return HostPreferences.getPreferences().getString("geo_location_monitor", null);
    }

    public static void setGeoLocationMonitor(String id) {
        // Any string is stored as given; the names are not checked here.
        HostPreferences.getPreferences().edit().putString("geo_location_monitor", id).apply();
    }

    /**
     * The debug screen's entry in the settings; turned on and off from the about page.
     */
    public static boolean isDebugEnabled() {
        // Off until set, as are the FPS counter, the debug panel and the visibility flag below.
        return HostPreferences.getBoolean("debug_enabled", false);
    }

    public static void setDebugEnabled(boolean value) {
        HostPreferences.setBoolean("debug_enabled", value);
    }

    public static boolean isFpsCounterEnabled() {
        return HostPreferences.getBoolean("fps_counter", false);
    }

    public static void setFpsCounterEnabled(boolean value) {
        HostPreferences.setBoolean("fps_counter", value);
    }

    public static boolean isDebugPanelEnabled() {
        return HostPreferences.getBoolean("debug_panel", false);
    }

    public static void setDebugPanelEnabled(boolean value) {
        HostPreferences.setBoolean("debug_panel", value);
    }

    /**
     * The promo mode: the clock, the season and the weather are fixed for promo pictures.
     */
    public static boolean isPromoMode() {
        // No setter for this key exists in this class; unset reads as false.
        return HostPreferences.getBoolean("promo_mode", false);
    }

    public static boolean isDebugVisibility() {
        return HostPreferences.getBoolean("debug_visibility", false);
    }

    public static void setDebugVisibility(boolean value) {
        HostPreferences.setBoolean("debug_visibility", value);
    }

    /**
     * Locked landscapes open without the full version (a debug setting).
     */
    public static boolean isDoNotLockLandscapes() {
        // Off by default, so locking applies on a fresh install.
        return HostPreferences.getBoolean("do_not_lock_landscapes", false);
    }

    public static void setDoNotLockLandscapes(boolean value) {
        HostPreferences.setBoolean("do_not_lock_landscapes", value);
    }

    /**
     * The device runs as a limited one (no info bar, no promotions); a test setting.
     */
    public static boolean isLimited() {
        return HostPreferences.getBoolean("limited", false);
    }

    public static boolean isVisibilitySliderVisible() {
        return HostPreferences.getBoolean("visibility_slider_visible", false);
    }

    public static boolean isTomorrowVisible() {
        // Unlike the other flags here, this one defaults to on.
        return HostPreferences.getBoolean("tomorrow_visible", true);
    }

    public static void setTomorrowVisible(boolean value) {
        HostPreferences.setBoolean("tomorrow_visible", value);
    }

    /**
     * How many hours the forecast bar shows across the screen at least.
     */
    public static int getMinimalHoursToFillScreen() {
        // 12 when the key was never stored; the setter stores any int, with no range check.
        return HostPreferences.getInt("minimal_hours_to_fill_screen", 12);
    }

    public static void setMinimalHoursToFillScreen(int hours) {
        HostPreferences.putInt("minimal_hours_to_fill_screen", hours);
    }

    /**
     * Other code reads and writes this flag through the Switch, under its key.
     */
    public static final Switch parallaxPanel = new Switch("parallax_panel");

    /**
     * A debug switch stored under its key, off until set.
     */
    public static final class Switch {
        private final String key;

        /**
         * Package-private, so Switches are made only in this package.
         */
        Switch(String key) {
            this.key = key;
        }

        public boolean isEnabled() {
            return HostPreferences.getBoolean(key, false);
        }

        public void setEnabled(boolean value) {
            HostPreferences.setBoolean(key, value);
        }
    }

    /**
     * Whether this device is a premium test device. No setting makes one: the licence decides.
     */
    public static boolean isPremium() {
        // A constant; no preference is read.
        return false;
    }

    /**
     * Whether this device has the landscapes unlocked for testing. No setting unlocks them: the
     * licence decides.
     */
    public static boolean isUnlocked() {
        // A constant like isPremium; no preference is read.
        return false;
    }
}
