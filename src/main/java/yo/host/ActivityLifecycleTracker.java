/*
 * Counts started and resumed activities from the lifecycle callbacks and turns the two counters
 * into one of three states. Each start, stop, resume or pause callback adjusts a counter, then
 * calls updateState. updateState checks the counters, derives the state and dispatches stateEvent
 * only when the state changes. The signal carries no payload, so listeners read the public state
 * field.
 */
package yo.host;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.signal.Signal;
import app.core.AppConfig;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
	private static String logTag = "ActivityLifecycle";
	/**
	 * Values are used for 'state' setting.
	 */
	public static int STATE_FOREGROUND = 1;
	/**
	 * Renderer is created and even visible but some other activity has been opened above.
	 */
	public static int STATE_VISIBLE = 2;
	/**
	 * No activity is started, so all rendering in context of this application should be stopped.
	 */
	public static int STATE_BACKGROUND = 3;
	public Signal stateEvent = new Signal();
	/**
	 * Starts as background because both counters start at zero, so the first started callback
	 * already produces a change event.
	 */
	public int state = STATE_BACKGROUND;
	private int startedCount;
	private int resumedCount;

	/**
	 * Derives the state from the started and resumed counts.
	 */
	private int computeState() {
		// Example: started=1, resumed=0 gives visible, and started=1, resumed=1 gives foreground.
		// A resumed count with no started activity is treated as inconsistent and throws.
		if(this.startedCount == 0 && this.resumedCount == 0) {
			return STATE_BACKGROUND;
		} else if(this.resumedCount > 0) {
			if(this.startedCount == 0) {
				throw new IllegalStateException("started=" + this.startedCount + " and resumed=" + this.resumedCount);
			}

			return STATE_FOREGROUND;
		} else if(this.startedCount > 0) {
			return STATE_VISIBLE;
		} else {
			// Reached only with a negative counter, which updateState rejects before calling here.
			throw new IllegalStateException("started=" + this.startedCount + ", resumed=" + this.resumedCount);
		}
	}

	private void updateState() {
		// A negative count means a stop arrived without its matching start, and it is rejected
		// here so computeState only sees non-negative values.
		if(this.resumedCount < 0) {
			throw new RuntimeException("resumed < 0");
		}

		if (this.startedCount < 0) {
			throw new RuntimeException("started < 0");
		}

		int newState = this.computeState();
		// Callbacks that leave the state unchanged dispatch nothing, such as a second resume while
		// one activity is already resumed.
		if(this.state == newState) {
			return;
		} else {
			this.state = newState;
			this.log("change, this.state=" + getStateName(newState));
			this.stateEvent.dispatch((Object)null);
		}
	}

	public String getStateName(int state) {
		if(state == STATE_FOREGROUND) {
			return "foreground";
		} else if(state == STATE_VISIBLE) {
			return "visible";
		} else if(state == STATE_BACKGROUND) {
			return "background";
		}
		throw new IllegalStateException("Unexpected state=" + state);
	}

	public void onActivityPaused(Activity activity) {
		this.log("paused, Activity=" + activity);
		// A pause with no counted resume is recorded with device details instead of being
		// decremented, so resumedCount cannot drop below zero here.
		if(this.resumedCount == 0) {
			AppConfig.recordException(new IllegalStateException("paused(), myResumed=0, model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE));
		} else {
			--this.resumedCount;
		}

		this.updateState();
	}

	public void onActivityResumed(Activity activity) {
		this.log("resumed, Activity=" + activity);
		++this.resumedCount;
		this.updateState();
	}

	public void onActivityStarted(Activity activity) {
		++this.startedCount;
		this.updateState();
		this.log("started, Activity=" + activity);
	}

	public void onActivityStopped(Activity activity) {
		--this.startedCount;
		this.log("stopped, Activity=" + activity);
		// When the last started activity stops while a resume is still counted, the mismatch is
		// reported and resumedCount is cleared. Otherwise computeState would throw on started=0
		// with resumed>0.
		if(this.startedCount == 0 && this.resumedCount > 0) {
			AppConfig.report("stopped(), started=0, resumed>0", "started=0 and resumed=" + this.resumedCount + ", model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
			this.resumedCount = 0;
		}

		this.updateState();
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {
	}

	public void onActivityDestroyed(Activity activity) {
	}

	private void log(String message) {
		Log.d(logTag, message);
	}
}
