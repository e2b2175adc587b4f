/*
 * Forwards a control's resize and visibility signals to one callback, for one control at a time.
 */
package rs.lib.gl.util;

import app.event.Event;
import app.event.Listener;
import rs.lib.gl.ui.UiControl;

/**
 * Calls back when a control's size or visibility changes, between start() and stop().
 */
public class BoundsWatcher {
    public interface Callback {
        void onChange(UiControl item);
    }

    private UiControl item;
    private Callback callback;

    /**
     * One listener serves both signals, so the callback cannot tell which change happened.
     */
    private final Listener<Event> onChange = e -> {
        if (callback != null) callback.onChange(item);
    };

    public void start(UiControl item, Callback callback) {
        // Starting again first unsubscribes from the previous control.
        stop();
        this.item = item;
        this.callback = callback;
        item.onResize.add(onChange);
        item.onVisibleChange.add(onChange);
    }

    public void stop() {
        // Calling stop when nothing is watched does nothing.
        if (item == null) return;
        item.onResize.remove(onChange);
        item.onVisibleChange.remove(onChange);
        item = null;
        callback = null;
    }
}
