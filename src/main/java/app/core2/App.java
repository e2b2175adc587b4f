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
import rs.lib.gl.atlas.ThemeAtlas;
import rs.lib.time.Moment;
import rs.lib.util.Utils;

import app.core2.controller.AppController;
import app.core2.map.MapController;
import app.core2.model.AppModel;
import app.core2.stage.StageHolder;
import app.debug.TimeSyncController;
import app.core2.view.StageLoader;
import app.core2.view.StageView;
import app.lib.gl.GlThreadContext;
import app.lib.gl.landscape.LandscapeRegistry;
import app.core.AppException;
import engine.lib.Debug;
import app.core.DeviceFlags;
import engine.lib.Platform;
import engine.lib.android.permission.PermissionUtils;
import engine.lib.async.WatchTask;
import engine.lib.bitmap.BitmapManager;
import engine.lib.bitmap.PixelBuffer;
import engine.lib.core.Action;
import support.core.DensityBuckets;
import engine.lib.core.Flags;
import engine.lib.core.display.DisplayObject;
import engine.display.Stage;
import app.event.Event;
import app.event.Listener;
import engine.lib.core.monitor.Monitor;
import task.CompositeTask;
import engine.lib.core.task.Task;
import task.TaskEvent;
import s.a.i0.time.DateUtils;
import s.a.i0.time.IdleTimer;
import engine.lib.core.ui.text.Density;
import engine.lib.core.ui.text.FontStyles;
import engine.lib.pixi.PixiRenderer;
import engine.lib.pixi.TextureLoadTask;
import engine.lib.pixi.ui.ThemeManager;
import app.signal.DataEvent;
import app.signal.Signal;
import engine.lib.sound.SoundManager;
import engine.lib.text.StringUtils;
import engine.lib.thread.GlThreadController;
import engine.lib.thread.ThreadController;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import yo.activity.ImmediateTask;
import yo.activity.SilentTask;
import yo.activity.StartupParams;
import yo.activity.StubController;
import yo.app.view.ads.BannerController;
import yo.app.view.ads.InterstitialController;
import yo.app.view.ads.InterstitialOwner;
import yo.host.Host;
import yo.host.HostPermissions;
import yo.host.RandomLandscape;
import yo.host.RandomLandscapeHolder;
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

@SuppressLint("RtlHardcoded")
public abstract class App {
	public static boolean isDebug;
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
	public StartupParams startupParams = new StartupParams();
	public AppException startupError = null;
	public Signal resetToHomeSignal = new Signal();
	private final String appId;
	protected Context context;
	private ViewGroup container;
	private CompositeTask preloadTask;
	private CompositeTask glPreloadTask;
	private UiResourceLoadTask uiPreloadTask;
	public AtlasTask tutorialTask;
	private int role = 1;
	private boolean contentStarted = false;
	private boolean disposing = false;
	private StageHost stageHost;
	private WatchTask surfaceCreatedTask;
	private boolean preloading = false;
	protected boolean stopped = true;
	protected boolean paused = true;
	protected int nativeWindowCount = 0;
	private AuxController auxController;
	private DisplayController displayController;
	private String pendingLocationId;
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
	private AppModel model;
	private GlThreadContext glThread;
	private boolean hostReady;
	private ImmediateTask gdprTask;
	private StubController gdprController;
	protected SilentTask postSplashTask;
	private BannerController bannerController;
	private InterstitialController interstitialController;
	private InterstitialOwner interstitialOwner;
	private WatchTask preloadWatcher;
	private WatchTask loadLandscapeWatcher;
	private boolean firstLocationMissing = false;
	private WatchTask firstLocationPermissionTask;
	private WatchTask locationKnownTask;
	private boolean locationKnownCalled;
	private IdleTimer launchWatchdog;
	private MapController mapController;
	private Runnable weatherRefresher;

	/**
	 * Runs when the consent task finishes. It is ignored after dispose, when gdprController has
	 * been cleared.
	 */
	private Task.FinishCallback gdprFinishListener = new Task.FinishCallback() {
		@Override
		public void onFinish(TaskEvent e) {
			if (gdprController == null) return;

			long ms = DateUtils.currentTimeMs() - gdprTask.getStartMs();
			Debug.log("gdprTaskSec=" + ms / 1000f);

			afterGdpr();

			gdprController.handleResult(gdprTask);
		}
	};

