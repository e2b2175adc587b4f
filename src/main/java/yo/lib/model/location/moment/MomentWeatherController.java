/*
 * Keeps one MomentWeather in step with its host moment model, picking current weather, forecast
 * intervals or a blend of the two by how far the moment lies from now. Listeners on the location
 * and moment mark it invalid, and apply() rebuilds it lazily: it resyncs the live-tick
 * subscription, recomputes from location weather, overlays any debug weather, then applies the
 * result. While the moment is live and the current provider is the nowcasting one, a shared idle
 * timer's ticks can refresh it between invalidations. Setting myWeather to null in dispose() is
 * what every isDisposed() check relies on.
 */
package yo.lib.model.location.moment;

import support.core.CrashReporter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.event.Event;
import app.event.Listener;
import s.a.i0.time.DateUtils;
import s.a.i0.time.IdleTimer;
import app.core.AppException;
import app.core.RsSystemContext;

import yo.lib.model.location.Location;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.MomentWeatherOriginal;
import yo.lib.model.weather.model.part.Wind;

/**
 * Controls the moment weather, updates it, optionally overrides it with the debug weather.
 * <p/>
 * Reads and modifies myWeather.
 * <p/>
 * Forecast data is only in the future, so for moments near the present
 * the forecast is mixed with the current weather.
 */
public class MomentWeatherController {
    /**
     * Host name whose debug logging is turned on in findLiveNowcastingInterval and onLiveTick.
     */
    public static final String MAIN_ACTIVITY_LOCATION_NAME = "main moment model";
    private MomentModel myHost;
    private MomentWeather myWeather;
    /**
     * False until apply() has run validate(); invalidate() clears it again so the next apply()
     * recomputes.
     */
    private boolean myIsValid = false;

    /**
     * When enabled, location and moment changes invalidate the weather.
     */
    private boolean myIsEnabled = false;

    /**
     * Weather is marked limited when the moment range spans at least this many days, -1 means no limit
     */
    private int myLimitedDaysCount = -1;

    /**
     * Optional overlay; fields it provides replace computed values at the end of each validate(),
     * and changes to it trigger an invalidation.
     */
    private MomentWeather myDebugWeather;
    /**
     * Fifteen minutes: current weather younger than this is shown as is, not replaced by a
     * nowcasting interval.
     */
    private static final long NOWCASTING_EXPIRATION_AGE_MS = 15 * 60000;

    public MomentWeatherController(MomentModel momentModel, MomentWeather momentWeather) {
        myHost = momentModel;
        myWeather = momentWeather;
    }

    /**
     * Copies only the provided fields, so unset debug values leave the computed weather alone.
     * Precipitation also clears visibility, and a thunderstorm sets the description and, when one
     * is present, forces overcast clouds. Visibility is copied after precipitation, so a provided
     * debug visibility survives that clearing.
     */
    private void debugOverrideWeather() {
        MomentWeather debugWeather = myDebugWeather;
        if (debugWeather == null) return;

        MomentWeather w = myWeather;
        if (debugWeather.have) {
            w.have = true;
        }
        if (debugWeather.temperature.isProvided()) {
            w.temperature.setNumber(debugWeather.temperature);
        }
        if (debugWeather.sky.clouds.getValue() != null) {
            w.sky.clouds.setString(debugWeather.sky.clouds);
        }
        if (debugWeather.sky.precipitation.isProvided()) {
            w.sky.precipitation.setContent(debugWeather.sky.precipitation);
            w.visibility.clear();
        }
        if (debugWeather.sky.thunderstorm.isProvided()) {
            w.sky.thunderstorm.setContent(debugWeather.sky.thunderstorm);
            w.sky.description.setValue("Thunderstorm");
            if (debugWeather.sky.thunderstorm.have()) {
                w.sky.clouds.setValue("overcast");
            }
        }
        if (debugWeather.wind.speed.isProvided()) {
            w.wind.speed.setNumber(debugWeather.wind.speed);
            w.wind.speed.calm = debugWeather.wind.speed.calm;
            w.wind.gustsSpeed.setNumber(debugWeather.wind.gustsSpeed);
        }
        if (debugWeather.wind.direction.isProvided()) {
            w.wind.direction.setNumber(debugWeather.wind.direction);
            w.wind.direction.variable = debugWeather.wind.direction.variable;
        }
        if (debugWeather.visibility.isProvided()) {
            w.visibility.set(debugWeather.visibility);
        }
        if (debugWeather.humidity.isProvided()) {
            w.humidity.setNumber(debugWeather.humidity);
        }
    }

