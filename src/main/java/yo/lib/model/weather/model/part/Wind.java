/*
 * Gathers speed, gusts and direction. Speed and direction each carry an extra flag (calm and
 * variable), and that flag travels with its number through clear(), JSON and copying. In JSON the
 * gusts sit under the key "gusts" although the field is gustsSpeed. Each flag is stored beside the
 * number in that part's own object.
 */
package yo.lib.model.weather.model.part;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import app.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;
import yo.lib.model.yodata.YoNumber;

/**
 * Wind speed and gusts in metres per second, and the direction it blows from in degrees.
 */
public final class Wind extends YoDataEntity {
    public Speed speed = new Speed();
    public YoNumber gustsSpeed = new YoNumber();
    public Direction direction = new Direction();

    public void clear() {
        super.clear();
        this.speed.clear();
        this.gustsSpeed.clear();
        this.direction.clear();
    }

    public void reflectJson(JSONObject jSONObject) {
        super.reflectJson(jSONObject);
        this.speed.reflectJson(JsonUtil.getObject(jSONObject, "speed", false));
        this.gustsSpeed.reflectJson(JsonUtil.getObject(jSONObject, "gusts", false));
        this.direction.reflectJson(JsonUtil.getObject(jSONObject, "direction", false));
    }

    public final void setContent(Wind wind) {
        Intrinsics.checkParameterIsNotNull(wind, "p");
        super.setDataEntity(wind);
        // setNumber() copies the number state and not the subclass flags, so calm and variable are
        // copied by hand; without those lines a copy would lose them.
        this.speed.setNumber(wind.speed);
        this.speed.calm = wind.speed.calm;
        this.gustsSpeed.setNumber(wind.gustsSpeed);
        this.direction.setNumber(wind.direction);
        this.direction.variable = wind.direction.variable;
    }

    public JSONObject toJson() {
        JSONObject json = super.toJson();
        JsonUtil.putObject(json, "speed", this.speed.toJson());
        JsonUtil.putObject(json, "gusts", this.gustsSpeed.toJson());
        JsonUtil.putObject(json, "direction", this.direction.toJson());
        return json;
    }

    public String toString() {
        // The flag words are appended only when set.
        return "speed  " + this.speed + (this.speed.calm ? " calm" : "") + "\ngusts  " + this.gustsSpeed
                + "\ndirection  " + this.direction + (this.direction.variable ? " variable" : "");
    }

    /**
     * The speed, and whether the air is calm.
     */
    public static final class Speed extends YoNumber {
        /**
         * Read from JSON or set directly; nothing here derives it from the speed number.
         */
        public boolean calm;

        public void clear() {
            super.clear();
            this.calm = false;
        }

        public void reflectJson(JSONObject jSONObject) {
            super.reflectJson(jSONObject);
            // A missing speed object or a missing "calm" key leaves calm false.
            this.calm = jSONObject != null && JsonUtil.getBoolean(jSONObject, "calm", false);
        }

        public JSONObject toJson() {
            JSONObject json = super.toJson();
            JsonUtil.putBoolean(json, "calm", this.calm);
            return json;
        }
    }

    /**
     * The direction, and whether it keeps changing.
     */
    public static final class Direction extends YoNumber {
        public boolean variable;

        public void clear() {
            super.clear();
            this.variable = false;
        }

        public void reflectJson(JSONObject jSONObject) {
            super.reflectJson(jSONObject);
            // A missing direction object or a missing "variable" key leaves variable false.
            this.variable = jSONObject != null && JsonUtil.getBoolean(jSONObject, "variable", false);
        }

        public JSONObject toJson() {
            JSONObject json = super.toJson();
            JsonUtil.putBoolean(json, "variable", this.variable);
            return json;
        }
    }
}
