/*
 * After one host load, checks three groups of wiring in order. First, OngoingNotificationService
 * must be among the started services and, built by Robolectric from that intent, must post its
 * foreground notification. Second, the rain notification and alarm controller must exist. Third,
 * the alarm entry points must share one listener that runs a given task.
 */
package yo.host;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.android.deskclock.AlarmInitReceiver;

import app.core.RsSystemContext;

import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.provider.ProviderConfig;
import yo.host.service.OngoingNotificationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's services after the load: the ongoing notification's service is started (once the
 * critical resources are there) and shows its notification, the notification controllers exist, and the alarm entry points lead to the
 * host load.
 */
@RunWith(RobolectricTestRunner.class)
public class HostNotificationsTest {
    @Test
    public void loadStartsOngoingNotificationAndWiresAlarms() throws Exception {
        Host host = HostLoad.load();
        // An extra idle runs work posted at the end of the load before the started services are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();

        Application app = RuntimeEnvironment.getApplication();
        // The critical resources (the UI atlas among them) are there, so the ongoing
        // notification is on (it is on by default) and its service started.
        assertNull(RsSystemContext.libraryTag);
        assertTrue(host.isOngoingNotificationActive());
        // Robolectric keeps started services in a queue. The loop takes entries until one names
        // OngoingNotificationService, skipping entries without a component. If none does, started
        // ends as null and the next assertion fails.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && (started.getComponent() == null || !OngoingNotificationService.class.getName().equals(started.getComponent().getClassName()))) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);

        ServiceController<OngoingNotificationService> controller = Robolectric.buildService(OngoingNotificationService.class, started);
        // startCommand(0, 1) passes flags 0 and start id 1. The shadow records the startForeground
        // call that the following assertions read.
        OngoingNotificationService service = controller.create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(OngoingNotificationService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        controller.destroy();

        assertNotNull(host.getRainNotification());
        assertNotNull(host.getAlarmController());

        // One listener serves the three alarm entry points; it runs the work after the host load.
        assertSame(AlarmService.listener, AlarmInitReceiver.listener);
        assertSame(AlarmService.listener, AlarmStateManager.listener);
        assertEquals("yo.app.deskclock.provider", ProviderConfig.getAuthority());
        boolean[] ran = {false};
        // The check right after the call, with no idling, requires the listener to run the task
        // before onEvent returns once the host is loaded.
        AlarmInitReceiver.listener.onEvent(() -> ran[0] = true);
        assertTrue(ran[0]);
    }
}
