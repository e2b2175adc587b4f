package yo.host.migration;

import task.Task2;

import yo.host.Host;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.weather.WeatherManager;

/**
 * Moves the "current" and "forecast" provider IDs from the geo location info to the weather
 * manager, then clears them at the source, so a second run changes nothing.
 */
public class ProviderIdMigrationTask extends Task2 {
    @Override
    protected void doStart() {
        WeatherManager weatherManager = WeatherManager.geti();
        GeoLocationInfo info = Host.getInstance().getModel().getLocationManager().getGeoLocationInfo();
        String id = info.getProviderId("current");
        if (id != null) {
            weatherManager.setProviderId("current", id);
            info.setProviderId("current", null);
        }
        id = info.getProviderId("forecast");
        if (id != null) {
            weatherManager.setProviderId("forecast", id);
            info.setProviderId("forecast", null);
        }
        finish();
    }
}
