/*
 * A started, unbound service that keeps a foreground notification up for its own Location object,
 * which selects the home location when the service is created. Listeners on that location and on
 * its weather rebuild the notification, and so does every start command. The rebuilt notification
 * is posted under the same id through startForeground. onDestroy removes the listeners and
 * disposes the location before leaving the foreground state.
 */
package yo.host.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.event.Event;
import app.event.Listener;
import app.i18n.LocaleManager;
import rs.core.android.util.NotificationHelper;
import yo.activity.MainProxyIntentFactory;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.weather.WeatherUtil;

/**
 * The foreground service behind the ongoing notification: it shows the home location and its
 * current temperature, and redraws the notification when that location or its weather changes,
 * and on every new start command (NotificationController sends one when the options change).
 */
public class OngoingNotificationService extends Service {
    /**
     * Every startForeground call uses this id, so each rebuild replaces the notification shown.
     */
    public static final int NOTIFICATION_ID = 32;
    public static final String CHANNEL_ID = "ongoing_notification";

    private Location location;
    /**
     * One listener serves both the location and its weather; any event rebuilds the whole
     * notification.
     */
    private final Listener<Event> changeListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            showNotification();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the host model's location manager, so the host model must exist when the service is
        // created.
        location = new Location(Host.getInstance().getModel().getLocationManager(), "ongoingNotification");
        location.select("#home");
        location.onChange.add(changeListener);
        location.weather.getOnChange().add(changeListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification();
        // Not restarted by the system: the host starts it again after its load, when the model
        // the notification reads exists.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        location.onChange.remove(changeListener);
        location.weather.getOnChange().remove(changeListener);
        location.dispose();
        // true also removes the notification when the service leaves the foreground.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding: the service is only started.
        return null;
    }

    private void showNotification() {
        // startForeground with the same id replaces the notification shown before.
        startForeground(NOTIFICATION_ID, createNotification(this, location));
    }

    private static Notification createNotification(Context context, Location location) {
        // Runs on every rebuild; creating a channel that already exists is allowed, and low
        // importance keeps it silent.
        NotificationHelper.createChannel(context, CHANNEL_ID, LocaleManager.translate("Notifications"), null,
                NotificationManager.IMPORTANCE_LOW);
        LocationInfo info = location.getInfo();
        // Uses the app name while the location has no info yet.
        String title = info != null ? info.formatTitle() : context.getString(R.string.app_name);
        CurrentWeather current = location.weather.current;
        // The text stays null until current weather exists, leaving a notification with a title
        // only.
        String text = current.have() ? WeatherUtil.formatTemperature(current.weather, false) : null;
        Intent intent = MainProxyIntentFactory.createProxyIntent(context);
        intent.addCategory("ongoing_notification");
        // With a fixed request code and FLAG_UPDATE_CURRENT, a rebuild updates the same pending
        // intent rather than adding one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 36, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing, so the user cannot swipe it away, and no time is shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_yowindow)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        return builder.build();
    }
}
