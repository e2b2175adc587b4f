package com.google.android.gms.maps.model;

import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Google Maps SDK (play-services-maps cannot be had here): a tile overlay. While
 * visible it asks its provider, on the map's tile thread, for each tile of the visible region at
 * the camera's zoom that it does not hold yet, and keeps the tiles by "zoom/x/y".
 */
public final class TileOverlay {
    private final GoogleMap map;
    private final TileProvider provider;
    private final float transparency;
    private final Map<String, Tile> tiles = new ConcurrentHashMap<>();
    private final Map<String, Boolean> requested = new ConcurrentHashMap<>();
    private boolean visible;
    private boolean removed;

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        this.provider = options.tileProvider;
        this.transparency = options.transparency;
        this.visible = options.visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        requestTiles();
    }

    public float getTransparency() {
        return transparency;
    }

    public void clearTileCache() {
        tiles.clear();
        requested.clear();
        requestTiles();
    }

    public void remove() {
        removed = true;
        map.removeTileOverlay(this);
    }

    /**
     * The tiles the provider has given, by "zoom/x/y".
     */
    public Map<String, Tile> getTiles() {
        return tiles;
    }

    public void requestTiles() {
        if (!visible || removed) {
            return;
        }
        int zoom = (int) Math.floor(map.getCameraPosition().zoom);
        int count = 1 << zoom;
        VisibleRegion region = map.getProjection().getVisibleRegion();
        Point topLeft = tileOf(region.farLeft, count);
        Point bottomRight = tileOf(region.nearRight, count);
        for (int x = topLeft.x; x <= bottomRight.x; x++) {
            for (int y = topLeft.y; y <= bottomRight.y; y++) {
                String key = zoom + "/" + x + "/" + y;
                if (requested.put(key, true) == null) {
                    int tileX = x;
                    int tileY = y;
                    map.runOnTileThread(() -> {
                        // A key stays marked as asked even when the provider returns null, so that
                        // tile is not asked for again until clearTileCache; the SDK treats null as
                        // "not yet" and may ask again later.
                        Tile tile = removed ? null : provider.getTile(tileX, tileY, zoom);
                        if (tile != null && tile != TileProvider.NO_TILE) {
                            tiles.put(key, tile);
                        }
                    });
                }
            }
        }
    }

    private static Point tileOf(LatLng place, int count) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, place.latitude)));
        int x = (int) Math.floor((place.longitude + 180.0) / 360.0 * count);
        int y = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * count);
        return new Point(Math.max(0, Math.min(count - 1, x)), Math.max(0, Math.min(count - 1, y)));
    }
}
