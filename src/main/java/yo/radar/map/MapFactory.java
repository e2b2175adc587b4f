/*
 * Singleton factory that always wraps the given activity in a new GoogleMapController, exposed as
 * GoogleMapApi.
 */
package yo.radar.map;

import android.app.Activity;

import map.model.GoogleMapApi;

import kotlin.jvm.internal.Intrinsics;

public final class MapFactory {
  public static final MapFactory INSTANCE = new MapFactory();

  private MapFactory() {
  }

  public final GoogleMapApi createMap(Activity activity) {
    Intrinsics.checkParameterIsNotNull(activity, "activity");
    return new GoogleMapController(activity);
  }
}
