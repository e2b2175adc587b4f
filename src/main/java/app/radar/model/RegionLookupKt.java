/*
 * Scans every region for an exact, case-sensitive code match; unknown or null input yields OTHER.
 */
package app.radar.model;

public final class RegionLookupKt {

    public static final Region findByCode(String value) {
        for (Region region : Region.values()) {
            if (region.getCode().equals(value)) {
                return region;
            }
        }
        return Region.OTHER;
    }
}
