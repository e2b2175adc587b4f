/*
 * Keeps Firebase Remote Config in step with a one-hour download interval and exposes typed lookups
 * of its values. Two timestamps live in shared preferences: the attempt time, written whenever a
 * download task starts, and the download time, written only after a successful fetch. start()
 * creates an IdleTimer whose ticks launch RemoteConfigDownloadTask, either starting a download at
 * once if one is due or scheduling the next tick; each finished task calls onDownloadFinished,
 * which activates fetched values on success, fires configUpdated, and schedules the next tick. The
 * getters read the currently activated Firebase values, with a Huawei-specific SKU substitution
 * and several version and API thresholds.
 */
package yo.host.remoteconfig;

import android.content.SharedPreferences;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Date;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.signal.Signal;
import support.core.DebugFlags;
import app.event.Event;
import app.event.Listener;
import task.Task2;
import s.a.i0.time.DateUtils;
import s.a.i0.time.IdleTimer;
import base.core.platform.util.AndroidUtils;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.StoreInfo;

public class RemoteConfigController {

	/**
	 * (3,600,000 − 300,000) / 1000 = 3300 seconds, which is 55 minutes; Math.max keeps the result
	 * non-negative if the constants change.
	 */
	public static long cacheExpirationSec = Math.max(0L, (60L * 60 * 1000 - 5 * 60 * 1000) / 1000); // subtract 5 minutes from interval

	/**
	 * In debug mode shouldDownload() is always true and the tick delay is fixed at 30 seconds.
	 */
	public static boolean debugMode = false; // shortens the download interval and disables the fetch cache

	public Signal configUpdated = new Signal();

	private IdleTimer scheduler;

	/**
	 * Set by the download task when it starts and cleared in onDownloadFinished; non-null means a
	 * fetch is still running.
	 */
	private RemoteConfigDownloadTask pendingDownloadTask = null;

	private Listener tickListener = (Listener<Event>) event -> tickDownload();
	private FirebaseRemoteConfig firebaseConfig;

	public RemoteConfigController() {
		FirebaseApp.initializeApp(RsSystemContext.getInstance().getContext());
		firebaseConfig = FirebaseRemoteConfig.getInstance();
		if (DebugFlags.logEnabled) {
		}
	}

	void setPendingTask(RemoteConfigDownloadTask value) {
		pendingDownloadTask = value;
	}

	/**
	 * One hour, measured from the last attempt rather than the last success, so a failed fetch
	 * also waits a full interval.
	 */
	static long downloadIntervalMs = 60 * 60 * 1000L;

	/**
	 * Timestamps are stored as formatted strings and parsed back into milliseconds; callers treat
	 * 0 as no recorded attempt.
	 */
	static long getLastAttemptTime() {
		String time = RsSystemContext.getInstance().getSharedPreferences().getString("remoteConfigDownloadAttemptTimestamp", null);
		return DateUtils.parse(time);
	}

	static long getLastDownloadTime() {
		String time = RsSystemContext.getInstance().getSharedPreferences().getString("remoteConfigDownloadTimestamp", null);
		return DateUtils.parse(time);
	}

	/**
	 * Writes 0 as the attempt time, the value that shouldDownload() and the scheduler treat as no
	 * previous attempt.
	 */
	public static void resetAttemptTimestamp() {
		saveAttemptTimestamp(0L);
	}

	/**
	 * Schedule download tick.
	 */
	private void scheduleNextDownloadTick() {
		long now = DateUtils.now();
		long lastFetchTime = getLastAttemptTime();
		long delay;
		if (lastFetchTime != 0) {
			// Example: last attempt 20 minutes ago gives a delay of 40 minutes; an attempt 70
			// minutes ago gives a negative delay, replaced below by one minute.
			delay = lastFetchTime + downloadIntervalMs - now;
		} else {
			AppConfig.log("RemoteConfigController.scheduleNextDownloadTick(), lastFetchTime is null");
			delay = downloadIntervalMs;
		}
		if (debugMode) {
			delay = 30000L;
		}
		if (delay < 0) {
			delay = 60000L;
		}
		// The same timer is reused for every cycle; only its delay is changed before it is
		// restarted.
		scheduler.setDelay(delay);
		scheduler.start();
		scheduler.reset();
	}

	private void startDownloadTask() {
		RemoteConfigDownloadTask t = new RemoteConfigDownloadTask(this);
		t.start();
	}

	/**
	 * An unfinished previous fetch is reported as a non-fatal error, but a new download is still
	 * started.
	 */
	private void tickDownload() {
		AppConfig.debug("RemoteConfigController.tickDownload()");
		if (pendingDownloadTask != null) {
			Crashlytics.logException(new IllegalStateException("myPendingDownloadTask is not null"));
		}

		startDownloadTask();
	}

	public static boolean hasEverDownloaded() {
		return !DateUtils.isUnset(getLastDownloadTime());
	}

	/**
	 * commit() writes synchronously, so the value is on disk before the controller is notified.
	 */
	static void saveDownloadTimestamp(long value) {
		SharedPreferences prefs = RsSystemContext.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("remoteConfigDownloadTimestamp", DateUtils.format(value));
		editor.commit();
	}

	static void saveAttemptTimestamp(long value) {
		SharedPreferences prefs = RsSystemContext.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("remoteConfigDownloadAttemptTimestamp", DateUtils.format(value));
		editor.commit();
	}

