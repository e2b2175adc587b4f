/*
 * A callback that gets the location's id and the request's id when weather arrives.
 */
package yo.host.store;

/**
 * Told when weather of the home location has arrived.
 */
public interface DataStore {
    void onWeatherLoaded(String locationId, String requestId);
}
