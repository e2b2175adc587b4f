/*
 * Task that waits for a location result from the geo-location monitor and fails with a timeout
 * error if none arrives within timeoutMillis (5000 by default). doStart() checks the thread and
 * may defer by 5 seconds. requestLocation() then either finishes at once from the monitor's cached
 * info when useCache is set, or starts the timer and registers with the monitor, which answers
 * through onLocationLoaded(). doFinish() stops the timer and unregisters on every path except the
 * cached one.
 */
package yo.host.location;

import android.location.Location;
import android.os.Handler;

import app.core.AppConfig;
import app.core.AppException;
import app.core.RsSystemContext;
import app.event.Event;
import app.event.Listener;
import task.Task2;
import task.TaskEvent;
import s.a.i0.time.IdleTimer;

import yo.lib.model.location.LocationInfo;

public class GeoLocationRequestTask extends Task2 {
	public long timeoutMillis;
	private boolean delayStart;
	private GoogleGeoLocationMonitor monitor;
	private IdleTimer timeoutTimer;
	private boolean locationReady;
	private Listener<Event> timeoutListener;
	public LocationInfo locationInfo;
    public boolean useCache;

    public GeoLocationRequestTask(GoogleGeoLocationMonitor monitor) {
		this.timeoutListener = (event) -> {
            if (GoogleGeoLocationMonitor.debug) {
                AppConfig.log("GeoLocationMonitor.onTimeOut()");
            }

			this.errorFinish(new AppException("Error", "timeout"));
		};
		this.timeoutMillis = 5000L;
        this.useCache = false;
		this.monitor = monitor;
		this.setName("GeoLocationRequestTask()");
	}

	private void requestLocation() {
        // The cached path registers nothing, so locationReady tells doFinish() it has nothing to
        // undo.
        if (this.useCache && this.monitor.getLocationInfo() != null) {
            this.locationInfo = this.monitor.getLocationInfo();
            this.locationReady = true;
            this.done();
        } else {
            this.timeoutTimer = new IdleTimer(this.timeoutMillis, 1);
            this.timeoutTimer.getTickSignal().add(this.timeoutListener);
            this.timeoutTimer.start();
            this.monitor.addLocationRequestTask(this);
        }
    }

	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		if (!this.locationReady) {
			if (this.timeoutTimer != null) {
				this.timeoutTimer.getTickSignal().remove(this.timeoutListener);
				this.timeoutTimer.stop();
				this.timeoutTimer = null;
			}

			this.monitor.removeLocationRequestTask(this);
		}
	}

	@Override
	protected void doStart() {
		// Must run on the dispatcher's thread; the Handler below binds to this thread's looper.
		RsSystemContext.getInstance().dispatcher.checkThread();
        if (GoogleGeoLocationMonitor.debug) {
            AppConfig.log("LocationRequestTask.doStart()");
        }

		if (this.delayStart) {
			(new Handler()).postDelayed(() -> {
                this.requestLocation();
            }, 5000L);
		} else {
			this.requestLocation();
		}
	}

	public void onLocationLoaded(Location location, LocationInfo info, AppException error) {
		// Called by the monitor: an error fails the task, and otherwise the info becomes the
		// result.
		if (error != null) {
			this.errorFinish(error);
		} else {
			this.locationInfo = info;
			this.done();
		}
	}
}
