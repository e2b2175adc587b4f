/*
 * Picks the current named event of a moment's local day and keeps it current. update works out the
 * local hour and finds the last event not after it and the first one after it. For a live moment
 * it arms an IdleTimer for the time until that next event. Both the timer and moment changes call
 * update again, and onChange is dispatched only when the current event's name changes.
 */
package rs.lib.time;

import java.util.ArrayList;
import java.util.List;

import app.event.Event;
import app.event.Listener;
import app.signal.Signal;
import s.a.i0.time.DateUtils;
import s.a.i0.time.IdleTimer;

/**
 * Daily events of a moment's local day: the current event is the last one that has begun (before
 * the day's first event, the day before's last). onChange fires when it changes, by a change of
 * the moment or, while the moment is live, when the next event's hour comes.
 */
public class Clock {
    public final Signal<Event> onChange = new Signal<>();
    private final Moment moment;
    private List<ClockEvent> events = new ArrayList<>();
    private String currentEventName;
    private IdleTimer timer;

    private final Listener<Event> onMomentChange = e -> update();

    private final Listener<Event> onTimer = e -> update();

    public Clock(Moment moment) {
        this.moment = moment;
        moment.onChange.add(onMomentChange);
    }

    public void setEvents(List<ClockEvent> events) {
        // A sorted copy, so the caller's list is left unchanged and the scan in update can stop at
        // the first later event.
        this.events = new ArrayList<>(events);
        this.events.sort((a, b) -> Float.compare(a.hour, b.hour));
        update();
    }

    public String getCurrentEventName() {
        return currentEventName;
    }

    public void dispose() {
        moment.onChange.remove(onMomentChange);
        stopTimer();
    }

    private void update() {
        // The old timer is always stopped first, so at most one is pending.
        stopTimer();
        if (events.isEmpty()) return;
        long time = moment.getLocalTimeMs();
        float hour = (time - DateUtils.startOfDay(time)) / 3600000f;
        // Defaults for a time before the first event: the current event is the last one, carried
        // over from the day before, and the next is the first one.
        ClockEvent current = events.get(events.size() - 1);
        ClockEvent next = events.get(0);
        for (ClockEvent event : events) {
            // An event at exactly the current hour counts as begun, since only a strictly later
            // hour ends the scan.
            if (event.hour > hour) {
                next = event;
                break;
            }
            current = event;
        }
        if (moment.isLive()) {
            float hoursToNext = next.hour - hour;
            // After the last event, the next is tomorrow's first: at hour 22 with a first event at
            // 6, 6 - 22 = -16 becomes 8 hours.
            if (hoursToNext <= 0) hoursToNext += 24;
            // Rounded up to whole milliseconds, so the timer fires at or after the event's hour
            // rather than just before it.
            timer = new IdleTimer((long) Math.ceil(hoursToNext * 3600000), 1);
            timer.getTickSignal().add(onTimer);
            timer.start();
        }
        // Compared by name, so moving between events that share a name dispatches nothing.
        if (current.name.equals(currentEventName)) return;
        currentEventName = current.name;
        onChange.dispatch(new Event(Event.Companion.getChange()));
    }

    private void stopTimer() {
        if (timer == null) return;
        timer.getTickSignal().remove(onTimer);
        timer.stop();
        timer = null;
    }
}
