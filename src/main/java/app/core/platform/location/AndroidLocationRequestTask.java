/*
 * Starts a LocationTask from the provider's createLastLocationTask and waits for its finish
 * signal. An error goes to the provider's failure signal before this task fails with the same
 * error. A found location goes to handleLocation before done, and a null location simply
 * completes. Cancelling this task cancels the inner task.
 */
package app.core.platform.location;

import android.location.Location;

import app.event.Event;
import app.event.Listener;
import task.Task2;
import task.TaskEvent;

/**
 * Asks the provider for its last known location once and hands a found location to the provider
 * as a fix, or its error as a failure.
 */
public class AndroidLocationRequestTask extends Task2 {
    private final LocationProvider provider;
    private LocationTask lastLocationTask;

    public AndroidLocationRequestTask(LocationProvider provider) {
        this.provider = provider;
        setName("AndroidLocationRequestTask");
    }

    @Override
    protected void doStart() {
        lastLocationTask = provider.createLastLocationTask();
        lastLocationTask.onFinishSignal.addOnce(new Listener<Event>() {
            @Override
            public void onEvent(Event event) {
                // The field is cleared before acting, so a doCancel during this callback finds
                // nothing to cancel.
                LocationTask task = lastLocationTask;
                lastLocationTask = null;
                // A cancelled inner task ends the callback silently: this task calls neither done
                // nor errorFinish and is left to its own cancel path.
                if (task.isCancelled()) return;
                if (task.getError() != null) {
                    provider.handleError(task.getError());
                    errorFinish(task.getError());
                    return;
                }
                Location location = task.getLocation();
                if (location != null) {
                    // A null location is not an error: no fix is dispatched, and the task still
                    // ends with done.
                    provider.handleLocation(location);
                }
                done();
            }
        });
        // The listener is added before start, so a task that finishes at once inside start is
        // still observed.
        lastLocationTask.start();
    }

    @Override
    protected void doCancel() {
        if (lastLocationTask != null) {
            lastLocationTask.cancel();
            lastLocationTask = null;
        }
    }
}
