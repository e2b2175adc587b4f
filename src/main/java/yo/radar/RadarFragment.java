/*
 * Hosts a weather radar map screen: it reads its settings from the intent, builds a map, and once
 * the map reports ready it creates a TileOverlayController that loads radar tile frames and
 * reports progress through events. Those events drive a small scene machine (live map or loading)
 * and, on the first tile refresh with more than one frame, fill the timeline seek bar, show the
 * bottom control bar and attach the play buttons. Seek bar drags, play and stop clicks, and taps
 * on tiles in an error state are forwarded back to the controller. The destroyed flag, set in
 * onDestroyView, stops the one-second stats refresh loops and ignores late progress updates after
 * teardown.
 */
package yo.radar;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.transitionseverywhere.Scene;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import rs.lib.util.LogMessage;
import rs.lib.util.Utils;

import app.core.AppConfig;
import app.core.DeviceFlags;
import app.core.RsSystemContext;
import rs.lib.view.map.projection.MapProjection;
import core.system.ui.util.DimensionUtils;
import app.i18n.LocaleManager;
import app.core.util.ListUtil;
import map.model.GoogleMapApi;
import map.model.LatLng2;
import map.model.LatLngBounds2;
import map.model.MarkerOptions2;
import support.core.DebugFlags;
import app.event.Listener;
import s.a.i0.time.DateUtils;
import app.weather.client.ForecaSession;
import app.weather.client.ForecaWebClient;
import app.logging.Logger;
import app.radar.model.RadarSource;
import app.radar.model.Region;
import app.radar.model.RegionLookupKt;
import app.radar.model.StatefulTileParams;
import app.radar.model.TileOverlayController;
import app.radar.model.TimelineFrame;
import app.radar.model.tiles.TileDataState;
import app.settings.Credentials;
import app.tiles.tasks.TileTaskFactory;
import lib.android.ui.BaseFragment;
import ui.effects.view.anim.ViewFader;
import yo.app.R;
import yo.host.Host;
import yo.host.model.LicenseState;
import yo.host.paidfeature.PurchaseHelper;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.radar.cells.WeatherCellsController;
import yo.radar.icon.CheckerDrawable;
import yo.radar.map.MapDataExtractor;
import yo.radar.map.MapFactory;
import yo.radar.view.MapTouchInterceptView;
import yo.radar.view.RadarPlayButton;
import yo.radar.view.RadarTimeControlBar;
import yo.radar.view.TileBounds;
import yo.radar.view.TimeLineSeekBar;
import yo.radar.view.TimeLineValue;
import yo.radar.view.WeatherCellsBar;

public class RadarFragment extends BaseFragment {
     /**
      * The API base URL, network id and content provider id come from intent extras in
      * doCreateView and are passed to Credentials before any web client is built.
      */
     private String apiBaseUrl = null;
     private String networkId = null;
     private String contentProviderId = null;
    private Button retryButton;
     private TextView tileInfoView;
     /**
      * Set once in onDestroyView; the delayed stats loops and the progress callbacks check it so
      * they do nothing after the view is gone.
      */
     private boolean destroyed;
     private TextView memInfoView;
     private View bottomSection;
     private WeatherCellsController radarController;
     private ViewGroup contentContainer;
     /**
      * Fixed from the resource configuration in doCreateView; it picks the legend, time badge and
      * play button layout and is not re-read later.
      */
     private boolean landscape;
     private View touchInterceptView;
     private TextView timeBadge;
     /**
      * Error-state tile picked by the map touch handler; the touchEvent listener reads it and then
      * clears it to null.
      */
     private StatefulTileParams interceptingTile;
     /**
      * Becomes true only in onMapReady, so onStart asks for the map to load until the first ready
      * callback arrives.
      */
     private boolean mapReady;
     private MapTouchInterceptView mapTouchInterceptView;
     private MapProjection mapProjection;
    private Button buyButton;

     private String resolvedLocationId;
     private GoogleMapApi mapView;
     private RadarTimeControlBar timeControlBar;


     private RadarPlayButton playButton;

    private View legendView;
     private RadarPlayButton topPlayButton;

     /**
      * The play button whose play and stop events are already wired to the controller;
      * updateControls compares it with playButton so each button gets only one pair of listeners.
      */
     private RadarPlayButton listenedPlayButton;

     private TileOverlayController tileOverlayController;

