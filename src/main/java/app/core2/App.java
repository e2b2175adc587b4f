/*
 * Runs the startup and lifetime of the animated landscape screen. A preload CompositeTask collects
 * host loading, surface creation, location resolution, the UI atlas, stage textures and the first
 * landscape. When all of them finish, afterPreload wires the loaded stage into the canvas and
 * initContent starts ads, listeners and the wait-screen fade. Work moves between the UI dispatcher
 * and the StageView's GL thread controller, and most posted callbacks check disposing first
 * because dispose() may run in between. The preloading flag blocks content start/stop and
 * selection calls until preload ends. After that, syncLocation, atomicSelectLocation and
 * atomicSelectLandscape keep the stage in step with the location manager's selection.
 */
package app.core2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Map;

import rs.lib.gl.atlas.AtlasTask;
import rs.lib.gl.texture.ThemeAtlas;
import rs.lib.time.Moment;
import rs.lib.util.Utils;

import app.core2.controller.AppController;
import app.core2.map.MapController;
import app.location.LocationSession;
import app.core2.stage.StageHolder;
import app.debug.TimeSyncController;
import app.core2.view.StageLoader;
import app.core2.view.StageView;
import app.lib.gl.GlThreadContext;
import app.core.AppException;
import app.core.AppConfig;
import app.core.DeviceFlags;
import app.core.RsSystemContext;
import app.core.platform.util.PermissionUtil;
import app.task.CallbackTask;
import app.image.ImageCache;
import app.image.PixelBuffer;
import support.core.DensityBuckets;
import support.core.DebugFlags;
import engine.core.flags.CoreFlags;
import yo.host.model.StoreInfo;
import engine.display.DisplayObject;
import engine.display.Stage;
import app.event.Event;
import app.event.Listener;
import s.a.download.DownloadsMonitor;
import task.CompositeTask;
import task.Task2;
import task.TaskEvent;
import s.a.i0.time.DateUtils;
import s.a.i0.time.IdleTimer;
import app.core.engine.view.camera.Density;
import engine.lib.core.ui.text.FontStyles;
import app.sprite.Renderer;
import app.sprite.TextureLoadTask;
import rs.lib.gl.ui.RsThemeImpl;
import app.res.ui.UiAssets;
import app.signal.DataEvent;
import app.signal.Signal;
import app.core.sound.SoundManager;
import rs.lib.util.StringUtil;
import app.thread.ThreadControllerBase;
import app.core.support.thread.ThreadController;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import yo.activity.ImmediateTask;
import yo.activity.SilentTask;
import yo.activity.ActivityIntentInput;
import yo.activity.StubController;
import yo.app.view.ads.BannerController;
import yo.app.view.ads.InterstitialController;
import yo.app.view.ads.InterstitialOwner;
import yo.host.Host;
import yo.host.HostPermissions;
import yo.host.RandomLandscape;
import yo.host.AppState;
import yo.host.UiResourceLoadTask;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.controller.DisplayController;
import yo.host.controller.SelectLocationTask;
import yo.host.location.GeoLocationRequestTask;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.host.model.HostModel;
import yo.host.model.options.AdPreferences;
import yo.host.settings.HostPreferences;
import yo.host.model.options.LaunchSettings;
import yo.host.ui.FontStyleProvider;
import yo.host.ui.StageHost;
import yo.host.ui.WaitScreenController;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.ui.screen.wait.ProgressWaitPage;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.repository.Options;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

/**
 * The code relies on this call order: the constructor, then onCreate (which creates the
 * SoundManager that onHostReady may hook to the stage view), then requestPreload with the
 * container, then onStart/resume/pause/onStop in any order, and dispose last. Subclasses supply
 * permission handling and onContentReady, and may override onPreloadStart.
 */
@SuppressLint("RtlHardcoded")
public abstract class App {
	/**
	 * In this class it only gates log lines.
	 */
	public static boolean isDebug;
	/**
	 * When true, the first refreshWeather call also starts a self-repeating reload of the current
	 * weather on the GL thread.
	 */
	public static boolean weatherRefreshEnabled;

	protected Fragment fragment;

	public Signal contentReadySignal = new Signal();
	public Signal hostReadySignal = new Signal();
	public Signal interstitialCloseSignal = new Signal();
	public Signal landscapeLoadedSignal = new Signal();
	public Signal startSignal = new Signal();
	public Signal stopSignal = new Signal();
	public Signal resumeSignal = new Signal();
	public Signal pauseSignal = new Signal();
	public Signal nativeWindowOpenSignal = new Signal();
	public Signal nativeWindowClosedSignal = new Signal();
	public Signal spareSignal = new Signal();
	public Signal shutdownSignal = new Signal();
	/**
	 * Read in onHostReady (locationId, homeRequested) and in afterStageReady (date and time, where
	 * 0 means not given).
	 */
	public ActivityIntentInput startupParams = new ActivityIntentInput();
	/**
	 * Set only when the UI atlas fails to load for a reason other than out of memory;
	 * landscapeLoadedSignal is then dispatched without content, so listeners can look here.
	 */
	public AppException startupError = null;
	public Signal resetToHomeSignal = new Signal();
	/**
	 * The HUD asks for the location search (its location button or search hint was tapped);
	 * dispatched on the GL thread.
	 */
	public Signal searchRequestSignal = new Signal();
	private final String appId;
	protected Context context;
	private ViewGroup container;
	private CompositeTask preloadTask;
	private CompositeTask glPreloadTask;
	private UiResourceLoadTask uiPreloadTask;
	public AtlasTask tutorialTask;
	/**
	 * Defaults to 1. Role 1 allows the interstitial and post-splash ads, role 2 forces "#home"
	 * when a location is selected, and role 3 allows the IP-based fallback for the first location.
	 */
	private int role = 1;
	private boolean contentStarted = false;
	private boolean disposing = false;
	private StageHost stageHost;
	private CallbackTask surfaceCreatedTask;
	/**
	 * True from requestPreload until afterPreload. While it is set, onStart/onStop leave the
	 * content alone, resume skips syncLocation, and the selection methods throw.
	 */
	private boolean preloading = false;
	/**
	 * Both flags start true, so the first onStart and resume do not log the "already" warnings.
	 * stopContent's late UI step also checks paused.
	 */
	protected boolean stopped = true;
	protected boolean paused = true;
	/**
	 * Counts open native windows. Each increment requests landscape sleep and each decrement
	 * requests wake.
	 */
	protected int nativeWindowCount = 0;
	private AuxController auxController;
	private DisplayController displayController;
	/**
	 * Written by onLocationKnown on the UI side and read later by glOnLocationKnown and by the
	 * progress pages.
	 */
	private String pendingLocationId;
	/**
	 * The landscape for pendingLocationId after "#random" has been resolved; glPreloadContent
	 * loads it.
	 */
	private String preloadLandscapeId;
	private StageHolder stageHolder;
	private AppController landscapeController;
	private LandscapeLoadTask landscapeLoadTask;
	private YoStageLandscapeSelectTask landscapeSelectTask;
	private SelectLocationTask selectLocationTask;
	private IdleTimer idleTimer;
	private IdleTimer resetTimer;
	private TimeSyncController tickHandler;
	private SoundManager soundManager;
	private LocationSession model;
	private GlThreadContext glThread;
	private boolean hostReady;
	private ImmediateTask gdprTask;
	private StubController gdprController;
	protected SilentTask postSplashTask;
	private BannerController bannerController;
	private InterstitialController interstitialController;
	private InterstitialOwner interstitialOwner;
	private CallbackTask preloadWatcher;
	private CallbackTask loadLandscapeWatcher;
	/**
	 * True while the first home location is still being auto-detected. onStart does not restart
	 * the launch watchdog then, because the wait may include a permission dialog.
	 */
	private boolean firstLocationMissing = false;
	private CallbackTask firstLocationPermissionTask;
	private CallbackTask locationKnownTask;
	/**
	 * glOnLocationKnown can be reached both from the surface listener and from onLocationKnown's
	 * GL post, so this flag lets only the first call through.
	 */
	private boolean locationKnownCalled;
	private IdleTimer launchWatchdog;
	private MapController mapController;
	private Runnable weatherRefresher;

	private Task2.FinishCallback gdprFinishListener = new Task2.FinishCallback() {
		@Override
		public void onFinish(TaskEvent e) {
			// The controller is null after dispose() has stopped it, so a late finish does
			// nothing.
			if (gdprController == null) return;

			// The elapsed time is logged in seconds: a task started 2500 ms ago logs
			// "gdprTaskSec=2.5".
			long ms = DateUtils.currentTimeMs() - gdprTask.getStartMs();
			AppConfig.log("gdprTaskSec=" + ms / 1000f);

			afterGdpr();

			gdprController.attachTask(gdprTask);
		}
	};

