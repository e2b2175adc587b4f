/*
 * Geographic box given by its southwest and northeast corners, used to test whether a point lies
 * inside. Latitude is checked as a plain range, while longitude also accepts boxes that wrap
 * across the antimeridian.
 */
package map.model;

import kotlin.jvm.internal.Intrinsics;

public final class LatLngBounds2 {

    private final LatLng2 southwest;
    private final LatLng2 northeast;

    public LatLngBounds2(LatLng2 southwest, LatLng2 northeast) {
        Intrinsics.checkParameterIsNotNull(southwest, "southwest");
        Intrinsics.checkParameterIsNotNull(northeast, "northeast");
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public final LatLng2 getNortheast() {
        return northeast;
    }

    public final LatLng2 getSouthwest() {
        return southwest;
    }

    public final boolean contains(LatLng2 point) {
        Intrinsics.checkParameterIsNotNull(point, "point");
        double lat = point.getLatitude();
        // Latitude has no wrap, so a box whose southern latitude exceeds its northern one contains
        // no point at all.
        return this.southwest.getLatitude() <= lat && lat <= this.northeast.getLatitude()
               && this.containsLongitude(point.getLongitude());
    }

    /**
     * Handles cases which cross the 180 longitude.
     */
    private final boolean containsLongitude(double lng) {
        // When the southwest longitude exceeds the northeast one, the box spans the 180 line, and
        // a point matches if either test holds. For example, with sw 170 and ne -170, lng 175
        // passes through 170 <= 175, while lng 0 fails both tests.
        return this.southwest.getLongitude() <= this.northeast.getLongitude()
               ? this.southwest.getLongitude() <= lng && lng <= this.northeast.getLongitude()
               : this.southwest.getLongitude() <= lng || lng <= this.northeast.getLongitude();
    }
}
