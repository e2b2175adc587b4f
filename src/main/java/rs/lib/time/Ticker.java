/*
 * Turns frame timestamps into per-tick deltas and broadcasts each tick.
 */
package rs.lib.time;

import app.event.Event;
import app.signal.Signal;

/**
 * The frame clock of a stage: each tick dispatches onTick with the time since the tick before.
 */
public class Ticker {
    public final Signal<Event> onTick = new Signal<>();
    /**
     * -1 marks that no tick has happened yet.
     */
    private long time = -1;
    private long delta;

    /**
     * Milliseconds from the tick before to this one; 0 at the first tick.
     */
    public final long getDelta() {
        return delta;
    }

    public final long getTime() {
        return time;
    }

    public final void tick(long timeMs) {
        // Ticks at 1000 and then 1016 give deltas of 0 and 16.
        delta = time == -1 ? 0 : timeMs - time;
        time = timeMs;
        onTick.dispatch(null);
    }
}
