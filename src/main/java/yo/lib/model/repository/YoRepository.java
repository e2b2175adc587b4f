/*
 * Creates one shared holder on the first geti() call. Because geti() is synchronized, threads
 * racing on that first call still get the same object. Each repository is built together with the
 * holder and lives as long as it.
 */
package yo.lib.model.repository;

import yo.lib.model.landscape.LandscapeRepository;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.database.LocationRepository;

/**
 * Holds the repositories of the app's data.
 */
public final class YoRepository {
    private static YoRepository instance;

    /**
     * Built eagerly in field initialisers, so the getters never return null.
     */
    private final LocationRepository locationRepository = new LocationRepository();
    private final LandscapeRepository landscapeRepository = new LandscapeRepository();
    private final LandscapeShowcaseRepository showcaseRepository = new LandscapeShowcaseRepository();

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

    public LandscapeRepository getLandscapeRepository() {
        return landscapeRepository;
    }

    public LandscapeShowcaseRepository getShowcaseRepository() {
        return showcaseRepository;
    }
}
