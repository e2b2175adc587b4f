/*
 * Holds the process-wide host object that starts the app in two stages and that other components
 * reach through getInstance. The constructor, called from create, sets build and debug flags,
 * hooks activity lifecycle, screen-state and alarm callbacks, and checks that key resources exist.
 * The heavier setup in onLoad runs only when the HostLoadTask started by requestLoad finishes, and
 * it needs setModel to have been called before that. After loading, listeners on options, the
 * weather cache and remote config add save tasks to a composite watcher, refresh the ongoing
 * notification and swap the location provider when its key changes.
 */
package yo.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.deskclock.AlarmInitReceiver;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.core.DeviceFlags;
import app.core.RsSystemContext;
import base.core.bitmap.BitmapFlags;
import app.image.ImageCache;
import base.core.i18n.LocaleCache;
import app.i18n.LocaleManager;
import s.a.download.DownloadLoader;
import s.a.download.InternetAccess;
import app.core.platform.location.LocationProvider;
import base.core.platform.util.AndroidUtils;
import support.core.DebugFlags;
import support.core.LogBuffer;
import app.event.Event;
import app.event.Listener;
import task.CompositeTask;
import task.Task2;
import task.TaskEvent;
import s.a.i0.time.DateUtils;
import s.a.i0.time.IdleTimer;
import app.signal.Signal;
import base.core.store.DataStore;

import engine.core.ServerConfig;
import engine.core.flags.CoreFlags;
import engine.core.flags.StageFlags;
import engine.debug.DevTools;
import engine.ui.log.DebugLog;

import http.cache.HttpCacheInstaller;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.alarm.AlarmController;
import yo.alarm.lib.AlarmConfig;
import yo.alarm.lib.AlarmFlags;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.AlarmTaskListener;
import yo.alarm.lib.provider.ProviderConfig;
import yo.app.R;
import yo.host.data.DataLoader;
import yo.host.firebase.FirebaseSetup;
import yo.host.job.JobManager;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.host.location.LocationProviderFactory;
import yo.host.model.StoreInfo;
import yo.host.model.HostLoadTask;
import yo.host.model.HostModel;
import yo.host.model.LocaleReadyGate;
import yo.host.settings.DeviceCheck;
import yo.host.settings.HostPreferences;
import yo.host.settings.HostSettings;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.service.OngoingNotificationService;
import yo.host.update.UpdateHelper;
import yo.lib.model.landscape.CheckShowcaseVersionTask;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LocationServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.model.MomentWeather;
import yo.notification.NotificationController;
import yo.notification.rain.RainNotificationController;
import yo.notification.temperatureleap.TemperatureLeapNotificationController;
import yo.wallpaper.WallpaperConfig;
import yo.widget.WidgetManager;

public class Host {
    /**
     * Set to the wall-clock time at the start of the constructor; the last constructor log line
     * reports the milliseconds elapsed since then.
     */
    public static long startTime;
    /**
     * Assigned as the first step of the constructor, so getInstance works even when the
     * constructor returns early after a failed floating-point check.
     */
    private static Host instance;
    private RequestLogMonitor controller;
    private WeatherResponseMonitor homeLoader;
    private AppdataPurgeScheduler scheduler;
    /**
     * Created lazily by timerListener on the first finished options save, with a 20000 ms
     * interval; each tick asks the purge scheduler whether a purge is due.
     */
    private IdleTimer timer;
    private Locale locale;
    /**
     * Registered on the remote config update signal in onLoad, so every config update pushes the
     * new radius, internet lock and provider flag into the model.
     */
    private Listener transientWeatherListener = new Listener() {
        @Override
        public void onEvent(Object e) {
            Host.this.applyTransientWeatherSettings();
        }
    };

    /**
     * Adapter that lets code holding only this task type trigger the host load through requestLoad
     * and ask whether it has finished.
     */
    public app.core.Task2 hostCallback = new app.core.Task2() {
        @Override
        public void execute(support.core.Task2 callback) {
            Host.getInstance().requestLoad(callback);
        }

        @Override
        public boolean isDone() {
            return Host.getInstance().isWorkFinished();
        }
    };

    private NotificationController notificationManager;
    private AlarmController alarmController;
    private RainNotificationController rainNotification;
    private TemperatureLeapNotificationController temperatureLeapNotification;
    private RemoteConfigController settings;
    private HostModel model;
    private JobManager jobManager;
    private DataLoader dataLoader;
    private WidgetManager widgetManager;
    private int orientation;
    /**
     * A set, so adding the same listener twice still calls it only once per orientation change.
     */
    private Set<OrientationListener> orientationListeners = new HashSet<OrientationListener>();
    public MomentWeather currentWeather;

