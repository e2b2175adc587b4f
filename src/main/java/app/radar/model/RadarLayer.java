/*
 * Enumerates radar layers, each pairing the source that serves it with a numeric layer id;
 * TileTaskFactory sends that id as the last path segment of a Foreca tile request.
 */
package app.radar.model;

public enum RadarLayer {
    NWS_RADAR(RadarSource.NWS_RADAR, 0),

    FORECA_PRECIP_FORECAST(RadarSource.FORECA, 1),  // forecast
    FORECA_PRECIP_FORECAST_15MIN(RadarSource.FORECA, 22),  // forecast

    FORECA_EU_RADAR(RadarSource.FORECA, 5),
    FORECA_NA_RADAR(RadarSource.FORECA, 10),

    FORECA_JAPAN_RADAR(RadarSource.FORECA, 20),
    FORECA_AUSTRALIA_RADAR(RadarSource.FORECA, 21);

    private final RadarSource source;
    /**
     * Passed unchanged as the id path value; the FORECA layers share one source and differ only
     * here.
     */
    private final int layerId;

    RadarLayer(RadarSource source, int layerId) {
        this.source = source;
        this.layerId = layerId;
    }

    public final RadarSource getSource() {
        return source;
    }

    public final int getLayerId() {
        return layerId;
    }
}
