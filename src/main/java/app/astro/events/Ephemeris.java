/*
 * Series approximations for solar and lunar ecliptic positions. Both methods take a modified
 * Julian date, as JulianDate.getJulianDate returns it, and turn it into time counted from 51544.5
 * in units of 36525 days. They build each angle with AngleUtils.fractionalPart so it wraps to one
 * turn before the sine terms. Results are written in radians into a caller-supplied
 * EclipticPosition, which lets callers reuse one object.
 */
package app.astro.events;

public final class Ephemeris {
    public static final Ephemeris INSTANCE = new Ephemeris();

    private Ephemeris() {
    }

    private final double sunLongitude(double d) {
        double d2 = d - 51544.5d;
        double d3 = 36525;
        double d4 = d2 / d3;
        // Angle in radians from a linear term in time, wrapped to one turn; moonPosition builds
        // fractionalPart3 with the same coefficients.
        double fractionalPart = AngleUtils.INSTANCE.fractionalPart((99.997361d * d4) + 0.993133d) * 2 * 3.141592653589793d;
        // Longitude in turns: the angle above plus a fixed offset plus sine corrections divided by
        // 1296000, wrapped by fractionalPart and scaled back to radians.
        return (2 * 3.141592653589793d) * AngleUtils.INSTANCE.fractionalPart((fractionalPart / (2 * 3.141592653589793d)) + 0.7859453d + ((Math.sin(fractionalPart) * 6893.0d) + (Math.sin(2 * fractionalPart) * 72) + (6191.2d * d4)) / 1296000);
    }

    public static final EclipticPosition sunPosition(double d, EclipticPosition ep) {
        // Latitude is fixed at zero, which sends EclipticPosition.toEquatorial down its
        // zero-latitude shortcut.
        ep.latitude = 0.0d;
        ep.longitude = INSTANCE.sunLongitude(d);
        return ep;
    }

    public static final EclipticPosition moonPosition(double d, EclipticPosition ep) {
        double d2 = 36525;
        double d3 = (d - 51544.5d) / d2;
        // Stays in turns, unlike the four arguments below, which are scaled to radians; it is the
        // base of the longitude at fractionalPart6.
        double fractionalPart = AngleUtils.INSTANCE.fractionalPart((1336.855225d * d3) + 0.606433d);
        double fractionalPart2 = AngleUtils.INSTANCE.fractionalPart((1325.55241d * d3) + 0.374897d) * 2 * 3.141592653589793d;
        double fractionalPart3 = AngleUtils.INSTANCE.fractionalPart((d3 * 99.997361d) + 0.993133d) * 2 * 3.141592653589793d;
        double fractionalPart4 = AngleUtils.INSTANCE.fractionalPart((d3 * 1236.853086d) + 0.827361d) * 2 * 3.141592653589793d;
        double fractionalPart5 = AngleUtils.INSTANCE.fractionalPart((1342.227825d * d3) + 0.259086d) * 2 * 3.141592653589793d;
        double sin2 = 412.0d * Math.sin(2 * fractionalPart5);
        // perturbations of the lunar longitude, in arcseconds
        double sin5 = (22640.0d * Math.sin(fractionalPart2))
                - (4586.0d * Math.sin(fractionalPart2 - (2 * fractionalPart4)))
                + (2370.0d * Math.sin(2 * fractionalPart4))
                + (769.0d * Math.sin(2 * fractionalPart2))
                - (668.0d * Math.sin(fractionalPart3))
                - sin2
                - (212.0d * Math.sin((2 * fractionalPart2) - (2 * fractionalPart4)))
                - (206.0d * Math.sin((fractionalPart2 + fractionalPart3) - (2 * fractionalPart4)))
                + (192.0d * Math.sin(fractionalPart2 + (2 * fractionalPart4)))
                - (165.0d * Math.sin(fractionalPart3 - (2 * fractionalPart4)))
                - (125.0d * Math.sin(fractionalPart4))
                - (110.0d * Math.sin(fractionalPart2 + fractionalPart3))
                + (148.0d * Math.sin(fractionalPart2 - fractionalPart3))
                - (55.0d * Math.sin((2 * fractionalPart5) - (2 * fractionalPart4)));
        // Latitude argument: fractionalPart5 plus the longitude corrections and one more sine
        // term, divided by 206264.8062 to put them in radians.
        double d5 = fractionalPart5 + ((sin2 + sin5 + (541.0d * Math.sin(fractionalPart3))) / 206264.8062d);
        double d6 = 1296000;
        // Longitude in turns: fractionalPart plus the perturbation sum over 1296000, wrapped again
        // and then scaled by 2π below.
        double fractionalPart6 = AngleUtils.INSTANCE.fractionalPart(fractionalPart + (sin5 / d6));
        double d7 = fractionalPart5 - (2 * fractionalPart4);
        double sin10 = (-526.0d * Math.sin(d7))
                + (44.0d * Math.sin(fractionalPart2 + d7))
                - (31.0d * Math.sin(d7 - fractionalPart2))
                - (23.0d * Math.sin(fractionalPart3 + d7))
                + (11.0d * Math.sin(d7 - fractionalPart3))
                - (25.0d * Math.sin(fractionalPart5 - (2 * fractionalPart2)))
                + (21.0d * Math.sin(fractionalPart5 - fractionalPart2));
        // The main sine of d5 plus the small terms in sin10, in the same units as sin5, converted
        // to radians.
        ep.latitude = ((Math.sin(d5) * 18520.0d) + sin10) / 206264.8062d;
        ep.longitude = fractionalPart6 * 2 * 3.141592653589793d;
        return ep;
    }
}
