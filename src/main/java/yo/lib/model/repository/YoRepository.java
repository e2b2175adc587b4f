package yo.lib.model.repository;

import yo.lib.model.location.database.LocationRepository;

/**
 * Holds the repositories of the app's data.
 */
public final class YoRepository {
    private static YoRepository instance;

    private final LocationRepository locationRepository = new LocationRepository();

    private YoRepository() {
    }

    public static synchronized YoRepository geti() {
        if (instance == null) {
            instance = new YoRepository();
        }
        return instance;
    }

    public LocationRepository getLocationRepository() {
        return locationRepository;
    }
}