     /**
      * Radar API selector from the "extra_api" intent extra; 1 when the extra is absent.
      */
     private int radarApi = 1;



     /**
      * Runs on each tile refresh from the overlay controller. It needs at least two timeline
      * frames, so a refresh with zero or one frame is ignored. It then binds a Location for
      * resolvedLocationId to the cells controller, builds the controls and slides up the control
      * bar. It switches to the live map either now, or once the data-ready signal fires if that
      * has not happened yet.
      */
     private Listener tileListener = new Listener() {
        @Override
        public void onEvent(Object e) {
            Utils.assertNotNull(tileOverlayController, "myTileOverlayController is null already");
            // The assertion above does not return, so this branch reports the null controller with
            // the current thread state and then stops.
            if (tileOverlayController == null) {
                AppConfig.reportError(new IllegalStateException(String.format("%s, isMain=%b", "myTileOverlayController is null already", RsSystemContext.getInstance().isUiThread())));
                return;
            }
            List<TimelineFrame> fullVector = tileOverlayController.getTimeMomentList();
            if (fullVector.size() <= 1) {
                return;
            }
            LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
            // The location must be set before updateControls, because the timeline labels are
            // formatted in its time zone.
            Location location = new Location(locationManager, "radar");
            location.select(resolvedLocationId);
            radarController.location = location;
            updateControls();
            showControlBar();
            boolean isEventNotFired = !radarController.getDataReady().getValue();
            if (isEventNotFired) {
                // One-shot listener: it removes every data-ready listener before switching, so a
                // later signal does not switch scenes again.
                radarController.getDataReady().add(event -> {
                    radarController.getDataReady().removeAll();
                    switchScene(SCENE_LIVE_MAP);
                });
                return;
            }
            switchScene(SCENE_LIVE_MAP);
        }
    };
    /**
     * Starts at -1, which matches no scene id, so the first switchScene call always enters its
     * scene.
     */
    private int sceneState = -1;

     private Handler handler = new Handler();
     private int pendingScene = SCENE_NONE;
     private static final int SCENE_NONE = 0;
     private static final int SCENE_LIVE_MAP = 1;
     private static final int SCENE_LOADING = 3;
     private static final int SCENE_DEMO = 4;

     private Region locationCat = Region.UNITED_STATES;

    public RadarFragment() {
        setRetainInstance(false);
        setTag("RadarFragment");
    }

     /**
      * Rebuilds the seek bar from the controller's frame list: one step per frame, a label per
      * frame, and the thumb placed on the "now" frame. It returns without changes when the list is
      * empty.
      */
     private void updateTimeLine() {
        TimeLineSeekBar timeLineSeekBar = timeControlBar.getTimeLineSeekBar();
        List<TimelineFrame> fullVector = tileOverlayController.getTimeMomentList();
        if (fullVector.isEmpty()) {
            return;
        }
        String live = LocaleManager.translate("LIVE");
        // Index of the first frame flagged isNow; the seek bar starts on it.
        int livePosition = ListUtil.findIndex(fullVector, new ListUtil.Condition<TimelineFrame>() {
            @Override
            protected boolean condition() {
                return getItem().isNow;
            }
        });
        timeLineSeekBar.setMax(fullVector.size() - 1);
        List<TimeLineValue> values = new ArrayList<>();
        ListUtil.forEach(fullVector, new ListUtil.ItemRunnable<TimelineFrame>() {
            @Override
            public void run() {
                TimelineFrame moment = item;
                // The "now" frame shows the translated LIVE text, while the others show their
                // timestamp formatted in the bound location's time zone.
                String value = moment.isNow ? live : TimeLineSeekBar.formatLabel(DateUtils.format(moment.getTimestamp(), radarController.location.getMainInfo().getTimeZone()));
                // Relative position of the label along the bar; with 5 frames, index 2 gives 2 / 4
                // = 0.5, the middle.
                float percentage = (float) index / (fullVector.size() - 1);
                values.add(new TimeLineValue(value, moment.isNow, moment.getTimestamp(), percentage));
            }
        });
        timeLineSeekBar.setValues(values);
        timeLineSeekBar.setProgress(livePosition);
        timeLineSeekBar.setProgressChangeListener(new TimeLineSeekBar.ProgressListener() {
            @Override
            public void onStartTracking(SeekBar seekBar) {
                RadarFragment.this.onStartTracking(seekBar);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                RadarFragment.this.onProgressChanged2(seekBar, progress, fromUser);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                RadarFragment.this.onStopTracking(seekBar);
            }
        });
    }