	public FirebaseRemoteConfig getFirebaseConfig() {
		return firebaseConfig;
	}

	/**
	 * Subscription stores read a separate discount key; the value is a percentage, with 0 meaning
	 * no discount.
	 */
	public long getDiscountPercent() {
		String id = Host.getInstance().getModel().getConfigStore().isSubscription()
				? "subscription_discount_percent"
				: "discount_percent";
		return getLongValue(id);
	}

	/**
	 * Yields one key per month; Date.getMonth() is zero-based, so the third month of year Y gives
	 * "discountSale_2/Y".
	 */
	public String getDiscountSaleKey() {
		if (!hasDiscount()) return null;
		Date date = new Date();
		int month = date.getMonth();
		int year = date.getYear() + 1900;
		return "discountSale_" + month + "/" + year;
	}

	public boolean hasDiscount() {
		return getDiscountPercent() != 0;
	}

	/**
	 * Config value is "all" or a "|"-separated list matched by substring, so "rain|snow" allows a
	 * weatherId of "light_rain"; a null weatherId is allowed only by "all".
	 */
	public boolean isBackgroundWeatherAllowed(String weatherId) {
		String value = getStringValue("limit_background_weather");
		if (value == null) return false;
		if ("all".equals(value)) return true;
		if (weatherId == null) return false;
		String[] list = value.split("\\|");
		for(String item: list) {
			if (weatherId.contains(item)) return true;
		}
		return false;
	}

	/**
	 * Locked when the remote switch is on or when the installed version code is below the
	 * configured threshold.
	 */
	public boolean isInternetAccessLocked() {
		int versionCode = AndroidUtils.getVersionCode(Host.getInstance().getContext());
		long internetAccessLockBeforeVersionCode = firebaseConfig.getLong("internet_access_lock_before_version_code");
		return firebaseConfig.getBoolean("internet_access_lock") || versionCode < internetAccessLockBeforeVersionCode;
	}

	/**
	 * Example: a threshold of 26 forbids aggressive download on API 26 and above.
	 */
	public boolean isAggressiveDownloadForbidden() {
		long sdkInt = firebaseConfig.getLong("aggressive_background_download_forbidden_since_android_api");
		return Build.VERSION.SDK_INT >= sdkInt;
	}

	/**
	 * A download is due when no attempt is recorded, when more than an hour has passed since the
	 * last attempt, or always in debug mode.
	 */
	public boolean shouldDownload() {
		long now = DateUtils.now();
		long lastFetchTime = getLastAttemptTime();
		return lastFetchTime == 0 || now - lastFetchTime > downloadIntervalMs || debugMode;

	}

	public boolean isMandatoryUpdate() {
		return AndroidUtils.getVersionCode(RsSystemContext.getInstance().getContext()) < getLongValue("mandatory_version_code");
	}

	public boolean isReleaseUpdateRequired() {
		return AndroidUtils.getVersionCode(RsSystemContext.getInstance().getContext()) < getLongValue("release_version_code");
	}

	public long getLongValue(String key) {
		if(DebugFlags.logEnabled) {
		}
		long result = firebaseConfig.getLong(key);
		return result;
	}

	public String getStringValue(String key) {
		if (DebugFlags.logEnabled) {
		}
		String result = firebaseConfig.getString(key);
		// On the Huawei store the monthly SKU "unlimited_monthly" is replaced by
		// "unlimited_monthly_fixed"; other keys and stores pass through unchanged.
		if ("month_sku".equals(key) && "unlimited_monthly".equals(result) && StoreInfo.storeType == HostModel.StoreType.HUAWEI) {
			result = "unlimited_monthly_fixed";
		}
		return result;
	}

	/**
	 * The remote switch that stops recording the requests made during a session.
	 */
	public boolean isRequestLogDisabled() {
		return getBooleanValue("request_log_disabled");
	}

	public boolean getBooleanValue(String key) {
		if (DebugFlags.logEnabled) {
		}
		boolean result = firebaseConfig.getBoolean(key);
		return result;
	}

	/**
	 * If a download is due and none is pending, it starts now and onDownloadFinished does the
	 * scheduling; if one is already pending it returns, and that task's finish schedules instead,
	 * since the timer now exists.
	 */
	public void start() {
		AppConfig.debug("RemoteConfigController.start()");
		scheduler = new IdleTimer(60 * 60 * 1000, 1);
		scheduler.getTickSignal().add(tickListener);
		if (shouldDownload()) {
			if (pendingDownloadTask != null) {
				return;
			}
			startDownloadTask();
		}
		else {
			scheduleNextDownloadTick();
		}
	}

	/**
	 * Called for both success and failure; the scheduler is null until start() runs, so a download
	 * finishing earlier does not schedule a tick.
	 */
	public void onDownloadFinished(Task2 task) {
		pendingDownloadTask = null;
		if (task.isSuccess()) {
			onFetchSuccess();
		}

		if (scheduler != null) scheduleNextDownloadTick();
	}

	public void onFetchSuccess() {
		AppConfig.debug("Remote config download success");
		// Fetched values only become visible to the getters after activation, so listeners of
		// configUpdated see the new values.
		firebaseConfig.activateFetched();
		configUpdated.dispatch(null);
	}
}
