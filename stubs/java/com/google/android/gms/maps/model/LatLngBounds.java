package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK (play-services-maps cannot be had here): a box of places.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * There is no check of the corners, unlike the SDK, which throws IllegalArgumentException when
     * the southern latitude is above the northern one.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
