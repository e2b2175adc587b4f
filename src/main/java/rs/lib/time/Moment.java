/*
 * Holds a time zone and either a live state or a fixed GMT time, and converts between GMT and
 * local time through DateUtils. Every setter that can change the shown time dispatches onChange.
 * setTimeZone, goLive and assign skip the dispatch when nothing changes, while setLocalTimeMs
 * always dispatches.
 */
package rs.lib.time;

import app.event.Event;
import app.signal.Signal;
import s.a.i0.time.DateUtils;

/**
 * The moment shown: live (now, moving on) or a chosen time, in the time zone of its location.
 * onChange is dispatched when the moment is moved or its time zone changes.
 */
public final class Moment {
    public final Signal<Event> onChange = new Signal<>();
    private float timeZone;
    /**
     * The chosen GMT time; 0 while live.
     */
    private long gmt;

    public float getTimeZone() {
        return timeZone;
    }

    /**
     * A new time zone moves the moment's local time: the listeners are told.
     */
    public void setTimeZone(float timeZone) {
        // Exact float comparison; setting the same zone dispatches nothing.
        if (this.timeZone == timeZone) return;
        this.timeZone = timeZone;
        onChange.dispatch(new Event(Event.Companion.getChange()));
    }

    public boolean isLive() {
        // A gmt of 0 is the live marker, so the live state and the chosen time share one field.
        return gmt == 0;
    }

    public void goLive() {
        if (isLive()) return;
        gmt = 0;
        onChange.dispatch(new Event(Event.Companion.getChange()));
    }

    /**
     * Tells the listeners that a live moment's time moved (the clock was set, as the debug clock).
     */
    public void refresh() {
        if (isLive()) onChange.dispatch(new Event(Event.Companion.getChange()));
    }

    /**
     * The GMT time of the moment.
     */
    public long getTime() {
        return isLive() ? DateUtils.now() : gmt;
    }

    public long getLocalTimeMs() {
        return DateUtils.gmtToLocal(getTime(), timeZone);
    }

    public void setLocalTimeMs(long localTime) {
        // The local time is converted with the current zone; setting a time leaves live mode.
        gmt = DateUtils.localToGmt(localTime, timeZone);
        onChange.dispatch(new Event(Event.Companion.getChange()));
    }

    /**
     * Takes the other moment's time zone and time (live or chosen); dispatches onChange when
     * either changes.
     */
    public void assign(Moment other) {
        // The zone is taken first, so it may dispatch once and the time change below a second
        // time.
        setTimeZone(other.timeZone);
        if (gmt == other.gmt) return;
        gmt = other.gmt;
        onChange.dispatch(new Event(Event.Companion.getChange()));
    }

    /**
     * The moment's range runs from now to the moment.
     */
    public long getRangeStart() {
        // Always the current time whether live or not, so for a live moment start and end are both
        // now.
        return DateUtils.now();
    }

    public long getRangeEnd() {
        return getTime();
    }

    /**
     * The local hour of the day with its fraction, 0 to 24 (14.5 at half past two).
     */
    public float getLocalRealHour() {
        long day = 24 * 3600000L;
        // The double modulo keeps negative local times within one day: -1 hour gives 23.
        return ((getLocalTimeMs() % day + day) % day) / 3600000f;
    }

    /**
     * Moves the moment to the local day of the given time, keeping its local time of day.
     */
    public void setLocalDay(long day) {
        long local = getLocalTimeMs();
        // The time of day is kept: a local time of 14:30 moved to another day gives that day's
        // start plus 14.5 hours.
        setLocalTimeMs(DateUtils.startOfDay(day) + local - DateUtils.startOfDay(local));
    }
}
