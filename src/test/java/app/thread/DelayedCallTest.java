/*
 * Checks two timers that run on the main looper, with Robolectric's shadow looper standing in for
 * real time. A DelayedCall merges repeated resume requests into one run on the next looper pass,
 * and cancel drops a pending run. An IdleTimer fires its tick signal once per period after start,
 * and reset stops it.
 */
package app.thread;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.core.RsSystemContext;
import s.a.i0.time.IdleTimer;

@RunWith(RobolectricTestRunner.class)
public class DelayedCallTest {
    @Test
    public void delayedCallAndIdleTimerFireOnMainLooper() {
        // The system context is initialized only once per JVM and supplies the dispatcher that
        // DelayedCall posts through.
        if (!RsSystemContext.isInitialized()) {
            RsSystemContext.initialize(RuntimeEnvironment.getApplication());
        }
        AtomicInteger calls = new AtomicInteger();
        DelayedCall validate = new DelayedCall(calls::incrementAndGet, "test.validate",
                RsSystemContext.getInstance().dispatcher);
        validate.resume();
        // Two resumes before the looper runs still give a single call after the idle below.
        validate.resume();
        assertEquals(0, calls.get());
        ShadowLooper.idleMainLooper();
        assertEquals(1, calls.get());
        validate.resume();
        // A cancel after a resume drops the pending run, so the count stays at 1 after idling.
        validate.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(1, calls.get());

        AtomicInteger ticks = new AtomicInteger();
        IdleTimer timer = new IdleTimer(1000, 3);
        timer.getTickSignal().add(e -> ticks.incrementAndGet());
        timer.start();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // With a 1000 ms period, 999 ms gives no tick and the next 1 ms gives the first one.
        // Another 1000 ms gives the second.
        looper.idleFor(Duration.ofMillis(999));
        assertEquals(0, ticks.get());
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(1, ticks.get());
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
        timer.reset();
        // Ten seconds after reset the count is still 2, so reset leaves no tick pending.
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(2, ticks.get());
    }
}
