/*
 * Keeps the last geo location's fields and reads and writes them as JSON. The setters only store
 * values, and listeners hear nothing until apply() dispatches onChange. Callers therefore set
 * everything first and then call apply once. Latitude and longitude use NaN for unknown, and both
 * readJson and writeJson rely on that.
 */
package yo.lib.model.location.geo;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.json.JsonUtil;
import app.signal.Signal;

/**
 * Where the device was last found: its coordinates and the location they resolved to, with that
 * location's landscape and season. apply() tells the listeners of onChange.
 */
public final class GeoLocationInfo {
    public final Signal<Object> onChange = new Signal<>();
    private String locationId;
    private String landscape;
    private String seasonId;
    /**
     * NaN until coordinates are set or read.
     */
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    /**
     * Weather provider ids by request ("current", "forecast") that older versions kept with the
     * geo location; ProviderIdMigrationTask moves them to the WeatherManager.
     */
    private final Map<String, String> providerIds = new HashMap<>();

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getLandscape() {
        return landscape;
    }

    public void setLandscape(String landscape) {
        this.landscape = landscape;
    }

    /**
     * seasonId has no setter; only readJson assigns it.
     */
    public String getSeasonId() {
        return seasonId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getProviderId(String requestId) {
        return providerIds.get(requestId);
    }

    public void setProviderId(String requestId, String providerId) {
        // A null id removes the entry, so the map never holds nulls.
        if (providerId == null) {
            providerIds.remove(requestId);
        } else {
            providerIds.put(requestId, providerId);
        }
    }

    public void apply() {
        onChange.dispatch(null);
    }

    /**
     * resolved holds the location, lastGeoLocation the coordinates, as older options kept them
     * apart; writeJson puts both into one object.
     */
    public void readJson(JSONObject resolved, JSONObject lastGeoLocation) {
        // Coordinates come from lastGeoLocation when it is given, else from resolved. This lets
        // the output of writeJson be read back when passed as resolved with a null
        // lastGeoLocation.
        JSONObject coordinates = lastGeoLocation != null ? lastGeoLocation : resolved;
        // Without resolved, the location, landscape, season and provider ids keep their current
        // values.
        if (resolved != null) {
            locationId = JsonUtil.getString(resolved, "locationId");
            landscape = JsonUtil.getString(resolved, "landscape");
            seasonId = JsonUtil.getString(resolved, "seasonId");
            // Provider ids are replaced, not merged, and only the two known request ids are read
            // back.
            providerIds.clear();
            JSONObject providers = JsonUtil.getObjectOrNull(resolved, "providerId");
            if (providers != null) {
                for (String requestId : new String[]{"current", "forecast"}) {
                    setProviderId(requestId, JsonUtil.getString(providers, requestId));
                }
            }
        }
        // A missing key, or no object at all, resets the coordinate to NaN.
        latitude = coordinates != null && coordinates.has("latitude") ? JsonUtil.getDouble(coordinates, "latitude") : Double.NaN;
        longitude = coordinates != null && coordinates.has("longitude") ? JsonUtil.getDouble(coordinates, "longitude") : Double.NaN;
    }

    public void writeJson(JSONObject json) {
        JsonUtil.putString(json, "locationId", locationId);
        JsonUtil.putString(json, "landscape", landscape);
        JsonUtil.putString(json, "seasonId", seasonId);
        // The old key is removed first, so ids no longer held do not survive in a reused object.
        JsonUtil.removeKey(json, "providerId");
        if (!providerIds.isEmpty()) {
            JSONObject providers = JsonUtil.getObject(json, "providerId", true);
            for (Map.Entry<String, String> entry : providerIds.entrySet()) {
                JsonUtil.putString(providers, entry.getKey(), entry.getValue());
            }
        }
        // Only latitude is checked, and the coordinates are written as a pair.
        if (!Double.isNaN(latitude)) {
            JsonUtil.putDouble(json, "latitude", latitude);
            JsonUtil.putDouble(json, "longitude", longitude);
        }
    }
}
