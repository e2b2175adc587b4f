/*
 * Works on epoch milliseconds with plain arithmetic and GMT calendars: it reads fields, does day
 * and hour arithmetic, shifts between zones given in hours, reads and writes ISO text, and gives
 * the current time, which setDebugGmt can freeze. A local time comes from gmtToLocal, and the GMT
 * field readers and formatters then show that zone's clock. debugGmt and gmtCorrection are static
 * and shared by all callers. Every call builds its own calendar or formatter, so callers share
 * nothing else.
 */
package s.a.i0.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers on milliseconds. Times are GMT unless a name says local; a local time is a GMT time
 * shifted by the time zone, so its calendar fields are read as GMT fields. 0 stands for no time.
 */
public final class DateUtils {
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
    private static final long HOUR_MS = 3600000L;
    /**
     * 86,400,000 ms. The day arithmetic below divides by this fixed length, which holds in GMT
     * because GMT has no daylight saving.
     */
    private static final long DAY_MS = 24 * HOUR_MS;
    /**
     * The 'Z' is literal text, written for any time given; the formatter's zone is always GMT.
     */
    private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Tried in order, longest first. SimpleDateFormat.parse(String) does not have to use up the
     * whole text, so a shorter pattern placed first would accept "…T09:00:00Z" and drop the
     * seconds and the zone.
     */
    private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mmX", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /**
     * A fixed clock for debugging; 0 lets the real clock run.
     */
    private static long debugGmt;

    private DateUtils() {
    }

    /**
     * A fresh calendar on each call, so callers on different threads share no Calendar state.
     */
    private static Calendar gmtCalendar(long gmt) {
        Calendar calendar = new GregorianCalendar(GMT, Locale.ENGLISH);
        calendar.setTimeInMillis(gmt);
        return calendar;
    }

    /**
     * The GMT zone makes the text show the fields of the given value as they are; pass a shifted
     * local time to get a zone's clock.
     */
    private static String format(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(GMT);
        return format.format(new Date(time));
    }

    // ---- now

    public static long now() {
        // Any nonzero debugGmt freezes the clock at that value; setDebugGmt(0) goes back to the
        // system clock.
        return debugGmt != 0 ? debugGmt : System.currentTimeMillis();
    }

    /**
     * getGmt, gmtNow and currentTimeMs below also return now().
     */
    public static long time() {
        return now();
    }

    public static long getGmt() {
        return now();
    }

    public static long gmtNow() {
        return now();
    }

    public static long currentTimeMs() {
        return now();
    }

    public static void setDebugGmt(long gmt) {
        debugGmt = gmt;
    }

    /**
     * The correction of the device clock in minutes that the weather server's time gave.
     */
    private static int gmtCorrection;

    /**
     * The clock methods in this class do not add this correction to the time they return.
     */
    public static int getGmtCorrection() {
        return gmtCorrection;
    }

    public static void setGmtCorrection(int minutes) {
        gmtCorrection = minutes;
    }

    /**
     * Reads the stored correction.
     */
    public static void setPreferences(android.content.SharedPreferences preferences) {
        // A missing key gives 0, which means no correction.
        gmtCorrection = preferences.getInt("gmt_correction", 0);
    }

    /**
     * The local time now in a time zone given in hours.
     */
    public static long getLocalTime(float timeZone) {
        // For example, a zone of 5.5 adds 19,800,000 ms to now().
        return gmtToLocal(now(), timeZone);
    }

    /**
     * The local time now on the device.
     */
    public static long localNow() {
        long now = now();
        // getOffset(now) includes the daylight saving in force at that moment, so the result moves
        // by an hour across a change.
        return now + TimeZone.getDefault().getOffset(now);
    }

    // ---- zones

    public static long timeZoneToMillis(float timeZone) {
        // The cast truncates toward zero: 5.5 gives 19,800,000 and -5.5 gives -19,800,000.
        return (long) (timeZone * HOUR_MS);
    }

    public static long gmtToLocal(long gmt, float timeZone) {
        return gmt + timeZoneToMillis(timeZone);
    }

    public static long localToGmt(long local, float timeZone) {
        return local - timeZoneToMillis(timeZone);
    }

    // ---- fields

    public static int year(long time) {
        // Read on a GMT calendar; pass a value from gmtToLocal to get a zone's year. month,
        // dayOfMonth and dayOfWeek work the same way.
        return gmtCalendar(time).get(Calendar.YEAR);
    }

    /**
     * 0 for January.
     */
    public static int month(long time) {
        return gmtCalendar(time).get(Calendar.MONTH);
    }

    /**
     * Day of the month, from 1.
     */
    public static int day(long time) {
        return dayOfMonth(time);
    }

