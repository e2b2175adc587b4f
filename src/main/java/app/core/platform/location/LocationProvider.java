/*
 * Keeps the last location fix and routes platform results through handleLocation and handleError
 * to its two signals. Subclasses supply the platform calls through the abstract do-methods and
 * createLastLocationTask. startMonitoring and stopMonitoring must alternate. High-accuracy
 * requests are counted, so only the first request and the last release call doReconfigure. release
 * is one-time and stops monitoring first, then drops all listeners and disposes the platform part.
 */
package app.core.platform.location;

import android.location.Location;

import app.core.AppConfig;
import app.core.AppException;
import app.signal.Signal;

/**
 * The device's location source: it keeps the last fix, dispatches each new fix on locationSignal
 * and each failure on failureSignal. Monitoring and high accuracy are counted requests; a subclass
 * talks to the platform (fused provider, plain Android LocationManager).
 */
public abstract class LocationProvider {
    /**
     * Logs the monitor's steps.
     */
    public static boolean debug = false;
    /**
     * Set while the location is being debugged; quietens the distance log of the geo monitor.
     */
    public static boolean debugMode = false;
    /**
     * Set by the host in developer mode.
     */
    public static boolean enabled = false;

    public final Signal<Location> locationSignal = new Signal<>();
    public final Signal<AppException> failureSignal = new Signal<>();
    /**
     * Updates as often as the platform gives them, with no time or distance limit.
     */
    protected boolean continuousUpdates = false;
    private Location location;
    private boolean started;
    /**
     * The number of outstanding requestHighAccuracy calls; isHighAccuracy is true while it is
     * above zero.
     */
    private int highAccuracyRequestCount;
    private boolean released;

    public Location getLocation() {
        return location;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isHighAccuracy() {
        return highAccuracyRequestCount != 0;
    }

    public void startMonitoring() {
        // A second start, or a stop without a start, throws instead of being ignored.
        if (started) throw new IllegalStateException("already started");
        started = true;
        doStartUpdates();
    }

    public void stopMonitoring() {
        if (!started) throw new IllegalStateException("not started");
        started = false;
        doStopUpdates();
    }

    public void requestHighAccuracy() {
        highAccuracyRequestCount++;
        // Only the changes from 0 to 1 and from 1 to 0 reconfigure. Two requests followed by one
        // release leave high accuracy on, with doReconfigure called only once.
        if (highAccuracyRequestCount == 1) doReconfigure();
    }

    public void releaseHighAccuracy() {
        // Releasing more often than requesting throws, so each release must pair with one request.
        if (highAccuracyRequestCount == 0) throw new IllegalStateException("highAccuracyRequestCount is 0");
        highAccuracyRequestCount--;
        if (highAccuracyRequestCount == 0) doReconfigure();
    }

    /**
     * A one-shot request for the last known location, which is handled like any fix.
     */
    public AndroidLocationRequestTask createRequestTask() {
        return new AndroidLocationRequestTask(this);
    }

    public void release() {
        // Repeat calls do nothing. Monitoring stops first, so doStopUpdates runs before doDispose,
        // and the listeners are removed so no later fix reaches them.
        if (released) return;
        released = true;
        if (started) stopMonitoring();
        locationSignal.removeAll();
        failureSignal.removeAll();
        doDispose();
    }

    protected void handleLocation(Location location) {
        if (debug) {
            AppConfig.log("LocationProvider.handleLocation(), lat=" + location.getLatitude() + ", lon=" + location.getLongitude());
        }
        // The fix is stored before the dispatch, so listeners calling getLocation see the new one.
        this.location = location;
        locationSignal.dispatch(location);
    }

    protected void handleError(AppException e) {
        // A failure is only dispatched; the last good location stays stored.
        failureSignal.dispatch(e);
    }

    protected abstract LocationTask createLastLocationTask();

    protected abstract void doReconfigure();

    protected abstract void doStartUpdates();

    protected abstract void doStopUpdates();

    protected abstract void doDispose();
}
