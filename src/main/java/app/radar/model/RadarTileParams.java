/*
 * Describes one tile request: tile coordinates, the timeline frame and the radar layer, plus a
 * high-resolution flag that can change after construction. RadarTileProvider builds one per tile,
 * and TileTaskFactory copies it before running the network request.
 */
package app.radar.model;

/**
 * Class to hold data necessary to make request of tiles information.
 * Contains both user and map parameters.
 */
public class RadarTileParams {

    private final TileCoordinates coords;
    private final TimelineFrame timeMoment;
    private final RadarLayer api;
    private boolean isHighRes;

    public RadarTileParams(TileCoordinates coords, TimelineFrame timeMoment, RadarLayer api) {
        this.coords = coords;
        this.timeMoment = timeMoment;
        this.api = api;
    }

    /**
     * Copies coordinates, frame, layer and the high-res flag, so a copy asks for the same
     * resolution as its source; the coordinates object is rebuilt, while the frame and layer
     * objects are shared.
     */
    public RadarTileParams(RadarTileParams params) {
        this(params.getX(), params.getY(), params.getZoom(), params.timeMoment, params.api);
        isHighRes = params.isHighRes;
    }

    public RadarTileParams(int x, int y, int zoom, TimelineFrame currentTimeMoment, RadarLayer api) {
        this(new TileCoordinates(x, y, zoom), currentTimeMoment, api);
    }

    public final RadarLayer getApi() {
        return api;
    }

    public final TileCoordinates getCoords() {
        return coords;
    }

    public final TimelineFrame getTimeMoment() {
        return timeMoment;
    }

    public final int getX() {
        return coords.getX();
    }

    public final int getY() {
        return coords.getY();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof RadarTileParams) {
            RadarTileParams other = (RadarTileParams) o;
            // Equality covers coordinates and frame only, so two params for the same tile and
            // frame but with different layers or resolutions compare equal.
            return coords.equals(other.coords) && timeMoment.equals(other.timeMoment);
        } else {
            return false;
        }
    }

    public final int getZoom() {
        return coords.getZoom();
    }

    public final boolean isHighRes() {
        return isHighRes;
    }

    @Override
    public int hashCode() {
        // Hashes on coordinates alone, which stays consistent with equals because equal params
        // always have equal coordinates.
        return coords.hashCode();
    }

    @Override
    public String toString() {
        return coords + ", period=" + timeMoment.getLabel() + ", highRes=" + isHighRes + ", layerId=" + api.getLayerId();
    }

    public final void setHighRes(boolean isHighRes) {
        this.isHighRes = isHighRes;
    }
}
