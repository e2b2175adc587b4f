/*
 * Hosts the main screen. onCreateView builds the scene controller (AppPageController) and a set of
 * helper controllers. Intents, activity results, organizer results and alarms are held back until
 * the scene reports its landscape loaded; onAppReady then sets appReady and replays them. Scene
 * work is posted to the controller's thread controller, and UI work goes back to the main thread
 * through the RsSystemContext dispatcher; both paths check the active flag so nothing runs after
 * teardown. acquireBusy raises a busy counter before an activity, the search panel or the
 * organizer opens over the scene, and releaseBusy lowers it when that screen closes; while it is
 * non-zero, onPause leaves the model and view running. Landscape and location choices come back
 * through PhotoDiscovery request codes, the organizer fragment's view model or
 * LocationSearchController signals, and end in LocationManager.apply or a landscape select task.
 */
package yo.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.deskclock.AlarmInitReceiver;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import codec.text.StringDecoder;

import rs.lib.time.Moment;
import rs.lib.util.FileUtils;
import rs.lib.util.Utils;

import app.core.AppConfig;
import app.core.DeviceFlags;
import app.core.RsSystemContext;
import app.core.android.IntentCallback;
import app.core.android.permission.StoragePermissions;
import base.core.platform.util.AndroidUtils;
import support.core.DebugFlags;
import app.event.Event;
import app.event.Listener;
import app.astro.events.GeoPosition;
import task.Task2;
import s.a.i0.time.DateUtils;
import s.a.i0.time.IdleTimer;
import app.download.FilePurgeManager;
import app.i18n.LocaleManager;
import app.signal.DataEvent;
import app.radar.model.Region;

import support.core.CrashReporter;
import app.core2.PermissionCallback;
import framework.core.PermissionController;
import app.core2.PhotoDiscovery;
import yo.notification.NotificationController;
import app.core2.stage.StageHolder;
import app.location.LocationSession;
import app.core2.view.StageView;
import app.ui.headerlocation.HudLayer;
import app.sprite.ThreadStage;
import app.thread.ThreadControllerBase;
import rs.lib.gl.ui.SwipeController;
import ui.effects.view.anim.ViewFader;

import yo.activity.guide.Guide;
import yo.activity.guide.GuideController;
import yo.activity.guide.NewLandscapesGuide;
import yo.alarm.AlarmModel;
import yo.alarm.lib.model.AlarmInstance;
import yo.app.R;
import yo.app.view.ads.ExitAdController;
import yo.app.view.ads.InterstitialController;
import yo.host.BackgroundLocationWizard;
import yo.host.Host;
import yo.host.StoragePermissionWizard;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.model.HostModel;
import yo.host.settings.DeviceCheck;
import yo.host.settings.HostPreferences;
import yo.host.model.settings.ValdeRoPreferences;
import yo.host.settings.SoundSettings;
import yo.host.paidfeature.ErrorDialogs;
import yo.host.paidfeature.RatingDialog;
import yo.host.paidfeature.PurchaseHelper;
import yo.host.paidfeature.restore.RestoreManager;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.thumbnail.ContentInfoLoader;
import yo.host.ui.landscape.actionmode.LandscapeImportTask;
import yo.host.ui.landscape.organizer2.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.selection.state.extras.LandscapeExtras;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.organizer.LocationSearchController;
import yo.host.ui.location.organizer.request.NavigationEvent;
import yo.host.ui.location.organizer.request.PermissionRequest;
import yo.host.ui.options.LocationWeatherSettingsActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.repository.Options;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;
import yo.radar.RadarActivity;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.ui.view.ProgressView;

/**
 * The active flag and rootView are inherited from YoFragment. This class sets active to true in
 * onDestroy and onDestroyView, and sets rootView to the layout inflated in onCreateView.
 */
public class MainFragment extends YoFragment {
    /**
     * Static switch that gates the extra AppConfig.log calls in the lifecycle and navigation
     * methods; nothing in this class sets it.
     */
    public static boolean verboseLogging;

    /**
     * When set, the fragment does nothing in its lifecycle callbacks.
     */
    private static boolean skipLifecycle;

    /**
     * Organizer result that arrived before appReady. onAppReady replays it through
     * onOrganizerResult, which clears it once handled.
     */
    private LandscapeExtras pendingOrganizerResult;
    /**
     * Progress overlay found in onCreateView. showPleaseWait and hideProgress toggle it around the
     * landscape move in importLandscape.
     */
    private ProgressView progressView;
    /**
     * Alarm that fired before appReady and was not already carried by a pending alarm intent. It
     * is handled at the end of onAppReady and dropped in onStop.
     */
    private AlarmInstance pendingAlarm;

    /**
     * The landscape organizer was restored hidden and has to be shown again on start.
     */
    private boolean landscapeOrganizerHidden;
    /**
     * Scene controller created in onCreateView. It stays null when onCreateView returned early on
     * a launch error, which is why each lifecycle callback checks it and then only calls super. It
     * is set back to null in onDestroyView after dispose.
     */
    protected AppPageController appController;
    private RelativeLayout contentLayout;

    /**
     * Application got fresh start
     */
    private boolean isFreshStart;
    /**
     * Bundle kept from onCreate so attachLandscapeListeners can restore the search controller when
     * the app becomes ready, which can be well after onCreate.
     */
    private Bundle savedState;
    /**
     * Date, time and location parsed from a new intent in handleIntent. applyAppReadyInput applies
     * it once, called from checkBilling, and throws if reached while this is null.
     */
    private ActivityIntentInput pendingAppReadyInput;
    /**
     * Intent received before appReady. Only the latest one is kept, and onAppReady passes it to
     * handleAppReadyIntent.
     */
    private Intent pendingIntent;
    /**
     * Activity result that arrived before appReady. A second early result overwrites it and logs
     * an error.
     */
    private PendingActivityResult pendingActivityResult;
    /**
     * Current landscape select task. Each new select cancels a still-running one first, so only
     * the latest landscape request proceeds. It is written from thread-controller tasks and
     * cancelled in onDestroyView.
     */
    private YoStageLandscapeSelectTask landscapeLoadTask;

    /**
     * Guide dialog box controller
     */
    private GuideController guideController;
    /**
     * NotificationHandler that takes MAIN intents carrying the firebase-notification origin in
     * handleAppReadyIntent; it is cleared in onDestroyView.
     */
    private NotificationHandler settingsController;
    private MenuController menuController;
    private WeatherController weatherController;
    private boolean pendingWeatherRefresh;
    /**
     * RatingDialog, shown for menu code 10 when the five_star_trick remote flag is on. Its timer
     * is stopped in onDestroyView.
     */
    private RatingDialog homeController;
    private ExitController exitController;
    private TestActivityController tutorialController;
    private NotificationController notificationController;
    /**
     * AppIndexer, started by restoreState and stopped by stopLocationTracking in onStop.
     */
    private AppIndexer wallpaperController;
    /**
     * LocationSearchController, created in attachLandscapeListeners once the app is ready and null
     * before that. handleBackPressed and showSearchOptions reach it directly, so they rely on
     * appReady; onResume checks it for null.
     */
    private LocationSearchController landscapeOrganizer;
    private MainAlarmController alarmController;
    /**
     * Activity result dispatcher. Request codes 19, 21 and 22 are bound to fixed listeners in
     * onCreateView; other launches use one-shot onResult listeners.
     */
    private PhotoDiscovery photoDiscovery;
    private AnalyticsTracker intentController;
    private RestoreManager restoreManager;
    private PurchaseHelper purchaseHelper;
    /**
     * BackStackController. It follows the root location from intents and gets a turn at Back after
     * the scene controller and before the exit ad.
     */
    private BackStackController permissionController;
    private ExitAdController exitAdController;
    /**
     * Created in onAppReady only when HostModel.isBillingSupported(), and null otherwise, which
     * openSubscription checks.
     */
    private BillingController billingController;
    private AppUpdateController tipController;
    /**
     * PermissionController that runs runtime permission requests; onRequestPermissionsResult
     * forwards every result to it. requestPermissions uses request code 2 and
     * requestWriteStoragePermission uses 3.
     */
    private PermissionController permissionRequester;
    /**
     * Set while a background-location request runs. The wizard's changed signal nulls it through
     * taskResetListener, and requestLocationPermission disposes a leftover one.
     */
    private BackgroundLocationWizard locationPermissionWizard;
    private CrashReporter crashReporter;
    /**
     * Whether the location search was open when state was saved, read in onCreate. restoreState
     * reopens the search once and clears the flag.
     */
    private boolean searchOpened;
    /**
     * Created in onCreateView and started in onAppReady. Each tick reapplies the system UI, and
     * resumeRefreshListener restarts it on every stage interaction after ready.
     */
    private IdleTimer idleTimer;
    /**
     * Written and read on the main dispatcher thread (getMainLocationInfo checks this). openRadar
     * falls back to it for coordinates.
     */
    private LocationInfo mainLocationInfo;
    /**
     * One-shot callback from openLandscapeOrganizer; onLandscapeOrganizerFinish invokes it and
     * clears it.
     */
    private IntentCallback landscapeOrganizerCallback;

    /**
     * Bound to the looper of the thread that constructs the fragment; used only for the delayed
     * check after the search closes.
     */
    private Handler handler = new Handler();
    /**
     * True between onStart and onStop. onAppReady uses it to run restoreState when the app becomes
     * ready after onStart.
     */
    private boolean started = false;
    /**
     * Set once in onAppReady, which throws if it is already set. It gates the handling of intents,
     * results, alarms and busy-lock notifications.
     */
    private boolean appReady = false;
    /**
     * Set by attachLocationObservers on the thread controller. onDestroyView removes the location
     * and search-request listeners only when it is set.
     */
    private boolean locationObserverAttached = false;
    /**
     * The activity is in the background (paused): the scene's sound is muted.
     */
    private boolean backgroundState;

    /**
     * Only when app is shown (after onPostResume())
     */
    private boolean resumed = false;

    /**
     * Request that is handled in onPostResume() unless the fragment is already resumed, then it is processed immediately
     */
    private int pendingRequestCode = -1;

    /**
     * Number of busy lock requests
     */
    private int busyCount = 0;
    /**
     * Counts onCreateView runs that get past the error checks; it is used only to log an error
     * when the count goes above one.
     */
    private int createCount = 0;
    /**
     * Wall-clock time of the last stage interaction, set by resumeRefreshListener and read through
     * getLastEventTime.
     */
    private long lastEventTime = 0L;
    /**
     * When true, the landscape organizer is shown as a child fragment in this layout; otherwise
     * LandscapeOrganizerActivity is started.
     */
    private boolean inlineOrganizerEnabled = true;

