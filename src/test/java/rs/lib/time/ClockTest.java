/*
 * Checks the Clock's current-event choice as the Moment's local time moves, with events given as
 * fractional hours (22.5 is 22:30). Clock listens to the moment: each time change picks the latest
 * event begun that day, or else the day before's last, and onChange fires only when that choice
 * changes. After dispose, time changes no longer reach it.
 */
package rs.lib.time;

import org.junit.Test;

import java.util.Arrays;

import s.a.i0.time.DateUtils;

import static org.junit.Assert.assertEquals;

/**
 * The clock's current event is the last one begun that day; before the day's first event it is
 * the day before's last, and a change of the current event fires onChange once.
 */
public class ClockTest {
    @Test
    public void currentEventWrapsOverMidnight() {
        Moment moment = new Moment();
        moment.setLocalTimeMs(DateUtils.createTime(2025, 1, 10, 12, 0, 0));
        Clock clock = new Clock(moment);
        int[] changes = {0};
        clock.onChange.add(e -> changes[0]++);
        // The events are given out of time order. At 12:00 the latest one begun is 7 ("wake").
        clock.setEvents(Arrays.asList(new ClockEvent(22.5f, "sleep"), new ClockEvent(7, "wake")));
        assertEquals("wake", clock.getCurrentEventName());
        // setEvents fires onChange once, as the current event goes from none to "wake".
        assertEquals(1, changes[0]);

        moment.setLocalTimeMs(DateUtils.createTime(2025, 1, 10, 22, 45, 0));
        assertEquals("sleep", clock.getCurrentEventName());
        moment.setLocalTimeMs(DateUtils.createTime(2025, 1, 11, 3, 0, 0));
        // At 03:00 no event has begun yet that day, so the day before's last, "sleep", remains
        // current. No change fires, so the count stays at 2.
        assertEquals("sleep", clock.getCurrentEventName());
        assertEquals(2, changes[0]);
        moment.setLocalTimeMs(DateUtils.createTime(2025, 1, 11, 7, 0, 0));
        // An event counts from its exact start time, so 07:00 is already "wake", which is the
        // third change.
        assertEquals("wake", clock.getCurrentEventName());

        clock.dispose();
        moment.setLocalTimeMs(DateUtils.createTime(2025, 1, 11, 23, 0, 0));
        // After dispose, moving to 23:00 would make "sleep" current, but the count stays at 3.
        assertEquals(3, changes[0]);
    }
}
