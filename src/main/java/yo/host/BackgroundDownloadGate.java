/*
 * Answers whether downloads may be scheduled, based on the app's activity state and
 * ongoing-notification status. Once listen is called, it relays lifecycle state changes to its own
 * changeEvent.
 */
package yo.host;

import app.signal.Signal;
import app.event.Event;
import app.event.Listener;

import yo.host.remoteconfig.RemoteConfigController;

public class BackgroundDownloadGate {

    public Signal changeEvent = new Signal();


    private Listener stateListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            changeEvent.dispatch((Object)null);
        }
    };

    private Listener foregroundListener = (Listener<Event>) e -> {

    };

    public boolean canScheduleDownloads() {
        RemoteConfigController settings = Host.getInstance().getSettings();
         boolean appActive = !Host.getInstance().getSessionTracker().isAppInBackground();
         // In the foreground, an active ongoing notification blocks scheduling unless remote flag
         // "schedule_downloads_when_foreground_service_2" is true. In the background the result is
         // false.
         if (appActive && Host.getInstance().isOngoingNotificationActive() && !settings.getBooleanValue("schedule_downloads_when_foreground_service_2")) return false;
         return appActive;
    }


    public boolean isAppInBackground() {
        return Host.getInstance().getLifecycleCallbacks().state == ActivityLifecycleTracker.STATE_BACKGROUND;
    }

    public void listen() {
        Host host = Host.getInstance();
        host.getLifecycleCallbacks().stateEvent.add(stateListener);

        host.notificationSignal.add(foregroundListener);
    }
}
