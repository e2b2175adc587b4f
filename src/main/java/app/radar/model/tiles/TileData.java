/*
 * A mutable record of one cached tile. TileSource fills in state, bytes and time when the tile's
 * request ends, and TileManager compares time with its current time to expire the tile. Only
 * STATE_LOADING counts as pending.
 */
package app.radar.model.tiles;

import app.radar.model.RadarTileParams;

/**
 * One radar tile in the cache: its params, its state and the PNG bytes the map shows for it (the
 * loading or error placeholder until it has loaded). time is when it was stored or loaded.
 */
public final class TileData {
    public final RadarTileParams params;
    public TileDataState state;
    public byte[] bytes;
    public long time;

    public TileData(RadarTileParams params, TileDataState state, byte[] bytes, long time) {
        this.params = params;
        this.state = state;
        this.bytes = bytes;
        this.time = time;
    }

    public boolean isPending() {
        return state == TileDataState.STATE_LOADING;
    }
}
