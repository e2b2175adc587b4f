/*
 * Serves map tile bytes for one radar frame and layer. Each getTile call builds request params
 * from the fixed frame and layer, asks the tile source for data, and returns its bytes, or null
 * when the source has none.
 */
package app.radar.model;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import map.model.tile.TileProvider2;

import app.logging.Logger;
import app.radar.model.tiles.TileData;
import app.radar.model.tiles.TileSource;

/**
 * Tile provider for radar tiles.
 */
public final class RadarTileProvider implements TileProvider2 {

    private final TileSource tileRepository;
    private final TimelineFrame timeMoment;
    private final RadarLayer api;

    /**
     *
     * @param myTileRepository source
     * @param myTimeMoment radar frame time
     * @param myApi radar type
     */
    public RadarTileProvider(TileSource myTileRepository, TimelineFrame myTimeMoment, RadarLayer myApi) {
        this.tileRepository = myTileRepository;
        this.timeMoment = myTimeMoment;
        this.api = myApi;
    }

    @Override
    public byte[] getTile(int x, int y, int zoom) {
        RadarTileParams params = new RadarTileParams(x, y, zoom, timeMoment, api);

        // request high-res tile at the current zoom level
        if (tileRepository.getCurrentZoom() == zoom) {
            // Only the zoom that the source reports as current gets high-res tiles: with current
            // zoom 7, a request at zoom 7 is high-res and one at zoom 6 stays low-res.
            params.setHighRes(true);
        }

        TileData tileData = tileRepository.getTileData(params);
        if (tileData == null) {
            Logger.errorLogger.log("NewRadarTileProvider", "getTile: tile data empty for %s", params);
            return null;
        }

        return tileData.bytes;
    }

    public final void setErrorListener(Function1<? super Throwable, Unit> listener) {
    }
}
