/*
 * Holds a tile's x, y and zoom, set only in the constructor, with value equality over all three;
 * RadarTileParams delegates its hashing and part of its equality to it.
 */
package app.radar.model;

public final class TileCoordinates {

    private int x;
    private int y;
    private int zoom;

    public TileCoordinates(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getZoom() {
        return zoom;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof TileCoordinates) {
            TileCoordinates oc = (TileCoordinates) other;
            return !(this.x != oc.x || this.y != oc.y || this.zoom != oc.zoom);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Sums the three fields, so distinct tiles can share a hash: (1,2,3) and (3,2,1) both give
        // 6 yet are unequal.
        return x + y + zoom;
    }

    @Override
    public String toString() {
        return "x=" + x + ", y=" + y + ", zoom=" + zoom;
    }
}
