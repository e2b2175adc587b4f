/*
 * Holds an ecliptic latitude and longitude in radians and turns them into right ascension and
 * declination. toEquatorial builds a unit vector and rotates it about the x axis with two fixed
 * coefficients. It then hands the rectangular result to getEquatorialPosition, which writes into
 * the caller's object instead of allocating one.
 */
package app.astro.events;

public final class EclipticPosition {
    public double latitude;
    public double longitude;

    public EclipticPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final EquatorialPosition toEquatorial(EquatorialPosition source) {
        // Shortcut for zero latitude, as Ephemeris.sunPosition sets it: with sin 0 and cos 1, the
        // general rotation below reduces to these three terms.
        if (this.latitude == 0) {
            double cosd_latitude = Math.cos(this.longitude);
            double sind_latitude = Math.sin(this.longitude);
            double y = sind_latitude * 0.917482062d;
            return getEquatorialPosition(source, cosd_latitude, y, sind_latitude * 0.3977771559d);
        } else {
            double cosd_latitude = Math.cos(this.latitude);
            double x = cosd_latitude * Math.cos(this.longitude);
            double y = cosd_latitude * Math.sin(this.longitude);
            double sind_latitude = Math.sin(this.latitude);
            double y2 = (0.917482062d * y) - (0.3977771559d * sind_latitude);
            return getEquatorialPosition(source, x, y2, (y * 0.3977771559d) + (sind_latitude * 0.917482062d));
        }
    }

    // right ascension and declination from rectangular equatorial coordinates
    private EquatorialPosition getEquatorialPosition(EquatorialPosition source, double x, double y, double z) {
        double atan2 = Math.atan2(y, x);
        // Moves negative atan2 angles up by 2π so right ascension lies in [0, 2π); the declination
        // from the second atan2 stays within ±π/2.
        double d31 = atan2 < 0 ? 2 * 3.141592653589793d + atan2 : atan2;
        double cosd_latitude = Math.sqrt((x * x) + (y * y));
        double atan22 = Math.atan2(z, cosd_latitude);
        source.rightAscension = d31;
        source.declination = atan22;
        return source;
    }
}
