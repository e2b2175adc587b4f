/*
 * Handle to a tile layer already on the map, used to remove it, toggle its visibility or clear its
 * cached tiles.
 */
package map.model.tile;

public interface TileOverlay2 {
    void remove();

    void setVisible(boolean visible);

    boolean isVisible();

    void clearTileCache();
}
