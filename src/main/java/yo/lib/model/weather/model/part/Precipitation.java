/*
 * Precipitation state of a weather moment: mode, probability, intensity, rate, daily total and a
 * nested snow part. It has a JSON round trip, copying, clearing and a multiline text dump. Numeric
 * fields use NaN for absent values and strings use null. The mode predicates use null-safe
 * equality with the mode strings.
 */
package yo.lib.model.weather.model.part;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import app.json.JsonUtil;
import rs.lib.util.Utils;

import yo.lib.model.yodata.YoDataEntity;

public final class Precipitation extends YoDataEntity {
    /**
     * Only reachable through JSON, setContent and toString, under the key daily_total.
     */
    private float dailyTotal;
    public String intensity;
    public String mode;
    public float probability;
    public float rate;
    /**
     * This class's methods update this Snow instance in place and never replace it.
     */
    public Snow snow = new Snow();

    public void clear() {
        super.clear();
        this.mode = null;
        this.probability = Float.NaN;
        this.intensity = null;
        this.rate = Float.NaN;
        this.dailyTotal = Float.NaN;
        this.snow.clear();
    }

    /**
     * True for any non-null mode other than "no", including modes that are not rain, snow or hail;
     * isPrecipitation accepts only those three.
     */
    public final boolean have() {
        String str = this.mode;
        return str != null && !Utils.equalsNullSafe(str, "no");
    }

    public final boolean isHail() {
        return Utils.equalsNullSafe(this.mode, "hail");
    }

    public final boolean isPrecipitation() {
        return isRain() || isSnow() || isHail();
    }

    public final boolean isRain() {
        return Utils.equalsNullSafe(this.mode, "rain");
    }

    public final boolean isSnow() {
        return Utils.equalsNullSafe(this.mode, "snow");
    }

    public void reflectJson(JSONObject jSONObject) {
        super.reflectJson(jSONObject);
        // Only the string fields are guarded against a null object; the float fields and snow pass
        // the object straight to JsonUtil.
        this.mode = jSONObject != null ? JsonUtil.getString(jSONObject, "mode") : null;
        this.probability = JsonUtil.getFloat(jSONObject, "probability");
        this.intensity = jSONObject != null ? JsonUtil.getString(jSONObject, "intensity") : null;
        this.rate = JsonUtil.getFloat(jSONObject, "rate");
        this.dailyTotal = JsonUtil.getFloat(jSONObject, "daily_total");
        this.snow.reflectJson(JsonUtil.getObject(jSONObject, "snow", false));
    }

    public final void setContent(Precipitation precipitation) {
        Intrinsics.checkParameterIsNotNull(precipitation, "p");
        super.setDataEntity(precipitation);
        this.mode = precipitation.mode;
        this.probability = precipitation.probability;
        this.intensity = precipitation.intensity;
        this.rate = precipitation.rate;
        this.dailyTotal = precipitation.dailyTotal;
        this.snow.setContent(precipitation.snow);
    }

    public JSONObject toJson() {
        JSONObject json = super.toJson();
        JsonUtil.putString(json, "mode", this.mode);
        // Floats are widened to double for JSON; NaN fields are passed on as they are.
        JsonUtil.putDouble(json, "probability", (double) this.probability);
        JsonUtil.putString(json, "intensity", this.intensity);
        JsonUtil.putDouble(json, "rate", (double) this.rate);
        JsonUtil.putDouble(json, "daily_total", (double) this.dailyTotal);
        JsonUtil.putObject(json, "snow", this.snow.toJson());
        return json;
    }

    public String toString() {
        // mode is always printed, even when null. The other lines appear only when set, and snow
        // only when it is provided.
        StringBuilder sb = new StringBuilder();
        sb.append("mode  ");
        sb.append(this.mode);
        sb.append("\n");
        if (!Float.isNaN(this.probability)) {
            sb.append("probability  ");
            sb.append(this.probability);
            sb.append("\n");
        }
        if (this.intensity != null) {
            sb.append("intensity  ");
            sb.append(this.intensity);
            sb.append("\n");
        }
        if (!Float.isNaN(this.rate)) {
            sb.append("rate  ");
            sb.append(this.rate);
            sb.append("\n");
        }
        if (!Float.isNaN(this.dailyTotal)) {
            sb.append("dailyTotal  ");
            sb.append(this.dailyTotal);
            sb.append("\n");
        }
        YoDataEntity yoDataEntity = this.snow;
        if (yoDataEntity.isProvided()) {
            sb.append("snow  ");
            sb.append(yoDataEntity.toString());
        }
        String lines = sb.toString();
        Intrinsics.checkExpressionValueIsNotNull((Object) lines, "lines.toString()");
        return lines;
    }
}
