/*
 * Mutable azimuth and elevation pair, in degrees when EquatorialPosition.toHorizontal fills it;
 * callers pass one in to be overwritten.
 */
package app.astro.events;

public final class HorizontalPosition {
    public double azimuth;
    public double elevation;

    public HorizontalPosition(double azimuth, double elevation) {
        this.azimuth = azimuth;
        this.elevation = elevation;
    }

    @Override
    public String toString() {
        // Prints the two values on separate lines.
        StringBuilder b = new StringBuilder();
        b.append("azimuth  ");
        b.append(azimuth);
        b.append("\n");
        b.append("elevation  ");
        b.append(elevation);

        String path = b.toString();
        return path;
    }
}
