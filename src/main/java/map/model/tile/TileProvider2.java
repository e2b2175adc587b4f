/*
 * Supplies the raw bytes of one tile, addressed by its x and y coordinates and a zoom level.
 */
package map.model.tile;

public interface TileProvider2 {

    byte[] getTile(int x, int y, int zoom);

}
