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
        return HostPreferences.getPreferences().getString("server_url", null);
    }

    /**
     * The location backend chosen on the debug screen: "pure_android", "google_fused" or
     * "huawei_fused"; null when none is chosen.
     */
    public static String getGeoLocationMonitor() {
        return HostPreferences.getPreferences().getString("geo_location_monitor", null);
    }

    public static void setGeoLocationMonitor(String id) {
        HostPreferences.getPreferences().edit().putString("geo_location_monitor", id).apply();
    }

    /**
     * Whether this device is a premium test device. No setting makes one: the licence decides.
     */
    public static boolean isPremium() {
        return false;
    }

    /**
     * Whether this device has the landscapes unlocked for testing. No setting unlocks them: the
     * licence decides.
     */
    public static boolean isUnlocked() {
        return false;
    }
}
