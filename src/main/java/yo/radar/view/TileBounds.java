/*
 * Maps a tile's x, y and zoom to screen pixels through the map projection and answers hit tests
 * against the result.
 */
package yo.radar.view;

import android.graphics.Point;
import android.graphics.Rect;

import app.radar.model.TileCoordinates;
import map.model.LatLng2;
import rs.lib.view.map.projection.MapProjection;

/**
 * A map tile's rectangle on the screen.
 */
public final class TileBounds {
    public static final Companion Companion = new Companion();

    private final Rect rect;

    private TileBounds(Rect rect) {
        this.rect = rect;
    }

    public boolean contains(float x, float y) {
        // Touch coordinates are rounded to the nearest pixel, and Rect.contains excludes the right
        // and bottom edges.
        return rect.contains(Math.round(x), Math.round(y));
    }

    public static final class Companion {
        private Companion() {
        }

        public TileBounds of(MapProjection projection, TileCoordinates tile) {
            Point topLeft = projection.toScreenLocation(corner(tile.getX(), tile.getY(), tile.getZoom()));
            Point bottomRight = projection.toScreenLocation(corner(tile.getX() + 1, tile.getY() + 1, tile.getZoom()));
            return new TileBounds(new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y));
        }

        private static LatLng2 corner(int x, int y, int zoom) {
            // Standard Web Mercator tile numbering: n tiles per side, and tile x, y gives the
            // tile's north-west corner. At zoom 1, tile (0,0) gives longitude -180 and latitude
            // about 85.05, and tile (1,1) gives 0 and 0. Using x+1 and y+1 therefore yields the
            // south-east corner.
            double n = 1 << zoom;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
            return new LatLng2(latitude, x / n * 360.0 - 180.0);
        }
    }
}
