/*
 * Moves the geo location's "current" and "forecast" weather provider ids into the weather manager.
 * Each id that is set is cleared from the geo location info and invalidates the location manager,
 * while null ids are left alone. The manager is applied once, and finish is called before doStart
 * returns.
 */
package yo.host.migration;

import task.Task2;

import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.weather.WeatherManager;

public class ProviderIdMigrationTask extends Task2 {
    @Override
    protected void doStart() {
        WeatherManager weatherManager = WeatherManager.geti();
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        GeoLocationInfo info = locationManager.getGeoLocationInfo();
        String id = info.getProviderId("current");
        if (id != null) {
            weatherManager.setProviderId("current", id);
            info.setProviderId("current", null);
            locationManager.invalidate();
        }
        id = info.getProviderId("forecast");
        if (id != null) {
            weatherManager.setProviderId("forecast", id);
            info.setProviderId("forecast", null);
            locationManager.invalidate();
        }
        // The cleared ids are written to the options through the location manager's change.
        locationManager.apply();
        finish();
    }
}
