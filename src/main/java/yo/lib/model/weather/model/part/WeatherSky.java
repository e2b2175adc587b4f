/*
 * Groups the sky parts so that clear(), reflectJson(), setContent() and toJson() each walk them in
 * turn. Only description, precipitation, clouds and thunderstorm go to and from JSON. cloudsNext
 * and the transition phase are runtime state: reading JSON resets them, and only setContent()
 * carries them over. A NaN phase means no transition, and toString() then leaves cloudsNext out.
 */
package yo.lib.model.weather.model.part;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import app.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

/**
 * The sky: clouds, precipitation, thunderstorm and the provider's description. While the clouds
 * change, cloudsNext holds the coming clouds and the transition phase runs from 0 to 1.
 */
public final class WeatherSky extends YoDataEntity {
    public SkyDescription description = new SkyDescription();
    public Precipitation precipitation = new Precipitation();
    public Clouds clouds = new Clouds();
    public Clouds cloudsNext = new Clouds();
    public Thunderstorm thunderstorm = new Thunderstorm();
    private float cloudsTransitionPhase = Float.NaN;

    public void clear() {
        super.clear();
        this.description.clear();
        this.precipitation.clear();
        this.clouds.clear();
        this.cloudsNext.clear();
        this.thunderstorm.clear();
        this.cloudsTransitionPhase = Float.NaN;
    }

    public final float getCloudsTransitionPhase() {
        return this.cloudsTransitionPhase;
    }

    public final void setCloudsTransitionPhase(float phase) {
        this.cloudsTransitionPhase = phase;
    }

    public void reflectJson(JSONObject jSONObject) {
        super.reflectJson(jSONObject);
        this.description.reflectJson(JsonUtil.getObject(jSONObject, "description", false));
        this.precipitation.reflectJson(JsonUtil.getObject(jSONObject, "precipitation", false));
        this.clouds.reflectJson(JsonUtil.getObject(jSONObject, "clouds", false));
        this.thunderstorm.reflectJson(JsonUtil.getObject(jSONObject, "thunderstorm", false));
        // Reading JSON ends any cloud transition in progress, so a sky loaded from JSON never
        // shows a half-done change from before.
        this.cloudsNext.clear();
        this.cloudsTransitionPhase = Float.NaN;
    }

    public final void setContent(WeatherSky sky) {
        Intrinsics.checkParameterIsNotNull(sky, "p");
        super.setDataEntity(sky);
        this.description.setContent(sky.description);
        this.precipitation.setContent(sky.precipitation);
        this.clouds.setString(sky.clouds);
        this.cloudsNext.setString(sky.cloudsNext);
        this.thunderstorm.setContent(sky.thunderstorm);
        // The phase is copied along with both cloud values, so a copy made mid-transition shows
        // the same blend.
        this.cloudsTransitionPhase = sky.cloudsTransitionPhase;
    }

    /**
     * cloudsNext and the phase are left out, so saving and reading back drops a transition in
     * progress.
     */
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        JsonUtil.putObject(json, "description", this.description.toJson());
        JsonUtil.putObject(json, "precipitation", this.precipitation.toJson());
        JsonUtil.putObject(json, "clouds", this.clouds.toJson());
        JsonUtil.putObject(json, "thunderstorm", this.thunderstorm.toJson());
        return json;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Clouds are always printed; the other parts appear only when provided.
        sb.append("clouds  ").append(this.clouds).append("\n");
        if (!Float.isNaN(this.cloudsTransitionPhase)) {
            sb.append("cloudsNext  ").append(this.cloudsNext).append(", phase ").append(this.cloudsTransitionPhase).append("\n");
        }
        if (this.precipitation.isProvided()) {
            sb.append("precipitation  ").append(this.precipitation).append("\n");
        }
        if (this.thunderstorm.isProvided()) {
            sb.append("thunderstorm  ").append(this.thunderstorm).append("\n");
        }
        if (this.description.isProvided()) {
            sb.append("description  ").append(this.description).append("\n");
        }
        return sb.toString();
    }
}
