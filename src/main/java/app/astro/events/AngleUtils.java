/*
 * Static helpers for angle work in this package: conversions between degrees and radians, a test
 * for the eastern half of an azimuth, and a fractional part that the ephemeris series use to wrap
 * angles.
 */
package app.astro.events;

public final class AngleUtils {
    public static final AngleUtils INSTANCE = new AngleUtils();

    private AngleUtils() {
    }

    public static final boolean isEastern(HorizontalPosition pos) {
        return pos.azimuth < 180;
    }

    public static final double radiansToDegrees(double d) {
        int i = 180;
        return (d * i) / 3.141592653589793d;
    }

    public static final double degreesToRadians(double d) {
        int i = 180;
        return (d * 3.141592653589793d) / i;
    }

    /**
     * Cuts toward zero through an int cast, so negatives keep their sign: -1.25 gives -0.25, not
     * 0.75.
     */
    public final double fractionalPart(double d) {
        int i = (int) d;
        double d2 = i;
        return d - d2;
    }
}
