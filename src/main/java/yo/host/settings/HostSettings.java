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

    private static JSONObject getJson() {
        return JsonUtil.getObjectOrNull(Options.getRead().getJson(), "notification");
    }
}