    /**
     * Records the state of current weather in originalWeather when the live moment actually shows
     * forecast data, so the underlying current reading stays available.
     */
    private void fillOriginal(CurrentWeather current) {
        MomentWeatherOriginal o = myWeather.originalWeather;
        o.source = "current";
        o.error = current.weather.getError();
        o.have = current.have();
        o.expired = current.isExpired();
        o.updateTime = current.getUpdateTime();
    }

    /**
     * Returns a forecast interval to show instead of current weather, or null to keep current
     * weather. Example: current data 40 minutes old and a 60-minute interval give null (under an
     * hour old, interval over 30 minutes), while a 15-minute interval is returned; data 10 minutes
     * old always gives null.
     */
    private WeatherInterval findLiveNowcastingInterval() {
        LocationWeather weather = myHost.location.weather;
        CurrentWeather current = weather.current;
        long gmt = DateUtils.now();
        long age = gmt - current.getUpdateTime();
        if (MAIN_ACTIVITY_LOCATION_NAME.equals(myHost.getName())) {
            AppConfig.logDebug("live-nowcasting, current.min=" + age / 60000);
        }
        // A future update time, from clock skew, is treated as fresh.
        if (age < 0) age = 0;

        if (age < NOWCASTING_EXPIRATION_AGE_MS) return null;

        ForecastWeather forecast = weather.forecast;
        if (!"foreca".equals(forecast.getLastResponseProviderId())) {
            return null;
        }

        WeatherInterval interval = forecast.findForecastIntervalForGmt(gmt);
        if (interval == null) {
            return null;
        }
        long duration = interval.getEnd() - interval.getStart();
        if (age < 3600000 && duration > 1800000) {
            return null;
        }
        return interval;
    }

    /**
     * updateLiveWeather first fills myWeather with the live result, then it is blended toward the
     * interval's weather by w, between 0 and 1, with duration in minutes.
     */
    private void interpolateBetweenCurrentAndForecast(float w, WeatherInterval interval, long duration) {
        updateLiveWeather();

        MomentWeather aw = myWeather;
        MomentWeather bw = interval.getWeather();
        interpolateWeather(w, aw, bw, duration);
    }

    /**
     * Numeric fields interpolate linearly by w; visibility and clouds switch only in the final 40
     * units of duration.
     */
    private void interpolateWeather(float w, MomentWeather aw, MomentWeather bw, long duration) {
        aw.temperature.interpolate(bw.temperature, w);
        Wind aWind = aw.wind;
        Wind bWind = bw.wind;
        aWind.speed.interpolate(bWind.speed, w);
        aWind.gustsSpeed.interpolate(bWind.gustsSpeed, w);
        aWind.direction.interpolate(bWind.direction, w);
        aw.pressure.interpolate(bw.pressure, w);
        aw.humidity.interpolate(bw.humidity, w);

        // Example with duration 60: w = 0.5 gives (30 - 20) / 40 = 0.25, w = 1 gives 1, and w = 0
        // gives -0.5, which skips the block below.
        float cloudsTransition = (float) ((long) (w * (float) duration) - (duration - 40)) / 40.0F;
        if (cloudsTransition > 1) cloudsTransition = 1;
        if (cloudsTransition >= 0) {
            aw.visibility.interpolate(bw.visibility, cloudsTransition);
            String a = aw.sky.clouds.getValue();
            String b = bw.sky.clouds.getValue();
            // A cloud transition is set up only when the cloud values differ; equal or both-null
            // values need no blend.
            if (!Utils.equalsNullSafe(a, b)) {
                aw.sky.setCloudsTransitionPhase(cloudsTransition);
                aw.sky.cloudsNext.setString(bw.sky.clouds);
            }
        }
    }

    private boolean isDisposed() {
        return myWeather == null;
    }

    /**
     * Shows current weather as is; its expired flag is copied, so stale current data stays marked
     * expired.
     */
    private void reflectCurrent() {
        CurrentWeather current = myHost.location.weather.current;
        myWeather.setContent(current.weather);
        myWeather.setExpired(current.isExpired());
        myWeather.setSource("current");
        myWeather.providerId = current.getLastResponseProviderId();
        myWeather.link = current.getWeatherLink();
    }

