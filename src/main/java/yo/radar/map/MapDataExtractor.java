/*
 * Returns a map's projection by having the map create one; only GoogleMapController instances are
 * supported, and any other map throws IllegalArgumentException.
 */
package yo.radar.map;

import map.model.GoogleMapApi;
import rs.lib.view.map.projection.MapProjection;

import kotlin.jvm.internal.Intrinsics;

public final class MapDataExtractor {
    public static final MapDataExtractor INSTANCE = new MapDataExtractor();

    private MapDataExtractor() {
    }

    public final MapProjection getMapData(GoogleMapApi map) {
        Intrinsics.checkParameterIsNotNull(map, "map");
        if (map instanceof GoogleMapController) {
            return ((GoogleMapController) map).createProjector();
        }
        throw new IllegalArgumentException("Unknown map class " + map);
    }
}
