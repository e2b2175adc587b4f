/*
 * Wraps a millisecond count and reads it as whole minutes or whole hours, truncated: 150000 ms
 * gives 2 minutes and 0 hours.
 */
package app.radar.model.range;

/**
 * A span of time, read in whole minutes or whole hours.
 */
public final class TileRange {
    private final long ms;

    private TileRange(long ms) {
        this.ms = ms;
    }

    public static TileRange of(long ms) {
        return new TileRange(ms);
    }

    public long getMinutes() {
        return ms / 60000L;
    }

    public long getHours() {
        return ms / 3600000L;
    }
}