    /**
     * Registered in onStart and removed in onStop. It takes the alarm wake lock if none is held.
     * Once the app is ready the alarm goes straight to alarmController. Otherwise it is stored in
     * pendingAlarm, unless pendingIntent already carries the alarm-triggered action; in that case
     * handleAppReadyIntent handles it through handleAlarmIntent2.
     */
    private Listener<AlarmInstance> alarmListener = new Listener<AlarmInstance>() {
        @Override
        public void onEvent(AlarmInstance event) {
            AppConfig.debug("MainFragment", "onAlarmStarted id=%d, appReady=%b", event.id, appReady);
            if (!getMainActivity().hasWakeLock()) {
                getMainActivity().acquireAlarmWakeLock();
            }
            if (appReady) {
                alarmController.handleAlarmInstance(event);
                return;
            }
            if (pendingIntent == null || !"com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(pendingIntent.getAction())) {
                AppConfig.info("MainFragment", "onAlarmStarted: setting as pending");
                pendingAlarm = event;
            }
        }
    };
    /**
     * Signal listeners are kept as fields so onDestroyView can remove the same instances.
     * hideSplash runs on content ready, refreshUi on scene resume, and onAppReady when the
     * landscape has loaded.
     */
    private Listener hideSplashListener = poll -> hideSplash();
    private Listener updateUiListener = poll -> refreshUi();
    private Listener appReadyListener = poll -> onAppReady();
    /**
     * Forwards a permission request from the location search controller to requestPermissions,
     * which uses request code 2.
     */
    private Listener locationListener = poll -> {
        PermissionRequest request = (PermissionRequest) poll;
        requestPermissions(request.permissions, request.callback);
    };
    private Listener<Event> openActivityListener = event -> openLocationProperties((NavigationEvent) event);
    /**
     * Applies the location that the search controller reports as selected, along with its home and
     * changed flags.
     */
    private Listener<Event> organizerFinishListener = event -> {
        LocationSearchController.LocationSelectedEvent selected = (LocationSearchController.LocationSelectedEvent) event;
        selectLocation(selected.locationId, selected.isHome, selected.hasChanges);
    };
    /**
     * Result of the location properties activity (request 21). args[0] true releases the busy lock
     * taken in openLocationProperties. When data is present, the LocationManager is invalidated
     * and reapplied to merge the activity's edits, and an open search panel is passed the data.
     */
    private ResultListener organizerResultListener = result -> {
        if ((Boolean) result.args[0]) {
            releaseBusy();
        }
        if (result.data == null) {
            return;
        }

        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();

        // merge locations from the activity data
        locationManager.invalidate();
        locationManager.apply();

        // update search result if it's shown now
        if (landscapeOrganizer.isShown()) {
            landscapeOrganizer.onLocationPropertiesResult(result.data);
        }
    };
    /**
     * Result of ValdeRoActivity (request 22), opened by openFileUri. args[0] true releases the
     * busy lock taken there.
     */
    private ResultListener landscapeListener = result -> {
        if ((Boolean) result.args[0]) {
            releaseBusy();
        }

        onPhotoLandscapeResult(result.resultCode, result.data);
    };
    private Listener noopListener = poll -> {
    };
    /**
     * Listener added to MainActivity's back signal in onCreateView. It finishes the scene
     * controller and closes the search panel if it is shown.
     */
    private Listener onBackListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            appController.finish();

