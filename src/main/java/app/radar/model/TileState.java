/*
 * Gives a tile's loading state for display and splits the loaded case by resolution; the companion
 * converts a tile data state into one of these values.
 */
package app.radar.model;

import kotlin.NoWhenBranchMatchedException;

import app.radar.model.tiles.TileData;
import app.radar.model.tiles.TileDataState;

public enum TileState {
    DEFAULT,
    LOADING,
    ERROR,
    LOADED_LOW_RES,
    LOADED_HIGH_RES;

    public static final Companion Companion = new Companion();

    public final boolean isError() {
        return this == ERROR;
    }

    public final boolean isLoaded() {
        return this == LOADED_LOW_RES || this == LOADED_HIGH_RES;
    }

    public static final class Companion {

        private Companion() {
        }

        // maps the state of loaded tile data to a tile state
        public static TileState fromTileData(TileData tileData) {
            TileDataState dataState = tileData.state;
            TileState state;
            switch (dataState) {
                case STATE_DEFAULT:
                    state = TileState.DEFAULT;
                    break;
                case STATE_ERROR:
                    state = TileState.ERROR;
                    break;
                case STATE_LOADING:
                    state = TileState.LOADING;
                    break;
                case STATE_LOADED:
                    // A loaded tile's resolution comes from the high-res flag on the params it was
                    // requested with.
                    state = tileData.params.isHighRes() ? TileState.LOADED_HIGH_RES : TileState.LOADED_LOW_RES;
                    break;
                default:
                    // Reached only by a TileDataState constant not listed above; a null state
                    // fails earlier with a NullPointerException from the switch.
                    throw new NoWhenBranchMatchedException();
            }
            return state;
        }
    }
}
