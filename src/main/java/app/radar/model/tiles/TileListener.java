/*
 * TileSource calls onTileLoading when it starts a request, and onTileDataUpdated with the stored
 * data when it ends or at once for a tile already loaded.
 */
package app.radar.model.tiles;

import app.radar.model.RadarTileParams;

/**
 * Told when a tile starts loading and when its data has arrived or failed, on the main thread.
 */
public interface TileListener {
    void onTileLoading(RadarTileParams params);

    void onTileDataUpdated(TileData tileData);
}
