/*
 * Runs a location search panel inside a fragment: it inflates or receives a LocationSearchView,
 * binds its signals to the listener fields below, and fills it with a home item, recent locations
 * and an optional ad slot. Typed text is debounced through a Handler into a JSON suggestion
 * download, and a picked suggestion may first need its location info downloaded before
 * selectLocationAndClose closes the panel and dispatches a LocationSelectedEvent. Home detection
 * dispatches permission requests on permissionRequests and runs a GeoLocationRequestTask whose
 * result rewrites list item 0. Shared flags such as isShown, isAnimating, isSearchingHome and
 * isIpLocationMode gate most handlers; openSearch or openWithView must run before close, and
 * destroy ends every task and signal.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.util.StringUtil;
import rs.lib.util.Utils;
import app.core.AppConfig;
import app.core.AppException;
import app.core.DeviceFlags;
import app.core.RsSystemContext;
import app.core.android.util.DeviceUtil;
import app.core.android.util.DisplayUtils;
import app.core.platform.util.PermissionUtil;
import app.core.util.ListUtil;
import support.core.DebugFlags;
import support.core.Logger;
import app.event.Event;
import app.event.Listener;
import task.TaskEvent;
import s.a.i0.time.DateUtils;
import app.i18n.LocaleManager;
import app.json.JsonDownloadTask;
import app.signal.Signal;

import app.core2.PhotoDiscovery;
import app.core2.PermissionCallback;
import uikit.widget.anim.search.SearchAnimator;

import yo.activity.BackStackController;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.Host;
import yo.host.Permissions;
import yo.host.location.GeoLocationRequestTask;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.host.settings.UiSettings2;
import yo.host.ui.location.organizer.request.NavigationEvent;
import yo.host.ui.location.organizer.request.PermissionRequest;
import yo.host.ui.location.organizer.ticker.WeatherLoader;
import yo.host.ui.location.organizer.view.AdItem;
import yo.host.ui.location.organizer.view.ListItem;
import yo.host.ui.location.organizer.view.LocationItem;
import yo.host.ui.location.organizer.view.LocationSearchView;
import yo.host.ui.location.organizer.weatherload.WeatherItem;
import yo.host.ui.location.organizer.weatherload.WeatherLoadController;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;

public class LocationSearchController {
    /**
     * Result of closing the panel. locationId is null when the panel closed without a pick, and
     * hasChanges copies locationsChanged, which favourite toggles, recent removals and a granted
     * IP-mode permission set.
     */
    public static class LocationSelectedEvent extends Event {
        public final boolean hasChanges;
        public final boolean isHome;
        public final String locationId;

        public LocationSelectedEvent(String locationId, boolean isHome, boolean hasChanges) {
            super(Event.Companion.getChange());
            this.isHome = isHome;
            this.locationId = locationId;
            this.hasChanges = hasChanges;
        }
    }

    // Delayed search; set cancelled to skip it when the text changes again
    private class SearchRunnable implements Runnable {
        /**
         * Set by the text listener, onFullSearch and cancelSearch. The Handler keeps the posted
         * runnable, so a cancelled one still runs but does nothing.
         */
        public boolean cancelled;

        private SearchRunnable() {
        }

        @Override
        public void run() {
            if (!this.cancelled) {
                // Reads pendingSearchText when the runnable runs, not when it was posted;
                // search(null) only cancels the current task and returns.
                LocationSearchController.this.search(LocationSearchController.this.pendingSearchText);
            }
        }
    }

    /**
     * Computed by updateGeoLocationState: true when tracking is off outside IP mode, or when
     * tracking is on but permission or location services are missing. createHomeItem shows its
     * action button from it.
     */
    private boolean geoLocationOff;
    /**
     * At most one geolocation request runs; requestGeoLocation asserts this field is null and
     * cancelGeoRequest clears it.
     */
    private GeoLocationRequestTask geoRequestTask;
    /**
     * The last failed task event and its error; restoreState retries that task when the user asks
     * for a retry.
     */
    private TaskEvent lastLoadTask;
    private AppException lastError;
    /**
     * Configuration orientation value, where 2 is landscape and 1 is portrait;
     * onConfigurationChanged compares against it to detect a rotation.
     */
    private int lastOrientation;
    private final LocationManager locationManager;
    /**
     * Reset on each open and passed out as hasChanges in every LocationSelectedEvent.
     */
    private boolean locationsChanged;
    /**
     * What back and outside taps select; a null id makes selectLocationAndClose close at once
     * without choosing a location.
     */
    private String selectedLocationId;
    private boolean selectedIsHome;
    private SearchAnimator animator;
    /**
     * True from open until the show animation ends and from close until the hide finishes; open,
     * close, outside taps and voice search are ignored while it is set.
     */
    private boolean isAnimating;
    /**
     * Survives instance-state saving; when true, a successful full-search result becomes the fixed
     * home and the panel stays open.
     */
    private boolean isHomeSearchStarted;
    /**
     * Set by openSearch(ip); in this mode the list holds only the IP-derived location and any
     * selection is reported as home.
     */
    private boolean isIpLocationMode = false;
    /**
     * Entered by showNoPermissionState; while set, a chosen location becomes the fixed home, and
     * back leaves this mode instead of closing.
     */
    private boolean isSearchingHome;
    private boolean isShown;
    private boolean isTrackingEnabled;
    private Fragment fragment;
    /**
     * The suggestion whose location info is downloading; onInfoLoadFinishListener reads it once
     * the download ends.
     */
    private LocationItem pendingSuggestion;
    private String pendingSearchText;
    /**
     * Carries PermissionRequest objects; whoever listens performs the system request and calls the
     * callback with the result codes.
     */
    public Signal permissionRequests = new Signal<>();
    /**
     * Receives NavigationEvents asking to open the details of a location.
     */
    public Signal detailsRequests = new Signal<>();
    private Handler handler = new Handler();
    private View anchorView;
    private JsonDownloadTask searchTask;
    private LocationInfoDownloadTask infoLoadTask;
    /**
     * Filled by getGlobalVisibleRect in the touch listener just before isOutsideTap reads its
     * bottom edge.
     */
    private Rect visibleRect = new Rect();
    private LocationSearchView searchView;
    /**
     * Debounce delay in milliseconds between the last keystroke and the server search.
     */
    private long searchDelayMs = 500;
    private SearchRunnable searchRunnable;
    private boolean showWeather = true;
    /**
     * Set by setPhotoDiscovery; voice search, full search and the settings screen are all launched
     * through it.
     */
    private PhotoDiscovery activityLauncher;
    /**
     * Saved to UiSettings2 on close and read back on open, so the keyboard state carries over
     * between openings.
     */
    private boolean keyboardVisible = true;
    private BackStackController resultListener;
    /**
     * True only while setSearchText runs, so the text listener posts the search without the
     * debounce delay.
     */
    private boolean isSettingText;
    /**
     * Caller-set switch that strips weather, clocks and icons from the list; showWeather is
     * derived from it and a stored setting.
     */
    private boolean isWeatherHidden;
    /**
     * Per-location weather store; its changeSignal delivers a location id when that location's
     * weather finishes loading.
     */
    private WeatherLoadController weatherCache;
    private final WeatherLoader weatherLoader;
    /**
     * Last parsed server suggestions; search shows the progress state only when this is null or
     * empty, otherwise the old suggestions stay visible while loading.
     */
    private List<ListItem> suggestions;
    public Signal showFinishedSignal = new Signal<>();
    public Signal animationSignal = new Signal<>();
    public Signal selectionSignal = new Signal<>();
    /**
     * Installed on the anchor container to close the panel when the user touches outside it.
     */
    private View.OnTouchListener outsideTouchListener = new View.OnTouchListener() {
        private boolean isOutsideTap(MotionEvent ev) {
            // Below API 29 any touch under the panel's bottom edge counts as outside. Otherwise
            // touches within 48dp of the left or right screen edge are excluded: on a 1080px-wide
            // screen at density 3 the margin is 144px, so only x between 144 and 936 below the
            // panel counts.
            if (Build.VERSION.SDK_INT < 29 && ev.getRawY() > ((float) LocationSearchController.this.visibleRect.bottom)) {
                return true;
            }
            boolean locked;
            int margin = DisplayUtils.dpToPx(LocationSearchController.this.fragment.getContext(), 48);
            Point size = DeviceUtil.getScreenSize(LocationSearchController.this.fragment.getContext());
            if (ev.getRawX() < ((float) margin) || ev.getRawX() > ((float) (size.x - margin))) {
                locked = true;
            } else {
                locked = false;
            }
            if (ev.getRawY() <= ((float) LocationSearchController.this.visibleRect.bottom) || locked) {
                return false;
            }
            return true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // getGlobalVisibleRect both tests visibility and refreshes visibleRect; while
            // animating or hidden, touches pass through unhandled.
            if (LocationSearchController.this.isAnimating || !LocationSearchController.this.isShown() || !LocationSearchController.this.searchView.getGlobalVisibleRect(LocationSearchController.this.visibleRect)) {
                return false;
            }
            // Action 0 is ACTION_DOWN; only the first touch of a gesture is judged.
            if (ev.getAction() != 0) {
                return false;
            }
            // The orientation is stored here as well, so onConfigurationChanged compares against
            // the latest value seen.
            LocationSearchController.this.lastOrientation = LocationSearchController.this.fragment.getResources().getConfiguration().orientation;
            boolean isLandscape = LocationSearchController.this.lastOrientation == 2;
            // In landscape on tablets, and on low-RAM devices, any down touch that reaches the
            // anchor closes the panel wherever it lands.
            if (isOutsideTap(ev) || ((DeviceFlags.isTablet && isLandscape) || DeviceFlags.isLowRam)) {
                // Closes with the current selection; returning true consumes the touch so it does
                // not reach views below.
                LocationSearchController.this.selectLocationAndClose(LocationSearchController.this.selectedLocationId, LocationSearchController.this.selectedIsHome);
                return true;
            }
            return false;
        }
    };
    /**
     * Same logic as onBackPressed, minus the isShown check, for the panel's own back button.
     */
    private Listener<Object> onBackClickListener = new Listener<Object>() {
        @Override
        public void onEvent(Object e) {
            if (LocationSearchController.this.isSearchingHome) {
                LocationSearchController.this.leaveHomeMode();
            } else {
                LocationSearchController.this.selectLocationAndClose(LocationSearchController.this.selectedLocationId, LocationSearchController.this.selectedIsHome);
            }
        }
    };
    /**
     * Routes each text change by length. Outside home mode: empty text restores the full list,
     * text shorter than the minimum ("Lo", minimum 3) filters the local list, and longer text
     * ("Lon") clears the list and schedules a server search. In home mode, short or empty text
     * only resets the search.
     */
    private Listener<String> onSearchTextListener = new Listener<String>() {
        @Override
        public void onEvent(String text) {
            if (!TextUtils.isEmpty(text)) {
                text = text.trim();
            }
            LocationSearchController.this.log("onSearchTextChanged: %s", text);
            // Clearing the pending text and cancelling the previous runnable first means a search
            // queued for an earlier keystroke does nothing.
            LocationSearchController.this.pendingSearchText = null;
            if (LocationSearchController.this.searchRunnable != null) {
                LocationSearchController.this.searchRunnable.cancelled = true;
            }
            int minLength = LocationSearchController.getMinSearchLength(text);
            if (text.length() == 0 && !LocationSearchController.this.isSearchingHome) {
                LocationSearchController.this.refreshList();
            } else if (text.length() < minLength && !LocationSearchController.this.isSearchingHome) {
                LocationSearchController.this.resetSearch();
                LocationSearchController.this.filterSuggestions(text);
            } else if (text.length() >= minLength || !LocationSearchController.this.isSearchingHome) {
                LocationSearchController.this.clearSuggestions();
                LocationSearchController.this.pendingSearchText = text;
                LocationSearchController.this.searchRunnable = LocationSearchController.this.new SearchRunnable();
                // Text set from code (e.g. voice input) is searched at once
                if (LocationSearchController.this.isSettingText) {
                    LocationSearchController.this.handler.post(LocationSearchController.this.searchRunnable);
                } else {
                    LocationSearchController.this.handler.postDelayed(LocationSearchController.this.searchRunnable, LocationSearchController.this.searchDelayMs);
                }
            } else {
                LocationSearchController.this.resetSearch();
            }
        }
    };
    /**
     * Registers a one-shot result handler before launching speech recognition, so the result is
     * not missed.
     */
    private Listener<Event> onVoiceSearchListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            if (LocationSearchController.this.isAnimating) {
                return;
            }

            Intent intent = DeviceUtil.createSpeechIntent();
            LocationSearchController.this.activityLauncher.onResult.addOnce(activityResult -> {
                if (!activityResult.success) {
                    return;
                }
                // This is the standard RecognizerIntent results extra; only the first, best-ranked
                // phrase is used.
                List<String> result = activityResult.data.getStringArrayListExtra("android.speech.extra.RESULTS");
                if (result == null || result.isEmpty()) {
                    return;
                }
                String title = (String) result.get(0);
                // setSearchText fires the text listener with isSettingText set, so the spoken
                // phrase is searched at once.
                LocationSearchController.this.setSearchText(title);
            });
            LocationSearchController.this.activityLauncher.startActivity(LocationSearchController.this.fragment, intent);
        }
    };

    private Listener<Event> onRestoreListener = (v) -> restoreState();

    /**
     * A running geolocation request is cancelled first so its finish handler cannot rewrite the
     * list after the pick.
     */
    private Listener<ListItem> onSuggestionSelectedListener = item -> {
        LocationSearchController.this.cancelGeoRequest();
        LocationSearchController.this.onSuggestionSelected((LocationItem) item);
    };
    /**
     * The home item's icon starts home detection instead. For other items the favourite flag, icon
     * and stored state flip, and unfavouriting drops the cached weather; the item's weather and
     * time fields stay until the next list rebuild.
     */
    private Listener<ListItem> onFavoriteToggleListener = new Listener<ListItem>() {
        @Override
        public void onEvent(ListItem item) {
            LocationItem locationItem = (LocationItem) item;
            if (locationItem.isHome) {
                LocationSearchController.this.runDetectHome();
                return;
            }
            LocationSearchController.this.locationsChanged = true;
            locationItem.isFavorite = !locationItem.isFavorite;
            locationItem.iconId = LocationSearchController.this.getFavoriteIcon(locationItem.isFavorite);
            LocationSearchController.this.locationManager.setFavoriteLocation(locationItem.locationId, locationItem.isFavorite);
            if (!locationItem.isFavorite) {
                LocationSearchController.this.weatherCache.removeWeather(locationItem.locationId);
            }
        }
    };
    private Listener<Object> onSearchCancelListener = v -> LocationSearchController.this.cancelSearch();
    private Listener<String> onFullSearchListener = text -> LocationSearchController.this.onFullSearch(text);
    private Listener<ListItem> onInfoPressedListener = item -> LocationSearchController.this.onInfoPressed((LocationItem) item);
    private Listener<LocationManager.RecentMoved> onRecentMovedListener = moved -> LocationSearchController.this.onRecentMoved(moved.from, moved.to);
    /**
     * The index refers to the view's current list, so the item is looked up before the manager
     * removes it; the cast expects a LocationItem at that position.
     */
    private Listener<Integer> onRecentRemovedListener = new Listener<Integer>() {
        @Override
        public void onEvent(Integer which) {
            LocationItem item = (LocationItem) LocationSearchController.this.searchView.getItems().get(which.intValue());
            LocationSearchController.this.locationManager.removeRecent(item.locationId);
            LocationSearchController.this.locationsChanged = true;
        }
    };
    /**
     * The home item sits at index 0, so its spinner is cleared there. Without permission or
     * location services the panel switches to the no-permission state, otherwise tracking is
     * enabled.
     */
    private Listener<ListItem> onLocationTrackListener = new Listener<ListItem>() {
        @Override
        public void onEvent(ListItem item) {
            LocationSearchController.this.cancelGeoRequest();
            if (item.isProgressVisible) {
                item.isProgressVisible = false;
                LocationSearchController.this.searchView.refreshItem(0);
            }
            if (!LocationSearchController.this.hasLocationPermission()) {
                LocationSearchController.this.showNoPermissionState();
            } else {
                LocationSearchController.this.trackHome2();
            }
        }
    };

    /**
     * Registered for request code 20, the app-settings screen; the user may have changed
     * permissions there, so the list is rebuilt.
     */
    private Listener<PhotoDiscovery.ResultEvent> onActivityResultListener = (event) -> {
        if (isShown()) {
            refreshAfterLocationChange();
        }
    };
    /**
     * Stores any found location as home in the manager, then updates list item 0 only if it is
     * still the home item. A found location renames the item and becomes the selection when the
     * selected id is the "#home" alias; a failed request with an error shows a toast. Every path
     * ends the task and clears the spinner.
     */
    private Listener<Event> onGeoLocationFinishListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            GeoLocationRequestTask task = (GeoLocationRequestTask) ((TaskEvent) e).getTarget();
            LocationInfo info = task.locationInfo;
            LocationItem item = null;
            String locationId = info == null ? null : info.getId();
            LocationSearchController.this.log("onGeoLocationRequestFinished: location=%s", locationId);
            if (info != null) {
                LocationSearchController.this.locationManager.selectHomeLocation(info);
            }
            List<ListItem> list = LocationSearchController.this.searchView.getItems();
            if (!list.isEmpty() && ((ListItem) list.get(0)).isHome) {
                item = (LocationItem) list.get(0);
            }
            if (item == null) {
                LocationSearchController.this.cancelGeoRequest();
                return;
            }
            if (info != null) {
                item.title = LocationSearchController.this.getHomePrefix() + info.formatTitle();
                item.locationId = info.getId();
                if ("#home".equals(LocationSearchController.this.locationManager.getSelectedId())) {
                    LocationSearchController.this.selectedLocationId = item.locationId;
                    LocationSearchController.this.selectedIsHome = true;
                }
            } else if (task.getError() != null) {
                Toast.makeText(LocationSearchController.this.fragment.getActivity(), LocaleManager.translate("Network error, location information is not accessible. Because of this, the location cannot be selected now."), Toast.LENGTH_LONG).show();
            }
            LocationSearchController.this.cancelGeoRequest();
            item.isProgressVisible = false;
            LocationSearchController.this.searchView.refreshItem(0);
        }
    };
    /**
     * Keeps the infoLoadTask reference and records the event and error, so restoreState can retry
     * this download.
     */
    private Listener<Event> onInfoLoadErrorListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            TaskEvent event = (TaskEvent) e;
            AppException error = LocationSearchController.this.infoLoadTask.getError();
            event.resolve();
            LocationSearchController.this.showError(error);
            LocationSearchController.this.lastLoadTask = event;
            LocationSearchController.this.lastError = error;
        }
    };
    /**
     * The error listener was added with add, not addOnce, so it is removed here. A cancelled task
     * is only dropped; otherwise the pending suggestion's id is normalized and either becomes the
     * fixed home (home mode) or the selection.
     */
    private Listener<Event> onInfoLoadFinishListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            boolean analyticsEnabled = DebugFlags.analyticsEnabled;
            LocationSearchController.this.log("onInfoLoadFinish", new Object[0]);
            LocationSearchController.this.infoLoadTask.onErrorSignal.remove((Listener) LocationSearchController.this.onInfoLoadErrorListener);
            if (LocationSearchController.this.infoLoadTask.isCancelled()) {
                LocationSearchController.this.infoLoadTask = null;
                return;
            }
            LocationSearchController.this.hideProgress();
            LocationSearchController.this.infoLoadTask = null;
            LocationSearchController.this.pendingSuggestion.locationId = LocationUtil.normalizeId(LocationSearchController.this.pendingSuggestion.locationId);
            if (LocationSearchController.this.isSearchingHome) {
                LocationSearchController.this.setFixedHome(LocationSearchController.this.pendingSuggestion.locationId);
                LocationSearchController.this.selectLocationAndClose(LocationSearchController.this.pendingSuggestion.locationId, true);
                return;
            }
            LocationSearchController.this.selectLocationItem(LocationSearchController.this.pendingSuggestion);
        }
    };

    /**
     * Work is posted to the handler, which runs on the thread that created this controller, before
     * the list is touched. A null searchView means the panel was removed before the weather
     * arrived.
     */
    private final Listener<String> onWeatherLoadedListener = (id) -> {
        this.handler.post(() -> {
            AppConfig.logDebug("LocationSearchController", "onWeatherLoadingFinished: %s", id);
            if (this.searchView == null) {
                return;
            }
            List<ListItem> items = this.searchView.getItems();
            // index is -1 when the list no longer holds an item for this id, for example after the
            // list was filtered.
            int index = ListUtil.findIndex(items, new WeatherMatcher(this, id));
            if (index == -1) {
                return;
            }
            LocationItem item = (LocationItem) items.get(index);
            this.updateWeatherInfo(item);
            this.searchView.refreshItem(index);
        });
    };
    /**
     * Only items that already show a time (favourites in a time zone other than home) get their
     * clock text recomputed on each tick.
     */
    private Listener<Object> onTimeTickListener = (event) -> {
        List<ListItem> items = this.searchView.getItems();
        for (int i = 0; i < items.size(); i++) {
            ListItem item1 = items.get(i);
            if (item1 instanceof LocationItem) {
                LocationItem item = (LocationItem) item1;
                if (item.timeText != null) {
                    AppConfig.logDebug("LocationSearchController", "onTimeTick: updating time for %s", item.locationId);
                    updateTime(item);
                    searchView.refreshItem(i);
                }
            }
        }
    };
    /**
     * Attached to the hide animator by close, so teardown waits for the animation end.
     */
    private Listener<Event> onHideListener = v -> hide();
    /**
     * searchTask is kept rather than cleared, so restoreState's first branch can retry this
     * search.
     */
    private Listener<Event> onSearchErrorListener = new Listener<Event>() {

        @Override
        public void onEvent(Event e) {
            TaskEvent event = (TaskEvent) e;
            JsonDownloadTask task = LocationSearchController.this.searchTask;
            LocationSearchController.this.hideProgress();
            AppException exception = task.getError();
            event.resolve();
            LocationSearchController.this.showError(exception);
            LocationSearchController.this.lastError = exception;
            LocationSearchController.this.lastLoadTask = event;
        }
    };

    /**
     * On error this returns with searchTask still set, for a later retry. A cancelled task shows
     * nothing. An empty result shows a "nothing found" message only while a search text is still
     * pending.
     */
    private Listener<Event> onSuggestionsLoadedListener = new Listener<Event>() {

        @Override
        public void onEvent(Event e) {
            TaskEvent event = (TaskEvent) e;
            JsonDownloadTask dt = LocationSearchController.this.searchTask;
            LocationSearchController.this.hideProgress();
            LocationSearchController.this.searchTask.onErrorSignal.remove((Listener) LocationSearchController.this.onSearchErrorListener);
            boolean success = dt.getError() == null;
            LocationSearchController.this.log("onSuggestionsLoadFinish: success=%b", Boolean.valueOf(success));
            if (!success) {
                return;
            }
            LocationSearchController.this.searchTask = null;
            if (!dt.isCancelled()) {
                JSONArray array = dt.getJsonArray();
                LocationSearchController.this.log("onSuggestionsLoadFinish: size=%d", Integer.valueOf(array.length()));
                if (array.length() == 0) {
                    if (LocationSearchController.this.pendingSearchText != null) {
                        LocationSearchController.this.searchView.showEmptyMessage(LocaleManager.format("Nothing was found for \"{0}\"", LocationSearchController.this.pendingSearchText));
                    }
                    return;
                }
                // Each entry needs geoname_id, value and feature_code; feature code "AIRP" gets
                // the airport icon, and other items keep their default icon.
                List<ListItem> list = new ArrayList<>(array.length());
                int count = array.length();
                int i = 0;
                // A broken entry ends the parsing; the entries read so far are shown
                while (i < count) {
                    try {
                        JSONObject o = (JSONObject) array.get(i);
                        String id = o.getString("geoname_id");
                        String name = o.getString("value");
                        String feature = o.getString("feature_code");
                        LocationItem item = new LocationItem();
                        item.title = name;
                        item.locationId = id;
                        item.showInfo = false;
                        item.isIconClickable = false;
                        if ("AIRP".equals(feature)) {
                            item.iconId = R.drawable.ic_airport_24px;
                        }
                        list.add(item);
                        i++;
                        continue;
                    } catch (JSONException e2) {
                        AppConfig.logException(e2);
                    } catch (Exception e3) {
                        if (DebugFlags.crashlyticsEnabled) {
                            RuntimeException exception = new RuntimeException("searchUrl=" + dt.getUrl());
                            exception.initCause(e3);
                            throw exception;
                        }
                    }
                    break;
                }
                // Stored so the next search keeps these visible instead of showing the progress
                // state.
                LocationSearchController.this.suggestions = list;
                LocationSearchController.this.showSuggestions(list);
            }
        }
    };

    /**
     * Reads the location manager from the Host model, so the Host must be set up before the
     * controller is built.
     */
    public LocationSearchController(Fragment fragment) {
        this.fragment = fragment;
        this.locationManager = Host.getInstance().getModel().getLocationManager();
        this.weatherCache = new WeatherLoadController();
        updateShowWeather();
        this.weatherLoader = new WeatherLoader();
    }

    /**
     * Rebuilds the whole list. The weather loader is started only once while inactive, which also
     * keeps the tick listener from being added twice.
     */
    private void refreshList() {
        List<ListItem> list = buildItemList();
        this.searchView.setItems(list, true);

        if (!isWeatherHidden && !this.weatherLoader.isActive()) {
            this.weatherLoader.timeTickSignal.add(onTimeTickListener);
            this.weatherLoader.start();
        }
    }

    /**
     * Enters home search mode with an empty list; state 4 is the same state resetSearch sets while
     * searching home.
     */
    private void showNoPermissionState() {
        isSearchingHome = true;
        searchView.clearItems();
        searchView.setState(4);
        searchView.showWeatherList();
    }

    /**
     * Enables continuous home tracking. Location services off: prompt and leave home mode. On API
     * 23+ a rationale case opens the settings dialog and a missing permission is requested; the
     * callback checks that the first result is 0 (granted). Granted permission or older APIs go
     * straight to enableGeoLocation.
     */
    private void trackHome2() {
        log("trackHome()", new Object[0]);
        if (!DeviceUtil.isLocationAvailable(getHostActivity())) {
            DeviceUtil.promptLocationServices(getHostActivity());
            if (this.isSearchingHome) {
                leaveHomeMode();
                return;
            }
            return;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            if (DeviceUtil.shouldShowRationale(this.fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
                showPermissionDeniedDialog();
                return;
            } else if (!PermissionUtil.hasPermission(this.fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
                requestPermissions(new PermissionCallback() {
                    @Override
                    public void onResult(int[] results) {
                        boolean isGranted = results.length > 0 && results[0] == 0;
                        if (LocationSearchController.this.isIpLocationMode) {
                            LocationSearchController.this.onPermissionResult(isGranted);
                        } else if (isGranted) {
                            LocationSearchController.this.enableGeoLocation();
                        } else {
                            LocationSearchController.this.showNoPermissionState();
                        }
                    }
                });
                return;
            }
        }
        enableGeoLocation();
    }

    /**
     * Turns tracking on in the manager and applies it, then redraws either the normal list or the
     * list after leaving home mode. The last geolocated id becomes the selection, so a later back
     * press or outside tap selects it as home.
     */
    private void enableGeoLocation() {
        this.locationManager.setGeoLocationEnabled(true);
        this.locationManager.invalidate();
        this.locationManager.apply();
        this.geoLocationOff = false;
        this.isTrackingEnabled = true;
        if (!this.isSearchingHome && !this.isIpLocationMode) {
            refreshList();
        } else {
            leaveHomeMode();
        }
        this.selectedLocationId = this.locationManager.getLastGeoLocationId();
        this.selectedIsHome = true;
    }

    /**
     * Swaps a freshly built home item into position 0, picking up permission changes without
     * rebuilding the rest.
     */
    private void addHomeItem() {
        LocationItem homeItem = createHomeItem();
        this.searchView.replaceItem(0, homeItem);
    }

    private void runDetectHome() {
        detectHome2();
    }

    /**
     * Final teardown after close: the anchor becomes INVISIBLE (4), the weather loader and its
     * listeners are detached, and the view is released and removed, which nulls searchView.
     */
    private void hide() {
        this.anchorView.setVisibility(4);
        this.searchView.clearSearchState();
        this.isAnimating = false;
        this.animator = null;
        this.animationSignal.dispatchEmpty();
        if (this.weatherLoader.isActive()) {
            this.weatherLoader.stop();
        }
        this.weatherLoader.timeTickSignal.remove(this.onTimeTickListener);
        this.weatherCache.changeSignal.remove(this.onWeatherLoadedListener);
        removeSearchView();
    }

    /**
     * Returns to the normal state and retries whichever download last failed, but only if that
     * task is still held and an error was recorded.
     */
    private void restoreState() {
        this.searchView.setState(0);
        if (this.searchTask != null && this.lastLoadTask != null && this.lastError != null) {
            showProgress();
            this.lastLoadTask.getTask().retry(true);
        } else if (this.infoLoadTask != null && this.lastLoadTask != null && this.lastError != null) {
            showProgress();
            this.lastLoadTask.getTask().retry(true);
        }
    }

    /**
     * Ends the show phase that openSearch or openWithView started, so touches, voice and close are
     * accepted again.
     */
    private void onShowAnimationFinished() {
        log("onShowAnimationFinished", new Object[0]);
        this.animator = null;
        this.isAnimating = false;
        this.showFinishedSignal.dispatch(null);
    }

    private void openLocationSettings() {
        // Request code 20 is the one listened for in setPhotoDiscovery.
        activityLauncher.startActivityForResult(20, fragment, DeviceUtil.createAppSettingsIntent(this.fragment.getActivity()));
    }

    /**
     * Acts only when the container has children; afterwards searchView is null, so a later close
     * throws.
     */
    private void removeSearchView() {
        ViewGroup parent = (ViewGroup) findView(R.id.search_container);
        if (parent != null && parent.getChildCount() != 0) {
            if (this.searchView != null) {
                this.searchView.release();
            }
            parent.removeAllViews();
            this.searchView = null;
        }
    }

    /**
     * Clears the home item's spinner, used when another action replaces a pending geolocation.
     */
    private void clearSelection() {
        Utils.drainQueue();
        LocationItem item = null;
        List<ListItem> items = this.searchView.getItems();
        if (!items.isEmpty() && ((ListItem) items.get(0)).isHome) {
            item = (LocationItem) items.get(0);
        }
        if (item == null) {
            return;
        }
        item.isProgressVisible = false;
        this.searchView.refreshItem(0);
    }

    /**
     * Shown when the system says a rationale is due; the button opens the app settings screen
     * (request code 20, whose result rebuilds the list) and leaves home mode.
     */
    private void showPermissionDeniedDialog() {
        Activity activity = getHostActivity();
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setMessage(LocaleManager.translate("YoWindow was denied location access.") + " " + LocaleManager.translate("Enable location access in YoWindow system settings."));
        b.setPositiveButton(LocaleManager.format("Open {0}", LocaleManager.getOptionsLabel()), (dialog, which) -> {
            openLocationSettings();
            if (this.isSearchingHome) {
                leaveHomeMode();
            }
        });
        b.create().show();
    }

    /**
     * State 1 is the progress state; hideProgress returns to state 0.
     */
    private void showProgress() {
        log("showProgress", new Object[0]);
        this.searchView.setState(1);
    }

    /**
     * Handles an explicit submit. Text under the minimum without CJK shows a hint: "ab" is
     * rejected, while "東" passes because CJK text needs one character.
     */
    private void onFullSearch(String text) {
        cancelGeoRequest();
        clearSelection();
        if (!TextUtils.isEmpty(text)) {
            text = text.trim();
        }
        log("onFullSearch: %s", text);
        if (this.searchRunnable != null) {
            this.searchRunnable.cancelled = true;
        }
        int minLength = getMinSearchLength(text);
        int length = text.length();
        if (length == 0) {
            return;
        }
        if (!StringUtil.INSTANCE.containsCjk(text) && length < minLength) {
            this.searchView.showMessage(LocaleManager.translate("Enter at least 3 characters"));
            return;
        }

        // A null intent means no full search is launched and nothing is marked busy.
        Intent intent = MainFragment.createLocationSearchIntent(this.fragment.getActivity(), text, false);
        if (intent == null) return;

        Fragment fragment = this.fragment;
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).acquireBusy();
        }

        // The one-shot handler ignores results arriving after the panel closed; the fragment's
        // busy state is released only when the first result argument is true.
        activityLauncher.onResult.addOnce((event) -> {
            if (!isShown()) {
                return;
            }

            onLocationSearchResult(event.success, false, event.data);

            if (this.fragment instanceof MainFragment && (Boolean) event.args[0]) {
                ((MainFragment) this.fragment).releaseBusy();
            }
        });

        activityLauncher.startActivity(this.fragment, intent);
    }

    /**
     * Replaces any running search. The progress state is shown only when no earlier suggestions
     * are on record, so results refine in place while typing.
     */
    private void search(String text) {
        log("search: %s", text);
        cancelSearch();
        if (text == null) {
            return;
        }
        boolean ok;
        String serverUrl = YoServer.geti().locationServerUrl;
        String lang = LocaleManager.languageOf(LocaleManager.getLocale());
        // The third argument is the search text and the fourth the language code of the current
        // locale.
        String searchUrl = LocationServer.geti().composeLocationSearchUrl(serverUrl, text, lang, 30, "search");
        Utils.assertNotNull(searchUrl, "searchUrl null");
        if (searchUrl == null) {
            return;
        }
        if (text.length() < getMinSearchLength(text) || this.suggestions == null || this.suggestions.isEmpty()) {
            ok = false;
        } else {
            ok = true;
        }
        if (!ok) {
            showProgress();
        }
        this.searchTask = new JsonDownloadTask(searchUrl);
        this.searchTask.setUserCanRetryAfterError(true);
        // The error listener stays registered across retries; the finish listener fires once and
        // then removes itself.
        this.searchTask.onErrorSignal.add(this.onSearchErrorListener);
        this.searchTask.onFinishSignal.addOnce(this.onSuggestionsLoadedListener);
        this.searchTask.start();
    }

    /**
     * Case-insensitive prefix match over the local list, with the home prefix stripped first: "lo"
     * matches the home item "Home: London". Matched items lose their icon and action button, and
     * ad items are skipped.
     */
    private void filterSuggestions(String text) {
        List<ListItem> items = buildItemList();
        ArrayList<ListItem> suggestions = new ArrayList();
        String q = text.toLowerCase();
        int n = items.size();
        for (int i = 0; i < n; i++) {
            ListItem listItem = (ListItem) items.get(i);
            if (listItem instanceof LocationItem) {
                LocationItem item = (LocationItem) listItem;
                String name = item.title;
                if (listItem.isHome) {
                    name = name.replace(getHomePrefix(), "");
                }
                item.iconId = 0;
                item.showAction = false;
                if (name.toLowerCase().startsWith(q)) {
                    suggestions.add(listItem);
                }
            }
        }
        this.searchView.setItems(suggestions, true);
    }

    /**
     * The finish listener is removed before cancelling, so a cancelled request cannot still update
     * the home item.
     */
    private void cancelGeoRequest() {
        Utils.drainQueue();
        if (this.geoRequestTask != null) {
            log("cancelGeoRequest: task cancelled", new Object[0]);
            this.geoRequestTask.onFinishSignal.remove((Listener) this.onGeoLocationFinishListener);
            this.geoRequestTask.cancel();
            this.geoRequestTask = null;
        }
    }

    /**
     * Both listeners go before cancel, so onInfoLoadFinishListener never sees a task this method
     * cancelled.
     */
    private void cancelInfoLoad() {
        if (this.infoLoadTask != null) {
            log("cancelInfoLoadTask: task cancelled", new Object[0]);
            this.infoLoadTask.onErrorSignal.remove((Listener) this.onInfoLoadErrorListener);
            this.infoLoadTask.onFinishSignal.remove((Listener) this.onInfoLoadFinishListener);
            this.infoLoadTask.cancel();
            this.infoLoadTask = null;
        }
    }

    /**
     * Clears all finish listeners of the old task and nulls the field, so restoreState no longer
     * retries this search.
     */
    private void cancelSearch() {
        if (this.searchTask != null) {
            log("cancelSearch: task canceled", new Object[0]);
            this.searchTask.onFinishSignal.clear();
            this.searchTask.cancel();
        }
        this.searchTask = null;
        if (this.searchRunnable != null) {
            this.searchRunnable.cancelled = true;
        }
        this.searchRunnable = null;
    }

    /**
     * Tracking off in the manager gives geoLocationOff = !isIpLocationMode. Tracking on gives true
     * only when permission or location services are missing, e.g. permission granted but services
     * off.
     */
    private void updateGeoLocationState() {
        this.geoLocationOff = !this.isIpLocationMode && !this.locationManager.isGeoLocationEnabled();
        boolean hasPermissions = PermissionUtil.hasPermission(this.fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION");
        boolean isLocationServiceEnabled = DeviceUtil.isLocationAvailable(getHostActivity());
        if (!this.locationManager.isGeoLocationEnabled()) {
            return;
        }
        if (!hasPermissions || !isLocationServiceEnabled) {
            this.geoLocationOff = true;
        }
    }

    /**
     * IP mode yields one item for the IP location, or an empty list when no IP info exists.
     * Otherwise the home item comes first, then each recent found in the collection; recents
     * missing there are logged and skipped.
     */
    private List<ListItem> buildItemList() {
        if (this.isIpLocationMode) {
            List<ListItem> items = new ArrayList();
            IpLocationInfo ipInfo = this.locationManager.getIpLocationInfo();
            if (ipInfo == null) {
                return items;
            }
            LocationInfo info = LocationInfoCollection.geti().get(ipInfo.getLocationId());
            LocationItem item = new LocationItem();
            item.title = info.getName();
            item.locationId = info.getId();
            item.showInfo = false;
            items.add(item);
            return items;
        }
        List<String> recents = this.locationManager.getRecentLocations();
        LocationInfoCollection list = LocationInfoCollection.geti();
        List<LocationItem> items = new ArrayList(recents.size());
        LocationItem homeItem = createHomeItem();
        if (this.isWeatherHidden) {
            homeItem.isIconClickable = false;
            homeItem.showAction = false;
            homeItem.iconId = 0;
        }
        items.add(homeItem);
        int n = recents.size();
        for (int i = 0; i < n; i++) {
            String locationId = (String) recents.get(i);
            LocationInfo info = list.get(locationId);
            if (info == null) {
                AppConfig.logWarning(String.format("collectRecents: info null for id %s", new Object[]{locationId}));
            } else {
                LocationItem item = new LocationItem();
                item.title = info.getName();
                item.locationId = locationId;
                item.showInfo = true;
                boolean fav = this.locationManager.isFavorite(locationId);
                item.iconId = getFavoriteIcon(fav);
                item.isFavorite = fav;
                item.isIconClickable = true;

                item.isEditable = true;
                // Only favourites get weather and a clock, and an analytics event is logged for
                // each favourite on every rebuild.
                if (fav) {
                    Bundle b = new Bundle();
                    RsSystemContext.getInstance().getAnalytics().logEvent("favourite_location_weather_required", b);
                    if (this.showWeather) {
                        updateWeatherInfo(item);
                    }
                    float timeZone = info.getTimeZone();
                    LocationInfo homeInfo = list.get(this.locationManager.resolveId("#home"));
                    // Local time is shown only when it differs from home
                    if (!this.isWeatherHidden && homeInfo != null && homeInfo.getTimeZone() != timeZone) {
                        long now = System.currentTimeMillis();
                        long d = DateUtils.gmtToLocal(now, timeZone);
                        item.timeText = RsSystemContext.getInstance().getTimeProvider().formatFull(d, false, true);
                    }
                } else {
                    // Non-favourites are cleared explicitly, since the weather fields would
                    // otherwise go stale after a favourite is toggled off.
                    item.weather = null;
                    item.isWeatherLoading = false;
                    item.timeText = null;
                }
                if (this.isWeatherHidden) {
                    item.iconId = 0;
                    item.isIconClickable = false;
                    item.isEditable = false;
                    item.showInfo = false;
                    item.timeText = null;
                }
                items.add(item);
            }
        }
        return addAdSlot(items);
    }

    /**
     * Starts from the "#home" alias. If tracking is usable (enabled, permitted and services on) or
     * was just enabled, the last geolocated id replaces it when known, and the icon changes to
     * near-me. The title is "Home: " plus the location title, or "Home ?" when nothing resolves.
     */
    private LocationItem createHomeItem() {
        LocationItem item = new LocationItem();
        item.iconId = R.drawable.ic_my_location_grey_24dp;
        item.subtitle = LocaleManager.translate("\"Home\" is opened on app launch");
        String id = this.locationManager.resolveId("#home");
        boolean hasLocationPermission = this.locationManager.isGeoLocationEnabled()
                && PermissionUtil.hasPermission(this.fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION")
                && DeviceUtil.isLocationAvailable(getHostActivity());

        if (hasLocationPermission || this.isTrackingEnabled) {
            String lastGeoLocationId = this.locationManager.getLastGeoLocationId();
            if (lastGeoLocationId != null) {
                id = lastGeoLocationId;
            }
            item.iconId = R.drawable.ic_near_me_grey_24dp;
            hasLocationPermission = true;
        } else {
            hasLocationPermission = false;
        }
        LocationInfo homeInfo = null;
        if (id != null) {
            homeInfo = LocationInfoCollection.geti().get(id);
        }
        String name = null;
        if (homeInfo != null) {
            name = getHomePrefix() + homeInfo.formatTitle();
        }
        if (name == null) {
            name = LocaleManager.translate("Home") + " ?";
        }
        item.title = name;
        item.locationId = homeInfo != null ? homeInfo.getId() : null;
        item.showInfo = !this.isWeatherHidden;
        item.isHome = true;
        // The icon is clickable only while tracking is not in use, since clicking it starts home
        // detection.
        item.isIconClickable = !hasLocationPermission;
        if (this.isTrackingEnabled) {
            item.isIconClickable = false;
        }
        // The spinner shows when tracking is not in use and a geolocation request is running.
        if (!(hasLocationPermission || this.geoRequestTask == null)) {
            item.isProgressVisible = true;
        }
        // Tracking unavailable gives an action button: "Use current location", or, when permission
        // or services are missing, a change-home label without an icon, falling back to "Change"
        // when no translation of "Change \"Home\"" exists.
        if (!hasLocationPermission && this.geoLocationOff) {
            item.showAction = true;
            item.actionText = LocaleManager.translate("Use current location");
            item.actionIconId = R.drawable.ic_near_me_white_24dp_v;
            if (!hasLocationPermission()) {
                String str;
                if (LocaleManager.lookup("Change \"Home\"") == null) {
                    str = "Change";
                } else {
                    str = "Change \"Home\"";
                }
                item.actionText = LocaleManager.translate(str);
                item.actionIconId = 0;
            }
        }
        return item;
    }

    /**
     * The view's own signals are dropped by release; only the touch listener and the manager's
     * recent-move listener are removed explicitly.
     */
    private void unregisterListeners() {
        this.anchorView.setOnTouchListener(null);
        if (this.searchView != null) {
            this.searchView.release();
        }
        locationManager.onRecentMoved.remove(onRecentMovedListener);
    }

    /**
     * Same checks as trackHome2, but it ends in a one-shot geolocation request instead of enabling
     * tracking, and stays in home mode when services are off.
     */
    private void detectHome2() {
        log("detectHome()", new Object[0]);
        if (!DeviceUtil.isLocationAvailable(getHostActivity())) {
            DeviceUtil.promptLocationServices(getHostActivity());
            return;
        } else if (Build.VERSION.SDK_INT >= 23) {
            if (DeviceUtil.shouldShowRationale(this.fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
                showPermissionDeniedDialog();
                return;
            } else if (!PermissionUtil.hasPermission(this.fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
                requestPermissions(new PermissionCallback() {
                    @Override
                    public void onResult(int[] results) {
                        boolean isGranted = results.length > 0 && results[0] == 0;
                        if (LocationSearchController.this.isIpLocationMode) {
                            LocationSearchController.this.onPermissionResult(isGranted);
                        } else if (isGranted) {
                            LocationSearchController.this.requestGeoLocation();
                        } else {
                            LocationSearchController.this.showNoPermissionState();
                        }
                    }
                });
                return;
            }
        }
        requestGeoLocation();
    }

    /**
     * Shows a spinner and the action on the home item, then starts a request with a 10000 ms
     * timeout; the monitor cast expects the manager's monitor to be the Google-based one.
     */
    private void requestGeoLocation() {
        LocationItem item = (LocationItem) this.searchView.getHomeItem();
        item.isProgressVisible = true;
        item.showAction = true;
        this.searchView.refreshItem(0);
        Utils.assertNull(this.geoRequestTask, "GeoLocationRequestTask already running");
        if (this.geoRequestTask == null) {
            GoogleGeoLocationMonitor monitor = (GoogleGeoLocationMonitor) this.locationManager.getGeoLocationMonitor();
            this.geoRequestTask = new GeoLocationRequestTask(monitor);
            this.geoRequestTask.onFinishSignal.add(this.onGeoLocationFinishListener);
            this.geoRequestTask.timeoutMillis = 10000;
            this.geoRequestTask.start();
        }
    }

    /**
     * Resets the view to state 0, rebuilds the normal list and drops any search; with the keyboard
     * hidden, input is re-enabled instead of showing the weather list.
     */
    private void leaveHomeMode() {
        this.isSearchingHome = false;
        this.searchView.clearItems();
        this.searchView.setState(0);
        this.searchView.showNoContent();
        refreshList();
        cancelSearch();
        if (this.keyboardVisible) {
            this.searchView.showWeatherList();
        } else {
            this.searchView.setInputEnabled(true);
        }
    }

    private Activity getHostActivity() {
        return this.fragment.getActivity();
    }

    /**
     * The same translated prefix is stripped again in filterSuggestions, so both must stay in
     * step.
     */
    private String getHomePrefix() {
        return LocaleManager.translate("Home") + ": ";
    }

    private void clearSuggestions() {
        this.searchView.setItems(Collections.EMPTY_LIST, true);
    }

    private void hideProgress() {
        log("hideProgress", new Object[0]);
        this.searchView.setState(0);
    }

    /**
     * Dropping suggestions makes the next search show the progress state; home mode returns to
     * state 4 rather than 0.
     */
    private void resetSearch() {
        this.suggestions = null;
        cancelSearch();
        this.searchView.clearResults();
        if (this.isSearchingHome) {
            this.searchView.setState(4);
        } else {
            this.searchView.setState(0);
        }
    }

    /**
     * Below API 23 location permission is granted at install time, so only location services are
     * checked.
     */
    private boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT >= 23 && !PermissionUtil.hasPermission(this.fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
            return false;
        }
        return DeviceUtil.isLocationAvailable(getHostActivity());
    }

    /**
     * Refreshes only the home item, and only in the idle state 0 with tracking on, since the user
     * may have changed permissions while away; searchView must be set when this runs.
     */
    public void onActivityResume() {
        log("onActivityResume", new Object[0]);
        if (this.locationManager.isGeoLocationEnabled() && this.searchView.getState() == 0) {
            if (this.searchView.isReady()) {
                addHomeItem();
            }
        }
    }

    public void refreshAfterLocationChange() {
        Utils.drainQueue();
        updateGeoLocationState();
        refreshList();
    }

    /**
     * IP-mode grant: tracking turns on, the last geolocated id becomes the fixed home, and the
     * panel closes at once with a null id and isHome true. A denial changes nothing.
     */
    private void onPermissionResult(boolean isGranted) {
        if (isGranted) {
            enableGeoLocation();
            this.locationsChanged = true;
            this.selectedIsHome = true;
            this.selectedLocationId = "#home";
            String fixedHomeId = this.locationManager.getLastGeoLocationId();
            AppConfig.logDebug("LocationSearchController", "onInitialHomeSearchPermissionResult: fixedId=%s", fixedHomeId);
            this.locationManager.setFixedHomeId(fixedHomeId);
            this.locationManager.setGeoLocationEnabled(true);
            selectLocationAndClose(null, true);
        }
    }

    private void selectLocationItem(LocationItem item) {
        if (item == null) {
            selectLocationAndClose(null, false);
        } else {
            selectLocationAndClose(item.locationId, item.isHome);
        }
    }

    /**
     * Pins home to one location and turns tracking off, so automatic location no longer moves it.
     */
    private void setFixedHome(String id) {
        this.selectedIsHome = true;
        this.selectedLocationId = id;
        this.locationManager.setFixedHomeId(id);
        this.locationManager.setGeoLocationEnabled(false);
    }

    /**
     * Pairs with onRestoreInstanceState, which reads the same key back.
     */
    public void saveState(Bundle bundle) {
        bundle.putBoolean("KEY_HOME_SEARCH_STARTED", this.isHomeSearchStarted);
    }

    /**
     * Only a change recomputes showWeather; the open list keeps its items until it is rebuilt.
     */
    public void setHideWeather(boolean value) {
        if (this.isWeatherHidden != value) {
            this.isWeatherHidden = value;
            updateShowWeather();
        }
    }

    /**
     * The flag covers only listener calls fired during setText, which makes the search run on the
     * next handler turn instead of after the debounce.
     */
    public void setSearchText(String text) {
        Utils.assertNotNull(this.searchView, "Search view NULL");
        if (this.searchView == null) {
            AppConfig.logError("Search view NULL");
            return;
        }
        this.isSettingText = true;
        this.searchView.setText(text);
        this.isSettingText = false;
    }

    /**
     * A null id throws when Crashlytics is enabled and is only logged otherwise. Any earlier
     * download and search are cancelled before progress is shown.
     */
    private void loadInfo(String id) {
        log("loadInfo: %s", id);
        if (id == null) {
            if (DebugFlags.crashlyticsEnabled) {
                throw new RuntimeException("locationId is null, unexpected");
            }
            AppConfig.logDebug("LocationSearchController.loadInfo(), locationId=null", Logger.currentStackTrace());
            return;
        }
        cancelInfoLoad();
        resetSearch();
        showProgress();
        boolean analyticsEnabled = DebugFlags.analyticsEnabled;
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(id);
        request.clientItem = "LocationSearchController";
        this.infoLoadTask = new LocationInfoDownloadTask(request, this.locationManager);
        this.infoLoadTask.setUserCanRetryAfterError(true);
        this.infoLoadTask.onErrorSignal.add(this.onInfoLoadErrorListener);
        this.infoLoadTask.onFinishSignal.addOnce(this.onInfoLoadFinishListener);
        this.infoLoadTask.manual = true;
        this.infoLoadTask.start();
    }

    /**
     * Home items skip the download even when their id is unknown to the collection.
     */
    private void onSuggestionSelected(LocationItem item) {
        log("onSuggestionSelected: %s", item);
        String id = item.locationId;
        // Unknown locations are downloaded before they can be selected
        if (LocationInfoCollection.geti().get(id) == null && !item.isHome) {
            this.pendingSuggestion = item;
            loadInfo(id);
            return;
        }
        item.locationId = LocationUtil.normalizeId(id);
        if (this.isSearchingHome) {
            setFixedHome(item.locationId);
            selectLocationAndClose(item.locationId, true);
            return;
        }
        selectLocationItem(item);
    }

    /**
     * The home item sends the "#home" alias, so details follow whatever home resolves to; an empty
     * id throws.
     */
    private void onInfoPressed(LocationItem item) {
        log("onInfoPressed: %s", item);
        clearSelection();
        cancelGeoRequest();
        String locationId = item.isHome ? "#home" : item.locationId;
        if (TextUtils.isEmpty(locationId)) {
            throw new RuntimeException("locationId can't be null");
        }
        Bundle bundle = new Bundle();
        bundle.putString("extra_location_id", locationId);
        bundle.putBoolean("extra_is_home", item.isHome);
        NavigationEvent event = new NavigationEvent(9, bundle);
        this.detailsRequests.dispatch(event);
    }

    /**
     * Three characters for ordinary text, one when any CJK character is present: "Par" needs 3,
     * "北" passes.
     */
    public static int getMinSearchLength(String key) {
        return !StringUtil.INSTANCE.containsCjk(key) ? 3 : 1;
    }

    /**
     * The fragment is nulled first, so no method that reads it may run afterwards. All three tasks
     * are cancelled, the view is released, and signals and the weather loader are shut down.
     */
    public void destroy() {
        Utils.drainQueue();
        this.fragment = null;
        if (this.isShown) {
            unregisterListeners();
        }
        cancelInfoLoad();
        cancelGeoRequest();
        cancelSearch();
        if (this.searchView != null) {
            this.searchView.release();
        }
        this.permissionRequests.removeAll();
        this.resultListener = null;
        this.weatherCache.dispose();
        this.weatherCache.changeSignal.removeAll();
        if (this.weatherLoader.isActive()) {
            this.weatherLoader.stop();
        }
    }

    /**
     * Only valid while shown, otherwise it throws. On small screens a rotation away from portrait
     * widens the panel to 420dp, while a rotation to portrait closes it at once and reopens it on
     * the next handler turn, outside IP mode. Large screens only record the orientation.
     */
    public void onConfigurationChanged() {
        log("onConfigurationChanged", new Object[0]);
        if (this.isShown) {
            boolean isLargeScreen = this.fragment.getResources().getBoolean(R.bool.large_screen);
            int ori = this.fragment.getResources().getConfiguration().orientation;
            if (!isLargeScreen && this.lastOrientation != ori) {
                if (ori != 1) {
                    ViewGroup.LayoutParams lp = this.searchView.getLayoutParams();
                    lp.width = DisplayUtils.dpToPx(this.fragment.getContext(), 420);
                    this.searchView.setLayoutParams(lp);
                } else {
                    close(true);
                    log("onConfigurationChanged: reopening search", new Object[0]);
                    this.handler.post(() -> openSearch(false));
                }
            }
            this.lastOrientation = ori;
            return;
        }
        throw new IllegalStateException("Window NOT shown");
    }

    /**
     * showWeather is true only when the stored setting is on and weather is not hidden by the
     * caller; the log prints the setting alone.
     */
    public void updateShowWeather() {
        boolean isVisible = Host.getInstance().getSettings().getBooleanValue("show_weather_in_location_search");
        boolean showWeather = isVisible && !this.isWeatherHidden;
        AppConfig.logDebug("LocationSearchController", "updateShowWeather: showWeather=%b", new Object[]{Boolean.valueOf(isVisible)});
        if (this.showWeather != showWeather) {
            this.showWeather = showWeather;
        }
    }

    /**
     * The location must be in the collection; the time is shifted from GMT by its time-zone value
     * and formatted by the shared time provider.
     */
    private void updateTime(LocationItem item) {
        LocationInfo info = LocationInfoCollection.geti().get(item.locationId);
        long now = System.currentTimeMillis();
        long d = DateUtils.gmtToLocal(now, info.getTimeZone());
        item.timeText = RsSystemContext.getInstance().getTimeProvider().formatFull(d, false, true);
    }

    /**
     * Returning false lets the host handle back while the panel is hidden.
     */
    public boolean onBackPressed() {
        if (!this.isShown) {
            return false;
        }
        if (this.isSearchingHome) {
            leaveHomeMode();
            return true;
        }
        selectLocationAndClose(this.selectedLocationId, this.selectedIsHome);
        return true;
    }

    public boolean isShown() {
        return this.isShown;
    }

    /**
     * Silently does nothing while animating, and throws if already shown or if a view is still
     * attached. isTablet is true only in landscape (2); with it or a large screen the panel is
     * 420dp wide. Weather and geolocation flags are computed before the list is built, and the
     * show phase ends through onShowAnimationFinished.
     */
    public void openSearch(boolean ip) {
        boolean isTablet = true;
        Utils.drainQueue();
        this.isIpLocationMode = ip;
        this.locationsChanged = false;
        log("open: myIsAnimating=%b, myIsVisible=%b", Boolean.valueOf(this.isAnimating), Boolean.valueOf(this.isShown));
        if (!this.isAnimating) {
            ViewGroup parent = (ViewGroup) findView(R.id.search_container);
            if (this.isShown) {
                throw new IllegalStateException("Already shown");
            } else if (this.searchView != null || parent.getChildCount() > 0) {
                throw new IllegalStateException("SearchView already added");
            } else {
                this.searchView = (LocationSearchView) ((LayoutInflater) parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.location_search_view, parent, false);
                boolean isLargeScreen = this.fragment.getResources().getBoolean(R.bool.large_screen);
                this.lastOrientation = this.fragment.getResources().getConfiguration().orientation;
                if (this.lastOrientation != 2) {
                    isTablet = false;
                }
                if (isLargeScreen || isTablet) {
                    ViewGroup.LayoutParams lp = this.searchView.getLayoutParams();
                    lp.width = DisplayUtils.dpToPx(this.fragment.getContext(), 420);
                    this.searchView.setLayoutParams(lp);
                }
                parent.addView(this.searchView);
                updateShowWeather();
                updateGeoLocationState();
                this.isShown = true;
                this.isAnimating = true;
                bindListeners(findView(R.id.search_container));
                if (this.showWeather) {
                    this.weatherCache.resetFailedResults();
                    this.weatherCache.changeSignal.add(this.onWeatherLoadedListener);
                }
                refreshList();
                View suggestionsSection = this.searchView.findViewById(R.id.suggestions_section);
                this.animator = new SearchAnimator(this.anchorView);
                this.animator.onShowStart.add((Listener<Event>) e -> {
                    this.anchorView.setVisibility(0);
                });
                this.animator.onHideEnd.add((Listener<Event>) e -> {
                    onShowAnimationFinished();
                });
                this.animator.show(suggestionsSection);
                this.keyboardVisible = UiSettings2.isKeyboardVisible();
                this.searchView.setVisibleState(true);
                if (this.keyboardVisible) {
                    this.searchView.showWeatherList();
                }
                // State 5 is shown in IP mode when tracking is off.
                if (this.isIpLocationMode && !this.locationManager.isGeoLocationEnabled()) {
                    this.searchView.setState(5);
                }
            }
        }
    }

    /**
     * The anchor is the search container that receives outside taps; retry taps restart tracking
     * only in home or IP mode, other retries go to restoreState.
     */
    private void bindListeners(View view) {
        this.anchorView = view;
        this.anchorView.setOnTouchListener(this.outsideTouchListener);
        if (!this.searchView.isAttached()) {
            this.searchView.attach();
        }
        this.searchView.onRetrySignal.add((event) -> {
            if (LocationSearchController.this.isSearchingHome || LocationSearchController.this.isIpLocationMode) {
                LocationSearchController.this.trackHome2();
            }
        });
        this.searchView.onBackClickSignal.add(this.onBackClickListener);
        this.searchView.onSearchTextSignal.add(this.onSearchTextListener);
        this.searchView.onSearchCancelSignal.add(this.onSearchCancelListener);
        this.searchView.onFullSearchSignal.add(this.onFullSearchListener);
        this.searchView.onVoiceSearchSignal.add(this.onVoiceSearchListener);
        boolean isVoiceAvailable = DeviceUtil.isVoiceAvailable(this.fragment.getContext());
        this.searchView.getItemController().onSuggestionSelect.add(this.onSuggestionSelectedListener);
        this.searchView.getItemController().onInfoClick.add(this.onInfoPressedListener);
        this.searchView.getItemController().onFavoriteClick.add(this.onFavoriteToggleListener);
        this.searchView.getItemController().onLocationTrack.add(this.onLocationTrackListener);
        this.searchView.onRestoreSignal.add(this.onRestoreListener);
        this.searchView.setVoiceEnabled(isVoiceAvailable);
        this.searchView.onRecentRemovedSignal.add(this.onRecentRemovedListener);

        this.locationManager.onRecentMoved.add(this.onRecentMovedListener);
    }

    public void onRestoreInstanceState(Bundle bundle) {
        this.isHomeSearchStarted = bundle.getBoolean("KEY_HOME_SEARCH_STARTED");
        log("onRestoreInstanceState: myIsHomeSearchStarted=%b", Boolean.valueOf(this.isHomeSearchStarted));
    }

    public void setResultListener(BackStackController v) {
        this.resultListener = v;
    }

    private void requestPermissions(PermissionCallback callback) {
        this.permissionRequests.dispatch(new PermissionRequest(Permissions.getLocationPermissions(), callback));
    }

    /**
     * Rebuilds the list from the manager's new order. Moving from 2 to 4 refreshes item 3 and the
     * range from 3 to 5.
     */
    private void onRecentMoved(int from, int to) {
        log("handleRecentMoved: %d -> %d", Integer.valueOf(from), Integer.valueOf(to));
        List<ListItem> list = buildItemList();
        this.searchView.setItems(list);
        // The home item takes position 0, recents start at 1
        this.searchView.refreshItem(from + 1);
        if (from != to) {
            this.searchView.refreshRange(from + 1, to + 1);
        }
    }

    /**
     * State 0 hides progress and messages before the parsed suggestions replace the list.
     */
    private void showSuggestions(List<ListItem> items) {
        log("showSuggestions: count %d", Integer.valueOf(items.size()));
        this.searchView.setState(0);
        this.searchView.setItems(items, true);
    }

    /**
     * Cancels any info download first so it cannot finish after the choice. A null id closes at
     * once and reports no location; otherwise IP mode forces isHome, the panel animates closed,
     * and resultListener is told before the event goes out.
     */
    private void selectLocationAndClose(String locationId, boolean isHome) {
        log("selectLocationAndClose: id=%s, home=%b", locationId, Boolean.valueOf(isHome));
        cancelInfoLoad();
        if (locationId == null) {
            close(true);
            this.selectionSignal.dispatch(new LocationSelectedEvent(null, isHome, this.locationsChanged));
            return;
        }
        if (this.isIpLocationMode) isHome = true;
        close(false);
        if (this.resultListener != null) {
            this.resultListener.selectLocation(locationId, isHome);
        }
        selectionSignal.dispatch(new LocationSelectedEvent(locationId, isHome, locationsChanged));
    }

    /**
     * Reports whether the last open used IP-location mode, not whether the panel is showing;
     * isShown answers that.
     */
    public boolean isOpen() {
        return this.isIpLocationMode;
    }

    /**
     * A changed home rebuilds the whole list. A rename rebuilds it and refreshes the renamed
     * item's index; when neither flag is set only the tracking flag is updated.
     */
    public void onLocationPropertiesResult(Intent returnIntent) {
        Utils.drainQueue();
        String locationId = returnIntent.getStringExtra("extra_location_id");
        boolean homeChanged = returnIntent.getBooleanExtra("exta_location_changed", false);
        boolean renamed = returnIntent.getBooleanExtra("extra_location_renamed", false);
        log("onLocationPropertiesFinish: location=%s, homeChanged=%b, renamed=%b", locationId, Boolean.valueOf(homeChanged), Boolean.valueOf(renamed));
        if (homeChanged) {
            this.selectedIsHome = true;
        }
        if (homeChanged) {
            updateGeoLocationState();
        }
        if (!this.locationManager.isGeoLocationEnabled()) {
            this.isTrackingEnabled = false;
        }
        if (homeChanged) {
            refreshList();
            return;
        }
        int index;
        List<ListItem> list;
        if (renamed) {
            list = buildItemList();
            index = ListUtil.findIndex(list, new ListUtil.Condition<ListItem>() {
                @Override
                protected boolean condition() {
                    Object item = getItem();
                    return item instanceof LocationItem && locationId.equals(((LocationItem) item).locationId);
                }
            });
            this.searchView.setItems(list);
            this.searchView.refreshItem(index);
        }
    }

    /**
     * A failed search refreshes only when isDisabled is true. A success in home mode pins the home
     * and closes; after a restored home search it pins the home and keeps the panel open;
     * otherwise it selects the location.
     */
    public void onLocationSearchResult(boolean success, boolean isDisabled, Intent data) {
        log("onLocationSearchResult", new Object[0]);
        Utils.drainQueue();
        if (!success) {
            if (isDisabled) {
                refreshList();
            }
        } else {
            String locationId = data.getStringExtra("extraLocationId");
            if (!TextUtils.isEmpty(locationId)) {
                log("onLocationSearchResult: %s", locationId);
                if (this.isSearchingHome) {
                    setFixedHome(locationId);
                    selectLocationAndClose(locationId, true);
                } else {
                    if (this.isHomeSearchStarted) {
                        this.isHomeSearchStarted = false;
                        setFixedHome(locationId);
                        refreshList();
                        return;
                    }
                    selectLocationAndClose(locationId, false);
                }
            }
        }
    }

    private void log(String msg, Object... args) {
        AppConfig.logInfo("LocationSearchController", msg, args);
    }

    /**
     * Looks views up in the activity, so the search container must be part of the activity's
     * layout.
     */
    private View findView(int resId) {
        return this.fragment.getActivity().findViewById(resId);
    }

    /**
     * Uses a view and container built by the caller instead of inflating one. searchView is
     * assigned even while animating; the keyboard state and visible state are applied 200 ms
     * later, after the show animation starts.
     */
    public void openWithView(LocationSearchView searchView, ViewGroup parent) {
        Utils.drainQueue();
        this.isIpLocationMode = false;
        this.locationsChanged = false;
        log("open: myIsAnimating=%b, myIsVisible=%b", Boolean.valueOf(this.isAnimating), Boolean.valueOf(this.isShown));
        this.searchView = searchView;
        if (!this.isAnimating) {
            Utils.assertTrue(!this.isShown, "illegal state");
            updateGeoLocationState();
            this.isShown = true;
            this.isAnimating = true;
            bindListeners(parent);
            if (this.showWeather) {
                this.weatherCache.resetFailedResults();
                this.weatherCache.changeSignal.add(this.onWeatherLoadedListener);
            }
            refreshList();
            View suggestionsSection = this.searchView.findViewById(R.id.suggestions_section);
            this.animator = new SearchAnimator(this.anchorView);
            this.animator.onShowStart.add((Listener<Event>) e -> {
                this.anchorView.setVisibility(0);
            });
            this.animator.onHideEnd.add((Listener<Event>) e -> {
                onShowAnimationFinished();
            });
            this.animator.show(suggestionsSection);
            this.anchorView.postDelayed(() -> {
                this.keyboardVisible = UiSettings2.isKeyboardVisible();
                this.searchView.setVisibleState(true);
                if (this.keyboardVisible) {
                    this.searchView.showWeatherList();
                }
            }, 200);
        }
    }

    /**
     * Saves the keyboard state, then does nothing while animating. When shown it drops listeners
     * and tasks, resets the home and selection flags, and hides at once or after the animation.
     * Throws when already closed or when the view is gone.
     */
    public void close(boolean immediate) {
        if (this.searchView != null) {
            this.keyboardVisible = this.searchView.isKeyboardVisible();
            UiSettings2.setKeyboardVisible(this.keyboardVisible);
            Utils.drainQueue();
            log("close: myIsAnimating=%b, myIsVisible=%b", Boolean.valueOf(this.isAnimating), Boolean.valueOf(this.isShown));
            if (!this.isAnimating) {
                if (this.isShown) {
                    this.isShown = false;
                    this.isAnimating = true;
                    unregisterListeners();
                    cancelInfoLoad();
                    cancelSearch();
                    cancelGeoRequest();
                    this.isSearchingHome = false;
                    this.isHomeSearchStarted = false;
                    this.geoLocationOff = false;
                    this.selectedLocationId = null;
                    this.selectedIsHome = false;
                    if (immediate) {
                        hide();
                        return;
                    }
                    this.animator = new SearchAnimator(this.anchorView);
                    this.animator.onHideEnd.add(this.onHideListener);
                    this.animator.hide();
                    return;
                }
                throw new IllegalStateException("Closed already");
            }
            return;
        }
        throw new IllegalStateException("SearchView already removed");
    }

    /**
     * With 7 items (home plus 6 recents) the ad lands at index 5, after the fourth recent; exactly
     * 5 items add no ad, and disabled ads return a plain copy.
     */
    private List<ListItem> addAdSlot(List<LocationItem> list) {
        List<ListItem> result = new ArrayList(list);
        if (!Host.getInstance().getModel().getAds().isEnabled()) {
            return result;
        }
        // Ad goes after the fifth item
        if (list.size() > 5) {
            result.add(5, new AdItem("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"));
        }
        return result;
    }

    /**
     * Currently loading shows a spinner. No record and no error starts a load. A record is shown,
     * and a stale one with no error is dropped and reloaded with the spinner on. An error with no
     * record leaves neither weather nor spinner.
     */
    private void updateWeatherInfo(LocationItem item) {
        String id = item.locationId;
        boolean isLoading = this.weatherCache.isLoading(id);
        boolean hasError = this.weatherCache.hasError(id);
        WeatherItem record = this.weatherCache.getWeatherItem(id);
        AppConfig.logDebug("LocationSearchController", "recent: %s loading=%b, error=%b, hasWeather=%b, isUpdated=%b", id, Boolean.valueOf(isLoading), Boolean.valueOf(hasError), Boolean.valueOf(record != null), Boolean.valueOf(record != null ? record.isUpdated() : false));
        item.weather = null;
        item.isWeatherLoading = false;
        if (isLoading) {
            item.isWeatherLoading = true;
        } else if (record == null) {
            if (!hasError) {
                item.isWeatherLoading = true;
                this.weatherCache.loadWeather(id);
            }
        } else {
            item.weather = record;
            if (!record.isUpdated()) {
                if (!hasError) {
                    item.isWeatherLoading = true;
                    this.weatherCache.removeWeather(id);
                    this.weatherCache.loadWeather(id);
                }
            }
        }
    }

    /**
     * Shows the error's message text in the view instead of the list.
     */
    private void showError(AppException e) {
        log("showError", new Object[0]);
        this.searchView.showErrorText(e.getMessageText());
    }

    /**
     * Must be called before voice search, full search or opening settings; it also listens for
     * results of request code 20.
     */
    public void setPhotoDiscovery(PhotoDiscovery v) {
        activityLauncher = v;
        activityLauncher.addResultListener(20, this.onActivityResultListener);
    }

    private int getFavoriteIcon(boolean isFav) {
        return isFav ? R.drawable.ic_favorite_grey_24dp : R.drawable.ic_favorite_border_grey_24dp;
    }
}
