/*
 * load() looks up the selected location once and must come before the other calls, since location
 * is null until then. The summaries read the location's provider ids again on every call.
 */
package yo.host.ui.weather;

import app.i18n.LocaleManager;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;

/**
 * The weather providers of the selected location: the ones chosen for it, or the default.
 */
public class WeatherProviders {
    private LocationInfo location;

    public void load() {
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        // The selected id goes through resolveId before it is looked up in LocationInfoCollection.
        location = LocationInfoCollection.geti().get(lm.resolveId(lm.getSelectedId()));
    }

    public LocationInfo getLocation() {
        return location;
    }

    public String getCurrentSummary() {
        return getSummary("current");
    }

    public String getForecastSummary() {
        return getSummary("forecast");
    }

    private String getSummary(String requestId) {
        String providerId = location.getProviderId(requestId);
        // With no provider of its own the location uses the default, so the summary says "Default"
        // without naming a provider.
        if (providerId == null) {
            return LocaleManager.translate("Default");
        }
        return WeatherManager.getProviderName(providerId);
    }
}
