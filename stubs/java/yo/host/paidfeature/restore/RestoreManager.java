package yo.host.paidfeature.restore;

import app.event.Event;
import app.signal.Signal;

import yo.activity.MainFragment;

/**
 * Stand-in for restoring the store's purchases (no store here): there is nothing to restore, so a
 * start finishes at once with onLoaded.
 */
public class RestoreManager {
    public final Signal<Event> onLoaded = new Signal<>();

    public RestoreManager(MainFragment fragment) {
    }

    public void start() {
        onLoaded.dispatch(new Event("loaded"));
    }

    public void dispose() {
    }
}
