/*
 * Keeps the reported visibility in raw and a cached distance, where NaN means not yet worked out.
 * validate() fills the cache from raw or from the sky's precipitation, interpolate() blends two
 * cached values, and resolveDistance() works the distance out on demand. The sky is the object
 * passed in and is read at each validate(), so precipitation set later shows only after a later
 * validate() or clear().
 */
package yo.lib.model.weather.model.part;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import app.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

/**
 * Visibility in metres: the reported (raw) value when there is one, else an estimate from the
 * sky, worked out by validate().
 */
public final class SmartVisibility {
    /**
     * The distance that counts as unlimited.
     */
    public static final float UNLIMITED_DISTANCE = 10000;

    public final Raw raw = new Raw();
    private final WeatherSky sky;
    private float distance = Float.NaN;

    public SmartVisibility(WeatherSky sky) {
        // Fails at once on a null sky, not later inside validate().
        Intrinsics.checkParameterIsNotNull(sky, "sky");
        this.sky = sky;
    }

    public final void clear() {
        this.raw.clear();
        // NaN makes the next resolveDistance() work the distance out again.
        this.distance = Float.NaN;
    }

    public final boolean isProvided() {
        return this.raw.isProvided();
    }

    public final void setUnlimited(boolean unlimited) {
        this.raw.setUnlimited(unlimited);
    }

    public final void set(SmartVisibility visibility) {
        Intrinsics.checkParameterIsNotNull(visibility, "p");
        this.raw.set(visibility.raw);
        // The cached distance is copied too, so a copy of a worked-out value is not worked out
        // again and a copied NaN stays pending.
        this.distance = visibility.distance;
    }

    /**
     * The reported value wins; without one, fog-like precipitation and snow shorten the view and a
     * clear sky leaves it unlimited.
     */
    public final void validate() {
        // A raw value with an error set falls through to the sky estimate; reported 800 with no
        // error gives 800, and reported unlimited gives 10000.
        if (this.raw.isProvided() && this.raw.error == null) {
            // Unlimited wins over a stored distance; setUnlimited(false) brings back whatever
            // distance was stored before, even NaN.
            this.distance = this.raw.isUnlimited() ? UNLIMITED_DISTANCE : this.raw.getDistance();
            return;
        }
        Precipitation precipitation = this.sky.precipitation;
        if (precipitation.isSnow()) {
            // Heavy snow gives 500 and other snow 2000; snow is tested first, so a precipitation
            // for which isSnow() holds gets snow values even if isRain() also holds.
            this.distance = "heavy".equals(precipitation.intensity) ? 500 : 2000;
        } else if (precipitation.isRain() || precipitation.isHail()) {
            this.distance = "heavy".equals(precipitation.intensity) ? 2000 : 5000;
        } else {
            // No snow, rain or hail leaves the view unlimited at 10000.
            this.distance = UNLIMITED_DISTANCE;
        }
    }

    public final void interpolate(SmartVisibility visibility, float phase) {
        Intrinsics.checkParameterIsNotNull(visibility, "visibility");
        float a = this.distance;
        float b = visibility.distance;
        if (!Float.isNaN(a) && !Float.isNaN(b)) {
            // Linear blend: a 2000, b 10000 and phase 0.25 give 2000 + 8000 × 0.25 = 4000; if
            // either side is NaN, the distance is left as it is, since nothing is worked out here.
            this.distance = a + (b - a) * phase;
        }
    }

    /**
     * The distance to show, no more than the unlimited distance.
     */
    public final float resolveDistance() {
        if (Float.isNaN(this.distance)) {
            validate();
        }
        // Caps only the returned value: a reported 15000 is shown as 10000 while the cache keeps
        // 15000.
        return Math.min(this.distance, UNLIMITED_DISTANCE);
    }

    /**
     * The visibility as reported: a distance, or unlimited.
     */
    public static final class Raw extends YoDataEntity {
        private float distance = Float.NaN;
        private boolean unlimited;

        public final float getDistance() {
            return this.distance;
        }

        /**
         * Clears unlimited and error, so the new distance counts as a valid report.
         */
        public final void setDistance(float distance) {
            this.distance = distance;
            this.unlimited = false;
            this.error = null;
        }

        public final boolean isUnlimited() {
            return this.unlimited;
        }

        public final void setUnlimited(boolean unlimited) {
            this.unlimited = unlimited;
            this.error = null;
        }

        public final void set(Raw raw) {
            Intrinsics.checkParameterIsNotNull(raw, "p");
            super.setDataEntity(raw);
            this.distance = raw.distance;
            this.unlimited = raw.unlimited;
        }

        public void clear() {
            super.clear();
            this.distance = Float.NaN;
            this.unlimited = false;
        }

        public void reflectJson(JSONObject jSONObject) {
            super.reflectJson(jSONObject);
            this.distance = JsonUtil.getFloat(jSONObject, "value");
            // A null object or a missing key leaves unlimited false.
            this.unlimited = jSONObject != null && JsonUtil.getBoolean(jSONObject, "unlimited", false);
        }

        public JSONObject toJson() {
            JSONObject json = super.toJson();
            JsonUtil.putDouble(json, "value", (double) this.distance);
            JsonUtil.putBoolean(json, "unlimited", this.unlimited);
            return json;
        }

        public String toString() {
            return this.unlimited ? "unlimited" : String.valueOf(this.distance);
        }
    }
}
