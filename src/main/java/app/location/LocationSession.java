/*
 * Owns one Location, created through the host's location manager for the given id, and the main
 * moment model bound to it, with astronomical live tracking on. Both getters return null after
 * dispose.
 */
package app.location;

import app.core.AppConfig;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.LocationWeather;

public class LocationSession {
    private Location location;
    private MomentModel momentModel;

    public LocationSession(String id) {
        this.location = new Location(Host.getInstance().getModel().getLocationManager(), id);
        this.momentModel = new MomentModel(this.location, "main moment model");
        this.momentModel.astro.setLiveTracking(true);
    }

    public void dispose() {
        // The moment model is disposed before the location it was built on.
        this.momentModel.dispose();
        this.momentModel = null;
        this.location.dispose();
        this.location = null;
    }

    public Location getLocation() {
        return this.location;
    }

    public MomentModel getMomentModel() {
        return this.momentModel;
    }

    public void setAutoUpdate(boolean live) {
        // The config flag overrides the caller, keeping both current and forecast updates off.
        if (AppConfig.weatherUpdateDisabled) {
            live = false;
        }
        LocationWeather locationWeather = this.location.weather;
        locationWeather.current.setAutoUpdate(live);
        locationWeather.forecast.setAutoUpdate(live);
    }
}