    /**
     * Fills myWeather from the interval, then blends toward the next interval by how far gmt lies
     * inside it. Example: a one-hour interval starting 12:00 with gmt 12:30 gives t = 0.5 and
     * duration 60 minutes.
     */
    private void reflectForecast(long gmt, WeatherInterval interval) {
        ForecastWeather w = myHost.location.weather.forecast;
        AppException error = w.error;
        // Only a non-null forecast error is copied; otherwise any error already on myWeather is
        // left as it is.
        if (error != null) {
            myWeather.setError(error);
        }
        myWeather.setContent(interval.getWeather());
        myWeather.apply();
        myWeather.setExpired(false);
        long updateTime = interval.getUpdateTime();
        // A missing interval update time is reported and replaced by the forecast's long-term
        // update time.
        if (DateUtils.isUnset(updateTime)) {
            CrashReporter.report(new IllegalStateException("updateTime missing"));
            updateTime = w.getLongtermUpdateTime();
        }
        myWeather.updateTime.value = updateTime;
        // A missing request id is reported but still passed on as the source.
        if (interval.getRequestId() == null)
            CrashReporter.report(new IllegalStateException("requestId missing"));
        myWeather.setSource(interval.getRequestId());

        myWeather.providerId = w.getLastResponseProviderId();
        myWeather.link = w.getWeatherLink();

        // The last interval has nothing to blend toward, so its weather is shown unchanged.
        if (interval.getNext() == null) {
            return;
        }

        long duration = (interval.getEnd() - interval.getStart());
        float t = ((float) (gmt - interval.getStart()) / (float) duration);
        MomentWeather aw = interval.getNext().getWeather();
        // myWeather is the first argument, so it is the one modified toward the next interval's
        // weather.
        MomentWeather bw = myWeather;
        interpolateWeather(t, bw, aw, duration / 60000);
    }

    private void reflectLiveNowcasting(WeatherInterval interval) {
        LocationWeather weather = myHost.location.weather;
        long gmt = DateUtils.now();
        CurrentWeather current = weather.current;
        fillOriginal(current);
        reflectForecast(gmt, interval);
    }

