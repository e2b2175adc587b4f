package yo.notification.temperatureleap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import s.a.i0.time.DateUtils;
import yo.host.Host;
import yo.host.YoWindowApplication;
import yo.host.settings.HostPreferences;
import yo.lib.model.StandInServer;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;
import yo.lib.model.server.YoServer;

/**
 * The daily check: the alarm the controller schedules reaches CheckAlarmReceiver, the weather update
 * worker loads the home forecast, the notification worker compares tomorrow with today and posts the
 * notification for a leap, and none when tomorrow is like today. The forecast comes from a local
 * server that answers with today at 5 degrees and tomorrow at 5 + the leap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class TemperatureLeapTest {
    private static final long DAY = 86400000L;
    @ClassRule
    public static final StandInServer standIn = new StandInServer();
    private MockWebServer server;
    private long now;
    private volatile float forecastLeap;
    private volatile int forecastRequests;

    @Before
    public void setUp() throws Exception {
        // 13:30 GMT today (Oxford, the home, is on GMT in winter and in summer one hour ahead:
        // still inside the 13:00-15:00 window).
        now = DateUtils.startOfDay(System.currentTimeMillis()) + 13 * 3600000L + 30 * 60000L;
        DateUtils.setDebugGmt(now);
    }

    @After
    public void tearDown() throws Exception {
        DateUtils.setDebugGmt(0);
        if (server != null) server.shutdown();
    }

    @Test
    @Ignore("Not finished: (1) Host.runAfterWorkFinished waits for its work watcher to finish, and a"
            + " watcher that was never given a task never starts or finishes, so the check alarm's task"
            + " never runs here (an options save did not give it one); (2) with that passed, the unique"
            + " work is enqueued but WorkManager never starts WeatherUpdateWorker under Robolectric"
            + " (the CONNECTED constraint or the scheduler: not yet looked into).")
    public void noneWithoutLeapThenNotificationForLeap() throws Exception {
        // Day 1: tomorrow is like today.
        runCheck(0f);
        assertNull(shadowOf(notificationManager()).getNotification(TemperatureLeapNotificationController.NOTIFICATION_ID));

        // Day 2: tomorrow is 10 degrees warmer.
        now += DAY;
        DateUtils.setDebugGmt(now);
        runCheck(10f);
        Notification notification = shadowOf(notificationManager()).getNotification(TemperatureLeapNotificationController.NOTIFICATION_ID);
        assertNotNull("no notification posted", notification);
        assertEquals("Warming expected tomorrow", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("About"));
        // The notification's removal the next night is scheduled.
        assertNotNull(findAlarm(CancelNotificationReceiver.class));
    }

    private static PendingIntent findAlarm(Class<?> receiver) {
        PendingIntent result = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? new Intent() : shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                result = alarm.operation;
            }
        }
        return result;
    }

    private void runCheck(float leap) throws Exception {
        forecastLeap = leap;
        Host host = Host.getInstance();
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String path = request.getPath();
                    if (path != null && path.contains("request=forecast")) {
                        forecastRequests++;
                        return new MockResponse().setBody(forecast(forecastLeap));
                    }
                    // Everything else (current weather, locations) comes from the stand-in server.
                    try {
                        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(standIn.url + path).openConnection();
                        try (java.io.InputStream in = connection.getInputStream()) {
                            return new MockResponse().setBody(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                        }
                    } catch (java.io.IOException e) {
                        return new MockResponse().setResponseCode(502);
                    }
                }
            });
            server.start();
            String url = server.url("/").toString();
            YoServer.instantiate(url.substring(0, url.length() - 1));
            // The last check was yesterday, so today's check is due.
            HostPreferences.setLong(TemperatureLeapNotificationController.Companion.getPREF_LAST_CHECK_TIME(), now - DAY);
            boolean[] loaded = {false};
            host.requestLoad(() -> loaded[0] = true);
            waitUntil(() -> loaded[0]);
            LocationManager lm = host.getModel().getLocationManager();
            if (lm.getFixedHomeId() == null) {
                lm.setFixedHomeId(lm.resolveHomeId());
                lm.apply();
            }
            // An options save, as the app makes when it runs, gives the host's work watcher a task:
            // runAfterWorkFinished waits for a watcher that has started and finished.
            Options.getWrite().invalidate();
            Options.getWrite().apply();
        }
        idle();
        waitUntil(host::isWorkFinished);

        // The controller has scheduled its check alarm for CheckAlarmReceiver: fire it.
        PendingIntent check = findAlarm(CheckAlarmReceiver.class);
        assertNotNull("no check alarm scheduled", check);
        int requests = forecastRequests;
        long lastCheck = HostPreferences.getLong(TemperatureLeapNotificationController.Companion.getPREF_LAST_CHECK_TIME(), 0);
        check.send();

        // The check ends by recording itself as done.
        waitUntil(() -> HostPreferences.getLong(TemperatureLeapNotificationController.Companion.getPREF_LAST_CHECK_TIME(), 0) != lastCheck);
        idle();
        assertTrue("the forecast was not requested", forecastRequests > requests);
    }

    /** Hourly intervals from the start of today to the end of tomorrow, in the server's format. */
    private String forecast(float leap) {
        long start = DateUtils.startOfDay(now);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 48; i++) {
            long from = start + i * 3600000L;
            float temperature = i < 24 ? 5f : 5f + leap;
            if (sb.length() > 0) sb.append(',');
            sb.append("{\"start\": \"").append(Instant.ofEpochMilli(from)).append("\", \"finish\": \"")
                    .append(Instant.ofEpochMilli(from + 3600000L)).append("\", \"temperature\": {\"value\": \"")
                    .append(temperature).append("\"}, \"humidity\": {\"value\": \"0.7\"}, \"sky\": {\"clouds\": {\"value\": \"clear\"},")
                    .append(" \"precipitation\": {\"mode\": \"no\", \"probability\": \"0.00\"}}}");
        }
        return "{\"location\": {\"id\": \"2640729\"}, \"serverTime\": \"" + Instant.ofEpochMilli(now)
                + "\", \"httpHeaders\": {\"maxAge\": \"3600\"}, \"weather\": {\"provider\": {\"id\": \"yrno\"},"
                + " \"updateTime\": {\"value\": \"" + Instant.ofEpochMilli(now - 3600000L) + "\"}, \"format\": \"intervals\","
                + " \"intervals\": {\"finish\": \"" + Instant.ofEpochMilli(start + 2 * DAY) + "\", \"interval\": [" + sb + "]}}}";
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Lets the main looper's delayed work (the worker's initial delay) come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
        }
    }
}
