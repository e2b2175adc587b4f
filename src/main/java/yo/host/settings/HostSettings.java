/*
 * Reads and writes the notification flags and theme kept under "notification" in the app options.
 * Getters read the readable options and fall back to their defaults: true for every flag and
 * "default" for the theme. Setters change the writable options and then invalidate them. Every
 * boolean goes through put, and setTheme takes the same two steps itself.
 */
package yo.host.settings;

import org.json.JSONObject;

import app.json.JsonUtil;
import yo.lib.model.repository.Options;

/**
 * The notification settings in the "notification" object of the options JSON.
 */
public final class HostSettings {
    private HostSettings() {
    }

    /**
     * The ongoing notification is shown unless it was turned off.
     */
    public static boolean isOngoingNotificationEnabled() {
        return JsonUtil.getBoolean(getJson(), "show", true);
    }

    /**
     * The temperature in the status bar is shown unless it was turned off.
     */
    public static boolean isTemperatureNotificationEnabled() {
        return JsonUtil.getBoolean(getJson(), "showTemperatureInStatusBar", true);
    }

    /**
     * The sudden warming or cooling notification is shown unless it was turned off.
     */
    public static boolean isTemperatureChangeNotificationEnabled() {
        return JsonUtil.getBoolean(getJson(), "temperatureLeap", true);
    }

    /**
     * The morning rain warning (umbrella reminder) is shown unless it was turned off.
     */
    public static boolean isUmbrellaReminder() {
        return JsonUtil.getBoolean(getJson(), "umbrella", true);
    }

    /**
     * The notifications' theme id ("default", "day" or "night"), "default" unless one was chosen.
     */
    public static String getNotificationTheme() {
        return JsonUtil.getStringOr(getJson(), "theme", "default");
    }

    /**
     * Writes "show", the key that isOngoingNotificationEnabled reads back.
     */
    public static void setShowNotification(boolean value) {
        put("show", value);
    }

    /**
     * Read back by isTemperatureNotificationEnabled.
     */
    public static void setShowTemperatureInStatusBar(boolean value) {
        put("showTemperatureInStatusBar", value);
    }

    /**
     * Writes "temperatureLeap", which isTemperatureChangeNotificationEnabled reads.
     */
    public static void setTemperatureLeap(boolean value) {
        put("temperatureLeap", value);
    }

    public static void setUmbrellaReminder(boolean value) {
        put("umbrella", value);
    }

    public static void setTheme(String themeId) {
        JsonUtil.putString(getWriteJson(), "theme", themeId);
        // Invalidated after the write, in the same order put keeps.
        Options.getWrite().invalidate();
    }

    /**
     * The ongoing notification is shown on the lock screen unless that was turned off.
     */
    public static boolean isShowOnLockScreen() {
        return JsonUtil.getBoolean(getJson(), "showOnLockScreen", true);
    }

    public static void setShowOnLockScreen(boolean value) {
        put("showOnLockScreen", value);
    }

    /**
     * The ongoing notification shows the forecast unless that was turned off.
     */
    public static boolean isShowForecast() {
        return JsonUtil.getBoolean(getJson(), "showForecast", true);
    }

    public static void setShowForecast(boolean value) {
        put("showForecast", value);
    }

    /**
     * New landscapes are announced unless that was turned off.
     */
    public static boolean isLandscapeNotification() {
        return JsonUtil.getBoolean(getJson(), "landscapeNotification", true);
    }

    public static void setLandscapeNotification(boolean value) {
        put("landscapeNotification", value);
    }

    private static void put(String key, boolean value) {
        // Every boolean setter comes through here: the value is written first, then the writable
        // options are invalidated.
        JsonUtil.putBoolean(getWriteJson(), key, value);
        Options.getWrite().invalidate();
    }

    private static JSONObject getWriteJson() {
        // Writes go to the notification object of the writable options, while reads (getJson) go
        // to that of the readable ones; the two come from separate Options accessors.
        return JsonUtil.getObject(Options.getWrite().getJson(), "notification", true);
    }

    private static JSONObject getJson() {
        // This may be null when the options hold no notification object; each getter hands it to
        // JsonUtil together with its default.
        return JsonUtil.getObjectOrNull(Options.getRead().getJson(), "notification");
    }
}
