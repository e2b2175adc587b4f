package s.a.i0.time;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Makes the GMT calendars that time arithmetic runs on.
 */
public final class DateTimeFactory {
    private DateTimeFactory() {
    }

    public static CalendarWrapper create() {
        return new CalendarWrapper(new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH));
    }
}
