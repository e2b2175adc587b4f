/*
 * Turns latitude and longitude into tile numbers at an integer zoom using the standard Web
 * Mercator slippy-map formulas. tileRange takes the north-west and south-east corners of a bounds,
 * and tileAt does the same for one point inside the bounds. Every result is clamped to the grid
 * from 0 to 2^z - 1 on each axis.
 */
package app.radar.model.util;

import app.radar.model.TileCoordinates;
import map.model.LatLng2;
import map.model.LatLngBounds2;

/**
 * Web Mercator tile maths: the map at zoom z is 2^z by 2^z tiles, x growing east from -180
 * degrees and y growing south from the north edge.
 */
public final class ZoomUtils {
    private ZoomUtils() {
    }

    public static int zoomLevel(float zoom) {
        // Floors the value, so zoom 3.9 gives level 3 and -0.5 gives -1.
        return (int) Math.floor(zoom);
    }

    /**
     * The tiles at the top-left (north-west) and bottom-right (south-east) corners of the bounds.
     */
    public static TileRangeCorners tileRange(LatLngBounds2 bounds, int zoom) {
        LatLng2 southwest = bounds.getSouthwest();
        LatLng2 northeast = bounds.getNortheast();
        // Top-left pairs the north latitude with the west longitude and bottom-right the south
        // latitude with the east longitude, since y grows southward.
        return new TileRangeCorners(
                tile(northeast.getLatitude(), southwest.getLongitude(), zoom),
                tile(southwest.getLatitude(), northeast.getLongitude(), zoom));
    }

    /**
     * The tile that holds the point, or null when the point lies outside the bounds.
     */
    public static TileCoordinates tileAt(LatLng2 point, LatLngBounds2 bounds, int zoom) {
        if (!bounds.contains(point)) {
            return null;
        }
        return tile(point.getLatitude(), point.getLongitude(), zoom);
    }

    private static TileCoordinates tile(double latitude, double longitude, int zoom) {
        // count is 2^zoom, the number of tiles per side; zoom must stay below 31 for the shift to
        // fit an int.
        int count = 1 << zoom;
        // Latitude is clamped to about ±85.0511 degrees, the Mercator limit where the map is
        // square; nearer the poles the formula's y would run off the grid.
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        int x = (int) Math.floor((longitude + 180.0) / 360.0 * count);
        // At zoom 2 (count 4), longitude 0 gives x = 180/360 × 4 = 2, and latitude 0 gives y = (1
        // - log(0 + 1)/π)/2 × 4 = 2.
        int y = (int) Math.floor((1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * count);
        // Clamping puts longitude 180 on the last column: at zoom 2 it gives x 4, clamped to 3.
        return new TileCoordinates(Math.max(0, Math.min(count - 1, x)), Math.max(0, Math.min(count - 1, y)), zoom);
    }

    public static final class TileRangeCorners {
        private final TileCoordinates topLeft;
        private final TileCoordinates bottomRight;

        public TileRangeCorners(TileCoordinates topLeft, TileCoordinates bottomRight) {
            this.topLeft = topLeft;
            this.bottomRight = bottomRight;
        }

        public TileCoordinates first() {
            return topLeft;
        }

        public TileCoordinates second() {
            return bottomRight;
        }
    }
}
