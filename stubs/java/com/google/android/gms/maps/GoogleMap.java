package com.google.android.gms.maps;

import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Google Maps SDK's map (play-services-maps cannot be had here). It draws
 * nothing: it keeps the camera, the zoom limits, markers, style and tile overlays as state, gives
 * the visible region of its view from the camera, and asks each visible tile overlay's provider
 * for the tiles of that region, on its own tile thread as the SDK does, whenever the camera moves
 * or the overlay is shown or its cache cleared.
 */
public final class GoogleMap {
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final ExecutorService tileThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "map tiles");
        thread.setDaemon(true);
        return thread;
    });
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private float minZoom = 2;
    private float maxZoom = 21;
    private MapStyleOptions mapStyle;
    private OnCameraMoveListener cameraMoveListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    /**
     * The view's size, or the screen's before the view is laid out.
     */
    public Projection getProjection() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return new Projection(camera, width, height, metrics.density);
    }

    /**
     * There is no main-thread check here, unlike the SDK, which throws IllegalStateException when
     * a map method is called off the main thread.
     */
    public void moveCamera(CameraUpdate update) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, update.position.zoom));
        camera = new CameraPosition(update.position.target, zoom);
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        for (TileOverlay overlay : new ArrayList<>(tileOverlays)) {
            overlay.requestTiles();
        }
    }

    /**
     * Always reports success without reading the JSON, unlike the SDK, which returns false when
     * the style cannot be parsed.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        tileOverlays.add(overlay);
        overlay.requestTiles();
        return overlay;
    }

    public List<TileOverlay> getTileOverlays() {
        return tileOverlays;
    }

    /**
     * Asks the tile thread to run the provider call; the overlay keeps the tile.
     */
    public void runOnTileThread(Runnable runnable) {
        tileThread.execute(runnable);
    }

    public void removeTileOverlay(TileOverlay overlay) {
        tileOverlays.remove(overlay);
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void clear() {
        markers.clear();
        for (TileOverlay overlay : new ArrayList<>(tileOverlays)) {
            overlay.remove();
        }
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }
}
