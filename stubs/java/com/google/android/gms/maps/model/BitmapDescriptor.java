package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK (play-services-maps cannot be had here): a marker's image, by
 * resource id.
 */
public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