            if (landscapeOrganizer != null && landscapeOrganizer.isShown()) {
                landscapeOrganizer.close(false);
            }
        }
    };
    /**
     * Runs on each stage interaction. Once ready it restarts the idle timer, and it always records
     * the time for getLastEventTime.
     */
    private Listener resumeRefreshListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (appReady) {
                idleTimer.stop();
                idleTimer.start();
            }
            lastEventTime = System.currentTimeMillis();
        }
    };
    /**
     * Installed on the stage view only on TV devices in onAppReady; it returns false, so no key is
     * consumed here.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return false;
        }
    };
    private Listener optionsChangedListener = poll -> refreshOptions();
    /**
     * Result of the settings activity (request 19). The result code, not the request code, is
     * passed to deferActivityResult, so the settings screen picks a menu action through its result
     * code; for example, result code 5 opens the exit controller. args[0] true releases the busy
     * lock from openOptionsActivity.
     */
    private ResultListener sceneLoadListener = result -> {
        boolean bindController = (Boolean) result.args[0];

        deferActivityResult(result.resultCode, result.data);

        if (bindController) {
            releaseBusy();
        }
    };
    /**
     * View model observers added in observeOrganizer. A result hides the organizer and applies it;
     * a dispose-timeout value of true removes the organizer fragment, and false is ignored.
     */
    private Observer<LandscapeExtras> landscapeOrganizerListener = organizerResult -> onOrganizerResult(organizerResult);
    private Observer<Boolean> landscapeVisibilityListener = visible -> {
        if (!visible) {
            return;
        }
        removeLandscapeOrganizer();
    };
    private Listener updateSystemUiListener = poll -> updateSystemUi();
    /**
     * Registered on the scene's search request signal. It posts to the main dispatcher and opens
     * the search unless the fragment was destroyed in the meantime.
     */
    private Listener geoChangeListener = poll -> RsSystemContext.getInstance().dispatcher.post(() -> {
        if (active) {
            return null;
        }
        showSearchOptions();
        return null;
    });
    /**
     * One-shot listener on the location wizard's changed signal. It forgets the wizard, so a later
     * request does not hit the pending-wizard error.
     */
    private Listener taskResetListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            locationPermissionWizard = null;
        }
    };
    /**
     * Debug-only log listeners on FilePurgeManager's task group, added in onAppReady and removed
     * in onDestroyView.
     */
    private Listener runningTaskStartListener = poll -> AppConfig.log("FilePurgeManager.runningFileTasks.start");
    private Listener runningTaskFinishListener = poll -> AppConfig.log("FilePurgeManager.runningFileTasks.finish");
    /**
     * Refreshes mainLocationInfo when a location change covers all fields or the info. The read is
     * posted to the main dispatcher, the thread getMainLocationInfo checks, and is skipped after
     * teardown.
     */
    private Listener locationDeltaListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            LocationDelta delta = (LocationDelta) ((DataEvent) e).data;
            if (delta.all || delta.info) {
                RsSystemContext.getInstance().dispatcher.post(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        if (active) {
                            return null;
                        }
                        mainLocationInfo = appController.getModel().getLocation().getMainInfo();
                        return null;
                    }
                });
            }
        }
    };

    /**
     * Runs on each scene resume signal and reapplies the scene volume through applyBrightness.
     */
    private void refreshUi() {
        applyBrightness();
        Host.getInstance().getModel().getLocationManager();
    }

    /**
     * Fades out the splash view
     */
    private void hideSplash() {
        // Called from the scene controller's content-ready signal; the splash view lives in the
        // inflated root layout.
        View view = rootView.findViewById(R.id.splash_view);
        ViewFader.fadeOut(view);
    }

    /**
     * Creates the location search controller once the app is ready, restoring it from the onCreate
     * bundle when there was one. It then wires the permission, details and selection signals,
     * which detachLandscapeOrganizer removes again, and installs the back-stack controller as its
     * result listener.
     */
    private void attachLandscapeListeners() {
        LocationSearchController controller = landscapeOrganizer = new LocationSearchController(this);
        Bundle state = savedState;
        if (state != null) {
            controller.onRestoreInstanceState(state);
        }
        landscapeOrganizer.setPhotoDiscovery(photoDiscovery);
        landscapeOrganizer.permissionRequests.add(locationListener);
        landscapeOrganizer.detailsRequests.add(openActivityListener);
        landscapeOrganizer.selectionSignal.add(organizerFinishListener);
        landscapeOrganizer.setResultListener(permissionController);
    }

    /**
     * Called from onDestroyView only when appReady, because the controller exists only after
     * attachLandscapeListeners.
     */
    private void detachLandscapeOrganizer() {
        landscapeOrganizer.permissionRequests.remove(locationListener);
        landscapeOrganizer.detailsRequests.remove(openActivityListener);
        landscapeOrganizer.selectionSignal.remove(organizerFinishListener);
        landscapeOrganizer.destroy();
        landscapeOrganizer = null;
    }

    private void observeOrganizerViewModel() {
        // With no organizer fragment in the container, there is no view model to detach from.
        LandscapeOrganizerFragment organizer = findLandscapeOrganizer();
        if (organizer == null) {
            return;
        }
        LandscapeOrganizerViewModel vm = ViewModelProviders.of(organizer).get(LandscapeOrganizerViewModel.class);
        // Both observers registered in observeOrganizer are removed. This stops a removed or
        // destroyed organizer from delivering results to this fragment.
        vm.getResultState().removeObservers(this);
        vm.getDisposeTimeout().removeObservers(this);
    }

    /**
     * Flushes the platform HttpResponseCache through reflection when one is installed. Any
     * failure, such as the class or method being absent, is ignored; onPause calls it once the app
     * is ready.
     */
    private void clearHttpResponseCache() {
        try {
            Object cache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke(null);
            if (cache != null) {
                Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(cache);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the organizer by its container id in the child fragment manager. handleBackPressed
     * checks this same container for a LandscapeCardFragment before calling this.
     */
    private LandscapeOrganizerFragment findLandscapeOrganizer() {
        return (LandscapeOrganizerFragment) getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container);
    }

    /**
     * Runs on the thread controller after the app is ready and returns if the fragment was
     * destroyed first. locationObserverAttached is set before the listeners are added, so
     * onDestroyView knows to remove them.
     */
    private void attachLocationObservers() {
        if (active) {
            return;
        }

        locationObserverAttached = true;
        appController.getModel().getLocation().onChange.add(locationDeltaListener);
        appController.searchRequestSignal.add(geoChangeListener);

        // In debug mode, the debug action reveals the header panel when its swipe controller has
        // it hidden.
        appController.onDebugAction = () -> {
            HudLayer hud = appController.getScreen() == null ? null : appController.getScreen().getHeaderPanel();
            if (AppConfig.debugMode && hud != null && hud.getSwipeController().getState() == SwipeController.STATE_HIDDEN) {
                hud.getSwipeController().setState(SwipeController.STATE_SHOWN);
            }
        };
    }

    /**
     * Runs after app is ready
     */
    private void applyAppReadyInput() {
        // Values are copied to locals and the field is cleared before posting, so a newer intent
        // can store fresh input while this task waits.
        ActivityIntentInput input = pendingAppReadyInput;
        if (input == null) {
            throw new RuntimeException("myAppReadyInput is null");
        }
        long localDay = input.date;
        long localTime = input.time;
        String locationId = input.locationId;
        pendingAppReadyInput = null;

        // On the thread controller, a non-zero day sets the moment's local day; otherwise a
        // non-zero time sets the local time; otherwise the moment goes live. For example, date 0
        // and time 0 return the scene to live time.
        appController.getThreadController().postTask(() -> {
            if (active) {
                return;
            }
            Moment now = appController.getModel().getMomentModel().moment;
            if (localDay != 0L) {
                now.setLocalDay(localDay);
            } else if (localTime != 0L) {
                now.setLocalTimeMs(localTime);
            } else {
                now.goLive();
            }

            // For a location, the root location change runs on the main dispatcher and is skipped
            // when the main location already resolves to that id; atomicSelectLocation runs here
            // on the controller thread.
            if (locationId != null) {
                RsSystemContext.getInstance().dispatcher.post(() -> {
                    if (active) {
                        return null;
                    }
                    if (Utils.equalsNullSafe((Object) appController.getModel().getLocation().getMainResolvedId(), (Object) locationId)) {
                        return null;
                    }
                    permissionController.changeRootLocation(locationId);
                    return null;
                });
                appController.atomicSelectLocation(locationId, true);
            }
        });
    }

    /**
     * Request location permission for the wallpaper
     */
    private void requestWallpaperLocation() {
        // Below API 29 this request is not expected, so it is only logged to Crashlytics and no
        // permission is asked.
        if (Build.VERSION.SDK_INT < 29) {
            Crashlytics.logException(new IllegalStateException("Wallpaper permission asked prior Android Q"));
            return;
        }
        requestLocationPermission();
    }

    /**
     * Hides the organizer fragment with the close transition (8194 is
     * FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) and stops observing its result, keeping the
     * fragment for a later show. It also clears landscapeOrganizerHidden and the analytics screen
     * name.
     */
    private void hideLandscapeOrganizer() {
        landscapeOrganizerHidden = false;
        RsSystemContext.getInstance().getAnalytics().setCurrentScreen(getActivity(), null, null);
        FragmentManager childFragmentManager = getChildFragmentManager();
        Fragment myOrganizer = childFragmentManager.findFragmentById(R.id.landscape_organizer_container);
        if (myOrganizer != null && myOrganizer.isVisible()) {
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            transaction.hide(myOrganizer);
            transaction.setTransition(8194);
            // commitNow makes the fragment hidden before the observer is removed and before the
            // caller goes on.
            transaction.commitNow();
            ViewModelProviders.of(myOrganizer).get(LandscapeOrganizerViewModel.class).getResultState().removeObservers(this);
        }
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Pauses the scene's model and view. It is called only when no busy lock is held: from
     * onPause, or from onAppReady when the app became ready in the background.
     */
    private void onApplicationPause2() {
        if (verboseLogging) {
            AppConfig.log("onApplicationPause()");
        }
        appController.onPauseModel();
        appController.onPauseView();
    }

    /**
     * Show interstitial ad if the moment is appropriate
     */
    private void showInterstitial() {
        // The scene may have no interstitial controller; then nothing happens.
        InterstitialController interstitialController = appController.getInterstitialController();
        if (interstitialController != null) {
            interstitialController.requestShow();
        }
    }

    /**
     * Called from onResume when ready and from onAppReady when in the foreground. Where billing is
     * supported it resumes billing, throwing if Host has no billing controller. It then applies
     * any intent input stored by handleIntent.
     */
    private void checkBilling() {
        if (HostModel.isBillingSupported()) {
            if (Host.getInstance().getBillingController() == null) {
                throw new IllegalStateException("BillingController is null");
            }
            billingController.onResume();
        }

        if (pendingAppReadyInput != null) {
            applyAppReadyInput();
        }
    }

    /**
     * Paired with onSearchOpened: it releases the busy lock taken when the search finished
     * showing.
     */
    private void onSearchClosed() {
        if (verboseLogging) {
            AppConfig.log("MainFragment.onSearchClosed()");
        }

        releaseBusy();

        handler.postDelayed(() -> {
            if (getAppController() == null) {
                // the application is already closed
                return;
            }
        }, 300L);
    }

    private void onSearchOpened() {
        if (verboseLogging) {
            AppConfig.log("MainFragment.onSearchOpened()");
        }
        acquireBusy();
    }

    /**
     * Runs when both started and appReady hold, from onStart or onAppReady. It starts the
     * AppIndexer, shows an organizer that onCreateView hid during restore, and reopens a search
     * that was open at save time. Both flags are cleared so each restore happens once.
     */
    private void restoreState() {
        wallpaperController.start();
        if (landscapeOrganizerHidden) {
            hideOrganizerFragment(null);
            landscapeOrganizerHidden = false;
        }
        if (searchOpened) {
            landscapeOrganizer.openSearch(false);
            searchOpened = false;
        }
    }

    /**
     * Counterpart of the start in restoreState, called from onStop once the app is ready.
     */
    private void stopLocationTracking() {
        wallpaperController.stop();
    }

    /**
     * Opens the system screen-saver (dream) settings. If no activity handles them, a translated
     * error toast is shown instead of crashing.
     */
    @TargetApi(18)
    private void openDreamSettings() {
        try {
            Intent intent = new Intent("android.settings.DREAM_SETTINGS");
            AndroidUtils.canResolve(getActivity(), intent);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), LocaleManager.translate("Error"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reapplies volume and system UI after an options change and once in onAppReady.
     */
    private void refreshOptions() {
        applyBrightness();
        updateSystemUi();
    }

    /**
     * The view model observers are detached first, so the organizer being removed cannot deliver a
     * result. commitAllowingStateLoss lets the removal go through even after state was saved.
     */
    private void removeLandscapeOrganizer() {
        AppConfig.info("MainFragment", "removeLandscapeOrganizer");
        if (findLandscapeOrganizer() == null) {
            return;
        }
        observeOrganizerViewModel();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(findLandscapeOrganizer());
        transaction.commitAllowingStateLoss();
    }

    private void showPleaseWait() {
        progressView.setVisibility(View.VISIBLE);
        progressView.setText(LocaleManager.translate("Please wait..."));
    }

    /**
     * A wizard still pending here throws in debug builds; otherwise the error is logged and the
     * old wizard is disposed, so only one runs. The request time is stored in preferences before
     * the new wizard asks.
     */
    private void requestLocationPermission() {
        if (locationPermissionWizard != null) {
            IllegalStateException e = new IllegalStateException("myLocationPermissionWizard is pending");
            if (DebugFlags.enabled) {
                throw e;
            }
            Crashlytics.logException(e);
            locationPermissionWizard.dispose();
        }
        long now = DateUtils.now();
        HostPreferences.locationPermissionRequest.setRequestTime(now);
        locationPermissionWizard = new BackgroundLocationWizard(permissionRequester, 2);

        locationPermissionWizard.setAppName(LocaleManager.translate("YoWindow Wallpaper is not able to display your current location."));
        locationPermissionWizard.changed.addOnce(taskResetListener);
        locationPermissionWizard.requestPermission();
    }

    /**
     * Shows the new-landscapes guide, marked forced, unless a guide is already showing.
     */
    private void showGuide() {
        if (guideController.getCurrentGuide() != null) {
            return;
        }

        Guide guide = new NewLandscapesGuide(guideController);
        guide.forced = true;
        guideController.show(guide);
    }

    /**
     * Must run on the main dispatcher thread. It clears the fullscreen window flag when the
     * fullscreen preference is off and sets it when the preference is on.
     */
    private void updateWindowFlags() {
        RsSystemContext.getInstance().dispatcher.checkThread();
        if (!HostPreferences.isFullScreen() && (Build.VERSION.SDK_INT >= 19 || !HostPreferences.isFullScreen())) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Releases one busy lock
     */
    public void releaseBusy() {
        // Throws when the scene has no thread controller. Each release reports a closed native
        // window to the scene; acquireBusy reports openings only after appReady, and onAppReady
        // hands over the earlier count through restoreNativeWindowCount.
        if (appController.getThreadController() == null) {
            throw new RuntimeException("glThreadController is null");
        }
        busyCount--;
        appController.afterNativeWindowClosed();
    }

    /**
     * Takes one busy lock, passed to the app once it is ready
     */
    public void acquireBusy() {
        // Before appReady only the count rises. onAppReady later passes busyCount to
        // restoreNativeWindowCount; for example, two activities opened before ready give busyCount
        // 2 and one restoreNativeWindowCount(2) call.
        busyCount++;
        if (!appReady) {
            return;
        }
        appController.beforeNativeWindowOpen();
    }

    /**
     * The onLoaded listener removes itself on its first call and releases the lock taken just
     * before restoreManager.start, so each preload holds one busy lock while it runs.
     */
    public void startLandscapePreload() {
        restoreManager.onLoaded.add(new Listener<Event>() {
            @Override
            public void onEvent(Event event) {
                restoreManager.onLoaded.remove(this);
                releaseBusy();
            }
        });

        acquireBusy();
        restoreManager.start();
    }

    /**
     * Opens the location search unless it is already shown; recents appear only when there is no
     * fixed home. The show and hide listeners each remove themselves after one call, so
     * onSearchOpened acquires and onSearchClosed releases one busy lock per opening.
     */
    public void showSearchOptions() {
        if (landscapeOrganizer.isShown()) {
            return;
        }
        boolean showRecents = Host.getInstance().getModel().getLocationManager().getFixedHomeId() == null;
        Listener showListener = new Listener<Event>() {
            @Override
            public void onEvent(Event event) {
                landscapeOrganizer.showFinishedSignal.remove(this);
                onSearchOpened();
            }
        };
        Listener hideListener = new Listener<Event>() {
            @Override
            public void onEvent(Event event) {
                landscapeOrganizer.animationSignal.remove(this);
                onSearchClosed();
            }
        };

        landscapeOrganizer.showFinishedSignal.add(showListener);
        landscapeOrganizer.animationSignal.add(hideListener);
        landscapeOrganizer.openSearch(showRecents);
    }

    /**
     * Open application options activity
     */
    public void openOptionsActivity() {
        if (verboseLogging) {
            AppConfig.log("MainFragment.openOptionsActivity()");
        }
        // sceneLoadListener releases this busy lock when request 19 returns.
        acquireBusy();
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        photoDiscovery.startActivityForResult(19, this, intent);
    }

    public void openRadar() {
        acquireBusy();

        // When the main location is the geo location, coordinates come from the device geo info.
        // If latitude is still NaN, the cached main location info is used. When neither is
        // available, no coordinate extras are sent.
        Location location = appController.getModel().getLocation();
        LocationManager lm = location.getLocationManager();
        double latitude = Double.NaN;
        double longitude;
        if (location.isMainGeoLocation()) {
            // current GPS location
            GeoLocationInfo gli = lm.getGeoLocationInfo();
            latitude = gli.getLatitude();
            longitude = gli.getLongitude();
        } else {
            longitude = Double.NaN;
        }
        if (Double.isNaN(latitude)) {
            // current selected city location
            LocationInfo li = mainLocationInfo;
            if (li != null) {
                GeoPosition position = li.getEarthPosition();
                latitude = position.getLatitude();
                longitude = position.getLongitude();
            }
        }

        Intent intent = new Intent(getActivity(), RadarActivity.class);

        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            intent.putExtra("extra_lat", latitude);
            intent.putExtra("extra_long", longitude);
        }

        LocationInfo info = appController.getModel().getLocation().getMainInfo();
        RemoteConfigController config = Host.getInstance().getSettings();
        // Region defaults to OTHER. US locations become UNITED_STATES and use API version 0 when
        // the remote US radar flag is off. European radar countries map to EU, and the two country
        // ids compared below map to JAPAN and AUSTRALIA.
        Region region = Region.OTHER;
        String countryId = info.getCountryId();
        int api_version = 1;
        if (info.isUsa()) {
            region = Region.UNITED_STATES;
            if (!config.getBooleanValue("foreca_radar_us_enabled")) {
                api_version = 0;
            }
        } else if (LocationConstants.isForecaEuropeanRadarCountry(countryId)) {
            region = Region.EU;
        } else if ("1861060".equals(countryId)) {
            region = Region.JAPAN;
        } else if ("2077456".equals(countryId)) {
            region = Region.AUSTRALIA;
        }

        intent.putExtra("extra_loc_cat", region.getCode());

        String baseUrl = config.getStringValue("foreca_radar_base_url");
        // Without a remote value, the radar API is the one under the server-URL setting.
        if (TextUtils.isEmpty(baseUrl) && DeviceCheck.getServerUrl() != null) {
            baseUrl = DeviceCheck.getServerUrl() + "/radar/";
        }

        // Both ids come from remote config through decodeStoredValue, which gives null on a decode
        // IOException; a null then goes into the extras as is.
        String networkId = decodeStoredValue(config.getStringValue("network_id_new"));
        String contentProviderId = decodeStoredValue(config.getStringValue("content_provider_id_new"));

        intent.putExtra("extra_api", api_version);
        intent.putExtra("extra_base_url", baseUrl);
        intent.putExtra("extra_network_id", networkId);
        intent.putExtra("extra_content_provider_id", contentProviderId);
        intent.putExtra("extra_resolved_location_id", location.getMainResolvedId());
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Releases the busy lock taken at the start of this method when the dispatcher reports
        // args[0] true.
        photoDiscovery.onResult.addOnce(poll -> {
            if ((Boolean) poll.args[0]) {
                releaseBusy();
            }
        });

        photoDiscovery.startActivity(this, intent);
    }

    /**
     * Opens the store URL from HostModel. If no activity can view it, the fixed store page is
     * tried, and a second ActivityNotFoundException propagates.
     */
    public void openWebsite() {
        String url = HostModel.getStoreUrl();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
            startActivity(intent);
        }
    }

    @TargetApi(16)
    public void openLiveWallpaperPicker() {
        chooseLiveWallpaper();
    }

    /**
     * Tries three pickers in order, each falling through on ActivityNotFoundException. The first
     * is the change-live-wallpaper screen preselecting this package's yo.wallpaper.Wallpaper
     * component, then the generic live wallpaper chooser, then a vendor action. An error dialog
     * appears only after all three fail.
     */
    public void chooseLiveWallpaper() {
        Activity activity = getActivity();
        try {
            ComponentName component = new ComponentName(activity.getPackageName(), "yo.wallpaper.Wallpaper");
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component);
            // No busy lock is taken for the wallpaper pickers, so their one-shot result listeners
            // have nothing to release.
            photoDiscovery.onResult.addOnce(poll -> {
            });
            photoDiscovery.startActivity(this, intent);
            return;
        } catch (ActivityNotFoundException ane) {
            // try the live wallpaper chooser
        }
        try {
            Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            photoDiscovery.onResult.addOnce(poll -> {
            });
            photoDiscovery.startActivity(this, intent);
            return;
        } catch (ActivityNotFoundException ane) {
            // try the Nook wallpaper action
        }
        try {
            Intent intent = new Intent();
            intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AlertDialog.Builder myAlertBuilder = new AlertDialog.Builder(activity);
            myAlertBuilder.setMessage("Live wallpaper error");
            myAlertBuilder.setTitle(":(");
            myAlertBuilder.create().show();
        }
    }

    /**
     * The one-shot result listener reapplies locations when data came back and releases this busy
     * lock when args[0] is true.
     */
    public void openWeatherSettings() {
        acquireBusy();
        Intent intent = new Intent(getActivity(), WeatherSettingsActivity.class);
        photoDiscovery.onResult.addOnce(poll -> {
            handleIntent2Helper(poll.data);
            if ((Boolean) poll.args[0]) {
                releaseBusy();
            }
        });
        photoDiscovery.startActivity(this, intent);
    }

    public void refreshWeather() {
        weatherController.refresh();
    }

    /**
     * Main-thread only. Immersive app mode forces hidden navigation and fullscreen and stops
     * there. Otherwise the fullscreen preference picks the flags, and back-locked mode then
     * replaces them with the fullscreen flag alone.
     */
    public void updateSystemUi() {
        RsSystemContext.getInstance().dispatcher.checkThread();
        if (AppConfig.immersiveMode) {
            contentLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            return;
        }
        // The fullscreen preference is passed as the immersive switch, so on API 19+ a fullscreen
        // preference also gives the immersive flags.
        applySystemUiVisibility(HostPreferences.isFullScreen());

        if (AppConfig.backLockedMode) {
            contentLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Sets the scene's sound volume: the SoundSettings volume in the foreground, 0 while
     * backgroundState is set. For example, a volume of 0.7 becomes 0 after onPause and returns to
     * 0.7 on the next resume.
     */
    public void applyBrightness() {
        float brightness = SoundSettings.getVolume();
        if (backgroundState) {
            brightness = 0.0F;
        }

        appController.getSoundManager().setVolume(brightness);
    }

    public AppPageController getAppController() {
        return appController;
    }

    public RatingDialog getHomeController() {
        return homeController;
    }

    public GuideController getGuideController() {
        return guideController;
    }

    /**
     * Must be called on the main dispatcher thread, where mainLocationInfo is written.
     */
    public LocationInfo getMainLocationInfo() {
        RsSystemContext.getInstance().dispatcher.checkThread();
        return mainLocationInfo;
    }

    public long getLastEventTime() {
        return lastEventTime;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (verboseLogging) {
            AppConfig.log("MainFragment.onActivityResult(), requestCode=" + requestCode);
        }

        // Before appReady only the latest result is kept; onAppReady replays it with
        // byActivityResult false.
        if (appReady) {
            handleActivityResult(requestCode, resultCode, data, true);
            return;
        }
        if (pendingActivityResult != null) {
            AppConfig.error("MainFragment.onActivityResult(), myAppReadyActivityResult is not null, overwritten");
        }
        pendingActivityResult = new PendingActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // skipLifecycle turns this and the other lifecycle callbacks into plain super calls.
        if (skipLifecycle) {
            return;
        }

        savedState = savedInstanceState;
        // A null bundle marks a fresh start, and only then does onCreateView pass the launch
        // intent to handleIntent2.
        isFreshStart = savedInstanceState == null;

        // Takes the activity's paused state, so an app that becomes ready before onResume pauses
        // the scene instead of resuming billing.
        backgroundState = ((MainActivity) getActivity()).isPaused();

        if (!isFreshStart) {
            searchOpened = savedInstanceState.getBoolean("search_opened", false);
        }
        crashReporter = new CrashReporter();
        crashReporter.attach(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (verboseLogging) {
            AppConfig.log("MainFragment.onCreate(), action=" + getActivity().getIntent().getAction());
        }
        Intent intent = getActivity().getIntent();

        long t1 = System.currentTimeMillis();
        View view = rootView = inflater.inflate(R.layout.mobile_root_fragment, container, false);

        // The layout is inflated even when the lifecycle is skipped, so the fragment still returns
        // a view.
        if (skipLifecycle) {
            return view;
        }

        DeviceFlags.isStartup = false;
        getActivity().getWindow().setBackgroundDrawable(null);

        // Each launch error shows a dialog and returns before appController is created. The other
        // callbacks then see a null appController and only call super.
        if (Host.getInstance().initError != null) {
            showLaunchError(Host.getInstance().initError);
            return rootView;
        }

        if (RsSystemContext.nativeLoadFailed) {
            ErrorDialogs.show(getActivity(), "rslib");
            Crashlytics.logException(new RuntimeException("Rslib load error reported"));
            return rootView;
        }

        if (RsSystemContext.missingResource != null) {
            ErrorDialogs.show(getActivity(), RsSystemContext.missingResource);
            Crashlytics.logException(new RuntimeException("Resource NOT found dialog shown"));
            return rootView;
        }

        if (++createCount > 1) {
            AppConfig.error("MainFragment.onCreate() called more than 1 time, count=" + createCount);
        }

        progressView = (ProgressView) rootView.findViewById(R.id.progress_view);

        // Helper controllers are created before the scene controller and released in
        // onDestroyView.
        guideController = new GuideController(this);
        restoreManager = new RestoreManager(this);
        settingsController = new NotificationHandler(this);
        menuController = new MenuController(this);
        weatherController = new WeatherController(this);
        homeController = new RatingDialog(this);
        wallpaperController = new AppIndexer(this);
        alarmController = new MainAlarmController(this);
        intentController = new AnalyticsTracker(this);
        exitAdController = new ExitAdController(this);
        exitController = new ExitController(this);
        tutorialController = new TestActivityController(this);
        permissionRequester = new PermissionController(this);

        // Request codes 19, 21 and 22 are bound here to the options result, the location
        // properties result and the ValdeRo result.
        photoDiscovery = new PhotoDiscovery();
        photoDiscovery.addResultListener(19, sceneLoadListener);
        photoDiscovery.addResultListener(21, organizerResultListener);
        photoDiscovery.addResultListener(22, landscapeListener);
        tipController = new AppUpdateController(this);

        RelativeLayout layout = contentLayout = (RelativeLayout) rootView.findViewById(R.id.main_content);

        // On a restore the intent is not handled again, but it is still parsed below for the
        // startup date, time and location.
        if (isFreshStart) {
            handleIntent2(intent);
        }
        // A parse failure shows a toast, but the partly filled input is still used as startup
        // parameters.
        ActivityIntentInput appInput = new ActivityIntentInput();
        try {
            appInput.parseIntent(intent);
        } catch (ActivityInputException e) {
            Toast.makeText(getActivity(), LocaleManager.translate("Landscape load error"), Toast.LENGTH_SHORT).show();
        }

        // The scene controller gets the parsed input as startupParams and signals readiness in
        // stages: content ready hides the splash, resume refreshes the volume, and landscape
        // loaded runs onAppReady. requestPreload starts loading into the main content layout.
        AppPageController controller = new AppPageController(this);
        appController = controller;
        controller.startupParams = appInput;
        controller.contentReadySignal.add(hideSplashListener);
        appController.resumeSignal.add(updateUiListener);
        appController.landscapeLoadedSignal.add(appReadyListener);
        appController.hostReadySignal.add(noopListener);
        appController.onCreate();
        appController.requestPreload(layout);

        ((MainActivity) appController.getFragment().getActivity()).onBackPressedSignal.add(onBackListener);
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        idleTimer = new IdleTimer(5000L, 1);
        idleTimer.getTickSignal().add(updateSystemUiListener);

        // The back-stack controller starts at the intent's location when one was given.
        BackStackController backStackController = permissionController = new BackStackController(appController, this);
        String locationId = appInput.locationId;
        if (locationId != null) {
            backStackController.changeRootLocation(locationId);
        }

        long t2 = System.currentTimeMillis();

        // An organizer fragment restored by the fragment manager is observed again right away. If
        // it came back visible, it is hidden now and landscapeOrganizerHidden lets restoreState
        // show it again once the app is ready.
        if (savedInstanceState != null && findLandscapeOrganizer() != null) {
            Fragment organizer = findLandscapeOrganizer();
            observeOrganizer(organizer);

            if (!organizer.isHidden()) {
                if (DebugFlags.enabled) {
                    Toast.makeText(getActivity(), "Landscape organizer restored and visible", Toast.LENGTH_LONG).show();
                }

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.hide(organizer);
                transaction.commitNow();
                landscapeOrganizerHidden = true;
            }
        }

        if (verboseLogging) {
            AppConfig.log("MainFragment.onCreateView(), ms=" + (t2 - t1));
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Setting active makes posted tasks that check it return without doing anything.
        if (skipLifecycle || appController == null) {
            super.onDestroy();
            return;
        }
        active = true;
        if (verboseLogging) {
            AppConfig.log("MainFragment.onDestroy()");
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (skipLifecycle || appController == null) {
            super.onDestroyView();
            return;
        }
        // active is set first, so tasks already posted to the dispatcher or thread controller stop
        // when they check it.
        active = true;
        if (verboseLogging) {
            AppConfig.log("MainFragment.onDestroyView()");
        }

        // These are the four scene signals subscribed in onCreateView.
        appController.contentReadySignal.remove(hideSplashListener);
        appController.resumeSignal.remove(updateUiListener);
        appController.hostReadySignal.remove(noopListener);
        appController.landscapeLoadedSignal.remove(appReadyListener);

        contentLayout = null;

        // The exit time is stored in preferences on each view teardown that got past the launch
        // error checks.
        HostPreferences.setLastExitTime(DateUtils.now());

        if (restoreManager != null) {
            restoreManager.dispose();
        }

        settingsController.clearFragment();
        settingsController = null;

        if (guideController != null) {
            guideController.dispose();
            guideController = null;
        }

        if (purchaseHelper != null) {
            purchaseHelper.dispose();
            purchaseHelper = null;
        }

        idleTimer.getTickSignal().remove(updateSystemUiListener);
        idleTimer = null;

        menuController.dispose();
        menuController = null;

        weatherController.dispose();
        weatherController = null;

        homeController.stopTimer();
        homeController = null;

        wallpaperController.dispose();
        wallpaperController = null;

        alarmController.dispose();
        alarmController = null;

        permissionRequester.dispose();
        permissionRequester = null;

        photoDiscovery.dispose();
        photoDiscovery = null;

        exitController = null;
        tutorialController = null;

        intentController = null;

        if (notificationController != null) {
            notificationController.dispose();
            notificationController = null;
        }

        exitAdController.dispose();
        exitAdController = null;

        if (billingController != null) {
            billingController.dispose();
            billingController = null;
        }

        tipController.dispose();
        tipController = null;

        // A running landscape select is cancelled so it cannot complete after teardown.
        Task2 loadTask = landscapeLoadTask;
        if (loadTask != null) {
            if (loadTask.isRunning()) {
                landscapeLoadTask.cancel();
            }
            landscapeLoadTask = null;
        }

        // The stage view is unhooked from this fragment's listeners and removed from the main
        // content layout in rootView.
        StageHolder glc = appController.getStageHolder();
        if (glc != null) {
            StageView stageView = glc.stageView;
            if (stageView != null) {
                RelativeLayout parent = (RelativeLayout) rootView.findViewById(R.id.main_content);
                stageView.onUserInteraction.remove(resumeRefreshListener);
                stageView.setOnKeyListener(null);
                parent.removeView(stageView);
            }
        }

        // The search controller and the options listener exist only after onAppReady, so they are
        // detached only in that case.
        if (appReady) {
            Host.getInstance().getModel().getLocationManager();
            detachLandscapeOrganizer();
            Options.getRead().onChange.remove(optionsChangedListener);
        }
        if (DebugFlags.enabled) {
            Task2 task = FilePurgeManager.getInstance().getTaskGroup();
            task.onStartSignal.remove(runningTaskStartListener);
            task.onFinishSignal.remove(runningTaskFinishListener);
        }
        ((MainActivity) appController.getFragment().getActivity()).onBackPressedSignal.remove(onBackListener);

        // Only if attachLocationObservers ran: the thread controller is marked released,
        // mainLocationInfo is read one last time, and the location and search-request listeners
        // are removed.
        if (locationObserverAttached) {
            ((ThreadControllerBase) appController.getThreadController()).markReleased(true);
            Location location = appController.getModel().getLocation();
            mainLocationInfo = location.getMainInfo();
            location.onChange.remove(locationDeltaListener);
            appController.searchRequestSignal.remove(geoChangeListener);
        }

        // The scene controller is disposed after its signals were unhooked, then the back-stack
        // controller; the organizer observers are removed last.
        appController.dispose();
        appController = null;
        rootView = null;

        permissionController.dispose();

        observeOrganizerViewModel();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (skipLifecycle || appController == null) {
            super.onPause();
            return;
        }
        if (verboseLogging) {
            AppConfig.log("MainFragment.onPause()");
        }

        super.onPause();

        // backgroundState makes the applyBrightness call below mute the scene.
        backgroundState = true;

        resumed = false;
        appController.pause();

        if (!appReady) {
            return;
        }
        alarmController.stopTimeoutTimer();
        applyBrightness();

        // A held busy lock means a screen opened from here (an activity, the search or the
        // organizer) is over the scene, so the model and view keep running.
        if (busyCount == 0) {
            onApplicationPause2();
        }

        // The HTTP response cache is flushed on each pause once the app is ready.
        clearHttpResponseCache();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every runtime permission result goes to the PermissionController that issued the
        // request.
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        if (skipLifecycle || appController == null) {
            super.onResume();
            return;
        }

        if (verboseLogging) {
            AppConfig.log("MainFragment.onResume()");
        }

        super.onResume();

        // Cleared before anything reads it, so applyBrightness restores the volume.
        backgroundState = false;

        appController.resume();

        tipController.checkUpdateAvailability();

        // Ready-only work: volume, system UI, billing, and the pending intent input applied
        // through checkBilling.
        if (appReady) {
            applyBrightness();
            updateSystemUi();
            checkBilling();
        }

        if (pendingWeatherRefresh) {
            pendingWeatherRefresh = false;
            getWeatherController().refresh();
        }

        // An open search panel is told that the activity resumed.
        LocationSearchController searchController = landscapeOrganizer;
        if (searchController != null && searchController.isShown()) {
            landscapeOrganizer.onActivityResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppConfig.info("MainFragment", "onSaveInstanceState");

        // super runs before the skipLifecycle check, so the base state is saved in every case.
        super.onSaveInstanceState(outState);

        if (skipLifecycle) {
            return;
        }

        // onCreate reads search_opened back; the controller saves its own state only when it is
        // shown.
        LocationSearchController searchController = landscapeOrganizer;
        if (searchController != null) {
            boolean searchOpened = searchController.isShown();
            outState.putBoolean("search_opened", searchOpened);
            if (searchOpened) {
                landscapeOrganizer.saveState(outState);
            }
        }
    }

    @Override
    public void onStart() {
        // The alarm listener is registered before the skip check, so it runs even when the view
        // did not create the scene.
        AlarmModel alarmService = Host.getInstance().getAlarmModel();
        alarmService.onAlarmStarted.add(alarmListener);
        alarmService.paused = false;

        if (skipLifecycle || appController == null) {
            super.onStart();
            return;
        }

        long t = System.currentTimeMillis();
        super.onStart();
        started = true;
        if (verboseLogging) {
            AppConfig.log("MainFragment.onStart()");
        }
        // restoreState here covers an app that is already ready; onAppReady covers the case where
        // ready comes after onStart.
        appController.onStart();

        if (appReady) {
            restoreState();
        }

        long t2 = System.currentTimeMillis();
        if (verboseLogging) {
            AppConfig.log("MainFragment.onStart(), ms=" + (t2 - t));
        }
    }

    @Override
    public void onStop() {
        // Alarms are paused and pendingAlarm is dropped before the skip check, mirroring onStart.
        AlarmModel alarmService = Host.getInstance().getAlarmModel();
        alarmService.paused = true;
        alarmService.onAlarmStarted.remove(alarmListener);
        pendingAlarm = null;

        if (skipLifecycle || appController == null) {
            super.onStop();
            return;
        }

        if (verboseLogging) {
            AppConfig.log("MainFragment.onStop()");
        }

        started = false;
        if (appReady) {
            stopLocationTracking();
        }

        appController.onStop();

        alarmController.stopTimeoutTimer();

        super.onStop();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public LocationSession getLocationModel() {
        return getAppController().getModel();
    }

    public MenuController getWallpaperController() {
        return menuController;
    }

    public PermissionController getPermissionController() {
        return permissionRequester;
    }

    public WeatherController getWeatherController() {
        return weatherController;
    }

    public ExitController getExitController() {
        return exitController;
    }

    public TestActivityController getTutorialController() {
        return tutorialController;
    }

    public boolean isAppReady() {
        return appReady;
    }

    /**
     * Called from {@link #onCreateView} on fresh start or from {@link #handleIntent(Intent)}
     */
    private void handleIntent2(Intent intent) {
        if (verboseLogging) {
            AppConfig.log("MainFragment.handleIntent() " + intent);
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        String action = intent.getAction();
        intent.getData();

        // A mandatory update blocks all other intent handling. On API 21+ an update session
        // starts, and the dialog shows only when it reports a non-null result; older versions show
        // the dialog right away.
        if (Host.getInstance().getSettings().isMandatoryUpdate()) {
            if (Build.VERSION.SDK_INT >= 21) {
                tipController.startUpdateSession(1, result -> {
                    if (result == null) {
                        return;
                    }
                    tipController.showUpdateDialog();
                });
                return;
            }
            tipController.showUpdateDialog();
            return;
        }

        // both editions installed
        if (!DebugFlags.isTestBuild && (HostModel.edition == HostModel.Edition.UNLIMITED && AndroidUtils.isPackageInstalled(activity, "yo.app.free")
                || HostModel.edition == HostModel.Edition.FREE && AndroidUtils.isPackageInstalled(activity, "yo.app"))) {
            // Outside test builds, having the other edition installed stops handling with a
            // duplicate-app dialog.
            ErrorDialogs.showDuplicateAppDialog(activity);
            return;
        }

        // A shared image opens straight in ValdeRoActivity, even before the app is ready.
        if ("android.intent.action.SEND".equals(action) && FileUtils.isImageType(intent.getType())) {
            // photo editor processes all send requests
            openFileUri((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
            return;
        }

        // The alarm wake lock is taken now, even when the intent itself has to wait for appReady.
        if (intent != null && "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(intent.getAction())
                && !getMainActivity().hasWakeLock()) {
            getMainActivity().acquireAlarmWakeLock();
        }

        // Before appReady only the latest intent is kept in pendingIntent.
        if (appReady) {
            handleAppReadyIntent(intent);
        } else {
            pendingIntent = intent;
        }
    }

    /**
     * Always returns true, so a VIEW intent with data counts as handled and the guide is not
     * started. Image types or URIs go to openFileUri2. Other content URIs must be a yla file or an
     * image per ContentInfoLoader, or a load-error toast shows. Landscape server URLs are selected
     * on the thread controller, and anything else is imported.
     */
    private boolean handleViewIntent(Intent intent) {
        String type = intent.getType();
        Uri uri = intent.getData();
        FragmentActivity activity = getActivity();

        AppConfig.debug("MainFragment", "handleViewIntent: %s", uri);
        if (!FileUtils.isImageType(type) && !FileUtils.isImageUri(uri)) {
            ContentInfoLoader.ContentInfo contentInfo = null;
            if (uri.getScheme() != null && uri.getScheme().startsWith("content")) {
                contentInfo = ContentInfoLoader.loadInfoSafe(activity, uri);
                if (contentInfo == null) {
                    Toast.makeText(activity, LocaleManager.translate("Landscape load error"), Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (!contentInfo.isYlaFile && !contentInfo.isImage) {
                    Toast.makeText(activity, LocaleManager.translate("Landscape load error"), Toast.LENGTH_SHORT).show();
                    return true;
                }
            }

            if (contentInfo != null) {
                boolean isImage = contentInfo.isImage;
                if (isImage && isImage) {
                    openFileUri2(uri);
                    return true;
                }
            }

            // A landscape server URL is loaded straight into the stage, cancelling any running
            // select task.
            String uriString = uri.toString();
            if (LandscapeServer.isLandscapeUrl(uriString)) {
                appController.getThreadController().postTask(() -> {
                    if (isActive()) {
                        return;
                    }
                    YoStage yoStage = appController.getStageHolder().canvas.yoStage;
                    Task2 task = landscapeLoadTask;
                    if (task != null && task.isRunning()) {
                        landscapeLoadTask.cancel();
                    }
                    landscapeLoadTask = new YoStageLandscapeSelectTask(yoStage, uriString);
                    appController.getLandscapeController().getTaskQueue().add(landscapeLoadTask, true);
                });
                return true;
            }

            // Any other URI goes through importLandscape, which may ask for storage permission
            // first.
            importLandscape(uri);
            return true;
        }

        // photo
        openFileUri2(uri);
        return true;
    }

    @Override
    public void onVisibilityChange(boolean windowHasFocus) {
        if (verboseLogging) {
            AppConfig.log("onWindowFocusChanged(), hasFocus=" + windowHasFocus);
        }
    }

    /**
     * Decides who consumes Back, in this order: nothing before the app is ready; in immersive mode
     * a synthetic Back key goes to the stage; back-locked mode swallows it. After that come the
     * location search, a card fragment in the organizer container, a visible organizer, the scene
     * controller, the back-stack controller and the exit ad. Returning false lets the activity
     * handle Back.
     */
    @Override
    public boolean handleBackPressed() {
        if (verboseLogging) {
            AppConfig.log("MainFragment.onBackPressed()");
        }
        if (skipLifecycle) {
            return false;
        }
        if (!appReady) {
            // too early
            return false;
        }

        // The key event is built on the thread controller with the same uptime for its down time
        // and event time.
        if (AppConfig.immersiveMode) {
            appController.getThreadController().postTask(() -> {
                ThreadStage stage = (ThreadStage) appController.getStageHolder().getStage();
                long now = SystemClock.uptimeMillis();
                stage.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0), now);
            });
            return true;
        }

        if (AppConfig.backLockedMode) {
            return true;
        }

        if (landscapeOrganizer.onBackPressed()) {
            return true;
        }

        FragmentManager childFragmentManager = getChildFragmentManager();
        Fragment cardFragment = childFragmentManager.findFragmentById(R.id.landscape_organizer_container);
        // A card fragment in the container is closed by popping the child back stack.
        if (cardFragment != null && cardFragment instanceof LandscapeCardFragment) {
            childFragmentManager.popBackStack();
            return true;
        }

        LandscapeOrganizerFragment organizerFragment = findLandscapeOrganizer();
        // A visible organizer may handle Back itself only while its result is observed. Otherwise,
        // or when it declines, its busy lock is released and it is hidden.
        if (organizerFragment != null && organizerFragment.isVisible()) {
            LiveData<LandscapeExtras> data = ViewModelProviders.of(organizerFragment)
                    .get(LandscapeOrganizerViewModel.class).getResultState();
            Utils.assertTrue(data.hasActiveObservers(), "No result observers active!");
            if (data.hasActiveObservers() && organizerFragment.onBackPressed()) {
                return true;
            }
            releaseBusy();
            hideLandscapeOrganizer();
            return true;
        }

        if (appController.handleBackPressed()) {
            return true;
        }

        if (permissionController.handleBack()) {
            return true;
        }

        // The exit ad needs the free edition, exit ads enabled, a portrait orientation or a
        // non-tablet device, and a launch count at or above the remote minimum or a debug build.
        // For example, launch count 3 with a minimum of 5 in a release build falls through to
        // false.
        int orientation = appController.getContext().getResources().getConfiguration().orientation;
        long minLaunchCount = Host.getInstance().getSettings().getLongValue("exit_ad_minimal_launch_count");
        if (HostModel.isFree() && HostPreferences.isExitAdEnabled()
                && (orientation == Configuration.ORIENTATION_PORTRAIT || !DeviceFlags.isTablet)
                && (HostPreferences.getLaunchCount() >= minLaunchCount || DebugFlags.enabled)) {
            exitAdController.openDialog();
            return true;
        }

        return false;
    }

    /**
     * Called after resume. It marks the fragment resumed and runs the menu action deferred by
     * deferActivityResult, then resets the -1 marker.
     */
    @Override
    public void refresh() {
        if (verboseLogging) {
            AppConfig.log("MainFragment.onPostResume()");
        }

        resumed = true;

        int requestCode = pendingRequestCode;
        if (requestCode != -1) {
            dispatchMenuItem(requestCode);
            pendingRequestCode = -1;
        }
    }

    /**
     * App is ready: sets listeners, controllers and handles the pending intent, activity results and alarm.
     */
    public void onAppReady() {
        AppConfig.verbose("MainFragment", "afterAppReady", new Object[0]);
        if (active) {
            return;
        }

        // A startup error shows an error dialog and returns before appReady is set, so pending
        // intents, results and alarms are not replayed here.
        if (appController.startupError != null) {
            Crashlytics.setString("preloadError", "" + appController.startupError.getId());
            Crashlytics.logException(new RuntimeException("App.preloadError reported"));
            ErrorDialogs.show(getActivity(), "app.preload " + appController.startupError.getMessage());
            return;
        }

        if (appReady) {
            throw new IllegalStateException("App already started");
        }
        appReady = true;

        // Busy locks taken before ready were only counted; the scene now receives them all at
        // once.
        int count = busyCount;
        if (count != 0) {
            appController.restoreNativeWindowCount(count);
        }

        intentController.onStart();

        updateWindowFlags();

        AlarmInitReceiver.a(getActivity());

        // First read of mainLocationInfo; later updates come from locationDeltaListener.
        mainLocationInfo = appController.getModel().getLocation().getMainInfo();

        // The launch count rises once per ready event and is reported as an analytics user
        // property; handleBackPressed compares it for the exit ad.
        long launchCount = HostPreferences.getLaunchCount() + 1L;
        HostPreferences.setLaunchCount(launchCount);
        RsSystemContext.getInstance().getAnalytics().setUserProperty("launch_count", "" + launchCount);
        Host.getInstance().eventLogger.logEvent("main_activity_launch");

        // The search controller exists from this point on.
        attachLandscapeListeners();
        menuController.start();

        notificationController = new NotificationController(getActivity());
        notificationController.start();

        idleTimer.start();

        exitAdController.start();

        appController.getStageHolder().stageView.onUserInteraction.add(resumeRefreshListener);

        if (AndroidUtils.isTv()) {
            appController.getStageHolder().stageView.setOnKeyListener(keyListener);
        }

        if (HostModel.isBillingSupported()) {
            billingController = new BillingController(this);
            billingController.start();
        }
        // If onStart already ran, restoreState was skipped there and runs now.
        if (started) {
            restoreState();
        }

        // Ready in the background: the scene pauses unless a busy lock is held. In the foreground,
        // billing resumes and any pending intent input is applied.
        if (backgroundState) {
            if (busyCount == 0) {
                onApplicationPause2();
            }
        } else {
            checkBilling();
        }

        refreshOptions();
        Options.getRead().onChange.add(optionsChangedListener);

        // The pending intent is replayed first; the guide controller starts only if that intent
        // was not handled.
        Intent intent = pendingIntent;
        boolean intentHandled;
        if (intent != null) {
            intentHandled = handleAppReadyIntent(intent);
            pendingIntent = null;
        } else {
            intentHandled = false;
        }

        GoogleGeoLocationMonitor geoLocationMonitor = (GoogleGeoLocationMonitor) Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
        if (!intentHandled) {
            guideController.start();
        }

        // Results that arrived before ready are replayed after the intent: first the activity
        // result with byActivityResult false, then the organizer result.
        PendingActivityResult activityResult = pendingActivityResult;
        if (activityResult != null) {
            handleActivityResult(activityResult.getRequestCode(), pendingActivityResult.getResultCode(), pendingActivityResult.getData(), false);
        }
        LandscapeExtras organizerResult = pendingOrganizerResult;
        if (organizerResult != null) {
            onOrganizerResult(organizerResult);
        }
        tutorialController.checkForUpdates();
        if (DebugFlags.enabled) {
            Task2 task = FilePurgeManager.getInstance().getTaskGroup();
            task.onStartSignal.add(runningTaskStartListener);
            task.onFinishSignal.add(runningTaskFinishListener);
        }

        // Location observers are attached on the thread controller; attachLocationObservers checks
        // active itself.
        appController.getThreadController().postTask(() -> {
            attachLocationObservers();
        });
        // A pending alarm is handled last, after the rest of the setup.
        AlarmInstance alarm = pendingAlarm;
        if (alarm != null) {
            alarmController.handleAlarmInstance(alarm);
            pendingAlarm = null;
        }
    }

    public AppUpdateController getTipController() {
        return tipController;
    }

    /**
     * @return true if the intent was handled
     */
    private boolean handleAppReadyIntent(Intent intent) {
        // Every intent is reported to the analytics tracker first. The first matching action then
        // wins: new-landscapes guide, a MAIN intent with the firebase-notification origin, alarm
        // trigger, wallpaper location permission, or VIEW with data.
        AppConfig.debug("MainFragment", "afterAppReadyHandleIntent: %s", intent);
        String action = intent.getAction();
        intent.getData();
        intentController.trackExternalLink(intent);
        if ("yo.activity.ACTION_NEW_LANDSCAPES".equals(action)) {
            showGuide();
            return true;
        }

        if ("android.intent.action.MAIN".equalsIgnoreCase(action)
                && Utils.equalsNullSafe((Object) intent.getStringExtra("origin"), (Object) "firebase-notification")) {
            settingsController.handleNotification(intent);
            return true;
        }

        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(action)) {
            alarmController.handleAlarmIntent2(intent);
            return true;
        }

        if ("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION".equals(action)) {
            requestWallpaperLocation();
            return true;
        }

        if ("android.intent.action.VIEW".equals(action) && intent.getData() != null) {
            return handleViewIntent(intent);
        }

        return false;
    }

    public PhotoDiscovery getActivityResultDispatcher() {
        return photoDiscovery;
    }

    public void openSubscription(int purchaseOrigin) {
        // Before ready the request is dropped with an error log, not queued.
        if (!appReady) {
            AppConfig.error("openSubscriptionActivity() was not called");
            return;
        }
        // Without the store's billing (HostModel.isBillingSupported) there is no billing
        // controller and no subscription to open.
        if (billingController == null) {
            AppConfig.log("MainFragment.openSubscription(), billing is not supported");
            return;
        }
        billingController.openSubscription(purchaseOrigin);
    }

    @Override
    public void handleIntent(Intent intent) {
        if (skipLifecycle) {
            return;
        }
        long t = System.currentTimeMillis();
        if (verboseLogging) {
            AppConfig.log("MainFragment.onNewIntent(), action=" + (intent != null ? intent.getAction() : null));
        }

        // The activity's intent is replaced, so later getIntent calls see this one.
        if (getActivity() != null) {
            getActivity().setIntent(intent);
        }

        // Unlike in onCreateView, the parsed input goes to pendingAppReadyInput, and checkBilling
        // applies it on the next resume once the app is ready. A parse failure still stores the
        // input.
        ActivityIntentInput appInput = new ActivityIntentInput();
        try {
            appInput.parseIntent(intent);
        } catch (ActivityInputException e) {
            Toast.makeText(getActivity(), LocaleManager.translate("Landscape load error"), Toast.LENGTH_SHORT).show();
        }
        pendingAppReadyInput = appInput;

        handleIntent2(intent);

        long t2 = System.currentTimeMillis();
        if (verboseLogging) {
            AppConfig.log("MainFragment.onCreateView(), ms=" + (t2 - t));
        }
    }

    /**
     * Creates a task that imports a landscape from the {@link Uri} and selects it in preview mode
     */
    private Function0<Task2> createLandscapeImportTask(Uri contentUri) {
        // The task is created only when showTask invokes the factory on the thread controller. On
        // finish, errors are logged and cancelled or torn-down cases are ignored; otherwise the
        // imported result URI replaces any running landscape select.
        return () -> {
            LandscapeImportTask task = new LandscapeImportTask(contentUri);
            task.onFinishSignal.add(e -> {
                if (task.getError() != null) {
                    AppConfig.error("landscape import error");
                    return;
                }
                if (task.isCancelled()) {
                    return;
                }
                if (isActive()) {
                    return;
                }
                Uri homeUri = task.getResultUri();
                YoStage yoStage = appController.getStageHolder().canvas.yoStage;
                Task2 loadTask = landscapeLoadTask;
                if (loadTask != null && loadTask.isRunning()) {
                    landscapeLoadTask.cancel();
                }
                landscapeLoadTask = new YoStageLandscapeSelectTask(yoStage, homeUri.toString());
                appController.getLandscapeController().getTaskQueue().add(landscapeLoadTask, true);
            });
            return task;
        };
    }

    /**
     * Builds the task on the GL thread and runs it in the scene's queue there.
     */
    private void showTask(Function0<Task2> taskFactory, boolean animate) {
        appController.getThreadController().postTask(() -> {
            appController.getLandscapeController().getTaskQueue().add(taskFactory.invoke(), animate);
        });
    }

    /**
     * Runs the menu action now if resumed; otherwise refresh() runs it later, and only the last
     * deferred code survives.
     */
    private void deferActivityResult(int requestCode, Intent data) {
        if (!resumed) {
            pendingRequestCode = requestCode;
            return;
        }

        dispatchMenuItem(requestCode);
    }

    /**
     * Imports a landscape from the {@link Uri}, asking for storage permission first where required
     */
    private void importLandscape(Uri homeUri) {
        LandscapeStorage landscapeStorage = Host.getInstance().getModel().getLandscapeManager();

        // Without scoped storage, or with landscape storage already usable, the import starts at
        // once.
        if (!AppConfig.useScopedStorage || landscapeStorage.isAvailable()) {
            showTask(createLandscapeImportTask(homeUri), true);
            return;
        }

        // Otherwise the storage wizard runs. On OK, landscapes that need moving are moved first
        // behind the please-wait view, and the import starts once the move finishes, unless the
        // fragment was destroyed. Any other result drops the import.
        StoragePermissionWizard dialog = new StoragePermissionWizard(this, photoDiscovery);
        dialog.resultSignal.addOnce(result -> {
            if (result != StoragePermissionWizard.StoragePermissionResult.OK) {
                return;
            }

            if (MoveLandscapesToPermittedStorageTask.shouldMoveLandscapes(getActivity())) {
                showPleaseWait();
                Task2 task = new MoveLandscapesToPermittedStorageTask();
                task.onFinishSignal.addOnce(e -> {
                    hideProgress();
                    if (active) {
                        return;
                    }
                    showTask(createLandscapeImportTask(homeUri), true);
                });
                task.start();
                return;
            }

            showTask(createLandscapeImportTask(homeUri), true);
        });

        dialog.start(StoragePermissionWizard.StoragePermissionMode.SAVE_LANDSCAPE);
    }

    public void applyHomeSearchResult(Intent data) {
        String homeId;
        boolean initialSearch;
        // Reads the chosen home id and whether this was the first home search; null data counts as
        // nothing chosen.
        if (data != null) {
            homeId = data.getStringExtra("extraLocationId");
            initialSearch = data.getBooleanExtra("initialHomeSearch", false);
        } else {
            homeId = null;
            initialSearch = false;
        }

        // The first search is logged with found set to true or false. A found home gets the same
        // village landscape id that selectLocation assigns.
        if (initialSearch) {
            Bundle event = new Bundle();
            event.putString("found", Boolean.toString(homeId != null));
            RsSystemContext.getInstance().getAnalytics().logEvent("initial_home_search", event);
            if (homeId != null) {
                LocationInfoCollection.geti().get(homeId).setLandscapeId("com.yowindow.village");
            }
        }

        // A found id becomes the fixed home, #home is selected and geo location is turned off;
        // then the manager applies the change.
        if (homeId != null) {
            LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
            locationManager.selectLocation("#home", true);
            locationManager.setFixedHomeId(homeId);
            locationManager.setGeoLocationEnabled(false);
            locationManager.apply();
        }
        updateSystemUi();
    }

    /**
     * Open ValdeRo with the photo
     */
    private void openFileUri(Uri uri) {
        // landscapeListener releases this busy lock when request 22 returns. Saved ValdeRo
        // parameters are passed along when preferences hold any.
        acquireBusy();

        Bundle params = new ValdeRoPreferences().load();
        Intent intent = new Intent(getActivity(), ValdeRoActivity.class);
        intent.setAction("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(uri);
        if (params != null) {
            intent.putExtra("extra_params", params);
        }
        intent.putExtra("param_remove_source", false);
        photoDiscovery.startActivityForResult(22, this, intent);
    }

    private void openLocationProperties(NavigationEvent event) {
        if (verboseLogging) {
            AppConfig.log("openActivity()");
        }

        acquireBusy();

        // Only request code 9 starts the location weather settings activity, carrying the event's
        // extras, as request 21.
        if (event.requestCode == 9) {
            Intent intent = new Intent(getActivity(), LocationWeatherSettingsActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putAll(event.extras);
            intent.putExtras(bundle);
            photoDiscovery.startActivityForResult(21, this, intent);
        }
    }

    private void dispatchMenuItem(int requestCode) {
        // Maps a menu action code to an action: 9 update session or dialog, 10 rating, 1
        // subscription, 5 exit, 8 consent controller, 7 live wallpaper picker, 6 dream settings
        // when they resolve. Any other code, such as 0 (Activity.RESULT_CANCELED), shows an
        // interstitial.
        if (requestCode == 9) {
            if (Build.VERSION.SDK_INT >= 21) {
                tipController.startUpdateSession(0, result -> openWebsite());
            } else {
                tipController.showUpdateDialog();
            }
            return;
        }
        if (requestCode == 10) {
            Bundle bundle = new Bundle();
            bundle.putString("name", "settings");
            RsSystemContext.getInstance().getAnalytics().logEvent("rate_app", bundle);

            HostPreferences.markRated();
            // rate_app is logged and the app is marked rated before either branch. With
            // five_star_trick off the store page opens; otherwise the rating dialog shows.
            if (!Host.getInstance().getSettings().getBooleanValue("five_star_trick")) {
                openWebsite();
                return;
            }

            getHomeController().show();
        } else if (requestCode == 1) {
            openSubscriptionFlow(0);
        } else if (requestCode == 5) {
            exitController.open();
        } else if (requestCode == 8) {
            // The advanced settings' "advertising" item: the ads consent (GDPR) controller, when
            // the app has one.
            StubController gdprController = appController.getGdprController();
            if (gdprController != null) {
                gdprController.start();
            }
        } else if (requestCode == 7) {
            openLiveWallpaperPicker();
        } else if (requestCode == 6) {
            Intent intent = new Intent("android.settings.DREAM_SETTINGS");
            if (AndroidUtils.canResolve(getActivity(), intent)) {
                openDreamSettings();
            }
        } else {
            showInterstitial();
        }
    }

    /**
     * Open a picture in ValdeRo, asking for storage permission for file uris
     */
    private void openFileUri2(Uri uri) {
        // Only file URIs without storage access need the write permission. results[0] is the grant
        // result, and 0 is PackageManager.PERMISSION_GRANTED. Other URIs open directly.
        if (uri.getScheme() != null && uri.getScheme().startsWith("file") && !StoragePermissions.hasAccess(getActivity(), uri)) {
            requestWriteStoragePermission(new PermissionCallback() {
                @Override
                public void onResult(int[] results) {
                    if (results[0] != 0) {
                        // storage not allowed
                        return;
                    }
                    openFileUri(uri);
                }
            });
            return;
        }
        openFileUri(uri);
    }

    /**
     * Returns null when StringDecoder.decode throws IOException.
     */
    private String decodeStoredValue(String value) {
        try {
            byte[] dataBytes = StringDecoder.decode(value);
            xorBytes(dataBytes);
            return new String(dataBytes);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The organizer is hidden even before ready, and a modified result also removes the fragment
     * so the next open builds a new one. Before ready the result waits in pendingOrganizerResult.
     * Otherwise the busy lock from openLandscapeOrganizer is released and the result is written
     * into an intent for onLandscapeOrganizerFinish.
     */
    private void onOrganizerResult(LandscapeExtras result) {
        hideLandscapeOrganizer();
        if (result.modified) {
            removeLandscapeOrganizer();
        }
        if (!isAppReady()) {
            pendingOrganizerResult = result;
            return;
        }
        if (appReady) {
            releaseBusy();
        }
        Intent intent = new Intent();
        result.writeToIntent(intent);
        onLandscapeOrganizerFinish(result.resultCode, intent);
        pendingOrganizerResult = null;
    }

    /**
     * Result of the weather settings activity
     */
    private void handleIntent2Helper(Intent intent) {
        // No data means the weather settings activity returned nothing to apply. Otherwise
        // locations are reapplied, the system UI is refreshed and an interstitial is offered.
        if (intent == null) {
            return;
        }

        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        lm.invalidate();
        lm.apply();
        updateSystemUi();
        showInterstitial();
    }

    /**
     * The base flags are layout-fullscreen plus fullscreen when the fullscreen preference is on,
     * and 0 otherwise; immersiveMode adds the immersive and hide-navigation flags. For example,
     * preference on with immersiveMode true gives all five flags, and preference off with
     * immersiveMode false gives 0.
     */
    @TargetApi(19)
    private void applySystemUiFlags(boolean immersiveMode) {
        int options;
        if (HostPreferences.isFullScreen()) {
            options = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            options = 0;
        }
        int flags = immersiveMode ? options
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : options;
        contentLayout.setSystemUiVisibility(flags);
    }

    /**
     * @param outState extras for organizer
     */
    private void hideOrganizerFragment(Bundle outState) {
        // Shows the existing organizer with the open transition (4097 is
        // FragmentTransaction.TRANSIT_FRAGMENT_OPEN), first loading new arguments into its view
        // model when given. It expects an organizer in the container; restoreState passes null
        // arguments.
        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentById(R.id.landscape_organizer_container);
        if (outState != null) {
            ViewModelProviders.of(f).get(LandscapeOrganizerViewModel.class).loadArgs(outState);
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.show(f);
        transaction.setTransition(4097);
        transaction.commit();
    }

    /**
     * Result from ValdeRo activity
     */
    private void onPhotoLandscapeResult(int resultCode, Intent data) {
        // Only an OK result with data counts. The photo-landscape flag and analytics property are
        // then set, and returned ValdeRo parameters are saved for the next openFileUri.
        if (data == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        HostPreferences.notifyPhotoLandscapeMade();
        RsSystemContext.getInstance().getAnalytics().setUserProperty("photo_landscape_made", "true");
        if (data.hasExtra("extra_params")) {
            Bundle bundle = data.getBundleExtra("extra_params");
            new ValdeRoPreferences().save(bundle);
        }
        String landscapeUri = data.getDataString();
        // An updated landscape removes the cached organizer fragment and reloads the landscape
        // from the returned data URI on the thread controller.
        if (data.getBooleanExtra("param_landscape_updated", false)) {
            removeLandscapeOrganizer();
            appController.getThreadController().postTask(() -> {
                if (isActive()) {
                    return;
                }
                YoStage yoStage = appController.getStageHolder().canvas.yoStage;
                Task2 task = landscapeLoadTask;
                if (task != null && task.isRunning()) {
                    landscapeLoadTask.cancel();
                }
                landscapeLoadTask = new YoStageLandscapeSelectTask(yoStage, landscapeUri);
                appController.getLandscapeController().getTaskQueue().add(landscapeLoadTask, true);
            });
        }
    }

    /**
     * Both observers are tied to this fragment's lifecycle. observeOrganizerViewModel removes them
     * again, and hideLandscapeOrganizer removes the result observer.
     */
    private void observeOrganizer(Fragment f) {
        LandscapeOrganizerViewModel vm = ViewModelProviders.of(f).get(LandscapeOrganizerViewModel.class);
        vm.getResultState().observe(this, landscapeOrganizerListener);
        vm.getDisposeTimeout().observe(this, landscapeVisibilityListener);
    }

    public void selectLocation(String selectedId, boolean isHomeSelected, boolean isChanged) {
        showInterstitial();

        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        // Nothing selected and not home: only pending changes are applied.
        if (TextUtils.isEmpty(selectedId) && !isHomeSelected) {
            if (isChanged) {
                locationManager.apply();
            }
            return;
        }

        // For example, a selectedId equal to the fixed home with geo location off becomes #home,
        // so the fixed home is selected as home. A non-home id missing from LocationInfoCollection
        // throws.
        String fixedHome = locationManager.getFixedHomeId();
        String locationId = isHomeSelected ? "#home" : selectedId;
        if (locationId.equals(fixedHome) && !locationManager.isGeoLocationEnabled()) {
            // the fixed home is selected as a location
            locationId = "#home";
        }
        if (locationId != null && !"#home".equals(locationId) && LocationInfoCollection.geti().get(locationId) == null) {
            throw new RuntimeException("LocationInfo not found, selectedId=" + locationId);
        }

        if (locationId == null) {
            locationId = locationManager.getSelectedId();
        }

        // While the search controller is open, a picked id also becomes the fixed home, and its
        // city gets the village landscape.
        if (landscapeOrganizer.isOpen() && selectedId != null) {
            String id = locationManager.resolveCityId(locationId);
            LocationInfo info = LocationInfoCollection.geti().get(id);
            info.setLandscapeId("com.yowindow.village");
            info.apply();
            locationManager.setFixedHomeId(selectedId);
        }
        // An empty id falls back to the most recent location; when there is none, only an error is
        // logged.
        if (!TextUtils.isEmpty(locationId)) {
            locationManager.selectLocation(locationId, "#home".equals(locationId));
        } else {
            String recentLocation = locationManager.getRecentLocation();
            if (recentLocation != null) {
                locationManager.selectLocation(recentLocation);
            } else {
                AppConfig.error("AppViewController.onLocationOrganizerFinish(), man.ids.size() == 0");
            }
        }
        // The manager applies the selection, then the scene syncs to it.
        locationManager.apply();
        appController.syncLocation(true);
    }

    /**
     * API 19+ uses view system UI flags; older versions toggle the window fullscreen flag instead.
     */
    private void applySystemUiVisibility(boolean immersiveMode) {
        if (Build.VERSION.SDK_INT >= 19) {
            applySystemUiFlags(immersiveMode);
            return;
        }

        if (immersiveMode) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Forward the activity result to all interested modules.
     *
     * @param byActivityResult called from {@link #onActivityResult(int, int, Intent)}
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data, boolean byActivityResult) {
        if (verboseLogging) {
            AppConfig.log(String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));
        }
        // Results are dropped with an error log when the scene has no thread controller.
        if (appController.getThreadController() == null) {
            AppConfig.error("glThreadController is null, skipped");
            return;
        }

        // The dispatcher gets the first chance; if it does not claim request 18, that request goes
        // to the app update controller.
        PhotoDiscovery dispatcher = photoDiscovery;
        if (dispatcher != null && dispatcher.dispatch(requestCode, resultCode, data, byActivityResult)) {
            return;
        }

        if (requestCode == 18) {
            tipController.onUpdateComplete(resultCode);
        }
    }

    /**
     * Generic runtime permission request using request code 2.
     */
    @TargetApi(23)
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        permissionRequester.requestPermissions(2, permissions, callback);
    }

    public void openSubscriptionFlow(int purchaseOrigin) {
        openSubscription(purchaseOrigin);
    }

    /**
     * Shows the launch error and finishes the activity on confirmation
     */
    private void showLaunchError(Exception e) {
        // The OK button finishes the activity, since onCreateView returned before creating the
        // scene.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(e.getMessage() + "\nProbably your Android software was modified");
        builder.setTitle("YoWindow cannot be launched");
        builder.setPositiveButton("OK", (dialogInterface, i) -> getActivity().finish());
        builder.create().show();
    }

    private void xorBytes(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        int len = bytes.length;
        String s = "Add your photo to YoWindow";
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i % s.length());
            byte b = (byte) (bytes[i] ^ ch);
            buffer.append(b);
        }
    }

    /**
     * Intent that opens {@link LocationSearchActivity}.
     *
     * @return null if server url is null
     */
    public static Intent createLocationSearchIntent(Context context, String searchQuery, boolean showRecents) {
        Intent intent = new Intent(context, LocationSearchActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, searchQuery);
        // The server URL is checked after the intent is built. A null URL gives a warning and a
        // null intent, which callers must handle.
        String serverUrl = YoServer.geti().locationServerUrl;
        if (serverUrl == null) {
            AppConfig.warn("locationServerUrl is null, skipped");
            return null;
        }
        intent.putExtra("extraServerUrl", serverUrl);
        intent.putExtra("extraLanguage", LocaleManager.languageOf(LocaleManager.getLocale()));
        intent.putExtra("extra_show_recents", showRecents);
        return intent;
    }

    /**
     * Stores the callback for onLandscapeOrganizerFinish and passes the selected landscape id,
     * resolved from the selected location, plus any extras. Inline mode shows the child fragment;
     * otherwise LandscapeOrganizerActivity starts with a one-shot result listener. Both paths take
     * one busy lock, released by onOrganizerResult or by that listener.
     */
    public void openLandscapeOrganizer(Bundle extras, IntentCallback callback) {
        Intent data = new Intent();
        Bundle args = new Bundle();
        landscapeOrganizerCallback = callback;
        RsSystemContext.getInstance().getAnalytics().logEvent("open_landscape_organizer", new Bundle());
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        args.putString("selectedLandscapeId", Host.getInstance().getAppState().resolveLandscapeId(locationManager.getSelectedId()));
        if (extras != null) {
            args.putAll(extras);
        }
        if (inlineOrganizerEnabled) {
            acquireBusy();
            showLandscapeOrganizer(args);
            return;
        }
        data.putExtras(args);
        data.setClass(getActivity(), LandscapeOrganizerActivity.class);
        acquireBusy();
        photoDiscovery.onResult.addOnce(poll -> {
            onLandscapeOrganizerFinish(poll.resultCode, poll.data);
            if ((Boolean) poll.args[0]) {
                releaseBusy();
            }
        });
        photoDiscovery.startActivity(this, data);
    }

    private void showLandscapeOrganizer(Bundle extras) {
        boolean dirty = false;
        AppConfig.verbose("MainFragment", "showLandscapeOrganizer", new Object[0]);

        FirebaseAnalytics analytics = RsSystemContext.getInstance().getAnalytics();
        FragmentActivity activity = getActivity();
        analytics.setCurrentScreen(activity, "Landscape Organizer", null);
        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentById(R.id.landscape_organizer_container);

        // An existing organizer whose view model reports changed arguments is removed and rebuilt;
        // otherwise it is reused and shown again.
        if (f != null) {
            LandscapeOrganizerParams params = LandscapeOrganizerParams.fromBundle(extras);
            dirty = ViewModelProviders.of(f).get(LandscapeOrganizerViewModel.class).isArgsChanged(params);
        }
        if (dirty && f != null) {
            removeLandscapeOrganizer();
            f = null;
        }

        // A new organizer is observed from its onCreated signal, once its view model can be
        // reached, and added with the open transition.
        if (f == null) {
            LandscapeOrganizerFragment organizer = new LandscapeOrganizerFragment();
            organizer.setArguments(extras);
            organizer.onCreated.add(f1 -> {
                observeOrganizer(f1);
            });
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setTransition(4097);
            transaction.add(R.id.landscape_organizer_container, organizer);
            transaction.commit();
            return;
        }
        observeOrganizer(f);
        hideOrganizerFragment(extras);
    }

    public void onLandscapeOrganizerFinish(int resultCode, Intent data) {
        // The caller's callback runs first and only once, even for a null result.
        IntentCallback callback = landscapeOrganizerCallback;
        if (callback != null) {
            callback.onResult(data);
            landscapeOrganizerCallback = null;
        }

        if (data == null) {
            return;
        }
        // Result code 11 opens the subscription flow with origin 1 instead of applying a
        // landscape.
        if (resultCode == 11) {
            openSubscriptionFlow(1);
            return;
        }
        String landscapeId = data.getStringExtra("selectedLandscapeId");
        boolean modified = data.getBooleanExtra("extra_landscape_modified", false);
        AppConfig.debug("MainFragment", "onLandscapeOrganizerFinish: selectedLandscapeId=%s", landscapeId);

        boolean unlocked = data.getBooleanExtra("extra_landscape_unlocked", false);
        String landscapeName = data.getStringExtra("extra_landscape_name");
        Location location = getAppController().getModel().getLocation();
        LocationManager locationManager = location.getLocationManager();
        // The geo choice counts only when the main location is the geo location. Then the city
        // gets #global and the geo info holds the landscape; otherwise the city holds it directly.
        boolean geoSelected = location.isMainGeoLocation() ? data.getBooleanExtra("extra_select_to_geo_location", false)
                : false;
        if (landscapeId == null) {
            landscapeId = Host.getInstance().getAppState().resolveLandscapeId(location.getMainId());
        }

        String locationId = locationManager.resolveCityId(location.getMainId());
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        if (geoSelected) {
            GeoLocationInfo gli = locationManager.getGeoLocationInfo();
            info.setLandscapeId("#global");
            gli.setLandscape(landscapeId);
        } else {
            info.setLandscapeId(landscapeId);
        }
        info.apply();
        locationManager.invalidate();
        locationManager.apply();

        if (landscapeId != null) {
            // #random resolves to the random landscape's current id. isCached is computed here,
            // before the task is posted.
            String hostLandscapeId = "#random".equals(landscapeId) ? Host.getInstance().getAppState().getRandomLandscape().getCurrentId() : landscapeId;

            HostPreferences.incrementLandscapeSelectionCount();
            boolean isCached = yo.lib.gl.stage.landscape.LandscapeInfoCollection.geti().get(hostLandscapeId) != null;
            appController.getThreadController().postTask(() -> {
                if (active) {
                    return;
                }
                // On the thread controller, nothing happens when the stage already shows that
                // landscape and it was not modified. force is true on tablets or when the
                // landscape info is not cached.
                if (Utils.equalsNullSafe((Object) appController.getStageHolder().canvas.yoStage.getLandscape().info.getId(), (Object) hostLandscapeId) && !modified) {
                    return;
                }

                boolean force = DeviceFlags.isTablet || !isCached;
                // The App selects a landscape on the main thread.
                RsSystemContext.getInstance().dispatcher.post(() -> {
                    if (!active) appController.selectLandscape(hostLandscapeId, force);
                    return null;
                });
            });
        }
        // An unlock shows a toast instead of the interstitial.
        if (unlocked) {
            Toast.makeText(getActivity(), LocaleManager.format("Landscape \"{0}\" unlocked.", landscapeName), Toast.LENGTH_LONG).show();
        } else {
            showInterstitial();
        }
    }

    /**
     * Write storage requests use request code 3, separate from the code 2 used by
     * requestPermissions.
     */
    @TargetApi(23)
    public void requestWriteStoragePermission(PermissionCallback callback) {
        permissionRequester.requestPermissions(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, callback);
    }

    /**
     * Listener type for PhotoDiscovery result events, used by the request-code bindings in
     * onCreateView.
     */
    public interface ResultListener extends Listener<PhotoDiscovery.ResultEvent> {
    }

    /**
     * Snapshot of an activity result taken before appReady and replayed by onAppReady.
     */
    public class PendingActivityResult {
        private int requestCode;
        private int resultCode;
        private Intent data;

        public PendingActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public Intent getData() {
            return data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }
    }
}
