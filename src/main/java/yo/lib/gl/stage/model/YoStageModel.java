/*
 * Holds the derived state the scene draws from a MomentModel: the sun's elevation in Light, the
 * local date and season in Day, and a NewYearMonitor fed the date. The constructor subscribes to
 * the moment model and computes once without dispatching. Each later moment-model change
 * recomputes through update, records what differed in a YoStageModelDelta and dispatches it on
 * onChange. dispose must be called to unsubscribe.
 */
package yo.lib.gl.stage.model;

import java.util.Objects;

import app.event.Event;
import app.event.Listener;
import app.signal.DataEvent;
import app.signal.Signal;
import app.sound.SoundPlayer;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;
import s.a.i0.time.DateUtils;
import yo.host.settings.HostPreferences;
import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.model.MomentWeather;

/**
 * What the scene shows for a location at a moment: the light from the sun's height there, the
 * day with its season and notable dates, the weather and the wind. A change of the moment model
 * is passed on as a YoStageModelDelta in onChange's DataEvent.
 */
public class YoStageModel {
    /**
     * Light from the sun's elevation in degrees.
     */
    public final class Light {
        /**
         * NaN until a location info is known; isDarkForHuman is then false, because NaN compares
         * false, and luminance is full.
         */
        private float sunElevation = Float.NaN;

        public float getSunElevation() {
            return sunElevation;
        }

        /**
         * Dark once the sun is more than 6 degrees under the horizon (after civil twilight).
         */
        public boolean isDarkForHuman() {
            return sunElevation < -6;
        }

        /**
         * 1 with the sun 6 degrees up or higher, 0.15 from 12 degrees under the horizon, linear
         * between.
         */
        public float findAmbientLightLuminance() {
            if (Float.isNaN(sunElevation)) return 1;
            // Example: an elevation of -3 gives f = 9/18 = 0.5 and a luminance of 0.15 + 0.425 =
            // 0.575; below -12 f clamps to 0, above 6 it clamps to 1.
            float f = (sunElevation + 12) / 18;
            return 0.15f + 0.85f * Math.max(0, Math.min(1, f));
        }

        /**
         * The grey of the ambient light: white in daylight, darker to the night's luminance.
         */
        public int getAmbientLightColor() {
            // A luminance of 0.575 gives round(146.6) = 147 in each of the three colour bytes,
            // packed as 0xRRGGBB.
            int c = Math.round(255 * findAmbientLightLuminance());
            return (c << 16) | (c << 8) | c;
        }
    }

    /**
     * The local day of the moment.
     */
    public final class Day {
        private String seasonId;
        private long date;

        public String getSeasonId() {
            return seasonId;
        }

        /**
         * The local time of the moment, in ms.
         */
        public long getDate() {
            return date;
        }

        public boolean isNotableDate(int type) {
            LocationInfo info = location.getInfo();
            // False while the location has no info yet.
            return info != null && info.isNotableDate(moment.getLocalTimeMs(), type);
        }
    }

    public final Signal<Event> onChange = new Signal<>();
    public final MomentModel momentModel;
    public final Location location;
    public final Moment moment;
    public final Light light = new Light();
    public final Day day = new Day();
    public final NewYearMonitor newYearMonitor = new NewYearMonitor();
    public Ticker ticker;
    public SoundPlayer soundManager;
    /**
     * The role of the app showing the scene; 4 keeps the town clock from opening the alarm clock.
     */
    public int appRole;
    /**
     * The assets folder of the stage's clips (the people's and animals' skeletons).
     */
    public String clipDir = "clip";
    private float screenTopY;

    private final Listener<Event> onMomentModelChange = event -> {
        // An event that carries no MomentModelDelta counts as a full change: weather is marked,
        // and light and day are recomputed.
        Object data = event instanceof DataEvent ? ((DataEvent) event).data : null;
        MomentModelDelta momentDelta = data instanceof MomentModelDelta ? (MomentModelDelta) data : null;
        YoStageModelDelta delta = new YoStageModelDelta();
        delta.momentModelDelta = momentDelta;
        delta.weather = momentDelta == null || momentDelta.weather;
        // Light and day are only recomputed when the moment moved, but the delta is dispatched
        // even when nothing was marked.
        if (momentDelta == null || momentDelta.moment) update(delta);
        apply(delta);
    };

