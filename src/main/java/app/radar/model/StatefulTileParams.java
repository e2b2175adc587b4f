package app.radar.model;

import app.radar.model.tiles.TileDataState;

public final class StatefulTileParams extends RadarTileParams {

    private TileDataState state = TileDataState.STATE_DEFAULT;

    /**
     *
     * @param tileParams old tile params
     * @param state tile state to use instead of default state
     */
    public StatefulTileParams(RadarTileParams tileParams, TileDataState state) {
        // The high-res flag is not carried over, so it is always false here.
        super(tileParams.getCoords(), tileParams.getTimeMoment(), tileParams.getApi());
        this.state = state;
    }

    public final TileDataState getState() {
        return state;
    }

    @Override
    public String toString() {
        // The layer and high-res flag are left out, unlike the parent's output.
        return "x=" + getX() +
                ", y=" + getY() +
                ", state=" + state +
                ", period=" + getTimeMoment().getLabel();
    }
}
