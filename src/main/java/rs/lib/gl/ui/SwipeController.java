/*
 * Turns a vertical drag on one attached container into a shown or hidden state. The start of a
 * touch records its y. At the end, the vertical distance is compared with the threshold and its
 * sign chooses the state. setState dispatches onStateChange only on an actual change.
 */
package rs.lib.gl.ui;

import app.event.Event;
import app.event.Listener;
import app.signal.Signal;
import app.sprite.MotionEventWrapper;
import engine.display.DisplayContainer;

/**
 * The HUD's swipe state: 0 shown, 1 hidden. While enabled, a vertical drag on the attached
 * container longer than the threshold hides (upwards) or shows (downwards) it; each change is
 * dispatched on onStateChange.
 */
public class SwipeController {
    public static final int STATE_SHOWN = 0;
    public static final int STATE_HIDDEN = 1;
    public final Signal<Event> onStateChange = new Signal<>();
    public float threshold = 40;
    private int state = STATE_SHOWN;
    private boolean enabled = true;
    private DisplayContainer target;
    /**
     * NaN means no touch is being tracked, so an end without a recorded start is ignored.
     */
    private float downY = Float.NaN;

    private final Listener<Event> onTouch = event -> {
        MotionEventWrapper e = (MotionEventWrapper) event;
        if (e.isBegan()) {
            downY = e.getY();
        } else if (e.isEnded() && !Float.isNaN(downY)) {
            float dy = e.getY() - downY;
            // Cleared before the checks, so the next gesture starts fresh even when this one is
            // rejected.
            downY = Float.NaN;
            // A disabled controller still tracks and clears touches but never changes state; with
            // threshold 40, a drag of -30 does nothing and a drag of -50 hides.
            if (!enabled || Math.abs(dy) < threshold) return;
            setState(dy < 0 ? STATE_HIDDEN : STATE_SHOWN);
        }
    };

    public void attach(DisplayContainer value) {
        // Only one container is listened to at a time; attaching again drops the old listener
        // first.
        detach();
        target = value;
        value.onMotion.add(onTouch);
    }

    public void detach() {
        if (target == null) return;
        target.onMotion.remove(onTouch);
        target = null;
    }

    public int getState() {
        return state;
    }

    public void setState(int value) {
        if (state == value) return;
        state = value;
        onStateChange.dispatch(null);
    }

    public void setMode(int value) {
        // Same as setState; a mode is one of the two state values.
        setState(value);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }
}
