/*
 * Declares the map operations the app relies on, expressed in the app's own model types. It covers
 * markers, tile overlays, camera moves and zoom limits, styling, readiness signalling and
 * disposal.
 */
package map.model;

import app.event.Listener;
import app.event.Signal;
import map.model.tile.TileOverlay2;
import map.model.tile.TileOverlayOptions2;

public interface GoogleMapApi {

    void addMarker(MarkerOptions2 options);

    UiSettings2 getUiSettings();

    VisibleRegion2 getVisibleRegion();

    TileOverlay2 addTileOverlay(TileOverlayOptions2 options2);

    void attachMapFragment(int containerId);

    void setOnCameraChangeListener(Listener<CameraPosition2> cameraChangeListener);

    /**
     * Zoom is passed as an int here, while getCameraPosition reports a float zoom and the minimum
     * and maximum zoom levels are floats.
     */
    void moveCamera(LatLng2 center, int zoomTo);

    void loadMap();

    void showAvailabilityErrorDialog();

    void setMinZoomPreference(int minZoomTo);

    void setMaxZoomPreference(int maxZoomTo);

    CameraPosition2 getCameraPosition();

    boolean isAvailable();

    Signal<Boolean> observeReady();

    void dispose();

    void setMapStyle(int styleResId);

    float getMaxZoomLevel();

    float getMinZoomLevel();
}
