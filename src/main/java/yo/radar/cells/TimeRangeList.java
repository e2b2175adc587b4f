/*
 * Holds ranges in insertion order and finds a position's timestamp by asking the first range that
 * contains it, returning -1 when none does.
 */
package yo.radar.cells;

import java.util.ArrayList;
import java.util.List;

class TimeRangeList {
    private List<TimeRange> ranges = new ArrayList<>();

    TimeRangeList() {
    }

    public void addRange(TimeRange timeRange) {
        this.ranges.add(timeRange);
    }

    public long getValueAt(float position) {
        TimeRange findRange = findRange(position, this.ranges);
        if (findRange == null) {
            return -1;
        }
        return findRange.getValueAt(position);
    }

    /**
     * Bounds are inclusive, so a position shared by two neighboring ranges resolves to the earlier
     * one in list order.
     */
    public static TimeRange findRange(float position, List<TimeRange> list) {
        for (int i = 0; i < list.size(); i++) {
            TimeRange timeRange = list.get(i);
            if (TimeRange.isBetween(position, timeRange.start, timeRange.end)) {
                return timeRange;
            }
        }
        return null;
    }
}
