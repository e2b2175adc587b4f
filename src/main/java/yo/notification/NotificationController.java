/*
 * Options changes drive a redraw of the ongoing notification. start subscribes one listener to the
 * read options' change signal, each change goes through onOptionsChange, and dispose unsubscribes
 * it. The started flag keeps a repeated start from adding the listener twice.
 */
package yo.notification;

import android.content.Context;
import android.content.Intent;

import app.event.Listener;
import yo.host.Host;
import yo.host.service.OngoingNotificationService;
import yo.lib.model.repository.Options;

/**
 * Keeps the shown ongoing notification in line with the options: the host starts and stops the
 * service, and on an options change (units, notification settings) this asks the running service
 * to redraw its notification.
 */
public class NotificationController {
    private final Context context;
    private boolean started;
    private final Listener<Object> optionsListener = new Listener<Object>() {
        @Override
        public void onEvent(Object e) {
            onOptionsChange();
        }
    };

    public NotificationController(Context context) {
        this.context = context;
    }

    /**
     * A second start before dispose does nothing, so one options change causes only one redraw
     * request.
     */
    public void start() {
        if (started) return;
        started = true;
        Options.getRead().onChange.add(optionsListener);
    }

    private void onOptionsChange() {
        // Only a running service is asked; a start command to it redraws the notification.
        if (!Host.getInstance().isOngoingNotificationActive()) return;
        context.startService(new Intent(context, OngoingNotificationService.class));
    }

    /**
     * Clearing the flag lets a later start subscribe again.
     */
    public void dispose() {
        Options.getRead().onChange.remove(optionsListener);
        started = false;
    }
}
