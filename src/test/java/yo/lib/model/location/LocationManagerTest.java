/*
 * Exercises LocationManager against StandInServer, with geo-location driven by TestGeoMonitor.
 * setUp follows the start-up order: system context, English locale, server at version 2, emptied
 * tables, and the repository observing the info collection once per JVM. It then reads or migrates
 * the database with the protections off, reads the recents and favorites from JSON, turns the
 * protections back on, selects home and starts the manager. Each test then drives home resolution,
 * the recents or downloads; download and waitFor poll the main looper until a task finishes or a
 * condition holds.
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.core.RsSystemContext;
import app.event.Event;
import app.i18n.LocaleManager;
import app.signal.Signal;
import task.Task2;
import yo.lib.model.StandInServer;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.database.LocationEntity;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.location.geo.IGeoLocationMonitor;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.YoServer;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();
    /**
     * Static because the repository is a shared singleton, so its observation of the info
     * collection is set up only once per JVM.
     */
    private static boolean observing;
    private LocationManager manager;

    /** Stands in for the device's geo monitor: the test sets the fix and fires the signal. */
    private static class TestGeoMonitor implements IGeoLocationMonitor {
        /**
         * Dispatched by the test itself after it sets the geo info's id, to tell the manager the
         * fix has changed.
         */
        private final Signal<Event> onChange = new Signal<>();
        private final ArrayList<String> visited = new ArrayList<>();
        /**
         * Shows whether the manager currently holds a monitoring request, as set by
         * requestMonitoring and cleared by releaseMonitoring.
         */
        boolean monitoring;

        @Override public Signal<Event> getOnLastGeoLocationChange() { return onChange; }
        @Override public ArrayList<String> getVisitedLocationIds() { return visited; }
        @Override public void requestMonitoring() { monitoring = true; }
        @Override public void releaseMonitoring() { monitoring = false; }
        @Override public void requestHighAccuracy() {}
        @Override public void releaseHighAccuracy() {}
        @Override public void dispose() {}
    }


    /** The start-up of HostLoadTask, HostModel.init and OptionsManager.readLocationLists. */
    @Before
    public void setUp() throws Exception {
        if (!RsSystemContext.isInitialized()) {
            RsSystemContext.initialize(RuntimeEnvironment.getApplication());
        }
        LocaleManager.setSystemLocale("en");
        LocaleManager.setLocale("en");
        YoServer.instantiate(server.url);
        YoServer.geti().version = 2;
        // Emptied so every test starts without rows left by an earlier one.
        OptionsDatabase.geti().clearAllTables();

        LocationRepository repository = YoRepository.geti().getLocationRepository();
        if (!observing) {
            repository.observeLocationInfoCollection();
            observing = true;
        }
        // Both switches stay off while the database is read and the lists are seeded, and are
        // turned on again before the selection and start below.
        repository.setMainThreadProtectionEnabled(false);
        repository.setStoringToDbEnabled(false);
        manager = new LocationManager();
        manager.setGeoLocationMonitor(new TestGeoMonitor());
        // Either reads existing rows or, when a migration from options is pending, stores the
        // current infos into the database.
        if (!LocationRepository.migrationFromOptionsNeeded()) repository.readFromDatabase();
        else repository.storeLocationInfosToDb();

        // org.json accepts the unquoted keys and single-quoted strings used here.
        manager.readRecentLocationsJson(new JSONObject("{location: [{id: 'gn:2640729'}]}"));
        // The fixed home comes from homeLocationId, and selectedId picks the "#home" alias that
        // resolveId maps back to it.
        manager.readFavoriteLocationsJson(new JSONObject("{homeLocationId: 'gn:2640729', selectedId: '#home'}"));
        manager.apply();
        repository.setMainThreadProtectionEnabled(true);
        repository.setStoringToDbEnabled(true);
        manager.setMainThreadProtectionEnabled(true);
        LocationInfoCollection.geti().setMainThreadProtectionEnabled(true);
        manager.selectLocation("#home", true);
        manager.start();
    }

    @Test
    public void homeFollowsGeoLocationAndRecentsKeepFavoritesFirst() throws Exception {
        assertEquals("gn:2640729", manager.resolveHomeId());

        // A geo fix wins over the fixed home only while geo-location is enabled.
        TestGeoMonitor monitor = (TestGeoMonitor) manager.getGeoLocationMonitor();
        // Enabling geo-location makes the manager request monitoring from the monitor.
        manager.setGeoLocationEnabled(true);
        assertTrue(monitor.monitoring);
        // The fix is changed on the geo info first, then the signal is dispatched so the manager
        // reacts to it.
        manager.getGeoLocationInfo().setLocationId("gn:2643743");
        monitor.onChange.dispatch(null);
        assertEquals("gn:2643743", manager.resolveId("#home"));
        manager.setGeoLocationEnabled(false);
        assertEquals("gn:2640729", manager.resolveId("#home"));

        // Newest recent first, a reselected one moves to the front, a favorite stays ahead.
        download("3067696");
        download("2775220");
        manager.selectLocation("gn:3067696");
        manager.selectLocation("gn:2775220");
        manager.setFavoriteLocation("gn:3067696", true);
        manager.selectLocation("gn:2640729");
        // Traced from recents [home]: two selections give [2775220, 3067696, home]; the favorite
        // then moves ahead, and selecting home puts it next, giving [3067696, home, 2775220].
        assertEquals(Arrays.asList("gn:3067696", "gn:2640729", "gn:2775220"), manager.getRecentLocations());
        manager.selectLocation("gn:2775220");
        // Reselecting 2775220 moves it to the front of the non-favorites, behind the favorite.
        assertEquals(Arrays.asList("gn:3067696", "gn:2775220", "gn:2640729"), manager.getRecentLocations());

        // Past the limit, the oldest non-favorites are dropped.
        for (int i = 0; i < LocationManager.MAX_RECENT_LOCATIONS_COUNT; i++) {
            manager.putToRecentsAndPurgeOld("gn:" + (100 + i));
        }
        assertEquals(LocationManager.MAX_RECENT_LOCATIONS_COUNT, manager.getRecentLocations().size());
        assertEquals("gn:3067696", manager.getRecentLocations().get(0));
        assertFalse(manager.hasRecent("gn:2640729"));
    }

    @Test
    public void downloadedLocationIsStoredInDatabase() throws Exception {
        LocationInfo info = download("3143244");
        assertEquals("Oslo", info.getName());
        assertEquals(info, LocationInfoCollection.geti().get("gn:3143244"));

        // stored reads the table directly, which shows the downloaded info was persisted and not
        // only kept in memory.
        assertEquals("Oslo", stored("gn:3143244").getName());
    }

    @Test
    public void withoutFixedHomeIpThenFirstGeoFixDecideHome() throws Exception {
        // Empty favorites leave no fixed home, so home is decided by IP detection and then by the
        // first geo fix.
        manager.readFavoriteLocationsJson(new JSONObject("{}"));
        assertNull(manager.getFixedHomeId());
        LocationInfoDownloadTask task = manager.startIpLocationDetectTask();
        waitFor(() -> task.isFinished());
        assertNull(task.getError());
        assertEquals("gn:2643743", manager.getIpLocationInfo().getLocationId());
        assertEquals("gn:2643743", manager.resolveHomeId());

        // The IP location's landscape change reaches the database through the repository.
        waitFor(() -> stored("gn:2643743") != null && "com.yowindow.village".equals(stored("gn:2643743").getLandscapeId()));

        // The first geo fix becomes the fixed home, so it stays home with geo-location off.
        TestGeoMonitor monitor = (TestGeoMonitor) manager.getGeoLocationMonitor();
        manager.setGeoLocationEnabled(true);
        manager.getGeoLocationInfo().setLocationId("gn:2640729");
        monitor.onChange.dispatch(null);
        // Turning geo-location off leaves the first fix as home, because it was made the fixed
        // home.
        manager.setGeoLocationEnabled(false);
        assertEquals("gn:2640729", manager.resolveHomeId());
    }

    /**
     * Downloads one location by its bare id through the manager and returns its info; a task error
     * fails the test.
     */
    private LocationInfo download(String id) throws Exception {
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(id);
        request.clientItem = "test";
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, manager);
        task.start();
        waitFor(() -> task.isFinished());
        assertNull(task.getError());
        return task.getInfo();
    }

    /** A fresh read of the location table; null when the id has no row. */
    private static LocationInfo stored(String id) {
        for (LocationEntity e : OptionsDatabase.geti().locationDao().getAll()) {
            if (e.locationId.equals(id)) return e.locationInfo;
        }
        return null;
    }

    /**
     * Fails after 10 s. The final idle runs whatever the last step posted, so callers see its
     * effects.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }
}