     /**
      * When the map service is not available it shows the availability error dialog before
      * returning.
      */
     private boolean ensureMapStyle() {
        if (mapView.isAvailable()) {
            return true;
        }
        mapView.showAvailabilityErrorDialog();
        return true;
    }

     /**
      * Shows or hides the play buttons for the orientation and license state, refreshes the
      * timeline and applies the weather cell layout to the seek bar's cells bar.
      */
     private void updateControls() {
        LicenseState ls = Host.getInstance().getModel().getConfigStore();
        // The debug flag counts as licensed here.
        boolean licensed = DebugFlags.analyticsEnabled || ls.isLicensed();
        // The control bar's own play button is only used in landscape with a license; otherwise
        // playButton keeps the top button assigned in doCreateView.
        boolean landscapeInNormalMode = landscape && licensed;
        timeControlBar.setPlayVisible(landscapeInNormalMode);
        if (landscapeInNormalMode) {
            playButton = timeControlBar.getPlayButton();
        }
        // The top button is visible only in portrait for licensed users.
        topPlayButton.setVisibility(landscape || !licensed ? View.GONE : View.VISIBLE);
        TimeLineSeekBar timeLineSeekBar = timeControlBar.getTimeLineSeekBar();
        timeLineSeekBar.setTimeZone(radarController.location.getMainInfo().getTimeZone());
        updateTimeLine();
        // Listeners are added once per button, so later refreshes do not register another pair.
        if (playButton != listenedPlayButton) {
            listenedPlayButton = playButton;
            playButton.playEvent.add(event -> tileOverlayController.onPlayClick());
            playButton.stopEvent.add(event -> tileOverlayController.onPauseClick());
        }
        WeatherCellsBar cellsBar = timeLineSeekBar.getWeatheCellsBar();
        radarController.applyCellLayout(cellsBar);
        // The control wrapper is re-laid out after the timeline and cell bar have changed.
        View controlWrapper = findViewById(R.id.control_wrapper);
        controlWrapper.requestLayout();
    }

     /**
      * Fades the badge out only when it is visible, so repeated stop events do not restart the
      * fade.
      */
     private void hideTimeBadge() {
        if(timeBadge.getVisibility() == View.VISIBLE) {
            ViewFader.fadeOut(timeBadge);
        }
    }

     private void unsupportedOperation() {
        throw new Error("NOT implemented");
    }

     /**
      * Applies the radar progress color to both the indeterminate and the progress drawables with
      * SRC_IN, which keeps each drawable's shape and replaces its color.
      */
     private void tintProgressBar() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        int value = ContextCompat.getColor(getActivity(), R.color.radar_progress_color);
        progressBar.getIndeterminateDrawable().setColorFilter(value, PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(value, PorterDuff.Mode.SRC_IN);
    }

     /**
      * Shows the bottom section and slides it up; work that needs the laid-out control bar runs
      * when the animation starts.
      */
     private void showControlBar() {
        bottomSection.setVisibility(View.VISIBLE);

        Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.radar_botton_up_animation);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                View controlWrapper = findViewById(R.id.control_wrapper);
                // Sizes the touch interceptor to the control wrapper's current height, so drags
                // over that whole area reach the timeline through the interceptor.
                ViewGroup.LayoutParams lp = touchInterceptView.getLayoutParams();
                lp.height = controlWrapper.getHeight();
                touchInterceptView.setLayoutParams(lp);
                radarController.loadWeather();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (landscape) {
                    legendView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bottomSection.startAnimation(slideUp);
    }

     /**
      * Debug-only loop that shows heap figures in MB and then reschedules itself one second later
      * until destroyed is set.
      */
     private void updateMemoryStats() {
        // Integer division by 1048576 (2^20) gives whole megabytes, truncated; 268435456 bytes
        // gives 256.
        long total = Runtime.getRuntime().maxMemory() / 1048576;
        String message = "Memmory stats.\n";
        message += "Total: " + total + "MB\n";
        long used = Runtime.getRuntime().totalMemory() / 1048576;
        message += "Consumed: " + used + "MB\n";
        message += "Skyline support team.";
        memInfoView.setText(message);
        handler.postDelayed(() -> {
            if (destroyed) {
                return;
            }
            updateMemoryStats();
        }, 1000);
    }

