/*
 * Works out sun and moon azimuth and elevation, the lit fraction of the moon, whether it is
 * waxing, and the bright-limb angle. The time comes from setTime and the observer from
 * computePhase. One set of ecliptic, equatorial and horizontal scratch objects serves both bodies,
 * so each body's values are copied out before the next pass overwrites them. The waxing flag and
 * limb angle are computed once per epoch day and reset in setTime, and computePhase returns the
 * same MoonPhaseData object on every call.
 */
package app.astro.events;

import support.core.CrashReporter;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MoonPhaseCalculator {
    /**
     * Built with zero, so no time is set until setTime; its minute and day caching decide when
     * dates are recomputed.
     */
    private final JulianDate clock = new JulianDate(0);
    /**
     * Epoch-day index last seen; a change resets the per-day results.
     */
    private int dayNumber;
    private final EclipticPosition eclipticSun;
    private final EquatorialPosition equatorialSun;
    private final HorizontalPosition horizontalSun;
    private boolean phaseComputed;
    private double brightLimbAngle;
    private boolean waxing;

    /**
     * Single output object, filled again in place by each computePhase call.
     */
    public MoonPhaseData result;


    public MoonPhaseCalculator() {

        MoonPhaseData moonPhaseData = new MoonPhaseData();

        this.result = moonPhaseData;
        EclipticPosition eclipticSun = new EclipticPosition(0.0d, 0.0d);

        this.eclipticSun = eclipticSun;
        EquatorialPosition equatorialSun = new EquatorialPosition(0.0d, 0.0d);

        this.equatorialSun = equatorialSun;
        HorizontalPosition horizontalSun = new HorizontalPosition(0.0d, 0.0d);

        this.horizontalSun = horizontalSun;
        this.phaseComputed = false;
    }


    public final void setTime(long l) {
        // A zero time is reported through CrashReporter and ignored, which leaves the previous
        // clock state in effect.
        if (l == 0) {
            CrashReporter.companion.report(new IllegalStateException("gmt is NaN, skipped"));
            return;
        }
        this.clock.setTime(l);
        // A new day clears phaseComputed and sets brightLimbAngle to NaN, so computePhase
        // recomputes both.
        if (this.dayNumber != this.clock.getDayNumber()) {
            this.dayNumber = this.clock.getDayNumber();
            this.phaseComputed = false;
            this.brightLimbAngle = Double.NaN;
        }
    }

    public final MoonPhaseData computePhase(GeoPosition earthPosition) {
        // The sun goes first: its longitude, right ascension and declination are saved in locals
        // before moonPosition reuses eclipticSun below.
        double julianDate = this.clock.getJulianDate();
        Ephemeris.sunPosition(julianDate, this.eclipticSun);

        double sunLongitude = this.eclipticSun.longitude;

        this.eclipticSun.toEquatorial(this.equatorialSun);
        this.equatorialSun.toHorizontal(earthPosition, julianDate, this.horizontalSun);
        this.result.sun.azimuth = this.horizontalSun.azimuth;
        result.sun.elevation = this.horizontalSun.elevation;
        double sunRightAscension = this.equatorialSun.rightAscension;
        double sunDeclination = this.equatorialSun.declination;
        // From here eclipticSun holds the moon, and the same scratch objects carry it through to
        // horizontal coordinates.
        Ephemeris.moonPosition(julianDate, this.eclipticSun);

        double moonLongitude = this.eclipticSun.longitude;

        this.eclipticSun.toEquatorial(this.equatorialSun);
        this.equatorialSun.toHorizontal(earthPosition, julianDate, this.horizontalSun);
        this.result.moon.azimuth = this.horizontalSun.azimuth;
        this.result.moon.elevation = this.horizontalSun.elevation;
        double moonRightAscension = this.equatorialSun.rightAscension;
        double moonDeclination = this.equatorialSun.declination;
        // Lit fraction from the longitude difference: equal longitudes give (1 + cos π)/2 = 0, and
        // a difference of π gives (1 + cos 0)/2 = 1.
        double phaseRatio = (1 + Math.cos(3.141592653589793d - (sunLongitude - moonLongitude))) / (double) 2;
        if (!this.phaseComputed) {
            // waxing while the illuminated fraction one day later is larger
            boolean waxing = false;
            this.phaseComputed = true;

            // illuminationFraction evaluates one day ahead, and a larger fraction then means
            // waxing. It shifts and restores the clock, so it runs only after julianDate was read
            // above.
            if (illuminationFraction() > phaseRatio) {
                waxing = true;
            }
            this.waxing = waxing;
        }
        if (Double.isNaN(this.brightLimbAngle)) {
            // position angle of the moon's bright limb
            double radianAngle = Math.atan2(Math.cos(sunDeclination) * Math.sin(sunRightAscension - moonRightAscension),
                    Math.sin(sunDeclination) * Math.cos(moonDeclination) - Math.cos(sunDeclination) * Math.sin(moonDeclination) * Math.cos(moonRightAscension - sunRightAscension));
            // Converts the atan2 result from radians to degrees by dividing by π and multiplying
            // by 180.
            double degreesAngle = radianAngle / 3.141592653589793d;

            int i = 180;
            this.brightLimbAngle = degreesAngle * i;
        }
        this.result.illumination = phaseRatio;
        this.result.waxing = this.waxing;
        this.result.brightLimbAngle = this.brightLimbAngle;
        return this.result;
    }

    /**
     * Computes the sun alone with fresh objects, so the scratch state and the result of
     * computePhase are untouched.
     */
    public final HorizontalPosition sunHorizontalPosition(GeoPosition earth) {
        double julianDate = this.clock.getJulianDate();
        EclipticPosition eclipticPosition = new EclipticPosition(0.0d, 0.0d);
        Ephemeris.sunPosition(julianDate, eclipticPosition);
        EquatorialPosition equatorialPosition = new EquatorialPosition(0.0d, 0.0d);
        eclipticPosition.toEquatorial(equatorialPosition);
        HorizontalPosition horizontalPosition = new HorizontalPosition(0.0d, 0.0d);
        equatorialPosition.toHorizontal(earth, julianDate, horizontalPosition);
        return horizontalPosition;
    }

    /**
     * Lit fraction one day after the clock's time, by the same formula as computePhase.
     */
    private final double illuminationFraction() {
        double virtualMoonPhase = 1;
        // Clears the cache and moves the day forward by one, so getJulianDate recomputes for the
        // shifted date; a day past the month's end still works because the formula adds day
        // linearly.
        this.clock.updateToNow();
        this.clock.setDay(this.clock.getDay() + virtualMoonPhase);

        double julianDate = this.clock.getJulianDate();

        EclipticPosition sun = new EclipticPosition(0.0d, 0.0d);
        Ephemeris.sunPosition(julianDate, sun);
        EclipticPosition moon = new EclipticPosition(0.0d, 0.0d);
        Ephemeris.moonPosition(julianDate, moon);
        double sunLongitude = sun.longitude;
        double moonLongitude = moon.longitude;
        double sunMoonLongitude = sunLongitude - moonLongitude;

        // Steps the day back and clears the cache again, so the next getJulianDate rebuilds the
        // original date instead of returning the shifted one.
        this.clock.setDay(this.clock.getDay() + (-virtualMoonPhase));
        this.clock.updateToNow();
        return (virtualMoonPhase + Math.cos(3.141592653589793d - sunMoonLongitude)) / 2.0d;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    static {
        new Companion(null);
    }
}
