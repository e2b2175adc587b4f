/*
 * Runs one Remote Config fetch as a task and records its timing for RemoteConfigController. On
 * start it marks itself as the controller's pending task, reports a non-fatal error when the
 * previous attempt was under 50 minutes ago, stores the new attempt time, and fetches using the
 * controller's cache expiry, or 0 in debug mode. The fetch result ends the task as done or as an
 * error; on finish a success stores the download time, then the controller is told so it can
 * activate values and reschedule. doNeed defers to the controller's shouldDownload().
 */
package yo.host.remoteconfig;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.Task;

import app.core.AppConfig;
import app.core.AppException;
import support.core.DebugFlags;
import task.Task2;
import task.TaskEvent;
import s.a.i0.time.DateUtils;

public class RemoteConfigDownloadTask extends Task2 {
	private RemoteConfigController controller;

	public RemoteConfigDownloadTask(RemoteConfigController controller) {
		this.controller = controller;
	}

	@Override
	protected void doFinish(TaskEvent e) {
		AppConfig.debug("RemoteConfigDownloadTask.time=" + (System.currentTimeMillis() - getStartMs()));
		if (isSuccess()) {
			long t = DateUtils.now();
			RemoteConfigController.saveDownloadTimestamp(t);
		}
		controller.onDownloadFinished(this);
	}

	@Override
	protected boolean doNeed() {
		return controller.shouldDownload();
	}

	@Override
	protected void doStart() {
		controller.setPendingTask(this);
		long now = DateUtils.now();
		long lastFetchTime = RemoteConfigController.getLastAttemptTime();
		if (lastFetchTime != 0) {
			long timeFromLastFetch = now - lastFetchTime;
			// Fifty minutes, just below the 55-minute cache expiry and one-hour interval.
			boolean frequently = timeFromLastFetch < (50 * 60 * 1000);
			if (frequently) {
				if (!RemoteConfigController.debugMode && !DebugFlags.logEnabled) {
					// Milliseconds to minutes: 1,800,000 ms / 60,000 gives 30.0.
					float lastFetchAge = (float)timeFromLastFetch / (60 * 1000);
					Crashlytics.setFloat("lastFetchAge", lastFetchAge);
					Crashlytics.logException(new RuntimeException("Remote config is fetched too much frequently"));
				}
			}
		}
		// Recorded before the fetch, so a failed or hanging fetch still postpones the next attempt
		// by the full interval.
		RemoteConfigController.saveAttemptTimestamp(now);
		long cacheExpiration = RemoteConfigController.cacheExpirationSec;
		// If in debug mode cacheExpiration is set to 0
		if (!RemoteConfigController.debugMode) {
			cacheExpiration = cacheExpiration;
		}
		else {
			// A zero expiry makes Firebase ignore its cache and always go to the server.
			cacheExpiration = 0L;
		}
		AppConfig.debug("cacheExpiration=" + cacheExpiration);
		Task<Void> t = controller.getFirebaseConfig().fetch(cacheExpiration);
		t.addOnCompleteListener((fetchTask) -> {
			if (!fetchTask.isSuccessful()) {
				AppConfig.error("Remote config fetch failed");
				errorFinish(new AppException("error", "Error"));
			}
			else {
				done();
			}
		});
	}
}
