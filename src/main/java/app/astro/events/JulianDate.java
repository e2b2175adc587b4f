/*
 * Keeps a calendar date and time of day taken from epoch milliseconds and derives a cached
 * modified Julian date from them. setTime splits the instant into its parts. getJulianDate
 * computes the date lazily and keeps it until setTime or updateToNow marks it stale with NaN. The
 * static companion turns such a date into Greenwich sidereal time for the coordinate conversions.
 */
package app.astro.events;

import s.a.i0.time.DateUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class JulianDate {
    public static final Companion Companion = new Companion(null);
    private int dayNumber;
    private double day;
    private double month;
    private int minuteNumber;

    private double year;
    private double hour;
    private double minute;
    private double julianDate;

    public JulianDate(long millis) {
        // A zero argument leaves every field at its default, so the cached date stays 0 until
        // setTime runs.
        if (millis != 0) {
            setTime(millis);
        }
    }

    public final void setTime(long millis) {
        int i;
        i = (int) (millis / 60000);
        // Calls within the same minute return early, so changes of seconds are ignored and the
        // cache is kept.
        if (this.minuteNumber == i) {
            return;
        }
        this.minuteNumber = i;
        // Year, month and day come from DateUtils only when the epoch-day index changes; month is
        // stored one higher than DateUtils returns.
        i = (int) (millis / 86400000);
        if (this.dayNumber != i) {
            this.dayNumber = i;
            double year2 = DateUtils.year(millis);
            this.year = year2;
            double month = DateUtils.month(millis);
            this.month = month + 1;
            double day = DateUtils.day(millis);
            this.day = day;
        }
        // Hour and minute are whole numbers from integer division of the millisecond remainder of
        // the epoch day, so seconds are dropped.
        long i3 = (millis % 86400000);
        double hour = (i3 / 3600000);
        this.hour = hour;
        double i5 = (i3 - (hour * 3600000));
        double minute = (((long) i5) / 60000);
        this.minute = minute;
        // Marks the cached date stale for the next getJulianDate.
        this.julianDate = Double.NaN;
    }

    public final double getDay() {
        return this.day;
    }

    // modified Julian date of the stored time, cached until invalidated
    public final double getJulianDate() {
        if (!Double.isNaN(this.julianDate)) {
            return this.julianDate;
        }
        double y = this.year;
        double m = this.month;
        // January and February count as months 13 and 14 of the year before.
        if (m <= 2) {
            m += 12.0d;
            y += -1.0d;
        }

        double A = Companion.truncate(y / 400) - Companion.truncate(y / 100) + Companion.truncate(y / 4);
        // Example: for 2000-01-01 at 12:00, y=1999 and m=13, so A=4-19+499=484, and
        // 729635-679004+484+428+1 = 51544; adding 12/24 gives 51544.5.
        double mjd = 365 * y - 679004 + A + Companion.truncate(306001 * (m + 1) / 10000) + this.day;
        return this.julianDate = mjd + (this.hour + this.minute / 60) / 24;
    }

    /**
     * Only clears the cache; the stored date fields are not refreshed.
     */
    public final void updateToNow() {
        this.julianDate = Double.NaN;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(this.year);
        b.append("-");
        b.append(this.month);
        b.append("-");
        b.append(this.day);
        b.append(" ");
        b.append(this.hour);
        b.append(" ");
        if (this.minute < 10) {
            b.append("0");
        }
        b.append(this.minute);
        String path = b.toString();
        return path;
    }

    public final int getDayNumber() {
        return this.dayNumber;
    }

    /**
     * Does not invalidate the cache, so callers follow it with updateToNow. The day may run past
     * the end of the month, because the date formula adds day linearly.
     */
    public final void setDay(double day) {
        this.day = day;
    }

    public static final class Companion {
        private Companion() {
        }

        // Greenwich mean sidereal time in radians
        public final double gmstfromjulian(double julianDate) {
            // Splits the date at its integer part, so the fraction of the day, scaled to seconds,
            // is kept apart from the large day term.
            double bmJulianDate = Math.floor(julianDate);
            double center = (julianDate - 51544.5d) / 36525;
            return 7.27220521664304e-05d * modulo(
                    ((bmJulianDate - 51544.5d) / 36525.0d) * 8640184.812866d + 24110.54841d
                            + (julianDate - bmJulianDate) * 86400.0d * 1.0027379093d
                            + (0.093104d - 6.2E-6d * center) * center * center,
                    86400.0d);
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private final double modulo(double a, double b) {

            // The remainder takes the sign of a, since truncate rounds toward zero: modulo(-10,
            // 86400) gives -10.
            return b * ((a / b) - truncate(a / b));
        }

        public final double truncate(double a) {
            // Rounds toward zero: 2.7 gives 2, and -2.7 gives -2.
            return a < 0 ? (double) Math.ceil((double) a) : (double) Math.floor((double) a);
        }
    }
}
