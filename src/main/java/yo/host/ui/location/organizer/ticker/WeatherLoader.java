/*
 * The first tick comes one minute (60000 ms) after start, not at once. Each tick then posts itself
 * again on the main looper, so listeners run on the main thread until stop removes the pending
 * tick.
 */
package yo.host.ui.location.organizer.ticker;

import android.os.Handler;
import android.os.Looper;

import app.signal.Signal;

/**
 * Ticks every minute while the search panel shows, so the rows' local times move on.
 */
public class WeatherLoader {
    private static final long TICK_MS = 60 * 1000;
    public final Signal<Object> timeTickSignal = new Signal<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean active;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            timeTickSignal.dispatch(null);
            handler.postDelayed(this, TICK_MS);
        }
    };

    public boolean isActive() {
        return active;
    }

    public void start() {
        active = true;
        handler.postDelayed(tick, TICK_MS);
    }

    public void stop() {
        active = false;
        handler.removeCallbacks(tick);
    }
}
