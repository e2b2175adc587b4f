/*
 * Passes each call straight to the Calendar it was given. That Calendar is stored as it is, so
 * changes made through it elsewhere show here too. Fields are picked by Calendar constants, such
 * as set(Calendar.HOUR_OF_DAY, 9).
 */
package s.a.i0.time;

import java.util.Calendar;

/**
 * A calendar whose fields are set and read by their java.util.Calendar numbers.
 */
public final class CalendarWrapper {
    private final Calendar calendar;

    public CalendarWrapper(Calendar calendar) {
        this.calendar = calendar;
    }

    public void clear() {
        calendar.clear();
    }

    public void set(int field, int value) {
        calendar.set(field, value);
    }

    public int getField(int field) {
        return calendar.get(field);
    }

    public long getTimeInMillis() {
        return calendar.getTimeInMillis();
    }

    public void setTimeInMillis(long millis) {
        calendar.setTimeInMillis(millis);
    }
}
