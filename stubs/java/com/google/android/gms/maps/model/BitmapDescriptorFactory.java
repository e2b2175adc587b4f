package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK (play-services-maps cannot be had here): marker images.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * Works before any map exists, unlike the SDK, which throws until the maps are initialised.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
