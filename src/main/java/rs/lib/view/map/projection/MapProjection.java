/*
 * The two methods convert in opposite directions: from view pixels given as a Point to a place
 * given as a LatLng2, and back.
 */
package rs.lib.view.map.projection;

import android.graphics.Point;

import map.model.LatLng2;

/**
 * Converts between the map view's screen points and places.
 */
public interface MapProjection {
    LatLng2 fromScreenLocation(Point screenLocation);

    Point toScreenLocation(LatLng2 location);
}
