package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK (play-services-maps cannot be had here): a tile overlay to add.
 */
public final class TileOverlayOptions {
    boolean visible = true;
    float transparency;
    TileProvider tileProvider;

    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * Any value is kept, unlike the SDK, which throws IllegalArgumentException outside 0..1.
     */
    public TileOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
