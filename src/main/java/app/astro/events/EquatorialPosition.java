/*
 * Stores right ascension and declination in radians and projects them to azimuth and elevation in
 * degrees for an observer. toHorizontal takes sidereal time from
 * JulianDate.Companion.gmstfromjulian and forms the hour angle. It rotates by the observer's
 * latitude and writes the result into the caller's HorizontalPosition.
 */
package app.astro.events;

public final class EquatorialPosition {
    public double rightAscension;
    public double declination;

    public EquatorialPosition(double rightAscension, double declination) {
        this.rightAscension = rightAscension;
        this.declination = declination;
    }

    public final HorizontalPosition toHorizontal(GeoPosition earth, double d, HorizontalPosition horizontalPosition) {
        double gmstfromjulian = JulianDate.Companion.gmstfromjulian(d);
        double degreesToRadians = AngleUtils.degreesToRadians(earth.getLatitude());
        double degreesToRadians2 = AngleUtils.degreesToRadians(earth.getLongitude());
        double cos = Math.cos(degreesToRadians);
        double sin = Math.sin(degreesToRadians);
        // Hour angle: sidereal time plus the observer's longitude in radians, minus right
        // ascension.
        double d2 = (gmstfromjulian + degreesToRadians2) - this.rightAscension;
        double cos2 = Math.cos(this.declination);
        double cos3 = Math.cos(d2) * cos2;
        double sin2 = Math.sin(d2) * cos2;
        double sin3 = Math.sin(this.declination);
        double d3 = (cos3 * sin) - (sin3 * cos);
        double atan2 = Math.atan2(sin2, d3);
        // atan2 yields values from -π to π, so adding π lifts the azimuth into the 0 to 2π span
        // before conversion to degrees.
        if (atan2 > 3.141592653589793d) {
            atan2 -= 3.141592653589793d;
        } else {
            atan2 += 3.141592653589793d;
        }
        // Elevation is atan2 of the vertical component over the horizontal length, so it stays
        // within ±90 degrees after conversion.
        double atan22 = Math.atan2((cos * cos3) + (sin3 * sin), Math.sqrt((d3 * d3) + (sin2 * sin2)));
        horizontalPosition.azimuth = AngleUtils.radiansToDegrees(atan2);
        horizontalPosition.elevation = AngleUtils.radiansToDegrees(atan22);
        return horizontalPosition;
    }
}
