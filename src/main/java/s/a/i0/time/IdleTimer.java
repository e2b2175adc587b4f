/*
 * Repeats a tick through a Handler. start() posts the tick runnable; each tick reposts itself
 * while more ticks remain and then dispatches "tick" to listeners. running and count decide
 * whether another tick follows, and pausing removes the pending post without stopping the timer.
 * The fields are plain and unsynchronized; both the public calls and the runnable change them, and
 * the runnable runs on the looper of the thread that created the timer.
 */
package s.a.i0.time;

import android.os.Handler;
import android.os.Looper;

import app.event.Event;
import app.signal.Signal;

/**
 * Dispatches its tick signal after each delay on the looper of the thread that created it, as
 * many times as repeatCount says (0 for no end).
 */
public final class IdleTimer {
    private final Handler handler = new Handler(Looper.myLooper());
    private final Signal<Event> tickSignal = new Signal<>();
    private long delay;
    private final int repeatCount;
    private int count;
    private boolean running;
    private boolean paused;
    private static int ourUinCounter;
    /**
     * Taken from a static counter shared by all timers, so the first timer gets 1.
     */
    private final int uin = ++ourUinCounter;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            count++;
            // With repeatCount 3, ticks one and two repost, and tick three sets running to false,
            // so listeners of the last tick already see isRunning() return false.
            running = repeatCount == 0 || count < repeatCount;
            if (running) {
                // Posted before dispatching, so a listener that calls stop() removes this post.
                handler.postDelayed(this, delay);
            }
            tickSignal.dispatch(new Event("tick"));
        }
    };

    public IdleTimer(long delay) {
        this(delay, 0);
    }

    public IdleTimer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
    }

    /**
     * Takes effect at the next start() or the next repeat.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public boolean isRunning() {
        return running;
    }

    public Signal<Event> getTickSignal() {
        return tickSignal;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        // If start() is called while paused, nothing is posted; setPaused(false) then posts the
        // first tick.
        if (!paused) handler.postDelayed(tick, delay);
    }

    /**
     * A paused timer keeps running but does not tick; it ticks again a delay after it resumes.
     */
    public void setPaused(boolean value) {
        if (paused == value) return;
        paused = value;
        if (!running) return;
        if (value) {
            handler.removeCallbacks(tick);
        } else {
            handler.postDelayed(tick, delay);
        }
    }

    /**
     * A number that tells this timer from others in the log.
     */
    public int getUin() {
        return uin;
    }

    public void stop() {
        // Leaves count as it is: a timer of three ticks stopped after two ticks gives only one
        // more tick after start(), unless reset() is called.
        running = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Stops the timer and forgets the ticks so far.
     */
    public void reset() {
        stop();
        count = 0;
    }
}
