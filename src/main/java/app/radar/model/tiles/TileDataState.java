/*
 * The states of a cached tile; only STATE_LOADING marks a tile as pending.
 */
package app.radar.model.tiles;

public enum TileDataState {
    STATE_DEFAULT,
    STATE_LOADING,
    STATE_ERROR,
    STATE_LOADED
}