    public static int dayOfMonth(long time) {
        return gmtCalendar(time).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
     */
    public static int dayOfWeek(long time) {
        return gmtCalendar(time).get(Calendar.DAY_OF_WEEK);
    }

    public static int hourOfDay(long time) {
        // floorMod keeps times before 1970 in range: -1 ms is 86,399,999 ms into its day, which is
        // hour 23.
        return (int) (Math.floorMod(time, DAY_MS) / HOUR_MS);
    }

    public static int getHours(long time) {
        return hourOfDay(time);
    }

    public static int getMinuteOfHour(long time) {
        return (int) (Math.floorMod(time, HOUR_MS) / 60000);
    }

    public static int getSecond(long time) {
        return (int) (Math.floorMod(time, 60000L) / 1000);
    }

    public static boolean isLeapYear(long time) {
        // isLeapYear(int) looks only at the year passed in, read here in GMT: 2024 gives true and
        // 2100 gives false.
        return ((GregorianCalendar) gmtCalendar(time)).isLeapYear(year(time));
    }

    /**
     * Days since 1 January 1970.
     */
    public static long dayNumber(long time) {
        // floorDiv rounds toward negative infinity, so -1 ms is day -1, not day 0.
        return Math.floorDiv(time, DAY_MS);
    }

    /**
     * Hours since 1 January 1970.
     */
    public static long hourIndex(long time) {
        return Math.floorDiv(time, HOUR_MS);
    }

    public static long startOfDay(long time) {
        // For example, 104,400,000 (one day and five hours) gives 86,400,000, midnight of that day
        // in GMT, or in the zone a local time was shifted to.
        return time - Math.floorMod(time, DAY_MS);
    }

    /**
     * The start of today in a time zone given in hours, as a local time.
     */
    public static long startOfDay(float timeZone) {
        // Java picks this overload only for a float argument. An int or long, such as
        // startOfDay(3), goes to the millisecond version because long is the more specific type.
        return startOfDay(getLocalTime(timeZone));
    }

    /**
     * The moment on time's day at the given hour of day, fractions allowed (23.99 is 23:59:24).
     */
    public static long timeAt(long time, float hour) {
        // The hour has no bounds: 25 gives 01:00 of the next day, and -1 gives 23:00 of the day
        // before.
        return startOfDay(time) + (long) (hour * HOUR_MS);
    }

    /**
     * A duration in whole seconds, e.g. "90 s".
     */
    public static String toSecondsString(long ms) {
        // Division truncates, so 1,999 ms gives "1 s".
        return (ms / 1000) + " s";
    }

    /**
     * Whole days from a to b.
     */
    public static long daysBetween(long a, long b) {
        // Truncates toward zero: 36 hours gives 1, and -36 hours gives -1, not -2.
        return (b - a) / DAY_MS;
    }

    /**
     * Whole days from b to a.
     */
    public static long diffDays(long a, long b) {
        // The same arithmetic with the arguments swapped, so the result is positive when a is
        // later than b.
        return daysBetween(b, a);
    }

    /**
     * month is 1 for January.
     */
    public static long dateToMillis(int year, int month, int day) {
        return createTime(year, month, day, 0, 0, 0);
    }

    /**
     * month is 1 for January.
     */
    public static long createTime(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = new GregorianCalendar(GMT, Locale.ENGLISH);
        // clear() comes first so the milliseconds, and every field not set below, are zero instead
        // of coming from the current time.
        calendar.clear();
        // Calendar counts months from 0. The calendar is lenient by default, so month 13 or day 32
        // rolls into the next year or month.
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    // ---- no time

    public static boolean isUnset(long time) {
        // 0 is also 1970-01-01T00:00:00Z, which these checks cannot tell apart from no time.
        // isMissing, isNaN, isEmptyTime and isUndefined make the same test.
        return time == 0;
    }

    public static boolean isMissing(long time) {
        return time == 0;
    }

    public static boolean isNaN(long time) {
        return time == 0;
    }

    public static boolean isEmptyTime(long time) {
        return time == 0;
    }

    public static boolean isUndefined(long time) {
        return time == 0;
    }

    // ---- text

    /**
     * Reads ISO-8601 text such as "2026-12-14T09:00:00Z" (GMT when no zone is given), or a plain
     * date; 0 for no text or text that is not a date.
     */
    public static long parse(String text) {
        // trimString passes null through, so null, empty and all-space text all return 0 here.
        if (isEmptyString(trimString(text))) {
            return 0;
        }
        // text is not null here, because the check above returned for null.
        String value = text.trim();
        for (String pattern : PARSE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(GMT);
            // Strict parsing, so out-of-range fields such as "2026-02-30" fail every pattern and
            // give 0 instead of rolling into March.
            format.setLenient(false);
            try {
                Date date = format.parse(value);
                if (date != null) {
                    return date.getTime();
                }
            } catch (ParseException e) {
                // the next pattern may fit
            }
        }
        return 0;
    }

    public static long parseGmt(String text) {
        return parse(text);
    }

    public static long parseDate(String text) {
        return parse(text);
    }

    public static long parseTime(String text) {
        return parse(text);
    }

    /**
     * ISO-8601 GMT text, as parse() reads it.
     */
    public static String format(long time) {
        // Milliseconds are dropped, so parsing the result gives the time back only to the second.
        return format(ISO_PATTERN, time);
    }

    /**
     * ISO-8601 text of the local time at the given time zone (hours from GMT).
     */
    public static String format(long time, float timeZone) {
        // The shifted value goes through the same GMT pattern, so the text shows the zone's clock,
        // still followed by Z.
        return format(gmtToLocal(time, timeZone));
    }

    /**
     * formatDate, toGmtString and dateTimeToISOString below also write the full date and time.
     */
    public static String formatGmt(long time) {
        return format(time);
    }

    public static String formatDate(long time) {
        return format(time);
    }

    public static String toGmtString(long time) {
        return format(time);
    }

    public static String dateTimeToISOString(long time) {
        return format(time);
    }

    /**
     * Hours and minutes, e.g. "09:05".
     */
    public static String formatTime(long time) {
        // Read in GMT; pass a local time to get a zone's clock.
        return format("HH:mm", time);
    }

    /**
     * Hours, minutes and seconds of a local time, e.g. "09:05:30".
     */
    public static String formatLocalTime(long time) {
        return format("HH:mm:ss", time);
    }

    public static String trimString(String text) {
        // Null stays null, so the caller checks isEmptyString next, as parse() does.
        return text == null ? null : text.trim();
    }

    public static boolean isEmptyString(String text) {
        return text == null || text.isEmpty();
    }
}
