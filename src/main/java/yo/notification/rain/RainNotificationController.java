/*
 * check runs on start and again on every weather change of a Location that follows the home id. It
 * goes on only when the umbrella reminder setting is on, the location has info, and the local hour
 * is from 6 to 10. A day number kept in preferences allows one reminder per local day. findRain
 * then scans forecast intervals from now until 21:00 local time. showNotification posts under a
 * fixed id, with a tap intent to the main screen that carries the location id.
 */
package yo.notification.rain;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.List;

import app.event.Event;
import app.event.Listener;
import app.i18n.LocaleManager;
import rs.core.android.util.NotificationHelper;
import s.a.i0.time.DateUtils;
import yo.activity.MainProxyIntentFactory;
import yo.app.R;
import yo.host.Host;
import yo.host.settings.HostPreferences;
import yo.host.settings.HostSettings;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;

/**
 * The umbrella reminder ("Rain warning in the morning"): when the home location's forecast arrives
 * in the morning and it has rain before the evening, one notification is shown, at most once a day.
 */
public class RainNotificationController {
    /**
     * With a fixed id, a new reminder replaces one that is still shown instead of adding another.
     */
    public static final int NOTIFICATION_ID = 34;
    /**
     * Preference key holding the local day number of the last reminder; it reads as -1 when no
     * reminder was ever stored.
     */
    public static final String PREF_LAST_NOTIFICATION_DAY = "lastRainNotificationDay";
    private static final String CHANNEL_ID = "rain_notification";
    private static final int MORNING_START_HOUR = 6;
    private static final int MORNING_END_HOUR = 11;
    /**
     * The search window ends at this hour of the same local day, so it runs from now until 21:00.
     */
    private static final float EVENING_HOUR = 21f;

    private final Context context;
    private Location location;
    private boolean started;
    private final Listener<Event> weatherListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            check();
        }
    };

    public RainNotificationController(Context context) {
        this.context = context;
    }

    public void start() {
        if (started) return;
        started = true;
        // A separate Location instance, named for this controller, bound to the home id by the
        // select call below.
        location = new Location(Host.getInstance().getModel().getLocationManager(), "rainNotification");
        location.select("#home");
        // Every forecast change runs check again, so a morning forecast that arrives after start
        // still gets its chance.
        location.weather.getOnChange().add(weatherListener);
        check();
    }

    private void check() {
        if (!HostSettings.isUmbrellaReminder()) return;
        LocationInfo info = location.getInfo();
        if (info == null) return;
        float timeZone = info.getTimeZone();
        long now = DateUtils.getLocalTime(timeZone);
        int hour = DateUtils.hourOfDay(now);
        // Only local hours 6 through 10 pass: at 10:59 the check goes on, while at 11:00 or at
        // 5:59 it returns.
        if (hour < MORNING_START_HOUR || hour >= MORNING_END_HOUR) return;
        long day = DateUtils.dayNumber(now);
        // When the stored day equals today's number, today's reminder is already shown and the
        // check stops here.
        if (HostPreferences.getLong(PREF_LAST_NOTIFICATION_DAY, -1) == day) return;
        WeatherInterval rain = findRain(DateUtils.localToGmt(now, timeZone),
                DateUtils.localToGmt(DateUtils.timeAt(now, EVENING_HOUR), timeZone));
        // No rain in this forecast: a later forecast of the same morning is checked again.
        if (rain == null) return;
        // The day is stored before posting, so later forecasts of the same morning don't post
        // again.
        HostPreferences.setLong(PREF_LAST_NOTIFICATION_DAY, day);
        // The rain's GMT start is turned back into the location's local time before it is
        // formatted.
        showNotification(info, DateUtils.formatTime(DateUtils.gmtToLocal(rain.getStart(), timeZone)));
    }

    /**
     * The debug menu's test: the reminder now, whatever the hour and the day's reminder, with the
     * time of the first rain until the evening, or of now without rain.
     */
    public void debugShow() {
        // Before start there is no location, so the test does nothing.
        LocationInfo info = location == null ? null : location.getInfo();
        if (info == null) return;
        float timeZone = info.getTimeZone();
        long now = DateUtils.getLocalTime(timeZone);
        WeatherInterval rain = findRain(DateUtils.localToGmt(now, timeZone),
                DateUtils.localToGmt(DateUtils.timeAt(now, EVENING_HOUR), timeZone));
        // Without rain in the window, the current local time is shown instead.
        long time = rain == null ? now : DateUtils.gmtToLocal(rain.getStart(), timeZone);
        showNotification(info, DateUtils.formatTime(time));
    }

    /**
     * The first forecast interval from fromGmt to toGmt with rain, or null.
     */
    private WeatherInterval findRain(long fromGmt, long toGmt) {
        ForecastWeather forecast = location.weather.forecast;
        // The scan begins at the forecast point for fromGmt; an index of -1, meaning no point for
        // that time, gives null.
        int i = forecast.findForecastPointIndexForGmt(fromGmt);
        if (i == -1) return null;
        List<WeatherInterval> intervals = forecast.getForecastIntervals();
        for (; i < intervals.size(); i++) {
            WeatherInterval interval = intervals.get(i);
            // An interval that starts exactly at toGmt is still checked, and the first one
            // starting later ends the scan. The earliest rainy interval wins: showers at 14:00 and
            // at 18:00 report 14:00.
            if (interval.getStart() > toGmt) break;
            if (interval.getWeather().sky.precipitation.isRain()) return interval;
        }
        return null;
    }

    private void showNotification(LocationInfo info, String rainTime) {
        NotificationHelper.createChannel(context, CHANNEL_ID, LocaleManager.translate("Umbrella reminder"), null,
                NotificationManager.IMPORTANCE_DEFAULT);
        Intent intent = MainProxyIntentFactory.createProxyIntent(context);
        // The category makes this intent differ under Intent.filterEquals, so its PendingIntent is
        // kept apart from other proxy intents that use the same request code.
        intent.addCategory("rain_notification");
        intent.putExtra("locationId", location.getResolvedId());
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent with request code
        // 39, so a tap carries the current location id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 39, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_yowindow)
                .setContentTitle(LocaleManager.translate("Umbrella reminder"))
                .setContentText(info.formatTitle() + ", " + rainTime)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
