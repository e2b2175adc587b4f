/*
 * Hosts the app's single root fragment and passes lifecycle, configuration, key and back events on
 * through public signals. Before creation, a static flag decides whether this instance is a fresh
 * start or a duplicate to finish; an alarm intent keeps a duplicate alive and can turn the screen
 * on with a full wake lock. On TV the root fragment is the TV fragment. Elsewhere it is a one-time
 * location onboarding flow, which is swapped for MainFragment when it reports a result, or
 * MainFragment directly. Permission results go to the PermissionHelper first.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import app.core.AppConfig;
import app.core.DeviceFlags;
import app.core.RsSystemContext;
import app.core.platform.util.PermissionUtil;
import app.sprite.KeyEventWrapper;
import app.signal.Signal;

import rs.lib.util.Utils;

import ui.app.PermissionHelper;
import lib.android.ui.BaseActivity;

import base.core.platform.util.AndroidUtils;
import yo.activity.location.LocationOnboardingController;
import yo.app.R;
import yo.host.Host;
import yo.host.settings.HostPreferences;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.location.LocationManager;
import yo.tv.TvRootFragment;

public class MainActivity extends BaseActivity {

    /**
     * Shared by all instances and true while no live instance exists. It starts true so the first
     * activity counts as a fresh start. doBeforeCreate sets it false, and only the destroy of an
     * instance that was not rejected sets it back to true.
     */
    private static boolean ourIsDestroyed = true;
    static {
        // Runs once when the class loads, before any activity inflates vector resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public Signal<ConfigurationChangeEvent> configurationSignal = new Signal<>();
    public Signal pauseSignal = new Signal();
	public Signal resumeSignal = new Signal();
	public Signal<KeyEventWrapper> keyEventSignal = new Signal<>();
	/**
	 * Back that no screen part took: the activity is about to close.
	 */
	public Signal onBackPressedSignal = new Signal();
	/**
	 * Makes getGuideFragment return null once this instance is destroyed.
	 */
	private boolean isDestroyed;
	/**
	 * Marks an instance rejected in doBeforeCreate, so its destroy leaves ourIsDestroyed alone for
	 * the live instance.
	 */
	private boolean finishRequested;
	private PowerManager.WakeLock wakeLock;
	private LocationOnboardingController onboardingController;

	/**
	 * Starts true, so the first onResume dispatches resumeSignal.
	 */
	private boolean paused = true;
	private PermissionHelper permissionHelper;

	public MainActivity() {
		super(Host.getInstance().hostCallback, R.id.dock);
		this.permissionHelper = new PermissionHelper(this);
	}

    /**
     * Onboarding needs every condition: not seen before, fine location permission missing (always
     * treated as missing below API 23), device online, remote flag on, and no fixed home.
     */
    private Fragment createRootFragment() {
        if (DeviceFlags.isTv) {
            return new TvRootFragment();
        }
        RemoteConfigController remoteConfig = Host.getInstance().getSettings();
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		boolean onboarding = false;

		boolean seenOnboarding = HostPreferences.getBoolean("pref_location_onboarding_seen", false);
		if (!seenOnboarding && (Build.VERSION.SDK_INT < 23 || !PermissionUtil.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) &&
				AndroidUtils.isOnline() && remoteConfig.getBooleanValue("location_onboarding") && locationManager.getFixedHomeId() == null) {
			onboarding = true;
		}
		// Logged whether or not onboarding is chosen.
		if (!locationManager.isFixedHomeDefined() && Build.VERSION.SDK_INT >= 23 && RemoteConfigController.hasEverDownloaded()) {
			RsSystemContext.getInstance().getAnalytics().logEvent("onboarding_perms_rcd", new Bundle());
		}
		if (onboarding) {
			LocationOnboardingController onboardingController = new LocationOnboardingController(this);
			Utils.assertTrue(!onboardingController.isStarted(), "Already started");
			// When onboarding reports a result, MainFragment replaces it and the controller is
			// released.
			onboardingController.resultSignal.add(e -> {
				showDefaultFragment();
				disposeOnboarding();
			});
			Fragment fragment = onboardingController.createFirstFragment();
			this.onboardingController = onboardingController;
			// Marked seen before the flow starts, so it is offered at most once even if it never
			// finishes.
			HostPreferences.setBoolean("pref_location_onboarding_seen", true);
			onboardingController.start();
			return fragment;
		}
		return new MainFragment();
	}

	private void disposeOnboarding() {
		if (onboardingController != null) {
			onboardingController.dispose();
			onboardingController = null;
		}
	}

    /**
     * Casts the current fragment to YoFragment; callers check its type first.
     */
    private YoFragment getGuideFragment() {
        if (this.isDestroyed) return null;
        return (YoFragment) getCurrentFragment();
    }

	private void showDefaultFragment() {
		Fragment fragment = new MainFragment();
		setFragment(fragment);
	}

	public boolean isPaused() {
		return this.paused;
	}

	/**
	 * Wake lock is acquired when alarm is running
	 *
	 */
	public void releaseAlarmWakeLock() {
		AppConfig.log("MainActivity.releaseAlarmWakeLock()");
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		if (this.wakeLock.isHeld()) {
			this.wakeLock.release();
			this.wakeLock = null;
		}
	}

    @Override
    protected void doBeforeCreate(Bundle savedInstanceState) {
        if (DeviceFlags.isTv) {
            setTheme(R.style.YoTvTheme);
        }

		boolean isTaskRoot = isTaskRoot();
		boolean isBroughtToFront = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;

		// Hard restart only when we are task root or were not brought to front
		boolean checkDestroyed = ourIsDestroyed && (isTaskRoot || !isBroughtToFront);
		String message = String.format("isTaskRoot=%b,isBroughtToFront=%b,ourIsDestroyed=%b", isTaskRoot, isBroughtToFront, ourIsDestroyed);
		if (BaseActivity.debugEnabled) AppConfig.log("MainActivity.doBeforeCreate() " + message);

		boolean isAlarm = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(getIntent().getAction());
		// A duplicate is always flagged as finish-requested, even when it stays open for an alarm,
		// so its later destroy does not reset the static flag.
		if (!checkDestroyed) {
			finishRequested = true;
			if (!isAlarm) {
				// an alarm intent keeps the activity alive
				finish();
			}
		} else {
			ourIsDestroyed = false;
			// Only a fresh instance turns the screen on for an alarm.
			if (isAlarm) {
				acquireAlarmWakeLock();
			}
		}
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		setContentView(R.layout.main_activity);
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		Fragment fragment = createRootFragment();
		AppConfig.logInfo("MainActivity", "doCreateFragment: %s", fragment);
		return fragment;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppConfig.log("MainActivity.onActivityResult(), requestCode=" + requestCode);
	}

	@Override
	public void onBackPressed() {
		// Back is offered in order to onboarding, then MainFragment. If still unhandled, a paused
		// activity finishes at once; otherwise the signal fires before default handling.
		if(onboardingController != null && onboardingController.handleBackPressed()) {
			return;
		}
		if (getCurrentFragment() == null) {
			return;
		}
		if (getCurrentFragment() instanceof MainFragment && getGuideFragment().handleBackPressed()) {
			return;
		}
		if (this.paused) {
			finish();
			return;
		}
		onBackPressedSignal.dispatch(null);
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configurationSignal.dispatch(new ConfigurationChangeEvent(newConfig));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		AppConfig.log("onKeyDown, keyCode=" + keyCode + ", event=" + event);
		keyEventSignal.dispatch(new KeyEventWrapper(event, event.getDownTime()));
        return super.onKeyDown(keyCode, event);
	}

	/**
	 * From documentation:
	 * This method is called for us to handle the given intent that has opened this activity
	 * when it is already running. The intent that started this activity is still available
	 * with getIntent().
	 * @param intent The intent that was received.
	 */
	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		if (getCurrentFragment() == null) return;
		if (!(getCurrentFragment() instanceof YoFragment)) return;
		if (getGuideFragment().getActivity() == null) return;
		getGuideFragment().handleIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.paused = true;
        this.pauseSignal.dispatch(null);
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
        if (getCurrentFragment() == null) return;
        if (!(getCurrentFragment() instanceof YoFragment)) return;
        getGuideFragment().refresh();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(permissionHelper.handlesRequest(requestCode)) {
			permissionHelper.handleResult(requestCode, permissions, grantResults);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AppConfig.log("MainActivity.onRestart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A repeated onResume without an onPause in between dispatches nothing.
		if (!this.paused) return;
		this.paused = false;
        this.resumeSignal.dispatch(null);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
        if (getCurrentFragment() == null) return;
        if (!(getCurrentFragment() instanceof YoFragment)) return;
        getGuideFragment().onVisibilityChange(hasFocus);
	}

	@Override
    protected void doDestroy() {
		AppConfig.log("MainActivity.doDestroy()");
		this.isDestroyed = true;
        // A rejected duplicate must not mark the static state as destroyed while the real instance
        // is alive.
        if (!this.finishRequested) {
        	ourIsDestroyed = true;
        }
		disposeOnboarding();
		// Releases an alarm lock still held when the activity goes away.
		if (this.wakeLock != null && this.wakeLock.isHeld()) {
			this.wakeLock.release();
			this.wakeLock = null;
		}
	}

	/**
	 * Wake lock is acquired when alarm is running
	 *
	 */
	public void acquireAlarmWakeLock() {
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		PowerManager powerManager =(PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		AppConfig.log("MainActivity.acquireWakeLock(): creating wake lock ...");
		// Asserts that no lock exists yet. FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the
		// screen on; the tag is the class name.
		Utils.assertNull(this.wakeLock, "Ouch!");
		this.wakeLock = powerManager.newWakeLock(
				android.os.PowerManager.FULL_WAKE_LOCK |
						android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP, MainActivity.class.getSimpleName());

		if(!this.wakeLock.isHeld()) {
			this.wakeLock.acquire();
		}
	}

	public LocationOnboardingController getOnboardingController() {
		return onboardingController;
	}

	public PermissionHelper getPermissionHelper() {
		return permissionHelper;
	}

	/**
	 * True while the lock object exists. releaseAlarmWakeLock nulls it only if it was held.
	 */
	public boolean hasWakeLock() {
		return wakeLock != null;
	}

}
