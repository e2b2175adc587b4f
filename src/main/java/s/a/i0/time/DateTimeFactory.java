/*
 * Makes GMT calendars and writes their time as ISO text with no zone suffix, so the results match
 * the GMT millisecond arithmetic in DateUtils.
 */
package s.a.i0.time;

import java.text.SimpleDateFormat;
import java.util.Date;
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

    /**
     * The calendar's time as ISO-8601 GMT text without a zone suffix, e.g. "2026-12-14T09:00:00".
     */
    public static String format(CalendarWrapper calendar) {
        // A new SimpleDateFormat is made on each call because the class keeps state while it
        // formats. The GMT zone keeps the text from shifting with the device's zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(calendar.getTimeInMillis()));
    }
}
