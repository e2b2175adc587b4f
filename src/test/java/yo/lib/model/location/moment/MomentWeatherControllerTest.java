/*
 * Checks that a MomentModel shows current weather near the present moment and forecast weather
 * later, and that it marks weather beyond a day limit as limited. loadLondon sets up the system
 * context, the locale, YoServer and a LocationManager against the StandInServer class rule. It
 * then downloads the location info, selects the location and waits until both current and forecast
 * weather are present. Each change of moment goes through moveTo, which sets local time, drains
 * the main looper and then calls apply, so the model's weather fields are read only after queued
 * updates have run.
 */
package yo.lib.model.location.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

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
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.server.YoServer;

@RunWith(RobolectricTestRunner.class)
public class MomentWeatherControllerTest {
    /**
     * One hour in milliseconds; the tests offset DateUtils.now() by multiples of it.
     */
    private static final long HOUR = 3600000;
    @ClassRule
    public static final StandInServer server = new StandInServer();


    @Test
    public void momentTakesCurrentOrForecastWeather() throws Exception {
        MomentModel momentModel = new MomentModel(loadLondon(), "test");
        Location location = momentModel.location;
        ForecastWeather forecast = location.weather.forecast;
        float currentTemperature = location.weather.current.weather.temperature.getValue();
        assertFalse(Float.isNaN(currentTemperature));

        momentModel.apply();
        assertTrue(momentModel.weather.have);
        assertEquals(currentTemperature, momentModel.weather.temperature.getValue(), 0.01);

        long now = DateUtils.now();
        // Twenty minutes back is still served by the current weather, while two hours back has
        // neither current nor forecast weather, so have turns false.
        moveTo(momentModel, now - 20 * 60000);
        assertEquals(currentTemperature, momentModel.weather.temperature.getValue(), 0.01);
        moveTo(momentModel, now - 2 * HOUR);
        assertFalse(momentModel.weather.have);

        // At an interval's start its own weather is shown, not yet blended with the next one.
        WeatherInterval interval = forecast.findForecastIntervalForGmt(now + 30 * HOUR);
        moveTo(momentModel, interval.getStart());
        assertEquals(interval.getWeather().temperature.getValue(), momentModel.weather.temperature.getValue(), 0.01);

        // goLive returns the moment to the present, and apply must follow before the model falls
        // back to the current reading.
        momentModel.moment.goLive();
        momentModel.apply();
        assertEquals(currentTemperature, momentModel.weather.temperature.getValue(), 0.01);
    }

    @Test
    public void weatherIsLimitedFromTheGivenDayCount() throws Exception {
        MomentModel momentModel = new MomentModel(loadLondon(), "test");
        momentModel.weatherController.setLimitedDaysCount(2);
        long now = DateUtils.now();
        // With a 2-day limit, 36 hours ahead falls inside the limit and 49 hours ahead, past two
        // full days, falls outside it.
        moveTo(momentModel, now + 36 * HOUR);
        assertFalse(momentModel.weather.limited);
        moveTo(momentModel, now + 49 * HOUR);
        assertTrue(momentModel.weather.limited);

        // A negative count lifts the limit; the looper is drained before apply so any update
        // queued by the change has already run.
        momentModel.weatherController.setLimitedDaysCount(-1);
        ShadowLooper.idleMainLooper();
        momentModel.apply();
        assertFalse(momentModel.weather.limited);
    }

    private static void moveTo(MomentModel momentModel, long gmt) {
        // The moment keeps local time, so the GMT target is converted with the moment's own time
        // zone before being set.
        momentModel.moment.setLocalTimeMs(DateUtils.gmtToLocal(gmt, momentModel.moment.getTimeZone()));
        ShadowLooper.idleMainLooper();
        momentModel.apply();
    }

    /** London with its current and forecast weather loaded, set up as Host and HostModel do. */
    private static Location loadLondon() throws Exception {
        // The context is initialized only when needed, so a later test in the same run reuses the
        // existing one.
        if (!RsSystemContext.isInitialized()) RsSystemContext.initialize(RuntimeEnvironment.getApplication());
        LocaleManager.setSystemLocale("en");
        LocaleManager.setLocale("en");
        YoServer.instantiate(server.url);
        YoServer.geti().version = 2;
        LocationManager manager = new LocationManager();
        manager.start();

        // Location info for 2643743 must be in the manager before a Location can select it as
        // gn:2643743.
        ServerLocationInfoRequest request = new ServerLocationInfoRequest("2643743");
        request.clientItem = "test";
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, manager);
        task.start();
        waitFor(task::isFinished);
        assertNull(task.getError());

        Location location = new Location(manager, "test");
        location.select("gn:2643743");
        location.weather.loadWeather(false);
        // loadWeather(false) is not a manual reload; the wait ends only when both current and
        // forecast report have().
        waitFor(() -> location.weather.current.have() && location.weather.forecast.have());
        return location;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 15 seconds, draining the main looper between checks so callbacks posted
        // by background tasks are delivered; one last drain after success runs whatever the final
        // step queued.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }
}
