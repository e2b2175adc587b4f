package yo.lib.model.location.geo;

import org.json.JSONObject;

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
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;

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

    public void apply() {
        onChange.dispatch(null);
    }

    /**
     * resolved holds the location, lastGeoLocation the coordinates, as older options kept them
     * apart; writeJson puts both into one object.
     */
    public void readJson(JSONObject resolved, JSONObject lastGeoLocation) {
        JSONObject coordinates = lastGeoLocation != null ? lastGeoLocation : resolved;
        if (resolved != null) {
            locationId = JsonUtil.getString(resolved, "locationId");
            landscape = JsonUtil.getString(resolved, "landscape");
            seasonId = JsonUtil.getString(resolved, "seasonId");
        }
        latitude = coordinates.has("latitude") ? JsonUtil.getDouble(coordinates, "latitude") : Double.NaN;
        longitude = coordinates.has("longitude") ? JsonUtil.getDouble(coordinates, "longitude") : Double.NaN;
    }

    public void writeJson(JSONObject json) {
        JsonUtil.putString(json, "locationId", locationId);
        JsonUtil.putString(json, "landscape", landscape);
        JsonUtil.putString(json, "seasonId", seasonId);
        if (!Double.isNaN(latitude)) {
            JsonUtil.putDouble(json, "latitude", latitude);
            JsonUtil.putDouble(json, "longitude", longitude);
        }
    }
}
