/*
 * Pressure number with a trend and a sea-level value next to the base value, both NaN when absent.
 * Both are carried through clear, JSON, copy and toString.
 */
package yo.lib.model.weather.model.part;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import app.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

public final class Pressure extends YoNumber {
    public float trend = Float.NaN;
    /**
     * Stored under the JSON key valueSea and exposed through the getter and setter.
     */
    private float valueSea = Float.NaN;

    public void clear() {
        super.clear();
        this.trend = Float.NaN;
        this.valueSea = Float.NaN;
    }

    public final float getValueSea() {
        return this.valueSea;
    }

    public void reflectJson(JSONObject jSONObject) {
        super.reflectJson(jSONObject);
        this.trend = JsonUtil.getFloat(jSONObject, "trend");
        this.valueSea = JsonUtil.getFloat(jSONObject, "valueSea");
    }

    public final void setContent(Pressure pressure) {
        Intrinsics.checkParameterIsNotNull(pressure, "p");
        // setNumber copies the base value; trend and valueSea follow so the copy is complete.
        super.setNumber(pressure);
        this.trend = pressure.trend;
        this.valueSea = pressure.valueSea;
    }

    public final void setValueSea(float valueSea) {
        this.valueSea = valueSea;
    }

    public JSONObject toJson() {
        JSONObject json = super.toJson();
        JsonUtil.putDouble(json, "trend", (double) this.trend);
        JsonUtil.putDouble(json, "valueSea", (double) this.valueSea);
        return json;
    }

    public String toString() {
        return super.toString() + ", trend  " + this.trend + ", valueSea=" + this.valueSea;
    }
}
