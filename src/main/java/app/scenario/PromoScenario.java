/*
 * Runs a timed promo. doStart fixes the debug clock, loads promo weather records for current and
 * forecast, and applies the location. Each prepare event then calls advance with the ticker's
 * delta, which walks a small state machine keyed by stepIndex. The steps wait, run the local time
 * forward until 18:00, wait again, then finish, with every wait scaled by AppConfig.timeUnitMs.
 * startTimeMs is reset at each step change, so each wait counts from the start of its own step.
 */
package app.scenario;

import org.json.JSONObject;

import rs.lib.time.Moment;

import app.core2.App;
import app.location.LocationSession;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.event.Event;
import app.core.support.thread.DispatchQueueRegistry;
import s.a.i0.time.DateUtils;

import yo.host.Host;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentWeatherController;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

public class PromoScenario extends ScenarioBase {
    private long startTimeMs;

    private int stepIndex;

    public PromoScenario(ScenarioController controller) {
        super(controller);
    }

    @Override
    protected void onPrepare(Event event) {
        super.onPrepare(event);
        // The ticker delta is the frame time that step 2 uses to advance the clock.
        advance(this.controller.getContext().getStageHolder().canvas.yoStage.getStageModel().ticker.getDelta());
    }

    @Override
    protected void doStart() {
        this.stepIndex = 0;
        this.startTimeMs = System.currentTimeMillis();
        App context = this.controller.getContext();
        LocationSession locationSession = context.getModel();
        Location location = locationSession.getLocation();
        MomentModel momentModel = locationSession.getMomentModel();
        float timeZone = momentModel.moment.getTimeZone();
        // Fixes the debug clock at 04:00 local on the given date by subtracting the location's
        // offset in hours from that time; an offset of 2 hours moves GMT back 7,200,000 ms. In
        // double: a float sum would miss the time by up to a minute (03:59).
        DateUtils.setDebugGmt((long) (DateUtils.createTime(2017, 4, 15, 4, 0, 0) - location.getInfo().getTimeZone() * 3600000.0d));
        // Does nothing while ScenarioBase.skipSetup is true.
        startWithSeason("com.yowindow.village", SeasonMap.SEASON_SUMMER);
        momentModel.moment.goLive();
        long gmt = DateUtils.getGmt();
        // loadWeatherJson throws if an asset is missing, so the scenario stops at start rather
        // than running without promo weather.
        JSONObject loadWeatherJson = this.controller.loadWeatherJson("currentForPromo");
        DebugWeatherUtil.adjustCurrentDomStartTime(loadWeatherJson, gmt);
        location.weather.current.setDebugJson(loadWeatherJson);
        JSONObject loadWeatherJson2 = this.controller.loadWeatherJson("forecastForPromo");
        DebugWeatherUtil.adjustForecastDomStartTime(loadWeatherJson2, timeZone);
        location.weather.forecast.setDebugJson(loadWeatherJson2);
        // The location name from the locale settings is also applied only when skipSetup is false.
        if (!skipSetup) {
            location.getInfo().setName(this.controller.localeSettings.getLocationName(0));
        }
        // Marks every part of the location as changed, so apply treats the whole location as
        // updated.
        location.getDelta().all = true;
        location.apply();
        // The location manager and the weather's loads live on the main thread; there the weather
        // reads its records again, which the promo's replace.
        RsSystemContext.getInstance().dispatcher.post(() -> {
            location.weather.locationSelected();
            LocationManager manager = Host.getInstance().getModel().getLocationManager();
            manager.invalidate();
            manager.apply();
            return null;
        });
    }

    private void advance(float dtMs) {
        int i = this.stepIndex;
        App context = this.controller.getContext();
        long currentTimeMillis = System.currentTimeMillis() - this.startTimeMs;
        MomentModel momentModel = context.getModel().getMomentModel();
        Moment moment = momentModel.moment;
        // Step 0 only moves to step 1, so step 1's wait, still counted from doStart's startTimeMs,
        // is checked from the next prepare call on.
        if (i == 0) {
            this.stepIndex = 1;
            return;
        }
        // Step 4 waits 1500 units, then sets a mostly cloudy sky with regular snow as the debug
        // weather; step 5 clears it after 500 more units and returns to step 1.
        if (i == 4) {
            if (currentTimeMillis < 1500.0d * AppConfig.timeUnitMs) {
                return;
            }
            MomentWeather momentWeather = new MomentWeather();
            momentWeather.sky.clouds.setValue("mostlyCloudy");
            Precipitation precipitation = momentWeather.sky.precipitation;
            precipitation.mode = "snow";
            precipitation.error = null;
            precipitation.intensity = "regular";
            MomentWeatherController momentWeatherController = context.getModel().getMomentModel().weatherController;
            momentWeatherController.setDebugWeather(momentWeather);
            momentWeatherController.apply();
            this.stepIndex = 5;
            this.startTimeMs = System.currentTimeMillis();
        } else if (i == 5) {
            if (currentTimeMillis < 500.0d * AppConfig.timeUnitMs) {
                return;
            }
            MomentWeatherController momentWeatherController2 = context.getModel().getMomentModel().weatherController;
            momentWeatherController2.setDebugWeather(null);
            momentWeatherController2.apply();
            this.stepIndex = 1;
            this.startTimeMs = System.currentTimeMillis();
        } else if (i == 1) {
            if (currentTimeMillis < 1500.0d * AppConfig.timeUnitMs) {
                return;
            }
            this.stepIndex = 2;
            this.startTimeMs = System.currentTimeMillis();
        } else if (i == 2) {
            // minutes to advance the local time by in this frame
            long localTimeValue = (long) (dtMs * 5.0f / 1000.0f * 60.0f / AppConfig.timeUnitMs);
            long localTimeMs = moment.getLocalTimeMs() + localTimeValue * 60000L;
            moment.setLocalTimeMs(localTimeMs);
            momentModel.invalidateAll();
            momentModel.apply();
            // The hour is read from the local time just set, so the first frame at or past 18:00
            // ends this step.
            if (DateUtils.getHours(localTimeMs) >= 18) {
                this.stepIndex = 3;
                this.startTimeMs = System.currentTimeMillis();
            }
        } else if (i == 3 && currentTimeMillis < AppConfig.timeUnitMs * 2000.0f) {
            return;
        } else {
            // After finish, the canvas is invalidated and pending tasks in the current dispatch
            // queue are flushed at once.
            finish();
            context.getStageHolder().canvas.invalidate();
            DispatchQueueRegistry.getCurrent().flush();
        }
    }

    @Override
    protected void doFinish() {
    }
}
