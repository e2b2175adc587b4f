/*
 * Finds rise and set times of the sun or the moon for the local day that contains a given instant.
 * The constructor samples the sine of the body's altitude each hour through altitudeAt. It fits a
 * parabola to each three-sample window and solves it for crossings of the event's threshold,
 * keeping the results as hours from local midnight. The getters turn those hours into text or
 * milliseconds, and report "none" or 0 when an event was not found.
 */
package app.astro.events;

import s.a.i0.time.CalendarWrapper;
import s.a.i0.time.DateTimeFactory;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RiseSetCalculator {
    public static final Companion Companion = new Companion(null);
    private boolean hasRise;
    private boolean hasSet;
    private double riseTime;
    private double setTime;

    public RiseSetCalculator(GeoPosition earth, long riseMillis, double timezone, String event) {
        JulianDate julianDate = new JulianDate(riseMillis);

        // The local names here do not match their contents: this is the modified Julian date, the
        // next two are latitude and longitude in radians, and startTimeSin and startTimeCos are
        // the cosine and sine of latitude.
        double rightAscensionDate = julianDate.getJulianDate();
        double rightAscension = AngleUtils.degreesToRadians(earth.getLatitude());
        double declination = AngleUtils.degreesToRadians(earth.getLongitude());
        double startTimeSin = Math.cos(rightAscension);
        double startTimeCos = Math.sin(rightAscension);
        // The timezone offset in hours becomes a fraction of a day, and flooring the shifted date
        // then shifting back gives local midnight: MJD 60000.9 with +3 hours gives
        // floor(60001.025) - 0.125 = 60000.875.
        double now = timezone / 24;
        double time = rightAscensionDate + now;
        double start = Math.floor(time) - now;
        // altitudes are interpolated by a parabola through three hourly samples, stepping two hours at a time
        double previous = altitudeAt(event, start, 0, declination, startTimeSin, startTimeCos) - TwilightAngles.getSinAngle(event);
        this.hasRise = false;
        this.hasSet = false;
        double z1 = 0.0d;
        double z2 = 0.0d;
        // i is the middle hour of the window; windows are centred on 1, 3, …, 23 and together
        // cover hours 0 through 24.
        int i = 1;
        while (true) {
            double middle = altitudeAt(event, start, i, declination, startTimeSin, startTimeCos) - TwilightAngles.getSinAngle(event);
            double next = altitudeAt(event, start, i + 1, declination, startTimeSin, startTimeCos) - TwilightAngles.getSinAngle(event);
            // Parabola a·x² + b·x + middle through x = -1, 0, 1, where xe and ye are its vertex
            // and d is its discriminant.
            double a = ((next + previous) * 0.5d) - middle;
            double b = (next - previous) * 0.5d;
            double xe = -b / (a * 2.0d);
            double ye = (((a * xe) + b) * xe) + middle;
            double d = (b * b) - (4.0d * a * middle);
            double roots;
            if (d >= 0) {
                double dx = (Math.sqrt(d) * 0.5d) / Math.abs(a);
                z1 = xe - dx;
                z2 = xe + dx;
                // Counts only roots inside the window's span from -1 to 1.
                if (Math.abs(z1) <= 1) {
                    roots = 1.0d;
                } else {
                    roots = 0.0d;
                }
                if (Math.abs(z2) <= 1) {
                    roots += 1.0d;
                }
                if (z1 < -1) {
                    z1 = z2;
                    z2 = z1;
                }
            } else {
                roots = 0.0d;
            }
            // One crossing: a negative first sample means the body is going up, so it is a rise,
            // otherwise a set; the hour is the root plus i.
            if (roots == 1.0d) {
                if (previous < 0) {
                    riseTime = z1 + i;
                    this.hasRise = true;
                } else {
                    setTime = z1 + i;
                    this.hasSet = true;
                }
            }
            if (roots == 2.0d) {
                // Two crossings: a negative vertex means a dip below the threshold, so the body
                // sets at the earlier root and rises at the later one; otherwise the order is
                // reversed.
                if (ye < 0) {
                    riseTime = z2 + i;
                    setTime = z1 + i;
                } else {
                    riseTime = z1 + i;
                    setTime = z2 + i;
                }
                this.hasRise = true;
                this.hasSet = true;
            }
            i += 2;
            // Stops after the window centred on 23 or once both events are found; while only one
            // is known, a later window can overwrite its time.
            if (i == 25 || (this.hasRise && this.hasSet)) {
                return;
            }
            // The window's last sample is reused as the next window's first, so each hour is
            // evaluated once.
            previous = next;
        }
    }

    private final String formatRiseTime() {
        if (this.hasRise) {
            return Companion.formatTime(Companion, this.riseTime);
        }
        return "none";
    }

    public final double getRiseTime() {
        return this.riseTime;
    }

    /**
     * Returns 0 when no rise was found; otherwise the hour value goes through hoursToMillis.
     */
    public final long getRiseMillis() {
        if (this.hasRise) {
            return Companion.toMillis(Companion, this.riseTime);
        }
        return 0;
    }

    public final double getSetTime() {
        return this.setTime;
    }

    public final String formatSetTime() {
        if (this.hasSet) {
            return Companion.formatTime(Companion, this.setTime);
        }
        return "none";
    }

    public final long getSetMillis() {
        if (this.hasSet) {
            return Companion.toMillis(Companion, this.setTime);
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder bu = new StringBuilder();
        bu.append("rise  ");
        bu.append(formatRiseTime());
        bu.append("\n");
        bu.append("set  ");
        bu.append(formatSetTime());
        String path = bu.toString();
        return path;
    }

    private final double altitudeAt(String string, double julianDate, int i, double gmst, double d3, double d4) {
        // The sample time is the day start plus i hours as a fraction of a day.
        double time = julianDate + (i / 24.0d);
        EclipticPosition eclipticPosition = new EclipticPosition(0.0d, 0.0d);
        // Any event other than "moonRiseSet" uses the sun.
        if (Intrinsics.areEqual("moonRiseSet", string)) {
            Ephemeris.moonPosition(time, eclipticPosition);
        } else {
            Ephemeris.sunPosition(time, eclipticPosition);
        }
        EquatorialPosition rightAscension = new EquatorialPosition(0.0d, 0.0d);
        eclipticPosition.toEquatorial(rightAscension);
        double gmstfromjulian = JulianDate.Companion.gmstfromjulian(time);
        double startTimeSin = gmstfromjulian + gmst;
        double x2 = rightAscension.rightAscension;
        double startTimeCos = startTimeSin - x2;
        double declination = rightAscension.declination;
        // Sine of altitude, sin φ sin δ + cos φ cos δ cos H, where d4 and d3 are the sine and
        // cosine of latitude, and H is sidereal time plus longitude (passed as gmst) minus right
        // ascension.
        return (d4 * Math.sin(declination)) + (Math.cos(declination) * d3 * Math.cos(startTimeCos));
    }

    public static final class Companion {
        private Companion() {
        }

        public static final long toMillis(Companion $this, double d) {
            return $this.hoursToMillis(d);
        }

        public static final String formatTime(Companion $this, double d) {
            return $this.formatHours(d);
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private final long hoursToMillis(double h) {
            // Rounds to the nearest minute, then adds 1e-5 hour so that float error cannot leave
            // the minute part just below a whole number; abs drops a negative sign.
            double temp = (h * 60) + 0.5d;
            double temp2 = (Math.abs((Math.floor(temp) / 60.0d) + 1.0E-5d));
            int q = (int) temp2;
            // The result is the milliseconds of a cleared CalendarWrapper with only these two
            // fields set, so the other fields take that class's defaults.
            CalendarWrapper rightNow = DateTimeFactory.create();

            rightNow.clear();
            rightNow.set(10, q);
            rightNow.set(12, (int) ((temp2 - ((double) q)) * 60));
            return rightNow.getTimeInMillis();
        }

        private final String formatHours(double h) {
            // Uses the same rounding as hoursToMillis and prints zero-padded hours and minutes
            // separated by a space: 6.5 gives "06 30", and 18.25 gives "18 15".
            double temp3 = Math.abs((Math.floor((h * 60) + 0.5d) / 60) + 1.0E-5d);
            int j = (int) temp3;
            int q = (int) ((temp3 - ((double) j)) * 60);
            String hours = j < 10 ? "0" + j : "" + j;
            String minutes = q < 10 ? "0" + q : "" + q;
            return hours + " " + minutes;
        }
    }
}
