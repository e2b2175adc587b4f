/*
 * Loads the host from a test. load() requests the load with a callback that sets a flag, and
 * waitFor idles the main looper until the flag is set or 60 s pass. The one-argument overload
 * writes the server URL preference first. homeWithWeather builds on a host that has already been
 * loaded. Unlike MainScreen.waitFor, this waitFor only runs main-looper tasks that are already due
 * and never advances the clock.
 */
package yo.host;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import yo.host.settings.HostPreferences;
import yo.lib.model.location.Location;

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
     * Requests the host load and waits up to 60 s for it; fails when it has not finished by then.
     */
    public static Host load() throws InterruptedException {
        Host host = Host.getInstance();
        // A one-element array, because a lambda can only capture effectively final locals yet must
        // set the flag.
        boolean[] loaded = {false};
        host.requestLoad(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
        // Fails with "host loaded" when 60 s pass without the callback.
        assertTrue("host loaded", loaded[0]);
        return host;
    }

    /**
     * The same against a weather server at serverUrl (the stand-in's): the host's server-URL
     * setting, the "server_url" preference that DeviceCheck.getServerUrl() reads when the load sets
     * up YoServer.
     */
    public static Host load(String serverUrl) throws InterruptedException {
        HostPreferences.getPreferences().edit().putString("server_url", serverUrl).apply();
        return load();
    }

    /**
     * The home location's weather as the main screen will hold it: a Location on "#home" with its
     * weather updater on, which downloads the current weather when the cache has none. Waits up to
     * 60 s for the current weather.
     */
    public static Location homeWithWeather(Host host) throws InterruptedException {
        Location home = new Location(host.getModel().getLocationManager(), "home");
        home.select("#home");
        home.weather.current.setAutoUpdate(true);
        // Returns after 60 s even without weather, so callers assert have() themselves.
        waitFor(home.weather.current::have);
        return home;
    }

    /**
     * Idles the main looper until the condition holds, at most 60 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle() runs only the tasks due at the current looper time. Delayed tasks stay
            // queued.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