	/**
	 * Fires once preloadTask and every task added to it have finished. That includes host load,
	 * surface, location watchers, GL preload and the optional post-splash task.
	 */
	private Task2.FinishCallback preloadFinishListener = new Task2.FinishCallback() {
		@Override
		public void onFinish(TaskEvent e) {
			if (isDebug) {
				AppConfig.log("App.onPreloadFinish()");
			}
			if (e.getTask().isCancelled()) {
				if (isDebug) {
					AppConfig.log("App.onPreloadFinish(), cancelled");
				}
				return;
			}

			// A dispose that does not cancel the task in time still ends the flow here.
			if (disposing) return;

			// A missing UI atlas ends startup. Out of memory is rethrown as the original
			// OutOfMemoryError taken from the error's cause, after the density name is recorded.
			// Any other failure becomes startupError, and landscapeLoadedSignal is dispatched
			// without content.
			if (uiPreloadTask != null && uiPreloadTask.getLoadTask().getAtlas() == null) {
				AppException error = uiPreloadTask.getLoadTask().getError();
				if ("outOfMemory".equals(error.getId())) {
					Crashlytics.setString("source", "UiAtlas load error");
					Crashlytics.setString("uiDpiId", DensityBuckets.INSTANCE.getDensityNames()[DeviceFlags.dpiId]);
					throw (OutOfMemoryError)error.getCause();
				}
				startupError = new AppException("error", "" + uiPreloadTask.dpiId);
				startupError.setDetails("uiAtlas load error, error=" + error + ", dpiId=" + uiPreloadTask.dpiId);
				landscapeLoadedSignal.dispatch(null);
				return;
			}
			// The rest of startup touches GL objects, so it continues on the GL thread.
			getThreadController().postTask(() -> {
				if (disposing) return;

				afterPreload();
			});
		}
	};

	/**
	 * Runs once, on the GL thread, when the stage view's surface is first created. It creates the
	 * GL-side preload work and the LocationSession. The listener removes itself first so that a second
	 * surface creation cannot build the model twice.
	 */
	private Listener<Event> glSurfaceListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (isDebug) {
				AppConfig.log("App.onGLSurfaceCreated()");
			}

			stageHolder.stageView.onSurfaceCreated.remove(glSurfaceListener);

			// locationKnownTask is started at once but only marked done in glPreloadContent. This
			// keeps glPreloadTask, and so preloadTask, open until content loading has begun.
			glPreloadTask = new CompositeTask();
			glPreloadTask.setName("App.myGlPreloadTask");

			locationKnownTask = new CallbackTask();
			locationKnownTask.setName("App.myLocationKnownTask");
			glPreloadTask.add(locationKnownTask);
			locationKnownTask.start();

			preloadTask.add(glPreloadTask);

			// surfaceCreatedTask is cleared once it is done. Seeing null here means the surface
			// was created again, and the model must not be rebuilt.
			if (surfaceCreatedTask == null) {
				AppConfig.warn("App.onGLSurfaceCreated() called for the second time");
				return;
			}

			// The model is created exactly once, here on the GL thread. getModel() returns null
			// before this point.
			if (model != null) {
				throw new RuntimeException("myModel is already created");
			}
			model = new LocationSession(appId);
			model.getMomentModel().day.setDebugSeasonId(Host.getInstance().debugSeasonId);
			model.getMomentModel().weatherController.setDebugWeather(Host.getInstance().debugWeather);
			model.setAutoUpdate(true);

			// TimeSyncController needs the model, so it is created after it. The GL thread context
			// wraps the current thread, which is the GL thread.
			tickHandler = new TimeSyncController(App.this);

			glThread = GlThreadContext.create(Thread.currentThread());

			// The detected density bucket is stored in DeviceFlags and given to the camera before
			// any UI resources are chosen.
			stageHolder.getStage().getCamera().setDpiId(DeviceFlags.dpiId = DeviceFlags.detectDpiId(context));

			// The wait screen is the first thing on the stage, so something is drawn while the
			// rest loads. Its controller is shared with the landscape controller.
			WaitScreenController waitController = new WaitScreenController(getStageHolder().getRenderer());
			waitController.name = "WaitScreenController.App";
			landscapeController.setWaitScreenController(waitController);
			WaitScreen wait = waitController.getScreen();
			Stage stage = getStageHolder().getStage();
			stage.name = "App stage";
			stage.addChild(wait);
			wait.setVisible(true);
			stageHolder.waitScreen = wait;
			waitController.start();

			// The UI atlas load is added as a successive child. Its own finish callback applies
			// the atlas on the GL thread while the remaining preload continues.
			uiPreloadTask = createUiPreloadTask();
			uiPreloadTask.onFinishCallback = uiPreloadFinishListener;
			glPreloadTask.add(uiPreloadTask, true, "successive");

			stage.setBackgroundColor(1146545);

			// If the location was resolved before the surface existed, onLocationKnown had no GL
			// thread to post to, so loading is started from here.
			if (pendingLocationId != null) {
				glOnLocationKnown();
			}