     /**
      * Debug-only loop showing the controller's cache and request counts, reported as 0 while the
      * controller is null; it reposts itself each second until destroyed.
      */
     private void updateTileStats() {
        int cacheSize = tileOverlayController == null ? 0 : tileOverlayController.getCacheSize();
        int requestCount = tileOverlayController == null ? 0 : tileOverlayController.getRequestCount();
        String message = "Tiles stats.\n";
        message += "total count: " + cacheSize + "\n";
        message += "request count: " + requestCount + "";
        tileInfoView.setText(message);
        handler.postDelayed(() -> {
            if (destroyed) {
                return;
            }
            updateTileStats();
        }, 1000);
    }

    /**
     * Sets destroyed first so the pending loops stop. It removes the tile listener before
     * disposing the controller so no refresh reaches a disposed controller, then clears touch
     * hooks, disposes the map and cancels the cells controller.
     */
    @Override
    public void onDestroyView() {
        Logger.debug("YoRadar::RadarFragment", "onDestroyView");
        destroyed = true;
        Crashlytics.setBool("myIsDestroyed", true);
        if (tileOverlayController != null) {
            tileOverlayController.getTileRefresh().remove(tileListener);
            tileOverlayController.dispose();
            tileOverlayController = null;
        }
        mapTouchInterceptView.touchEvent.clear();
        mapTouchInterceptView.touchHandler = null;
        if (mapView != null) {
            mapView.dispose();
        }
        mapView = null;
        mapReady = false;
        if (radarController != null) {
            radarController.cancel();
            radarController = null;
        }
        super.onDestroyView();
    }

    /**
     * Asks the map to load on each start until onMapReady marks it ready.
     */
    @Override
    public void onStart() {
        super.onStart();
        boolean present = ensureMapStyle();
        if (!mapReady && present) {
            mapView.loadMap();
        }
    }

    /**
     * Pauses playback and resets the play button to action state 0 so playback is not left running
     * while the screen is hidden.
     */
    @Override
    public void onStop() {
        if (tileOverlayController != null){
            tileOverlayController.pausePlayback();
        }
        if (timeControlBar != null) {
            playButton.setActionState(0);
        }
        super.onStop();
    }

     /**
      * Ignores a request for the scene already shown, so repeated loading or finished events do
      * not re-enter it. Otherwise it records the new state and enters the matching layout in the
      * content container.
      */
     private void switchScene(int sceneId) {
        if (sceneId == sceneState) {
            return;
        }
        sceneState = sceneId;
        int layoutId = sceneLayout(sceneId);
        Scene scene = Scene.getSceneForLayout(contentContainer, layoutId, getActivity());
        bindScene(sceneId, scene);
    }

     /**
      * Fills the three legend sections with a left-to-right gradient of their color set and a
      * translated title. The color order is reversed first on right-to-left layouts.
      */
     private void setupLegend(View parent) {
        int[] sectionIds = {
                R.id.section_1,
                R.id.section_2,
                R.id.section_3,
        };
        int[][] colorSets = {
                {
                        0xFF00E182, 0xFF00C855, 0xFF00A541, 0xFF008737, 0xFF006E32, 0xFF005F28, 0xFFFFEB00, 0xFFF56400, 0xFFEB008C, 0xFF7C007C,// rain
                },
                {
                        0xFFFFC8DE, 0xFF8C0A69,// sleet
                },
                {
                        0xFF3CF0FA, 0xFF050055,// snow
                },
        };

       String rainLabel = LocaleManager.translate("Rain");
       String sleetLabel = LocaleManager.translate("Sleet");
       String snowLabel = LocaleManager.translate("Snow");

       String[] titles = {
               rainLabel,
               sleetLabel,
               snowLabel
        };
        // The loop bound matches the three entries in sectionIds, colorSets and titles; each array
        // is indexed by the same i.
        for (int i = 0; i < 3; i++) {
            View sectionView = parent.findViewById(sectionIds[i]);
            View paletteView = sectionView.findViewById(R.id.image);
            int[] colors = colorSets[i];
            mirrorForRtl(colors);
            GradientDrawable paletteImage = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            paletteImage.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.radar_legend_corner_radius));
            paletteView.setBackground(paletteImage);

