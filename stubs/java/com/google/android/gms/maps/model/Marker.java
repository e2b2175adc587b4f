package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK (play-services-maps cannot be had here): a marker on the map.
 */
public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public float getAlpha() {
        return options.alpha;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }
}
