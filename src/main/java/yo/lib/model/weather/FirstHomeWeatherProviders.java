/*
 * Records, for one first-home id, which provider id is chosen for each request kind listed in
 * WeatherRequest.WEATHER_REQUESTS, and asks the host WeatherManager to invalidate whenever a
 * stored choice actually changes. State round-trips through JSON: writeJson stores the id and both
 * providers under fixed keys, and buildFromJson rebuilds an instance from those same keys. Lookups
 * and updates reject any request id outside that list with IllegalStateException.
 */
package yo.lib.model.weather;

import support.core.CrashReporter;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

import org.json.JSONObject;

import rs.lib.util.Utils;

import app.json.JsonUtil;

/**
 * Keeps the first home weather providers by request id.
 */
public final class FirstHomeWeatherProviders {
    public static final Companion Companion = new Companion();
    /**
     * Request id to provider id; a missing key and a stored null both read back as null from
     * getProvider.
     */
    private final HashMap<String, String> myProviders = new HashMap();
    private final String firstHomeId;
    private final WeatherManager myHost;
    private boolean myIsInvalid;

    public FirstHomeWeatherProviders(WeatherManager host, String firstHomeId) {
        // Rejecting null here means every instance carries a non-null id, which writeJson and the
        // JSON round-trip depend on.
        if (firstHomeId == null) {
            throw new IllegalStateException("firstHomeId is null".toString());
        }
        this.myHost = host;
        this.firstHomeId = firstHomeId;
    }

    public final String getFirstHomeId() {
        return this.firstHomeId;
    }

    private final void invalidate() {
        this.myHost.invalidate();
    }

    public final String getProvider(String requestId) {
        if (WeatherRequest.WEATHER_REQUESTS.contains(requestId)) {
            return this.myProviders.get(requestId);
        }
        throw new IllegalStateException(("Unexpected requestId=" + requestId).toString());
    }

    public final void setProvider(String requestId, String providerId) {
        if (!WeatherRequest.WEATHER_REQUESTS.contains(requestId)) {
            throw new IllegalStateException(("Unexpected requestId=" + requestId).toString());
        } else if (Utils.equalsNullSafe(getProvider(requestId), providerId)) {
            // Provider unchanged
        } else {
            // Reached only when the new value differs, compared null-safely, so setting the same
            // provider twice, or null over an absent entry, triggers no host invalidation.
            this.myProviders.put(requestId, providerId);
            invalidate();
        }
    }

    public final void writeJson(JSONObject json) {
        String id = this.firstHomeId;
        if (id == null) {
            throw new IllegalStateException("myFirstHomeId is null".toString());
        }
        JsonUtil.putString(json, "firstHomeId", id);
        // These key names must match the ones readJson and buildFromJson read, or a saved object
        // would reload with null providers.
        JsonUtil.putString(json, "currentProviderId", this.myProviders.get(WeatherRequest.CURRENT));
        JsonUtil.putString(json, "forecastProviderId", this.myProviders.get(WeatherRequest.FORECAST));
    }

    /**
     * Reads both providers unconditionally, so a missing field is stored as the value getString
     * returns for it rather than left out.
     */
    private final void readJson(JSONObject json) {
        this.myProviders.put(WeatherRequest.CURRENT, JsonUtil.getString(json, "currentProviderId"));
        this.myProviders.put(WeatherRequest.FORECAST, JsonUtil.getString(json, "forecastProviderId"));
    }

    public static final FirstHomeWeatherProviders buildFromJson(WeatherManager weatherManager, JSONObject json) {
        return Companion.buildFromJson(weatherManager, json);
    }

    public static final class Companion {
        private Companion() {
        }

        public final FirstHomeWeatherProviders buildFromJson(WeatherManager weatherManager, JSONObject json) {
            if (json == null) {
                return null;
            }
            String firstHomeId = JsonUtil.getString(json, "firstHomeId");
            // A missing id is reported along with the whole JSON text, and null is returned
            // instead of letting the constructor throw.
            if (firstHomeId == null) {
                CrashReporter.report("json", JsonUtil.toStr(json));
                CrashReporter.report(new IllegalStateException("firstHomeId missing"));
                return null;
            }
            // The instance must exist before readJson, an instance method, can fill its provider
            // map.
            FirstHomeWeatherProviders firstHomeWeatherProviders = new FirstHomeWeatherProviders(weatherManager, firstHomeId);
            firstHomeWeatherProviders.readJson(json);
            return firstHomeWeatherProviders;
        }
    }
}
