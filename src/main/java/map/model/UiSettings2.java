/*
 * Abstracts the map's user-interface toggles for rotate gestures and on-screen zoom controls.
 */
package map.model;

public interface UiSettings2 {

    void setRotateGesturesEnabled(boolean rotateGesturesEnabled);

    void setZoomControlsEnabled(boolean zoomControlsEnabled);
}
