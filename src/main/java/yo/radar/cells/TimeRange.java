/*
 * Maps a normalized span [start, end] of the timeline onto the timestamps of two frames and tests
 * positions against it, with both bounds inclusive.
 */
package yo.radar.cells;

import app.radar.model.TimelineFrame;

class TimeRange {
    public TimelineFrame endTime;
    public TimelineFrame startTime;
    public float end;
    public float start;

    // Interpolates a timestamp for the position, in whole percent steps
    public long getValueAt(float position) {
        float end = this.end;
        float start = this.start;
        // The position is snapped to whole percent: start 0.25, end 0.5 and position 0.3 give 20,
        // so timestamps 1000 and 2000 yield 1000 + 1000 * 20 / 100 = 1200.
        int round = Math.round(((position - start) / (end - start)) * 100.0f);
        return this.startTime.getTimestamp() + ((this.endTime.getTimestamp() - this.startTime.getTimestamp()) * ((long) round) / 100L);
    }

    @Override
    public String toString() {
        return String.format("[%s,%s,%s,%s]", Float.toString(this.start), Float.toString(this.end), this.startTime.getLabel(), this.endTime.getLabel());
    }

    public boolean overlaps(float rangeStart, float rangeEnd) {
        return isBetween(rangeStart, this.start, this.end) || isBetween(rangeEnd, this.start, this.end);
    }

    public static final boolean isBetween(float value, float min, float max) {
        return value >= min && value <= max;
    }
}