			// surfaceCreatedTask is created and added on the UI side, so it is completed there
			// too. The null check covers a second surface callback that has already cleared it.
			RsSystemContext.getInstance().dispatcher.post(() -> {
				if (surfaceCreatedTask == null) {
					AppConfig.warn("App.onGLSurfaceCreated() called for the second time");
					return null;
				}

				if (disposing) return null;

				surfaceCreatedTask.done();
				surfaceCreatedTask = null;
				return null;
			});
		}
	};

	/**
	 * Used as the completion action for both the post-splash task and the interstitial, so the
	 * wait screen fades only after the ad closes.
	 */
	private Runnable onInterstitialClosed = () -> {
		fadeOutWaitScreen();
	};

	/**
	 * Completes the download of a startup location id. The listener removes itself, so it runs
	 * once. On failure or cancel it continues with whatever the manager already has selected. On
	 * success it selects the downloaded id before continuing.
	 */
	private Listener<Event> locationDownloadListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			LocationInfoDownloadTask task = (LocationInfoDownloadTask)((TaskEvent)e).getTask();
			LocationManager locMan = Host.getInstance().getModel().getLocationManager();
			task.onFinishSignal.remove(this);
			if (task.isCancelled() || task.getError() != null) {
				String locationId = locMan.getSelectedId();
				onLocationKnown(locationId);
				return;
			}
			String locationId = task.getInfo().getId();
			locMan.selectLocation(locationId);
			onLocationKnown(locationId);
		}
	};

	/**
	 * After the geolocation request finishes, geolocation is enabled in the manager only when a
	 * provider exists and fine location permission is granted. The result, possibly null, becomes
	 * the first location.
	 */
	Listener geoDetectListener = (Listener<Event>)e -> {
		GeoLocationRequestTask task = (GeoLocationRequestTask)((TaskEvent)e).getTask();
		AppConfig.log("onGeoLocationAutoDetectFinish()");
		if (PermissionUtil.hasLocationProvider(getContext()) && PermissionUtil.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
			Host.getInstance().getModel().getLocationManager().setGeoLocationEnabled(true);
		}
		onFirstLocationKnown(task.locationInfo);
	};

	/**
	 * Called when "#home" is selected but no fixed home exists. An IP lookup is started only if
	 * there is no IP result yet and none is pending. A detection task, if one can be built, joins
	 * preloadTask so startup waits for it. Otherwise startup continues at once with no location
	 * info.
	 */
	private void onFirstLocationMissing() {
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		AppConfig.log("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + locationManager.getIpLocationInfo());
		if (locationManager.getIpLocationInfo() == null && !locationManager.isIpLocationDetectTaskPending()) {
			locationManager.startIpLocationDetectTask();
		}

		firstLocationMissing = true;
		Task2 task = createLocationAutoDetectTask();

		if (task == null) {
			onFirstLocationKnown(null);
		} else {
			preloadTask.add(task, true);
		}
	}

	/**
	 * The IP lookup's info, even if null, becomes the first location.
	 */
	Listener ipDetectListener = (Listener<Event>)e -> {
		LocationInfoDownloadTask task = (LocationInfoDownloadTask)((TaskEvent)e).getTask();
		onFirstLocationKnown(task.getInfo());
	};

	/**
	 * Applies the UI atlas only on success, and only while a GL thread controller exists and the
	 * app is not disposing.
	 */
	private Task2.FinishCallback uiPreloadFinishListener = e -> {
		Task2 task = e.getTask();

		if (isDisposing()) return;
		if (getThreadController() == null) return;

		if (task.isCancelled() || task.getError() != null) {
			return;
		}

		glOnUiPreloadFinish();
	};

	/**
	 * Only home or info changes resync. While a select task is in flight its finish listener
	 * updates the manager, so no extra sync is queued.
	 */
	private Listener<Event> locationDeltaListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (disposing) return;

			LocationDelta delta = (LocationDelta)((DataEvent)event).data;
			if (delta.home || delta.info) {
				if (selectLocationTask == null) {
					RsSystemContext.getInstance().dispatcher.postTask(new support.core.Task2() {
						@Override
						public void run() {
							if (disposing) return;
							syncLocation(false);
						}
					});
				}
			}
		}
	};

	/**
	 * Display options are reapplied on every options change.
	 */
	private Listener optionsChangeListener = (Listener<Event>)e -> {
		applyDisplayOptions();
	};

	private WaitScreen.FinishCallback waitFinishCallback = finished -> {
		onWaitScreenFinish();
	};

	/**
	 * A config store change can alter the remaining weather days, so the limit is updated and the
	 * canvas redrawn.
	 */
	private Listener weatherUpdateListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (disposing) return;

			onLicenseChange();
		}
	};

	/**
	 * Completes a location switch made by atomicSelectLocation.
	 */
	private Task2.FinishCallback selectLocationFinishListener = new Task2.FinishCallback() {
		@Override
		public void onFinish(TaskEvent e) {
			SelectLocationTask task = (SelectLocationTask)e.getTask();

			// The field is cleared only when it still holds this task, so a newer task that
			// replaced it is kept.
			if (task == selectLocationTask) selectLocationTask = null;

			if (task.isCancelled() || task.getError() != null) {
				return;
			}

			getThreadController().flush();

			String locationId = task.getLocationId();
			RsSystemContext.getInstance().dispatcher.runOrPost(new Function0<Unit>() {
				@Override
				public Unit invoke() {
					LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
					// The second argument is true only for "#home". After apply(), the resulting
					// change event reaches locationDeltaListener.
					locationManager.selectLocation(locationId, "#home".equals(locationId));
					locationManager.apply();
					return null;
				}
			});
		}
	};

	/**
	 * Runs while a "#random" landscape is selected and the app is not paused. Each switch resyncs
	 * so the stage loads the newly chosen landscape.
	 */
	private final Listener<Event> landscapeChangeListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			AppConfig.log("onRandomLandscapeChange(), currentId=" + Host.getInstance().getAppState().getRandomLandscape().getCurrentId());
			syncLocation(false);
		}
	};

	private Listener shakeListener = (Listener<Event>)event -> {
		AppConfig.log("onShake()");
		getThreadController().postTask(() -> {
			if (isDisposing()) return;
		});
	};

	/**
	 * When the idle timer ticks, the time shown is returned to now on the GL thread.
	 */
	private Listener idleTimeoutListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (getThreadController() == null) {
				return;
			}
			getThreadController().postTask(() -> {
				tickHandler.returnToNow();
			});
		}
	};

	/**
	 * When the reset timer ticks, listeners are told first, then "#home" is selected on the GL
	 * thread.
	 */
	private Listener resetTimeoutListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			AppConfig.log("onResetToHomeTick");
			resetToHomeSignal.dispatch(null);

			if (getThreadController() == null) {
				return;
			}
			getThreadController().postTask(() -> {
				atomicSelectLocation("#home", false);
			});
		}
	};

	/**
	 * Stores the id and context and starts the launch watchdog. A single tick of the watchdog
	 * means startup stalled: the listener removes itself and, unless debug flags are on or the
	 * device matches the listed manufacturer or model strings, reports a "Launch stuck" exception
	 * with the launch count and the GL preload state.
	 */
	public App(Context context, String id) {
		new Listener<Event>() {
			@Override
			public void onEvent(Event event) {
				if (disposing) return;

				getThreadController().postTask(() -> {
					getStageHolder().canvas.invalidate();
				});
			}
		};
		appId = id;
		launchWatchdog = new IdleTimer(60000, 1);
		launchWatchdog.getTickSignal().add(new Listener<Event>() {
			@Override
			public void onEvent(Event e) {
				launchWatchdog.getTickSignal().remove(this);

				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				boolean isAntivirus = "TrendMicro".equals(manufacturer) || "vivo X9".equals(model);
				if (!isAntivirus && !DebugFlags.enabled) {
					Crashlytics.setLong("launch count", HostPreferences.getLaunchCount());
					Crashlytics.setString("myGlPreloadTask", glPreloadTask != null ? glPreloadTask.toString() : "null");
					Crashlytics.logException(new IllegalStateException("Launch stuck"));
				}
			}
		});
		launchWatchdog.start();
		this.context = context;
		System.currentTimeMillis();
	}

	public abstract void requestPermissions(String[] perms, PermissionCallback callback);

	public abstract void handleRequestCode(int requestCode);

	public abstract void checkPermissions(PermissionCallback callback);

	/**
	 * Copies the config store's remaining day count into the weather controller. It runs once in
	 * afterPreload and again on each config change.
	 */
	private void updateWeatherDaysLimit() {
		LocationSession model = getModel();
		HostModel hostModel = Host.getInstance().getModel();
		model.getMomentModel().weatherController.setLimitedDaysCount(hostModel.getConfigStore().getRemainingDays());
	}

	private void applyDisplayOptions() {
		displayController.setEnabled(HostPreferences.isShakeEnabled());
	}

	/**
	 * Resumes rendering and the stage view right away, and stops the idle and reset timers. The
	 * controller wake and model auto-update are posted to the GL thread, where those objects live.
	 */
	private void startContent() {
		if (isDebug) {
			AppConfig.log("App.startContent()");
		}
		displayController.setActive(true);

		stopIdleTimer();
		stopResetToHomeTimer();

		((Renderer)getStageHolder().canvas.getStage().getRenderer()).setPaused(false);

		getStageHolder().stageView.onResume();

		getThreadController().postTask(() -> {
			if (disposing) return;

			landscapeController.requestWake();

			model.setAutoUpdate(true);
		});
	}

	/**
	 * Requests sleep and turns off auto-update on the GL thread first. Only then are the view and
	 * renderer paused back on the UI side.
	 */
	private void stopContent() {
		if (isDebug) {
			AppConfig.log("App.stopContent()");
		}
		displayController.setActive(false);

		getThreadController().postTask(() -> {
			if (disposing) return;

			if (isDebug) {
				AppConfig.log("App.stopContent(), before myController.requestSleep()");
			}

			landscapeController.requestSleep();

			model.setAutoUpdate(false);

			RsSystemContext.getInstance().dispatcher.postTask(() -> {
				if (disposing) return;
				// If resume() ran in between, paused is false and the view stays running.
				if (!paused) return;

				getStageHolder().stageView.onPause();
				((Renderer)getStageHolder().canvas.getStage().getRenderer()).setPaused(true);
			});
		});
	}

	/**
	 * The close signal is sent on the UI dispatcher, whatever thread finished the fade.
	 */
	private void onWaitScreenFinish() {
		RsSystemContext.getInstance().dispatcher.post(() -> {
			if (disposing) return null;

			interstitialCloseSignal.dispatch(null);
			return null;
		});
	}

	/**
	 * Runs on the GL thread after the whole preload has finished. It hands the loaded stage and
	 * landscape to the canvas and controller, then calls afterStageReady.
	 */
	private void afterPreload() {
		// The watchdog is stopped even on this early exit, so a disposed app cannot report a stuck
		// launch.
		if (disposing) {
			launchWatchdog.stop();
			return;
		}

		preloading = false;
		// Whether the task was cancelled is read before dispose. The task is detached and cleared
		// so later code never sees a finished preload.
		boolean cancelled = preloadTask.isCancelled();
		preloadTask.onFinishCallback = null;
		preloadTask.dispose();
		preloadTask = null;

		if (cancelled) {
			if(isDebug) {
				AppConfig.log("App.afterPreload(), isPreloadCancelled");
			}
			return;
		}

		// onStop during preload skipped stopContent, so it is applied now.
		if (stopped) {
			stopContent();
		}

		// The sky atlas and the overcast texture come from the texture load in glPreloadContent.
		// If either is missing, startup cannot continue and an exception is thrown with the load
		// error.
		AtlasTask skyAtlasTask = stageHost.getStage().getTextureController().skyAtlasTask;
		if (skyAtlasTask.getAtlas() == null) {
			throw new RuntimeException("skyAtlas is null, task.error=" + skyAtlasTask.getError() + ", skyAtlasTask.cancelled=" + skyAtlasTask.isCancelled());
		}

		// The canvas is created only now, and it displays the stage built by StageLoader.
		stageHolder.createCanvas();
		stageHolder.canvas.yoStage = stageHost.getStage();

		TextureLoadTask texture = stageHost.getStage().getTextureController().overcastTextureTask;
		if (texture.getTexture() == null) {
			throw new RuntimeException("Overcast texture missing, error=" + texture.getError());
		}

		HostModel hostModel = Host.getInstance().getModel();
		updateWeatherDaysLimit();
		hostModel.getConfigStore().changeEvent.add(weatherUpdateListener);

		stageHost.start();

		// The first landscape load was part of glPreloadTask, so it must have finished. The
		// landscape is handed to the controller and the load task is released.
		if (landscapeLoadTask.isRunning()) {
			throw new IllegalStateException("landscapeTask is still running");
		}

		Landscape landscape = landscapeLoadTask.landscape;
		if (landscape == null) {
			throw new RuntimeException("landscape missing, landscapeId=" + landscapeLoadTask.landscapeId);
		}

		if (landscape.info == null) {
			throw new IllegalStateException("landscape.info is null, landscape=" + landscape + ", landscape.isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialised()=" + landscape.isInitialised());
		}

		landscapeLoadTask.dispose();
		landscapeLoadTask = null;
		landscapeController.setLandscape(landscape);

		afterStageReady();
	}

	/**
	 * Builds a composite in which an optional permission wait comes first. After it, the
	 * geolocation request runs with the cache allowed and a 5000 ms timeout.
	 */
	private Task2 createGeoLocationDetectTask() {
		CompositeTask task = new CompositeTask();
		task.setName("GeoLocation auto-detect composite");

		// A permission step is needed only when the location onboarding preference is unset and
		// the platform needs runtime permissions.
		boolean requirePermission = !HostPreferences.getBoolean("pref_location_onboarding_seen", false) && PermissionUtil.needsRuntimePermissions;

		if (requirePermission) {
			firstLocationPermissionTask = new CallbackTask();
			firstLocationPermissionTask.setName("App.myFirstLocationPermissionTask");
			task.add(firstLocationPermissionTask);
		}

		GoogleGeoLocationMonitor locationMonitor = (GoogleGeoLocationMonitor)Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
		if (locationMonitor == null) throw new RuntimeException("locationMonitor is null");
		GeoLocationRequestTask detectTask = new GeoLocationRequestTask(locationMonitor);
		detectTask.useCache = true;
		detectTask.onFinishSignal.add(geoDetectListener);
		detectTask.timeoutMillis = 5000;

		task.add(detectTask, false, "successive");

		if (requirePermission) {
			firstLocationPermissionTask.start();

			String[] permissions = HostPermissions.getLocationPermissions();
			// The watchdog is stopped while the permission dialog waits for the user.
			// onFirstLocationKnown restarts it.
			launchWatchdog.stop();
			// The permission task completes on any result, granted or not. The detect task's
			// listener checks the permission itself.
			this.requestPermissions(permissions, new PermissionCallback() {
				@Override
				public void onResult(int[] results) {
					firstLocationPermissionTask.done();
				}
			});
		}

		return task;
	}

	/**
	 * When an IP location is already cached, it is applied at once and a CallbackTask that
	 * completes on the next main-thread turn is returned in place of a detector.
	 */
	private Task2 createIpLocationDetectTask() {
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		IpLocationInfo ipLocationInfo = locationManager.getIpLocationInfo();
		if (ipLocationInfo != null) {
			onFirstLocationKnown(LocationInfoCollection.geti().get(ipLocationInfo.getLocationId()));

			CallbackTask task = new CallbackTask();
			task.setName("App.createIpLocationDetectTask()");
			RsSystemContext.getInstance().dispatcher.post(() -> {
				if (disposing) return null;

				task.done();
				return null;
			});
			return task;
		}
		// With no cached IP info, the manager's running IP detect task is reused, or null is
		// returned when there is none.
		Task2 ipAutoDetectTask = locationManager.getIpLocationDetectTask();
		if (ipAutoDetectTask == null) return null;
		ipAutoDetectTask.onFinishSignal.add(ipDetectListener);
		return ipAutoDetectTask;
	}

	/**
	 * Chooses how the first location is detected. Geolocation is used when Play Services reports
	 * SUCCESS or SERVICE_VERSION_UPDATE_REQUIRED, location is enabled and a monitor exists.
	 * Otherwise role 3 uses the IP lookup. Otherwise null is returned, meaning no detection.
	 */
	private Task2 createLocationAutoDetectTask() {
		Bundle b = new Bundle();
		RsSystemContext.getInstance().getAnalytics().logEvent("create_location_autodetect_task", b);

		GoogleGeoLocationMonitor monitor = (GoogleGeoLocationMonitor)Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
		int playServicesResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
		boolean playServicesAvailable = (playServicesResult == ConnectionResult.SUCCESS || playServicesResult == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
		boolean autoDetectAvailable = playServicesAvailable && PermissionUtil.isLocationEnabled(getContext()) && (monitor != null);
		if (autoDetectAvailable) {
			Bundle b1 = new Bundle();
			RsSystemContext.getInstance().getAnalytics().logEvent("location_detection_available", b1);

			return createGeoLocationDetectTask();
		}

		if (role == 3) {
			return createIpLocationDetectTask();
		}

		Bundle b2 = new Bundle();
		RsSystemContext.getInstance().getAnalytics().logEvent("location_detection_unavailable", b2);

		return null;
	}

	/**
	 * Builds the UI resource task on the GL thread's renderer. Outside demo mode it also loads the
	 * tutorial atlas when any of the five tutorials is unseen, or in automated-test, screenshot or
	 * debug mode.
	 */
	private UiResourceLoadTask createUiPreloadTask() {
		Renderer renderer = getStageHolder().getRenderer();
		if (renderer == null) {
			throw new RuntimeException("Renderer is null");
		}
		UiResourceLoadTask task = new UiResourceLoadTask(renderer);
		task.setName("App.myUiPreloadTask");

		if (!DeviceFlags.isDemo) {
			boolean isTutorialNeeded = (
					!HostPreferences.isTimeSwipeTutorialSeen() ||
					!HostPreferences.isDaySwipeTutorialSeen() ||
					!HostPreferences.isLocationTutorialSeen() ||
					!HostPreferences.isLandscapeTutorialSeen() ||
					!HostPreferences.isWeatherTutorialSeen() ||
					AppConfig.isAutomatedTest ||
					AppConfig.isScreenshotMode ||
					DebugFlags.enabled
					);
			if (isTutorialNeeded) {
				tutorialTask = new AtlasTask(renderer, "tutorial");
				tutorialTask.loadMode = 1;
				task.add(tutorialTask);
			}
		}

		return task;
	}

	/**
	 * Drops the cached digest of every known location and saves the collection once, so the
	 * digests are fetched again.
	 */
	private void discardDigestsForAllLocations() {
		AppConfig.log("App.discardDigestsForAllLocations()...");
		for (Map.Entry<String, LocationInfo> entry: LocationInfoCollection.geti().getMap().entrySet()) {
			LocationInfo info = entry.getValue();
			ServerLocationInfo serverInfo = info.getServerInfo();
			AppConfig.log("digest discarded: " + serverInfo.getId() + ", " + serverInfo.getName());
			serverInfo.discardDigest();
		}
		LocationInfoCollection.geti().apply();
	}

	/**
	 * Current location id is known, begin loading GPU content.
	 */
	private void glOnLocationKnown() {
		// A repeated call is reported as a non-fatal exception and ignored.
		if (locationKnownCalled) {
			Crashlytics.logException(new IllegalStateException("glOnLocationKnown() is already called"));
			return;
		}
		locationKnownCalled = true;

		if (disposing) return;

		// UI thread
		RsSystemContext.getInstance().dispatcher.runOrPost(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				if (disposing) return null;

				// Selection runs on the UI side. Once the location is selected, its callback runs
				// glPreloadContent, which also checks disposing first.
				model.getLocation().select(pendingLocationId, new support.core.Task2() {
					@Override
					public void run() {
						if (disposing) return;

						glPreloadContent();
					}
				});
				return null;
			}
		});
	}

	/**
	 * Applies the loaded UI atlas to UiAssets and to the stage theme, then builds font styles from
	 * the camera density for the wait screen. It switches to a progress page for
	 * pendingLocationId. contentReadySignal is sent on the UI dispatcher after the next frame is
	 * drawn.
	 */
	private void glOnUiPreloadFinish() {
		// GL thread
		WaitScreen waitScreen = getStageHolder().waitScreen;
		if (isDebug) {
			AppConfig.log("glOnUiPreloadFinish, myUiPreloadTask.isCancelled()=" + uiPreloadTask.isCancelled());
		}
		// Same as the listener's check: a cancelled task leaves the wait screen untouched.
		if (uiPreloadTask.isCancelled()) return;

		UiAssets.getInstance().atlas = uiPreloadTask.getResult();

		ThemeAtlas tutorialAtlas = uiPreloadTask.getResult();
		((RsThemeImpl) getStageHolder().getStage().getCamera().getTheme()).setThemeAtlas(tutorialAtlas);

		// The load task reference is released and the field cleared. Later code must use UiAssets
		// instead.
		uiPreloadTask.clearLoadTask();
		uiPreloadTask = null;

		Density density = stageHolder.getStage().getCamera();
		FontStyles fontStyles = new FontStyleProvider(density);
		density.setFontStyles(fontStyles);
		waitScreen.mediumFontStyle = fontStyles.getMediumFontStyle();
		waitScreen.smallFontStyle = fontStyles.getSmallFontStyle();
		waitScreen.temperatureFontStyle = fontStyles.getTemperatureFontStyle();

		ProgressWaitPage progressPage = waitScreen.requestProgressPage();
		// UI thread
		RsSystemContext.getInstance().dispatcher.runOrPost(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				if (disposing) return null;

				progressPage.selectLocation(pendingLocationId);
				return null;
			}
		});
		waitScreen.setPage(progressPage);
		// The background is set to 0 once the wait screen can draw its progress page.
		getStageHolder().getStage().setBackgroundColor(0);
		Renderer ren = getStageHolder().getRenderer();
		// Waiting for the next frame means the progress page has been drawn once before listeners
		// are told that content is ready.
		ren.onNextFrame.add((Runnable)() -> {
			RsSystemContext.getInstance().dispatcher.post(() -> {
				if (disposing) return null;

				contentReadySignal.dispatch(null);
				return null;
			});
		});
	}

	/**
	 * Requires the selected location's info to be loaded. It creates the StageLoader, adds its
	 * texture load and the first landscape load to glPreloadTask, and then releases
	 * locationKnownTask.
	 */
	private void glPreloadContent() {
		// GL thread
		if (model.getLocation().getInfo() == null) {
			throw new RuntimeException("LocationInfo is null, locationId=" + model.getLocation().getId() + ", resolvedLocationId=" + model.getLocation().getResolvedId());
		}

		stageHost = new StageLoader(this);
		stageHost.init();

		YoStage stage = stageHost.getStage();
		CompositeTask preloadContentTask = stage.getTextureController().requestLoadTask();

		glPreloadTask.add(preloadContentTask);

		// preloadLandscapeId is always set by onLocationKnown before this can run.
		if (preloadLandscapeId == null) throw new IllegalStateException("myPreloadLandscapeId is null");
		loadLandscape(preloadLandscapeId, false);

		// Marking this done last means glPreloadTask already holds the new loads and cannot finish
		// before them.
		locationKnownTask.done();
	}

	/**
	 * Runs on the UI dispatcher after the stage is ready. It starts shake handling, marks the
	 * content started, dispatches landscapeLoadedSignal and runs one-time data upgrades. It then
	 * either shows the post-splash ad, which fades the wait screen when closed, or syncs the
	 * location and fades the wait screen directly.
	 */
	private void initContent() {
		if (disposing) return;

		displayController.setActive(true);

		displayController.onShake.add(shakeListener);

		displayController.setEnabled(HostPreferences.isShakeEnabled());

		contentStarted = true;
		landscapeLoadedSignal.dispatch(null);

		// Each upgrade runs once. Its preference flag is set before the digests are discarded, and
		// it runs only when the stored last version code is below the threshold.
		if (HostPreferences.getLastVersionCode() < 461 && !HostPreferences.isDigestsDiscarded()) {
			HostPreferences.setDigestsDiscarded();
			discardDigestsForAllLocations();
		}

		if (HostPreferences.getLastVersionCode() < 535 && !HostPreferences.isRegionsUpgraded()) {
			AppConfig.log("Upgrading regions");
			HostPreferences.setRegionsUpgraded();
			discardDigestsForAllLocations();
		}

		applyDisplayOptions();

		Options.getRead().onChange.add(optionsChangeListener);

		// The interstitial controller exists only for role 1 without ad-free.
		if (role == 1 && !AdPreferences.isAdFree()) {
			interstitialController = new InterstitialController(this, getInterstitialOwner());
			interstitialController.start();
		}

		// The post-splash ad is shown only while the screen is started and resumed. An idle task
		// runs now; otherwise the interstitial controller shows the ad. Either way
		// onInterstitialClosed fades the wait screen, so this path returns without fading.
		boolean canBeShown = postSplashTask != null && !stopped && !paused;
		if (canBeShown) {
			LaunchSettings.updatePostSplashShowTime();
			if (postSplashTask.isIdle()) {
				postSplashTask.runNow(onInterstitialClosed);
			} else {
				interstitialController.showYoInterstitial(onInterstitialClosed);
			}
			return;
		}

		syncLocation(false);
		fadeOutWaitScreen();
	}

	/**
	 * The fade is queued for the frame after the GL post runs, and its finish leads to
	 * onWaitScreenFinish.
	 */
	private void fadeOutWaitScreen() {
		if (disposing) return;

		getThreadController().postTask(() -> {
			if (disposing) return;
			getStageHolder().getRenderer().onNextFrame.add((Runnable) () -> {
				if (disposing) return;
				getStageHolder().waitScreen.fadeOut(waitFinishCallback);
			});
		});
	}

	private void startBanner() {
		bannerController = new BannerController(this);
		bannerController.start();
	}

	private void afterGdpr() {
		startBanner();
	}

	/**
	 * Runs on the UI side once the host has loaded. It sets up consent and ads, creates the
	 * StageView and its surface task, and then resolves the starting location along one of four
	 * paths: the startup location id, first-location detection, "#home" after a long gap, or the
	 * last selection.
	 */
	private void onHostReady() {
		if (isDebug) {
			AppConfig.log("App.onHostReady()");
		}
		if (disposing) return;

		RemoteConfigController rcc = Host.getInstance().getSettings();

		// A consent controller exists only when consent is required and the remote flag allows it.
		// Banners then start after the consent task finishes, not at once.
		if (HostModel.isConsentRequired()) {
			boolean isGdprEnabled = rcc.getBooleanValue("support_gdpr");
			if (isGdprEnabled) {
				gdprController = new StubController(this);
			}
		}

		boolean isAdsEnabled = Host.getInstance().getModel().getConfigStore().isAdsEnabled();
		// Ads are skipped in tests, screenshot mode, under test and in demo mode.
		if (isAdsEnabled && !AppConfig.isAutomatedTest && !AppConfig.isScreenshotMode && !HostModel.isUnderTest && !DeviceFlags.isDemo) {
			if (gdprController != null) {
				gdprController.start();
				gdprTask = new ImmediateTask(getContext());
				gdprTask.onFinishCallback = gdprFinishListener;
				gdprTask.start();
			} else {
				afterGdpr();
			}

			boolean isPostSplashEnabled = rcc.getBooleanValue("post_splash_interstitial");

			long launchCount = HostPreferences.getLaunchCount();
			long minimalLaunchCount = rcc.getLongValue("psi_minimal_launch_count");

			boolean isEnoughLaunches = launchCount >= minimalLaunchCount;

			// The post-splash ad also needs role 1, a non-debug build, a remote flag, enough
			// launches, a launch that requested home, and a network.
			if (role == 1 && !StoreInfo.debugBuild && isPostSplashEnabled && isEnoughLaunches && startupParams.homeRequested && RsSystemContext.getInstance().isNetworkAvailable()) {
				long timeMs = DateUtils.currentTimeMs();
				long displayTimeoutSec = rcc.getLongValue("psi_display_timeout_sec");
				rcc.getLongValue("psi_load_timeout_sec");

				long lastShowMs = LaunchSettings.getPostSplashShowTime();
				// Example: with a timeout of 3600 s and the last show at T, a launch at T +
				// 3,000,000 ms fails because T + 3,600,000 has not passed. An undefined last time
				// always allows the ad.
				boolean canShow = DateUtils.isUndefined(lastShowMs) || timeMs > lastShowMs + displayTimeoutSec * 1000L;
				if (canShow) {
					postSplashTask = new SilentTask(this);
					preloadTask.add(postSplashTask, true);
				}
			}
		}

		// hostReady allows pause/resume to change geolocation accuracy from now on. Accuracy is
		// also requested here if the app is already resumed.
		hostReady = true;
		hostReadySignal.dispatch(null);

		if (!paused) {
			requestHighAccuracy();
		}

		// The view fills the container unless a forced width or height, -1 meaning none, overrides
		// it.
		StageView stageView = new StageView(App.this);
		stageHolder.stageView = stageView;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		int forcedWidth = AppConfig.forcedWidth;
		if (forcedWidth != -1) {
			lp.width = forcedWidth;
		}
		int forcedHeight = AppConfig.forcedHeight;
		if (forcedHeight != -1) {
			lp.height = forcedHeight;
		}
		container.addView(stageView, lp);

		// The surface task is registered before the listener, so the listener finds it non-null on
		// its first call.
		surfaceCreatedTask = new CallbackTask();
		surfaceCreatedTask.setName("Surface Created");
		surfaceCreatedTask.start();

		stageView.onSurfaceCreated.add(glSurfaceListener);

		if (DebugFlags.enabled) {
			stageView.onDebugEvent.add(soundManager);
			stageView.setDebugFlags(3);
		}

		if (surfaceCreatedTask != null) {
			preloadTask.add(surfaceCreatedTask);
		}

		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		String locationId = locationManager.getSelectedId();
		if (locationId != null) {
			// Role 2 always switches an existing selection to "#home".
			if (Utils.equalsNullSafe(role, 2)) {
				locationId = "#home";
				locationManager.selectLocation(locationId, true);
			}
		}

		// A location from the launch intent takes priority. It is selected and saved. If its info
		// is already cached, startup continues at once; otherwise a download is added to
		// preloadTask and its listener continues startup.
		if (startupParams.locationId != null) {
			String resolvedId = locationManager.resolveId(startupParams.locationId);
			locationManager.selectLocation(startupParams.locationId, "#home".equals(startupParams.locationId));
			locationManager.apply();

			LocationInfo locationInfo = LocationInfoCollection.geti().get(resolvedId);
			if (locationInfo != null) {
				onLocationKnown(startupParams.locationId);
				return;
			}

			ServerLocationInfoRequest infoRequest = new ServerLocationInfoRequest(resolvedId);
			infoRequest.clientItem = "app";
			LocationInfoDownloadTask task = new LocationInfoDownloadTask(infoRequest, locationManager);
			task.onFinishSignal.add(locationDownloadListener);
			preloadTask.add(task, true);
			return;
		}

		// "#home" without a fixed home id means no location has ever been detected.
		String selectedId = locationManager.getSelectedId();
		boolean firstLocationMissing = "#home".equals(selectedId) && locationManager.getFixedHomeId() == null;
		if (firstLocationMissing) {
			onFirstLocationMissing();
			return;
		}

		// Example: last session 3 minutes ago gives 180000 ms, above 120000, so "#home" is
		// selected. A stored time of 0 keeps the current selection.
		long lastSessionTs = HostPreferences.getLastSessionTime();

		// if more than two minutes passed use auto-detected location
		if (lastSessionTs != 0 && DateUtils.currentTimeMs() - lastSessionTs > 1000 * 60 * 2) {
			locationId = "#home";
			locationManager.selectLocation(locationId, true);
			locationManager.apply();
		} else {
			locationId = selectedId;
		}

		onLocationKnown(locationId);
	}

	/**
	 * Called when the config store changes.
	 */
	private void onLicenseChange() {
		updateWeatherDaysLimit();

		getThreadController().postTask(() -> {
			if (disposing) return;

			getStageHolder().canvas.invalidate();
		});
	}

	private void releaseHighAccuracy() {
		Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor().releaseHighAccuracy();
	}

	private void requestHighAccuracy() {
		Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor().requestHighAccuracy();
	}


	/**
	 * Runs on the GL thread once the stage holds the landscape.
	 */
	private void afterStageReady() {
		onContentReady();

		if (launchWatchdog != null) {
			launchWatchdog.stop();
			launchWatchdog = null;
		}

		// A startup date or time, where 0 means unset, sets the moment. The delta is marked so
		// apply() notifies listeners even when nothing was changed.
		Moment moment = model.getMomentModel().moment;
		long localDay = startupParams.date;
		long localTime = startupParams.time;
		if (localDay != 0) {
			moment.setLocalDay(localDay);
		}
		if (localTime != 0) {
			moment.setLocalTimeMs(localTime);
		}
		model.getMomentModel().requestDelta().moment = true;
		model.getMomentModel().apply();

		// Location changes are watched only from here on, after the stage can react to them.
		getModel().getLocation().onChange.add(locationDeltaListener);

		DownloadsMonitor.getInstance().reset();

		// initContent touches views and preferences, so it is posted to the UI dispatcher.
		RsSystemContext.getInstance().dispatcher.post(() -> {
			initContent();
			return null;
		});
	}

	public boolean isStopped() {
		return stopped;
	}

	public void finish() {
		shutdownSignal.dispatch(null);
	}


	public void onCreate() {
		if (isDebug) {
			AppConfig.log("App.onCreate()");
		}
		// The fragment's resume sets the volume before the preload has started.
		soundManager = new SoundManager(context, "sound");

	}

	/**
	 * A second pause is ignored. Geolocation accuracy is released only after the host is ready.
	 * Random-landscape switching stops until resume runs syncLocation again.
	 */
	public void pause() {
		if (isDebug) {
			AppConfig.log("App.pause()");
		}

		if (paused) {
			AppConfig.warn("App.pause(), already paused");
			return;
		}

		paused = true;

		pauseSignal.dispatch(null);

		if (hostReady) {
			releaseHighAccuracy();
		}

		RandomLandscape random = Host.getInstance().getAppState().getRandomLandscape();
		if (random.switchEvents.contains(landscapeChangeListener)) {
			random.switchEvents.remove(landscapeChangeListener);
		}
	}

	/**
	 * Unlike pause, a repeated resume only warns and still runs. After preload, syncLocation
	 * re-registers random-landscape switching and applies any selection changed meanwhile.
	 */
	public void resume() {
		if (isDebug) {
			AppConfig.log("App.resume(), myIsPreloadig=" + preloading);
		}

		if (!paused) {
			AppConfig.warn("App.resume(), already resumed");
		}

		paused = false;

		resumeSignal.dispatch(null);

		if (hostReady) {
			requestHighAccuracy();
		}

		if (!preloading) {
			syncLocation(false);
		}
	}

	public void onStart() {
		if (isDebug) {
			AppConfig.log("App.onStart()");
		}
		if (!stopped) {
			AppConfig.warn("App.onStart(), already started");
		}

		stopped = false;
		startSignal.dispatch(null);
		// The watchdog restarts its count on each start, except while waiting for the first
		// location.
		if (launchWatchdog != null && !firstLocationMissing) {
			launchWatchdog.reset();
			launchWatchdog.start();
		}

		// During preload, afterPreload decides whether content starts; only the flag is recorded
		// here.
		if (!preloading && !disposing) {
			startContent();
		}
	}

	public void onStop() {
		if (isDebug) {
			AppConfig.log("App.onStop()");
		}
		if (stopped) {
			AppConfig.warn("App.onStop(), already stopped");
		}
		stopped = true;

		stopSignal.dispatch(null);

		// A stopped launch cannot count as stuck, so the watchdog is paused.
		if (launchWatchdog != null) {
			launchWatchdog.stop();
		}

		if (!preloading && !disposing) {
			stopContent();
		}
	}

	/**
	 * The controllers are created on first request and kept for the App's lifetime.
	 */
	public AuxController getAuxController() {
		if (auxController == null) {
			auxController = new AuxController(this);
		}
		return auxController;
	}

	public MapController getMapController() {
		if (mapController == null) {
			mapController = new MapController(this);
		}
		return mapController;
	}

	/**
	 * The timers exist only after startPreload. startContent stops both.
	 */
	public void startResetToHomeTimer() {
		resetTimer.reset();
		resetTimer.start();
	}

	public void startIdleTimer() {
		idleTimer.reset();
		idleTimer.start();
	}

	public void stopResetToHomeTimer() {
		resetTimer.stop();
	}

	public void stopIdleTimer() {
		idleTimer.stop();
	}

	/**
	 * Forces the current and forecast weather to reload. It throws if the location has no main id
	 * yet.
	 */
	public void refreshWeather() {
		Location location = getModel().getLocation();

		if (location.getMainId() == null) {
			throw new RuntimeException("Location is not initialized yet, App.isDisposing=" + disposing);
		}

		LocationWeather weatherRequest = location.weather;
		weatherRequest.current.loadWeather(true);
		weatherRequest.forecast.loadWeather(true);

		if (weatherRefreshEnabled && weatherRefresher == null) {
			// reload the current weather every 5 seconds
			weatherRefresher = new Runnable() {
				@Override
				public void run() {
					weatherRequest.current.loadWeather(true);
					getThreadController().postDelayed(() -> {
						run();
						return null;
					}, 5000L);
				}
			};
			weatherRefresher.run();
		}
	}

	public boolean isContentStarted() {
		return contentStarted;
	}

	/**
	 * preloading is set at once, so lifecycle calls made before the preload actually starts
	 * already skip the content.
	 */
	public void requestPreload(ViewGroup container) {
		preloading = true;

		// nested posts postpone the preload until the calls queued now are finished
		RsSystemContext.getInstance().dispatcher.post(() -> {
			RsSystemContext.getInstance().dispatcher.post(() -> {
				RsSystemContext.getInstance().dispatcher.post(() -> {
					startPreload(container);
					return null;
				});
				return null;
			});
			return null;
		});
	}

	/**
	 * Creates the holder, controllers and timers, then a preloadTask. The first child is a watcher
	 * that completes only after onHostReady has run. preloadTask finishes when every later child
	 * has finished too.
	 */
	private void startPreload(ViewGroup container) {
		if (isDebug) {
			AppConfig.log("App.startPreload(), role=" + role);
		}

		AppConfig.log(AppConfig.getSystemInfo());

		stageHolder = new StageHolder(this);

		landscapeController = new AppController(this);

		displayController = new DisplayController();

		idleTimer = new IdleTimer(60000, 1);
		idleTimer.getTickSignal().add(idleTimeoutListener);

		resetTimer = new IdleTimer(60000, 1);
		resetTimer.getTickSignal().add(resetTimeoutListener);

		onPreloadStart();

		this.container = container;

		preloadTask = new CompositeTask();
		preloadTask.setName("MainActivity.preload task");

		preloadWatcher = new CallbackTask();
		preloadWatcher.start();
		preloadTask.add(preloadWatcher);
		// onHostReady runs before preloadWatcher completes, so the tasks it adds join preloadTask
		// while it is still open.
		Host.getInstance().requestLoad(() -> {
			onHostReady();
			preloadWatcher.done();
		});

		preloadTask.onFinishCallback = preloadFinishListener;
		preloadTask.start();
	}

	protected void onPreloadStart() {

	}

	protected abstract void onContentReady();

	/**
	 * Tears everything down in order. disposing is set first so that posted callbacks bail out.
	 * Nothing past the watchdog is touched if preload never started.
	 */
	public void dispose() {
		if (isDebug) {
			AppConfig.log("App.dispose(), this=" + this);
		}

		disposing = true;

		if (launchWatchdog != null) {
			launchWatchdog.stop();
			launchWatchdog = null;
		}

		if (stageHolder == null) {
			return;
		}

		StageView sv = stageHolder.stageView;
		// The GL thread controller is marked released before its owners are disposed.
		ThreadControllerBase threadController = sv != null ? (ThreadControllerBase) sv.getThreadController() : null;
		if (threadController != null) {
			threadController.markReleased(true);
		}

		// Cancelling the preload makes preloadFinishListener return early.
		if (preloadTask != null) {
			preloadTask.cancel();
			preloadTask = null;
		}

		idleTimer.getTickSignal().remove(idleTimeoutListener);
		idleTimer.stop();
		idleTimer = null;

		resetTimer.getTickSignal().remove(resetTimeoutListener);
		resetTimer.stop();
		resetTimer = null;

		if (selectLocationTask != null) {
			selectLocationTask.cancel();
			selectLocationTask = null;
		}

		if (landscapeLoadTask != null) {
			landscapeLoadTask.cancel();
			landscapeLoadTask = null;
		}

		if (landscapeSelectTask != null) {
			landscapeSelectTask.cancel();
			landscapeSelectTask = null;
		}

		if (gdprController != null) {
			gdprController.stop();
			gdprController = null;
		}

		if (bannerController != null) {
			bannerController.dispose();
			bannerController = null;
		}

		if (interstitialController != null) {
			interstitialController.dispose();
			interstitialController = null;
		}

		if (interstitialOwner != null) {
			interstitialOwner.dispose();
			interstitialOwner = null;
		}

		displayController.onShake.remove(shakeListener);
		displayController.setActive(false);
		displayController = null;

		Host.getInstance().getModel().getConfigStore().changeEvent.remove(weatherUpdateListener);

		RandomLandscape randomLandscape = Host.getInstance().getAppState().getRandomLandscape();
		if (randomLandscape.switchEvents.contains(landscapeChangeListener)) {
			randomLandscape.switchEvents.remove(landscapeChangeListener);
		}

		if (Options.getRead().onChange.contains(optionsChangeListener)) {
			Options.getRead().onChange.remove(optionsChangeListener);
		}


		landscapeController.dispose();

		if (soundManager != null) {
			soundManager.dispose();
			soundManager = null;
		}

		if (stageHolder.getStage() != null) {
			Density density = stageHolder.getStage().getCamera();
			if (density.getFontStyles() != null) {
				density.getFontStyles().dispose();
				density.setFontStyles(null);
			}
		}

		if (tutorialTask != null) {
			ThemeAtlas atlas = tutorialTask.getAtlas();
			if (atlas != null) {
				atlas.dispose();
			}
			tutorialTask = null;
		}

		if (glThread != null) {
			glThread.dispose();
			glThread = null;
		}

		// The stage is handed to canvas.yoStage only after createCanvas. Without a canvas, it is
		// disposed here directly.
		if (stageHost != null) {
			DisplayObject stageContent = stageHost.getStage();
			stageHost.dispose();
			stageHost = null;

			if (stageHolder.canvas == null) {
				stageContent.dispose();
			}
		}

		stageHolder.waitScreen = null;
		stageHolder.dispose();
		stageHolder = null;

		// The model, listener and tick handler exist only if the surface callback ran.
		LocationSession _model = model;
		if (_model != null) {
			_model.getLocation().onChange.remove(locationDeltaListener);
			tickHandler.dispose();
			tickHandler = null;
			model.dispose();
			model = null;
		}


		landscapeController = null;

		// In debug builds, once the host reports the app is no longer running, any images or pixel
		// buffers still held are logged and attached to crash reports.
		RsSystemContext.getInstance().dispatcher.post(() -> {
			if (StoreInfo.debugBuild && !Host.getInstance().isAppRunning()) {
				if (ImageCache.getInstance().hasItems()) {
					AppConfig.log("BitmapManager...\n" + ImageCache.getInstance().formatItems());
					Crashlytics.setString("items", ImageCache.getInstance().formatItems());
					AppConfig.warn("App.dispose() Items left in BitmapManager");
				}
				if (PixelBuffer.getCount() > 0) {
					AppConfig.log("PixelBuffer.keys...\n" + PixelBuffer.formatKeys());
					Crashlytics.setString("buffers", PixelBuffer.formatKeys());
					AppConfig.warn("App.dispose() Pixel buffers left in memory.");
				}
			}
			return null;
		});

		this.context = null;
	}

	public DisplayController getDisplayController() {
		return displayController;
	}

	/**
	 * Null while no fragment is attached.
	 */
	public Activity getActivity() {
		return fragment == null? null: fragment.getActivity();
	}

	public Context getContext() {
		return context;
	}

	public AppController getLandscapeController() {
		return landscapeController;
	}

	public Fragment getFragment() {
		return fragment;
	}

	public StubController getGdprController() {
		return gdprController;
	}

	/**
	 * Returns the GL thread controller, or null before onHostReady creates the StageView and after
	 * dispose.
	 */
	public ThreadController getThreadController() {
		if (stageHolder == null) return null;
		StageView sv = stageHolder.stageView;
		if (sv == null) return null;
		return sv.getThreadController();
	}

	public InterstitialController getInterstitialController() {
		return interstitialController;
	}

	public InterstitialOwner getInterstitialOwner() {
		if (interstitialOwner == null) {
			interstitialOwner = new InterstitialOwner(this);
		}
		return interstitialOwner;
	}

	public LocationSession getModel() {
		return model;
	}

	public TimeSyncController getTimeSyncController() {
		return tickHandler;
	}

	public int getNativeWindowCount() {
		return nativeWindowCount;
	}

	public int getRole() {
		return role;
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public StageHolder getStageHolder() {
		return stageHolder;
	}

	public StageHost getStageHost() {
		return stageHost;
	}

	public boolean isDisposing() {
		return disposing;
	}

	/**
	 * True while at least one native window is open.
	 */
	public boolean isNativeWindowOpen() {
		return nativeWindowCount > 0;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isPreloading() {
		return preloading;
	}

	/**
	 * Queues a landscape switch on the GL thread. Any pending landscape load is cancelled first.
	 * If the same landscape is already being selected, that running task is returned instead of a
	 * new one.
	 */
	public YoStageLandscapeSelectTask atomicSelectLandscape(String landscapeId, boolean setDefaultView) {
		if (preloading) throw new IllegalStateException("still preloading");

		if (landscapeLoadTask != null) {
			landscapeLoadTask.cancel();
			landscapeLoadTask = null;
		}

		if (landscapeSelectTask != null) {
			if (Utils.equalsNullSafe(landscapeSelectTask.getLandscapeId(), landscapeId)) {
				return landscapeSelectTask;
			}

			landscapeSelectTask.cancel();
		}

		YoStage stage = stageHolder.canvas.yoStage;
		landscapeSelectTask = new YoStageLandscapeSelectTask(stage, landscapeId);
		// The task clears the field when it finishes.
		landscapeSelectTask.onFinishCallback = (e) -> {
			landscapeSelectTask.dispose();
			landscapeSelectTask = null;
		};
		landscapeController.getTaskQueue().add(landscapeSelectTask, setDefaultView);
		return landscapeSelectTask;
	}

	public void setRole(int v) {
		role = v;
	}

	/**
	 * Records the first detected home (possibly null), restarts the watchdog when the screen is
	 * started, and logs whether a fixed home and geolocation access now exist. Startup then
	 * continues with "#home".
	 */
	private void onFirstLocationKnown(LocationInfo info) {
		if (disposing) return;

		firstLocationMissing = false;

		if (!launchWatchdog.isRunning() && !stopped) {
			launchWatchdog.reset();
			launchWatchdog.start();
		}

		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		String msg = "onFirstLocationKnown(), " + (info == null ? "info=null" : ("location: " + info.formatTitleWithSubtitle() + ", id=" + info.getId()));
		AppConfig.log(msg);

		locationManager.addFirstAutoDetectedLocation(info);
		locationManager.apply();

		RsSystemContext.getInstance().getAnalytics().logEvent("on_first_location_known", null);
		String eventName = locationManager.getFixedHomeId() != null ? "geo_location_found" : "geo_location_not_found";
		Bundle b = new Bundle();
		RsSystemContext.getInstance().getAnalytics().logEvent(eventName, b);

		b = new Bundle();
		b.putString("found", StringUtil.INSTANCE.booleanText(locationManager.getFixedHomeId() != null));
		RsSystemContext.getInstance().getAnalytics().logEvent("geo_location_result", b);

		// Geolocation counts as available only with Play Services SUCCESS, location enabled and,
		// on API 23 and above, fine location granted.
		int playServicesResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
		boolean isPlayServicesEnabled = playServicesResult == ConnectionResult.SUCCESS;
		boolean isGeoLocationGranted = isPlayServicesEnabled && PermissionUtil.isLocationEnabled(getContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isGeoLocationGranted = isGeoLocationGranted && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}

		b = new Bundle();
		b.putString("result", StringUtil.INSTANCE.booleanText(isGeoLocationGranted));
		RsSystemContext.getInstance().getAnalytics().logEvent("geo_location_enabled", b);

		onLocationKnown("#home");
	}

	/**
	 * Stores the location and resolves its landscape for preloading, and adds a watcher to
	 * preloadTask that stays open until that landscape load finishes. Example: if the location's
	 * landscape is "#random", random switching starts and resolveRandomId picks the landscape that
	 * is actually loaded.
	 */
	private void onLocationKnown(String locationId) {
		pendingLocationId = locationId;

		loadLandscapeWatcher = new CallbackTask();
		loadLandscapeWatcher.setName("Load Landscape watcher");

		if (preloadTask == null) {
			if (CoreFlags.debugEnabled) {
				throw new RuntimeException("myPreloadTask is null, myIsDisposing=" + disposing);
			}
		}

		preloadTask.add(loadLandscapeWatcher);
		loadLandscapeWatcher.start();

		AppState randomHolder = Host.getInstance().getAppState();
		String randomId = randomHolder.findLandscapeId(pendingLocationId);
		boolean isRandomId = "#random".equals(randomId);

		if (isRandomId) {
			randomHolder.getRandomLandscape().start();
		}

		String landscapeId = randomHolder.resolveRandomId(randomId);
		preloadLandscapeId = landscapeId;

		// With no GL thread yet, or no model yet (the surface callback has not run on the GL
		// thread), the surface callback runs glOnLocationKnown later using pendingLocationId.
		if (getThreadController() != null) {
			// Both checks mean the surface callback has not run yet; it calls glOnLocationKnown
			// later itself.
			getThreadController().postTask(() -> {
				if (disposing || model == null) return;

				glOnLocationKnown();
			});
		}
	}

	/**
	 * Reads the manager's selected location. Random-landscape switching listens only when the
	 * location uses "#random" and the app is resumed. The selection and resolved landscape are
	 * then applied on the GL thread.
	 */
	public void syncLocation(boolean setDefaultViewId) {
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		String locationId = locationManager.getSelectedId();

		AppState randomHolder = Host.getInstance().getAppState();
		String randomLocationId = randomHolder.findLandscapeId(locationId);
		RandomLandscape random = randomHolder.getRandomLandscape();

		boolean isRandom = "#random".equals(randomLocationId);
		boolean isAlreadyListening = random.switchEvents.contains(landscapeChangeListener);

		if (!isRandom || paused) {
			if (isAlreadyListening) {
				random.switchEvents.remove(landscapeChangeListener);
			}
		} else {
			if (!isAlreadyListening) {
				random.switchEvents.add(landscapeChangeListener);
			}
			random.start();
		}

		String landscapeId = randomHolder.resolveRandomId(randomLocationId);

		if (getThreadController() != null) {
			getThreadController().postTask(new support.core.Task2() {
				@Override
				public void run() {
					if (disposing) return;

					applySelection(locationId, landscapeId, setDefaultViewId);
				}
			});
		}
	}

	/**
	 * Runs on the GL thread.
	 */
	private void applySelection(String locationId, String landscapeId, boolean setDefaultViewId) {
		Host.getInstance().getModel().getLocationManager();

		String id = getModel().getLocation().getId();
		// A select task in flight is compared by its target id, not the model's id. Reselecting
		// the location it is already moving to does not restart it.
		if (!Utils.equalsNullSafe(selectLocationTask != null ? selectLocationTask.getLocationId() : id, locationId)) {
			atomicSelectLocation(locationId, setDefaultViewId);
			return;
		}


		// The running location switch brings its own landscape, so no landscape change is made
		// here.
		if (selectLocationTask != null) {
			return;
		}

		String currentId = getStageHolder().canvas.yoStage.getLandscape().info.getId();
		String selectingId = landscapeSelectTask != null ? landscapeSelectTask.getLandscapeId(): currentId;
		// Ids are compared after normalizing. Example: when normalizeId maps both ids to the same
		// value, nothing is reloaded.
		if (!Utils.equalsNullSafe(LandscapeInfo.normalizeId(selectingId), LandscapeInfo.normalizeId(landscapeId))) {
			atomicSelectLandscape(landscapeId, setDefaultViewId);
		}
	}

	/**
	 * Must run on the GL thread after preload. A null id or the current id does nothing. Otherwise
	 * a pending landscape load and any earlier select task are cancelled. The new task is queued,
	 * and the progress page shows the target location.
	 */
	public void atomicSelectLocation(String locationId, boolean setDefaultViewId) {
		getThreadController().assertThread();
		if (preloading) throw new IllegalStateException("still preloading");

		if (landscapeLoadTask != null) {
			landscapeLoadTask.cancel();
			landscapeLoadTask = null;
		}

		if (locationId == null) {
			AppConfig.warn("atomicSelectLocation(), locationId=null, skipped");
			return;
		}

		Location location = getModel().getLocation();
		if (Utils.equalsNullSafe(locationId, location.getId())) {
			return;
		}

		StageHolder host = getStageHolder();

		YoStage stage = host.canvas.yoStage;
		final SelectLocationTask selectLocationTask = new SelectLocationTask(stage, locationId);

		if (this.selectLocationTask != null) {
			this.selectLocationTask.cancel();
		}
		this.selectLocationTask = selectLocationTask;
		this.selectLocationTask.onFinishCallback = selectLocationFinishListener;
		landscapeController.getTaskQueue().add(this.selectLocationTask, setDefaultViewId);

		final ProgressWaitPage progressPage = host.waitScreen.requestProgressPage();
		RsSystemContext.getInstance().dispatcher.runOrPost(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				if (disposing) return null;

				progressPage.selectLocation(locationId);
				return null;
			}
		});

	}

	public void selectLandscape(String landscapeId, boolean setDefaultViewId) {
		selectLandscape(landscapeId, setDefaultViewId, false);
	}

	/**
	 * Saves a landscape choice for the current location on the UI thread, then switches the stage
	 * on the GL thread. Unchanged choices return early unless forceUpdate is set.
	 */
	public void selectLandscape(String landscapeId, boolean setDefaultViewId, boolean forceUpdate) {
		RsSystemContext.getInstance().assertUiThread();

		if (preloading) throw new IllegalStateException("still preloading");
		if (landscapeId == null) {
			return;
		}
		if (!AppConfig.contentLandscapesEnabled && landscapeId.startsWith("content")) {
			throw new IllegalArgumentException("content landscape is NOT supported at this level");
		}

		Location location = getModel().getLocation();
		LocationManager locationManager = location.getLocationManager();
		String resolvedId = locationManager.resolveCityId(location.getMainId());
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		// For the main geolocation whose landscape is "#global", the choice is stored on the
		// geolocation info and the city keeps "#global". Every other location stores it on its
		// LocationInfo.
		boolean normalLandscape = !(location.isMainGeoLocation() && "#global".equals(info.findLandscapeId()));

		if (normalLandscape) {
			if (Utils.equalsNullSafe(info.getLandscapeId(), landscapeId) && !forceUpdate) return;

			info.setLandscapeId(landscapeId);
		}
		else {
			GeoLocationInfo geoInfo = locationManager.getGeoLocationInfo();
			if (Utils.equalsNullSafe(geoInfo.getLandscape(), landscapeId) && !forceUpdate) return;

			info.setLandscapeId("#global");
			geoInfo.setLandscape(landscapeId);
		}

		info.apply();
		locationManager.invalidate();
		locationManager.apply();

		// Only ids known to the landscape collection are remembered as the last landscape.
		if (LandscapeInfoCollection.geti().get(landscapeId) != null) {
			HostPreferences.setLastLandscapeId(landscapeId);
		}

		getThreadController().postTask(() -> {
			if (disposing) return;

			atomicSelectLandscape(landscapeId, setDefaultViewId);
		});
	}

	/**
	 * Must run on the GL thread. Each finish, successful or not, completes loadLandscapeWatcher on
	 * the UI dispatcher. Preview mode is set only when a default view was requested and the load
	 * succeeded.
	 */
	public void loadLandscape(String landscapeId, boolean setDefaultViewId) {
		getThreadController().assertThread();

		LandscapeLoadTask task = LandscapeLoadTaskFactory.build(stageHost.getStage(), landscapeId);
		task.onFinishCallback = e -> {
			boolean isFinished = e.getTask().isSuccess();
			stageHost.getStage().landscapePreview = setDefaultViewId && isFinished;

			RsSystemContext.getInstance().dispatcher.post(() -> {
				if (disposing) return null;

				loadLandscapeWatcher.done();
				loadLandscapeWatcher = null;
				return null;
			});
		};

		landscapeLoadTask = task;
		// During startup the load joins glPreloadTask so preload waits for it. Later it runs on
		// its own.
		if (!glPreloadTask.isFinished()) {
			glPreloadTask.add(task);
		} else {
			task.start();
		}

		final ProgressWaitPage progressPage = getStageHolder().waitScreen.getProgressPage();
		if (progressPage != null) {
			RsSystemContext.getInstance().dispatcher.runOrPost(new Function0<Unit>() {
				@Override
				public Unit invoke() {
					if (disposing) return null;

					progressPage.selectLocation(pendingLocationId);
					return null;
				}
			});
		}
	}

	/**
	 * Must be called on the UI dispatcher thread. Every open adds one sleep request, matched by
	 * one wake request in afterNativeWindowClosed.
	 */
	public void beforeNativeWindowOpen() {
		if (isDebug) {
			AppConfig.log("App.beforeNativeWindowOpen(), myNativeWindowCounter=" + nativeWindowCount);
		}

		RsSystemContext.getInstance().dispatcher.assertThread();

		nativeWindowCount++;

		nativeWindowOpenSignal.dispatch(null);

		getThreadController().postTask(() -> {
			if (isDebug) {
				AppConfig.log("App.beforeNativeWindowOpen(), before controller.requestSleep()");
			}
			if (disposing) return;

			getLandscapeController().requestSleep();
		});

	}

	/**
	 * Only valid while no window is counted. It requests sleep once per restored window, so each
	 * later close can wake once.
	 */
	public void restoreNativeWindowCount(int count) {
		if (nativeWindowCount != 0) {
			Crashlytics.setLong("myNativeWindowCounter", (long) nativeWindowCount);
			throw new IllegalStateException("myNativeWindowCounter is not 0");
		}

		nativeWindowCount = count;
		nativeWindowOpenSignal.dispatch(null);

		getThreadController().postTask(() -> {
			AppConfig.log("requesting sleep, count=" + count);
			for (int i = 0; i < count; i++) {
				getLandscapeController().requestSleep();
			}
		});
	}

	public void afterNativeWindowClosed() {
		if (isDebug) {
			AppConfig.log("App.afterNativeWindowClosed(), myNativeWindowCounter=" + nativeWindowCount);
		}

		RsSystemContext.getInstance().dispatcher.assertThread();

		nativeWindowCount--;
		// A negative count is reported and reset to 0. The wake request is still sent.
		if (nativeWindowCount < 0) {
			Crashlytics.setInt("myNativeWindowCounter", nativeWindowCount);
			Crashlytics.logException(new IllegalStateException("myNativeWindowCounter < 0"));
			nativeWindowCount = 0;
		}

		nativeWindowClosedSignal.dispatch(null);

		if (getThreadController() == null) return;
		getThreadController().postTask(() -> {
			getLandscapeController().requestWake();
		});
	}
}