    /**
     * Dispatched only when updateOngoingNotification actually starts or stops the service, not on
     * every call.
     */
    public Signal notificationSignal = new Signal();
    /**
     * Dispatched both when loadingCount rises from 0 to 1 and when it falls back to 0, so
     * listeners see the start and the end of a busy period and must check isLoading to tell them
     * apart.
     */
    public Signal loadStartedSignal = new Signal();

    private yo.host.store.DataStore dataStore;
    public AppEventsLogger eventLogger;
    public String clientName;
    /**
     * For SCREEN_ON the real display state is re-read rather than trusted, and a signal goes out
     * only when it differs from the stored flag. SCREEN_OFF dispatches only if the flag was still
     * on, so two off broadcasts in a row produce a single screenOffSignal.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                boolean screenOn = AndroidUtils.isScreenOn(getContext());
                if (Host.this.screenOn != screenOn) {
                    Host.this.screenOn = screenOn;
                    if (screenOn) {
                        AppConfig.log("Host.onScreenOn()");
                        screenOnSignal.dispatch(null);
                    }
                    else {
                        AppConfig.log("Host.onScreenOff2()");
                        screenOffSignal.dispatch(null);
                    }
                }
            }
            else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (Host.this.screenOn) {
                    Host.this.screenOn = false;
                    AppConfig.log("Host.onScreenOff()");
                    screenOffSignal.dispatch(null);
                }

            }
        }
    };
    public Signal screenOnSignal = new Signal();
    public Signal screenOffSignal = new Signal();
    /**
     * Filled from the real display state in the constructor before the receiver is registered, so
     * the first broadcast is compared against the true value.
     */
    private boolean screenOn;
    /**
     * Runs on every options change. It always refreshes the ongoing notification, but it rebuilds
     * the platform location provider only when the geo-monitor key differs from the one last used.
     * The cast relies on onLoad having installed a GoogleGeoLocationMonitor before it registered
     * this listener.
     */
    private Listener locationChangeListener = new Listener() {
        @Override
        public void onEvent(Object e) {
            Host.this.updateOngoingNotification();
            String currentKey = DeviceCheck.getGeoLocationMonitor();
            if (!Utils.equalsNullSafe(currentLocationKey, currentKey)) {
                currentLocationKey = currentKey;
                GoogleGeoLocationMonitor geoMonitor = (GoogleGeoLocationMonitor) Host.getInstance().model.getLocationManager().getGeoLocationMonitor();
                geoMonitor.setAndroidLocationMonitor(locationProvider.createLocationProvider(application, currentLocationKey));
            }
        }
    };
    private String currentLocationKey;
    private LocationProviderFactory locationProvider;
    /**
     * Adds each weather cache save task to workWatcher, so that runAfterWorkFinished also waits
     * for pending weather saves.
     */
    private Listener weatherCacheListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            Task2 task = ((TaskEvent) e).getTask();
            workWatcher.add(task);
        }
    };
    /**
     * Created once by the first requestLoad and then reused; its completion triggers onLoad.
     */
    private HostLoadTask loadWatcher;
    /**
     * Raised by onLoadStarted and lowered by onLoadingStateChanged. Callers must pair the two, or
     * isLoading and loadStartedSignal go out of step.
     */
    private int loadingCount = 0;
    /**
     * Created at the start of onLoad. Listeners and runAfterWorkFinished use it, so they must not
     * fire or be called before the load has run.
     */
    private CompositeTask workWatcher;
    /**
     * Tracks each options save in workWatcher and, once that save finishes, triggers timerListener
     * a single time for it.
     */
    private Listener workFinishedListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            Task2 task = ((TaskEvent) event).getTask();
            workWatcher.add(task);
            task.onFinishSignal.addOnce(timerListener);
        }
    };
    private BackgroundDownloadGate sessionTracker;
    /**
     * After each finished options save the idle timer is created if needed, then started and
     * reset, so its count is tied to the latest save.
     */
    private Listener timerListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (timer == null) {
                timer = new IdleTimer(20000, 1);
                timer.getTickSignal().add(signal -> {
                    scheduler.purgeIfDue();
                });
            }
            timer.start();
            timer.reset();
        }
    };
    /**
     * Changed only by onPause and onResume; both return early when the flag already has the wanted
     * value.
     */
    private boolean suspended = false;
    /**
     * Added to the log signal in the constructor and does nothing when called.
     */
    private Listener emptyListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
        }
    };
    private UpdateHelper updateHelper;
    private AppState appState;
    /**
     * Stays 0 until the first onLoadingStateChanged(true), and after that holds the DateUtils time
     * of the latest finished load.
     */
    private long lastLoadTimestamp = 0;
    /**
     * The service state this object last asked for. updateOngoingNotification compares against it,
     * so the service is started or stopped only when the wanted state changes.
     */
    private boolean ongoingNotificationActive = false;
    /**
     * When true, the constructor and onLoad respectively record platform method traces around
     * their work.
     */
    private boolean initTracing = false;
    private boolean loadTracing = false;
    private final YoWindowApplication application;
    /**
     * Non-null only when the floating-point check fails, in which case the constructor stops there
     * and most fields stay null.
     */
    public Exception initError;

    /**
     * Order matters: the instance and application are stored first, and the floating-point check
     * can end construction before any hooks are installed. RsSystemContext is initialized before
     * any code below calls its getInstance.
     */
    private Host(YoWindowApplication application) {
        this.instance = this;
        this.application = application;
        HostModel.edition = HostModel.Edition.UNLIMITED;
        StoreInfo.debugBuild = true;
        StoreInfo.storeType = HostModel.StoreType.PLAY_STORE;
        DebugFlags.logEnabled = false;
        StoreInfo.storeType = HostModel.StoreType.BETA;


        startTime = System.currentTimeMillis();

        if (initTracing) {
            android.os.Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024);
        }

        // An early return leaves orientation, locale, receivers and alarm listeners unset, so
        // callers should inspect initError before relying on the host.
        initError = checkFloatingPointSupport();
        if (initError != null) return;

        // Portrait is the fallback; a null Resources or Configuration is reported to Crashlytics
        // instead of causing a crash.
        this.orientation = Configuration.ORIENTATION_PORTRAIT;
        Resources resources = this.application.getResources();
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            if (configuration != null) {
                this.orientation = configuration.orientation;
            }
            else {
                Crashlytics.logException(new IllegalStateException("myApplication.getResources().getConfiguration() is null"));
            }
        }
        else {
            Crashlytics.logException(new IllegalStateException("myApplication.getResources() is null"));
        }
        // Baseline for onConfigurationChanged, which reloads strings only when the language part
        // differs from this value.
        locale = Locale.getDefault();

        // With the flags set above (debug build, beta store), analytics is off and Crashlytics is
        // on. As a result disableDebugLogging is skipped, while the log buffer and dev tools are
        // enabled.
        DebugFlags.analyticsEnabled = !StoreInfo.debugBuild;
        boolean isCrashlyticsReportedBuild = StoreInfo.storeType == HostModel.StoreType.BETA || !StoreInfo.debugBuild;
        DebugFlags.crashlyticsEnabled = isCrashlyticsReportedBuild;

        MainFragment.verboseLogging = true;
        CoreFlags.debugEnabled = true;
        StageFlags.debugEnabled = true;
        WallpaperConfig.debugEnabled = true;
        AlarmFlags.enabled = true;
        DebugLog.enabled = true;

        if (DebugFlags.analyticsEnabled) {
            disableDebugLogging();
        }
        if (DebugFlags.crashlyticsEnabled) {
            LogBuffer.bufferEnabled = true;
        }


        boolean developerMode = false;
        String androidId = Settings.Secure.getString(this.application.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The && is evaluated before the ||, so SDK 29 or later alone enables developer mode.
        // Since logEnabled was set false above, the ID comparison cannot succeed here; for
        // example, on SDK 28 the result is false.
        if (Build.VERSION.SDK_INT >= 29 || DebugFlags.logEnabled && "0123456789abcdef".equals(androidId)) {
            developerMode = true;
        }
        AppConfig.traceEnabled = developerMode;
        WeatherUpdater.TRACE = true;
        GoogleGeoLocationMonitor.debug = true;
        LocationProvider.enabled = true;
        if (DebugFlags.crashlyticsEnabled) {
            enableDevTools();
        }
        // Keeps a listener attached to the log signal; this one ignores every event.
        AppConfig.getLogSignal().add(emptyListener);
        CheckShowcaseVersionTask.ourShowcaseIntroductionVersionCode = 644;
        LandscapeShowcaseRepository.sIsEnabled = true;

        RsSystemContext.initialize(this.application);
        LocaleManager.listener = new LocaleReadyGate();

        Runtime rt = Runtime.getRuntime();
        AppConfig.log("Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: " + Build.VERSION.SDK_INT
                + ", total memory: " + rt.maxMemory() / (1024 * 1024) + "MB, memory consumed: " + rt.totalMemory() / (1024 * 1024) + "MB");

        appState = new AppState();
        settings = new RemoteConfigController();
        // Registered before anything reads the lifecycle state; isAppRunning depends on this
        // tracker.
        lifecycleCallbacks = new ActivityLifecycleTracker();
        this.application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // Starts listening right away; downloadLocationInfo later asks it whether downloads can be
        // scheduled as jobs.
        sessionTracker = new BackgroundDownloadGate();
        sessionTracker.listen();

        screenOn = AndroidUtils.isScreenOn(this.application.getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        this.application.getApplicationContext().registerReceiver(screenReceiver, filter);

        // One listener shared by the alarm service, the init receiver and the state manager, so
        // each of them can force the host load through requestLoad and run its callback when the
        // load is done.
        AlarmTaskListener alarmTaskListener = new AlarmTaskListener() {
            @Override
            public void onEvent(support.core.Task2 callback) {
                Host.this.requestLoad(callback);
            }
        };
        AlarmService.debugEnabled = DebugFlags.analyticsEnabled;
        AlarmService.listener = alarmTaskListener;
        AlarmInitReceiver.listener = alarmTaskListener;
        AlarmStateManager.listener = alarmTaskListener;
        AlarmStateManager.debugEnabled = DebugFlags.analyticsEnabled;
        // The bundle is built first, but the event is dropped without error when no analytics
        // instance is available yet.
        AlarmStateManager.analyticsLogger = (event, action, label) -> {
            Bundle b = new Bundle();
            b.putString("action", action);
            b.putString("label", label);
            if (RsSystemContext.getInstance().getAnalytics() == null) return;
            RsSystemContext.getInstance().getAnalytics().logEvent(event, b);
        };
        AlarmConfig.setMainActivity(MainActivity.class);
        ProviderConfig.setAuthority("yo.app.deskclock.provider");

        if (initTracing) {
            android.os.Debug.stopMethodTracing();
        }

        YoRepository.geti();

        // A missing resource name is stored in libraryTag; while libraryTag is set,
        // updateOngoingNotification and the post at the end of onLoad keep the ongoing
        // notification off.
        String criticalProblemResource = checkCriticalResources();
        if (criticalProblemResource != null) {
            RsSystemContext.libraryTag = criticalProblemResource;
            Crashlytics.setString("criticalResourceError", criticalProblemResource);
            Crashlytics.logException(new RuntimeException("Resource NOT found error"));
            AppConfig.warn("Host init: failedToLoadResources!");
        }
        AppConfig.log("Host.init(), ms=" + (System.currentTimeMillis() - startTime));
    }

    private void updateCurrentWeather() {
        currentWeather = new MomentWeather();
    }

    /**
     * Throws if create has not run, so callers that may run earlier in process startup should
     * check isInstanceCreated first.
     */
    public static Host getInstance() {
        if (instance == null) throw new IllegalStateException("ourInstance is null");
        return instance;
    }

    /**
     * The constructor stores the new object in the static field, so nothing is returned here.
     */
    public static void create(YoWindowApplication application) {
        new Host(application);
    }

    private void enableDevTools() {
        DevTools.enabled = true;
    }
    /**
     * Turns off crash reporting, debug logging, profiling and remote config debug mode.
     */
    private void disableDebugLogging() {
        AppConfig.crashReporting = false;
        AppConfig.debugLogging = false;
        AppConfig.profiling = false;
        RemoteConfigController.debugMode = false;
        StoreInfo.debugBuild.booleanValue();
    }

    /**
     * Writes the stored data back as it was read and invalidates the writable options, so they are
     * rebuilt from storage; onLoad calls this only on first launch.
     */
    private void resetOptionsCache() {
        String data = DataStore.getInstance().read();
        DataStore.getInstance().write(data);
        Options.getWrite().invalidate();
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    /**
     * Can be set only once and must be set before the load task finishes, because onLoad throws
     * when model is null.
     */
    public void setModel(HostModel model) {
        if (this.model != null) throw new IllegalStateException("myModel is already assigned");
        this.model = model;
    }

    /**
     * Same as requestLoad with no callback, so calling this getter also starts the load if it has
     * not started.
     */
    public HostLoadTask getLoadWatcher() {
        return requestLoad(null);
    }

    /**
     * Only the change from 0 to 1 dispatches; nested starts only raise the count.
     */
    public void onLoadStarted() {
        if (++this.loadingCount == 1) loadStartedSignal.dispatch(null);
    }

    /**
     * Runs as the finish callback of the HostLoadTask. workWatcher is created before the listeners
     * that feed it are registered, and the location manager gets its geo monitor before the home
     * location is selected and the manager is started.
     */
    private void onLoad() {
        AppConfig.log("Host.onLoad()");
        Utils.drainQueue();
        if (this.model == null) throw new IllegalStateException("myModel is null");
        if (loadTracing) {
            android.os.Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024);
        }
        long t = System.currentTimeMillis();
        DateUtils.setPreferences(HostPreferences.getPreferences());
        int code = AndroidUtils.getVersionCode(application);
        // -1 means no version code has been stored yet; for example, stored 5 and installed 6
        // stores 6 and resets the attempt time, while stored -1 stores the code without a reset.
        int lastVersionCode = HostPreferences.getInt("last_version_code", -1);
        // The version code is stored whenever it is known and differs from the stored one; only an
        // upgrade, with a code stored before, resets the remote config attempt time.
        if (code != -1 && code != lastVersionCode) {
            HostPreferences.putInt("last_version_code", code);
            if (lastVersionCode != -1) RemoteConfigController.resetAttemptTimestamp();
        }
        this.workWatcher = new CompositeTask();
        this.workWatcher.setWatcher(true);
        // The device ID is passed as a supplier and read only when called, so an ID created later
        // in this method on first launch can still be picked up.
        LocationServer.init(application.getApplicationContext(), () -> HostPreferences.getDeviceId());
        HttpCacheInstaller.install(application.getApplicationContext(), DownloadLoader.getSharedHttpClient());

        if (DebugFlags.analyticsEnabled) {
            FirebaseSetup.init(application);
            // A failed token request is reported as an error only when the device is not online;
            // the success path only logs.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    if (!AndroidUtils.isOnline()) AppConfig.error("Firebase.getInstanceId failed", task.getException());
                    return;
                }

                AppConfig.log("Firebase token received");
            });
        }

        // Failures here are sent to Crashlytics and swallowed, so missing analytics or config does
        // not stop the load.
        try {
            RsSystemContext.getInstance().getAnalytics().setUserProperty("subscription_powered", Boolean.toString(this.model.getConfigStore().isLicensed()));
        } catch (Exception e)
        {
            Crashlytics.logException(e);
        }

        FacebookSdk.sdkInitialize(this.application);
        AppEventsLogger.activateApp(this.application);
        this.eventLogger = AppEventsLogger.newLogger(this.application);

        // Guards against a second onLoad, since the image cache may be initialized only once per
        // process.
        if (ImageCache.getInstance() != null) throw new IllegalStateException("BitmapManager already initialized");
        ImageCache.init(this.application);
        BitmapFlags.enabled = true;

        // The config controller is started before the first apply so that the values read in
        // applyTransientWeatherSettings come from a running controller; later updates arrive
        // through the listener.
        settings.start();
        settings.configUpdated.add(transientWeatherListener);
        applyTransientWeatherSettings();

        // Only the free edition gets an update helper, so getUpdateHelper returns null in other
        // editions.
        if (HostModel.isFree()) {
            updateHelper = new UpdateHelper();
            updateHelper.start();
        }
        boolean debugEnabled = DebugFlags.logEnabled;
        controller = new RequestLogMonitor();
        controller.register();
        model.getConfigStore().start();
        WeatherManager wm = WeatherManager.geti();
        wm.getCache().onSaveTaskLaunch.add(weatherCacheListener);

        scheduler = new AppdataPurgeScheduler();
        homeLoader = new WeatherResponseMonitor();
        homeLoader.register();
        Options.getRead().onChange.add(locationChangeListener);
        // Options saves are tracked in workWatcher and also restart the purge idle timer through
        // workFinishedListener.
        Options.getRead().onSaveTaskLaunch.add(workFinishedListener);
        LocationManager lm = this.model.getLocationManager();
        this.locationProvider = new LocationProviderFactory();
        // The current key is stored so that locationChangeListener rebuilds the provider only when
        // the key later changes.
        currentLocationKey = DeviceCheck.getGeoLocationMonitor();
        LocationProvider androidMonitor = this.locationProvider.createLocationProvider(application, currentLocationKey);
        GoogleGeoLocationMonitor geoMonitor = new GoogleGeoLocationMonitor(lm, application);
        geoMonitor.setAndroidLocationMonitor(androidMonitor);
        lm.setGeoLocationMonitor(geoMonitor);
        AppConfig.installVersionCode = HostPreferences.getInstallVersion();
        // An install version of -1 marks the first launch; the install version is then stored only
        // when the running version code is known.
        boolean firstLaunch = AppConfig.installVersionCode == -1;
        String deviceId = HostPreferences.getDeviceId();
        if (deviceId == null) {
            // A missing device ID is made from the current time in lowercase hex; for example,
            // 1700000000000 ms becomes 18bcfe56800.
            deviceId = Long.toHexString(System.currentTimeMillis()).toLowerCase();
            HostPreferences.setDeviceId(deviceId);
        }
        if (firstLaunch) {
            if (code != -1) {
                HostPreferences.setInstallVersion(code);
                CheckShowcaseVersionTask.ourInstallVersionCode = code;
            }
            this.resetOptionsCache();
            RsSystemContext.getInstance().getAnalytics().logEvent("host_first_launch", new Bundle());
        }
        // True only when the ongoing notification, the temperature notification and system
        // notification permission are all enabled; the value is logged as a string.
        boolean temperatureNotificationSet = HostSettings.isOngoingNotificationEnabled() && HostSettings.isTemperatureNotificationEnabled() && NotificationManagerCompat.from(RsSystemContext.getInstance().getContext()).areNotificationsEnabled();
        Bundle b = new Bundle();
        b.putString("displayed", Boolean.toString(temperatureNotificationSet));
        RsSystemContext.getInstance().getAnalytics().logEvent("temperature_notification", b);

        lm.selectLocation("#home", true);

        // The job manager exists only where job scheduling is supported, and it is started only
        // when it has a scheduler, so getJobManager can return null.
        if (AndroidUtils.jobSchedulerSupported) {
            jobManager = new JobManager();
            if (jobManager.getScheduler() != null) {
                jobManager.start();
            }
        }
        lm.start();
        this.appState.start();
        if (DebugFlags.analyticsEnabled) {
            this.updateCurrentWeather();
        }

        boolean analyticsEnabled = DebugFlags.analyticsEnabled;
        this.dataLoader = new DataLoader();
        this.getWidgetManager().refresh();
        // The Picasso singleton can be set only once, and only before the default instance is
        // first used, so this must stay in the one-time load path.
        Picasso.Builder builder = new Picasso.Builder(application);
        if (DebugFlags.analyticsEnabled) {
            builder.listener((picasso, uri, exception) -> AppConfig.warnFormat("Host", "onImageLoadFailed: %s", uri));
        }
        Picasso.setSingletonInstance(builder.build());
        ServerConfig.getInstance().storeUrl = HostModel.getStoreUrl();
        // The notification controllers are always created but are started only on devices that are
        // not flagged as test devices.
        notificationManager = new NotificationController(application);
        if (!DeviceFlags.isTestDevice)
            notificationManager.start();
        alarmController = new AlarmController();

        rainNotification = new RainNotificationController(application);
        if (!DeviceFlags.isTestDevice)
            rainNotification.start();

        temperatureLeapNotification = new TemperatureLeapNotificationController(application);
        if (!DeviceFlags.isTestDevice)
            temperatureLeapNotification.start();

        RsSystemContext rsSystemContext = RsSystemContext.getInstance();

        // Posted to the dispatcher so that the notification check runs after the current load
        // work; it is skipped when a critical resource was found missing.
        rsSystemContext.dispatcher.post(() -> {
            if (RsSystemContext.libraryTag != null) return null;
            this.updateOngoingNotification();
            return null;
        });

        if (loadTracing) {
            android.os.Debug.stopMethodTracing();
        }
    }

    /**
     * Needs model and a started config controller, so it is safe to call only from onLoad onward.
     */
    private void applyTransientWeatherSettings() {
        model.getLocationManager().setTransientWeatherRadiusMeters(settings.getLongValue("transient_weather_radius_meters"));
        InternetAccess.setAccessLocked(settings.isInternetAccessLocked());
        WeatherManager.geti().firstHomeProviderIsDefault = settings.getBooleanValue("first_home_weather_provider_is_default");
    }

    // Basic float sanity check, returns an error when NaN handling is broken
    private Exception checkFloatingPointSupport() {
        float a = 2;
        int comparison = a > 2.0F ? 1 : a == 2.0F ? 0 : -1;
        if (!Float.isNaN(Float.NaN)) {
            return new RuntimeException("NaN test failed");
        }

        return null;
    }

    /**
     * False until requestLoad has created the load task, and then follows that task's finished
     * state.
     */
    public boolean isWorkFinished() {
        return this.loadWatcher != null && this.loadWatcher.isFinished();
    }

    /**
     * The wanted state requires a non-test device, the user setting and no critical resource
     * error; below API 21 it also needs the temperature notification. From API 26 the service is
     * started as a foreground service.
     */
    private void updateOngoingNotification() {
        boolean show = !DeviceFlags.isTestDevice && HostSettings.isOngoingNotificationEnabled() && null == RsSystemContext.libraryTag;
        if (Build.VERSION.SDK_INT < 21) {
            show = show && HostSettings.isTemperatureNotificationEnabled();
        }
        boolean active = ongoingNotificationActive;
        if (active == show) return;
        ongoingNotificationActive = show;
        Context context = this.application;
        Intent intent = new Intent(context, OngoingNotificationService.class);
        if (show) {
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            context.stopService(intent);
        }
        this.notificationSignal.dispatch(null);
    }

    // Returns the name of the first missing critical resource, or null when all are present
    private String checkCriticalResources() {
        // resource is updated before each check, so an exception reports the step that failed; for
        // example, a throw while loading the weather icon returns weatherIcon.
        String resource = "settings";
        try {
            if (ContextCompat.getDrawable(application, R.drawable.ic_settings_grey600_24dp) == null) {
                return "settings";
            }

            resource = "ic_yowindow";
            if (ContextCompat.getDrawable(application, R.drawable.ic_yowindow) == null) {
                return "ic_yowindow";
            }

            resource = "weatherIcon";
            if (ContextCompat.getDrawable(application, R.drawable.weather_icons_color_large_01) == null) {
                return "weatherIcon";
            }

            resource = "temperatureIcon";
            if (ContextCompat.getDrawable(application, R.drawable.t0) == null) {
                return "temperatureIcon";
            }

        } catch (Exception e) {
            return resource;
        }

        // getIdentifier returns 0 when no raw resource with that name exists in the package, which
        // is reported as uiAtlas.
        int resId = getContext().getResources().getIdentifier("xhdpi_ui_bin", "raw", this.getContext().getPackageName());

        if (resId == 0)
        {
            return "uiAtlas";
        }

        return null;
    }

    public RemoteConfigController getSettings()
    {
        return settings;
    }

    public TemperatureLeapNotificationController getTemperatureLeapNotification()
    {
        return temperatureLeapNotification;
    }

    public long getLastLoadTimestamp() {
        return lastLoadTimestamp;
    }

    public boolean isOngoingNotificationActive()
    {
        return ongoingNotificationActive;
    }

    /**
     * True while at least one onLoadStarted has not yet been matched by onLoadingStateChanged.
     */
    public boolean isLoading() {
        return loadingCount != 0;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void onResume() {
        if (!suspended) return;
        suspended = false;
    }

    public void onPause() {
        if (suspended) return;
        suspended = true;
    }

    /**
     * The callback is always posted to the dispatcher instead of being run inline, both when no
     * work is pending and when it waits for the watcher's finish signal. workWatcher must already
     * exist, so this must be called after onLoad.
     */
    public void runAfterWorkFinished(Function0<Unit> callback) {
        RsSystemContext rsSystemContext = RsSystemContext.getInstance();
        rsSystemContext.dispatcher.post(() -> {
            AppConfig.log("myWorkWatcher.isFinished()=" + this.workWatcher.isFinished());

            // A watcher that was never given a task never started, so not running means no work.
            if (!this.workWatcher.isRunning()) {
                RsSystemContext.getInstance().dispatcher.post(callback);
                return null;
            }

            this.workWatcher.onFinishSignal.addOnce(e -> {
                AppConfig.log("myWorkWatcher.onFinishSignal()");
                RsSystemContext.getInstance().dispatcher.post(callback);
            });
            return null;
        });
    }

    public BackgroundDownloadGate getSessionTracker() {
        return sessionTracker;
    }

    public yo.host.store.DataStore getDataStore()
    {
        return dataStore;
    }

    public UpdateHelper getUpdateHelper() { return updateHelper; }

    public Context getContext() {
        return application;
    }

    public WidgetManager getWidgetManager()
    {
        // The model's manager is the one the options read and write. Before the model exists one
        // is created lazily on first use, so it also works when called before onLoad.
        if (model != null) return model.getWidgetManager();
        if(widgetManager == null) {
            widgetManager = new WidgetManager(application);
        }

        return widgetManager;
    }

    public DataLoader getDataLoader()
    {
        return dataLoader;
    }

    public JobManager getJobManager()
    {
        return jobManager;
    }

    public AppState getAppState()
    {
        return appState;
    }

    public HostModel getModel() {
        return model;
    }

    public RainNotificationController getRainNotification() {
        return rainNotification;
    }

    public void removeOrientationListener(OrientationListener listener) {
        this.orientationListeners.remove(listener);
    }

    public AlarmController getAlarmController()
    {
        return alarmController;
    }

    public interface OrientationListener {
        void onPortraitChanged(boolean isPortrait);
    }

    /**
     * Records the time only for a finished load, but decrements on every call; for example, two
     * overlapping loads move the count 1, 2, 1, 0, and the signal goes out at 1 and at 0.
     */
    public void onLoadingStateChanged(boolean finished) {
        if (finished) {
            this.lastLoadTimestamp = DateUtils.now();
        }

        if (--this.loadingCount == 0) this.loadStartedSignal.dispatch(null);
    }


    /**
     * Uses the job manager when the platform supports jobs and the session tracker allows
     * scheduling. Otherwise it starts a forced download task directly on the model's location
     * manager, logging to Crashlytics when clientItem is null.
     */
    public void downloadLocationInfo(String locationId, String clientItem) {
        if (AndroidUtils.jobSchedulerSupported && sessionTracker.canScheduleDownloads()) {
            Host host = Host.getInstance();
            host.getJobManager().requestLocationInfoUpdate(locationId, clientItem);
            return;
        }
        if (clientItem == null) Crashlytics.logException(new IllegalStateException("clientItem missing"));

        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        request.setForceUpdate(true);
        request.clientItem = clientItem;
        LocationManager lm = this.model.getLocationManager();
        Task2 task = new LocationInfoDownloadTask(request, lm);
        task.setName("Host.downloadLocationInfo()");
        task.start();
    }

    public ActivityLifecycleTracker getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    private ActivityLifecycleTracker lifecycleCallbacks;

    public void addOrientationListener(OrientationListener listener) {
        orientationListeners.add(listener);
    }

    /**
     * The load task is created once; its completion runs onLoad. A callback runs at once if the
     * load already finished, otherwise once on the finish signal, and the task is started again
     * only if it has not started.
     */
    public HostLoadTask requestLoad(support.core.Task2 callback) {
        AppConfig.log("Host.requestLoad()");
        Utils.drainQueue();

        if (loadWatcher == null) {
            loadWatcher = new HostLoadTask();
            loadWatcher.onFinishCallback = task -> onLoad();
            loadWatcher.start();
        }

        if (loadWatcher.isFinished()) {
            if (callback != null) callback.run();
        } else {
            if (callback != null) {
                loadWatcher.onFinishSignal.addOnce(e -> {
                    callback.run();
                });
            }
            if (!loadWatcher.isStarted()) loadWatcher.start();
        }

        return loadWatcher;
    }

    /**
     * Only the language is compared, so a switch from en_US to en_GB reloads nothing, while a new
     * orientation notifies every listener with whether it is portrait.
     */
    public void onConfigurationChanged(Configuration configuration) {
        Locale newLocale = configuration.locale;
        if (!Utils.equalsNullSafe(newLocale.getLanguage(), this.locale.getLanguage())) {
            applyLocale(newLocale);
        }
        int orientation = configuration.orientation;
        if (orientation != this.orientation) {
            this.orientation = orientation;
            for (OrientationListener l : orientationListeners) {
                l.onPortraitChanged(configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }

    }

    /**
     * Languages missing from the supported list fall back to en; for example, an unsupported
     * language code loads the English strings. The system locale and the active locale are set
     * before the string table is loaded, and the cache is flushed last so that no stale text is
     * reused.
     */
    private void applyLocale(Locale locale) {
        String code = LocaleManager.toLocaleCode(locale);
        String language = LocaleManager.languageOf(code);
        String[] languages = HostModel.supportedLanguages;
        if (new ArrayList<String>(Arrays.asList(languages)).indexOf(language) == -1) code = "en";
        LocaleManager.setSystemLocale(code);
        LocaleManager.setLocale(code);
        LocaleManager.loadLocale(RsSystemContext.getInstance().getContext().getResources().openRawResource(R.raw.locale), code);
        this.locale = locale;
        LocaleCache.flush();
    }

    /**
     * One alarm model for the process, created with the host and never replaced.
     */
    private final yo.alarm.AlarmModel alarmModel = new yo.alarm.AlarmModel();

    /**
     * The alarms that start ringing while the main screen shows.
     */
    public yo.alarm.AlarmModel getAlarmModel() {
        return alarmModel;
    }

    /**
     * The store's billing client: none, as billing is not supported here (HostModel.isBillingSupported).
     */
    public Object getBillingController() {
        return null;
    }

    /**
     * Debug: the season and the weather that the main screen shows instead of the real ones.
     */
    public String debugSeasonId;
    /**
     * Public fields that the host never reads; other code sets and reads them.
     */
    public yo.lib.model.weather.model.MomentWeather debugWeather;

    /**
     * An activity of the app is started.
     */
    public boolean isAppRunning() {
        // True for any tracker state other than STATE_BACKGROUND.
        return getLifecycleCallbacks().state != ActivityLifecycleTracker.STATE_BACKGROUND;
    }
}
