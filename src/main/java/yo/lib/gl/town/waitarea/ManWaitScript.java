package yo.lib.gl.town.waitarea;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManScript;

/**
 * A countdown script that calls finish once timeoutMs has elapsed after start. A timer value of -1
 * means the timer is not armed.
 */
public final class ManWaitScript extends ManScript {
    private long timeoutMs;
    private long myTimeoutTimer;

    public final long getTimeoutMs() {
        return this.timeoutMs;
    }

    public final void setTimeoutMs(long value) {
        this.timeoutMs = value;
    }

    public ManWaitScript(Man man) {
        super(man);
        timeoutMs = 10000L;
        this.myTimeoutTimer = -1L;
    }

    @Override
    protected void doStart() {
        // setTimeoutMs takes effect only if it is called before start, because the value is copied
        // here.
        this.myTimeoutTimer = this.timeoutMs;
    }

    @Override
    protected void doTick(long delta) {
        if (this.myTimeoutTimer != -1L) {
            this.myTimeoutTimer -= delta;
            if (this.myTimeoutTimer < 0L) {
                // Disarming before finish makes finish run only once, even if ticks continue.
                this.myTimeoutTimer = -1L;
                this.finish();
            }

        }
    }
}
