package app.radar.model;

public enum RadarSource {
    NWS_RADAR(0, false, false, "radar_nws"),
    /**
     * hasTiles and hasTimeline are accepted but not stored.
     */
    FORECA(1, true, true, "radar_foreca");

    private final int id;
    private final String key;

    /**
     * @param hasTiles indicates that source has tiles
     * @param hasTimeline indicates if a source provides support for time line
     */
    RadarSource(int id, boolean hasTiles, boolean hasTimeline, String key) {
        this.id = id;
        this.key = key;
    }

    public final String getKey() {
        return key;
    }

    public final int getId() {
        return id;
    }
}
