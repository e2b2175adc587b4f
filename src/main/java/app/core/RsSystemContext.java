/*
 * Process-wide singleton that holds the Android Context, a main-looper Handler, a dispatcher for
 * that Handler and Firebase Analytics. Callers must run initialize once before getInstance, which
 * throws until then. The static block loads the native library when the class initializes and
 * records any failure. getTimeProvider returns a custom provider when one is set, or else a lazily
 * created default, and setTimeProvider notifies listeners.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.thread.HandlerThreadController;
import app.signal.Signal;
import support.core.AnalyticsTracker;
import app.core.support.thread.DispatchQueueRegistry;
import s.a.i0.time.TimeFormat;
import rs.lib.time.TimeFormats;

// RsSystemContext is a singleton
public class RsSystemContext {
	/**
	 * Set to true when System.loadLibrary("rslib") fails in the static block; that block runs only
	 * once, when the class is initialized.
	 */
	public static boolean nativeLoadFailed;
	public static String libraryTag;
	public HandlerThreadController dispatcher;
	private static RsSystemContext instance;
	private FirebaseAnalytics analytics;
	public Signal listeners = new Signal();
	private Context context;
	private Handler handler;
	private TimeFormat defaultTimeProvider;
	private TimeFormat customTimeProvider;

	static {
		try {
			System.loadLibrary("rslib");
		} catch (UnsatisfiedLinkError ignored) {
			nativeLoadFailed = true;
		}
	}

	/**
	 * A second call logs an error and keeps the first instance, so the first context stays in use.
	 */
	public static void initialize(Context context) {
		if (RsSystemContext.instance != null) {
			AppConfig.error("RsSystemContext() called for the second time");
			return;
		}
		
		RsSystemContext.instance = new RsSystemContext(context);
	}

	public static RsSystemContext getInstance() {
		if (RsSystemContext.instance == null) {
			throw new RuntimeException("RsSystemContext is not initialized. Call RsSystemContext.initialize(Context) in main Activity.onCreate()");
		}
		return RsSystemContext.instance;
	}

	public static boolean isInitialized() {
		return RsSystemContext.instance != null;
	}

	private RsSystemContext(Context importedContext) {
		if (importedContext == null) {
			throw new RuntimeException("context is null");
		}
		this.context = importedContext;

		this.handler = new Handler(this.context.getMainLooper());
		// The thread running the constructor is captured here and registered for the dispatcher.
		Thread uiThread = Thread.currentThread(); // The constructor is called on UI thread
		this.dispatcher = new HandlerThreadController(this.handler);
		DispatchQueueRegistry.register(this.dispatcher, uiThread);

		// Analytics is obtained before AnalyticsTracker.initialize, which is given this instance.
		this.analytics = FirebaseAnalytics.getInstance(this.context);
		AnalyticsTracker.initialize(this.analytics);
		DeviceFlags.initialize(this.context);
	}

	public AssetManager getAssets() {
		return this.context.getAssets();
	}

	public Context getContext() {
		return this.context;
	}

	public FirebaseAnalytics getAnalytics() {
		return this.analytics;
	}

	public Handler getHandler() {
		return this.handler;
	}

	/**
	 * Looks up the default preferences from the stored context on every call.
	 */
	public SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this.getContext());
	}

	public TimeFormat getTimeProvider() {
		if (this.customTimeProvider != null) {
			return this.customTimeProvider;
		}

		// The default is created on the first request without a custom provider, then cached.
		if (this.defaultTimeProvider == null) {
			this.defaultTimeProvider = TimeFormats.createDefault();
		}

		return this.defaultTimeProvider;
	}

	public boolean isNetworkAvailable() {
		// Uses the singleton's context, which matches this.context once initialization has run.
		ConnectivityManager cm =
				(ConnectivityManager) RsSystemContext.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which gives false
		// here.
		return activeNetwork != null && activeNetwork.isConnected();

	}

	public boolean isUiThread() {
		return this.dispatcher.isOnThread();
	}

	public void setTimeProvider(TimeFormat timeProvider) {
		this.customTimeProvider = timeProvider;
		// Passing null clears the override, so getTimeProvider falls back to the default;
		// listeners receive null and must read the provider again.
		this.listeners.dispatch(null); // notify listeners
	}

	public void assertUiThread() {
		if (!this.dispatcher.isOnThread()) {
			// Throws off the dispatcher's thread, for work that must run on the UI thread.
			throw new IllegalThreadStateException();
		}
	}

	/**
	 * The name of an app resource found missing at start, or null.
	 */
	public static String missingResource;
}
