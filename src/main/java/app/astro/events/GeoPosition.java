/*
 * Immutable observer location with latitude and longitude in degrees;
 * EquatorialPosition.toHorizontal and RiseSetCalculator convert both with degreesToRadians. A NaN
 * in either coordinate marks the place as unknown, and toString reports it that way.
 */
package app.astro.events;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class GeoPosition {
    private final double latitude;
    private final double longitude;

    static {
        new Companion(null);
    }

    public GeoPosition(double d, double d2) {
        this.latitude = d;
        this.longitude = d2;
    }

    /**
     * Builds a fresh instance with the same coordinates, so identity comparisons treat it as a
     * different object.
     */
    public final GeoPosition copy() {
        return new GeoPosition(this.latitude, this.longitude);
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    @Override
    public String toString() {
        String str;
        // Any NaN coordinate yields "Missing" rather than a partial pair.
        if (!Double.isNaN(this.latitude) && !Double.isNaN(this.longitude)) {
            StringBuilder sb = new StringBuilder();
            sb.append("(lat=");
            sb.append(this.latitude);
            sb.append(", lon=");
            sb.append(this.longitude);
            sb.append(")");
            str = sb.toString();
        } else {
            str = "Missing";
        }
        return str;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
