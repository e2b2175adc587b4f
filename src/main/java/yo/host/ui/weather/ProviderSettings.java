/*
 * App-wide choices are held in a map keyed by request id, and pending location clears in a set.
 * Both stay in memory until apply(). getLocationProviderId already reports a pending clear as
 * null. load() must run first: locationInfo is null until then, and the location methods would
 * throw NullPointerException.
 */
package yo.host.ui.weather;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherManager;

/**
 * The weather provider choices of a settings screen: the app's current and forecast providers
 * (WeatherManager, null for the default) and the home location's own ones, which win over them.
 * load() reads them; changes are kept until apply() writes them.
 */
public class ProviderSettings {
    private final Map<String, String> providerIds = new HashMap<>();
    /**
     * Kept in insertion order with no duplicates, so clearing the same request twice writes it
     * once.
     */
    private final Set<String> clearedLocationRequests = new LinkedHashSet<>();
    private LocationInfo locationInfo;

    public void load() {
        String homeId = Host.getInstance().getModel().getLocationManager().resolveHomeId();
        locationInfo = LocationInfoCollection.geti().get(homeId);
        providerIds.put("current", WeatherManager.geti().getProviderId("current"));
        providerIds.put("forecast", WeatherManager.geti().getProviderId("forecast"));
        // Reloading drops pending clears that were never applied.
        clearedLocationRequests.clear();
    }

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }

    /**
     * The provider id comes first and the request id second, the reverse of
     * WeatherManager.setProviderId.
     */
    public void setProviderId(String providerId, String requestId) {
        providerIds.put(requestId, providerId);
    }

    /**
     * The home location's own provider for the request, null when it has none.
     */
    public String getLocationProviderId(String requestId) {
        if (clearedLocationRequests.contains(requestId)) return null;
        return locationInfo.getProviderId(requestId);
    }

    public void clearLocationProviderId(String requestId) {
        clearedLocationRequests.add(requestId);
    }

    public void apply() {
        // The location is written only when a clear is pending. The set is emptied afterward, so a
        // second apply does not write it again.
        if (!clearedLocationRequests.isEmpty()) {
            for (String requestId : clearedLocationRequests) {
                locationInfo.setProviderId(requestId, null);
            }
            locationInfo.apply();
            clearedLocationRequests.clear();
        }
        // Null values, meaning the default, are passed on unchanged.
        WeatherManager.geti().setProviderId("current", providerIds.get("current"));
        WeatherManager.geti().setProviderId("forecast", providerIds.get("forecast"));
    }
}