    public YoStageModel(MomentModel momentModel) {
        this.momentModel = momentModel;
        this.location = momentModel.location;
        this.moment = momentModel.moment;
        momentModel.onChange.add(onMomentModelChange);
        YoStageModelDelta delta = new YoStageModelDelta();
        // The first computation marks light and day in a delta that is never dispatched, so
        // listeners added later find the model already filled.
        update(delta);
    }

    /**
     * The y on the screen below which the scene is not covered by the HUD.
     */
    public float getScreenTopY() {
        return screenTopY;
    }

    public void setScreenTopY(float value) {
        screenTopY = value;
    }

    public Location getLocation() {
        return location;
    }

    public Day getDay() {
        return day;
    }

    /**
     * Whether the holiday fun (pumpkins, flags) shows: the "fun" setting.
     */
    public boolean haveFun() {
        return HostPreferences.isFunEnabled();
    }

    public MomentWeather getWeather() {
        return momentModel.weather;
    }

    /**
     * The wind speed in metres per second, 0 when unknown.
     */
    public float getWindSpeed2d() {
        float speed = momentModel.weather.wind.speed.getValue();
        return Float.isNaN(speed) ? 0 : speed;
    }

    /**
     * Sets ct to the colour of a material ("ground", "snow", ...) at a distance in metres: darker
     * as the light goes, and, further away, paler with the air between.
     */
    public void findColorTransform(float[] ct, float distance, String type) {
        float luminance = light.findAmbientLightLuminance();
        // Snow keeps more brightness at night: a luminance of 0.25 becomes 0.5.
        if ("snow".equals(type)) luminance = (float) Math.sqrt(luminance);
        if ("light".equals(type)) luminance = 1;
        // The air share grows by 0.05 per 1000 m and caps at 0.5 from 10000 m on; an unknown (NaN)
        // distance adds none.
        float air = Float.isNaN(distance) ? 0 : Math.min(0.5f, distance / 20000f);
        float multiplier = luminance * (1 - air);
        // Example for ground in daylight at 5000 m: air is 0.25, so the first three entries are
        // 0.75, the fourth is 1, and the next three are 0.1875, 0.2 and 0.225.
        ct[0] = multiplier;
        ct[1] = multiplier;
        ct[2] = multiplier;
        ct[3] = 1;
        float haze = air * luminance;
        ct[4] = haze * 0.75f;
        ct[5] = haze * 0.8f;
        ct[6] = haze * 0.9f;
        ct[7] = 0;
    }

    public void findColorTransform(float[] ct, float distance) {
        findColorTransform(ct, distance, "ground");
    }

    public void dispose() {
        momentModel.onChange.remove(onMomentModelChange);
    }

    /**
     * Reads the light and the day again for the location and the moment; marks in delta what
     * changed.
     */
    private void update(YoStageModelDelta delta) {
        LocationInfo info = location.getInfo();
        float elevation = Float.NaN;
        if (info != null) {
            // The shared sun-moon computer is set to the moment's time before it is asked for the
            // sun's position at the location's earth position.
            location.getSunMoonStateComputer().setTime(moment.getTime());
            elevation = (float) location.getSunMoonStateComputer().sunHorizontalPosition(info.getEarthPosition()).elevation;
        }
        // Float.compare treats two NaNs as equal, so an elevation that stays unknown doesn't mark
        // light.
        if (Float.compare(elevation, light.sunElevation) != 0) {
            light.sunElevation = elevation;
            delta.light = true;
        }
        long date = moment.getLocalTimeMs();
        SeasonMap seasonMap = info != null ? info.getSeasonMap() : null;
        // The season comes from the location's season map, looked up by month (made 1-based) and
        // day of month, and otherwise from the location itself; a debug season id overrides both.
        String seasonId = seasonMap != null ? seasonMap.getSeasonAt(DateUtils.month(date) + 1, DateUtils.dayOfMonth(date)) : location.getSeasonId();
        if (momentModel.day.getDebugSeasonId() != null) seasonId = momentModel.day.getDebugSeasonId();
        // The day counts as changed when the day of month or the season differs from the stored
        // day.
        if (DateUtils.dayOfMonth(date) != DateUtils.dayOfMonth(day.date) || !Objects.equals(seasonId, day.seasonId)) {
            delta.day = true;
        }
        day.date = date;
        day.seasonId = seasonId;
        newYearMonitor.setDate(date);
    }

    private void apply(YoStageModelDelta delta) {
        onChange.dispatch(new DataEvent(Event.Companion.getChange(), delta));
    }
}