    /**
     * Nowcasting mode is judged now, but the timer subscription is changed later on the
     * dispatcher; the posted code checks disposal first and adds or removes onLiveTick only when
     * its presence differs from the wanted state, so repeated calls never add it twice.
     */
    private void updateLiveTimer() {
        CurrentWeather current = myHost.location.weather.current;
        String providerId = current.getLastResponseProviderId();
        boolean isNowcasting = myHost.moment.isLive() && "foreca-nowcasting".equals(providerId);

        RsSystemContext.getInstance().dispatcher.post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (isDisposed()) {
                    return null;
                }
                IdleTimer timer = myHost.location.getLocationManager().getLiveTimer();
                if (isNowcasting == timer.getTickSignal().contains(onLiveTick)) {
                    return null;
                }
                if (isNowcasting) {
                    timer.getTickSignal().add(onLiveTick);
                }
                else {
                    timer.getTickSignal().remove(onLiveTick);
                }
                return null;
            }
        });
    }

    /**
     * Order of choice: expired current weather falls back to forecast; nowcasting current weather
     * may be replaced by a forecast interval; otherwise current weather is shown.
     */
    private void updateLiveWeather() {
        CurrentWeather current = myHost.location.weather.current;
        if (current.isExpired()) {
            updateLiveWeatherFromForecast();
            return;
        }

        if ("foreca-nowcasting".equals(current.getLastResponseProviderId())) {
            WeatherInterval interval = findLiveNowcastingInterval();
            if (interval != null) {
                reflectLiveNowcasting(interval);
                return;
            }
        }

        reflectCurrent();
    }

    /**
     * Without a forecast interval covering now, current weather is shown even though it is
     * expired.
     */
    private void updateLiveWeatherFromForecast() {
        long gmt = DateUtils.now();
        LocationWeather weather = myHost.location.weather;
        CurrentWeather current = weather.current;
        ForecastWeather forecast = weather.forecast;
        WeatherInterval interval = forecast.findForecastIntervalForGmt(gmt);
        if (interval == null) {
            reflectCurrent();
            return;
        }
        fillOriginal(current);
        reflectForecast(gmt, interval);
    }

    /**
     * updates weather depending on the state of the location and moment
     */
    private void updateWeather() {
        // Cleared first so originalWeather is filled again only on the paths that call
        // fillOriginal.
        myWeather.originalWeather.clear();

        if (myHost.moment.isLive()) {
            updateLiveWeather();
            return;
        }

        LocationWeather weather = myHost.location.weather;
        long time = myHost.moment.getTime();
        long now = DateUtils.now();
        long rangeEnd = myHost.moment.getRangeEnd();
        long rangeStart = myHost.moment.getRangeStart();

        // A limit of -1 never marks the weather limited; otherwise a range of at least that many
        // days does.
        myWeather.limited = myLimitedDaysCount != -1 && DateUtils.daysBetween(rangeStart, rangeEnd) >= myLimitedDaysCount;

        // Signed hours from now to the moment; negative or zero means the moment is in the past.
        float momentNowDurationHour = (float) (time - now) / 1000 / 60 / 60;

        if (momentNowDurationHour <= 0) {
            // archive
            if (Math.abs(momentNowDurationHour) < MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS) {
                // reflecting live weather
                reflectCurrent();
            }
            else {
                myWeather.clear();
            }
            return;
        }

        ForecastWeather forecast = weather.forecast;
        WeatherInterval interval = forecast.findForecastIntervalForGmt(time);
        float advantageRadius = MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS;
        float cloudsTransitionHours = MomentWeather.DEFAULT_CLOUD_TRANSITION_TIME_HOURS;
        // Moments closer than the advantage radius blend current weather into the forecast;
        // farther ones use the forecast alone.
        if (Math.abs(momentNowDurationHour) < advantageRadius) {
            // perspective
            if (interval == null) {
                updateLiveWeather();
                return;
            }

            long t1, t2;
            boolean isForeca = "foreca".equals(forecast.getLastResponseProviderId());
            // For the provider checked here, moments over half an hour ahead use the forecast, and
            // nearer ones blend from now to 30 minutes ahead. Example: a moment 15 minutes ahead
            // gives w = 0.5 with duration 30.
            if (isForeca) {
                if (momentNowDurationHour > 0.5) {
                    reflectForecast(time, interval);
                    return;
                }
                t1 = now;
                t2 = (long) (now + 30 * 60000.0F);
            }
            else {
                // For other providers, current weather holds until the radius minus the cloud
                // transition time, then blends over that transition window.
                if (momentNowDurationHour < advantageRadius - cloudsTransitionHours) {
                    updateLiveWeather();
                    return;
                }
                t1 = (long) (now + (advantageRadius - cloudsTransitionHours) * 3600000);
                t2 = (long) (now + advantageRadius * 3600000);
            }

            long d = t2 - t1;
            // Both window lengths are whole minutes, so the duration passed in is in minutes, as
            // interpolateWeather expects.
            interpolateBetweenCurrentAndForecast((float) (time - t1) / (float) d, interval, d / 60000);

        }
        else {
            // future
            WeatherInterval fi = null;
            if (forecast.getForecastIntervals().size() != 0) {
                fi = forecast.getForecastIntervals().get(0);
            }

            boolean mayBeInArchive = false;
            // A moment earlier than the first interval lies in a gap between now and the forecast,
            // so live weather is shown.
            if (interval == null && fi != null && time < fi.getStart()) {
                mayBeInArchive = true;
            }

            if (mayBeInArchive) {
                updateLiveWeather();
            }
            else if (!forecast.have()) {
                myWeather.clear();

            }
            else if (interval == null) {
                myWeather.clear();
            }
            else {
                reflectForecast(time, interval);
            }
        }
    }

    /**
     * Debug overlay runs after the recompute so debug values win, and apply() runs last over the
     * final values.
     */
    private void validate() {
        updateLiveTimer();
        updateWeather();
        debugOverrideWeather();
        myWeather.apply();
    }

    /**
     * Calls between invalidations do no work.
     */
    public void apply() {
        if (myIsValid) return;
        validate();
        myIsValid = true;
    }

    /**
     * Disabling first removes the location and moment listeners while the host is still reachable;
     * the tick listener is removed later on the dispatcher, matching the thread updateLiveTimer
     * changes it on.
     */
    public void dispose() {
        setEnabled(false);
        myWeather = null;

        MomentWeather debugWeather = myDebugWeather;
        if (debugWeather != null) {
            debugWeather.onChange.remove(onDebugWeatherChange);
            myDebugWeather = null;
        }

        RsSystemContext.getInstance().dispatcher.post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                IdleTimer timer = myHost.location.getLocationManager().getLiveTimer();
                if (timer.getTickSignal().contains(onLiveTick)) {
                    timer.getTickSignal().remove(onLiveTick);
                }
                return null;
            }
        });

        myLastLiveNowcastingInterval = null;
    }

    /**
     * Lazily creates an empty overlay and listens to its changes; since nothing in it is provided
     * yet, it has no effect until set.
     */
    public MomentWeather getDebugWeather() {
        if (myDebugWeather == null) {
            myDebugWeather = new MomentWeather();
            myDebugWeather.onChange.add(onDebugWeatherChange);
        }
        return myDebugWeather;
    }

    /**
     * Calls after dispose are reported and ignored. Besides clearing the valid flag, it marks
     * weather in the host's delta so the host knows to call apply().
     */
    public void invalidate() {
        if (isDisposed()) {
            CrashReporter.report(new IllegalStateException("MomentWeatherController already disposed"));
            return;
        }
        myIsValid = false;
        MomentModelDelta delta = myHost.requestDelta();
        if (delta == null) {
            // null delta is unexpected
            AppConfig.logWarning("MomentWeatherController, delta is null");
            return;
        }
        delta.weather = true;
    }

    /**
     * The new overlay is subscribed to, but an overlay replaced here keeps its listener.
     */
    public void setDebugWeather(MomentWeather debugWeather) {
        myDebugWeather = debugWeather;
        if (debugWeather != null) {
            debugWeather.onChange.add(onDebugWeatherChange);
        }
        invalidate();
    }

    /**
     * Throws when the location has no weather, even when disabling. Enabling invalidates at once,
     * since changes made while disabled were missed.
     */
    public void setEnabled(boolean v) {
        if (myIsEnabled == v) return;
        myIsEnabled = v;
        Location location = myHost.location;
        if (location.weather == null) {
            throw new RuntimeException("myHost.location.weather is null");
        }

        if (!v) {
            location.onChange.remove(onLocationChange);
            myHost.moment.onChange.remove(onMomentChange);
        }
        else {
            location.onChange.add(onLocationChange);
            myHost.moment.onChange.add(onMomentChange);
            invalidate();
        }
    }

    /**
     * The invalidation is posted to the location's thread controller, not run on the caller's
     * thread.
     */
    public void setLimitedDaysCount(int i) {
        if (myLimitedDaysCount == i) return;

        myLimitedDaysCount = i;
        myHost.location.getThreadController().post(() -> {
            invalidate();
            return null;
        });

    }

    private Listener onLocationChange = (Listener<Event>) e -> invalidate();

    /**
     * Marks both the moment and the weather as changed in the host delta before invalidating.
     */
    private Listener onMomentChange = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (isDisposed()) {
                CrashReporter.report(new IllegalStateException("MomentWeatherController already disposed"));
                return;
            }

            myHost.requestDelta().moment = true;
            invalidate();
        }
    };

    /**
     * The timer tick is posted to the location's thread; nowcasting mode is checked again there,
     * since it may have changed since the subscription was made.
     */
    private Listener<Event> onLiveTick = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (MAIN_ACTIVITY_LOCATION_NAME.equals(myHost.getName())) {
                AppConfig.logDebug("MomentWeatherController.onLiveTick(), name=" + myHost.getName());
            }
            myHost.location.getThreadController().post(() -> {
                if (isDisposed()) return null;
                CurrentWeather cw = myHost.location.weather.current;
                String providerId = cw.getLastResponseProviderId();
                boolean isNowcasting = myHost.moment.isLive() && "foreca-nowcasting".equals(providerId);
                if (!isNowcasting) return null;
                WeatherInterval interval = findLiveNowcastingInterval();
                // When the interval is unchanged since the last reflection, the recomputation is
                // skipped. A null interval is remembered but has nothing to reflect.
                if (myLastLiveNowcastingInterval == interval) return null;
                myLastLiveNowcastingInterval = interval;
                if (interval == null) return null;
                reflectLiveNowcasting(interval);
                return null;
            });
        }
    };

    /**
     * Interval last seen by onLiveTick, compared by identity; dispose() resets it to null.
     */
    private WeatherInterval myLastLiveNowcastingInterval;

    /**
     * The invalidation is posted to the location's thread controller, not run where the change
     * happened.
     */
    private Listener onDebugWeatherChange = new Listener() {
        @Override
        public void onEvent(Object event) {
            myHost.location.getThreadController().post(() -> {
                invalidate();
                return null;
            });
        }
    };
}