            TextView titleView = sectionView.findViewById(R.id.title);
            titleView.setText(titles[i]);

            // On tablets the second section's palette is sized from its title's measured width
            // less twice the base margin, but never below 60dp; a 200px title with a 16px margin
            // gives 168px unless 60dp is wider.
            if (i == 1 && DeviceFlags.isTablet) {
                titleView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int width = titleView.getMeasuredWidth();

                ViewGroup.LayoutParams params = paletteView.getLayoutParams();
                int rtlFix = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
                params.width = Math.max((int) DimensionUtils.dpToPx(getActivity(), 60), width - rtlFix * 2);
                paletteView.setLayoutParams(params);
            }
        }
    }

     /**
      * Maps a scene id to its layout resource; SCENE_NONE and unknown ids give 0.
      */
     private int sceneLayout(int id) {

        switch (id) {
            case SCENE_LIVE_MAP:
                return R.layout.scene_map_main;
            case SCENE_LOADING:
                return R.layout.scene_map_loading;
            case SCENE_DEMO:
                return R.layout.scene_demo;
            default:
                return 0;
        }
    }

     private void onSceneExit(int sceneId) {
    }

     /**
      * Runs as the scene's enter action; the loading scene hides the retry button and tints its
      * progress bar.
      */
     private void onSceneEnter(int sceneId) {
        switch (sceneId) {
            case SCENE_LIVE_MAP:
                onSceneLoading();
                break;
            case SCENE_LOADING:
                retryButton.setVisibility(View.GONE);
                tintProgressBar();
                break;
            case SCENE_DEMO:
                unsupportedOperation();
        }
    }

     /**
      * Compares the touch's raw screen coordinates with the on-screen rectangle of whichever
      * button playButton currently holds.
      */
     private boolean isOutsideButton(MotionEvent event) {
        Rect h = new Rect();
        playButton.getGlobalVisibleRect(h);
        return !h.contains((int) event.getRawX(), (int) event.getRawY());
    }

     private void onSceneLoading() {
    }

     /**
      * Shows the badge with the frame time at the given seek position, using the bound location's
      * time zone.
      */
     private void updateTimeBadge(int position) {
        TimelineFrame moment = tileOverlayController.getTimeMomentList().get(position);
        String label = TimeLineSeekBar.formatLabel(DateUtils.format(moment.getTimestamp(), radarController.location.getMainInfo().getTimeZone()));
        // The "now" frame reads LIVE, except for the NWS radar source, which keeps the formatted
        // time.
        if (tileOverlayController.radarSource() != RadarSource.NWS_RADAR && moment.isNow) {
            label = LocaleManager.translate("LIVE");
        }
        timeBadge.setText(label);
        if (timeBadge.getVisibility() != View.VISIBLE) {
            timeBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the intent extras, sets up credentials, logging and the map, enters the live map
     * scene, and then looks up and wires the controls. Radar data only starts once the map reports
     * ready.
     */
    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        radarApi = getIntent().getIntExtra("extra_api", 1);
         this.resolvedLocationId = getIntent().getStringExtra("extra_resolved_location_id");
        apiBaseUrl = getIntent().getStringExtra("extra_base_url");
        networkId = getIntent().getStringExtra("extra_network_id");
        contentProviderId = getIntent().getStringExtra("extra_content_provider_id");
        boolean isResEnabled = DebugFlags.analyticsEnabled;
        Credentials.INSTANCE.setCredentials(apiBaseUrl, networkId, contentProviderId);
        // The error logger formatter always uses Locale.US and treats the data argument as the
        // varargs array for String.format.
        Logger.ErrorLogger.setFormatter(new Function2<String, Object, String>() {
            @Override
            public String invoke(String formats, Object data) {
                return String.format(Locale.US, formats, (Object[]) data);
            }
        });
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        radarController = new WeatherCellsController();
        radarController.setHasActionButton(landscape);
        String locationCode;
        // Without a "extra_loc_cat" extra the region code falls back to the United States region.
        if (getIntent().hasExtra("extra_loc_cat")) {
            locationCode = getIntent().getStringExtra("extra_loc_cat");
        }
        else locationCode = Region.UNITED_STATES.getCode();
        this.locationCat = RegionLookupKt.findByCode(locationCode);
        AppConfig.logInfo(LogMessage.build(
                "radarApi=", Integer.toString(radarApi),
                "locationCat=", locationCode,
                "locationId=", resolvedLocationId));

        retryButton = (Button) findViewById(R.id.retry_button);
        retryButton.setText(LocaleManager.translate("Retry"));
        // Retry asks the controller to show the overlays again; the button is made visible by the
        // capabilities-failed handler.
        retryButton.setOnClickListener(view -> {
            Logger.debug("YoRadar::RadarFragment", "onRetry");
            tileOverlayController.showOverlays();
        });

        buyButton = (Button) findViewById(R.id.buy_button);
        // The purchase button is shown only when the config store reports no license.
        if (!Host.getInstance().getModel().getConfigStore().isLicensed()) {
            buyButton.setText(LocaleManager.translate("Get Full Version"));
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setOnClickListener(v -> {
                PurchaseHelper.openPurchase(getActivity(), 3);
            });
        }
        mapView = MapFactory.INSTANCE.createMap(getActivity());
        mapView.attachMapFragment(R.id.map);
        // The controller and all the tile, touch and scene wiring are created in onMapReady.
        mapView.observeReady().add(yEvent -> onMapReady(mapView));
        contentContainer = (ViewGroup) findViewById(R.id.content);
        mapTouchInterceptView = (MapTouchInterceptView) findViewById(R.id.map_toch_intercept_view);

        Logger.enabled = true;
        Logger.verbose = isResEnabled;
        Logger.debug("YoRadar::RadarFragment", "onCreate: api url: %s", apiBaseUrl);
        // The debug panel and its two one-second refresh loops run only when the debug flag is
        // set.
        if (isResEnabled) {
            findViewById(R.id.debug_info).setVisibility(View.VISIBLE);
            memInfoView = (TextView) findViewById(R.id.tv_meminfo);
            updateMemoryStats();
            tileInfoView = (TextView) findViewById(R.id.tv_tile_info);
            updateTileStats();
        }
        // The live map scene is entered before the controls that follow are looked up.
        switchScene(SCENE_LIVE_MAP);
        // The top button starts as the active play button; updateControls may replace it with the
        // control bar's button in landscape.
        topPlayButton = playButton = (RadarPlayButton) findViewById(R.id.top_button);
        legendView = findViewById(R.id.control_bar_legend);
        if (landscape) {
            legendView =  findViewById(R.id.landscape_mode_bottom_legend);
            topPlayButton.setVisibility(View.GONE);
        }
        legendView.setVisibility(View.VISIBLE);
        setupLegend(legendView);
        timeControlBar = (RadarTimeControlBar) findViewById(R.id.control_bar);
        bottomSection = findViewById(R.id.bottom_section);
        timeControlBar.getTimeLineSeekBar().getSeekBarWithLabel().getSeekBar();
        timeBadge = (TextView) findViewById(R.id.portrait_time_badge);
        if (landscape) {
            timeBadge = (TextView) findViewById(R.id.landscape_time_badge);
        }
        radarController.cellsBar = timeControlBar.getTimeLineSeekBar().getWeatheCellsBar();
        // The rounded-rectangle drawable is copied and tinted grey for the badge background.
        Drawable gradientBackground = ContextCompat.getDrawable(getActivity(), R.drawable.ic_round_rect);
        int grey = ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent);
        tintBackground(timeBadge, gradientBackground, grey);
        TimeLineSeekBar timeLineSeekBar = timeControlBar.getTimeLineSeekBar();
        touchInterceptView = findViewById(R.id.touch_interceptor);
        // Drags that start outside the play button are forwarded to the timeline
        touchInterceptView.setOnTouchListener(new View.OnTouchListener() {
            private boolean tracking;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN && !tracking) {
                    return false;
                }
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        // A press on the play button is not consumed, so the button still gets its
                        // own touch events.
                        if (!isOutsideButton(event)) {
                            return false;
                        }
                        tracking = true;
                        timeLineSeekBar.startTouch();
                        timeLineSeekBar.handleTouch(event);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        timeLineSeekBar.handleTouch(event);
                        break;
                    }
                    // Releasing ends the drag on the seek bar and resets tracking, so later move
                    // events pass through again.
                    case MotionEvent.ACTION_UP: {
                        tracking = false;
                        timeLineSeekBar.endTouch();
                        break;
                    }
                }
                return true;
            }
        });
        // All views are looked up through findViewById, and the method returns null.
        return null;
    }

     /**
      * Receives frame changes from the controller during playback; it does nothing after teardown
      * or before the control bar exists.
      */
     public void setProgressValue(int progress) {
        if (destroyed) {
            return;
        }
        if (timeControlBar != null) {
            timeControlBar.getTimeLineSeekBar().setProgress(progress);
        }
    }

     /**
      * End of a drag: the badge fades out and the controller is told that tracking stopped.
      */
     public void onStopTracking(SeekBar seekBar) {
        Logger.debug("YoRadar::RadarFragment", "onStopTrackingTouch");
        hideTimeBadge();
        tileOverlayController.onStopTrackingTouch();
    }

     /**
      * Reverses the array in place on right-to-left layouts by swapping ends toward the middle;
      * with 10 colors, indices 0..4 swap with 9..5, and an odd-length middle entry stays put.
      */
     private void mirrorForRtl(int[] colors) {
        boolean isRTL = getResources().getBoolean(R.bool.is_rtl);
        if (isRTL) {
            for (int i = 0; i < colors.length / 2; i++) {
                int temp = colors[colors.length - 1 - i];

                colors[colors.length - 1 - i] = colors[i];

                colors[i] = temp;
            }
        }
    }

     /**
      * Copies the drawable through its constant state and mutates the copy, so tinting does not
      * change other users of the same resource. Nothing is set unless the copy is a
      * GradientDrawable.
      */
     private static void tintBackground(View target, Drawable ic_round_rect, int color) {
        Drawable drawable = ic_round_rect.getConstantState().newDrawable().mutate();
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable)drawable).setColor(color);
            target.setBackground(drawable);
        }
    }

     /**
      * The exit and enter actions are attached before enter() so that the new scene's enter hook
      * runs.
      */
     private void bindScene(int id, Scene scene) {
        scene.setExitAction(() -> onSceneExit(id));
        scene.setEnterAction(() -> onSceneEnter(id));
        scene.enter();
    }

     /**
      * Sets up the map, then builds the tile controller, subscribes to all of its events and
      * starts loading the overlays.
      */
     public void onMapReady(GoogleMapApi googleMap) {
        mapView = googleMap;
        // The built-in zoom controls are disabled; the zoom_in and zoom_out buttons below go
        // through the controller.
        mapView.getUiSettings().setZoomControlsEnabled(false);
        // The projection is kept for converting touch points to coordinates and tile bounds back
        // to screen space.
        mapProjection = MapDataExtractor.INSTANCE.getMapData(mapView);
        boolean isDarkMode = getResources().getBoolean(R.bool.isNightMode);
        if (isDarkMode) {
            mapView.setMapStyle(R.raw.mapstyle_night);
        }
        if (getIntent() == null) {
            return;
        }
        // These fallback coordinates are used when the intent carries no position extras.
        double lat = getIntent().getDoubleExtra("extra_lat", 40.705311);
        double lng = getIntent().getDoubleExtra("extra_long", -74.2581954);

        LatLng2 start = new LatLng2(lat, lng);
        mapView.moveCamera(start, 6);
        Logger.debug("YoRadar::RadarFragment", "onMapReady: locationCat=%s", locationCat);
        mapReady = true;

        LatLng2 latLng = new LatLng2(start.getLatitude(), start.getLongitude());
        MarkerOptions2 markerOptions2 = new MarkerOptions2(R.drawable.ic_map_marker_blue, latLng, 0.9f);

        mapView.addMarker(markerOptions2);

        // Request chain: the web client at the base URL feeds a session, which backs the tile task
        // factory used by the controller.
        ForecaWebClient client = new ForecaWebClient(apiBaseUrl);
        ForecaSession session = new ForecaSession(client);
        TileTaskFactory fabric = new TileTaskFactory(session);
        tileOverlayController = new TileOverlayController(mapView, locationCat, radarApi, fabric);
        tileOverlayController.restoreBytes(CheckerDrawable.renderIconPng(getActivity(), false));
        tileOverlayController.feedBytes(CheckerDrawable.renderIconPng(getActivity(), true));
        // Frame changes from playback move the seek bar through setProgressValue.
        tileOverlayController.getFrameChanged().add(integer -> setProgressValue(integer));
        tileOverlayController.getPlayStop().add(event -> {
            hideTimeBadge();
            if (timeControlBar != null) {
                playButton.setActionState(0);
            }
        });
        tileOverlayController.getPlayStart().add(event -> {
            updateTimeBadge(timeControlBar.getTimeLineSeekBar().getSeekBarWithLabel().getProgress());
        });
        // Claims a map touch only when it lands on a tile in the error state and inside that
        // tile's on-screen bounds; it stores that tile so touchEvent can act on it.
        mapTouchInterceptView.touchHandler = new Function1<MotionEvent, Boolean>() {
            private Point point = new Point();

            @Override
            public Boolean invoke(MotionEvent event) {
                point.set(Math.round(event.getX()), Math.round(event.getY()));
                LatLng2 geographicPoint = mapProjection.fromScreenLocation(point);
                LatLngBounds2 bounds = mapView.getVisibleRegion().getBounds();
                StatefulTileParams params = tileOverlayController.getTouchedTileParams(geographicPoint, bounds);
                boolean hasInterceptingTile = false;
                if (params != null && params.getState() == TileDataState.STATE_ERROR) {
                    Logger.debug("YoRadar::RadarFragment", "hasInterceptingTile: tile=" + params);
                    hasInterceptingTile = TileBounds.Companion.of(mapProjection, params.getCoords()).contains(event.getRawX(), event.getRawY());
                    if (hasInterceptingTile) {
                        interceptingTile = params;
                        Logger.debug("YoRadar::RadarFragment", "intercepting tile touch");
                    }
                }
                return hasInterceptingTile;
            }
        };
        // Reads the tile recorded by touchHandler and reports a tap only if the event is still
        // inside that tile's bounds; the stored tile is cleared afterwards either way.
        mapTouchInterceptView.touchEvent.add(event -> {
            boolean touchedTile = TileBounds.Companion.of(mapProjection, interceptingTile.getCoords()).contains(event.getRawX(), event.getRawY());
            if (touchedTile) {
                tileOverlayController.onTileTouched(interceptingTile);
            }
            interceptingTile = null;
        });
        // When the capabilities request fails, the screen returns to the live map, shows a network
        // error and exposes the retry button; it is skipped when detached from an activity.
        tileOverlayController.getCapabilitiesFailed().add(event -> {
            if (getActivity() == null) {
                return;
            }
            switchScene(SCENE_LIVE_MAP);
            Toast.makeText(getActivity(), LocaleManager.translate("Network error"), Toast.LENGTH_LONG).show();
            retryButton.setVisibility(View.VISIBLE);
        });
        tileOverlayController.getOverlayReset().add(event -> {
            Logger.debug("YoRadar::RadarFragment", "onLoadingStarted");
            switchScene(SCENE_LOADING);
        });
        tileOverlayController.getLoadingFinished().add(obj -> {
            Logger.debug("YoRadar::RadarFragment", "onLoadingFinished");
            switchScene(SCENE_LIVE_MAP);
        });
        // All listeners are attached before showOverlays so that no early event is missed.
        tileOverlayController.getTileRefresh().add(tileListener);
        tileOverlayController.showOverlays();
        radarController.overlayController = tileOverlayController;

        findViewById(R.id.reset_tiles).setOnClickListener(view -> tileOverlayController.resetCurrentOverlay());

        findViewById(R.id.show_debug_tiles).setOnClickListener(view -> tileOverlayController.toggleOverlayVisibility());

        findViewById(R.id.zoom_in).setOnClickListener(v -> {
            tileOverlayController.zoomIn();
        });

        findViewById(R.id.zoom_out).setOnClickListener(v -> {
            tileOverlayController.zoomOut();
        });

    }

     public void onStartTracking(SeekBar seekBar) {
        Logger.debug("YoRadar::RadarFragment", "onStartTackingTouch");
        tileOverlayController.onStartTrackingTouch();
    }

     /**
      * For user drags it shows the chosen frame and resets the play button. The badge is updated
      * for user drags and during playback.
      */
     public void onProgressChanged2(SeekBar seekBar, int progress, boolean fromUser) {
        if (destroyed) {
            return;
        }
        if (fromUser) {
            TimelineFrame moment = tileOverlayController.getTimeMomentList().get(progress);
            tileOverlayController.showOverlayForTimeMoment(moment);
            playButton.setActionState(0);
        }
        if (tileOverlayController == null) {
            return;
        }
        if (tileOverlayController.isPlaying() || fromUser) {
            updateTimeBadge(progress);
        }
    }
}
