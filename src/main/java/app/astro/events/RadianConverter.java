/*
 * Converts degrees to radians through a singleton instance: 180 gives π, and 90 gives about
 * 1.5708.
 */
package app.astro.events;

public final class RadianConverter {
    public static final RadianConverter INSTANCE = new RadianConverter();

    private RadianConverter() {
    }

    public final double toRadians(double degrees) {
        return (degrees * 3.141592653589793d) / 180;
    }
}
