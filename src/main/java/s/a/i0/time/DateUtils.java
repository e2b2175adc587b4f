package s.a.i0.time;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers on GMT milliseconds.
 */
public final class DateUtils {
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private DateUtils() {
    }

    private static Calendar gmtCalendar(long gmt) {
        Calendar calendar = new GregorianCalendar(GMT, Locale.ENGLISH);
        calendar.setTimeInMillis(gmt);
        return calendar;
    }

    public static int year(long gmt) {
        return gmtCalendar(gmt).get(Calendar.YEAR);
    }

    /**
     * 0 for January.
     */
    public static int month(long gmt) {
        return gmtCalendar(gmt).get(Calendar.MONTH);
    }

    /**
     * Day of the month, from 1.
     */
    public static int day(long gmt) {
        return gmtCalendar(gmt).get(Calendar.DAY_OF_MONTH);
    }
}