	/**
	 * Runs when the whole preload composite finishes. A missing UI atlas ends startup here with
	 * startupError set, and landscapeLoadedSignal is still dispatched so listeners stop waiting.
	 * An out-of-memory cause is rethrown as the original OutOfMemoryError instead.
	 */
	private Task.FinishCallback preloadFinishListener = new Task.FinishCallback() {
		@Override
		public void onFinish(TaskEvent e) {
			if (isDebug) {
				Debug.log("App.onPreloadFinish()");
			}
			if (e.getTask().isCancelled()) {
				if (isDebug) {
					Debug.log("App.onPreloadFinish(), cancelled");
				}
				return;
			}

			if (disposing) return;

			if (uiPreloadTask != null && uiPreloadTask.getAtlasTask().getAtlas() == null) {
				AppException error = uiPreloadTask.getAtlasTask().getError();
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
			// afterPreload runs on the GL thread because it reads textures and the landscape owned
			// by the GL context.
			getThreadController().post(() -> {
				if (disposing) return;

				afterPreload();
			});
		}
	};

	/**
	 * Runs once, on the GL thread, when the stage view's surface is first created. It creates the
	 * GL-side preload work and the AppModel. The listener removes itself first so that a second
	 * surface creation cannot build the model twice.
	 */
	private Listener<Event> glSurfaceListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (isDebug) {
				Debug.log("App.onGLSurfaceCreated()");
			}

			stageHolder.stageView.onSurfaceCreated.remove(glSurfaceListener);

			glPreloadTask = new CompositeTask();
			glPreloadTask.setName("App.myGlPreloadTask");

			// locationKnownTask holds glPreloadTask open until glPreloadContent has queued the
			// texture and landscape loads, which can only happen once the location id is known.
			locationKnownTask = new WatchTask();
			locationKnownTask.setName("App.myLocationKnownTask");
			glPreloadTask.add(locationKnownTask);
			locationKnownTask.start();

			// glPreloadTask is attached to preloadTask before any early return, so the root
			// preload waits for the GL work.
			preloadTask.add(glPreloadTask);

			if (surfaceCreatedTask == null) {
				Debug.warn("App.onGLSurfaceCreated() called for the second time");
				return;
			}

			if (model != null) {
				throw new RuntimeException("myModel is already created");
			}
			model = new AppModel(appId);
			model.getMomentModel().day.setDebugSeasonId(Host.geti().debugSeasonId);
			model.getMomentModel().weatherController.setDebugWeather(Host.geti().debugWeather);
			model.setActive(true);

			tickHandler = new TimeSyncController(App.this);

			glThread = GlThreadContext.create(Thread.currentThread());

			// The detected dpi id is stored in DeviceFlags and in the stage density in one step.
			// UiAtlas error reporting later reads DeviceFlags.dpiId.
			stageHolder.getStage().getDensity().setDpiId(DeviceFlags.dpiId = DeviceFlags.detectDpiId(context));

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

			uiPreloadTask = createUiPreloadTask();
			uiPreloadTask.onFinishCallback = uiPreloadFinishListener;
			glPreloadTask.add(uiPreloadTask, true, "successive");

			stage.setBackgroundColor(1146545);

			// If onLocationKnown ran before the surface existed, it could not post to the GL
			// thread, so that step is taken here instead.
			if (pendingLocationId != null) {
				glOnLocationKnown();
			}

			// The surface task is completed on the main thread because onHostReady, which owns
			// surfaceCreatedTask, runs there. Clearing the field also guards against a second
			// completion.
			Platform.get().mainThread.queue(() -> {
				if (surfaceCreatedTask == null) {
					Debug.warn("App.onGLSurfaceCreated() called for the second time");
					return null;
				}

				if (disposing) return null;

				surfaceCreatedTask.done();
				surfaceCreatedTask = null;
				return null;
			});
		}
	};

	private Runnable onInterstitialClosed = () -> {
		fadeOutWaitScreen();
	};

	/**
	 * If the download fails or is cancelled, startup continues with whatever id is currently
	 * selected, so preload is never left waiting on the location.
	 */
	private Listener<Event> locationDownloadListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			LocationInfoDownloadTask task = (LocationInfoDownloadTask)((TaskEvent)e).getTask();
			LocationManager locMan = Host.geti().getModel().getLocationManager();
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

	Listener geoDetectListener = (Listener<Event>)e -> {
		GeoLocationRequestTask task = (GeoLocationRequestTask)((TaskEvent)e).getTask();
		Debug.log("onGeoLocationAutoDetectFinish()");
		if (PermissionUtils.hasLocationProvider(getContext()) && PermissionUtils.isGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
			Host.geti().getModel().getLocationManager().setGeoLocationEnabled(true);
		}
		onFirstLocationKnown(task.locationInfo);
	};

	/**
	 * Starts IP detection in the background when none is cached or pending. Then it adds a geo or
	 * IP detect task to preload, or continues with a null location when neither is available.
	 */
	private void onFirstLocationMissing() {
		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		Debug.log("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + locationManager.getIpLocationInfo());
		if (locationManager.getIpLocationInfo() == null && !locationManager.isIpLocationDetectTaskPending()) {
			locationManager.startIpLocationDetectTask();
		}

		firstLocationMissing = true;
		Task task = createLocationAutoDetectTask();

		// With no detect task, the first location is still recorded (as null), so preload can
		// continue.
		if (task == null) {
			onFirstLocationKnown(null);
		} else {
			preloadTask.add(task, true);
		}
	}

	Listener ipDetectListener = (Listener<Event>)e -> {
		LocationInfoDownloadTask task = (LocationInfoDownloadTask)((TaskEvent)e).getTask();
		onFirstLocationKnown(task.getInfo());
	};

	/**
	 * Ignored after dispose, or when the GL thread is gone, cancelled or failed. A failure is
	 * handled by preloadFinishListener.
	 */
	private Task.FinishCallback uiPreloadFinishListener = e -> {
		Task task = e.getTask();

		if (isDisposing()) return;
		if (getThreadController() == null) return;

		if (task.isCancelled() || task.getError() != null) {
			return;
		}

		glOnUiPreloadFinish();
	};

	/**
	 * Reacts only to home or info changes, and only when no location task is pending, because that
	 * task updates the manager itself.
	 */
	private Listener<Event> locationDeltaListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (disposing) return;

			LocationDelta delta = (LocationDelta)((DataEvent)event).data;
			if (delta.home || delta.info) {
				if (selectLocationTask == null) {
					Platform.get().mainThread.post(new Action() {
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

	private Listener optionsChangeListener = (Listener<Event>)e -> {
		applyDisplayOptions();
	};

	private WaitScreen.FinishCallback waitFinishCallback = finished -> {
		onWaitScreenFinish();
	};

	private Listener weatherUpdateListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (disposing) return;

			onLicenseChange();
		}
	};

	/**
	 * Only the latest task clears the field, so a finish from a cancelled earlier task does not
	 * drop the newer one. Pending GL scheduler work is flushed before the manager is updated on
	 * the UI thread.
	 */
	private Task.FinishCallback selectLocationFinishListener = new Task.FinishCallback() {
		@Override
		public void onFinish(TaskEvent e) {
			SelectLocationTask task = (SelectLocationTask)e.getTask();

			if (task == selectLocationTask) selectLocationTask = null;

			if (task.isCancelled() || task.getError() != null) {
				return;
			}

			getThreadController().getScheduler().flush();

			String locationId = task.getLocationId();
			Platform.get().mainThread.invoke(new Function0<Unit>() {
				@Override
				public Unit invoke() {
					LocationManager locationManager = Host.geti().getModel().getLocationManager();
					locationManager.selectLocation(locationId, "#home".equals(locationId));
					locationManager.apply();
					return null;
				}
			});
		}
	};

	private final Listener<Event> landscapeChangeListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			Debug.log("onRandomLandscapeChange(), currentId=" + Host.geti().getRandomLandscapeHolder().getRandomLandscape().getCurrentId());
			syncLocation(false);
		}
	};

	private Listener shakeListener = (Listener<Event>)event -> {
		Debug.log("onShake()");
		getThreadController().post(() -> {
			if (isDisposing()) return;
		});
	};

	/**
	 * After 60 s of idleness, one time-sync tick runs on the GL thread.
	 */
	private Listener idleTimeoutListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (getThreadController() == null) {
				return;
			}
			getThreadController().post(() -> {
				tickHandler.tick();
			});
		}
	};

	/**
	 * After 60 s of reset idleness, the app returns to "#home" on the GL thread.
	 */
	private Listener resetTimeoutListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			Debug.log("onResetToHomeTick");
			resetToHomeSignal.dispatch(null);

			if (getThreadController() == null) {
				return;
			}
			getThreadController().post(() -> {
				atomicSelectLocation("#home", false);
			});
		}
	};

	public App(Context context, String id) {
		new Listener<Event>() {
			@Override
			public void onEvent(Event event) {
				if (disposing) return;

				getThreadController().post(() -> {
					getStageHolder().canvas.invalidate();
				});
			}
		};
		appId = id;
		// Reports a "Launch stuck" non-fatal error if startup takes longer than 60 s, except on
		// listed devices and debug builds. It is stopped during the permission prompt and while
		// stopped.
		launchWatchdog = new IdleTimer(60000, 1);
		launchWatchdog.getTickSignal().add(new Listener<Event>() {
			@Override
			public void onEvent(Event e) {
				launchWatchdog.getTickSignal().remove(this);

				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				boolean isAntivirus = "TrendMicro".equals(manufacturer) || "vivo X9".equals(model);
				if (!isAntivirus && !Flags.debug) {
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

	private void updateWeatherDaysLimit() {
		AppModel model = getModel();
		HostModel hostModel = Host.geti().getModel();
		model.getMomentModel().weatherController.setLimitedDaysCount(hostModel.getLicenseManager().getLimitedDaysCount());
	}

	private void applyDisplayOptions() {
		displayController.setEnabled(HostPreferences.isShakeEnabled());
	}

	/**
	 * Timers stop while content is visible. The renderer and view resume before the GL thread
	 * wakes the landscape and model.
	 */
	private void startContent() {
		if (isDebug) {
			Debug.log("App.startContent()");
		}
		displayController.setActive(true);

		stopIdleTimer();
		stopResetToHomeTimer();

		((PixiRenderer)getStageHolder().canvas.getStage().getRenderer()).setPaused(false);

		getStageHolder().stageView.onResume();

		getThreadController().post(() -> {
			if (disposing) return;

			landscapeController.requestWake();

			model.setActive(true);
		});
	}

	/**
	 * The GL thread sleeps first. The view and renderer pause only if the app is still paused when
	 * control returns to the main thread, so a quick resume does not freeze rendering.
	 */
	private void stopContent() {
		if (isDebug) {
			Debug.log("App.stopContent()");
		}
		displayController.setActive(false);

		getThreadController().post(() -> {
			if (disposing) return;

			if (isDebug) {
				Debug.log("App.stopContent(), before myController.requestSleep()");
			}

			landscapeController.requestSleep();

			model.setActive(false);

			Platform.get().mainThread.post(() -> {
				if (disposing) return;
				if (!paused) return;

				getStageHolder().stageView.onPause();
				((PixiRenderer)getStageHolder().canvas.getStage().getRenderer()).setPaused(true);
			});
		});
	}

	private void onWaitScreenFinish() {
		Platform.get().mainThread.queue(() -> {
			if (disposing) return null;

			interstitialCloseSignal.dispatch(null);
			return null;
		});
	}

	/**
	 * Final preload step on the GL thread. It always disposes preloadTask. Then it requires the
	 * sky atlas, overcast texture and a landscape with info to be present, and throws with details
	 * otherwise, because the stage cannot render without them.
	 */
	private void afterPreload() {
		if (disposing) {
			launchWatchdog.stop();
			return;
		}

		preloading = false;
		boolean cancelled = preloadTask.isCancelled();
		preloadTask.onFinishCallback = null;
		preloadTask.dispose();
		preloadTask = null;

		if (cancelled) {
			if(isDebug) {
				Debug.log("App.afterPreload(), isPreloadCancelled");
			}
			return;
		}

		// If the activity was stopped during preload, startContent/stopContent were skipped, so
		// the sleep state is applied now.
		if (stopped) {
			stopContent();
		}

		AtlasTask skyAtlasTask = stageHost.getStage().getTextureController().skyAtlasTask;
		if (skyAtlasTask.getAtlas() == null) {
			throw new RuntimeException("skyAtlas is null, task.error=" + skyAtlasTask.getError() + ", skyAtlasTask.cancelled=" + skyAtlasTask.isCancelled());
		}

		stageHolder.createCanvas();
		stageHolder.canvas.yoStage = stageHost.getStage();

		TextureLoadTask texture = stageHost.getStage().getTextureController().overcastTextureTask;
		if (texture.getTexture() == null) {
			throw new RuntimeException("Overcast texture missing, error=" + texture.getError());
		}

		HostModel hostModel = Host.geti().getModel();
		updateWeatherDaysLimit();
		hostModel.getLicenseManager().onChange.add(weatherUpdateListener);

		stageHost.start();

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

		// The loaded landscape passes to landscapeController. The load task is only disposed and
		// cleared after the landscape has been read from it.
		landscapeLoadTask.dispose();
		landscapeLoadTask = null;
		landscapeController.setLandscape(landscape);

		afterStageReady();
	}

	private Task createGeoLocationDetectTask() {
		CompositeTask task = new CompositeTask();
		task.setName("GeoLocation auto-detect composite");

		// The permission prompt is shown once, before the location onboarding is marked seen, and
		// only on platforms with runtime permissions.
		boolean requirePermission = !HostPreferences.getBoolean("pref_location_onboarding_seen", false) && PermissionUtils.needsRuntimePermissions;

		if (requirePermission) {
			firstLocationPermissionTask = new WatchTask();
			firstLocationPermissionTask.setName("App.myFirstLocationPermissionTask");
			task.add(firstLocationPermissionTask);
		}

		GoogleGeoLocationMonitor locationMonitor = (GoogleGeoLocationMonitor)Host.geti().getModel().getLocationManager().getGeoLocationMonitor();
		if (locationMonitor == null) throw new RuntimeException("locationMonitor is null");
		GeoLocationRequestTask detectTask = new GeoLocationRequestTask(locationMonitor);
		detectTask.autoDetect = true;
		detectTask.onFinishSignal.add(geoDetectListener);
		// The detect task gives up after 5000 ms.
		detectTask.timeoutMs = 5000;

		// The detect task is added with the "successive" mode, so it runs after the permission
		// task when that task is present.
		task.add(detectTask, false, "successive");

		if (requirePermission) {
			firstLocationPermissionTask.start();

			String[] permissions = HostPermissions.getLocationPermissions();
			// The launch watchdog stops while the permission dialog waits for the user, so a slow
			// answer is not reported as a stuck launch.
			launchWatchdog.stop();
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
	 * When an IP location is already cached, it is applied at once and an inert WatchTask is
	 * returned in place of a detector.
	 */
	private Task createIpLocationDetectTask() {
		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		IpLocationInfo ipLocationInfo = locationManager.getIpLocationInfo();
		if (ipLocationInfo != null) {
			onFirstLocationKnown(LocationInfoCollection.geti().get(ipLocationInfo.getLocationId()));

			WatchTask task = new WatchTask();
			task.setName("App.createIpLocationDetectTask()");
			return task;
		}
		Task ipAutoDetectTask = locationManager.getIpLocationDetectTask();
		if (ipAutoDetectTask == null) return null;
		ipAutoDetectTask.onFinishSignal.add(ipDetectListener);
		return ipAutoDetectTask;
	}

	/**
	 * Geo detection is used when Play Services is present (an update-required result also counts),
	 * location is enabled and a geo monitor exists. Role 3 falls back to IP detection. Other roles
	 * get null.
	 */
	private Task createLocationAutoDetectTask() {
		Bundle b = new Bundle();
		Platform.get().getAnalytics().logEvent("create_location_autodetect_task", b);

		GoogleGeoLocationMonitor monitor = (GoogleGeoLocationMonitor)Host.geti().getModel().getLocationManager().getGeoLocationMonitor();
		int playServicesResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
		boolean playServicesAvailable = (playServicesResult == ConnectionResult.SUCCESS || playServicesResult == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
		boolean autoDetectAvailable = playServicesAvailable && PermissionUtils.isLocationEnabled(getContext()) && (monitor != null);
		if (autoDetectAvailable) {
			Bundle b1 = new Bundle();
			Platform.get().getAnalytics().logEvent("location_detection_available", b1);

			return createGeoLocationDetectTask();
		}

		if (role == 3) {
			return createIpLocationDetectTask();
		}

		Bundle b2 = new Bundle();
		Platform.get().getAnalytics().logEvent("location_detection_unavailable", b2);

		return null;
	}

	private UiResourceLoadTask createUiPreloadTask() {
		PixiRenderer renderer = getStageHolder().getRenderer();
		if (renderer == null) {
			throw new RuntimeException("PixiRenderer is null");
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
					Debug.isAutomatedTest ||
					Debug.isScreenshotMode ||
					Flags.debug
					);
			if (isTutorialNeeded) {
				tutorialTask = new AtlasTask(renderer, "tutorial");
				tutorialTask.loadMode = 1;
				task.add(tutorialTask);
			}
		}

		return task;
	}

	private void discardDigestsForAllLocations() {
		Debug.log("App.discardDigestsForAllLocations()...");
		for (Map.Entry<String, LocationInfo> entry: LocationInfoCollection.geti().getMap().entrySet()) {
			LocationInfo info = entry.getValue();
			ServerLocationInfo serverInfo = info.getServerInfo();
			Debug.log("digest discarded: " + serverInfo.getId() + ", " + serverInfo.getName());
			serverInfo.discardDigest();
		}
		LocationInfoCollection.geti().apply();
	}

	/**
	 * Current location id is known, begin loading GPU content.
	 */
	private void glOnLocationKnown() {
		// Must run only once per App. Both onLocationKnown and the surface callback can trigger
		// it, so later calls are reported and ignored.
		if (locationKnownCalled) {
			Crashlytics.logException(new IllegalStateException("glOnLocationKnown() is already called"));
			return;
		}
		locationKnownCalled = true;

		if (disposing) return;

		// UI thread
		Platform.get().mainThread.invoke(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				if (disposing) return null;

				model.getLocation().select(pendingLocationId, new Action() {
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
	 * GL-thread step once the UI atlas is loaded. It installs the atlas and fonts, shows the
	 * progress page, and fires contentReadySignal on the main thread after the next rendered
	 * frame, so listeners see a drawn wait screen.
	 */
	private void glOnUiPreloadFinish() {
		// GL thread
		WaitScreen waitScreen = getStageHolder().waitScreen;
		if (isDebug) {
			Debug.log("glOnUiPreloadFinish, myUiPreloadTask.isCancelled()=" + uiPreloadTask.isCancelled());
		}
		if (uiPreloadTask.isCancelled()) return;

		GlThreadContext.geti().uiAtlas = uiPreloadTask.getAtlas();

		ThemeAtlas tutorialAtlas = uiPreloadTask.getAtlas();
		((ThemeManager)getStageHolder().getStage().getThemeManager()).setThemeAtlas(tutorialAtlas);

		uiPreloadTask.detach();
		uiPreloadTask = null;

		Density density = stageHolder.getStage().getDensity();
		FontStyles fontStyles = new FontStyleProvider(density);
		density.setFontStyles(fontStyles);
		waitScreen.mediumFontStyle = fontStyles.getMediumFontStyle();
		waitScreen.smallFontStyle = fontStyles.getSmallFontStyle();
		waitScreen.temperatureFontStyle = fontStyles.getTemperatureFontStyle();

		ProgressWaitPage progressPage = waitScreen.requestProgressPage();
		// UI thread
		Platform.get().mainThread.invoke(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				if (disposing) return null;

				progressPage.selectLocation(pendingLocationId);
				return null;
			}
		});
		waitScreen.setPage(progressPage);
		getStageHolder().getStage().setBackgroundColor(0);
		PixiRenderer ren = getStageHolder().getRenderer();
		ren.onNextFrame.add((Runnable)() -> {
			Platform.get().mainThread.queue(() -> {
				if (disposing) return null;

				contentReadySignal.dispatch(null);
				return null;
			});
		});
	}

	/**
	 * Runs once the model's location resolves. It creates the stage, queues the texture and
	 * landscape loads into glPreloadTask, and only after that releases locationKnownTask. If
	 * locationKnownTask were done earlier, glPreloadTask could finish before these loads were
	 * queued.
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

		if (preloadLandscapeId == null) throw new IllegalStateException("myPreloadLandscapeId is null");
		loadLandscape(preloadLandscapeId, false);

		locationKnownTask.done();
	}

	/**
	 * Runs once per App on the main thread after the stage is ready. It sets contentStarted, runs
	 * one-time digest upgrades keyed on the last installed version code, and shows the post-splash
	 * interstitial when it applies. In that case the wait screen fades only when the interstitial
	 * closes (onInterstitialClosed). Otherwise it syncs the location and fades at once.
	 */
	private void initContent() {
		if (disposing) return;

		displayController.setActive(true);

		displayController.onShake.add(shakeListener);

		displayController.setEnabled(HostPreferences.isShakeEnabled());

		contentStarted = true;
		landscapeLoadedSignal.dispatch(null);

		// Each upgrade flag is set before the discard runs, so a crash during the discard does not
		// repeat it on the next launch.
		if (HostPreferences.getLastVersionCode() < 461 && !HostPreferences.isDigestsDiscarded()) {
			HostPreferences.setDigestsDiscarded();
			discardDigestsForAllLocations();
		}

		if (HostPreferences.getLastVersionCode() < 535 && !HostPreferences.isRegionsUpgraded()) {
			Debug.log("Upgrading regions");
			HostPreferences.setRegionsUpgraded();
			discardDigestsForAllLocations();
		}

		applyDisplayOptions();

		Options.getRead().onChange.add(optionsChangeListener);

		if (role == 1 && !AdPreferences.isAdFree()) {
			interstitialController = new InterstitialController(this, getInterstitialOwner());
			interstitialController.start();
		}

		// Shows only while the app is both started and resumed. An ad shown in the background
		// would hide the fade-out until the user returns.
		boolean canBeShown = postSplashTask != null && !stopped && !paused;
		if (canBeShown) {
			LaunchSettings.updatePostSplashShowTime();
			if (postSplashTask.isLoaded()) {
				postSplashTask.show(onInterstitialClosed);
			} else {
				interstitialController.showYoInterstitial(onInterstitialClosed);
			}
			return;
		}

		syncLocation(false);
		fadeOutWaitScreen();
	}

	private void fadeOutWaitScreen() {
		if (disposing) return;

		getThreadController().post(() -> {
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
	 * Main-thread continuation of startPreload once Host is ready. It decides on GDPR and ads,
	 * attaches the stage view, and then picks the first location by this priority: startup
	 * parameter, first-launch auto-detect, "#home" after more than 2 minutes away, otherwise the
	 * last selected id.
	 */
	private void onHostReady() {
		if (isDebug) {
			Debug.log("App.onHostReady()");
		}
		if (disposing) return;

		RemoteConfigController rcc = Host.geti().getRemoteConfig();

		// The GDPR stub is created only when consent is required and remote config enables it.
		// Without it, the banner starts right away in afterGdpr.
		if (HostModel.isConsentRequired()) {
			boolean isGdprEnabled = rcc.getBoolean("support_gdpr");
			if (isGdprEnabled) {
				gdprController = new StubController(this);
			}
		}

		boolean isAdsEnabled = Host.geti().getModel().getLicenseManager().isAdsEnabled();
		if (isAdsEnabled && !Debug.isAutomatedTest && !Debug.isScreenshotMode && !HostModel.isUnderTest && !DeviceFlags.isDemo) {
			if (gdprController != null) {
				gdprController.start();
				gdprTask = new ImmediateTask(getContext());
				gdprTask.onFinishCallback = gdprFinishListener;
				gdprTask.start();
			} else {
				afterGdpr();
			}

			boolean isPostSplashEnabled = rcc.getBoolean("post_splash_interstitial");

			long launchCount = HostPreferences.getLaunchCount();
			long minimalLaunchCount = rcc.getLong("psi_minimal_launch_count");

			boolean isEnoughLaunches = launchCount >= minimalLaunchCount;

			if (role == 1 && !Flags.devBuild && isPostSplashEnabled && isEnoughLaunches && startupParams.autoDetect && Platform.get().isOnline()) {
				long timeMs = DateUtils.currentTimeMs();
				long displayTimeoutSec = rcc.getLong("psi_display_timeout_sec");
				rcc.getLong("psi_load_timeout_sec");

				long lastShowMs = LaunchSettings.getPostSplashShowTime();
				// An undefined last-show time lets the interstitial show at once. Otherwise the
				// gap must exceed psi_display_timeout_sec; for example, 3600 s requires more than
				// 3,600,000 ms since the last show.
				boolean canShow = DateUtils.isUndefined(lastShowMs) || timeMs > lastShowMs + displayTimeoutSec * 1000L;
				if (canShow) {
					postSplashTask = new SilentTask(this);
					// Adding the post-splash task with the second flag true puts it inside
					// preloadTask, so preload waits for it.
					preloadTask.add(postSplashTask, true);
				}
			}
		}

		hostReady = true;
		hostReadySignal.dispatch(null);

		if (!paused) {
			requestHighAccuracy();
		}

		StageView stageView = new StageView(App.this);
		stageHolder.stageView = stageView;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		int forcedWidth = Debug.forcedWidth;
		if (forcedWidth != -1) {
			lp.width = forcedWidth;
		}
		int forcedHeight = Debug.forcedHeight;
		if (forcedHeight != -1) {
			lp.height = forcedHeight;
		}
		container.addView(stageView, lp);

		surfaceCreatedTask = new WatchTask();
		surfaceCreatedTask.setName("Surface Created");
		surfaceCreatedTask.start();

		stageView.onSurfaceCreated.add(glSurfaceListener);

		if (Flags.debug) {
			stageView.onDebugEvent.add(soundManager);
			stageView.setDebugFlags(3);
		}

		// The check matters because surfaceCreatedTask is cleared when the surface callback
		// completes.
		if (surfaceCreatedTask != null) {
			preloadTask.add(surfaceCreatedTask);
		}

		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		String locationId = locationManager.getSelectedId();
		if (locationId != null) {
			if (Utils.equalsNullSafe(role, 2)) {
				locationId = "#home";
				locationManager.selectLocation(locationId, true);
			}
		}

		if (startupParams.locationId != null) {
			String resolvedId = locationManager.resolveId(startupParams.locationId);
			locationManager.selectLocation(startupParams.locationId, "#home".equals(startupParams.locationId));
			locationManager.apply();

			// A location already in the collection is used at once. Otherwise its info is
			// downloaded inside preload, and locationDownloadListener continues from there.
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

		String selectedId = locationManager.getSelectedId();
		// A "#home" selection with no fixed home id means no home has ever been found, so
		// auto-detection starts.
		boolean firstLocationMissing = "#home".equals(selectedId) && locationManager.getFixedHomeId() == null;
		if (firstLocationMissing) {
			onFirstLocationMissing();
			return;
		}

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

	private void onLicenseChange() {
		updateWeatherDaysLimit();

		getThreadController().post(() -> {
			if (disposing) return;

			getStageHolder().canvas.invalidate();
		});
	}

	private void releaseHighAccuracy() {
		Host.geti().getModel().getLocationManager().getGeoLocationMonitor().releaseHighAccuracy();
	}

	private void requestHighAccuracy() {
		Host.geti().getModel().getLocationManager().getGeoLocationMonitor().requestHighAccuracy();
	}


	/**
	 * stageHost was started in afterPreload, so the watchdog can stop here. Startup day and time
	 * values of 0 mean "not given" and leave the moment at its default.
	 */
	private void afterStageReady() {
		onContentReady();

		if (launchWatchdog != null) {
			launchWatchdog.stop();
			launchWatchdog = null;
		}

		Moment moment = model.getMomentModel().moment;
		long localDay = startupParams.localDay;
		long localTime = startupParams.localTime;
		if (localDay != 0) {
			moment.setLocalDay(localDay);
		}
		if (localTime != 0) {
			moment.setLocalTime(localTime);
		}
		moment.apply();

		getModel().getLocation().onChange.add(locationDeltaListener);

		Monitor.geti().getTracker().reset();

		// initContent touches views and preferences, so it is queued to the main thread.
		Platform.get().mainThread.queue(() -> {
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
			Debug.log("App.onCreate()");
		}

	}

	public void pause() {
		if (isDebug) {
			Debug.log("App.pause()");
		}

		if (paused) {
			Debug.warn("App.pause(), already paused");
			return;
		}

		paused = true;

		pauseSignal.dispatch(null);

		if (hostReady) {
			releaseHighAccuracy();
		}

		RandomLandscape random = Host.geti().getRandomLandscapeHolder().getRandomLandscape();
		if (random.onChange.has(landscapeChangeListener)) {
			random.onChange.remove(landscapeChangeListener);
		}
	}

	public void resume() {
		if (isDebug) {
			Debug.log("App.resume(), myIsPreloadig=" + preloading);
		}

		if (!paused) {
			Debug.warn("App.resume(), already resumed");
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
			Debug.log("App.onStart()");
		}
		if (!stopped) {
			Debug.warn("App.onStart(), already started");
		}

		stopped = false;
		startSignal.dispatch(null);
		if (launchWatchdog != null && !firstLocationMissing) {
			launchWatchdog.reset();
			launchWatchdog.start();
		}

		if (!preloading && !disposing) {
			startContent();
		}
	}

	public void onStop() {
		if (isDebug) {
			Debug.log("App.onStop()");
		}
		if (stopped) {
			Debug.warn("App.onStop(), already stopped");
		}
		stopped = true;

		stopSignal.dispatch(null);

		if (launchWatchdog != null) {
			launchWatchdog.stop();
		}

		if (!preloading && !disposing) {
			stopContent();
		}
	}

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

	public void refreshWeather() {
		Location location = getModel().getLocation();

		if (location.getMainId() == null) {
			throw new RuntimeException("Location is not initialized yet, App.isDisposing=" + disposing);
		}

		LocationWeather weatherRequest = location.weather;
		weatherRequest.current.loadWeather(true);
		weatherRequest.forecast.loadWeather(true);

		// The self-rescheduling refresher runs at most once per App. It is not cancelled here.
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
	 * Marks the app as preloading at once, so resume, onStart and onStop skip content start, stop
	 * and location sync until afterPreload clears the flag.
	 */
	public void requestPreload(ViewGroup container) {
		preloading = true;

		// nested posts postpone the preload until the calls queued now are finished
		Platform.get().mainThread.queue(() -> {
			Platform.get().mainThread.queue(() -> {
				Platform.get().mainThread.queue(() -> {
					startPreload(container);
					return null;
				});
				return null;
			});
			return null;
		});
	}

	/**
	 * Builds the per-session controllers and timers, then starts the root preload task. That task
	 * finishes only after the host is ready, the GL surface exists, the location is known, the UI
	 * atlas and textures are loaded and the landscape is loaded, because each of these adds a
	 * child task to it.
	 */
	private void startPreload(ViewGroup container) {
		if (isDebug) {
			Debug.log("App.startPreload(), role=" + role);
		}

		Debug.log(Debug.getDeviceInfo());

		stageHolder = new StageHolder(this);

		landscapeController = new AppController(this);

		displayController = new DisplayController();

		idleTimer = new IdleTimer(60000, 1);
		idleTimer.getTickSignal().add(idleTimeoutListener);

		resetTimer = new IdleTimer(60000, 1);
		resetTimer.getTickSignal().add(resetTimeoutListener);

		soundManager = new SoundManager(context, "sound");

		onPreloadStart();

		this.container = container;

		preloadTask = new CompositeTask();
		preloadTask.setName("MainActivity.preload task");

		preloadWatcher = new WatchTask();
		preloadWatcher.start();
		preloadTask.add(preloadWatcher);
		// preloadWatcher keeps preloadTask from finishing before onHostReady has added its own
		// child tasks, such as the surface, location and post-splash tasks.
		Host.geti().whenReady(() -> {
			onHostReady();
			preloadWatcher.done();
		});

		// The callback is set before start so that a preload that finishes at once still reaches
		// preloadFinishListener.
		preloadTask.onFinishCallback = preloadFinishListener;
		preloadTask.start();
	}

	protected void onPreloadStart() {

	}

	protected abstract void onContentReady();

	/**
	 * Sets disposing first, so every posted lambda checking it becomes a no-op. Returns early when
	 * preload never started, because the controllers below are created in startPreload.
	 */
	public void dispose() {
		if (isDebug) {
			Debug.log("App.dispose(), this=" + this);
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
		GlThreadController threadController = sv != null ? sv.getThreadController() : null;
		if (threadController != null) {
			threadController.setExiting(true);
		}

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
			gdprController.dispose();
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

		Host.geti().getModel().getLicenseManager().onChange.remove(weatherUpdateListener);

		RandomLandscape randomLandscape = Host.geti().getRandomLandscapeHolder().getRandomLandscape();
		if (randomLandscape.onChange.has(landscapeChangeListener)) {
			randomLandscape.onChange.remove(landscapeChangeListener);
		}

		if (Options.getRead().onChange.has(optionsChangeListener)) {
			Options.getRead().onChange.remove(optionsChangeListener);
		}


		landscapeController.dispose();

		if (soundManager != null) {
			soundManager.dispose();
			soundManager = null;
		}

		if (stageHolder.getStage() != null) {
			Density density = stageHolder.getStage().getDensity();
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

		if (stageHost != null) {
			DisplayObject stageContent = stageHost.getStage();
			stageHost.dispose();
			stageHost = null;

			// Without a canvas the stage was never handed over to it, so it is disposed here
			// directly.
			if (stageHolder.canvas == null) {
				stageContent.dispose();
			}
		}

		stageHolder.waitScreen = null;
		stageHolder.dispose();
		stageHolder = null;

		AppModel _model = model;
		if (_model != null) {
			_model.getLocation().onChange.remove(locationDeltaListener);
			tickHandler.dispose();
			tickHandler = null;
			model.dispose();
			model = null;
		}


		landscapeController = null;

		Platform.get().mainThread.queue(() -> {
			if (Flags.devBuild && !Host.geti().isAppRunning()) {
				if (BitmapManager.geti().hasItems()) {
					Debug.log("BitmapManager...\n" + BitmapManager.geti().formatItems());
					Crashlytics.setString("items", BitmapManager.geti().formatItems());
					Debug.warn("App.dispose() Items left in BitmapManager");
				}
				if (PixelBuffer.getCount() > 0) {
					Debug.log("PixelBuffer.keys...\n" + PixelBuffer.formatKeys());
					Crashlytics.setString("buffers", PixelBuffer.formatKeys());
					Debug.warn("App.dispose() Pixel buffers left in memory.");
				}
			}
			return null;
		});

		this.context = null;
	}

	public DisplayController getDisplayController() {
		return displayController;
	}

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

	public AppModel getModel() {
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
	 * Asking again for the landscape already being selected returns the running task instead of
	 * restarting it.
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
	 * Common end of every first-location path, including the null case. It saves the detected
	 * location, logs analytics, and continues startup with "#home". The watchdog restarts only
	 * while the app is started, since it was stopped for the permission prompt.
	 */
	private void onFirstLocationKnown(LocationInfo info) {
		if (disposing) return;

		firstLocationMissing = false;

		if (!launchWatchdog.isRunning() && !stopped) {
			launchWatchdog.reset();
			launchWatchdog.start();
		}

		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		String msg = "onFirstLocationKnown(), " + (info == null ? "info=null" : ("location: " + info.formatTitleWithSubtitle() + ", id=" + info.getId()));
		Debug.log(msg);

		locationManager.addFirstAutoDetectedLocation(info);
		locationManager.apply();

		Platform.get().getAnalytics().logEvent("on_first_location_known", null);
		String eventName = locationManager.getFixedHomeId() != null ? "geo_location_found" : "geo_location_not_found";
		Bundle b = new Bundle();
		Platform.get().getAnalytics().logEvent(eventName, b);

		b = new Bundle();
		b.putString("found", StringUtils.formatBoolean(locationManager.getFixedHomeId() != null));
		Platform.get().getAnalytics().logEvent("geo_location_result", b);

		int playServicesResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
		boolean isPlayServicesEnabled = playServicesResult == ConnectionResult.SUCCESS;
		boolean isGeoLocationGranted = isPlayServicesEnabled && PermissionUtils.isLocationEnabled(getContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isGeoLocationGranted = isGeoLocationGranted && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}

		b = new Bundle();
		b.putString("result", StringUtils.formatBoolean(isGeoLocationGranted));
		Platform.get().getAnalytics().logEvent("geo_location_enabled", b);

		onLocationKnown("#home");
	}

	/**
	 * Records the location for preload and adds loadLandscapeWatcher to preloadTask, so preload
	 * waits until the landscape load finishes. A "#random" mapping starts the random landscape
	 * before resolving it to a concrete id.
	 */
	private void onLocationKnown(String locationId) {
		pendingLocationId = locationId;

		loadLandscapeWatcher = new WatchTask();
		loadLandscapeWatcher.setName("Load Landscape watcher");

		if (preloadTask == null) {
			if (Flags.strict) {
				throw new RuntimeException("myPreloadTask is null, myIsDisposing=" + disposing);
			}
		}

		preloadTask.add(loadLandscapeWatcher);
		loadLandscapeWatcher.start();

		RandomLandscapeHolder randomHolder = Host.geti().getRandomLandscapeHolder();
		String randomId = randomHolder.findLandscapeId(pendingLocationId);
		boolean isRandomId = "#random".equals(randomId);

		if (isRandomId) {
			randomHolder.getRandomLandscape().start();
		}

		String landscapeId = randomHolder.resolveRandomId(randomId);
		preloadLandscapeId = landscapeId;

		// With no GL thread yet, the surface callback runs glOnLocationKnown later using
		// pendingLocationId.
		if (getThreadController() != null) {
			getThreadController().post(() -> {
				if (disposing) return;

				glOnLocationKnown();
			});
		}
	}

	/**
	 * Callable from any thread. It keeps the random-landscape listener attached only while the
	 * selection maps to "#random" and the app is resumed, then applies the selection on the GL
	 * thread.
	 */
	public void syncLocation(boolean setDefaultViewId) {
		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		String locationId = locationManager.getSelectedId();

		RandomLandscapeHolder randomHolder = Host.geti().getRandomLandscapeHolder();
		String randomLocationId = randomHolder.findLandscapeId(locationId);
		RandomLandscape random = randomHolder.getRandomLandscape();

		boolean isRandom = "#random".equals(randomLocationId);
		boolean isAlreadyListening = random.onChange.has(landscapeChangeListener);

		if (!isRandom || paused) {
			if (isAlreadyListening) {
				random.onChange.remove(landscapeChangeListener);
			}
		} else {
			if (!isAlreadyListening) {
				random.onChange.add(landscapeChangeListener);
			}
			random.start();
		}

		String landscapeId = randomHolder.resolveRandomId(randomLocationId);

		if (getThreadController() != null) {
			getThreadController().post(new Action() {
				@Override
				public void run() {
					if (disposing) return;

					applySelection(locationId, landscapeId, setDefaultViewId);
				}
			});
		}
	}

	/**
	 * A location change takes priority over a landscape change. While a location task is pending,
	 * the landscape is left alone, because that task loads its own landscape. Landscape ids are
	 * compared after normalizeId.
	 */
	private void applySelection(String locationId, String landscapeId, boolean setDefaultViewId) {
		Host.geti().getModel().getLocationManager();

		String id = getModel().getLocation().getId();
		// A pending selectLocationTask's target counts as the current id, so a second request for
		// the same location is not queued again.
		if (!Utils.equalsNullSafe(selectLocationTask != null ? selectLocationTask.getLocationId() : id, locationId)) {
			atomicSelectLocation(locationId, setDefaultViewId);
			return;
		}


		if (selectLocationTask != null) {
			return;
		}

		String currentId = getStageHolder().canvas.yoStage.getLandscape().info.getId();
		String selectingId = landscapeSelectTask != null ? landscapeSelectTask.getLandscapeId(): currentId;
		if (!Utils.equalsNullSafe(LandscapeInfo.normalizeId(selectingId), LandscapeInfo.normalizeId(landscapeId))) {
			atomicSelectLandscape(landscapeId, setDefaultViewId);
		}
	}

	/**
	 * Must be called on the GL thread after preload. It cancels any pending landscape load or
	 * earlier location task, because only the newest selection may finish. A null id or the
	 * current id does nothing.
	 */
	public void atomicSelectLocation(String locationId, boolean setDefaultViewId) {
		getThreadController().assertThread();
		if (preloading) throw new IllegalStateException("still preloading");

		if (landscapeLoadTask != null) {
			landscapeLoadTask.cancel();
			landscapeLoadTask = null;
		}

		if (locationId == null) {
			Debug.warn("atomicSelectLocation(), locationId=null, skipped");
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
		Platform.get().mainThread.invoke(new Function0<Unit>() {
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
	 * Must be called on the UI thread after preload. The main geo location with a "#global"
	 * landscape keeps "#global" on the location info and stores the choice on the geo info. The
	 * landscape is saved as the last one only when it is a registered landscape.
	 */
	public void selectLandscape(String landscapeId, boolean setDefaultViewId, boolean forceUpdate) {
		Utils.assertUiThread();

		if (preloading) throw new IllegalStateException("still preloading");
		if (landscapeId == null) {
			return;
		}
		if (!Debug.contentLandscapesEnabled && landscapeId.startsWith("content")) {
			throw new IllegalArgumentException("content landscape is NOT supported at this level");
		}

		Location location = getModel().getLocation();
		LocationManager locationManager = location.getLocationManager();
		String resolvedId = locationManager.resolveCityId(location.getMainId());
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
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

		if (LandscapeRegistry.contains(landscapeId)) {
			HostPreferences.setLastLandscapeId(landscapeId);
		}

		getThreadController().post(() -> {
			if (disposing) return;

			atomicSelectLandscape(landscapeId, setDefaultViewId);
		});
	}

	/**
	 * Must be called on the GL thread. During preload the task joins glPreloadTask so that preload
	 * waits for it. Later it starts on its own.
	 */
	public void loadLandscape(String landscapeId, boolean setDefaultViewId) {
		getThreadController().assertThread();

		LandscapeLoadTask task = LandscapeLoadTaskFactory.build(stageHost.getStage(), landscapeId);
		task.onFinishCallback = e -> {
			// The preview flag is set only when the load succeeded and a default view was
			// requested.
			boolean isFinished = e.getTask().isSuccess();
			stageHost.getStage().landscapePreview = setDefaultViewId && isFinished;

			Platform.get().mainThread.queue(() -> {
				if (disposing) return null;

				loadLandscapeWatcher.done();
				loadLandscapeWatcher = null;
				return null;
			});
		};

		landscapeLoadTask = task;
		if (!glPreloadTask.isFinished()) {
			glPreloadTask.add(task);
		} else {
			task.start();
		}

		final ProgressWaitPage progressPage = getStageHolder().waitScreen.getProgressPage();
		if (progressPage != null) {
			Platform.get().mainThread.invoke(new Function0<Unit>() {
				@Override
				public Unit invoke() {
					if (disposing) return null;

					progressPage.selectLocation(pendingLocationId);
					return null;
				}
			});
		}
	}

	public void beforeNativeWindowOpen() {
		if (isDebug) {
			Debug.log("App.beforeNativeWindowOpen(), myNativeWindowCounter=" + nativeWindowCount);
		}

		Platform.get().mainThread.assertThread();

		nativeWindowCount++;

		nativeWindowOpenSignal.dispatch(null);

		getThreadController().post(() -> {
			if (isDebug) {
				Debug.log("App.beforeNativeWindowOpen(), before controller.requestSleep()");
			}
			if (disposing) return;

			getLandscapeController().requestSleep();
		});

	}

	/**
	 * Used to restore a saved count. It requires a zero count, and requests one sleep per open
	 * window to match the wake each close will request.
	 */
	public void restoreNativeWindowCount(int count) {
		if (nativeWindowCount != 0) {
			Crashlytics.setLong("myNativeWindowCounter", (long) nativeWindowCount);
			throw new IllegalStateException("myNativeWindowCounter is not 0");
		}

		nativeWindowCount = count;
		nativeWindowOpenSignal.dispatch(null);

		getThreadController().post(() -> {
			Debug.log("requesting sleep, count=" + count);
			for (int i = 0; i < count; i++) {
				getLandscapeController().requestSleep();
			}
		});
	}

	/**
	 * A negative count is reported and reset to 0, so opens and closes stay balanced.
	 */
	public void afterNativeWindowClosed() {
		if (isDebug) {
			Debug.log("App.afterNativeWindowClosed(), myNativeWindowCounter=" + nativeWindowCount);
		}

		Platform.get().mainThread.assertThread();

		nativeWindowCount--;
		if (nativeWindowCount < 0) {
			Crashlytics.setInt("myNativeWindowCounter", nativeWindowCount);
			Crashlytics.logException(new IllegalStateException("myNativeWindowCounter < 0"));
			nativeWindowCount = 0;
		}

		nativeWindowClosedSignal.dispatch(null);

		if (getThreadController() == null) return;
		getThreadController().post(() -> {
			getLandscapeController().requestWake();
		});
	}
}
