/*
 * Runs the temperature leap notification over two simulated days, using DateUtils' debug GMT as
 * the clock. setUp fixes the time and adjusts Robolectric's process name and network capabilities
 * so that WorkManager runs the work. The test loads the host against the StandInServer rule,
 * downloads the home location info and fixes it as home. runCheck finds the alarm aimed at
 * CheckAlarmReceiver, fires it, and waits until the last-check-time preference changes. It then
 * asserts that every work item under the unique name temperature_change_check succeeded. findAlarm
 * searches the shadow AlarmManager's scheduled alarms for a pending intent by receiver class name.
 */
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
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import s.a.i0.time.DateUtils;
import yo.host.Host;
import yo.host.HostLoad;
import yo.host.settings.HostPreferences;
import yo.lib.model.StandInServer;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * The daily check: the alarm the controller schedules reaches CheckAlarmReceiver, the weather update
 * worker loads the home forecast, the notification worker compares tomorrow with today and posts the
 * notification for a leap, and none when tomorrow is like today. The forecast comes from the stand-in
 * server: New York, the home here, has a warm front (10 degrees) from its next midnight on, so
 * today's check finds a leap and tomorrow's (both days behind the front) none.
 */
@RunWith(RobolectricTestRunner.class)
public class TemperatureLeapTest {
    /**
     * One day in milliseconds, used to put the last check a day back and to step the clock to day
     * two.
     */
    private static final long DAY = 86400000L;
    /**
     * Home id without prefix; it is passed through LocationUtil.normalizeId before being fixed as
     * home.
     */
    private static final String HOME = "5128581";
    @ClassRule
    public static final StandInServer standIn = new StandInServer();
    /**
     * Current debug GMT in milliseconds; setUp sets it and the test advances it by DAY.
     */
    private long now;

    @Before
    public void setUp() throws Exception {
        // 13:30 in New York today: inside the 13:00-15:00 window, on the server's date there.
        ZoneId zone = ZoneId.of("America/New_York");
        // LocalDate.now in the New York zone takes that zone's date, so the instant is 13:30 there
        // whatever zone the machine runs in.
        now = LocalDate.now(zone).atTime(13, 30).atZone(zone).toInstant().toEpochMilli();
        DateUtils.setDebugGmt(now);
        // Robolectric's process name is not the app's, so WorkManager's scheduler took this for a
        // secondary process and ignored the work: the app runs in its default process.
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().getApplicationInfo().processName);
        // Robolectric's network is connected but not validated, which WorkManager's CONNECTED
        // constraint asks for from API 26 on, so the weather update never started.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the debug time set in setUp and during the test so it does not carry into other
        // tests.
        DateUtils.setDebugGmt(0);
    }

    @Test
    public void notificationForLeapThenNoneWithout() throws Exception {
        // The last check was yesterday, so today's check is due.
        HostPreferences.setLong(TemperatureLeapNotificationController.Companion.getPREF_LAST_CHECK_TIME(), now - DAY);
        // HostLoad.load starts the host on the server URL, and the home's info download then goes
        // into that host's location manager.
        Host host = HostLoad.load(standIn.url);
        LocationManager lm = host.getModel().getLocationManager();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(HOME);
        request.clientItem = "test";
        LocationInfoDownloadTask download = new LocationInfoDownloadTask(request, lm);
        download.start();
        waitUntil(download::isFinished);
        assertNull(download.getError());
        // The home is fixed only after its info is in the manager, and apply follows so the change
        // takes effect before the first check.
        lm.setFixedHomeId(LocationUtil.normalizeId(HOME));
        lm.apply();

        // Day 1: tomorrow is behind the front, 10 degrees warmer.
        runCheck();
        Notification notification = shadowOf(notificationManager()).getNotification(TemperatureLeapNotificationController.NOTIFICATION_ID);
        assertNotNull("no notification posted", notification);
        assertEquals("Warming expected tomorrow", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Only the start of the body text is checked.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("About"));
        // The notification's removal the next night is scheduled: it removes it.
        PendingIntent cancel = findAlarm(CancelNotificationReceiver.class);
        assertNotNull("no removal scheduled", cancel);
        // Sending the removal intent directly takes the place of the alarm going off, and idle
        // delivers it to the receiver.
        cancel.send();
        idle();
        assertNull(shadowOf(notificationManager()).getNotification(TemperatureLeapNotificationController.NOTIFICATION_ID));

        // Day 2: tomorrow is like today.
        now += DAY;
        // The debug clock moves before runCheck so the second check runs on the next day.
        DateUtils.setDebugGmt(now);
        runCheck();
        // Day one's notification was already removed above, so any notification found here would
        // be a new one.
        assertNull(shadowOf(notificationManager()).getNotification(TemperatureLeapNotificationController.NOTIFICATION_ID));
    }

    /**
     * When several alarms match, the last one wins; an alarm with no operation is compared through
     * an empty Intent, which has no component and so never matches.
     */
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

    /** Fires the check alarm and waits until the weather update and notification workers have run. */
    private void runCheck() throws Exception {
        idle();
        PendingIntent check = findAlarm(CheckAlarmReceiver.class);
        assertNotNull("no check alarm scheduled", check);
        // The preference value before firing; the wait below ends once the check writes a
        // different value.
        long lastCheck = HostPreferences.getLong(TemperatureLeapNotificationController.Companion.getPREF_LAST_CHECK_TIME(), 0);
        check.send();
        // The check ends by recording itself as done.
        waitUntil(() -> HostPreferences.getLong(TemperatureLeapNotificationController.Companion.getPREF_LAST_CHECK_TIME(), 0) != lastCheck);
        idle();
        // Every work item queued under the unique name temperature_change_check must be in the
        // SUCCEEDED state by now.
        for (WorkInfo info : WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("temperature_change_check").get()) {
            assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        }
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    private static void idle() {
        // Runs the main looper's tasks that are already due, without moving its clock forward as
        // idleFor does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls for up to 20 seconds and moves the looper's clock 200 ms per round so delayed work
        // comes due; on timeout it throws AssertionError directly.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Lets the main looper's delayed work (the worker's initial delay) come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
        }
    }
}
