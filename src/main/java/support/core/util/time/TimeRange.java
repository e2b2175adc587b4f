/*
 * The constructor stores both ends as given, and toString writes them raw, such as "[0, 3600000]".
 */
package support.core.util.time;

/**
 * A span of GMT time in milliseconds; both ends can be moved.
 */
public final class TimeRange {
    public long start;
    public long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + "]";
    }
}
