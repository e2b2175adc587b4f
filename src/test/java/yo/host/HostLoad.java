package yo.host;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host load as the tests start it: Host.requestLoad, then the main looper idled until the load
 * has finished.
 */
public final class HostLoad {
    private HostLoad() {
    }

    /**
     * Requests the host load and waits up to 15 s for it; fails when it has not finished by then.
     */
    public static Host load() throws InterruptedException {
        Host host = Host.getInstance();
        boolean[] loaded = {false};
        host.requestLoad(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
        assertTrue("host loaded", loaded[0]);
        return host;
    }

    /**
     * Idles the main looper until the condition holds, at most 15 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
