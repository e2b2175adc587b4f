package yo.lib.model.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.core.RsSystemContext;
import app.i18n.LocaleManager;
import s.a.i0.time.DateUtils;
import yo.lib.model.StandInServer;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.cache.CurrentWeatherRecord;
import yo.lib.model.weather.cache.ForecastWeatherRecord;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCachePurgeTask;
import yo.lib.model.weather.cache.WeatherCacheRecord;

@RunWith(RobolectricTestRunner.class)
public class WeatherLoadingTest {
    /**
     * Location id used both for the selected location and in the cache file names checked below.
     */
    private static final String OXFORD = "gn:2640729";
    @ClassRule
    public static final StandInServer server = new StandInServer();


    /**
     * The isInitialized guard keeps a second test in the same run from initializing the context
     * again.
     */
    private static void setUp(String url) {
        if (!RsSystemContext.isInitialized()) RsSystemContext.initialize(RuntimeEnvironment.getApplication());
        LocaleManager.setSystemLocale("en");
        LocaleManager.setLocale("en");
        YoServer.instantiate(url);
        YoServer.geti().locationServerUrl = url;
    }

    @Test
    public void loadsCachesReloadsAndRefreshesLocationWeather() throws Exception {
        setUp(server.url);
        // Oxford, the default home, is the location the collection starts with.
        LocationManager manager = new LocationManager();
        Location location = new Location(manager, "test");
        location.select(OXFORD);
        // Runs the work that select posted before any weather is loaded.
        ShadowLooper.idleMainLooper();
        // false asks for a normal load; true is the manual reload that skips the local cache.
        WeatherLoadTask current = location.weather.current.loadWeather(false);
        WeatherLoadTask forecast = location.weather.forecast.loadWeather(false);
        // Both tasks must be finished before success is checked; the error is put in the assertion
        // message.
        waitUntil(() -> current.isFinished() && forecast.isFinished());
        assertTrue("" + current.getError(), current.isSuccess());
        assertTrue("" + forecast.getError(), forecast.isSuccess());
        // The weather objects can report their data later than the tasks report finishing.
        waitUntil(() -> location.weather.current.have() && location.weather.forecast.have());

        // The downloaded records are written to the cache dir's weather/ folder.
        WeatherRequest request = current.getRequest();
        File file = new File(WeatherCache.getCacheDir(RsSystemContext.getInstance().getContext()),
                WeatherCache.Companion.createCacheFileName(OXFORD, "current", request.resolveServerProviderId()));
        // The file is written asynchronously, so the test waits for it before reading the record.
        waitUntil(file::exists);
        CurrentWeatherRecord downloaded = (CurrentWeatherRecord) WeatherManager.geti().getCache().getRecord(request, false);

        // A fresh cache (as after a restart) reads the record back from the file.
        Field cacheField = WeatherManager.class.getDeclaredField("cache");
        cacheField.setAccessible(true);
        // A new, empty WeatherCache replaces the current one, so the next request has to read the
        // record back from the file.
        cacheField.set(WeatherManager.geti(), new WeatherCache());
        // A one-element array lets the lambda store the record it receives.
        WeatherCacheRecord[] reloaded = {null};
        WeatherManager.geti().getCache().asyncRequestRecord(request, record -> reloaded[0] = record);
        waitUntil(() -> reloaded[0] != null);
        assertEquals(downloaded.getUpdateTime(), ((CurrentWeatherRecord) reloaded[0]).getUpdateTime());
        assertEquals(downloaded.getDownloadTime(), reloaded[0].getDownloadTime());
        // A forecast whose intervals are all unknown reads as one without intervals.
        ForecastWeatherRecord unknown = new ForecastWeatherRecord(OXFORD, "forecast", null);
        unknown.readForecastJson(new JSONObject("{\"intervals\": {\"interval\": [{\"unknown\": \"yes\"}]}}"));
        assertTrue(unknown.getIntervals().isEmpty());

        // Once the record expires, the auto updater downloads it again.
        location.weather.current.setAutoUpdate(true);
        ShadowLooper.idleMainLooper();
        assertEquals(downloaded.getDownloadTime(), WeatherManager.geti().getCache().getRecord(request, false).getDownloadTime());
        // One second past the moment the record is due for its next download.
        long expired = reloaded[0].getNextDownloadGmt() + 1000;
        try {
            // Moves the time DateUtils reports; the finally block sets it back to 0 so later code
            // sees normal time.
            DateUtils.setDebugGmt(expired);
            // Advances the looper by the download interval plus one second, so an update scheduled
            // for that interval runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(reloaded[0].getNextDownloadIntervalSec() + 1));
            // A download time at or after the moved clock shows that a new download happened.
            waitUntil(() -> WeatherManager.geti().getCache().getRecord(request, false).getDownloadTimeAsDate() >= expired);
            assertNull(WeatherManager.geti().getCache().getRecord(request, false).error);
        } finally {
            DateUtils.setDebugGmt(0);
        }

        // The purge task deletes cache files older than a week and keeps the rest.
        File forecastFile = new File(file.getParentFile(), WeatherCache.Companion.createCacheFileName(
                OXFORD, "forecast", forecast.getRequest().resolveServerProviderId()));
        // 8 * 24 * 3600 * 1000 ms is 691,200,000 ms, eight days back, past the one-week limit;
        // setLastModified returns false on failure.
        assertTrue(forecastFile.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
        WeatherCachePurgeTask purge = new WeatherCachePurgeTask();
        purge.start();
        waitUntil(purge::isFinished);
        assertFalse(forecastFile.exists());
        assertTrue(file.exists());
    }

    @Test
    public void failsWithNoConnectionWhenServerUnreachableAndNetworkDown() throws Exception {
        String closedUrl;
        // Binding port 0 takes a free port, and try-with-resources closes it, so nothing listens
        // at this URL.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
        setUp(closedUrl);
        ConnectivityManager cm = (ConnectivityManager) RsSystemContext.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The active network is cleared here and the saved value is restored in the finally block.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            WeatherRequest request = new WeatherRequest(OXFORD, "current");
            request.setProviderId("metar");
            request.clientItem = "test";
            // A manual reload skips the local cache, as CurrentWeather.loadWeather(true) does.
            request.setIgnoreLocalCache(true);
            WeatherLoadTask task = new WeatherLoadTask(request);
            task.start();
            waitUntil(task::isFinished);
            assertEquals("noConnection", task.getError().getId());
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network);
        }
    }

    /**
     * Checks the condition for up to 10 seconds, idling the main looper and sleeping 10 ms between
     * checks, and fails the test on timeout.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
