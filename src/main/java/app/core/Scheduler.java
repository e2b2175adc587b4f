/*
 * Runs a job once, delayed, on the main looper. start arms it, cancel disarms it, and setPaused
 * holds an armed job back without losing it. The pending flag carries the armed state across
 * pauses, and tick clears it before running the job, so the job may call start again from inside.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a job once after a delay on the main thread. While paused a started job stays pending and
 * its delay starts again when it is resumed.
 */
public class Scheduler {
    public String name;
    public long delayMs = 60 * 1000L;
    private final Runnable job;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            pending = false;
            job.run();
        }
    };
    private boolean pending;
    private boolean paused;

    public Scheduler(Runnable job) {
        this.job = job;
    }

    public void start() {
        // Dropping any earlier post means that two start calls run the job once, delayMs after the
        // last call.
        handler.removeCallbacks(tick);
        pending = true;
        if (!paused) handler.postDelayed(tick, delayMs);
    }

    public void cancel() {
        pending = false;
        handler.removeCallbacks(tick);
    }

    public void setPaused(boolean paused) {
        if (this.paused == paused) return;
        this.paused = paused;
        handler.removeCallbacks(tick);
        // Resuming posts a full delayMs again, not the time that was left before the pause.
        if (!paused && pending) handler.postDelayed(tick, delayMs);
    }

    public boolean isPending() {
        return pending;
    }

    public void dispose() {
        cancel();
    }
}
