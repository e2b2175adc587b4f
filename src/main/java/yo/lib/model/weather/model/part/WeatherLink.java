/*
 * A single mutable url read from and written to JSON under "url"; readJson(null) resets it to
 * null, and toJson() builds a new object on each call.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import app.json.JsonUtil;

/**
 * The provider's page for the weather shown.
 */
public final class WeatherLink {
    public String url;

    public final void readJson(JSONObject json) {
        this.url = json != null ? JsonUtil.getString(json, "url") : null;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.putString(json, "url", this.url);
        return json;
    }
}
